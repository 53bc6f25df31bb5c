/*
 * Runs DecoPageBaker two ways: in-process through main with System.out captured, and as a separate
 * JVM whose exit code and merged output are returned together. PNG fixtures of one solid colour
 * are written to temporary folders, baked into a pages file, then read back with --check. Further
 * cases check that an empty folder, a truncated pages file or a PNG given as pages yield the
 * baker's own message and exit code 1, and that read returns null for a file headed by another
 * FORMAT.
 */
package com.lanvorio.decocraft.common.pages;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DecoPageBakerTest {

	/** What main prints for the arguments, as the README's command runs it. */
	private static String main(String... args) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream standard = System.out;
		// Autoflush makes each println land in the buffer; the finally restores the real stream
		// even when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			DecoPageBaker.main(args);
		} finally {
			System.setOut(standard);
		}
		return out.toString();
	}

	/** The exit code and what the README's command, run as a program of its own, prints for the arguments. */
	private static String run(String... args) throws IOException, InterruptedException {
		// The same java binary and class path as the test JVM, so DecoPageBaker runs as its own
		// program with its own exit code.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			System.getProperty("java.class.path"), DecoPageBaker.class.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe; stderr is
		// merged in by redirectErrorStream.
		String out = new String(process.getInputStream().readAllBytes());
		// The exit code leads, so startsWith("1 ...") asserts both the code and the message.
		return process.waitFor() + " " + out;
	}

	private static void png(Path file, int width, int height, int argb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) image.setRGB(x, y, argb);
		}
		ImageIO.write(image, "png", file.toFile());
	}

	@Test
	void bakesAFolderOfTexturesAndChecksThePagesBack(@TempDir Path dir) throws IOException {
		Path textures = Files.createDirectories(dir.resolve("textures/block"));
		png(textures.resolve("oak.png"), 16, 16, 0xFF8F7748);
		png(textures.resolve("glass.png"), 8, 24, 0x80C0E0FF);
		String pages = dir.resolve("textures/pages.bin").toString();
		// 16×16 plus 8×24 is 448 texels, which prints as 0.0M.
		assertTrue(main(textures.toString(), pages, "64", "2").startsWith("2 textures (0.0M texels) -> 1 pages of 64, 0 left out"));
		String check = main("--check", pages, textures.toString());
		assertTrue(check.startsWith("read 1 pages, 2 textures in ") && check.endsWith("ms; 0 textures differ\n"), check);
	}

	/** Tried as a new user would: an empty folder bakes nothing, a cut short file and a PNG are no pages files to check. */
	@Test
	void emptyFolderAndDamagedFilesGetTheBakersOwnErrors(@TempDir Path dir) throws IOException, InterruptedException {
		Path empty = Files.createDirectories(dir.resolve("empty"));
		Path pages = dir.resolve("pages.bin");
		assertTrue(run(empty.toString(), pages.toString()).startsWith("1 " + empty + " holds no textures to bake\n"));
		// A failed bake leaves no pages file behind.
		assertFalse(Files.exists(pages));
		Path textures = Files.createDirectories(dir.resolve("textures"));
		png(textures.resolve("oak.png"), 16, 16, 0xFF8F7748);
		main(textures.toString(), pages.toString(), "64", "2");
		// The first 20 bytes of a valid pages file stand in for one cut short.
		Path cut = Files.write(dir.resolve("cut.bin"), Arrays.copyOf(Files.readAllBytes(pages), 20));
		for (Path damaged : List.of(cut, textures.resolve("oak.png"))) {
			String out = run("--check", damaged.toString(), textures.toString());
			assertTrue(out.startsWith("1 " + damaged + " is damaged or not a pages file: ") && !out.contains("Exception"), out);
		}
	}

	/** A file of another format reads as none. */
	@Test
	void aPagesFileOfAnotherFormatReadsAsNone(@TempDir Path dir) throws IOException {
		Path other = dir.resolve("other.bin");
		// The header is deflate-compressed; its FORMAT is one below the current one, followed by
		// 4, with the rest of the 20 bytes zero.
		try (OutputStream out = new DeflaterOutputStream(Files.newOutputStream(other))) {
			out.write(ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(DecoPageBaker.FORMAT - 1).putInt(4).array());
		}
		assertNull(DecoPageBaker.read(other));
	}
}
