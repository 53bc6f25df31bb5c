/*
 * compare takes the server's mods keyed by id and merges both sides' ids in sorted order. It
 * collects one line for each mod that is present on only one side or whose version string differs.
 * The lines are then sent to the local player's chat, each in yellow, under a red heading.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.ModVersions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Tells the player in chat how this client's mods differ from the server's, as reported through
 * {@link ModVersions}.
 *
 * <p>Nothing here refuses a connection; it only reports the differences.
 */
public final class ModVersionCheck {
    private ModVersionCheck() {}

    /** Reports every mod the server has that this client doesn't, the other way round, or in another version. */
    public static void compare(Map<String, ModVersions.Mod> server) {
        var here = ModVersions.local();
        var differences = new ArrayList<Component>();
        // A TreeSet gives the union of both id sets, each id once and sorted, so the report lists
        // mods in id order.
        var ids = new TreeSet<>(server.keySet());
        ids.addAll(here.keySet());
        for (var id : ids) {
            var theirs = server.get(id);
            var ours = here.get(id);
            // The id came from at least one side, so exactly one of the two is null here and the
            // other supplies the name and version.
            if (theirs == null || ours == null) {
                differences.add(theirs != null
                        ? Component.translatableWithFallback("chat.decocraft.versions.missing",
                                "%s %s: on the server, not installed here", theirs.name(), theirs.version())
                        : Component.translatableWithFallback("chat.decocraft.versions.extra",
                                "%s %s: installed here, not on the server", ours.name(), ours.version()));
            } else if (!theirs.version().equals(ours.version())) {
                differences.add(Component.translatableWithFallback("chat.decocraft.versions.other",
                        "%s: yours is %s, the server's is %s",
                        ours.name(), ours.version(), theirs.version()));
            }
        }
        var player = Minecraft.getInstance().player;
        // Nothing is said when everything matches.
        if (differences.isEmpty() || player == null) {
            return;
        }
        player.sendSystemMessage(Component.translatableWithFallback("chat.decocraft.versions.title",
                "Decocraft: your jars don't match this server's. Until they do, blocks can show as the wrong"
                        + " block or state, or not at all:")
                .withStyle(ChatFormatting.RED));
        for (var difference : differences) {
            player.sendSystemMessage(Component.literal(" - ").append(difference).withStyle(ChatFormatting.YELLOW));
        }
    }
}
