/*
 * Extends the block atlas's source list after SpriteSourceList.load returns. The static hook
 * reaches the returned instance's private sources list through the mixin cast and appends to it in
 * order. First comes one SingleFile per unlit material not covered by a page, then the page source
 * when the PAGES flag is set, and last the shared MAPS_OUT filter. DecoPages.prepare runs first,
 * so DecoPages.covers already knows its pages when the unlit loop consults it.
 */
package com.lanvorio.decocraft.mixin.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.lanvorio.decocraft.client.pages.DecoPageSource;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.client.renderer.texture.atlas.sources.SingleFile;
import net.minecraft.client.renderer.texture.atlas.sources.SourceFilter;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.IdentifierPattern;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds decocraft's own sprite sources to the block atlas: the unlit copies of materials listed by
 * {@link DecoUnlitSprites}, the {@link DecoPageSource} when pages are enabled, and a filter that
 * keeps the PBR maps ({@code _mer}, {@code _mers}, {@code _normal}, {@code _heightmap},
 * {@code _specular}) out of the atlas.
 */
@Mixin(SpriteSourceList.class)
public abstract class SpriteSourceListMixin {

    @Shadow @Final private List<SpriteSource> sources;

    @Inject(method = "load", at = @At("RETURN"))
    private static void decocraft$addUnlitSprites(ResourceManager resources, Identifier atlas,
            CallbackInfoReturnable<SpriteSourceList> cir) {
        // Other atlases keep their list unchanged.
        if (!AtlasIds.BLOCKS.equals(atlas)) return;
        // The returned object is cast to this mixin type so that its shadowed sources field can be
        // appended to in place.
        List<SpriteSource> list = ((SpriteSourceListMixin) (Object) cir.getReturnValue()).sources;

        if (DecocraftClientMixinPlugin.PAGES) DecoPages.prepare(resources);

        for (String material : DecoUnlitSprites.unlitMaterials()) {
            // Sprites covered by a page are registered by the page source instead.
            if (DecoPages.covers(Identifier.fromNamespaceAndPath("decocraft", "block/" + material))) continue;
            // Each unlit sprite reads the material's own texture and registers it under an id with
            // _deco_unlit appended. For example, a material named table yields
            // decocraft:block/table_deco_unlit from decocraft:block/table.
            list.add(new SingleFile(
                    Identifier.fromNamespaceAndPath("decocraft", "block/" + material),
                    Optional.of(Identifier.fromNamespaceAndPath("decocraft", "block/" + material + "_deco_unlit"))));
        }

        if (DecocraftClientMixinPlugin.PAGES) {
            list.add(new DecoPageSource());
        }

        // The filter is added last, after every decocraft source, so it also removes matching
        // sprites that earlier sources added. Any decocraft block path ending in one of the five
        // map suffixes is dropped before stitching.
        list.add(MAPS_OUT);
    }

    /**
     * Filters decocraft's PBR map textures out of the atlas.
     */
    @Unique private static final SpriteSource MAPS_OUT =
            new SourceFilter(IdentifierPattern.CODEC
                            .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"namespace\": \"decocraft\", \"path\": \"block/.*_(mer|mers|normal|heightmap|specular)\"}"))
                            .getOrThrow());
}
