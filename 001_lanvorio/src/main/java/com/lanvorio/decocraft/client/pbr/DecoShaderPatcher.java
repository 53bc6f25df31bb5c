/*
 * Rewrites the GLSL text of a few vanilla core shaders just before they compile. patch is the
 * entry point, and patches answers the same question ahead of time for a vertex and fragment pair.
 * patch picks a builder from the PBR and PAGES switches, the stage and the shader path; each
 * builder inlines includes with withPrelude and then chains anchored replacements, where any
 * missing anchor turns the whole result into an empty string. An empty result signals a mismatch,
 * so the original source is returned and a warning is logged once through WARNED, while shaded
 * programs get their added varyings numbered by locate. Include text is read through the client
 * resource manager and kept in INCLUDE_CACHE until invalidateIncludes is called.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.shaders.ShaderType;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Patches vanilla's {@code core/} shader sources (terrain, entity, item and a few occluders)
 * as they are compiled: it inlines Decocraft's PBR includes from
 * {@code decocraft:shaders/include/}, adds the extra G buffer outputs and forwards the light
 * and position varyings the shading needs. A source that does not match the vanilla text it
 * expects is left unpatched, with a warning once per shader and stage.
 */
public final class DecoShaderPatcher {

    /** Names of the samplers and uniform blocks the patched programs use. */
    public static final String MATERIAL_SAMPLER = "DecoMaterial";
    public static final String NORMAL_SAMPLER = "DecoNormal";
    public static final String SETTINGS_BLOCK = "DecoPbrSettings";
    public static final String LIGHTS_BLOCK = "DecoPbrLights";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private DecoShaderPatcher() {
    }

    /**
     * The includes for the vertex stages of the terrain and entity programs, inlined in array
     * order, so each name's text sits after the text of the names before it in the compiled
     * source.
     */
    private static final String[] VERTEX_INCLUDES = {
            "deco_pbr_uniforms", "deco_brdf", "deco_sky", "deco_pbr"};

    /**
     * The includes for the terrain, entity and item fragment stages when PBR is on: the vertex set
     * plus deco_pages, deco_brdf_frag and deco_pbr_frag, in the order they are pasted.
     */
    private static final String[] FRAGMENT_INCLUDES = {
            "deco_pbr_uniforms", "deco_pages", "deco_brdf", "deco_sky", "deco_brdf_frag", "deco_pbr", "deco_pbr_frag"};

    /**
     * The only include used when PBR is off but pages are on, so pageColour can call the page
     * lookups from an otherwise vanilla fragment stage.
     */
    private static final String[] PAGES_INCLUDES = {"deco_pages"};

    /** Include text by name, read once until {@link #invalidateIncludes} clears it. */
    private static final Map<String, String> INCLUDE_CACHE = new ConcurrentHashMap<>();

    /** Shaders already warned about, so each mismatch is logged once. */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** Drop the include cache, so edited includes are read again. */
    public static void invalidateIncludes() {
        // Only the cached text is dropped; the next include call for each name reads the resource
        // again and caches the fresh copy.
        INCLUDE_CACHE.clear();
    }

    /** Patch a shader's GLSL source, or return it unchanged if it is not one this class patches. */
    public static String patch(Identifier id, ShaderType type, String source) {
        // A null source or any namespace other than minecraft is handed back as it is, so shaders
        // from other namespaces are never touched.
        if (source == null || !"minecraft".equals(id.getNamespace())) {
            return source;
        }
        // The id may carry the stage's file extension; stripping it lets the switch below match a
        // bare path, so "core/entity.fsh" becomes "core/entity".
        String path = id.getPath();
        if (path.endsWith(".vsh") || path.endsWith(".fsh")) {
            path = path.substring(0, path.length() - 4);
        }
        // The same path names both stages of a program, so the stage decides which builder runs.
        boolean vertex = type == ShaderType.VERTEX;
        String patched;
        try {
            // With PBR off, nothing in this branch inlines the PBR includes: the entity vertex
            // gets only the posing and particle text, the item vertex only its light helper, and
            // the fragments only page reads.
            if (!DecocraftClientMixinPlugin.PBR) {
                // without PBR: the GPU posing and particles on the entity vertex stage, the
                // item light, and the page colour reads when pages are on
                if (vertex) {
                    // SKIN_VERTEX keeps its additions behind the DECO_SKINNED and
                    // DECO_GPU_PARTICLE defines and ends by writing "void main() {" again, so a
                    // program compiled without either define sees vanilla's main. Any path other
                    // than entity or item yields null and the source stays untouched.
                    patched = "core/entity".equals(path)
                            ? replaceOnce(source, "void main() {", SKIN_VERTEX)
                            : "core/item".equals(path) ? itemVertex(source) : null;
                } else {
                    // With pages off, every fragment stage yields null here and is compiled
                    // unchanged.
                    patched = !DecocraftClientMixinPlugin.PAGES
                            ? null
                            : switch (path) {
                        // withPrelude runs first so the page helpers are declared before
                        // pageColour's rewritten read calls them; an empty prelude result passes
                        // straight through pageColour and ends as a mismatch.
                        case "core/terrain", "core/entity", "core/item" -> pageColour(
                                withPrelude(source, PAGES_INCLUDES, ""),
                                path);
                        default -> null;
                    };
                }
            } else if (vertex) {
                // Each builder returns the patched text, an empty string for a mismatch, or, via
                // default, null for a path it does not handle.
                patched = switch (path) {
                    case "core/terrain" -> terrainVertex(source);
                    case "core/entity" -> entityVertex(source);
                    case "core/item" -> itemVertex(source);
                    default -> null;
                };
            } else {
                // Fragment stages with PBR on: the three shaded programs get the full shading, and
                // the remaining programs named in OCCLUDERS get only the extra outputs.
                patched = switch (path) {
                    case "core/terrain" -> terrainFragment(source);
                    case "core/entity" -> entityFragment(source);
                    case "core/item" -> itemFragment(source);
                    // core/item is also listed in OCCLUDERS, but its own case comes first, so it
                    // receives the occluder patch only through itemFragment's fallback.
                    default -> OCCLUDERS.contains(path) ? occluderFragment(source) : null;
                };
            }
        } catch (RuntimeException e) {
            // Exceptions from include land here, such as a missing or unreadable include. They are
            // logged on every attempt, not de-duplicated through WARNED, and the vanilla source is
            // compiled instead.
            Decocraft.LOGGER.warn("Decocraft PBR: failed to patch shader {} ({}): {}", id, type, e.toString());
            return source;
        }
        // null means the builder does not handle this path; unlike an empty string, it is not
        // treated as a mismatch and logs nothing.
        if (patched == null) {
            return source; // not a shader we recognise — leave it untouched
        }
        // Only the terrain, entity and item programs declare the added varyings; an empty result
        // is left for the mismatch check below.
        if (!patched.isEmpty() && SHADED.contains(path)) {
            patched = locate(patched, vertex);
        }
        // Any anchor that failed anywhere in a builder's chain ends up here, because replaceOnce
        // turns a missing anchor into an empty string and every later step passes an empty string
        // on unchanged.
        if (patched.isEmpty()) {
            // The key joins the id and the stage, so a mismatch in a program's vertex stage and
            // one in its fragment stage each warn once; add returns false for a key already
            // present.
            if (WARNED.add(id + "/" + type)) {
                Decocraft.LOGGER.warn(
                        "Decocraft PBR: shader {} ({}) does not match the vanilla source (replaced by a resource pack or another mod?); leaving it unpatched",
                        id,
                        type);
            }
            return source;
        }
        return patched;
    }

    /** Whether {@link #patch} changes the program made of these vertex and fragment sources. */
    public static boolean patches(String vertexPath, String fragmentPath) {
        // A program counts as shaded when either stage's path is in SHADED, matching patch, which
        // patches both stages of those programs.
        boolean shaded = SHADED.contains(fragmentPath) || SHADED.contains(vertexPath);
        // With PBR on, the occluders are judged by their fragment path alone, because only their
        // fragment stage gains outputs.
        if (DecocraftClientMixinPlugin.PBR) {
            return shaded || OCCLUDERS.contains(fragmentPath);
        }
        // With PBR off, only the fragment stage's page reads are taken as a change, and only when
        // pages are on.
        return DecocraftClientMixinPlugin.PAGES && SHADED.contains(fragmentPath);
    }

    /** The programs shaded with the PBR helpers: their added varyings get locations (see {@link #locate}). */
    private static final Set<String> SHADED =
            Set.of("core/terrain", "core/entity", "core/item");

    /** Programs whose fragments only cover what is behind them: they write empty extra outputs. */
    private static final Set<String> OCCLUDERS = Set.of("core/item", "core/block",
            "core/rendertype_end_portal", "core/text", "core/rendertype_leash");

    /**
     * Besides heading the inlined block, this exact text is an anchor: maskOutputs and
     * entityFragment insert their globals right after it, so they must run after withPrelude has
     * put it in.
     */
    private static final String PRELUDE_MARK = "// ---- Decocraft PBR (inlined at compile time) ----\n";

