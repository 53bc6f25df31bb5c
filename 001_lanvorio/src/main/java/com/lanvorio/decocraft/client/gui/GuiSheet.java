/*
 * A GUI texture cut into named sprites. A sheet named ns:path is the texture
 * assets/ns/textures/gui/path.png with its index assets/ns/textures/gui/path.json:
 * {"width": w, "height": h, "sprites": {"name": {"x", "y", "w", "h", "frames"}}}, where a sprite's
 * frames sit side by side from x. Sheets are read once and kept.
 */
package com.lanvorio.decocraft.client.gui;

import com.google.gson.Gson;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class GuiSheet {

    private static final Map<String, GuiSheet> SHEETS = new HashMap<>();

    /** One sprite of the sheet, in texels. */
    public static final class Sprite {
        public int x, y, w, h;
        public int frames = 1;
    }

    private static final class Index {
        int width = 256, height = 256;
        Map<String, Sprite> sprites = new HashMap<>();
    }

    private final Identifier texture;
    private final Index index;

    private GuiSheet(Identifier texture, Index index) {
        this.texture = texture;
        this.index = index;
    }

    public static GuiSheet get(String atlas) {
        return SHEETS.computeIfAbsent(atlas, GuiSheet::load);
    }

    private static GuiSheet load(String atlas) {
        Identifier id = atlas.contains(":") ? Identifier.parse(atlas) : Identifier.fromNamespaceAndPath("decocraft", atlas);
        String base = "textures/gui/" + id.getPath();
        Index index = null;
        try (InputStream in = JsonParser.openPreferred("assets/" + id.getNamespace() + "/" + base + ".json")) {
            if (in != null) index = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Index.class);
        } catch (Exception e) {
            Decocraft.LOGGER.error("Failed to read the GUI sheet {}", atlas, e);
        }
        if (index == null) index = new Index();
        if (index.sprites == null) index.sprites = new HashMap<>();
        return new GuiSheet(Identifier.fromNamespaceAndPath(id.getNamespace(), base + ".png"), index);
    }

    public Sprite sprite(String name) {
        return index.sprites.get(name);
    }

    public void draw(GuiGraphicsExtractor g, String name, int x, int y) {
        draw(g, name, 0, x, y, 1f);
    }

    /** Draws a frame of the sprite (clamped to those it has) scaled about its corner; nothing for an unknown name. */
    public void draw(GuiGraphicsExtractor g, String name, int frame, int x, int y, float scale) {
        Sprite s = index.sprites.get(name);
        if (s == null) return;
        int f = Math.max(0, Math.min(frame, s.frames - 1));
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, s.x + f * s.w, s.y,
                Math.round(s.w * scale), Math.round(s.h * scale), s.w, s.h, index.width, index.height);
    }
}
