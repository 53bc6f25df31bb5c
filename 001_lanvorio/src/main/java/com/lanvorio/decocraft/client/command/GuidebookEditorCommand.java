/*
 * Adds the /decocraft editor client command, which queues GuidebookEditorScreen.open as a task on
 * the client executor rather than calling it during command dispatch, and always returns 1.
 */
package com.lanvorio.decocraft.client.command;

import com.lanvorio.decocraft.client.screens.GuidebookEditorScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class GuidebookEditorCommand {

    private GuidebookEditorCommand() {}

    public static void register(RegisterClientCommandsEvent event) {
        var root = Commands.literal("decocraft")
                // Opens the guidebook editor screen on the client thread.
                .then(Commands.literal("editor").executes(ctx ->
                        { Minecraft.getInstance().execute(GuidebookEditorScreen::open); return 1; }));
        event.getDispatcher().register(root);
    }
}
