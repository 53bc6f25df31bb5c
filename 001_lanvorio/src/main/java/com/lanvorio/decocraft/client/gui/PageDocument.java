/*
 * The guidebook as data: the sheet its sprites come from, the book's size, where the ribbon and the
 * page corners sit, and its tabs of pages, each page a list of elements placed on the book. It is
 * read with Gson from a JSON file whose keys are the field names below: the shipped book from
 * assets/decocraft/guidebook/book.json, and the editor's working copy from
 * <game dir>/decocraft/guidebook/book.json, whose presence turns the editor on.
 */
package com.lanvorio.decocraft.client.gui;

import com.google.gson.Gson;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public class PageDocument {

    private static final Gson GSON = new Gson();
    private static final String SHIPPED = "assets/decocraft/guidebook/book.json";

    /** The sheet the sprites are cut from, as GuiSheet names it. */
    public String atlas = "decocraft:guidebook";
    public int bookWidth = 256;
    public int bookHeight = 180;
    /** Book-relative positions of the ribbon, the page corners and their larger hover sprites. */
    public int[] ribbonPos = {0, 0};
    public float ribbonScale = 1f;
    public int[] cornerPrevPos = {0, 0};
    public int[] cornerNextPos = {0, 0};
    public int[] cornerPrevHover = {0, 0};
    public int[] cornerNextHover = {0, 0};
    public List<Tab> tabs = new ArrayList<>();

    public static class Tab {
        public String title = "";
        /** Frame of the tab sprite that shows this tab's icon. */
        public int icon;
        /** Frame of the ribbon shown while this tab is open. */
        public int ribbon;
        public List<Page> pages = new ArrayList<>();
    }

    public static class Page {
        public List<Element> elements = new ArrayList<>();
    }

    /**
     * One thing on a page, at x, y from the book's corner: a text (wrapped at width when it is
     * above 0), a sprite of the sheet, or an item's icon. With link set to {tab, page} it jumps there
     * when clicked.
     */
    public static class Element {
        public int x;
        public int y;
        public String text;
        public int width;
        public int color = 0xFF3F3F3F;
        public String sprite;
        public int frame;
        public float scale = 1f;
        public String item;
        public int[] link;
    }

    /** The editor's working copy of the book. */
    public static Path editorFile() {
        return FMLPaths.GAMEDIR.get().resolve("decocraft").resolve("guidebook").resolve("book.json");
    }

    /** The editor is on while a working copy of the book exists. */
    public static boolean editorEnabled() {
        return Files.isRegularFile(editorFile());
    }

    /** The book shipped with the mod (or a pack's copy of it); an empty book when there is none. */
    public static PageDocument shippedBook() {
        try (InputStream in = JsonParser.openPreferred(SHIPPED)) {
            return in == null ? complete(null) : read(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.error("Failed to read the guidebook {}", SHIPPED, e);
            return complete(null);
        }
    }

    /** The editor's working copy; the shipped book when it cannot be read. */
    public static PageDocument editorBook() {
        try (Reader in = Files.newBufferedReader(editorFile(), StandardCharsets.UTF_8)) {
            return read(in);
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.error("Failed to read the guidebook {}", editorFile(), e);
            return shippedBook();
        }
    }

    public static PageDocument read(Reader in) {
        return complete(GSON.fromJson(in, PageDocument.class));
    }

    /** Every book has a tab, and every tab a page, so the screen always has a page to show. */
    private static PageDocument complete(PageDocument book) {
        if (book == null) book = new PageDocument();
        if (book.tabs == null) book.tabs = new ArrayList<>();
        if (book.tabs.isEmpty()) book.tabs.add(new Tab());
        for (Tab tab : book.tabs) {
            if (tab.pages == null) tab.pages = new ArrayList<>();
            if (tab.pages.isEmpty()) tab.pages.add(new Page());
            for (Page page : tab.pages) if (page.elements == null) page.elements = new ArrayList<>();
        }
        return book;
    }
}
