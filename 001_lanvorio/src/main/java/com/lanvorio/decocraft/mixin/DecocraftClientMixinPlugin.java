/*
 * Decides which client mixins get applied, from a JSON config read once at startup plus
 * environment checks. onLoad reads the file and then applies forced overrides. Mixin then calls
 * shouldApplyMixin once per mixin, which routes through decide. That check tests the explicit
 * switch first, then the PBR, prepass, shader, page and outline groups in order, and lets
 * everything else through. As a side effect it publishes the resolved PBR and page flags as
 * statics, and records whether the two GPU-skinning mixins were approved.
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
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class DecocraftClientMixinPlugin implements IMixinConfigPlugin {
    private static final String PBR_PACKAGE = "com.lanvorio.decocraft.mixin.client.";
    private static final Set<String> PBR_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.GameRendererMixin",
            "com.lanvorio.decocraft.mixin.client.GlProgramMixin",
            "com.lanvorio.decocraft.mixin.client.GlStateManagerMixin",
            "com.lanvorio.decocraft.mixin.client.LevelRendererMixin",
            "com.lanvorio.decocraft.mixin.client.ProjectionMatrixBufferMixin",
            "com.lanvorio.decocraft.mixin.client.SpriteContentsMixin",
            "com.lanvorio.decocraft.mixin.client.SpriteAnimationStateMixin");

    // Applied only when both PBR and terrain_prepass are on.
    private static final Set<String> PREPASS_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.ChunkSectionsToRenderMixin",
            "com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor");

    // Texture page mixins, applied only when texture_pages is on.
    private static final Set<String> PAGES_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.StitcherPaddingMixin",
            "com.lanvorio.decocraft.mixin.client.StitcherRegionPaddingMixin");

    // Shader patching and its infrastructure; skipped only when PBR and pages are both off.
    private static final Set<String> SHADER_MIXINS = Set.of(
            "com.lanvorio.decocraft.mixin.client.GlDeviceMixin",
            "com.lanvorio.decocraft.mixin.client.GlCommandEncoderMixin",
            "com.lanvorio.decocraft.mixin.client.TextureAtlasMixin");

    /**
     * Each flag starts true. The config file may set it either way, but onLoad's environment
     * overrides can only turn it off.
     */
    private boolean pbrBootEnabled = true;
    private boolean prepassBootEnabled = true;
    private boolean pagesBootEnabled = true;
    private boolean outlinesBootEnabled = true;
    /** Boot-resolved PBR/page state, published for code that gates on it at runtime.
     * {@code volatile} so other threads see the value promptly. */
    public static volatile boolean PAGES = true;
    /**
     * These stay at their true defaults until decide first runs for a mixin that MixinSwitch has
     * not turned off. After that they are rewritten with the same values on every call.
     */
    public static volatile boolean PBR = true;

    /** Whether {@code GlDeviceMixin} and {@code GlCommandEncoderMixin} were applied. */
    private static boolean shaderPatched;
    /**
     * Set from the decision for GlCommandEncoderMixin. gpuSkinning reads false until both recorded
     * decisions are true.
     */
    private static boolean drawBinder;
    /** Whether GPU skinning can be on: both of its mixins were applied. */
    public static boolean gpuSkinning() { return shaderPatched && drawBinder; }

    @Override
    public void onLoad(String mixinPackage) {

        // The config is read first so the foreign-renderer and macOS checks below override
        // whatever the file says.
        readConfig();

        // A foreign renderer disables PBR, the prepass and texture pages.
        if (Config.FOREIGN_RENDERER) {
            pbrBootEnabled = false;
            prepassBootEnabled = false;
            pagesBootEnabled = false;
        }

        // On macOS OpenGL, texture pages are disabled.
        if (Config.macOpenGl()) {
            pagesBootEnabled = false;
        }
    }

    private void readConfig() {
        Path configFile = FMLPaths.CONFIGDIR.get().resolve("decocraft-client.json");

        // With no file, every flag keeps its default of true.
        if (!Files.exists(configFile)) return;

        // If the root is not a JSON object, or a value is not a boolean, the read throws and is
        // caught. Flags assigned before the failure keep the file's values, and later ones keep
        // their defaults.
        try {
            String content = Files.readString(configFile);
            // Parse with Gson since simple JSON
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            if (json.has("pbr")) {
                // "colored_lighting" is consulted only when "pbr" is absent. When both keys are
                // present, "pbr" wins.
                pbrBootEnabled = json.get("pbr").getAsBoolean();
            } else if (json.has("colored_lighting")) {
                pbrBootEnabled = json.get("colored_lighting").getAsBoolean();
            }
            // terrain_prepass only takes effect when PBR is on.
            if (json.has("terrain_prepass")) {
                prepassBootEnabled = json.get("terrain_prepass").getAsBoolean();
            }
            if (json.has("texture_pages")) {
                pagesBootEnabled = json.get("texture_pages").getAsBoolean();
            }
            if (json.has("simple_outlines")) {
                outlinesBootEnabled = json.get("simple_outlines").getAsBoolean();
            }
        } catch (IOException | RuntimeException ignored) {
            // Config failed to read/parse; keep the enabled defaults (don't crash).
        }
    }

    // Sodium mixins apply only when Sodium is present.
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Sodium's presence is tested by looking up its class file as a resource, so the check
        // does not itself load that class.
        if (mixinClassName.startsWith("com.lanvorio.decocraft.mixin.client.Sodium")
                && DecocraftClientMixinPlugin.class.getClassLoader()
                        .getResource("net/caffeinemc/mods/sodium/client/SodiumClientMod.class") == null) {
            return false;
        }
        boolean apply = decide(mixinClassName);
        // Both recorded values come from decide, so turning PBR and pages both off drops these
        // shader mixins and makes gpuSkinning false.
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.GlDeviceMixin")) {
            shaderPatched = apply;
        }
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.GlCommandEncoderMixin")) {
            drawBinder = apply;
        }
        return apply;
    }

    private boolean decide(String mixinClassName) {
        // An explicit switch-off beats every group rule below, including the always-applied cases.
        if (MixinSwitch.off(mixinClassName))
            return false;

        // Publish the boot decisions for runtime checks.
        PBR = pbrBootEnabled;
        PAGES = pagesBootEnabled;

        if (PBR_MIXINS.contains(mixinClassName) && !pbrBootEnabled) {
            return false;
        }

        // Prepass = PBR && terrain_prepass.
        if (PREPASS_MIXINS.contains(mixinClassName)) {
            // With pbr false, the prepass mixins are skipped even when terrain_prepass is true.
            return pbrBootEnabled && prepassBootEnabled;
        }

        // Unused when PBR and pages are both off.
        if (SHADER_MIXINS.contains(mixinClassName) && !pbrBootEnabled && !pagesBootEnabled) return false;

        // Page mixins reach this check only after the shader rule. Each group is matched by exact
        // class name, so a mixin in no set falls through.
        if (PAGES_MIXINS.contains(mixinClassName)) {
            return pagesBootEnabled;
        }

        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.BlockOutlineShapeMixin")) {
            return outlinesBootEnabled;
        }

        // Always applied.
        if (mixinClassName.equals("com.lanvorio.decocraft.mixin.client.GlCommandEncoderTimerMixin")) {
            return true;
        }

        // Mixins in none of the sets, such as the Sodium ones once Sodium is present, are applied.
        return true;
    }

    /**
     * Returning null here and from getMixins adds no refmap override and no extra mixins. The
     * hooks below do nothing.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
