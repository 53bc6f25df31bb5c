/*
 * Draws the reflections of the mirrors in view, once a frame, right after the sky and before the
 * level's blocks, so the panes drawn later in the frame show this frame's reflection. The mirrors
 * are those a renderer asked for in the frame before, nearest first, a few a frame.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.lanvorio.decocraft.Config;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class MirrorRenderHooks {

    private MirrorRenderHooks() {}

    /** Reflections drawn a frame at most; each is a pass over the mirror's surroundings. */
    private static final int MAX_PER_FRAME = 4;

    public static void renderMirrors() {
        // The frame is counted even with reflections off, so mirrors out of use are released.
        List<MirrorTextureManager.Entry> wanted = MirrorTextureManager.beginFrame();
        MirrorRenderer.dropQueue();
        Minecraft mc = Minecraft.getInstance();
        if (!Config.mirrorReflections() || mc.level == null || wanted.isEmpty()) return;
        Vec3 camera = mc.gameRenderer.getMainCamera().position();
        wanted.sort(Comparator.comparingDouble(entry -> entry.pos.distToCenterSqr(camera)));
        int drawn = 0;
        for (MirrorTextureManager.Entry entry : wanted) {
            if (drawn >= MAX_PER_FRAME) break;
            if (entry.pos.distToCenterSqr(camera) > MirrorRenderer.PANE_RANGE * MirrorRenderer.PANE_RANGE) continue;
            if (MirrorWorldRenderer.render(entry, camera)) drawn++;
        }
    }
}
