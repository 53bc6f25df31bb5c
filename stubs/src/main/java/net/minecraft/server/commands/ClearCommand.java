// Stand-in of the host (Minecraft): the vanilla /clear command, emptying the inventory of the player that runs it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;

public class ClearCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("clear").executes(context -> clear(context.getSource())));
    }

    /**
     * Unlike the host's /clear, this empties only the inventory slots, not the crafting grid or
     * the carried stack, and reports success even when nothing was removed.
     */
    private static int clear(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        Inventory inventory = player.getInventory();
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            count += inventory.getItem(i).getCount();
        }
        inventory.clearContent();
        player.containerMenu.broadcastChanges();
        int removed = count;
        source.sendSuccess(() -> Component.literal("Removed " + removed + " item(s) from player " + player.getName().getString()), true);
        return removed;
    }
}
