/*
 * Chooses at load time which client mixins apply. onLoad runs first: it reads
 * decocraft-client.json into four boot flags, stores the options.txt Vulkan preference in Config,
 * then forces flags off for a foreign renderer or macOS OpenGL. Mixin then calls shouldApplyMixin
 * once per mixin class. That method tests Sodium presence, the MixinSwitch kill switch and those
 * flags in a fixed order, and copies the PBR and pages flags into the public volatile statics for
 * code that runs later.
 */
package com.lanvorio.decocraft.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.common.MixinSwitch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides at boot which client mixins apply, from decocraft-client.json and the detected renderer.
 */
public class DecocraftClientMixinPlugin implements IMixinConfigPlugin {

    private static final String PBR_PACKAGE = "com.lanvorio.decocraft.mixin.client.";
    /**
     * Dropped when PBR is off; otherwise none of the later checks names them, so they apply.
     */
    private static final Set<String> PBR_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.GameRendererMixin",
            "com.lanvorio.decocraft.mixin.client.GlProgramMixin",
            "com.lanvorio.decocraft.mixin.client.LevelRendererMixin",
            "com.lanvorio.decocraft.mixin.client.ProjectionMatrixBufferMixin",
            "com.lanvorio.decocraft.mixin.client.SpriteContentsMixin",
            "com.lanvorio.decocraft.mixin.client.SpriteAnimationStateMixin"
    );
    /**
     * Need both PBR and the prepass flag, so prepass on with PBR off still drops them.
     */
    private static final Set<String> PREPASS_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.ChunkSectionsToRenderMixin",
            "com.lanvorio.decocraft.mixin.client.ChunkSectionLayersMixin"
    );
    /**
     * Follow the pages flag alone, so pages off leaves vanilla stitching untouched.
     */
    private static final Set<String> PAGES_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.StitcherPaddingMixin",
            "com.lanvorio.decocraft.mixin.client.StitcherRegionPaddingMixin"
    );
    /**
     * Dropped only when PBR and pages are both off; with PBR off and pages on it still applies.
     */
    private static final Set<String> SHADER_MIXINS = Set.of("com.lanvorio.decocraft.mixin.client.TextureAtlasMixin");

    /**
     * Flags start true, so a missing config or a missing key enables the feature; onLoad may later
     * force the first three off.
     */
    private boolean pbrBootEnabled = true;
    private boolean prepassBootEnabled = true;
    private boolean pagesBootEnabled = true;
    private boolean outlinesBootEnabled = true;

    /**
     * Live runtime twins of the boot gates.
     */
    public static volatile boolean PAGES = true;
    /**
     * Set from pbrBootEnabled inside shouldApplyMixin, so it keeps its initializer until some
     * mixin passes the Sodium, kill-switch and GlTextureUnitsMixin checks.
     */
    public static volatile boolean PBR = true;

    @Override
    public void onLoad(String mixinPackage) {
        // A foreign renderer disables the PBR, prepass and pages paths.
        readConfig();
        Config.vulkanBackend = prefersVulkan();
        // Runs after readConfig so these overrides win over the JSON values; outlinesBootEnabled
        // is never forced off here.
        if (Config.FOREIGN_RENDERER) {
            pbrBootEnabled = false;
            prepassBootEnabled = false;
            pagesBootEnabled = false;
        }
        // Only pages is turned off for macOS OpenGL; PBR and prepass keep their configured values.
        if (Config.macOpenGl()) pagesBootEnabled = false;
    }

    /**
     * Whether Minecraft picked Vulkan as the graphics backend, read from options.txt.
     */
    private static boolean prefersVulkan() {
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        if (!Files.exists(options)) return false;
        try {
            for (String line : Files.readAllLines(options)) {
                // The first line with this key decides: preferredGraphicsBackend:"Vulkan" returns
                // true because matching ignores case, any other value returns false, and later
                // lines are not read.
                if (line.startsWith("preferredGraphicsBackend:")) {
                    return line.toLowerCase(Locale.ROOT).contains("vulkan");
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return false;
    }

    private void readConfig() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("decocraft-client.json");
        if (!Files.exists(configFile)) return;
        try {
            String content = Files.readString(configFile);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            // pbr takes priority and colored_lighting is read only when pbr is absent. A
            // non-object root or a non-boolean value throws, and flags assigned before the throw
            // keep their new values while the rest keep defaults.
            if (json.has("pbr")) pbrBootEnabled = json.get("pbr").getAsBoolean();
            else if (json.has("colored_lighting")) pbrBootEnabled = json.get("colored_lighting").getAsBoolean();
            if (json.has("terrain_prepass")) prepassBootEnabled = json.get("terrain_prepass").getAsBoolean();
            if (json.has("texture_pages")) pagesBootEnabled = json.get("texture_pages").getAsBoolean();
            if (json.has("simple_outlines")) outlinesBootEnabled = json.get("simple_outlines").getAsBoolean();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Sodium-specific mixins only apply when Sodium is loaded.
        if (mixinClassName.startsWith("com.lanvorio.decocraft.mixin.client.Sodium")
                && !FabricLoader.getInstance().isModLoaded("sodium")) {
            return false;
        }
        // Per-mixin kill switch.
        if (MixinSwitch.off(mixinClassName)) return false;
        // Decided before the flags are published, so this mixin depends only on Iris being absent.
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.GlTextureUnitsMixin")) {
            return !Config.irisInstalled();
        }
        // Publish the boot gates for runtime use
        PBR = pbrBootEnabled;
        PAGES = pagesBootEnabled;
        // Order matters: prepass mixins return directly here, and later checks only see mixins
        // that were not already rejected.
        if (PBR_MIXINS.contains(mixinClassName) && !pbrBootEnabled) return false;
        if (PREPASS_MIXINS.contains(mixinClassName))
            return pbrBootEnabled && prepassBootEnabled;
        // The atlas mixin is needed by either PBR or pages
        if (SHADER_MIXINS.contains(mixinClassName)
                && !pbrBootEnabled && !pagesBootEnabled) return false;
        // Pages OFF means the vanilla stitch
        if (PAGES_MIXINS.contains(mixinClassName)) return pagesBootEnabled;
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.BlockOutlineShapeMixin")) {
            return outlinesBootEnabled;
        }
        // Always applied
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.GlCommandEncoderTimerMixin")) {
            return true;
        }
        return true;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
