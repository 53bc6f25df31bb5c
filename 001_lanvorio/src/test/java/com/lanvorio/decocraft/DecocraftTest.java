package com.lanvorio.decocraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.lanvorio.decocraft.common.ModuleSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;

public class DecocraftTest {

	/** What the console prints for the given actions, after the mod has loaded. */
	public static String console(String... actions) {
		Main.load(Dist.CLIENT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = new PrintStream(out, true);
		PrintStream standard = System.out;
		// Chat and sounds print on standard output, as they do when the program runs.
		System.setOut(console);
		try {
			Main.run(new BufferedReader(new StringReader(String.join("\n", actions))), console);
		} finally {
			System.setOut(standard);
		}
		return out.toString();
	}

	/** The server's overworld; when the last session quit, the world as the next start opens it from its save. */
	public static ServerLevel level() {
		Main.load(Dist.CLIENT);
		return Minecraft.getInstance().getSingleplayerServer().overworld();
	}

	/** Gives the item (when count > 0) and returns the action that selects the hotbar slot holding it. */
	public static String hold(String item, int count) {
		String out = console(count > 0 ? "give " + item + " " + count : "tick", "inventory");
		Matcher slot = Pattern.compile("(\\d+): \\d+ " + item + " ").matcher(out);
		assertTrue(slot.find(), out);
		return "select " + slot.group(1);
	}

	@Test
	void loaderConstructsTheModAndRunsItsRegistersAndSetup() {
		List<Main.LoadedMod> mods = Main.load(Dist.CLIENT);
		Main.LoadedMod mod = mods.stream().filter(m -> m.container().getModId().equals("decocraft")).findFirst().orElseThrow();
		assertInstanceOf(Decocraft.class, mod.instance());
		assertEquals("4.0.0", mod.container().getModInfo().getVersion().toString());
		// The sound register ran on the mod bus, and common setup filled the sound table from it.
		assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(Identifier.fromNamespaceAndPath("decocraft", "doorbell")));
		assertEquals(ModuleSounds.DOORBELL.get(), ModuleSounds.SOUNDS.get("doorbell"));
	}
}
