/*
 * Keeps the DecoPbrLights uniform block: the light-emitting blocks nearest the camera, with their
 * colour, for the patched shaders' static block-light colour and lamp highlights. tick rescans the
 * blocks around the camera once a second, or on the next tick after rescanSoon, and writes the
 * block every tick, so a change of debugSkip shows at once. Only the rows that changed go up.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The lights block, std140 vec4 rows:
 * <pre>
 * row 0        scan origin x, y, z (the camera's block), light count
 * row 1        debugSkip, 0, 0, 0
 * rows 2+2i    light i: centre relative to the origin, light level (1 to 15)
 * rows 3+2i    light i: colour r, g, b (0 to 1), 1 for a Decocraft block, 0 for any other
 * </pre>
 * The lights are the {@value #MAX_LIGHTS} nearest emitters within {@value #RADIUS} blocks.
 */
public final class DecoPbrLights {

    private DecoPbrLights() {}

    public static final int MAX_LIGHTS = 16;
    private static final int RADIUS = 16;
    private static final int SCAN_TICKS = 20;
    private static final int SIZE = (2 + 2 * MAX_LIGHTS) * 16;

    /** Profiler switch written to the block: 1 leaves out the halos, 2 the light colour. */
    public static float debugSkip;

    private record Light(BlockPos pos, int level, int rgb, boolean ours) {}

    private static final List<Light> LIGHTS = new ArrayList<>();
    private static BlockPos origin = BlockPos.ZERO;
    private static int emitters;
    private static int untilScan;

    private static @Nullable GpuBuffer ubo;
    private static final ByteBuffer DATA = ByteBuffer.allocateDirect(SIZE).order(ByteOrder.nativeOrder());
    private static final DecoUboUpload UPLOAD = new DecoUboUpload(SIZE);

    public static @Nullable GpuBuffer ubo() {
        return ubo;
    }

    /** Rescan on the next tick, as after new emissive materials. */
    public static void rescanSoon() {
        untilScan = 0;
    }

    public static String stats() {
        return "lights " + LIGHTS.size() + " of " + emitters + " emitters within " + RADIUS + " blocks";
    }

    public static void tick(ClientLevel level) {
        if (!DecocraftClientMixinPlugin.PBR) return;
        if (--untilScan <= 0) {
            untilScan = SCAN_TICKS;
            scan(level, BlockPos.containing(Minecraft.getInstance().gameRenderer.getMainCamera().position()));
        }
        DATA.putFloat(0, origin.getX()).putFloat(4, origin.getY()).putFloat(8, origin.getZ()).putFloat(12, LIGHTS.size());
        DATA.putFloat(16, debugSkip).putFloat(20, 0f).putFloat(24, 0f).putFloat(28, 0f);
        for (int i = 0; i < MAX_LIGHTS; i++) {
            int at = 32 + i * 32;
            Light light = i < LIGHTS.size() ? LIGHTS.get(i) : null;
            if (light == null) {
                // Unused slots are zeroed, so a light that went out leaves nothing behind.
                for (int b = 0; b < 32; b += 4) DATA.putFloat(at + b, 0f);
                continue;
            }
            DATA.putFloat(at, light.pos.getX() - origin.getX() + 0.5f)
                    .putFloat(at + 4, light.pos.getY() - origin.getY() + 0.5f)
                    .putFloat(at + 8, light.pos.getZ() - origin.getZ() + 0.5f)
                    .putFloat(at + 12, light.level)
                    .putFloat(at + 16, ((light.rgb >> 16) & 0xFF) / 255f)
                    .putFloat(at + 20, ((light.rgb >> 8) & 0xFF) / 255f)
                    .putFloat(at + 24, (light.rgb & 0xFF) / 255f)
                    .putFloat(at + 28, light.ours ? 1f : 0f);
        }
        if (ubo == null) {
            ubo = RenderSystem.getDevice().createBuffer(() -> "Decocraft PBR lights",
                    GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, ByteBuffer.allocateDirect(SIZE));
            UPLOAD.invalidate();
        }
        UPLOAD.write(ubo, DATA);
    }

    /** Finds every emitter in the cube around {@code centre} and keeps the nearest. */
    private static void scan(ClientLevel level, BlockPos centre) {
        List<Light> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-RADIUS, -RADIUS, -RADIUS), centre.offset(RADIUS, RADIUS, RADIUS))) {
            BlockState state = level.getBlockState(pos);
            int emission = state.getLightEmission();
            if (emission <= 0) continue;
            JsonContainer.Entry entry = entryOf(state.getBlock());
            // A Decocraft block shines in its material's emissive colour; any other block, or a
            // material with no emissive texels, in its map colour.
            Integer emissive = entry != null && entry.material != null
                    ? DecoMaterialAtlas.emissiveColor(Identifier.fromNamespaceAndPath("decocraft", "block/" + entry.material))
                    : null;
            int rgb = emissive != null ? emissive : state.getMapColor(level, pos).col;
            found.add(new Light(pos.immutable(), emission, rgb & 0xFFFFFF, entry != null));
        }
        found.sort(Comparator.comparingDouble(l -> l.pos.distSqr(centre)));
        emitters = found.size();
        LIGHTS.clear();
        LIGHTS.addAll(found.subList(0, Math.min(MAX_LIGHTS, found.size())));
        origin = centre.immutable();
    }

    /** The catalogue entry of a Decocraft block, or null for any other block. */
    static JsonContainer.@Nullable Entry entryOf(Block block) {
        if (block instanceof DecocraftBlock deco) return deco.meta;
        if (block instanceof DecoAnimatedBlock animated) return animated.meta;
        if (block instanceof RecordPlayerBlock player) return player.meta;
        return null;
    }
}
