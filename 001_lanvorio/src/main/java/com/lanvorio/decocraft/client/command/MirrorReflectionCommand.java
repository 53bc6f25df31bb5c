/*
 * Adds three client subcommands under /decocraft. Each prints its mirror setting when given no
 * argument; given one, it stores the value in Config and writes it out through
 * persistMirrorReflection. Brigadier checks argument types and ranges before any handler runs, so
 * pixel counts outside 0 to 128 or snap steps outside 0 to 4 never reach Config. Turning
 * reflections off and changing the pixel density both call MirrorTextureManager.releaseAll, so no
 * reflection target is kept at an old size.
 */
package com.lanvorio.decocraft.client.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * {@code /decocraft mirror_reflection}, {@code mirror_pixels} and {@code mirror_snap}: report
 * and change the mirror reflection settings, saving each change.
 */
public final class MirrorReflectionCommand {

    private MirrorReflectionCommand() {}

    public static void register(RegisterClientCommandsEvent event) {
        var root = Commands.literal("decocraft")
                .then(Commands.literal("mirror_reflection")
                        .executes(ctx -> {
                            // The false argument keeps this feedback from being broadcast beyond
                            // the command source.
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "mirror_reflection = " + Config.mirrorReflectionEnabled), false);
                            return 1;
                        })
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(ctx -> {
                                    boolean value = BoolArgumentType.getBool(ctx, "enabled");
                                    // Free the reflection targets when switched off.
                                    Config.mirrorReflectionEnabled = value;
                                    if (!value) MirrorTextureManager.releaseAll();
                                    // The flag is assigned before saving, so the saved value is
                                    // the new one; turning reflections on releases nothing and
                                    // keeps any existing targets.
                                    String saved = saved(Config.persistMirrorReflection());
                                    // The note is added only when reflections are switched on
                                    // while Config.FOREIGN_RENDERER is set, because the setting is
                                    // then saved but not drawn.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "mirror_reflection = " + value + saved
                                                            + (value && Config.FOREIGN_RENDERER
                                                                    ? "; not drawn while Sodium or Iris is installed"
                                                                    : "")), false);
                                    return 1;
                                })))
                // mirror_pixels: reflection resolution per block. 0 = fixed resolution.
                .then(Commands.literal("mirror_pixels")
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "mirror_pixels = " + Config.mirrorPixelsPerBlock
                                            + " per block (0 = fixed resolution, smooth)"), false);
                            return 1;
                        })
                        .then(Commands.argument("pixels", IntegerArgumentType.integer(0, 128))
                                .executes(ctx -> {
                                    Config.mirrorPixelsPerBlock = IntegerArgumentType.getInteger(ctx, "pixels");
                                    // Drop the existing targets so they are recreated at the new size.
                                    MirrorTextureManager.releaseAll();
                                    String saved = saved(Config.persistMirrorReflection());
                                    // The value is copied into a local because the feedback lambda
                                    // can capture only effectively final variables; the snap
                                    // branch does the same.
                                    int value = Config.mirrorPixelsPerBlock;
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "mirror_pixels = " + value + saved), false);
                                    return 1;
                                })))
                // mirror_snap: snap step in blocks. 0 = continuous.
                .then(Commands.literal("mirror_snap")
                        .executes(ctx -> {
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "mirror_snap = " + Config.mirrorSnapBlocks + " blocks (0 = continuous)"), false);
                            return 1;
                        })
                        .then(Commands.argument("blocks", FloatArgumentType.floatArg(0f, 4f))
                                .executes(ctx -> {
                                    // Unlike mirror_pixels, this releases no targets, so a new
                                    // snap step such as 0.5 is stored, saved and echoed as
                                    // mirror_snap = 0.5 (saved) without the targets being
                                    // recreated.
                                    Config.mirrorSnapBlocks = FloatArgumentType.getFloat(ctx, "blocks");
                                    String saved = saved(Config.persistMirrorReflection());
                                    float value = Config.mirrorSnapBlocks;
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "mirror_snap = " + value + saved), false);
                                    return 1;
                                })));
        event.getDispatcher().register(root);
    }

    /** The note on a set value: saved, or, when the settings file could not be written, kept for this session only. */
    private static String saved(boolean written) {
        return written ? " (saved)" : " (not saved: decocraft-client.json can't be read or written)";
    }
}
