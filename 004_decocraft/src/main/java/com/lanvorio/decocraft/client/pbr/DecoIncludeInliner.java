/*
 * Expands shader include directives in place, recursively, by reading each named file through the
 * game's resource manager. inline is the entry point: expand walks the text line by line, and
 * includeOf returns the file's content for a directive line or null for any other line. Any line
 * that cannot be resolved is copied through unchanged.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.lanvorio.decocraft.Decocraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Rewrites {@code #include <namespace:path>} and {@code #include "namespace:path"} lines into the
 * text of the included file (looked up under {@code shaders/include/}), so the shader compiler
 * receives flat GLSL. Nested includes are expanded up to a fixed depth; on any failure the text is
 * returned unchanged.
 */
public final class DecoIncludeInliner {

    /**
     * Recursion limit. Past it, expand returns the text untouched, so include lines nested deeper
     * stay in the output as written.
     */
    private static final int MAX_DEPTH = 16;

    private DecoIncludeInliner() {}

    public static String inline(ShaderSource source, String text) {
        // Null input or text with no "#include" at all is returned as is, without walking the
        // lines.
        if (source == null || text == null || !text.contains("#include")) return text;
        try {
            return expand(source, text, 0);
        } catch (RuntimeException e) {
            Decocraft.LOGGER.warn("Could not inline shader includes: {}", e.toString());
            return text;
        }
    }

    private static String expand(ShaderSource source, String text, int depth) {
        if (depth > MAX_DEPTH || !text.contains("#include")) return text;
        StringBuilder out = new StringBuilder(text.length() + 1024);
        int start = 0;
        while (start < text.length()) {
            // Splits on '\n' only; a final line without a newline ends at the text's length.
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            String included = includeOf(source, line);
            if (included != null) {
                // The included content is expanded one level deeper, so its own includes are
                // resolved in turn until MAX_DEPTH.
                out.append(expand(source, included, depth + 1));
                // Included content not ending in a newline gets one, so the next source line does
                // not join the file's last line.
                if (!included.endsWith("\n")) out.append('\n');
            } else {
                out.append(line);
                // A newline is written back only if the input had one here, so a missing trailing
                // newline stays missing.
                if (end < text.length()) out.append('\n');
            }
            // Skips past the '\n'; when end is the text length this ends the loop.
            start = end + 1;
        }
        return out.toString();
    }

    private static String includeOf(ShaderSource source, String line) {
        String t = line.trim();
        // Whitespace is allowed before and after '#', so "  #  include <a:b>" is recognised.
        if (!t.startsWith("#")) return null;
        t = t.substring(1).trim();
        if (!t.startsWith("include")) return null;
        final String rest = t.substring("include".length()).trim();
        if (rest.length() < 2) return null;
        final char open = rest.charAt(0);
        // '<' pairs with '>', and '"' with '"'; any other opening character gives 0 and the line
        // is left as is.
        final char close = open == '<' ? '>' : (open == '"' ? '"' : 0);
        if (close == 0) return null;
        final int stop = rest.indexOf(close, 1);
        if (stop < 0) return null;
        // Include files live under the "shaders/include/" resource root.
        final Identifier id = Identifier.tryParse(rest.substring(1, stop));
        if (id == null) return null;
        final Optional<Resource> resource = Minecraft.getInstance().getResourceManager()
                .getResource(id.withPrefix("shaders/include/"));
        // A missing file or an unparsable id returns null, so the directive line is kept in the
        // output.
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open()) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Drops a leading UTF-8 byte-order mark so it is not spliced into the middle of the
            // GLSL.
            if (!content.isEmpty() && content.charAt(0) == '\ufeff') content = content.substring(1);
            return content;
        } catch (IOException e) {
            return null;
        }
    }
}
