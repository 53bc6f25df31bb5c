// Stand-in of the host (Minecraft): the vanilla /gamemode survival|creative command for the player that runs it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("gamemode")
            .then(Commands.literal("survival").executes(context -> set(context.getSource(), false)))
            .then(Commands.literal("creative").executes(context -> set(context.getSource(), true))));
    }

    /**
     * Unlike the host, this sets only the abilities, not the player's game type, and reports
     * success even when the mode is unchanged.
     */
    private static int set(CommandSourceStack source, boolean creative) {
        Abilities abilities = source.getPlayer().getAbilities();
        abilities.instabuild = creative;
        abilities.mayfly = creative;
        abilities.invulnerable = creative;
        abilities.flying = abilities.flying && creative;
        abilities.mayBuild = true;
        source.sendSuccess(() -> Component.literal("Set own game mode to " + (creative ? "Creative" : "Survival") + " Mode"), true);
        return 1;
    }
}
