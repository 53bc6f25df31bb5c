// Stand-in of the host (Minecraft): asks before a world is opened whether to back it up first: "Back Up and Load",
// "Load" (and, when asked for, whether to erase cached data) or "Cancel".
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * In this stub the erase-cache choice is a button whose label switches between ON and OFF on each
 * press, unlike Minecraft, where that choice is a checkbox.
 */
public class BackupConfirmScreen extends Screen {
    private final Runnable onCancel;
    protected final Listener onProceed;
    private final Component description;
    private final boolean promptForCacheErase;
    private boolean eraseCache;
    private List<String> lines = List.of();

    public BackupConfirmScreen(Runnable onCancel, Listener onProceed, Component title, Component description, boolean promptForCacheErase) {
        super(title);
        this.onCancel = onCancel;
        this.onProceed = onProceed;
        this.description = description;
        this.promptForCacheErase = promptForCacheErase;
    }

    @Override
    protected void init() {
        lines = wrap(description.getString(), width - 50);
        int y = 100 + lines.size() * font.lineHeight;
        addRenderableWidget(Button.builder(Component.translatableWithFallback("selectWorld.backupJoinConfirmButton", "Back Up and Load"),
            button -> onProceed.proceed(true, eraseCache)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatableWithFallback("selectWorld.backupJoinSkipButton", "Load"),
            button -> onProceed.proceed(false, eraseCache)).bounds(width / 2 - 155 + 160, y, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatableWithFallback("gui.cancel", "Cancel"),
            button -> onCancel.run()).bounds(width / 2 - 155 + 80, y + 24, 150, 20).build());
        if (promptForCacheErase) {
            addRenderableWidget(Button.builder(eraseCacheLabel(), button -> {
                eraseCache = !eraseCache;
                button.setMessage(eraseCacheLabel());
            }).bounds(width / 2 - 155 + 80, y - 24, 150, 20).build());
        }
    }

    private Component eraseCacheLabel() {
        return Component.literal(Component.translatableWithFallback("selectWorld.backupEraseCache", "Erase cached data").getString()
            + ": " + (eraseCache ? "ON" : "OFF"));
    }

    /** The words of the text in lines no wider than the width; a line break starts a new line. */
    private List<String> wrap(String text, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && font.width(line + " " + word) > maxWidth) {
                    wrapped.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            wrapped.add(line.toString());
        }
        return wrapped;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, title, (width - font.width(title)) / 2, 50, 0xFFFFFFFF, true);
        int y = 70;
        for (String line : lines) {
            graphics.text(font, line, (width - font.width(line)) / 2, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }
}
