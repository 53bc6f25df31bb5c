package com.lanvorio.decocraft.client.screens;

import static com.lanvorio.decocraft.DecocraftTest.hold;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvorio.decocraft.DecocraftTest;

class GuidebookScreenTest {

	@Test
	void guideBookShowsItsTabsAndPagesAndLinksTabsCornersAndArrowsTurnThem() {
		// Aimed at the sky, the book is used as an item and opens the shipped book.
		String out = DecocraftTest.console(hold("decocraft:guide_book", 1), "look 0.5 100 0.5", "use", "screen");
		assertTrue(out.contains("Screen GuidebookScreen \"Decocraft Guidebook\" 427x240"), out);
		assertTrue(out.contains("texture decocraft:textures/gui/guidebook.png uv 0,0 256x180 at 85 30 size 256x180"), out);
		// The open tab large (frame 0), the other two small with their own icons (frames 1 and 2).
		assertTrue(out.contains("texture decocraft:textures/gui/guidebook.png uv 0,180 17x18 at 77 60 size 17x18"), out);
		assertTrue(out.contains("texture decocraft:textures/gui/guidebook.png uv 65,180 14x16 at 80 82 size 14x16"), out);
		assertTrue(out.contains("texture decocraft:textures/gui/guidebook.png uv 79,180 14x16 at 80 104 size 14x16"), out);
		assertTrue(out.contains("text \"Decocraft Guidebook\" at 105 44"), out);
		assertTrue(out.contains("item 1 decocraft:guide_book at 225 44"), out);
		// The link "> Furniture" opens the second tab.
		out = DecocraftTest.console("screen-click 110 144", "screen");
		assertTrue(out.contains("text \"Chairs\" at 125 48"), out);
		// The next-page corner, then the left arrow back and the right arrow on again.
		out = DecocraftTest.console("screen-click 320 195", "screen", "key left", "screen", "key right", "screen");
		String[] frames = out.split("> screen\n");
		assertTrue(frames[1].contains("text \"Lamps\" at 125 48"), out);
		assertTrue(frames[2].contains("text \"Chairs\" at 125 48"), out);
		assertTrue(frames[3].contains("text \"Lamps\" at 125 48"), out);
		// The third tab, then its link back to the start.
		out = DecocraftTest.console("screen-click 85 110", "screen", "screen-click 110 156", "screen", "key escape");
		frames = out.split("> screen\n");
		assertTrue(frames[1].contains("text \"Decobench\" at 125 48"), out);
		assertTrue(frames[2].contains("text \"Decocraft Guidebook\" at 105 44"), out);
		assertTrue(out.endsWith("> key escape\nNo screen open\n"), out);
	}

	/**
	 * From the start, with a working copy of the book in the game folder: /decocraft editor shows it, and shows a
	 * changed page once the file is saved. A program of its own, as the command is there only when the working copy
	 * is at setup.
	 */
	@Test
	void editorShowsTheWorkingCopyAndItsPagesAsTheyAreSaved(@TempDir Path game) throws IOException, InterruptedException {
		Path book = game.resolve("decocraft/guidebook/book.json");
		Files.createDirectories(book.getParent());
		Files.writeString(book, "{\"tabs\": [{\"pages\": [{\"elements\": [{\"x\": 20, \"y\": 14, \"text\": \"First draft\"}]}]}]}");
		Process main = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), "-Dgame.dir=" + game, "net.minecraft.client.main.Main")
			.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		StringBuilder out = new StringBuilder();
		try (Writer in = main.outputWriter(StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(new InputStreamReader(main.getInputStream(), StandardCharsets.UTF_8))) {
			in.write("/decocraft editor\nscreen\ntick\n");
			in.flush();
			for (String line = reader.readLine(); line != null && !line.startsWith("Ticked"); line = reader.readLine()) {
				out.append(line).append('\n');
			}
			Files.writeString(book, Files.readString(book).replace("First draft", "Second draft"));
			Files.setLastModifiedTime(book, FileTime.fromMillis(System.currentTimeMillis() + 1000));
			in.write("screen\nquit\n");
			in.flush();
			reader.lines().forEach(line -> out.append(line).append('\n'));
		}
		assertEquals(0, main.waitFor());
		String[] frames = out.toString().split("> screen\n");
		assertTrue(frames[1].startsWith("Screen GuidebookEditorScreen"), out.toString());
		assertTrue(frames[1].contains("text \"First draft\" at 105 44"), out.toString());
		assertTrue(frames[1].contains("text \"Editing " + book.toAbsolutePath().normalize() + "\" at 4 4"), out.toString());
		assertTrue(frames[2].contains("text \"Second draft\" at 105 44"), out.toString());
	}
}