    /** The extra outputs at locations 1 to 4 (bloom mask, G buffer normal, specular, reflections),
     *  left out of the OIT passes. */
    private static final String EXTRA_OUTPUTS =
            "#if !defined(OIT) && !defined(OIT_ACCUMULATE) && !defined(OIT_ALPHA_ONLY)\n"
                    + "#define DECO_OUTPUTS\n"
                    + "layout(location = 1) out vec4 decoMask;\n"
                    + "layout(location = 2) out vec4 decoGNormal;\n"
                    + "layout(location = 3) out vec4 decoGSpec;\n"
                    + "layout(location = 4) out vec4 decoRefl;\n"
                    + "#endif\n";

    /** Page-aware colour reads: the terrain takes a paged texel's nearest tap, the others
     *  read the colour through deco_atlas. */
    private static String pageColour(String s, String path) {
        // An empty source is a mismatch already, and returning it keeps the empty string flowing
        // through the caller's chain.
        if (s.isEmpty()) return s;
        // The terrain wraps vanilla's existing ternary instead of replacing it. After the rewrite,
        // the read becomes "(deco_paged(texCoord0) ? deco_page_nearest(texCoord0) : UseRgss == 1 ?
        // sampleRGSS(Sampler0 ...". Because ?: groups to the right and vanilla's own closing
        // parenthesis still ends the expression, a paged texel takes the nearest tap and any other
        // texel takes vanilla's read.
        if (path.equals("core/terrain")) {
            String called = "(deco" + "_paged(texCoord0) ? deco_page_nearest(texCoord0) : ";
            String at = "(UseRgss == 1 ? sampleRGSS(Sampler0";
            return replaceOnce(s, at, called + "UseRgss == 1 ? sampleRGSS(Sampler0");
        }
        // entity sprites/items: one colour sample
        String colour = "vec4 color = texture(Sampler0, texCoord0);";
        // The anchor is vanilla's single plain colour read for the entity and item stages; if that
        // exact line is missing, replaceOnce returns an empty string and the shader is left
        // unpatched.
        return replaceOnce(s, colour, "vec4 color = deco" + "_atlas(Sampler0, texCoord0);");
    }

    /** Gives the added varyings of a shaded program explicit locations, after the highest
     *  location the program already declares in the same direction. */
    static String locate(String patched, boolean vertex) {
        // An empty string marks a mismatch and must stay empty, so no layouts are added to it.
        if (patched.isEmpty()) {
            return patched;
        }
        // A vertex stage's added varyings are outputs and a fragment stage's are inputs, so only
        // declarations in that direction are numbered.
        String dir = vertex ? "out" : "in";
        // base ends up one past the highest location already declared in this direction, or 0 if
        // there are none. With vanilla's entity stage declaring texCoord0 at location 6 as its
        // highest, base is 7.
        int base = 0;
        Matcher m = LOCATED.matcher(patched);
        while (m.find()) {
            if (m.group(2).equals(dir)) {
                base = Math.max(base, Integer.parseInt(m.group(1)) + 1);
            }
        }
        // Numbering follows VARYINGS, not the order the names are declared in. For the entity
        // stages that gives decoSkyLight 7, decoBlockOnly 8, decoNormal 9, decoViewPos 10,
        // decoModel 11, decoSkyLevel 12, decoBlockLevel 13, decoTintAll 14 and decoTintOurs 15;
        // names a program lacks use no number.
        int next = base;
        // The vertex and fragment stages are numbered separately, so their locations pair up only
        // when both declare the same set of names and both start from the same base.
        for (String name : VARYINGS) {
            // The pattern needs the declaration at the start of a line, optionally after "flat ",
            // so an indented declaration, or one that already has a layout, is skipped. Only its
            // first match is rewritten.
            Matcher d = Pattern.compile(
                    "(?m)^((?:flat )?" + dir + " \\w+ " + name + ";)").matcher(patched);
            // The layout prefix is spliced in front of the match, and next advances only when a
            // declaration is found.
            if (d.find()) {
                patched = patched.substring(0, d.start())
                        + "layout(location = " + next++ + ") "
                        + d.group(1)
                        + patched.substring(d.end());
            }
        }
        return patched;
    }

    /** The definition of DECO_DISCARD: a plain discard on the host's OpenGL backend. */
    private static String demote() {
        return "#define DECO_DISCARD discard\n";
    }

    /** The source with the includes and the defines inlined after its #version and #extension
     *  lines, or empty if it does not start with #version. */
    private static String withPrelude(String src, String[] includes, String defines) {
        // The first line must be the #version line; without a newline or that directive the result
        // is an empty string, which the callers treat as a mismatch.
        int nl = src.indexOf('\n');
        if (nl < 0 || !src.startsWith("#version")) return "";
        // The defines go before the includes, so anything they set, such as DECO_DISCARD or
        // DECO_VERTEX_STAGE, is already visible to the include text.
        StringBuilder prelude = new StringBuilder(PRELUDE_MARK)
                .append("#pragma optionNV(unroll none)\n")
                .append(defines);
        // Each include is read through the cache and pasted under a comment naming its file, in
        // array order.
        for (String name : includes) {
            prelude.append("// ---- ").append(name).append(".glsl ----\n");
            prelude.append(include(name)).append('\n');
        }
        prelude.append("// ---- end Decocraft PBR ----\n");
        // put it after any #extension lines (GLSL allows them only at the top after #version)
        int at = nl + 1;
        while (src.startsWith("#extension", at)) {
            int end = src.indexOf('\n', at);
            // A final #extension line with no newline after it stops the walk, so the prelude goes
            // in front of that line.
            if (end < 0) break;
            at = end + 1;
        }
        return src.substring(0, at) + prelude + src.substring(at);
    }

    /** A shared include from decocraft's assets, its #version lines dropped (GLSL allows
     *  #version only once per source). Cached until {@link #invalidateIncludes}. */
    private static String include(String name) {
        // A name found in the cache skips the resource lookup; a fresh entry is added only once
        // its text has been read completely.
        String cached = INCLUDE_CACHE.get(name);
        if (cached != null) {
            return cached;
        }
        // Includes always come from the decocraft namespace under shaders/include, so a name maps
        // to decocraft:shaders/include/<name>.glsl.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", "shaders/include/" + name + ".glsl");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        // A missing include is an exception, not a mismatch; patch catches it, logs it and
        // compiles the vanilla source.
        if (resource.isEmpty()) {
            throw new IllegalStateException("missing shader include " + id);
        }
        // try-with-resources closes the stream even when reading fails; any failure is rethrown as
        // an IllegalStateException with the id in its message.
        try (InputStream in = resource.get().open()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder out = new StringBuilder(text.length());
            // The limit of -1 keeps trailing empty strings, and every kept piece gets a newline
            // back. A file ending in a newline therefore gains one extra blank line: "a\nb\n"
            // becomes "a\nb\n\n".
            for (String line : text.split("\n", -1)) {
                // Only lines that start with "#version" in the first column are dropped; an
                // indented one is kept as written.
                if (!line.startsWith("#version")) {
                    out.append(line).append('\n');
                }
            }
            String result = out.toString();
            // The cache is concurrent, so two threads reading the same name at once may both read
            // the resource, and the later put replaces the earlier.
            INCLUDE_CACHE.put(name, result);
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("could not read shader include " + id, e);
        }
    }

    /** Replace the first occurrence of {@code anchor}; empty if it is missing (or the source
     *  is already empty), which marks the source as not matching. */
    private static String replaceOnce(String src, String anchor, String replacement) {
        // An empty input stays empty, which lets a chain of calls carry a single earlier miss
        // through to the end.
        if (src.isEmpty()) return src;
        // Only the first occurrence is replaced, so a later occurrence of the same anchor stays as
        // it is.
        int at = src.indexOf(anchor);
        return at < 0 ? "" : src.substring(0, at) + replacement + src.substring(at + anchor.length());
    }

    /** Replace the first occurrence of {@code anchor}, or leave the source as it is if it is missing. */
    private static String replaceOptional(String src, String anchor, String replacement) {
        // For a step the shader can do without: a missing anchor keeps the source as it was, while
        // an empty input still stays empty.
        if (src.isEmpty()) return src;
        int at = src.indexOf(anchor);
        return at < 0 ? src : src.substring(0, at) + replacement + src.substring(at + anchor.length());
    }

    /** The varyings the patches add, in the order {@link #locate} numbers them. */
    private static final String[] VARYINGS = {"decoSkyLight", "decoBlockLight", "decoBlockOnly",
            "decoWorldPos", "decoNormal", "decoViewPos",
            "decoModel", "decoSkyLevel", "decoBlockLevel", "decoTintAll", "decoTintOurs"};

    /**
     * Matches an explicit location on an in or out declaration, optionally flat: group 1 is the
     * number and group 2 the direction, which locate compares with the stage.
     */
    private static final Pattern LOCATED = Pattern.compile(
            "layout\\(location = (\\d+)\\)\\s+(?:flat\\s+)?(in|out)\\s");

    /**
     * Put into the vertex preludes of the terrain and entity stages only, so the shared includes
     * can tell which stage they are compiled into.
     */
    private static final String VERTEX_STAGE = "#define DECO_VERTEX_STAGE\n";

