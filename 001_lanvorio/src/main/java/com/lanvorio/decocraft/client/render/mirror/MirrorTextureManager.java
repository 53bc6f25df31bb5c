/*
 * Owns the reflection target of every mirror in view, keyed by block position. A renderer asks for
 * a mirror's entry each frame it draws it; that marks the mirror as wanted. The entry keeps the
 * pane the mirror reflects through, as the renderer last placed it in the world, and a colour and
 * depth texture the reflection is drawn into, registered with the texture manager so the pane's
 * render type can sample it. Entries not wanted for a while, and all entries when reflections are
 * switched off or the level goes, are released with their textures.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.lanvorio.decocraft.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class MirrorTextureManager {

    private MirrorTextureManager() {}

    /** Frames a mirror may go unwanted before its textures are released. */
    private static final int STALE_FRAMES = 200;

    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    /** Counts mirror frames; a wanted entry carries the frame it was last asked for in. */
    private static int frame;

    /** One mirror: its pane and its reflection target. */
    public static final class Entry {
        public final BlockPos pos;
        private final Identifier id;

        /** The pane in the world: lower-left corner, right and up edges, normal toward the viewer. */
        @Nullable Vec3 corner;
        final Vector3f right = new Vector3f();
        final Vector3f up = new Vector3f();
        final Vector3f normal = new Vector3f();

        private @Nullable GpuTexture color;
        private @Nullable GpuTexture depth;
        @Nullable GpuTextureView colorView;
        @Nullable GpuTextureView depthView;
        private int width, height;
        private @Nullable RenderType paneType;
        /** Set once a reflection was drawn into the textures, so the pane has something to show. */
        boolean drawn;
        int lastWanted;

        private Entry(BlockPos pos) {
            this.pos = pos;
            this.id = Identifier.fromNamespaceAndPath("decocraft", "mirror/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ());
        }

        /** Places the pane; called by the renderer in the main pass. */
        void setPane(Vec3 corner, Vector3f right, Vector3f up, Vector3f normal) {
            this.corner = corner;
            this.right.set(right);
            this.up.set(up);
            this.normal.set(normal);
        }

        /** The render type that draws this mirror's pane with its reflection. */
        RenderType paneType() {
            if (paneType == null) {
                paneType = RenderType.create("decocraft_mirror_pane",
                        RenderSetup.builder(MirrorPanePipeline.PIPELINE).withTexture("Sampler0", id).createRenderSetup());
            }
            return paneType;
        }

        /** Makes the textures {@code w} by {@code h}, creating them again when the size changed. */
        void ensure(int w, int h) {
            if (color != null && width == w && height == h) return;
            closeTextures();
            GpuDevice device = RenderSystem.getDevice();
            color = device.createTexture("Decocraft mirror " + id.getPath(), 15, TextureFormat.RGBA8, w, h, 1, 1);
            depth = device.createTexture("Decocraft mirror depth " + id.getPath(), 15, TextureFormat.DEPTH32, w, h, 1, 1);
            colorView = device.createTextureView(color);
            depthView = device.createTextureView(depth);
            width = w;
            height = h;
            drawn = false;
            // Registering under the id hands the colour texture to the texture manager, which
            // closes it on release or when the next one is registered under the same id.
            Minecraft.getInstance().getTextureManager().register(id, new Reflection(color, colorView));
        }

        private void closeTextures() {
            if (color != null) Minecraft.getInstance().getTextureManager().release(id);
            if (depthView != null) depthView.close();
            if (depth != null) depth.close();
            color = depth = null;
            colorView = depthView = null;
            width = height = 0;
            drawn = false;
        }
    }

    /** The colour of a reflection as a texture the pane samples; pixelated mirrors sample nearest. */
    private static final class Reflection extends AbstractTexture {
        Reflection(GpuTexture texture, GpuTextureView view) {
            this.texture = texture;
            this.textureView = view;
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(
                    Config.mirrorPixelsPerBlock > 0 ? FilterMode.NEAREST : FilterMode.LINEAR);
        }
    }

    /** The entry of the mirror at {@code pos}, made on first use; marks the mirror as wanted. */
    public static Entry getOrCreate(BlockPos pos) {
        Entry entry = ENTRIES.computeIfAbsent(pos.asLong(), k -> new Entry(pos.immutable()));
        entry.lastWanted = frame;
        return entry;
    }

    public static void release(BlockPos pos) {
        Entry entry = ENTRIES.remove(pos.asLong());
        if (entry != null) entry.closeTextures();
    }

    public static void releaseAll() {
        for (Entry entry : ENTRIES.values()) entry.closeTextures();
        ENTRIES.clear();
    }

    /**
     * Starts a mirror frame: releases the mirrors unwanted for {@value #STALE_FRAMES} frames and
     * returns those wanted in the frame before, with a placed pane.
     */
    static List<Entry> beginFrame() {
        frame++;
        List<Entry> wanted = new ArrayList<>();
        var it = ENTRIES.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            if (frame - entry.lastWanted > STALE_FRAMES) {
                entry.closeTextures();
                it.remove();
            } else if (frame - entry.lastWanted <= 1 && entry.corner != null) {
                wanted.add(entry);
            }
        }
        return wanted;
    }
}
