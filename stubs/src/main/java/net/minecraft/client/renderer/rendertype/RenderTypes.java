// Stand-in of the host (Minecraft): the stock render types, one per texture where they take one (memoized, so the same texture gives the same type).
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Only a handful of the stock render types are offered here; Minecraft's class has many more, and
 * some of these take extra arguments there.
 */
public class RenderTypes {
    private static final Function<Identifier, RenderType> ENTITY_CUTOUT = memoize(texture -> RenderType.create("entity_cutout",
        RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT).withTexture("Sampler0", texture).useLightmap().useOverlay().affectsCrumbling()
            .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup()));
    private static final Function<Identifier, RenderType> ENTITY_CUTOUT_NO_CULL = memoize(texture -> RenderType.create("entity_cutout_no_cull",
        RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_NO_CULL).withTexture("Sampler0", texture).useLightmap().useOverlay()
            .affectsCrumbling().setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup()));
    private static final Function<Identifier, RenderType> ENTITY_TRANSLUCENT = memoize(texture -> RenderType.create("entity_translucent",
        RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT).withTexture("Sampler0", texture).useLightmap().useOverlay()
            .affectsCrumbling().sortOnUpload().setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup()));
    private static final Function<Identifier, RenderType> ITEM_CUTOUT = memoize(texture -> RenderType.create("item_cutout",
        RenderSetup.builder(RenderPipelines.ITEM_CUTOUT).withTexture("Sampler0", texture).useLightmap().affectsCrumbling()
            .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup()));
    private static final Function<Identifier, RenderType> ITEM_TRANSLUCENT = memoize(texture -> RenderType.create("item_translucent",
        RenderSetup.builder(RenderPipelines.ITEM_TRANSLUCENT).withTexture("Sampler0", texture).useLightmap().affectsCrumbling()
            .sortOnUpload().setOutputTarget(OutputTarget.ITEM_ENTITY_TARGET).setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
            .createRenderSetup()));
    private static final Function<Identifier, RenderType> CRUMBLING = memoize(texture -> RenderType.create("crumbling",
        RenderSetup.builder(RenderPipelines.CRUMBLING).withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));
    private static final RenderType DEBUG_QUADS = RenderType.create("debug_quads",
        RenderSetup.builder(RenderPipelines.DEBUG_QUADS).sortOnUpload().createRenderSetup());

    private static final RenderType LINES = RenderType.create("lines",
        RenderSetup.builder(RenderPipelines.LINES).setOutline(RenderSetup.OutlineProperty.IS_OUTLINE).createRenderSetup());

    private RenderTypes() {
    }

    private static Function<Identifier, RenderType> memoize(Function<Identifier, RenderType> factory) {
        Map<Identifier, RenderType> cache = new ConcurrentHashMap<>();
        return texture -> cache.computeIfAbsent(texture, factory);
    }

    public static RenderType entityCutout(Identifier texture) {
        return ENTITY_CUTOUT.apply(texture);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return ENTITY_CUTOUT_NO_CULL.apply(texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.apply(texture);
    }

    public static RenderType itemCutout(Identifier texture) {
        return ITEM_CUTOUT.apply(texture);
    }

    public static RenderType itemTranslucent(Identifier texture) {
        return ITEM_TRANSLUCENT.apply(texture);
    }

    public static RenderType crumbling(Identifier texture) {
        return CRUMBLING.apply(texture);
    }

    public static RenderType lines() {
        return LINES;
    }

    public static RenderType debugQuads() {
        return DEBUG_QUADS;
    }
}