    private static final String DEMOTE =
            "#ifdef GL_EXT_demote_to_helper_invocation\n"
            + "#extension GL_EXT_demote_to_helper_invocation : enable\n"
            + "#define DECO_DISCARD demote\n"
            + "#else\n"
            + "#define DECO_DISCARD discard\n"
            + "#endif\n";

    // Put in place of the entity vertex stage's "void main() {": the GPU skinning and the GPU
    // particles, each behind its define, and the start of main that redirects the inputs.
    private static final String SKIN_VERTEX =
            "#ifdef DECO_SKINNED\n"
                    + "// Decocraft's moving parts posed on the GPU (AnimatedGpuRenderer, skinning): every part's rest\n"
                    + "// vertices sit in one buffer, DecoBoneIds says which part a vertex is of (by gl_VertexIndex), and\n"
                    + "// DecoBones holds each part's matrix this frame (texel 2 + 4 * part on: its columns), its block\n"
                    + "// moved to the camera; texels 0 and 1 the level's face shade by direction (CardinalLighting:\n"
                    + "// up, down, north, south; east, west). The rest of the program reads the posed position, normal\n"
                    + "// and colour through the names it always has (the defines at the start of main).\n"
                    + "uniform sampler2D DecoBones;\n"
                    + "uniform isampler2D DecoBoneIds;\n"
                    + "vec3 decoSkinPosition;\n"
                    + "vec3 decoSkinNormal;\n"
                    + "vec4 decoSkinColor;\n"
                    + "\n"
                    + "vec4 deco_skin_texel(int t) {\n"
                    + "    return texelFetch(DecoBones, ivec2(t & 1023, t >> 10), 0);\n"
                    + "}\n"
                    + "\n"
                    + "// AnimatedModelRenderer.cardinalShade: the six faces' shade, weighted by the squared normal\n"
                    + "float deco_skin_shade(vec4 l0, vec4 l1, vec3 n) {\n"
                    + "    vec3 w = n * n;\n"
                    + "    return w.y * (n.y >= 0.0 ? l0.x : l0.y) + w.x * (n.x >= 0.0 ? l1.x : l1.y) + w.z * (n.z >= 0.0 ? l0.w : l0.z);\n"
                    + "}\n"
                    + "\n"
                    + "void deco_skin(vec3 position, vec3 normal, vec4 color) {\n"
                    + "    int bone = texelFetch(DecoBoneIds, ivec2(gl_VertexIndex & 1023, gl_VertexIndex >> 10), 0).r;\n"
                    + "    int t = 2 + bone * 4;\n"
                    + "    mat4 m = mat4(deco_skin_texel(t), deco_skin_texel(t + 1), deco_skin_texel(t + 2), deco_skin_texel(t + 3));\n"
                    + "    decoSkinPosition = (m * vec4(position, 1.0)).xyz;\n"
                    + "    vec3 turned = mat3(m) * normal;\n"
                    + "    decoSkinNormal = dot(turned, turned) > 1e-10 ? normalize(turned) : normal;\n"
                    + "    decoSkinColor = color;\n"
                    + "    // the face's shade by direction was put in its colour at rest: worked out again for the way\n"
                    + "    // it faces now (only a colour that is that rest shade: an untinted face with shading on)\n"
                    + "    vec4 l0 = deco_skin_texel(0);\n"
                    + "    vec4 l1 = deco_skin_texel(1);\n"
                    + "    float rest = deco_skin_shade(l0, l1, normalize(normal));\n"
                    + "    if (all(lessThan(abs(color.rgb - vec3(rest)), vec3(3.0 / 255.0)))) {\n"
                    + "        decoSkinColor.rgb = vec3(deco_skin_shade(l0, l1, decoSkinNormal));\n"
                    + "    }\n"
                    + "}\n"
                    + "#endif\n"
                    + "#ifdef DECO_GPU_PARTICLE\n"
                    + "// Decocraft's particles worked out on the GPU (DecoGpuParticles): one quad drawn once per particle,\n"
                    + "// its record eight texels of DecoParticles from texel 8 * (DECO_GPU_PARTICLE + gl_InstanceIndex): start\n"
                    + "// (offset from its emitter, time), velocity and lifetime, acceleration and drag, atlas UVs, half\n"
                    + "// size, emitter and table, colour, spin and lighting. DecoParticleEmitters holds the clock (texel 0)\n"
                    + "// and per emitter its place relative to the camera and 1 + its light when it is shown this frame (0\n"
                    + "// hides its particles). DecoParticleCurves holds the looks that change with age, a row a tick (or a\n"
                    + "// share of the lifetime): half size, UVs, colour.\n"
                    + "uniform sampler2D DecoParticles;\n"
                    + "uniform sampler2D DecoParticleEmitters;\n"
                    + "uniform sampler2D DecoParticleCurves;\n"
                    + "vec3 decoPartPosition;\n"
                    + "vec4 decoPartColor;\n"
                    + "vec2 decoPartUv;\n"
                    + "ivec2 decoPartLight;\n"
                    + "vec3 decoPartNormal;\n"
                    + "\n"
                    + "vec4 deco_part_record(int t) {\n"
                    + "    return texelFetch(DecoParticles, ivec2(t & 1023, t >> 10), 0);\n"
                    + "}\n"
                    + "\n"
                    + "vec4 deco_part_emitter(int t) {\n"
                    + "    return texelFetch(DecoParticleEmitters, ivec2(t & 1023, t >> 10), 0);\n"
                    + "}\n"
                    + "\n"
                    + "vec4 deco_part_curve(int t) {\n"
                    + "    return texelFetch(DecoParticleCurves, ivec2(t & 1023, t >> 10), 0);\n"
                    + "}\n"
                    + "\n"
                    + "void deco_particle() {\n"
                    + "    int b = (DECO_GPU_PARTICLE + gl_InstanceIndex) * 8;\n"
                    + "    vec4 start = deco_part_record(b);\n"
                    + "    vec4 vel = deco_part_record(b + 1);\n"
                    + "    vec4 shape = deco_part_record(b + 4);\n"
                    + "    vec4 emitter = deco_part_emitter(int(shape.z + 0.5));\n"
                    + "    float age = deco_part_emitter(0).x - start.w;\n"
                    + "    decoPartNormal = vec3(0.0, 1.0, 0.0);\n"
                    + "    decoPartPosition = vec3(0.0);\n"
                    + "    decoPartUv = vec2(0.0);\n"
                    + "    decoPartLight = ivec2(0);\n"
                    + "    decoPartColor = vec4(0.0);\n"
                    + "    if (emitter.w < 0.5 || age < 0.0 || age >= vel.w) {\n"
                    + "        return; // hidden or run out: every corner on one point, nothing drawn\n"
                    + "    }\n"
                    + "    vec4 acc = deco_part_record(b + 2);\n"
                    + "    vec4 uv = deco_part_record(b + 3);\n"
                    + "    vec4 colour = deco_part_record(b + 5);\n"
                    + "    vec4 spin = deco_part_record(b + 6);\n"
                    + "    vec2 halfSize = shape.xy;\n"
                    + "    // a look that changes with age: the row of the tick it is on, as the CPU shows its last tick's\n"
                    + "    int curve = int(shape.w + 0.5);\n"
                    + "    if (curve > 0) {\n"
                    + "        vec4 head = deco_part_curve(curve);\n"
                    + "        int rows = int(head.x + 0.5);\n"
                    + "        int flags = int(head.z + 0.5);\n"
                    + "        float tick = floor(age * 20.0);\n"
                    + "        int row = head.y > 0.5 ? int(floor(tick * 0.05 / vel.w * float(rows - 1) + 0.5)) : int(tick);\n"
                    + "        row = clamp(row, 0, rows - 1);\n"
                    + "        int at = curve + 1 + row * 3;\n"
                    + "        if ((flags & 1) != 0) halfSize = deco_part_curve(at).xy;\n"
                    + "        if ((flags & 2) != 0) uv = deco_part_curve(at + 1);\n"
                    + "        if ((flags & 4) != 0) colour = deco_part_curve(at + 2);\n"
                    + "    }\n"
                    + "    int light = int(emitter.w + 0.5) - 1;\n"
                    + "    decoPartLight = ivec2(light & 255, light >> 8);\n"
                    + "    if (spin.z > 0.5) {\n"
                    + "        // the lighting component: darker by the brighter of block and sky light (SnowstormParticleRenderer)\n"
                    + "        colour.rgb *= max(0.2, float(max(decoPartLight.x, decoPartLight.y) >> 4) / 15.0);\n"
                    + "    }\n"
                    + "    decoPartColor = colour;\n"
                    + "    // ParticleInstance.tick's steps, twenty a second (v += a dt; v *= f; p += v dt), summed in\n"
                    + "    // closed form at a fractional step: the same path, without the steps\n"
                    + "    float n = age * 20.0;\n"
                    + "    float dt = 0.05;\n"
                    + "    float f = clamp(1.0 - acc.w * dt, 1e-4, 1.0);\n"
                    + "    vec3 moved;\n"
                    + "    if (f > 0.99999) {\n"
                    + "        moved = dt * (n * vel.xyz + acc.xyz * (dt * n * (n + 1.0) * 0.5));\n"
                    + "    } else {\n"
                    + "        float s = f * (1.0 - pow(f, n)) / (1.0 - f);\n"
                    + "        moved = dt * (vel.xyz * s + acc.xyz * (dt * f / (1.0 - f) * (n - s)));\n"
                    + "    }\n"
                    + "    // the quad faces the camera as SnowstormParticleRenderer turns it (rotate_xyz, lookat_xyz): its\n"
                    + "    // x along the view's right, its y along the view's up, turned in its plane by its spin\n"
                    + "    int corner = gl_VertexIndex & 3;\n"
                    + "    vec2 c = vec2(corner == 1 || corner == 2 ? 1.0 : -1.0, corner >= 2 ? 1.0 : -1.0);\n"
                    + "    vec2 o = c * halfSize;\n"
                    + "    float turn = spin.x + spin.y * age;\n"
                    + "    if (turn != 0.0) {\n"
                    + "        float cs = cos(turn);\n"
                    + "        float sn = sin(turn);\n"
                    + "        o = vec2(o.x * cs - o.y * sn, o.x * sn + o.y * cs);\n"
                    + "    }\n"
                    + "    vec3 right = vec3(ModelViewMat[0][0], ModelViewMat[1][0], ModelViewMat[2][0]);\n"
                    + "    vec3 up = vec3(ModelViewMat[0][1], ModelViewMat[1][1], ModelViewMat[2][1]);\n"
                    + "    decoPartPosition = emitter.xyz + start.xyz + moved + right * o.x + up * o.y;\n"
                    + "    decoPartUv = vec2(c.x < 0.0 ? uv.x : uv.z, c.y < 0.0 ? uv.w : uv.y);\n"
                    + "}\n"
                    + "#endif\n"
                    + "void main() {\n"
                    + "#ifdef DECO_SKINNED\n"
                    + "    deco_skin(Position, Normal, Color);\n"
                    + "#define Position decoSkinPosition\n"
                    + "#define Normal decoSkinNormal\n"
                    + "#define Color decoSkinColor\n"
                    + "#endif\n"
                    + "#ifdef DECO_GPU_PARTICLE\n"
                    + "    deco_particle();\n"
                    + "#define Position decoPartPosition\n"
                    + "#define Normal decoPartNormal\n"
                    + "#define Color decoPartColor\n"
                    + "#define UV0 decoPartUv\n"
                    + "#define UV2 decoPartLight\n"
                    + "#endif\n";

