/*
 * Registers the switch tool as an item that holds its pack, its cycle key, its stroke sound and a
 * crafting color and material, while all switching is left to the ModelSwitchTool defaults. Both
 * use paths delegate straight to the interface, and tooltip text and image come from DecoTooltip
 * with vanilla as the fallback. The constructors chain into the full one, which normalises the key
 * and sound and scales color percentages into crafting amounts.
 */
package com.lanvorio.decocraft.common.items;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** the craftable model switch tool: the default tool, or a pack's tool with its own key and sound. */
public class ToolModelSwitch extends Item implements CraftableItem, ModelSwitchTool {

    private final String pack;        // null for the default tool
    private final String switchKey;   // the cycle it turns: "tool_modelswitch" unless given
    private final String sound;       // stroke sound id, null = blocks.wool.place
    /**
     * Crafting amounts fixed at construction; the color channels are in the scaled 0-32 range, not
     * percentages.
     */
    private final int red, green, blue, material;

    /**
     * One third maps to Math.round(33.33 / 100 * 32) = Math.round(10.6656) = 11.
     */
    private static final float CRAFTING_SCALE = 32F; // size a 100% color share maps to
    private static final float[] DEFAULT_COLOR = {33.33F, 33.33F, 33.33F}; // neutral gray

    /** the default tool. */
    public ToolModelSwitch(Properties p) {
        // Null pack, default key and sound, default color, material 1.
        this(p, null, "tool_modelswitch", null, null, 1);
    }

    /** a pack's tool with its switch key and stroke sound. */
    public ToolModelSwitch(Properties p, String pack, String switchKey, String sound) {
        this(p, pack, switchKey, sound, null, 1);
    }

    public ToolModelSwitch(Properties p, String pack, String switchKey, String sound, float[] craftingColor, int material) {
        super(p);
        this.pack = pack;
        // A null key falls back to the default cycle, so switchKey() never returns null.
        this.switchKey = switchKey != null ? switchKey : "tool_modelswitch";
        // Blank ids become null so the wool fallback applies; other ids lose surrounding
        // whitespace.
        this.sound = (sound != null && !sound.isBlank()) ? sound.trim() : null;
        // Arrays with fewer than three values use the gray default; values past the third are
        // ignored.
        float[] c = (craftingColor != null && craftingColor.length >= 3) ? craftingColor : DEFAULT_COLOR;
        // 0-100 color percentages scale to 0-32 squares
        this.red = Math.round(Math.max(0F, c[0]) / 100F * CRAFTING_SCALE);
        this.green = Math.round(Math.max(0F, c[1]) / 100F * CRAFTING_SCALE);
        this.blue = Math.round(Math.max(0F, c[2]) / 100F * CRAFTING_SCALE);
        // Negative materials become 0.
        this.material = Math.max(0, material);
    }

    public String pack() { return pack; }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int getMaterial() { return material; }
    public String strokeSoundName() { return sound; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> text, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, text, flag);
        // DecoTooltip lines come after the vanilla ones.
        DecoTooltip.append(this, text);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        Optional<TooltipComponent> supplied = DecoTooltip.image(this);
        // Vanilla's image is used only when DecoTooltip supplies none.
        return supplied.isPresent() ? supplied : super.getTooltipImage(stack);
    }

    // ---- ModelSwitchTool: the shared stroke/switch pipeline lives in the interface ----

    public String switchKey() { return switchKey; }

    /** on a block: turn it (or the underlay the player is looking at). */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Returns PASS for blocks this tool may not turn, letting other handlers act.
        return switchOn(context);
    }

    /** in the air: turn the underlay the player is looking at. */
    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        return switchInAir(world, player);
    }
}
