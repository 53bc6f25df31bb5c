/*
 * Bakes the halos of the bulbs around the camera into a grid, so the patched shaders read one
 * texel for the glow around lamps instead of walking every bulb for every pixel. Once a second, or
 * when the material maps (and with them the emissive colours) change, bind finds the light-giving
 * blocks around the camera, sums each one's halo into the cells it reaches and uploads the grid
 * with a header saying where it lies. With disabled set (the profiler's switch), the header says
 * there is no grid and the shaders walk the bulbs themselves.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.opengl.GlSampler;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The DecoHalo texture, RGBA32F, {@value #WIDTH} texels a row: texel 0 holds the grid's lowest
 * corner in world blocks and its side in cells (0 when there is no grid: disabled, or no level), then
 * one texel per cell, x fastest, then z, then y. A cell is one block; it holds the summed halo
 * colour of the bulbs (linear, 1 is a full level 15 halo of white) and, in alpha, the summed
 * strength.
 */
public final class DecoHaloVolumes {

    private DecoHaloVolumes() {}

    public static final int UNIT = 20;
    /** Cells along each side of the grid: the camera's block sits in the middle. */
    private static final int SIDE = 32;
    private static final int WIDTH = 1024;
    private static final int CELLS = SIDE * SIDE * SIDE;
    private static final int ROWS = (1 + CELLS + WIDTH - 1) / WIDTH;
    private static final int SCAN_TICKS = 20;
    /** The most bulbs baked; the nearest are kept. */
    private static final int MAX_BULBS = 256;

    /** Profiler switch: no grid is baked, the shaders walk the bulbs. */
    public static boolean disabled;

    private record Bulb(BlockPos pos, int level, float r, float g, float b) {}

    private static final List<Bulb> BULBS = new ArrayList<>();
    private static final FloatBuffer DATA =
            ByteBuffer.allocateDirect(WIDTH * ROWS * 16).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private static BlockPos corner = BlockPos.ZERO;
    private static @Nullable ClientLevel scannedLevel;
    private static long scannedAt = Long.MIN_VALUE;
    private static int scannedMaterials = -1;
    private static boolean bakedDisabled;
    private static boolean dirty = true;
    private static int texture = -1;
    private static int litCells;

    /** Binds the grid on unit {@value #UNIT}, baking and uploading it first when it is due. Runs with a program bound. */
    public static void bind(GlSampler sampler) {
        refresh();
        // Without a grid only the header row goes up.
        texture = DecoModelBoxes.bindDataTexture(texture, UNIT, WIDTH, ROWS, dirty, DATA.get(3) > 0 ? ROWS : 1, DATA, sampler);
        dirty = false;
    }

    public static String stats() {
        if (disabled) {
            return "halo grids off";
        }
        return "halo grid " + SIDE + "^3 at " + corner.getX() + " " + corner.getY() + " " + corner.getZ() + ": "
                + BULBS.size() + " bulbs, " + litCells + " lit cells";
    }

    /** Rescans and rebakes when a second has passed, the level or the materials changed, or the switch flipped. */
    private static void refresh() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !DecocraftClientMixinPlugin.PBR || disabled) {
            if (!bakedDisabled || scannedLevel != null) {
                BULBS.clear();
                litCells = 0;
                scannedLevel = null;
                scannedAt = Long.MIN_VALUE;
                bakedDisabled = true;
                DATA.put(0, 0f).put(1, 0f).put(2, 0f).put(3, 0f);
                dirty = true;
            }
            return;
        }
        long now = level.getGameTime();
        int materials = DecoMaterialAtlas.materialsVersion();
        if (!bakedDisabled && level == scannedLevel && materials == scannedMaterials
                && now >= scannedAt && now - scannedAt < SCAN_TICKS) {
            return;
        }
        bakedDisabled = false;
        scannedLevel = level;
        scannedAt = now;
        scannedMaterials = materials;
        BlockPos centre = BlockPos.containing(Minecraft.getInstance().gameRenderer.getMainCamera().position());
        scan(level, centre);
        bake(centre);
    }

    /** The light-giving blocks in the grid, nearest first. */
    private static void scan(ClientLevel level, BlockPos centre) {
        // The grid's own blocks: a bulb outside it lights its edge too little to be worth a
        // scan eight times as large.
        int reach = SIDE / 2;
        List<Bulb> found = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-reach, -reach, -reach), centre.offset(reach, reach, reach))) {
            BlockState state = level.getBlockState(pos);
            int emission = state.getLightEmission();
            if (emission <= 0) continue;
            JsonContainer.Entry entry = DecoPbrLights.entryOf(state.getBlock());
            // The same colour the lights block gives: the material's glow colour for a Decocraft
            // block, else the block's map colour.
            Integer emissive = entry != null && entry.material != null
                    ? DecoMaterialAtlas.emissiveColor(Identifier.fromNamespaceAndPath("decocraft", "block/" + entry.material))
                    : null;
            int rgb = (emissive != null ? emissive : state.getMapColor(level, pos).col) & 0xFFFFFF;
            found.add(new Bulb(pos.immutable(), emission, linear((rgb >> 16) & 0xFF), linear((rgb >> 8) & 0xFF),
                    linear(rgb & 0xFF)));
        }
        found.sort((a, b) -> Double.compare(a.pos.distSqr(centre), b.pos.distSqr(centre)));
        BULBS.clear();
        BULBS.addAll(found.subList(0, Math.min(MAX_BULBS, found.size())));
    }

    /**
     * Sums each bulb's halo into the cells it reaches: strength (level / 15) times (1 - d / level)
     * squared at the distance d from the bulb's centre to the cell's, zero from {@code level} blocks on.
     */
    private static void bake(BlockPos centre) {
        corner = centre.offset(-SIDE / 2, -SIDE / 2, -SIDE / 2);
        float[] cells = new float[CELLS * 4];
        for (Bulb bulb : BULBS) {
            int reach = bulb.level;
            int bx = bulb.pos.getX() - corner.getX();
            int by = bulb.pos.getY() - corner.getY();
            int bz = bulb.pos.getZ() - corner.getZ();
            float strength = bulb.level / 15f;
            for (int y = Math.max(0, by - reach); y <= Math.min(SIDE - 1, by + reach); y++) {
                for (int z = Math.max(0, bz - reach); z <= Math.min(SIDE - 1, bz + reach); z++) {
                    for (int x = Math.max(0, bx - reach); x <= Math.min(SIDE - 1, bx + reach); x++) {
                        float dx = x - bx;
                        float dy = y - by;
                        float dz = z - bz;
                        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (d >= reach) continue;
                        float fall = 1f - d / reach;
                        float w = strength * fall * fall;
                        int at = ((y * SIDE + z) * SIDE + x) * 4;
                        cells[at] += bulb.r * w;
                        cells[at + 1] += bulb.g * w;
                        cells[at + 2] += bulb.b * w;
                        cells[at + 3] += w;
                    }
                }
            }
        }
        int lit = 0;
        for (int i = 3; i < cells.length; i += 4) {
            if (cells[i] > 0f) lit++;
        }
        litCells = lit;
        DATA.put(0, corner.getX()).put(1, corner.getY()).put(2, corner.getZ()).put(3, SIDE);
        DATA.position(4);
        DATA.put(cells);
        // The rest of the last row stays zero.
        DATA.put(new float[WIDTH * ROWS * 4 - DATA.position()]);
        DATA.clear();
        dirty = true;
    }

    /** An sRGB channel as linear light, 0 to 1. */
    private static float linear(int channel) {
        float c = channel / 255f;
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055f) / 1.055f, 2.4f);
    }
}