    /**
     * Builds the terrain vertex stage: prelude, invariant position, the added outputs, and the
     * split of the lightmap into the parts the fragment stage shades with. Every anchor is
     * required.
     */
    private static String terrainVertex(String src) {
        String s = withPrelude(src, VERTEX_INCLUDES, VERTEX_STAGE);
        // invariant makes gl_Position come out identically in every program compiled from this
        // stage, which a depth-only pass followed by an equal depth test relies on.
        s = replaceOnce(s, "void main() {", "invariant gl_Position;\nvoid main() {");
        // declare the varyings the fragment stage shades with
        s = replaceOnce(s, "out vec2 texCoord0;",
                "out vec2 texCoord0;\n"
                        + "out vec3 decoSkyLight;\n"
                        + "out vec3 decoBlockLight;\n"
                        + "out vec3 decoBlockOnly;\n"
                        + "out vec3 decoWorldPos;\n"
                        + "out float decoSkyLevel;\n"
                        + "out float decoBlockLevel;\n"
                        + "out vec4 decoTintAll;\n"
                        + "out vec4 decoTintOurs;");
        // the lightmap leaves the vertex colour: sky and block light are forwarded apart
        s = replaceOnce(s, "vertexColor = Color * sample_lightmap(Sampler2, UV2);",
                "vertexColor = Color;\n"
                        + "    vec3 decoFullLight = sample_lightmap(Sampler2, UV2).rgb;\n"
                        + "    decoSkyLight = sample_lightmap(Sampler2, ivec2(0, UV2.y)).rgb;\n"
                        + "    decoBlockLight = max(decoFullLight - decoSkyLight, vec3(0.0));\n"
                        + "    // the block light on its own axis of the lightmap: in daylight the full sample\n"
                        + "    // is saturated by the sky and the difference above collapses to nothing\n"
                        + "    decoBlockOnly = sample_lightmap(Sampler2, ivec2(UV2.x, 0)).rgb;\n"
                        + "    // raw sky light level for Bedrock's probe gate (deco_sky_level)\n"
                        + "    decoSkyLevel = float(UV2.y) / 16.0;\n"
                        + "    // raw block light level, for the static light colour's test against the flood fill\n"
                        + "    decoBlockLevel = float(UV2.x) / 16.0;\n"
                        + "    // camera relative, so screen space derivatives stay precise; the eye is the origin\n"
                        + "    decoWorldPos = pos;\n"
                        + "    // The colour of the block light (deco_static_light), worked out here, a vertex,\n"
                        + "    // and interpolated: it walks all sixteen lights and changes slowly across a face,\n"
                        + "    // and done a pixel it was a sixth of the frame among lit trees at 4K. Both\n"
                        + "    // answers go down: every emitter's colour for our texels, ours alone for vanilla's.\n"
                        + "    decoTintAll = vec4(0.0);\n"
                        + "    decoTintOurs = vec4(0.0);\n"
                        + "    if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco" + "_active()) {\n"
                        + "        deco" + "_static_light(pos, decoBlockLevel, false);\n"
                        + "        decoTintAll = deco" + "_glow_tint;\n"
                        + "        deco" + "_static_light(pos, decoBlockLevel, true);\n"
                        + "        decoTintOurs = deco" + "_glow_tint;\n"
                        + "    }");
        // Any missing anchor above left this as an empty string, which patch reports as a
        // mismatch.
        return s;
    }

