package com.lanvorio.decocraft;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.fml.loading.FMLPaths;

/** Quitting and starting again, at x 310..319 of the shared world. */
class WorldSaveTest {

	/** Back to where the start put the player, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		DecocraftTest.console("/tp 0.5 -60 0.5", "quit");
	}

	@Test
	void aRugAndAFilledChestAreThereAfterAQuitAndANewStart() {
		DecocraftTest.console("/tp 310.5 -60 0.5", "quit");
		String rug = hold("decocraft:rug", 1);
		String chest = hold("decocraft:wooden_chest", 1);
		String chairs = hold("decocraft:wooden_chair", 2);
		DecocraftTest.console(rug, "look 312.5 -60 2.5", "use", chest, "look 308.5 -60 2.5", "use", chairs,
			"look 308.5 -59.5 2.5", "use", "click " + (54 + Integer.parseInt(chairs.substring("select ".length()))), "click 0",
			"key escape", "quit");
		// The new start sends the client the level's underlays: the rug is aimed at and broken there.
		String out = DecocraftTest.console("look 312.5 -59.99 2.5", "attack", "look 308.5 -59.5 2.5", "use", "use", "menu", "key escape");
		assertTrue(out.contains("Sound minecraft:block.wool.break at 312.50 -59.50 2.50"), out);
		assertFalse(UnderlayManager.get(DecocraftTest.level()).hasUnderlay(new BlockPos(312, -60, 2)));
		assertTrue(Pattern.compile("\n  slot 0: \\d+ decocraft:wooden_chair\n").matcher(out).find(), out);
	}

	/** A world holding Decocraft data but no version of it (an older version's) is warned of before it opens, once. */
	@Test
	void aWorldOfAnOlderVersionIsWarnedOfBeforeItOpens() throws IOException {
		DecocraftTest.console("quit");
		Path data = FMLPaths.GAMEDIR.get().resolve("saves/world/data");
		// An older version kept its data as data/decocraft_<name>.dat, and no version of this one.
		Files.delete(data.resolve("decocraft/version.dat"));
		Files.copy(data.resolve("decocraft/underlays.dat"), data.resolve("decocraft_underlays.dat"));
		Files.deleteIfExists(data.resolve("decocraft_version_checked.marker"));
		String out = DecocraftTest.console("screen");
		Minecraft minecraft = Minecraft.getInstance();
		assertNull(minecraft.level);
		Matcher load = Pattern.compile("\n  text \"Load\" at (\\d+) (\\d+) ").matcher(out);
		assertTrue(out.contains("Screen BackupConfirmScreen") && load.find(), out);
		out = DecocraftTest.console("screen-click " + load.group(1) + " " + load.group(2), "quit");
		assertTrue(out.contains("Opened world;"), out);
		// Opened once, the world has its version and is not warned of again.
		assertTrue(Files.exists(data.resolve("decocraft/version.dat")));
		DecocraftTest.level();
		assertNull(minecraft.screen);
	}
}
