/*
 * The guidebook as its author sees it while editing: the working copy of the book from the game
 * directory, read again whenever the file changes on disk, so edits show up live on the open page.
 * Both page corners always show their hover sprites, so their placement can be checked, and the
 * file being shown is named above the book.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.client.gui.GuiSheet;
import com.lanvorio.decocraft.client.gui.PageDocument;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class GuidebookEditorScreen extends GuidebookScreen {

    /** When the shown copy of the file was last modified. */
    private long loadedAt;

    public static void open() {
        Minecraft.getInstance().setScreen(new GuidebookEditorScreen());
    }

    @Override
    protected PageDocument loadBook() {
        loadedAt = modified();
        return PageDocument.editorBook();
    }

    private static long modified() {
        try {
            return Files.getLastModifiedTime(PageDocument.editorFile()).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (modified() != loadedAt) {
            book = loadBook();
            sheet = GuiSheet.get(book.atlas);
            bookLeft = (this.width - book.bookWidth) / 2;
            bookTop = (this.height - book.bookHeight) / 2;
            clampView();
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(this.font, "Editing " + PageDocument.editorFile(), 4, 4, 0xFFFFFFFF, true);
    }

    @Override
    protected boolean forceCornerHover() {
        return true;
    }
}
