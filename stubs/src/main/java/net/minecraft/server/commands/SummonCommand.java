// Stand-in of the host (Minecraft): the vanilla /summon <entity> <x> <y> <z> command, which puts a new entity of the
// type (an id of the entity type registry; without a namespace, a vanilla one) at the point of the player's level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class SummonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Registers with no permission requirement, where the host's /summon needs permission
        // level 2.
        dispatcher.register(Commands.literal("summon")
            .then(Commands.argument("entity", StringArgumentType.word())
                .then(Commands.argument("x", FloatArgumentType.floatArg())
                    .then(Commands.argument("y", FloatArgumentType.floatArg())
                        .then(Commands.argument("z", FloatArgumentType.floatArg()).executes(SummonCommand::spawn))))));
    }

    /**
     * Unlike the host, this takes only absolute coordinates, has no NBT argument or spawn-bounds
     * check, and does not run a mob's finalizeSpawn.
     */
    private static int spawn(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Identifier id = Identifier.tryParse(StringArgumentType.getString(context, "entity"));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) {
            source.sendFailure(Component.literal("Unknown entity type: " + StringArgumentType.getString(context, "entity")));
            return 0;
        }
        ServerLevel level = source.getPlayer().level();
        Entity entity = type.create(level);
        if (entity == null) {
            source.sendFailure(Component.literal("Unable to summon entity"));
            return 0;
        }
        entity.setPos(FloatArgumentType.getFloat(context, "x"), FloatArgumentType.getFloat(context, "y"), FloatArgumentType.getFloat(context, "z"));
        if (!level.addFreshEntity(entity)) {
            source.sendFailure(Component.literal("Unable to summon entity due to duplicate UUIDs"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getDisplayName().getString()), true);
        return 1;
    }
}