    private static String terrainFragment(String src) {
        // The prelude carries the DECO_DISCARD definition and DECO_FULL. pageColour then needs the
        // RGSS read anchor, so a terrain source without it fails the whole chain.
        String s = pageColour(withPrelude(src, FRAGMENT_INCLUDES, demote() + "#define DECO_FULL\n"), "core/terrain");
        // The inputs mirror the outputs terrainVertex adds, with the same names and types; locate
        // then gives both sides numbers from their own base.
        s = replaceOnce(s, "in vec2 texCoord0;",
                "in vec2 texCoord0;\n"
                        + "in vec3 decoSkyLight;\n"
                        + "in vec3 decoBlockLight;\n"
                        + "in vec3 decoBlockOnly;\n"
                        + "in vec3 decoWorldPos;\n"
                        + "in float decoSkyLevel;\n"
                        + "in float decoBlockLevel;\n"
                        + "in vec4 decoTintAll;\n"
                        + "in vec4 decoTintOurs;");
        // maskOutputs runs before the shading insert because the shading writes decoMaskOut,
        // decoGNormalOut and the other globals it declares after the prelude mark.
        String brdf = maskOutputs(s);
        // the shading, after vanilla's texture read and vertex colour multiply
        String s2 = replaceOnce(brdf,
                "* vertexColor;",
                "* vertexColor;\n"
                        + "    float decoOn = 0.0;\n"
                        + "#ifndef OIT_ALPHA_ONLY\n"
                        + "#ifdef DECO_DEPTH_ONLY\n"
                        + "    // the pre-pass: vanilla's cut out test on the alpha it tests (after the section's\n"
                        + "    // fade in), then nothing; the shading pass draws only where this left its depth\n"
                        + "#ifdef ALPHA_CUTOUT\n"
                        + "    if (mix(FogColor.a * color.a, color.a, chunkVisibility) < ALPHA_CUTOUT) {\n"
                        + "        discard;\n"
                        + "    }\n"
                        + "#endif\n"
                        + "    // nothing is written (the pipeline's colour mask is empty), but the output reads the\n"
                        + "    // texture and the lightmap (through the vertex stage's sky light) so neither sampler\n"
                        + "    // is optimised away: vanilla warns of a pipeline sampler the program does not use\n"
                        + "    fragColor = vec4(decoSkyLight, color.a);\n"
                        + "    return;\n"
                        + "#endif\n"
                        + "    vec4 decoMat = deco" + "_material(texCoord0);\n"
                        + "    decoOn = deco" + "_material_on(decoMat);\n"
                        + "    // A texel the cut out test at the end throws away pays for nothing of ours: this\n"
                        + "    // all runs before that test, and foliage (a Christmas tree is hundreds of mostly\n"
                        + "    // clear planes, many deep) spent the bulbs' halos, the shadow map and the whole\n"
                        + "    // shading model on pixels nobody sees. Vanilla's test is on the alpha after the\n"
                        + "    // section fade, never above this one, so whatever is skipped here is discarded.\n"
                        + "    bool decoKept = true;\n"
                        + "#ifdef ALPHA_CUTOUT\n"
                        + "    decoKept = color.a >= ALPHA_CUTOUT;\n"
                        + "    if (!decoKept) {\n"
                        + "        decoOn = 0.0;\n"
                        + "    }\n"
                        + "#endif\n"
                        + "    // The colour of the block light here (Bedrock's static lights, deco" + "_static_light),\n"
                        + "    // once for every texel, ours or vanilla's: vanilla texels take the colour of our\n"
                        + "    // emitters only (decoOn < 0.5). Emissive texels cast no light; the bloom is their glow.\n"
                        + "    deco" + "_sky_level = decoSkyLevel;\n"
                        + "    deco" + "_glow_tint = vec4(0.0);\n"
                        + "    deco" + "_halo = vec3(0.0);\n"
                        + "    vec3 decoNGeo = normalize(cross(dFdx(decoWorldPos), dFdy(decoWorldPos)));\n"
                        + "#ifdef ALPHA_CUTOUT\n"
                        + "    // A cut out texel stops here, not at vanilla's test at the end: the snapping,\n"
                        + "    // the lighting below, the fog and the dither were all run for it and thrown away\n"
                        + "    // (over and over in foliage drawn in nested layers, a Christmas tree's cone). The\n"
                        + "    // derivatives above and the material read are taken first, while the whole quad\n"
                        + "    // of pixels still runs.\n"
                        + "    if (!decoKept) {\n"
                        + "        DECO_DISCARD; // (DEMOTE: the quad's derivatives below stay defined)\n"
                        + "    }\n"
                        + "#endif\n"
                        + "    // the centre of the lighting grid cell this fragment is in: the halos are taken\n"
                        + "    // there, so they step with the pixel art\n"
                        + "    vec2 decoHaloPx = deco" + "_light_offset(texCoord0, deco" + "_texel(texCoord0, 1.0f / TextureSize)) * (clamp(PbrReserved1.z, 0.0, 1.0) * deco" + "_snap_fade(texCoord0, deco" + "_texel(texCoord0, 1.0f / TextureSize)));\n"
                        + "    vec3 decoLightPos = pbr_snap3(decoWorldPos, decoHaloPx);\n"
                        + "    if (decoKept && PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco" + "_active()) {\n"
                        + "        deco" + "_glow_tint = decoOn < 0.5 ? decoTintOurs : decoTintAll; // from the vertex stage\n"
                        + "        // the bulbs' halos, on the lighting grid like every other light, once for\n"
                        + "        // every texel: GLSL inlines the call, and one copy keeps the programs small\n"
                        + "        deco" + "_halo = deco" + "_halo_light(decoNGeo, decoLightPos, Sampler0);\n"
                        + "    }\n"
                        + "    // The derivatives the shading below needs, taken here, where every pixel of the\n"
                        + "    // 2x2 quad still runs: the tangent frame, and the texel snap's light and tint at\n"
                        + "    // the texel's centre (decoHaloPx, decoLightPos above). Taken inside the branch\n"
                        + "    // below, they were taken under each pixel's own flag, and at a face's edge the\n"
                        + "    // flag is not the same across the quad: its pixels outside the face carry the uv\n"
                        + "    // on past the texture's rectangle, into whatever texture is next on the page or the\n"
                        + "    // atlas, whose flag may be 0. A derivative across a pixel that went the other way is\n"
                        + "    // undefined (GLSL): NVIDIA's compiler takes it outside the branch and it came out\n"
                        + "    // right; AMD's (Mesa radeonsi) read what the idle pixel last held, and the snap\n"
                        + "    // carried that into the light: single bright green pixels along the edges of our\n"
                        + "    // models, with texel snap on. Only the derivatives must be here; the compiler moves\n"
                        + "    // the arithmetic on them into the branch.\n"
                        + "    vec2 decoTexel = deco" + "_texel(texCoord0, 1.0f / TextureSize); // a page's texel on a page\n"
                        + "    mat3 decoTbn = pbr_tbn(decoWorldPos, texCoord0);\n"
                        + "    vec3 decoSnapTint = pbr_snap3(vertexColor.rgb, decoHaloPx);\n"
                        + "    vec3 decoSnapSky = pbr_snap3(decoSkyLight, decoHaloPx);\n"
                        + "    vec3 decoSnapBlock = pbr_snap3(decoBlockLight, decoHaloPx);\n"
                        + "    vec3 decoSnapOnly = pbr_snap3(decoBlockOnly, decoHaloPx);\n"
                        + "    vec2 decoTraceTexel = deco" + "_light_texel(texCoord0, decoTexel);\n"
                        + "    // Vanilla texels leave here with vanilla's lightmap multiply and zero mask and\n"
                        + "    // G buffer outputs: none of the PBR work below runs for the rest of the world.\n"
                        + "    if (decoOn > 0.5) {\n"
                        + "    vec3 decoNormalTS = deco" + "_normal_ts(Sampler0, texCoord0, decoTexel, decoMat.a);\n"
                        + "    // the texel itself, without the lightmap and smooth lighting in vertexColor\n"
                        + "    vec3 decoAlbedo = color.rgb / max(vertexColor.rgb, vec3(0.001));\n"
                        + "    // the block mirrored in itself (ray traced against its own quads)\n"
                        + "    deco_refl_hit = vec4(0.0);\n"
                        + "    if (decoOn > 0.5 && decoMat.r < 0.4 && PbrReserved1.w > 0.5) {\n"
                        + "        vec3 decoNTrace = normalize(decoTbn * normalize(mix(vec3(0.0, 0.0, 1.0), "
                        + "decoNormalTS, PbrParams.y)));\n"
                        + "        // one reflection per texel: the ray leaves the centre of the texel being drawn\n"
                        + "        // (as the entity path and the screen space pass do), so the grate mirrored in\n"
                        + "        // the lid is blocks on the lid's own texel grid, not a smooth decal\n"
                        + "        // on the lighting grid (pbr_light_texels), like the light: the mirrored glow steps 32 a block\n"
                        + "        // (the trace texel and the snapped origin from before the branch: the same\n"
                        + "        // snap as the light's, decoHaloPx)\n"
                        + "        deco_refl_hit = deco" + "_block_reflection(decoLightPos, decoNTrace, decoTbn[2],\n"
                        + "                decoMat.r, floor(texCoord0 / decoTraceTexel), Sampler0, "
                        + "pbr_to_linear(decoSkyLight + decoBlockLight));\n"
                        + "    }\n"
                        + "    decoReflOut = deco" + "_refl_output(deco_refl_hit); // gathered by the reflection pass\n"
                        + "    vec3 decoN;\n"
                        + "    DecoShade decoShade = deco" + "_shade_terrain(decoAlbedo, vertexColor.rgb, decoSkyLight, decoBlockLight, decoBlockOnly,\n"
                        + "            decoNormalTS, decoMat.r, decoMat.g, decoHaloPx, decoLightPos,\n"
                        + "            decoSnapTint, decoSnapSky, decoSnapBlock, decoSnapOnly, decoTbn,\n"
                        + "            deco" + "_emission(decoAlbedo, decoMat.b), decoOn, decoN);\n"
                        + "    decoMaskOut = max(max(deco" + "_emissive_mask(decoAlbedo, decoMat.b), "
                        + "deco" + "_mirrored_mask()), deco" + "_specular_mask(decoShade)) * decoOn;\n"
                        + "    decoMaskWeight = deco" + "_emissive_weight(decoMat.b) * decoOn; // emitter coverage for the bloom composite\n"
                        + "    decoGNormalOut = deco" + "_gbuffer_normal(decoN, decoMat.r, decoShade.px, "
                        + "decoShade.skyVis) * decoOn;\n"
                        + "    decoGSpecOut = deco" + "_gbuffer_spec(decoShade.envFull, deco" + "_emissive_weight(decoMat.b), decoShade.px) * decoOn;\n"
                        + "    color.rgb = deco" + "_apply_emissive(decoShade.color, decoAlbedo, decoMat.b);\n"
                        + "    } else {\n"
                        + "        // vanilla's lightmap (sky + block = the full sample), with our lamps' colour\n"
                        + "        // on the block light; 1 when off, and the result is then vanilla's exactly\n"
                        + "        vec3 decoTexV = color.rgb;\n"
                        + "        color.rgb *= max(decoSkyLight + decoBlockLight * deco" + "_block_tint(), "
                        + "deco" + "_block_floor(decoBlockOnly));\n"
                        + "        // a halo lands on the vanilla block beside the bulb too, on the albedo without\n"
                        + "        // vanilla's face shade, as our blocks take it\n"
                        + "        float decoShadeV = decoNGeo.y * decoNGeo.y * (decoNGeo.y >= 0.0 ? 1.0 : 0.5) "
                        + "+ decoNGeo.x * decoNGeo.x * 0.6 + decoNGeo.z * decoNGeo.z * 0.8;\n"
                        + "        color.rgb = deco" + "_vanilla_halo(color.rgb, min(decoTexV / max(decoShadeV, 0.25), vec3(1.0)));\n"
                        + "    }\n"
                        + "#endif\n");
        // the section fade in: our texels fade to the tone mapped fog colour, and their
        // bloom fades in with the section
        String fogged = "color = mix(FogColor * vec4(1, 1, 1, color.a), color, chunkVisibility);";
        // replaceOptional, not replaceOnce: a terrain source without this exact fade line keeps
        // vanilla's fade, and the mask simply does not fade with the section.
        String r = replaceOptional(s2, fogged,
                "vec3 decoFogFade = FogColor.rgb;\n"
                + "    if (PbrParams.x > 0.0 && deco" + "_active() && decoOn > 0.5) {\n"
                + "        decoFogFade = mix(decoFogFade, pbr_to_srgb(pbr_tonemap(pbr_to_linear(FogColor.rgb) * PbrParams2.w)), PbrParams.x);\n"
                + "    }\n"
                + "    color = mix(vec4(decoFogFade, FogColor.a * color.a), color, chunkVisibility);\n"
                + "    // a fresh section's lamps fade in with it rather than blooming at full strength\n"
                + "    decoMaskOut *= chunkVisibility;\n"
                + "    decoMaskWeight *= chunkVisibility;");
        // an ordered dither on our texels against banding in their gradients
        String toned = "fragColor = calculateFinalColor(color);";
        // This line is found first at its original place, the one maskOutputs wrote again, so the
        // dither goes before the final colour and the mask code that maskOutputs put after that
        // line stays after it. With decoOn at 1, a Bayer value of 0 shifts each channel by
        // -0.75/255 and a value of 1 by +0.75/255; with decoOn at 0 the colour is unchanged.
        return replaceOptional(r, toned,
                "color.rgb += (pbr_bayer4(gl_FragCoord.xy) - 0.5) * (1.5 / 255.0) * decoOn;\n    "
                        + toned);
    }

