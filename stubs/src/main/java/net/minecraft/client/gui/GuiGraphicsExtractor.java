// Stand-in of the host (Minecraft): what the GUI draws in one frame. Nothing reaches a screen: each text, item,
// texture, sprite and filled box is kept, at its place on the GUI (after the pose's moves and scales), with the
// stratum it was drawn in, so the frame can be listed afterwards. A tooltip asked for during the frame is drawn at its
// end, over everything, as the host draws it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private static final int ITEM_SIZE = 16;
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;

    private final Minecraft minecraft;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int mouseX;
    private final int mouseY;
    private final List<Element> elements = new ArrayList<>();
    private int stratum;
    @Nullable
    private Runnable deferredTooltip;

    public GuiGraphicsExtractor(Minecraft minecraft, int mouseX, int mouseY) {
        this.minecraft = minecraft;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** What is drawn from now on lies over everything drawn before. */
    public void nextStratum() {
        stratum++;
    }

    /** A box filled with the colour (ARGB), from corner x0, y0 to corner x1, y1. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        add(Kind.FILL, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0),
            String.format("#%08X", color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (!text.isEmpty() && (color >>> 24) != 0) {
            add(Kind.TEXT, x, y, font.width(text), font.lineHeight, text);
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        text(font, text.getString(), x, y, color, dropShadow);
    }

    /** The part u, v (width by height) of a texture of textureWidth by textureHeight, drawn at x, y at its own size. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight);
    }

    /** The part u, v (uWidth by vHeight) of a texture, drawn stretched to width by height at x, y. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        if (width > 0 && height > 0) {
            add(Kind.TEXTURE, x, y, width, height, texture + " uv " + (int) u + "," + (int) v + " " + uWidth + "x" + vHeight);
        }
    }

    /** A sprite of the GUI atlas, drawn at x, y at width by height. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            add(Kind.SPRITE, x, y, width, height, sprite.toString());
        }
    }

    public void item(ItemStack stack, int x, int y) {
        item(stack, x, y, 0);
    }

    /** The stack's item; the seed picks among an item's random looks, of which the stand-in has none. */
    public void item(ItemStack stack, int x, int y, int seed) {
        if (!stack.isEmpty()) {
            add(Kind.ITEM, x, y, ITEM_SIZE, ITEM_SIZE, stack.toString());
        }
    }

    /** An item no one holds, as shown in the creative inventory. */
    public void fakeItem(ItemStack stack, int x, int y) {
        item(stack, x, y, 0);
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        itemDecorations(font, stack, x, y, null);
    }

    /** The count of the stack (or the text given) at the lower right of its slot. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y, @Nullable String text) {
        if (!stack.isEmpty() && (stack.getCount() != 1 || text != null)) {
            String count = text == null ? String.valueOf(stack.getCount()) : text;
            nextStratum();
            text(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
        }
    }

    /** Shows the stack's tooltip (its lines and its image, if it has one) at the end of this frame. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setTooltipForNextFrame(font, Screen.getTooltipFromItem(minecraft, stack), stack.getItem().getTooltipImage(stack), x, y);
    }

    public void setTooltipForNextFrame(Component text, int x, int y) {
        setTooltipForNextFrame(minecraft.font, List.of(text), Optional.empty(), x, y);
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        setTooltipForNextFrame(font, List.of(text), Optional.empty(), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        List<ClientTooltipComponent> components = new ArrayList<>();
        for (Component line : lines) {
            components.add(new ClientTextTooltip(line));
        }
        image.ifPresent(component -> components.add(components.isEmpty() ? 0 : 1, ClientTooltipComponent.create(component)));
        setTooltip(font, components, x, y);
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, Optional.empty(), x, y);
    }

    private void setTooltip(Font font, List<ClientTooltipComponent> components, int x, int y) {
        if (!components.isEmpty()) {
            deferredTooltip = () -> extractTooltip(font, components, x, y);
        }
    }

    /** Draws what was put off to the end of the frame: the tooltip, over everything else. */
    public void extractDeferredElements() {
        if (deferredTooltip != null) {
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            nextStratum();
            pose.pushMatrix();
            pose.identity();
            tooltip.run();
            pose.popMatrix();
        }
    }

    /**
     * The host's tooltip: the lines and images in a dark box 12 pixels right of and above the mouse, moved left or up
     * when it would leave the GUI; the first line stands 2 pixels apart from the rest.
     */
    private void extractTooltip(Font font, List<ClientTooltipComponent> components, int mouseX, int mouseY) {
        int width = 0;
        int height = components.size() == 1 ? -2 : 0;
        for (ClientTooltipComponent component : components) {
            width = Math.max(width, component.getWidth(font));
            height += component.getHeight(font);
        }
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > guiWidth()) {
            x = Math.max(mouseX - 12 - width, 4);
        }
        if (y + height + 3 > guiHeight()) {
            y = guiHeight() - height - 3;
        }
        fill(x - 3, y - 3, x + width + 3, y + height + 3, TOOLTIP_BACKGROUND);
        int lineY = y;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent component = components.get(i);
            component.extractText(this, font, x, lineY);
            lineY += component.getHeight(font) + (i == 0 ? 2 : 0);
        }
        lineY = y;
        for (int i = 0; i < components.size(); i++) {
            ClientTooltipComponent component = components.get(i);
            component.extractImage(font, x, lineY, width, height, this);
            lineY += component.getHeight(font) + (i == 0 ? 2 : 0);
        }
    }

    private void add(Kind kind, int x, int y, int width, int height, String content) {
        Vector2f from = pose.transformPosition(x, y, new Vector2f());
        Vector2f to = pose.transformPosition(x + width, y + height, new Vector2f());
        elements.add(new Element(kind, stratum, Math.round(Math.min(from.x, to.x)), Math.round(Math.min(from.y, to.y)),
            Math.round(Math.abs(to.x - from.x)), Math.round(Math.abs(to.y - from.y)), content));
    }

    /** What was drawn in this frame, in the order it was drawn. */
    public List<Element> elements() {
        return Collections.unmodifiableList(elements);
    }

    /** The mouse position the frame was drawn for. */
    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    public enum Kind {
        TEXT,
        ITEM,
        TEXTURE,
        SPRITE,
        FILL
    }

    /** One thing drawn: its kind, stratum, box on the GUI and what it shows (text, stack, texture or sprite id, colour). */
    public record Element(Kind kind, int stratum, int x, int y, int width, int height, String content) {
        @Override
        public String toString() {
            String what = kind == Kind.TEXT ? "\"" + content + "\"" : content;
            return kind.name().toLowerCase(java.util.Locale.ROOT) + " " + what + " at " + x + " " + y + " size " + width + "x" + height;
        }
    }
}
