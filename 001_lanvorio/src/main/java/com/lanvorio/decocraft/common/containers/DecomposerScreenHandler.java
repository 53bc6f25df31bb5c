package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;
import com.lanvorio.mods.Mods;

import java.util.Map;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3914;
import net.minecraft.class_3915;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Handler with input, result and fuel slots. They use the decomposer block entity, or fresh
 * one-slot inventories when none is found.
 */
public class DecomposerScreenHandler extends class_1703 {

    private static final int SPACING = 18;

    private static final int INVENTORY_X = -26;
    private static final int INVENTORY_Y = 117;

    public final class_2371<class_1799> items = class_2371.method_10211();
    private final class_3914 context;

    public int[] crafting = new int[2];
    public int[] fuel = new int[1];
    private DecomposerTileEntity decomposerTE;
    private class_1937 world;

    public DecomposerScreenHandler(int syncId, class_1661 inventory) {
        this(syncId, inventory, class_3914.field_17304);
    }

    public DecomposerScreenHandler(int syncId, class_1661 inventory, class_3914 context) {
        super(ModuleScreenHandlers.DECOMPOSER, syncId);
        this.context = context;
        context.method_17393((world, pos) -> {
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity instanceof DecomposerTileEntity) {
                this.decomposerTE = (DecomposerTileEntity) blockEntity;
            } else {
                this.decomposerTE = null;
            }
            this.world = world;
        });

        // inventory Slots
        for (int i = 0; i < 9; i++) {
            // Slot indices: 0-8 player inventory, 9 input, 10 result, 11 fuel.
            method_7621(new class_1735(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
        }

        // Input Slot
        method_7621(new class_1735((decomposerTE == null) ? new class_1277(1) : decomposerTE.getInput(), 0, 28, 38) {
            public boolean method_7680(class_1799 stack) {
                // An identity check, so only the field_8037 instance itself is refused here.
                if (stack == class_1799.field_8037) {
                    return false;
                }

                // A DecoBlockItem is accepted at once. Otherwise each DECOMPOSER_INGREDIENTS key
                // is tried until one matches. A key "#ns:name" is checked as the item tag ns:name,
                // and any other key is looked up as an item id. The map values are not read.
                boolean found = stack.method_7909() instanceof DecoBlockItem;
                if (!found) {
                    for (Map.Entry<String, Integer> entry : Mods.DECOMPOSER_INGREDIENTS.entrySet()) {
                        if (entry.getKey().startsWith("#")) {

                            class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, class_2960.method_60654(entry.getKey().substring(1)));
                            if (stack.method_31573(tag)){
                                found = true;
                                break;
                            }
                        } else {

                            class_1792 targetItem = (class_1792) class_7923.field_41178.method_10223(class_2960.method_60654(entry.getKey()));
                            if (stack.method_7909() == targetItem) {
                                found = true;
                                break;
                            }
                        }
                    }
                }

                return found;
            }
        });

        // Result Slot
        method_7621(new class_1735((decomposerTE == null) ? new class_1277(1) : decomposerTE.getResult(), 0, 63, 38) {
            public boolean method_7680(class_1799 stack) {
                return false;
            }
        });

        // Fuel Slot
        method_7621(new class_1735((decomposerTE == null) ? new class_1277(1) : decomposerTE.getFuel(), 0, 10, 84) {
            public boolean method_7680(class_1799 stack) {
                if ("".equals("")) {
                    // Besides the four listed items, any item whose toString contains "log" or
                    // "plank" is accepted as fuel.
                    return (stack.method_7909() == class_1802.field_8713 ||
                            stack.method_7909() == class_1802.field_8665 ||
                            stack.method_7909() == class_1802.field_8894 ||
                            stack.method_7909() == class_1802.field_8187 ||
                            stack.method_7909().toString().contains("log") ||
                            stack.method_7909().toString().contains("plank")
                    );

                } else {
                    class_1792 targetItem = (class_1792) class_7923.field_41178.method_10223(class_2960.method_60654(""));
                    return stack.method_7909() == targetItem;
                }
            }

            @Override
            public void method_48931(class_1799 stack, class_1799 previousStack) {
                // Calls method_5431 on the bound decomposer each time this slot changes.
                super.method_48931(stack, previousStack);
                if (decomposerTE != null) decomposerTE.method_5431();
            }
        });


        // synced crafting and fuel properties
        method_17362(new class_3915() {
            public int method_17407() {
                return (decomposerTE != null) ? decomposerTE.getCraft() : 0;
            }

            public void method_17404(int value) {
                crafting[0] = value;
            }
        });

        method_17362(new class_3915() {
            public int method_17407() {
                return (decomposerTE != null) ? decomposerTE.getCraftingTimer() : 0;
            }

            public void method_17404(int value) {
                crafting[1] = value;
            }
        });

        method_17362(new class_3915() {
            public int method_17407() {
                return (decomposerTE != null) ? decomposerTE.getCurrentFuel() : 0;
            }

            public void method_17404(int value) {
                fuel[0] = value;
            }
        });
        getTEData();
    }

    private void getTEData() {
        if (world != null && !world.method_8608() && decomposerTE != null) {
            crafting[0] = decomposerTE.getCraft();
            crafting[1] = decomposerTE.getCraftingTimer();
            fuel[0] = decomposerTE.getCurrentFuel();

        }

    }

    public boolean method_7597(class_1657 player) {
        return (Boolean) this.context.method_17396((world, pos) -> {
            return player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0;
        }, true);
    }

    @Override
    public void method_7623() {
        // Here the arrays are refreshed before the base method_7623. The bench handler does it
        // after.
        getTEData();
        super.method_7623();
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        // On close, a non-empty cursor stack goes back to the player inventory. If that fails, it
        // is handed to method_7328. The cursor is cleared either way, but only when the context
        // runs the lambda.
        this.context.method_17393((world, pos) -> {
            class_1799 cursorStack = this.method_34255();
            if (!cursorStack.method_7960()) {
                if (!player.method_31548().method_7394(cursorStack)) {
                    player.method_7328(cursorStack, false);
                }
                this.method_34254(class_1799.field_8037);
            }
        });
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // field_7795 clicks are ignored completely.
        if (actionType == class_1713.field_7795) {
            return;
        }

        // Clicks outside the slots put the cursor stack back into the player inventory
        if (slotIndex < 0 && !this.method_34255().method_7960()) {
            // If the stack does not fit, it stays on the cursor, and the click is still consumed.
            class_1799 cursorStack = this.method_34255();
            if (player.method_31548().method_7394(cursorStack)) {
                this.method_34254(class_1799.field_8037);
            }
            return;
        }

        super.method_7593(slotIndex, button, actionType, player);
    }

    public class_1799 method_7601(class_1657 player, int index) {
        return class_1799.field_8037;
    }

    /**
     * With no bound decomposer the request is dropped. Unlike the bench, this does no lookup again
     * and no method_5431 call.
     */
    public void craft(int craft) {
        if (decomposerTE != null) {
            decomposerTE.setCraft(craft);
        }
    }

    public class_3914 getContext() {
        return context;
    }
}