    // ── entity path: minecraft:core/entity ──────────────────────────────────────────
    private static String entityVertex(String src) {
        // Builds the entity vertex stage: prelude, the skinning and particle block, the invariant
        // position, the added outputs, and the extra values taken next to vanilla's lightmap
        // sample.
        String s = withPrelude(src, VERTEX_INCLUDES, VERTEX_STAGE);
        // This replaces vanilla's "void main() {" with SKIN_VERTEX, which ends by writing that
        // line again, so the invariant insert below finds the copy at the end of the skinning
        // block and lands right before main.
        s = replaceOnce(s, "void main() {", SKIN_VERTEX);
        // As in the terrain stage, the position is made invariant so repeated depth passes over
        // the same entity agree.
        s = replaceOnce(s, "void main() {", "invariant gl_Position;\nvoid main() {");
        // declare the varyings the fragment stage shades with
        s = replaceOnce(s, "layout(location = 6) out vec2 texCoord0;",
                "layout(location = 6) out vec2 texCoord0;\n"
                        + "out vec3 decoSkyLight;\n"
                        + "out vec3 decoBlockOnly;\n"
                        + "out vec3 decoNormal;\n"
                        + "out vec3 decoViewPos;\n"
                        + "flat out int decoModel;\n"
                        + "out float decoSkyLevel;\n"
                        + "out float decoBlockLevel;\n"
                        + "out vec4 decoTintAll;\n"
                        + "out vec4 decoTintOurs;");
        // Vanilla's lightMapColor is kept whole here, and only the sky and block-only parts are
        // added. In decoModel, the 0x4000 bit marks a frame id: UV1 = (0x4000 | 5, 2) gives 5 | 2
        // << 14 = 32773, and any UV1.x without that bit gives 0.
        s = replaceOnce(s, "lightMapColor = sample_lightmap(Sampler2, UV2);",
                "lightMapColor = sample_lightmap(Sampler2, UV2);\n"
                        + "    decoSkyLight = sample_lightmap(Sampler2, ivec2(0, UV2.y)).rgb;\n"
                        + "    decoBlockOnly = sample_lightmap(Sampler2, ivec2(UV2.x, 0)).rgb;\n"
                        + "    // raw sky light level for Bedrock's probe gate (deco_sky_level)\n"
                        + "    decoSkyLevel = float(UV2.y) / 16.0;\n"
                        + "    decoBlockLevel = float(UV2.x) / 16.0;\n"
                        + "    decoViewPos = (ModelViewMat * vec4(Position, 1.0)).xyz;\n"
                        + "    decoNormal = deco_view_to_world_dir(mat3(ModelViewMat) * Normal);\n"
                        + "    // Decocraft models carry their frame id in the overlay coordinate (bit 14 of u\n"
                        + "    // marks it; vanilla overlay u never exceeds 15): DecoModelBoxes\n"
                        + "    decoModel = (UV1.x & 0x4000) != 0 ? ((UV1.x & 0x3FFF) | (UV1.y << 14)) : 0;\n"
                        + "    // The colour of the block light (deco_static_light), worked out here, a vertex,\n"
                        + "    // and interpolated: it walks all sixteen lights and changes slowly across a face,\n"
                        + "    // and done a pixel it was a sixth of the frame among lit trees at 4K. Both\n"
                        + "    // answers go down: every emitter's colour for our texels, ours alone for vanilla's.\n"
                        + "    decoTintAll = vec4(0.0);\n"
                        + "    decoTintOurs = vec4(0.0);\n"
                        + "    if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {\n"
                        + "        deco_static_light(deco_view_to_world(decoViewPos), decoBlockLevel, false);\n"
                        + "        decoTintAll = deco_glow_tint;\n"
                        + "        deco_static_light(deco_view_to_world(decoViewPos), decoBlockLevel, true);\n"
                        + "        decoTintOurs = deco_glow_tint;\n"
                        + "    }");
        // Like the terrain builder, an empty result means some anchor above was missing.
        return s;
    }

