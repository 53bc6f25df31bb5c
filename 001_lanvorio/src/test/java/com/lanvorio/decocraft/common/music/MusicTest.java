package com.lanvorio.decocraft.common.music;

import static com.lanvorio.decocraft.DecocraftTest.console;
import static com.lanvorio.decocraft.DecocraftTest.hold;
import static com.lanvorio.decocraft.DecocraftTest.level;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;

/** Instruments, bands, dance pads and record players, at x 260..300 of the shared world. */
class MusicTest {

	@BeforeAll
	static void load() {
		Main.load(Dist.CLIENT);
	}

	/** Back to where the start put the player, standing, for the other tests in this world. */
	@AfterAll
	static void backToTheStart() {
		console("sneak off");
		standAt(0.5, -60, 0.5);
	}

	/** The player goes to the spot with the vanilla /tp. */
	private static void standAt(double x, double y, double z) {
		console("/tp " + x + " " + y + " " + z);
	}

	private static String songStart(String out, String block) {
		Matcher start = Pattern.compile(Pattern.quote(block) + "[^\n]*\n  AnimatedTileEntity \\{[^\n]*songStart:(\\d+)L").matcher(out);
		assertTrue(start.find(), out);
		return start.group(1);
	}

	@Test
	void pianoPlaysItsSongToThePlayerSeatedAtIt() {
		standAt(260.5, -60, 0.5);
		String out = console(hold("decocraft:piano", 1), "look 260.5 -60 2.5", "use", "look 260.5 -59.5 2.5", "use", "tick 60",
			"block 260 -60 2");
		assertTrue(out.contains("song:\"ode.json\""), out);
		// The client sounds its notes, from the instrument's samples.
		assertTrue(out.contains("Sound decocraft:piano_c4 at 260.50 -59.50 2.50"), out);
		// Used by its seated player, it moves on to the next song of its playlist: the only one, from the start again.
		String first = songStart(out, "260, -60, 2:");
		out = console("look 260.5 -59.5 2.5", "use", "tick 5", "block 260 -60 2", "sneak on", "sneak off");
		assertNotEquals(first, songStart(out, "260, -60, 2:"), out);
	}

	@Test
	void keyboardsNoteScriptPlaysOneNoteAndASecondKeyboardJoinsItsSongAsABand() {
		standAt(266.5, -60, 0.5);
		String out = console(hold("decocraft:keyboard", 2), "look 268.5 -60 2.5", "use", "look 266.5 -60 2.5", "use",
			"sneak on", "look 268.5 -59.5 2.5", "use", "sneak off");
		assertTrue(out.endsWith("> use\nSound decocraft:piano_c4 at 268.50 -59.50 2.50 volume 0.94 pitch 1.00\nPlayer at 266.50 -60.00 0.50, pose CROUCHING\n> sneak off\nSneaking false\n"), out);
		out = console("use", "tick 10", "look 266.5 -59.5 2.5", "use", "tick 10", "block 268 -60 2", "block 266 -60 2");
		// The second plays along with the first: the same song from the same tick, as its backing.
		assertEquals(songStart(out, "268, -60, 2:"), songStart(out, "266, -60, 2:"));
		assertTrue(out.contains("backing:1b,display:{},musician:\"" + Minecraft.getInstance().player.getUUID() + "\",song:\"ode.json\""), out);
		console("look 268.5 -59.5 2.5", "use", "look 266.5 -59.5 2.5", "use");
	}

	@Test
	void dancePadPlaysItsChartToThePlayerSteppingOnItAndStopsWhenTheyStepOff() {
		standAt(272.5, -60, 0.5);
		console(hold("decocraft:dance_pad", 1), "look 272.5 -60 2.5", "use", "look 272.5 -59 5");
		String out = console("hold forward 12", "block 272 -60 2");
		assertTrue(out.contains("Sound decocraft:dance_disco at 272.50 -59.00 2.50"), out);
		assertTrue(out.contains("dance_song:\"disco\""), out);
		out = console("hold back 12", "block 272 -60 2");
		assertFalse(out.contains("dance_song"), out);
	}

