package com.lanvorio.decocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.DecocraftTest;
import com.lanvorio.decocraft.common.ModVersions;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The login's version check: what the player is told of the server's Decocraft mods. */
class ModVersionCheckTest {

	@Test
	void compareTellsOfEachModThatDiffersAndOfNothingWhenAllMatch() {
		DecocraftTest.level();
		var chat = Minecraft.getInstance().gui.getChat();
		chat.clearMessages();
		ModVersionCheck.compare(ModVersions.local());
		assertEquals(List.of(), chat.getRecentMessages());
		ModVersionCheck.compare(Map.of("decocraft", new ModVersions.Mod("Decocraft", "3.9.0"),
			"decocraft_extra", new ModVersions.Mod("Decocraft Extra", "1.0")));
		// The chat lists the newest first: the mods in id order under the heading.
		assertEquals(List.of(
			" - Decocraft Extra 1.0: on the server, not installed here",
			" - Decocraft: yours is 4.0.0, the server's is 3.9.0",
			"Decocraft: your jars don't match this server's. Until they do, blocks can show as the wrong block or state, or not at all:"),
			chat.getRecentMessages().stream().map(Component::getString).toList());
	}
}