    /**
     * Builds the entity fragment stage: prelude with DECO_DISCARD but no DECO_FULL, page reads,
     * the discard swap, the added inputs, the mask outputs, and the shading
     * that replaces the lightmap multiply.
     */
    private static String entityFragment(String src) {
        String s = pageColour(withPrelude(src, FRAGMENT_INCLUDES, demote()), "core/entity");
        // The anchor includes vanilla's exact newline and eight spaces of indentation, so a source
        // that differs only in whitespace fails here as a mismatch.
        s = replaceOnce(s, "if (color.a < ALPHA_CUTOUT) {\n        discard;",
                "if (color.a < ALPHA_CUTOUT) {\n        DECO_DISCARD;");
        // These inputs mirror entityVertex's outputs name for name, including the flat int
        // decoModel.
        s = replaceOnce(s, "layout(location = 6) in vec2 texCoord0;",
                "layout(location = 6) in vec2 texCoord0;\n"
                        + "in vec3 decoSkyLight;\n"
                        + "in vec3 decoBlockOnly;\n"
                        + "in vec3 decoNormal;\n"
                        + "in vec3 decoViewPos;\n"
                        + "flat in int decoModel;\n"
                        + "in float decoSkyLevel;\n"
                        + "in float decoBlockLevel;\n"
                        + "in vec4 decoTintAll;\n"
                        + "in vec4 decoTintOurs;");
        // maskOutputs must run while PRELUDE_MARK is still present once; the insertion below
        // matches the same mark and puts decoFaceColor ahead of the mask globals.
        s = maskOutputs(s);
        // the face's vertex colour, kept to take the albedo back out of the colour
        s = replaceOnce(s, PRELUDE_MARK, PRELUDE_MARK + "vec4 decoFaceColor = vec4(1.0);\n");
        // decoFaceColor starts at 1.0, so a source path that skips this line divides the albedo by
        // 1 and leaves it unchanged.
        s = replaceOnce(s, "color *= faceVertexColor * ColorModulator;",
                "color *= faceVertexColor * ColorModulator;\n    decoFaceColor = faceVertexColor;");
        // the lightmap multiply becomes the shading
        s = replaceOnce(s, "color *= lightMapColor;",
                "{\n"
                        + "    #ifdef DECO_DEPTH_ONLY\n"
                        + "        // the pre-pass: the cut out test above, then nothing (the colour mask is empty);\n"
                        + "        // the output reads the lightmap so its sampler is not optimised away. 26.3\n"
                        + "        // lights the colour in calculateFinalColor, whose result main writes to\n"
                        + "        // fragColor: returned from there (a bare return failed the program to compile)\n"
                        + "        return vec4(lightMapColor.rgb, color.a);\n"
                        + "    #endif\n"
                        + "    #ifdef DECO_GLOW\n"
                        + "        // a glowing particle of ours (DecoBlockRenderTypes.glow): shown as it is painted,\n"
                        + "        // whatever the light, and written to the bloom mask as an emitter of the strength\n"
                        + "        // the define gives, so it has the halo a lamp's texels have. Soft at its edges: the\n"
                        + "        // mask takes the fragment's alpha as every see through fragment's is taken\n"
                        + "        // by its alpha: a particle fading out glows less as it goes. Written whole, its\n"
                        + "        // halo stayed at full strength round a particle that was nearly gone, and since\n"
                        + "        // the composite holds the halo off an emitter's own texels the particle showed\n"
                        + "        // as a dark square in the middle of its own glow\n"
                        + "        // (the lightmap's alpha, always 1, keeps the pipeline's light sampler in use: left\n"
                        + "        // unread, the game warned that the program does not use it)\n"
                        + "        color.a *= lightMapColor.a;\n"
                        + "        decoMaskOut = deco_emissive_mask(color.rgb, DECO_GLOW) * color.a;\n"
                        + "        decoMaskWeight = deco_emissive_weight(DECO_GLOW) * color.a;\n"
                        + "    #else\n"
                        + "    #ifdef DECO_PBR\n"
                        + "    #ifdef DECO_GHOST\n"
                        + "        // the placement preview's ghost (DecoBlockRenderTypes.CUTOUT_SHADE_PIPELINE): the\n"
                        + "        // share of its pixels kept is the draw's colour modulator alpha, against an\n"
                        + "        // ordered dither, so what is behind shows through with no blending or sorting\n"
                        + "        if (pbr_bayer4(gl_FragCoord.xy) >= ColorModulator.a) DECO_DISCARD;\n"
                        + "        color.a /= max(ColorModulator.a, 0.001);\n"
                        + "    #endif\n"
                        + "    #ifdef DECO_DITHER_FADE\n"
                        + "        // screen door fade in a circle around the centre of the view: inside it the\n"
                        + "        // vertex alpha is the share of pixels kept, past its edge everything is kept,\n"
                        + "        // tested against an ordered dither so the fade needs no blending or sorting\n"
                        + "        {\n"
                        + "            vec2 decoScreen = max(PbrBlockColor.yz, vec2(1.0));\n"
                        + "            float decoDist = length((gl_FragCoord.xy - 0.5 * decoScreen) / decoScreen.y);\n"
                        + "            float decoRadius = max(PbrBlockColor.w, 0.05);\n"
                        + "            float decoKeep = mix(vertexColor.a, 1.0, smoothstep(decoRadius * 0.6, decoRadius, decoDist));\n"
                        + "            if (pbr_bayer4(gl_FragCoord.xy) >= decoKeep) DECO_DISCARD;\n"
                        + "        }\n"
                        + "    #endif\n"
                        + "        vec4 decoMat = deco_material(texCoord0);\n"
                        + "        float decoOn = deco_material_on(decoMat);\n"
                        + "        vec2 decoTexel = deco_texel(texCoord0, 1.0 / vec2(textureSize(Sampler0, 0)));\n"
                        + "        vec3 decoPosRelRaw = deco_view_to_world(decoViewPos);\n"
                        + "        // the face is lit as the surface the viewer sees (the inside of the lid, the\n"
                        + "        // underside of the shelf through its gaps): the normal is turned toward the eye\n"
                        + "        // by geometry, not by gl_FrontFacing, because these cubes are drawn without\n"
                        + "        // culling and their winding is not consistent. A normal facing away reads as\n"
                        + "        // grazing incidence, and Fresnel then paints the sky white over the face.\n"
                        + "        vec3 decoNGeo = normalize(decoNormal);\n"
                        + "        if (dot(decoNGeo, decoPosRelRaw) > 0.0) {\n"
                        + "            decoNGeo = -decoNGeo;\n"
                        + "        }\n"
                        + "        // pixel grid: the view vector is taken at the centre of the texel being drawn;\n"
                        + "        // the light and the reflections step on the lighting grid (pbr_light_texels)\n"
                        + "        vec2 decoLightTexel = deco_light_texel(texCoord0, decoTexel);\n"
                        + "        vec2 decoLightPx = deco_light_offset(texCoord0, decoTexel) * (clamp(PbrReserved1.z, 0.0, 1.0) * deco_snap_fade(texCoord0, decoTexel));\n"
                        + "        vec3 decoPosRel = deco_view_to_world(pbr_snap3(decoViewPos, decoLightPx));\n"
                        + "        // The colour of the block light here (Bedrock's static lights), once for every\n"
                        + "        // texel, ours or vanilla's (vanilla's takes our emitters' only)\n"
                        + "        deco_sky_level = decoSkyLevel;\n"
                        + "        deco_glow_tint = vec4(0.0);\n"
                        + "        deco_halo = vec3(0.0);\n"
                        + "        if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {\n"
                        + "            deco_glow_tint = decoOn < 0.5 ? decoTintOurs : decoTintAll; // from the vertex stage\n"
                        + "            deco_halo = deco_halo_light(decoNGeo, decoPosRel, Sampler0);\n"
                        + "        }\n"
                        + "        // vanilla texels: vanilla's lightmap multiply, zero outputs, nothing else runs\n"
                        + "        if (decoOn > 0.5) {\n"
                        + "        // tangent frame from the texture's own u/v directions on screen, so a height\n"
                        + "        // map lights the same way on every face of a model; the vertex normal keeps\n"
                        + "        // the frame's sign\n"
                        + "        mat3 decoTbnRaw = pbr_tbn(decoPosRelRaw, texCoord0);\n"
                        + "        vec3 decoT = normalize(decoTbnRaw[0] - decoNGeo * dot(decoNGeo, decoTbnRaw[0]));\n"
                        + "        vec3 decoB = cross(decoNGeo, decoT);\n"
                        + "        if (dot(decoB, decoTbnRaw[1]) < 0.0) {\n"
                        + "            decoB = -decoB;\n"
                        + "        }\n"
                        + "        mat3 decoTbn = mat3(decoT, decoB, decoNGeo);\n"
                        + "        vec3 decoN = decoNGeo;\n"
                        + "        // authored normal or height map, or derived relief where the material allows it\n"
                        + "        vec3 decoNormalTS = deco_normal_ts(Sampler0, texCoord0, decoTexel, decoMat.a);\n"
                        + "        if (dot(decoNormalTS.xy, decoNormalTS.xy) > 1e-6) {\n"
                        + "            decoN = normalize(decoTbn * normalize(mix(vec3(0.0, 0.0, 1.0), decoNormalTS, PbrParams.y)));\n"
                        + "        }\n"
                        + "        vec3 decoBlock = max(lightMapColor.rgb - decoSkyLight, vec3(0.0));\n"
                        + "        vec3 decoAlbedo = color.rgb / max(decoFaceColor.rgb, vec3(0.001));\n"
                        + "        // the model mirrored in itself (ray traced against its own cubes)\n"
                        + "        deco_refl_hit = vec4(0.0);\n"
                        + "        if (decoOn > 0.5 && decoModel > 0 && decoMat.r < 0.4 && PbrReserved1.w > 0.5) {\n"
                        + "            deco_refl_hit = deco_model_reflection(decoModel, decoPosRel, decoN, decoNGeo, decoMat.r, floor(texCoord0 / decoLightTexel),\n"
                        + "                    Sampler0, pbr_to_linear(lightMapColor.rgb));\n"
                        + "        }\n"
                        + "        decoReflOut = deco_refl_output(deco_refl_hit);\n"
                        + "        DecoShade decoShade = deco_shade_full(color.rgb, decoSkyLight, decoBlock, decoBlockOnly, decoN, decoNGeo,\n"
                        + "                deco_shading_roughness(decoMat.r, decoN), decoMat.g, decoPosRel,\n"
                        + "                deco_emission(decoAlbedo, decoMat.b), decoOn);\n"
                        + "        decoMaskOut = max(max(deco_emissive_mask(decoAlbedo, decoMat.b), deco_mirrored_mask()), deco_specular_mask(decoShade)) * decoOn;\n"
                        + "        decoMaskWeight = deco_emissive_weight(decoMat.b) * decoOn;\n"
                        + "        decoGNormalOut = deco_gbuffer_normal(decoN, decoMat.r, decoLightPx, decoShade.skyVis) * decoOn;\n"
                        + "        decoGSpecOut = deco_gbuffer_spec(decoShade.envFull, deco_emissive_weight(decoMat.b), decoLightPx) * decoOn;\n"
                        + "        color.rgb = deco_apply_emissive(decoShade.color, decoAlbedo, decoMat.b);\n"
                        + "        } else {\n"
                        + "            vec3 decoAlbedoV = color.rgb;\n"
                        + "            color.rgb *= lightMapColor.rgb; // vanilla, exactly\n"
                        + "            // texels without a material drawn through our pipelines (most of our models'\n"
                        + "            // sprites have none): their block light in our lamps' colour, as the\n"
                        + "            // terrain's plain texels take it\n"
                        + "            bool decoLampsV = PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active();\n"
                        + "            if (decoLampsV) {\n"
                        + "                color.rgb = decoAlbedoV * max(decoSkyLight + max(lightMapColor.rgb - decoSkyLight, vec3(0.0)) * deco_block_tint(),\n"
                        + "                        deco_block_floor(decoBlockOnly));\n"
                        + "                color.rgb = deco_vanilla_halo(color.rgb, decoAlbedoV);\n"
                        + "            }\n"
                        + "        }\n"
                        + "        color.a *= lightMapColor.a;\n"
                        + "    #else\n"
                        + "        // a vanilla entity pipeline (mobs, the player, other mods' entities): vanilla's\n"
                        + "        // light, its block share in our lamps' static colour, so whatever stands by a\n"
                        + "        // coloured lamp is lit in its colour. Its empty mask and G buffer outputs still\n"
                        + "        // cover what is behind it.\n"
                        + "        vec3 decoAlbedoV = color.rgb;\n"
                        + "        color *= lightMapColor;\n"
                        + "        if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {\n"
                        + "            deco_sky_level = decoSkyLevel;\n"
                        + "            deco_glow_tint = decoTintOurs; // from the vertex stage\n"
                        + "            color.rgb = decoAlbedoV * (decoSkyLight + max(lightMapColor.rgb - decoSkyLight, vec3(0.0)) * deco_block_tint());\n"
                        + "        }\n"
                        + "    #endif\n"
                        + "    #endif\n"
                        + "    }");
        // An empty result means an anchor was missing and the entity program compiles as vanilla.
        return s;
    }