	@Test
	void gramophonePlaysADiscPutInAndEjectsItToASneakingUseAndAParrotBesideItDancesMeanwhile() {
		standAt(278.5, -60, 0.5);
		String out = console(hold("decocraft:gramophone", 1), "look 278.5 -60 2.5", "use", "/summon parrot 279.5 -60 2.5",
			hold("minecraft:music_disc_cat", 1), "look 278.5 -59.8 2.5", "use", "tick 3", "block 278 -60 2", "look 279.5 -59.5 2.5");
		assertTrue(out.contains("278, -60, 2: Block{decocraft:gramophone}[facing=north,has_record=true]\n  RecordPlayerTileEntity {anim:\"playing\""), out);
		assertTrue(out.contains("disc:{id:\"minecraft:music_disc_cat\"}"), out);
		// The song's sound and the parrot's party come from the record start the client is sent.
		assertTrue(out.contains("Sound minecraft:music_disc.cat at 278.50 -59.50 2.50"), out);
		assertTrue(out.endsWith("facing 0.0, dancing, hit at 279.37 -59.36 2.25\n"), out);
		out = console("sneak on", "look 278.5 -59.8 2.5", "use", "sneak off", "tick 3", "block 278 -60 2", "look 279.5 -59.5 2.5");
		assertTrue(out.contains("278, -60, 2: Block{decocraft:gramophone}[facing=north,has_record=false]\n  RecordPlayerTileEntity {anim:\"idle\""), out);
		assertTrue(out.endsWith("facing 0.0, hit at 279.37 -59.36 2.25\n"), out);
	}

	@Test
	void aSongKeyThatNamesNoSongIsStoppedAtTheNextTick() {
		JsonContainer.Music cfg = new JsonContainer.Music();
		JsonContainer.Action action = new JsonContainer.Action();
		action.song = "no_such_song.json";
		MusicPlayer player = new MusicPlayer();
		assertTrue(player.act(action, cfg, level(), new BlockPos(290, -60, 2), null));
		assertTrue(player.serverTick(cfg, level(), new BlockPos(290, -60, 2)));
		assertNull(player.song());
	}

	@Test
	void sheetReadsTempoChordsRestsHoldsAndPedal() {
		Song song = SheetReader.read("test", JsonParser.parseString(
			"{\"bpm\": 60, \"pedal\": \"0-2\", \"right\": \"c4+e4:2 | r g4:1:3@0.5\", \"left\": \"60\"}").getAsJsonObject());
		assertEquals(4, song.notes.length);
		// At 60 bpm a beat is a second: the chord at 0 for two beats, the left hand's c4 for one, the rest a beat, then
		// g4 at 3 s held 3 beats; each sounds 0.03 s less.
		assertEquals("0.0 1.97 60 RIGHT|0.0 1.97 64 RIGHT|0.0 0.97 60 LEFT|3.0 2.97 67 RIGHT", notes(song));
		assertEquals(0.5f, song.notes[3].velocity());
		assertArrayEquals(new float[] { 0, 2 }, song.pedal);
	}

	private static String notes(Song song) {
		StringBuilder out = new StringBuilder();
		for (Song.Note note : song.notes) {
			out.append(out.isEmpty() ? "" : "|").append(Math.round(note.start() * 100) / 100f).append(' ')
				.append(Math.round(note.length() * 100) / 100f).append(' ').append(note.midi()).append(' ')
				.append(note.hand() == Song.LEFT ? "LEFT" : note.hand() == Song.RIGHT ? "RIGHT" : "FOOT");
		}
		return out.toString();
	}

	@Test
	void midiReadsNotesInTimeAndRejectsWhatIsNoMidi() throws IOException {
		// Format 0, one track, 96 ticks a quarter at the default 120 bpm: c4 for a quarter, then e4 for two.
		byte[] track = { 0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0, 0, (byte) 0x90, 64, 127, (byte) 0x81, 0x40, (byte) 0x80, 64, 0,
			0, (byte) 0xFF, 0x2F, 0 };
		byte[] file = new byte[14 + 8 + track.length];
		System.arraycopy(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length }, 0, file, 0, 22);
		System.arraycopy(track, 0, file, 22, track.length);
		Song song = MidiReader.read("test", new ByteArrayInputStream(file));
		assertEquals(2, song.notes.length);
		assertEquals(0f, song.notes[0].start(), 1e-4);
		assertEquals(60, song.notes[0].midi());
		assertEquals(0.5f, song.notes[1].start(), 1e-4);
		assertEquals(1f, song.notes[1].length(), 1e-4);
		assertEquals(1f, song.notes[1].velocity(), 1e-4);
		assertThrowsIo(new byte[] { 'R', 'I', 'F', 'F' });
	}

	private static void assertThrowsIo(byte[] data) {
		try {
			MidiReader.read("bad", new ByteArrayInputStream(data));
		} catch (IOException expected) {
			return;
		}
		throw new AssertionError("read what is no MIDI file");
	}

	@Test
	void danceChartGivesSidedPadsTheirFootAlternatesTheRestAndSplitsJumps() {
		DancePlayer.Chart chart = DancePlayer.chart("disco");
		assertEquals("dance_disco", chart.sound);
		// L R U D, then the jump L+R at 3 s, then U D.
		assertArrayEquals(new String[] { "L", "R", "U", "D", "L", "R", "U", "D" }, chart.pads);
		assertArrayEquals(new int[] { 0, 1, 0, 1, 0, 1, 0, 1 }, chart.feet);
		assertNull(DancePlayer.chart("no_such_chart"));
	}
}
