/*
 * Bakes a parsed Blockbench model into quads once, in the constructor, and then serves them
 * unchanged. buildQuads finds the locator element named root_node and resolves the single material
 * texture through the sprite getter. It then hands each textured face of each element to
 * BlockbenchBakery and keeps the non-null results. Queries without a face get that whole list,
 * while per-face queries read lists created empty for every direction. The particle sprite and
 * getTextures also come from the material setting alone.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.common.collect.Sets;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3665;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_806;
import net.minecraft.class_809;

import org.joml.Matrix4f;

public class BlockbenchModel implements class_1087 {

    private final BlockbenchBakery BAKERY = new BlockbenchBakery();

    private final BlockbenchLoader.BlockbenchSetting settings;

    private final List<BBModelParts.Element> elements;
    private final BBModelParts.Resolution resolution;
    private final List<class_777> bakedQuads;
    /**
     * Created empty for each direction by buildQuads; no quad is ever added to them.
     */
    private final Map<class_2350, List<class_777>> faceQuads;

    private final class_1058 particleSprite;
    private final class_3665 bakeSettings;

    public BlockbenchModel(BlockbenchLoader.BlockbenchSetting settings, BBModel model, Function<class_2960, class_1058> spriteGetter) {
        this(settings, model, spriteGetter, null);
    }

    public BlockbenchModel(BlockbenchLoader.BlockbenchSetting settings, BBModel model, Function<class_2960, class_1058> spriteGetter, class_3665 bakeSettings)
    {
        this.settings = settings;
        this.elements = model.elements;
        this.resolution = model.resolution;
        this.bakeSettings = bakeSettings;

        // the particle sprite is the material texture
        class_2960 particleId = class_2960.method_60654(settings.material);
        // The particle id uses the material as written, without the "decocraft:" prefix that
        // buildQuads adds; the getter's decocraft retry can still find it.
        particleSprite = spriteGetter.apply(particleId);
        // Must exist before buildQuads runs, since buildQuads puts the per-direction lists into
        // it.
        this.faceQuads = new HashMap<>();
        this.bakedQuads = this.buildQuads(spriteGetter);
    }

    private List<class_777> buildQuads(Function<class_2960,class_1058> spriteGetter)
    {
        List<class_777> quadList = new ArrayList<>();

        for (class_2350 dir : class_2350.values())
        {
            faceQuads.put(dir, new ArrayList<>());
        }

        // The name match ignores case and the type must be exactly "locator". If several elements
        // match, the last one wins; with none, the bakery skips the root shift.
        BBModelParts.Element rootNode = null;
        for(BBModelParts.Element element : this.elements)
        {
            if(Objects.equals(element.name.toLowerCase(), "root_node") && Objects.equals(element.type, "locator"))
            {
                rootNode = element;
            }
        }

        // textures:
        String textureString = this.settings.material;

        // default to the decocraft namespace
        if (!textureString.contains(":")) {
            textureString = "decocraft:" + textureString;
        }
        class_2960 textureId = class_2960.method_60654(textureString);
        // Resolved once; every face of every element uses this one sprite, whatever the face's own
        // texture index.
        class_1058 texture = spriteGetter.apply(textureId);

        for(BBModelParts.Element element : this.elements)
        {
            if(element.faces == null) continue; // skip this element. it has no faces.
            for (class_2350 direction : element.faces.keySet())
            {
                BBModelParts.Face face = element.faces.get(direction);
                // every face uses the material texture
                if(face.texture < 0) continue; // skip this face. it has no texture.
                if(face.uv == null) continue; // skip this face. it has no uvs.
                // With no sprite the loop still runs but bakes nothing, which leaves the model
                // with no quads.
                if(texture == null) continue; // skip this face. it has no valid texture.
                class_777 quad = BAKERY.bakeQuad(
                  element,
                  this.settings,
                  rootNode,
                  face.uv,
                  this.resolution,
                  texture,
                  direction,
                  (this.bakeSettings != null)
                    ? this.bakeSettings.method_3509().method_22936()
                    : new Matrix4f()
                );

                // The bakery returns null for faces whose UV area is below 0.01 square pixels, so
                // those faces are dropped here.
                if(quad != null)
                {
                    // Every quad is unculled: its face key is not its computed facing.
                    quadList.add(quad);
                }
            }
        }
        return quadList;
    }

    @Override
    public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random)
    {
        // With no face given, every quad is returned; the per-face lists stay empty.
        if(face == null)
        {
            // animated (flipbook) blocks currently get the same quads
            if(state != null && state.method_26204() instanceof DecocraftBlock)
            {
                DecocraftBlock decoBlock = (DecocraftBlock) state.method_26204();
                if (decoBlock.meta.flipbook != null && decoBlock.meta.flipbook.images > 1)
                {
                    return bakedQuads;
                }
            }
            return bakedQuads;
        }
        // Each direction reads a list that stays empty, so per-side queries get nothing;
        // getOrDefault covers a direction missing from the map.
        return faceQuads.getOrDefault(face, Collections.emptyList());
    }

    @Override public boolean method_4708() { return true; }
    @Override
    public boolean method_4712() {
        return false;
    }
    @Override
    public boolean method_24304() {
        return true;
    }
    @Override
    public boolean method_4713() {
        return false;
    }
    @Override
    public class_1058 method_4711() {
        return particleSprite;
    }
    @Override
    public class_809 method_4709() {
        return class_809.field_4301;
    }
    @Override
    public class_806 method_4710() {
        return class_806.field_4292;
    }

    /**
     * Adds the material id once per face, so the set holds at most one id and is empty when no
     * element has faces. Unlike buildQuads, it adds no decocraft namespace.
     */
    public Collection<class_2960> getTextures() {
        Set<class_2960> textures = Sets.newHashSet();

        for(BBModelParts.Element element : this.elements)
        {
            if(element.faces == null) continue; // skip this element. it has no faces.
            for (BBModelParts.Face face : element.faces.values())
            {
                String textureString = this.settings.material;
                class_2960 textureId = class_2960.method_60654(textureString);
                textures.add(textureId);
            }
        }
        return textures;
    }
}
