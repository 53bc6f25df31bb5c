// Stand-in of the host (Minecraft): the vanilla /tp <x> <y> <z> command, which moves the player that runs it.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tp")
            .then(Commands.argument("x", FloatArgumentType.floatArg())
                .then(Commands.argument("y", FloatArgumentType.floatArg())
                    .then(Commands.argument("z", FloatArgumentType.floatArg()).executes(context -> {
                        ServerPlayer player = context.getSource().getPlayer();
                        // Unlike the host's /tp, coordinates are absolute floats, so large values
                        // lose precision, and there is no ~ or ^ form or target argument.
                        double x = FloatArgumentType.getFloat(context, "x");
                        double y = FloatArgumentType.getFloat(context, "y");
                        double z = FloatArgumentType.getFloat(context, "z");
                        player.teleportTo(x, y, z);
                        context.getSource().sendSuccess(() -> Component.literal(String.format(java.util.Locale.ROOT,
                            "Teleported %s to %f, %f, %f", player.getName().getString(), x, y, z)), true);
                        return 1;
                    })))));
    }
}