    // ── item path: minecraft:core/item ──────────────────────────────────────────────
    // The item vertex light goes through deco_item_light, which can soften it toward the
    // unlit colour on faces turned to the viewer (DECO_SOFT_ITEM). A source with more than
    // one light call is not patched.
    private static String itemVertex(String src) {
        // Vanilla's item light call, matched as exact text, arguments included.
        String site = "minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, Color)";
        // More than one occurrence returns an empty string (a mismatch). With none, indexOf and
        // lastIndexOf are both -1, the check passes, and replaceOnce below returns empty instead.
        if (src.indexOf(site) != src.lastIndexOf(site)) {
            return "";
        }
        // The call now passes only the colour; the helper reads Light0_Direction, Light1_Direction
        // and Normal from the stage's own globals, so it must be placed where those are declared,
        // before main.
        String called = replaceOnce(src, site, "deco" + "_item_light(Color)");
        // the helper goes before main, which calls it
        return replaceOnce(called, "void main() {", ""
                + "vec4 deco" + "_item_light(vec4 color) {\n"
                + "    vec4 lit = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, color);\n"
                + "#ifdef DECO_SOFT_ITEM\n"
                + "    float facing = abs(normalize(mat3(ModelViewMat) * Normal).z);\n"
                + "    return mix(lit, color, clamp(facing * DECO_SOFT_ITEM, 0.0, 1.0));\n"
                + "#else\n"
                + "    return lit;\n"
                + "#endif\n"
                + "}\n\n"
                + "void main() {");
    }

    /**
     * Builds the item fragment stage: prelude without defines, page reads, mask outputs, and a
     * glow step wrapped around vanilla's lit colour multiply.
     */
    private static String itemFragment(String src) {
        // The item prelude passes no demote defines, so DECO_DISCARD is left undefined in this
        // program.
        String s = pageColour(withPrelude(src, FRAGMENT_INCLUDES, ""), "core/item");
        s = maskOutputs(s);
        // The anchor is both replaced and written again inside each branch, so vanilla's multiply
        // runs whether or not OIT_ALPHA_ONLY is defined. decoPainted is taken before that
        // multiply, without the vertex light. With decoGlowing at 1, each channel becomes the
        // larger of the lit and painted values.
        String lit = "color *= vertexColor * ColorModulator;";
        // emissive texels keep their painted colour and write the bloom mask; a source
        // that does not match falls back to the occluder patch
        s = replaceOnce(s, lit,
                "#ifdef DECO_OPAQUE_CUTOUT\n"
                        + "    if (deco" + "_paged(texCoord0)) color.a = 1.0;\n"
                        + "#endif\n"
                        + "#ifndef OIT_ALPHA_ONLY\n"
                        + "vec3 decoPainted = color.rgb * ColorModulator.rgb;\n"
                        + "    " + lit + "\n"
                        + "    if (deco" + "_active() && PbrParams.x > 0.0) {\n"
                        + "        vec4 decoMat = deco" + "_material_at(texCoord0);\n"
                        + "        float decoGlowing = decoMat.a >= 0.25 ? deco" + "_emissive_weight(decoMat.b) : 0.0;\n"
                        + "        if (decoGlowing > 0.0) {\n"
                        + "            color.rgb = mix(color.rgb, max(color.rgb, decoPainted), decoGlowing);\n"
                        + "            decoMaskOut = deco" + "_emissive_mask(decoPainted, decoMat.b);\n"
                        + "        }\n"
                        + "    }\n"
                        + "#else\n"
                        + "    " + lit + "\n"
                        + "#endif\n");
        // The fallback works from the original src, not from the partly patched text, so an item
        // source that fails any anchor still gets the occluder outputs; if that also fails, the
        // result is empty.
        return s.isEmpty() ? occluderFragment(src) : s;
    }

    /** Adds the extra outputs to a program that only covers what is behind it: an empty
     *  mask at full alpha and zero G buffer and reflection outputs. */
    private static String occluderFragment(String src) {
        // Both anchors are required: a source without this exact fragColor declaration, or without
        // "void main() {", becomes an empty string.
        String s = replaceOnce(src, "layout(location = 0) out vec4 fragColor;",
                "layout(location = 0) out vec4 fragColor;\n"
                        + "#if !defined(OIT) && !defined(OIT_ACCUMULATE) && !defined(OIT_ALPHA_ONLY)\n"
                        + "#define DECO_OUTPUTS\n"
                        + "layout(location = 1) out vec4 decoMask;\n"
                        + "layout(location = 2) out vec4 decoGNormal;\n"
                        + "layout(location = 3) out vec4 decoGSpec;\n"
                        + "layout(location = 4) out vec4 decoRefl;\n"
                        + "#endif\n");
        // The outputs are written at the very start of main, so they hold their values on every
        // path, including an early discard. The mask's alpha of 1 lets such a fragment cover
        // whatever the mask held behind it.
        return replaceOnce(s, "void main() {",
                "void main() {\n"
                        + "#ifdef DECO_OUTPUTS\n"
                        + "    decoMask = vec4(0.0, 0.0, 0.0, 1.0);\n"
                        + "    decoGNormal = vec4(0.0);\n"
                        + "    decoGSpec = vec4(0.0);\n"
                        + "    decoRefl = vec4(0.0);\n"
                        + "#endif");
    }

    /** The extra outputs of a shaded program: their values, zero by default, declared after
     *  the prelude mark, the outputs after fragColor, and after the final colour the mask's
     *  fog and coverage, the OIT passes' handling and the writes of the outputs. */
    private static String maskOutputs(String src) {
        // Each builder that calls this first runs withPrelude, because these globals go right
        // after PRELUDE_MARK; the shading code inserted later assigns them, and they stay zero
        // where it does not run.
        String s = replaceOnce(src, PRELUDE_MARK,
                PRELUDE_MARK
                        + "vec3 decoMaskOut = vec3(0.0);\n"
                        + "float decoMaskWeight = 0.0;\n"
                        + "vec4 decoGNormalOut = vec4(0.0);\n"
                        + "vec4 decoGSpecOut = vec4(0.0);\n"
                        + "vec4 decoReflOut = vec4(0.0);\n");
        // The extra outputs sit right after vanilla's location 0 output, inside the OIT guard from
        // EXTRA_OUTPUTS, so OIT builds declare only fragColor.
        s = replaceOnce(s, "layout(location = 0) out vec4 fragColor;",
                "layout(location = 0) out vec4 fragColor;\n" + EXTRA_OUTPUTS);
        // decoMaskAlpha is coverage squared: a coverage of 0.5 gives 0.25, and full coverage with
        // deco_emitter_weight at 1 gives 0.98. Under DECO_MASK_OVER_ALPHA the mask is divided by
        // that alpha, with a floor of 1/255, so 0.5 over 0.25 stores 2.0. Under DECO_OIT, decoOitZ
        // of 5 gives a weight near 10, 50 gives about 0.1, and 200 clamps to 0.01, each multiplied
        // by alpha.
        return replaceOnce(s, "fragColor = calculateFinalColor(color);",
                "fragColor = calculateFinalColor(color);\n"
                        + "    float decoFogKeep = 1.0 - total_fog_value(sphericalVertexDistance, "
                        + "cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, "
                        + "FogRenderDistanceStart, FogRenderDistanceEnd) * FogColor.a;\n"
                        + "    float decoCover = clamp(fragColor.a, 0.0, 1.0);\n"
                        + "    float decoMaskAlpha = decoCover * decoCover;\n"
                        + "    if (decoCover > 0.999) decoMaskAlpha = 1.0 - 0.02 * clamp(deco_emitter_weight, 0.0, 1.0);\n"
                        + "#ifdef DECO_OIT_SOLID\n"
                        + "    if (fragColor.a < 0.99) discard;\n"
                        + "#endif\n"
                        + "#ifdef DECO_OIT_REVEAL\n"
                        + "    if (fragColor.a >= 0.99) discard;\n"
                        + "#endif\n"
                        + "#ifdef DECO_OIT\n"
                        + "    if (fragColor.a >= 0.99) discard;\n"
                        + "    float decoOitZ = 1.0 / gl_FragCoord.w;\n"
                        + "    float decoOitW = fragColor.a * clamp(10.0 / (1e-5 + pow(decoOitZ / 5.0, 2.0)"
                        + " + pow(decoOitZ / 200.0, 6.0)), 1e-2, 3e3);\n"
                        + "    fragColor = vec4(fragColor.rgb * fragColor.a, fragColor.a) * decoOitW;\n"
                        + "#endif\n"
                        + "#ifdef DECO_OUTPUTS\n"
                        + "#ifdef DECO_MASK_OVER_ALPHA\n"
                        + "    decoMask = vec4(decoMaskOut * decoFogKeep / max(decoMaskAlpha, 1.0 / 255.0), decoMaskAlpha);\n"
                        + "#else\n"
                        + "    decoMask = vec4(decoMaskOut * decoFogKeep, decoMaskAlpha);\n"
                        + "#endif\n"
                        + "    decoGNormal = decoGNormalOut;\n"
                        + "    decoGSpec = decoGSpecOut;\n"
                        + "    decoRefl = decoReflOut;\n"
                        + "#endif");
    }
}
