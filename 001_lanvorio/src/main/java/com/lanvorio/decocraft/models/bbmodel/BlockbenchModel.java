/*
 * Bakes a parsed Blockbench model into block-state quads for one material and caches the result.
 * The constructor tries to bake at once with the getter it is given. If that getter cannot yet
 * return the particle sprite, baking waits for the first call to collectParts, getQuads,
 * particleMaterial or getQuadCollection, which bakes with a getter that tries DecoPages and then
 * the block atlas. doInitialize fills the quad list, the per-direction map, the QuadCollection and
 * a BlockStateModelPart that reads those same fields, and sets initialized last. buildQuads also
 * hands DecoModelBoxes one run per element.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.common.collect.Sets;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockbenchModel implements BlockStateModel {

    /**
     * Per-instance baker; buildQuads calls its bakeQuad once per visible textured face.
     */
    private final BlockbenchBakery BAKERY = new BlockbenchBakery();
    private final BlockbenchLoader.BlockbenchSetting settings;
    private final BBModel model;
    private final List<BBModelParts.ElementBase> elements;
    private final BBModelParts.Resolution resolution;
    private final ModelState bakeSettings;
    /**
     * Passed to BBConnectCondition.visible for every element; the shorter constructors pass -1,
     * which has every bit set.
     */
    private final int connectMask;

    // Cached quads
    private volatile List<BakedQuad> bakedQuads;
    /**
     * These caches are written only inside doInitialize, before the volatile initialized flag is
     * set, so a thread that reads initialized as true on the unsynchronized fast path also sees
     * them filled.
     */
    private volatile Map<Direction, List<BakedQuad>> faceQuads;
    private volatile TextureAtlasSprite particleSprite;
    private volatile QuadCollection quadCollection;
    private volatile BlockStateModelPart modelPart;

    /**
     * Splits at the first colon only, so "a:b/c" gives namespace "a" and path "b/c", and "a:b:c"
     * gives path "b:c"; with no colon the namespace is "minecraft".
     */
    private static Identifier parseIdentifier(String location) {
        if (location.contains(":")) {
            String[] parts = location.split(":", 2);
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        }
        return Identifier.fromNamespaceAndPath("minecraft", location);
    }

    // Flag to track if initialized
    private volatile boolean initialized = false;
    /**
     * Parsed once from settings.material; tryInitialize uses it as the readiness probe and
     * doInitialize as the particle sprite key.
     */
    private final Identifier particleTextureId;

    public BlockbenchModel(
        BlockbenchLoader.BlockbenchSetting settings,
        BBModel model,
        Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter
    ) {
        // With no bake settings, buildQuads bakes every face with an identity matrix.
        this(settings, model, spriteGetter, null);
    }

    public BlockbenchModel(
        BlockbenchLoader.BlockbenchSetting settings,
        BBModel model,
        Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter,
        ModelState bakeSettings
    ) {
        this(settings, model, spriteGetter, bakeSettings, -1);
    }

    public BlockbenchModel(
        BlockbenchLoader.BlockbenchSetting settings,
        BBModel model,
        Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter,
        ModelState bakeSettings,
        int connectMask
    ) {
        this.connectMask = connectMask;
        this.settings = settings;
        this.model = model;
        this.elements = model.elements;
        this.resolution = model.resolution;
        this.bakeSettings = bakeSettings;
        // Must be assigned before tryInitialize below, which probes the getter with this
        // identifier.
        this.particleTextureId = parseIdentifier(settings.material);

        // Try immediate initialization
        tryInitialize(spriteGetter);
    }

    /**
     * Try to initialize immediately - will skip if sprites aren't ready yet
     */
    private void tryInitialize(Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter) {
        // Runs only from the constructor, so the flag is normally still false here.
        if (initialized) return;

        // Check if we can get the sprite (atlas is ready)
        TextureAtlasSprite testSprite = spriteGetter.apply(particleTextureId);
        // A null probe means the getter cannot resolve sprites yet; initialized stays false and
        // ensureInitialized bakes later.
        if (testSprite == null) {
            // Atlas not ready yet, will initialize lazily
            return;
        }

        doInitialize(spriteGetter);
    }

    /**
     * Lazy initialization - called when first rendered
     */
    private void ensureInitialized() {
        // Double-checked locking: the volatile read skips the lock once baking is done, and the
        // second check inside the lock stops two threads from baking twice.
        if (initialized) return;

        synchronized (this) {
            if (initialized) return;

            // Late getter: paged sprites first, then the block atlas
            final Function<net.minecraft.resources.Identifier, TextureAtlasSprite> lateGetter =
                textureId -> {
                    // First try DecoPages for Decocraft resources
                    TextureAtlasSprite paged = DecoPages.sprite(textureId);
                    // Sprites from DecoPages win over the block atlas for the same identifier.
                    if (paged != null) {
                        return paged;
                    }

                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    // If the block texture is missing or is not a TextureAtlas, the getter returns
                    // null, and buildQuads then bakes no quads.
                    if (mc != null && mc.getTextureManager() != null) {
                        var atlas = mc.getTextureManager().getTexture(
                            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS
                        );

                        if (atlas instanceof net.minecraft.client.renderer.texture.TextureAtlas textureAtlas) {
                            return textureAtlas.getSprite(textureId);
                        }
                    }
                    return null;
                };

            doInitialize(lateGetter);
        }
    }

    /**
     * Also synchronized so the constructor path and the lazy path cannot overlap; the flag check
     * makes a second call do nothing.
     */
    private synchronized void doInitialize(Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter) {
        if (initialized) return;

        // Get particle sprite
        particleSprite = spriteGetter.apply(particleTextureId);
        // When the material sprite is missing, the atlas's "missingno" entry is used instead; the
        // field stays null only if no atlas can be reached.
        if (particleSprite == null) {
            // Try to get missing texture as fallback
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null && mc.getTextureManager() != null) {
                var atlas = mc.getTextureManager().getTexture(
                    net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS
                );

                if (atlas instanceof net.minecraft.client.renderer.texture.TextureAtlas textureAtlas) {
                    // Use missing block texture ID
                    net.minecraft.resources.Identifier missingTexture =
                        net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "missingno");
                    particleSprite = textureAtlas.getSprite(missingTexture);
                }
            }
        }

        // Build quads using the appropriate sprite getter
        faceQuads = new HashMap<>();
        // faceQuads must exist before this call, because buildQuads puts a fresh list for each
        // direction into it.
        bakedQuads = buildQuads(spriteGetter);

        // Build QuadCollection
        QuadCollection.Builder quadBuilder = new QuadCollection.Builder();
        // Every baked quad goes in as unculled; buildQuads leaves the per-direction lists empty,
        // so the culled loop below adds nothing.
        for (BakedQuad quad : bakedQuads) {
            quadBuilder.addUnculledFace(quad);
        }
        for (Direction dir : Direction.values()) {
            List<BakedQuad> dirQuads = faceQuads.get(dir);
            if (dirQuads != null) {
                for (BakedQuad quad : dirQuads) {
                    quadBuilder.addCulledFace(dir, quad);
                }
            }
        }
        quadCollection = quadBuilder.build();

        // An empty list is still installed and the model part is still built; the warning is the
        // only sign.
        if (bakedQuads.isEmpty()) {
            Decocraft.LOGGER.warn("[BlockbenchModel] No quads generated for material: {}", settings.material);
        }

        if (particleSprite == null) {
            Decocraft.LOGGER.warn("[BlockbenchModel] Particle sprite is null for material: {}", settings.material);
        }

        // Create model part
        final BlockbenchModel self = this;
        final boolean useTransparency = settings.transparency;
        // The part reads the fields through self on each call instead of copying them, so it
        // returns the same lists as getQuads.
        modelPart = new BlockStateModelPart() {
            @Override
            public List<BakedQuad> getQuads(Direction direction) {
                // A null direction asks for the unculled list, which holds every quad; a direction
                // gets its list from faceQuads.
                if (direction == null) {
                    return self.bakedQuads != null ? self.bakedQuads : Collections.emptyList();
                }
                return self.faceQuads != null ? self.faceQuads.getOrDefault(direction, Collections.emptyList()) : Collections.emptyList();
            }

            public Material.Baked particleMaterial() {
                return new Material.Baked(self.particleSprite, false);
            }

            public int materialFlags() {
                return 0;
            }

            @Override
            public boolean useAmbientOcclusion() {
                return true;
            }
        };

        // Set last so that the unsynchronized check in ensureInitialized never passes while the
        // fields above are half built.
        initialized = true;
    }

    /**
     * Bakes each visible face of each element in model order and records, per element, where its
     * quads end and which DecoModelBoxes group they belong to.
     */
    private List<BakedQuad> buildQuads(Function<net.minecraft.resources.Identifier, TextureAtlasSprite> spriteGetter) {
        List<BakedQuad> quadList = new ArrayList<>();

        for (Direction dir : Direction.values()) {
            // Creates the per-direction lists; no quad is ever added to them here.
            faceQuads.put(dir, new ArrayList<>());
        }

        // Find the root_node locator
        BBModelParts.Locator rootNode = null;
        // The root_node match ignores case, and if several locators match, the last one wins.
        for (BBModelParts.ElementBase elementBase : elements) {
            if (elementBase instanceof BBModelParts.Locator locator) {
                if ("root_node".equalsIgnoreCase(locator.name)) {
                    rootNode = locator;
                }
            }
        }

        Identifier textureId = parseIdentifier(settings.material);
        TextureAtlasSprite texture = spriteGetter.apply(textureId);

        // With no texture, no face is baked, partSprites stays null, and DecoModelBoxes receives
        // an empty quad list with no runs.
        if (texture == null) {
            Decocraft.LOGGER.warn("[BlockbenchModel] Failed to get texture for: {}", textureId);
        }

        // The entry is looked up by the model location's path and may be null; a null entry turns
        // off the mirror-pane skip and the glow lighting.
        var entry = com.lanvorio.decocraft.common.ModuleBlocks.MAT_TO_ENTRY.get(settings.modelLocation.getPath());
        MaterialParts.FaceSprites partSprites =
            texture != null ? MaterialParts.sprites(model, entry, settings.modelLocation.getPath(), texture, spriteGetter) : null;
        // One bit mask of directions per element; a face is dropped when its direction's bit from
        // BBHiddenFaces.bit is set.
        Map<BBModelParts.Element, Integer> hidden =
            BBHiddenFaces.masks(model, texture, partSprites, MaterialParts.key(entry),
                entry != null && entry.transparency);
        Set<UUID> animated = BBHiddenFaces.animatedGroups(model);
        // Holds pairs of (cumulative quad count, group id). If element A yields 3 quads and
        // element B yields 2, the array reads [3, gA, 5, gB], so each run starts at the previous
        // end, or at 0 for the first.
        int[] runs = new int[16];
        int runCount = 0;
        Map<BBModelParts.Element, float[]> pushes = BBHiddenFaces.pushes(model);

        for (BBModelParts.ElementBase elementBase : elements) {
            // Locators and other non-element entries bake nothing.
            if (!(elementBase instanceof BBModelParts.Element element)) continue;
            if (element.faces == null) continue;

            // Skip elements that are disconnected given neighbour context.
            if (!BBConnectCondition.visible(element, connectMask)) continue;

            // Mirror entries skip their mirror pane.
            if (entry != null && entry.mirror && "mirror_pane".equals(element.name)) continue;

            // Full light 15 is used only when the entry has glow set and the element is in an
            // emissive group; otherwise the light is 0.
            int elementLight = 0;
            if (entry != null && entry.glow && BlockbenchBakery.isInEmissiveGroup(element)) {
                elementLight = 15;
            }

            List<BakedQuad> elementQuads = new ArrayList<>();

            for (Direction direction : element.faces.keySet()) {
                // Faces are visited in the order of the element's face map keys, which sets the
                // order of quads within a run.
                BBModelParts.Face face = element.faces.get(direction);

                // Skip if no texture
                if (face.texture < 0) continue;
                // Skip faces with no UVs
                if (face.uv == null) continue;
                // Skip faces marked hidden for this element
                if ((hidden.getOrDefault(element, 0) & BBHiddenFaces.bit(direction)) != 0) continue;

                // Uses the element's own part sprite when MaterialParts resolved one; otherwise
                // the whole material texture. Each face gets a new Matrix4f, so faces never share
                // one matrix.
                if (texture != null) {
                    BakedQuad quad = BAKERY.bakeQuad(
                        element,
                        settings,
                        rootNode,
                        face.uv,
                        resolution,
                        partSprites != null ? partSprites.get(element, face) : texture,
                        direction,
                        bakeSettings != null ? new Matrix4f(bakeSettings.transformation().getMatrix()) : new Matrix4f(),
                        elementLight,
                        0.0F,
                        -1,
                        pushes.get(element)
                    );
                    // A null quad from the bakery is dropped and does not count toward the
                    // element's run.
                    if (quad != null) {
                        quadList.add(quad);
                        elementQuads.add(quad);
                    }
                }
            }

            // record the quad run end and its group for every element that produced quads
            if (!elementQuads.isEmpty()) {
                // Doubles the array whenever fewer than two free slots are left for the next pair.
                if (runCount + 2 > runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
                // The total list size after this element, not the element's own quad count.
                runs[runCount++] = quadList.size();
                runs[runCount++] = DecoModelBoxes.newGroup(BBHiddenFaces.moves(element, animated));
            }
        }
        // Trimmed to the used length, so the consumer sees only complete pairs.
        DecoModelBoxes.registerModel(quadList, Arrays.copyOf(runs, runCount));

        return quadList;
    }

    public int materialFlags() {
        return 0;
    }

    /**
     * Returns null when neither the material sprite nor the missing-texture fallback could be
     * found.
     */
    public Material.Baked particleMaterial() {
        ensureInitialized();
        if (particleSprite != null) {
            return new Material.Baked(particleSprite, false);
        }
        return null;
    }

    /**
     * Always adds the same single part; the random source is not used.
     */
    @Override
    public void collectParts(RandomSource randomSource, List<BlockStateModelPart> list) {
        ensureInitialized();
        if (modelPart != null) {
            list.add(modelPart);
        }
    }

    /**
     * The state and random arguments are ignored; the result depends only on face, as in the model
     * part.
     */
    public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource random) {
        ensureInitialized();
        if (face == null) {
            return bakedQuads != null ? bakedQuads : Collections.emptyList();
        }
        return faceQuads != null ? faceQuads.getOrDefault(face, java.util.Collections.emptyList()) : Collections.emptyList();
    }

    /**
     * Return the baked QuadCollection
     */
    public QuadCollection getQuadCollection() {
        // The collection is built once in doInitialize and the same instance is returned on every
        // later call.
        ensureInitialized();
        return quadCollection;
    }

    /**
     * Return textures used by this model
     */
    public Collection<Identifier> getTextures() {
        // Every face maps to the identifier from settings.material, so the set holds at most one
        // entry and is empty when no element has faces. With no colon the namespace defaults to
        // "decocraft" here, while parseIdentifier defaults to "minecraft".
        Set<Identifier> textures = Sets.newHashSet();

        for (BBModelParts.ElementBase elementBase : elements) {
            if (elementBase instanceof BBModelParts.Element element) {
                if (element.faces == null) continue;
                for (BBModelParts.Face face : element.faces.values()) {
                    String textureString = settings.material;
                    String namespace = "decocraft";
                    String path = textureString;

                    if (textureString.contains(":")) {
                        String[] parts = textureString.split(":", 2);
                        namespace = parts[0];
                        path = parts[1];
                    }

                    Identifier textureId = Identifier.fromNamespaceAndPath(namespace, path);
                    textures.add(textureId);
                }
            }
        }

        return textures;
    }

}
