/*
 * Registers the client-side /decocraft pbr command tree and runs its actions. With no argument it
 * prints a status report. With one word it sets the PBR switch, toggles the GPU timer or GPU
 * particles, or starts a profiler capture. With a key and a value it sets the depth pre-pass, the
 * PBR switch, or a numeric PBR value through Config. All of this state lives in static fields of
 * Config and of the timer, particle and profiler classes, so every change applies at once and is
 * not saved here.
 */
package com.lanvorio.decocraft.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.particles.DecoGpuParticles;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoProfiler;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Client-side tuning controls: the GPU timer, the GPU particle system, the profiler
 * capture, and the live PBR values. /decocraft pbr shows what is switched on and what
 * the block under the crosshair is made of.
 */
public final class DecoPbrCommand {

    private DecoPbrCommand() {}

    public static void register(RegisterClientCommandsEvent event) {
        // Brigadier merges a node registered under an existing literal into that literal's child,
        // so the pbr subtree sits beside the editor, mirror and rider subtrees that the other
        // command classes also register under decocraft.
        event.getDispatcher().register(Commands.literal("decocraft")
                // /decocraft pbr: no permission gate.
                .then(Commands.literal("pbr")
                        .executes(ctx -> status(ctx))
                        .then(Commands.argument("key", StringArgumentType.word())
                                .executes(ctx -> {
                                    String key = StringArgumentType.getString(ctx, "key");
                                    // The lower-cased word only picks the branch; parseBool
                                    // lower-cases again with Locale.ROOT, so "ON" reaches the
                                    // boolean case and sets true.
                                    String mode = key.toLowerCase();
                                    switch (mode) {
                                        case "on", "off", "true", "false", "0", "1" -> {
                                            // The words on, true and 1 give true, and off, false
                                            // and 0 give false; when Config.FOREIGN_RENDERER is
                                            // set the result is always false, so /decocraft pbr on
                                            // then reports pbr enabled = false.
                                            Config.pbrEnabled = parseBool(key) && !Config.FOREIGN_RENDERER;
                                            say(ctx, "pbr enabled = " + Config.pbrEnabled);
                                            return 1;
                                        }
                                        case "gputimer" -> {
                                            // This toggles rather than sets, so running the same
                                            // command twice restores the previous state.
                                            DecoGpuTimer.ENABLED = !DecoGpuTimer.ENABLED;
                                            say(ctx, "gpu timer " + (DecoGpuTimer.ENABLED
                                                    ? "on: averages every 300 frames and each slow frame go to the log (GPU TIMER / GPU SPIKE)"
                                                    : "off"));
                                            return 1;
                                        }
                                        case "gpuparticles" -> {
                                            DecoGpuParticles.enabled = !DecoGpuParticles.enabled;
                                            say(ctx, "gpu particles " + (DecoGpuParticles.enabled
                                                    ? "on: the steady particles (candles, embers, sinks, cauldrons,"
                                                        + " sprinklers, brooms, dust...) are worked out on the GPU"
                                                    : "off: every particle on the CPU (new ones; those in the air finish)"));
                                            return 1;
                                        }
                                        case "profile" -> {
                                            // The command only calls start and returns 1; as the
                                            // message says, the result arrives later as a table.
                                            DecoProfiler.start();
                                            say(ctx, "profiling: stand still and leave the mouse alone"
                                                    + " until the table appears");
                                            return 1;
                                        }
                                        // Any other single word ends here and returns 0, including
                                        // a numeric key given without a value.
                                        default -> {
                                            say(ctx, "usage: /decocraft pbr <key> <value>, /decocraft pbr on|off");
                                            return 0;
                                        }
                                    }
                                })
                                .then(Commands.argument("value", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String key = StringArgumentType.getString(ctx, "key");
                                            String raw = StringArgumentType.getString(ctx, "value");
                                            // The keys prepass and enabled are matched before the
                                            // numeric parse, so they take boolean words; any value
                                            // other than true, on or 1 turns them off, so
                                            // /decocraft pbr prepass yes gives false.
                                            if (key.equals("prepass")) {
                                                Config.terrainDepthPrepass = parseBool(raw) && !Config.FOREIGN_RENDERER;
                                                say(ctx, "terrain depth pre-pass = " + Config.terrainDepthPrepass);
                                                return 1;
                                            }
                                            if (key.equals("enabled")) {
                                                Config.pbrEnabled = parseBool(raw) && !Config.FOREIGN_RENDERER;
                                                say(ctx, "pbr enabled = " + Config.pbrEnabled);
                                                return 1;
                                            }
                                            // Every other key needs a float; Float.parseFloat also
                                            // accepts forms such as 1e-2 and NaN.
                                            float value;
                                            try {
                                                value = Float.parseFloat(raw);
                                            } catch (NumberFormatException e) {
                                                say(ctx, "value must be a number: " + raw);
                                                return 0;
                                            }
                                            // setPbrValue returning false means the key is
                                            // unknown, and control falls through to the key list;
                                            // a known key is confirmed in the action-bar overlay
                                            // instead of chat.
                                            if (Config.setPbrValue(key, value)) {
                                                Minecraft.getInstance().player.sendOverlayMessage(
                                                        Component.literal("pbr " + key + " = " + value));
                                                return 1;
                                            }
                                            say(ctx, "unknown key; keys: "
                                                    + String.join(", ", Config.PBR_KEYS));
                                            return 0;
                                        })))));
    }

    /**
     * Accepts true, on or 1 in any case; every other string, typos included, yields false rather
     * than an error.
     */
    private static boolean parseBool(String raw) {
        String v = raw.toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("on") || v.equals("1");
    }

    /** Sends an untranslated feedback line to the command source. */
    private static void say(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), false);
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Locale.ROOT keeps the decimal point whatever the player's locale, so a strength of 0.5
        // prints as 0.50, and a null material from DecoMaterialAtlas prints MISSING.
        say(ctx, String.format(Locale.ROOT, "pbr enabled %s, strength %.2f, materials %s",
                Config.pbrEnabled, Config.pbrStrength,
                DecoMaterialAtlas.material() != null ? "ready" : "MISSING"));
        String material = lookedAtMaterial();
        if (material != null) {
            say(ctx, "looking at material " + material);
        }
        // enabled is listed by hand because the value branch handles it itself; it is not one of
        // Config.PBR_KEYS.
        say(ctx, "keys: enabled, " + String.join(", ", Config.PBR_KEYS));
        return 1;
    }

    /** Resolves the material the crosshair block maps to, through the block metadata map. */
    private static String lookedAtMaterial() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null when no world is loaded or the crosshair is not on a block; the pattern
        // binding gives hit only for a block hit.
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)) return null;
        String decoref = decorefOf(mc.level.getBlockState(hit.getBlockPos()).getBlock());
        if (decoref == null) return null;
        // A decoref with no entry in the map also yields null, so the caller sees one null for
        // every kind of failure.
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(decoref);
        return entry == null ? null : entry.material;
    }

    /**
     * Only these three block classes are read for a decoref; any other block, or one of these
     * whose meta is null, yields null.
     */
    private static String decorefOf(Block block) {
        if (block instanceof DecocraftBlock deco) {
            return deco.meta != null ? deco.meta.decoref : null;
        }
        if (block instanceof DecoAnimatedBlock anim) {
            return anim.meta != null ? anim.meta.decoref : null;
        }
        if (block instanceof RecordPlayerBlock rec) {
            return rec.meta != null ? rec.meta.decoref : null;
        }
        return null;
    }
}
