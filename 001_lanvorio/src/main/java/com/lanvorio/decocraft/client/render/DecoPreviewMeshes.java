/*
 * Caches baked preview meshes in an access-ordered map keyed by the shown object and its packed
 * light, keeping eight entries and closing the meshes of each evicted one. On a miss, draw()
 * counts how many calls in a row asked for the same key. Until that count reaches the settle
 * limit, it keeps drawing the newest mesh of the same object baked at another light, and then
 * bakes a new one through emit. Every mesh is drawn with a matrix that turns it about the block's
 * centre.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * Cached GPU meshes for previews. A preview is baked once into
 * {@link AnimatedGpuRenderer.VehicleMesh}es, keyed by what it shows and its packed light, and
 * then drawn rotated on the GPU instead of being traced again every frame.
 *
 * Where {@link #draw} returns false the caller draws the preview itself.
 */
public final class DecoPreviewMeshes {

    /** Only this many meshes are kept; the least recently used go first. */
    private static final int KEPT = 8;

    /**
     * While an older mesh exists for the same thing at another light, a new light must be
     * requested this many frames in a row before its mesh is built; until then the older
     * mesh is drawn instead.
     */
    private static final int SETTLE = 8;

    private DecoPreviewMeshes() {
    }

    /** what the mesh shows and the packed light it was baked with */
    private record Key(Object what, int light) {
    }

    /**
     * With access order set, get() moves an entry to the end, so iteration runs from least to most
     * recently used; trim() and latestOf() both rely on this.
     */
    private static final LinkedHashMap<Key, List<AnimatedGpuRenderer.VehicleMesh>> MESHES = new LinkedHashMap<>(16, 0.75F, true);

    /** per what: the last light requested without a mesh, and how many frames in a row it has been requested */
    private static final Map<Object, int[]> PENDING = new HashMap<>();

    /** Whether a preview can rotate on the GPU at all: needs Pbr and the custom pipelines. */
    public static boolean rotatesOnGpu() {
        return Config.pbrEnabled && DecoBlockRenderTypes.customPipelines();
    }

    /**
     * Draws {@code what}'s mesh rotated by {@code yaw} and placed in the block at
     * {@code (x, y, z)}. {@code emit} traces the what into a consumer; it runs only to build the mesh.
     */
    public static boolean draw(final Object what, final float yaw, final int light,
            final float x, final float y, final float z, final Consumer<MultiBufferSource> emit) {
        return DecoPreviewMeshes.draw(what, yaw, light, x, y, z, new Vector4f(1, 1, 1, 1), emit);
    }

    /** As {@link #draw}, with a {@code tint} passed on to the draw; white is the default. */
    public static boolean draw(final Object what, final float yaw, final int light,
            final float x, final float y, final float z, final Vector4fc tint, final Consumer<MultiBufferSource> emit) {
        List<AnimatedGpuRenderer.VehicleMesh> meshes = MESHES.get(new Key(what, light));
        if (meshes == null) {
            // Example: when light changes from A to B for a what with an A mesh cached, the first
            // call sets the count to 0, and calls 2 to 8 raise it to 7 while still drawing A's
            // mesh. The 9th call reaches 8 and builds B. Without any older mesh, the build happens
            // on the first call.
            int[] pending = PENDING.get(what);
            if (pending != null && pending[0] == light) {
                pending[1]++;
            } else {
                pending = new int[] {light, 0};
                PENDING.put(what, pending);
            }
            final List<AnimatedGpuRenderer.VehicleMesh> old = DecoPreviewMeshes.latestOf(what);
            if (old != null && pending[1] < SETTLE) {
                meshes = old;
            } else {
                meshes = AnimatedGpuRenderer.buildMeshes(emit);
                if (meshes == null) {
                    // When baking fails, nothing is cached and the caller draws the preview
                    // itself.
                    return false;
                }
                // The new entry goes to the end of the access order, so trim() evicts older
                // entries first.
                MESHES.put(new Key(what, light), meshes);
                PENDING.remove(what);
                DecoPreviewMeshes.trim();
            }
        }
        // turn about the block's centre, then place it at (x, y, z)
        final Matrix4f place = new Matrix4f()
                .translation(x + 0.5F, y, z + 0.5F)
                .rotateY((float) Math.toRadians(-yaw))
                .translate(-0.5F, 0, -0.5F);
        for (final AnimatedGpuRenderer.VehicleMesh mesh : meshes) {
            // Stops at the first mesh that cannot be drawn; meshes earlier in the list may already
            // have been drawn when false is returned.
            if (!AnimatedGpuRenderer.drawPreviewNow(mesh, place, tint)) {
                return false;
            }
        }
        return true;
    }

    /** The most recently used mesh for {@code what}, whatever light it baked. */
    private static List<AnimatedGpuRenderer.VehicleMesh> latestOf(final Object what) {
        List<AnimatedGpuRenderer.VehicleMesh> found = null;
        for (final Map.Entry<Key, List<AnimatedGpuRenderer.VehicleMesh>> e : MESHES.entrySet()) {
            if (e.getKey().what().equals(what)) {
                // Scanning the entry set does not change the access order, so looking up an older
                // mesh here does not mark it as used.
                found = e.getValue(); // access-ordered: the last match is the most recently used
            }
        }
        return found;
    }

    private static void trim() {
        final Iterator<Map.Entry<Key, List<AnimatedGpuRenderer.VehicleMesh>>> it = MESHES.entrySet().iterator();
        while (MESHES.size() > KEPT && it.hasNext()) {
            // Evicts from the least recently used end and closes the evicted meshes before their
            // entry is removed, until eight remain.
            it.next().getValue().forEach(AnimatedGpuRenderer::closeMesh);
            it.remove();
        }
    }
}
