/*
 * bakes a folder of PNG textures into big square RGBA pages and stores them in a compact
 * pages.bin, then reads that file back. main lists and filters the textures into Sprite records,
 * bake shelf-packs them onto pages, and write stores the header, the sprite index and each page's
 * base level as deflated per-row deltas. stream undoes the deltas page by page for a visitor, and
 * read gathers those pages into a Pages value. Only level 0 is stored, so makeMips must run after
 * bake or read before the lower mip levels exist.
 */
package com.lanvorio.decocraft.common.pages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * packs textures into a few big RGBA pages. each sprite keeps its own rectangle on a page, and the index of a
 * pages.bin tells which page and where. pages.bin stores the index and the pages deflated, as per-row deltas.
 */
public final class DecoPageBaker {

    /**
     * pages.bin format version.
     */
    public static final int FORMAT = 2;

    // never pack textures whose names end in these: channel maps stay in their own files
    private static final String[] MAPS = {"_s", "_e", "_n", "_mer", "_mers", "_normal", "_specular", "_heightmap"};

    /** alpha threshold, 0..255 */
    private static final int COVERAGE_CUTOFF = 127;

    private DecoPageBaker() {}

    /** whether a texture goes on a page. channel maps stay in their own files. */
    public static boolean paged(String name) {
        // a plain case-sensitive suffix test on the name without its extension, so stone_n and
        // stone_mer stay out while stone_N is paged.
        for (String m : MAPS) {
            if (name.endsWith(m)) return false;
        }
        return true;
    }

    /**
     * argb holds width*height pixels row by row, in the packed ARGB order of BufferedImage.getRGB.
     */
    public record Sprite(String name, int width, int height, int[] argb) {}

    /** where a sprite sits: its page, the top-left corner x,y on that page and its own width and height. */
    public record Placed(String name, int page, int x, int y, int width, int height) {}

    /**
     * each entry of pages is a chain of mips+1 levels where level k is a square of side size>>k;
     * bake and read fill only level 0, and the rest stay null until makeMips.
     */
    public record Pages(int size, int mips, List<int[][]> pages, Map<String, Placed> placed) {}

    /**
     * shelf-packs the sprites onto pages of size*size, each rounded up to a cell of 2^mips texels. sprites that do
     * not fit a page are left out.
     */
    public static Pages bake(List<Sprite> sprites, int size, int mips) {
        // placement works on cells of 2^mips texels, e.g. mips 4 gives 16, so every sprite starts
        // on a cell boundary and each cell can be halved mips times without mixing two sprites.
        int cell = 1 << mips;
        // tallest first, then widest
        List<Sprite> order = new ArrayList<>(sprites);
        // the keys are negated to sort descending; List.sort is stable, so sprites of equal
        // rounded size keep their input order.
        order.sort(Comparator.<Sprite>comparingInt(s -> -round(s.height(), cell)).thenComparingInt(s -> -round(s.width(), cell)));
        List<int[]> pages = new ArrayList<>();
        Map<String, Placed> placed = new LinkedHashMap<>();
        // page -1 means no page exists yet, which makes both checks below start a fresh shelf and
        // a fresh page for the first sprite.
        int page = -1;
        int shelfY = 0;
        int shelfH = 0;
        int x = 0;
        for (Sprite s : order) {
            int w = round(s.width(), cell);
            int h = round(s.height(), cell);
            // a texture larger than a page is left out
            if (w > size || h > size) continue;
            // the sprite does not fit beside the last one, so a new shelf starts under the tallest
            // sprite of the current shelf.
            if (page < 0 || x + w > size) {
                shelfY += shelfH;
                shelfH = 0;
                x = 0;
            }
            // the shelf would run past the bottom, so a zeroed page is added and packing restarts
            // at its top-left corner.
            if (page < 0 || shelfY + h > size) {
                pages.add(new int[size * size]);
                page = pages.size() - 1;
                shelfY = 0;
                shelfH = 0;
                x = 0;
            }
            int[] dst = pages.get(page);
            // only the real pixels are copied; the padding up to the rounded size stays
            // transparent black, which halve and keepCoverage rely on.
            for (int row = 0; row < s.height(); row++) {
                System.arraycopy(s.argb(), row * s.width(), dst, (shelfY + row) * size + x, s.width());
            }
            // x and y are always multiples of the cell, since x grows by rounded widths and shelfY
            // by rounded heights.
            placed.put(s.name(), new Placed(s.name(), page, x, shelfY, s.width(), s.height()));
            x += w;
            shelfH = Math.max(shelfH, h);
        }
        // each page becomes a chain with mips+1 slots holding only the base level.
        List<int[][]> levels = new ArrayList<>(pages.size());
        for (int[] base : pages) {
            int[][] chain = new int[mips + 1][];
            chain[0] = base;
            levels.add(chain);
        }
        return new Pages(size, mips, levels, placed);
    }

    private static int round(int n, int cell) {
        // rounds up to a multiple of cell, e.g. n=20, cell=16 gives 35/16*16 = 32, and n=0 stays
        // 0.
        return (n + cell - 1) / cell * cell;
    }

    /**
     * half-size, cutout-friendly: only pixels with some alpha vote for the color, so mips do not take on the
     * transparent black of the background.
     */
    public static int[] halve(int[] src, int side) {
        // each output texel averages a 2x2 block; alpha is the mean of all four, color the mean of
        // only the visible ones. Two opaque red texels and two transparent black ones give alpha
        // 510/4 = 127 and red 255, not 127.
        int half = side / 2;
        int[] out = new int[half * half];
        for (int y = 0; y < half; y++) {
            for (int x = 0; x < half; x++) {
                int a = 0, r = 0, g = 0, b = 0, shown = 0, cr = 0, cg = 0, cb = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int c = src[(y * 2 + dy) * side + x * 2 + dx];
                        int ca = c >>> 24;
                        a += ca;
                        cr += (c >> 16) & 0xFF;
                        cg += (c >> 8) & 0xFF;
                        cb += c & 0xFF;
                        if (ca > 0) {
                            r += (c >> 16) & 0xFF;
                            g += (c >> 8) & 0xFF;
                            b += c & 0xFF;
                            shown++;
                        }
                    }
                }
                // when all four are fully transparent, the output keeps alpha 0 and a plain
                // average of their colors.
                out[y * half + x] = shown == 0
                        ? ((cr / 4) << 16) | ((cg / 4) << 8) | (cb / 4)
                        : ((a / 4) << 24) | ((r / shown) << 16) | ((g / shown) << 8) | (b / shown);
            }
        }
        return out;
    }

    public static void makeMips(Pages pages) {
        for (int[][] chain : pages.pages()) {
            for (int level = 1; level <= pages.mips(); level++) {
                // levels that already exist are kept, each new one halving the level above it.
                if (chain[level] == null) {
                    chain[level] = halve(chain[level - 1], pages.size() >> (level - 1));
                }
            }
            // coverage runs only after every level of the chain has been built, since it rescales
            // levels 1..mips against level 0.
            keepCoverage(chain, pages.size(), pages.mips());
        }
    }

    /**
     * for every cell of 2^mips texels whose base alpha is hard-edged and partly covered, scales the alpha of the lower
     * mips so that the share of texels above the cutoff stays what it was in the base level.
     */
    public static void keepCoverage(int[][] levels, int size, int mips) {
        int cell = 1 << mips;
        // a page side that is not a multiple of the cell leaves its last partial row and column of
        // texels out of this pass.
        int cells = size / cell;
        for (int cy = 0; cy < cells; cy++) {
            for (int cx = 0; cx < cells; cx++) {
                int shown = 0;
                int clear = 0;
                boolean soft = false;
                int[] base = levels[0];
                for (int y = 0; y < cell && !soft; y++) {
                    int row = (cy * cell + y) * size + cx * cell;
                    for (int x = 0; x < cell; x++) {
                        int a = base[row + x] >>> 24;
                        // a single texel with alpha between 5 and 250 marks the cell as soft and
                        // ends the scan of it.
                        if (a > 4 && a < 251) { // soft alpha: leave this cell alone
                            soft = true;
                            break;
                        }
                        if (a > COVERAGE_CUTOFF) shown++;
                        else clear++;
                    }
                }
                // only hard-edged cells with both covered and clear texels are rescaled; fully
                // opaque, fully clear or soft cells are left as halve made them.
                if (soft || shown == 0 || clear == 0) continue;
                // e.g. a 16x16 cell with 96 texels above the cutoff has coverage 96/256 = 0.375,
                // and each lower level of that cell is scaled to reach the same share.
                float coverage = (float) shown / (cell * cell);
                for (int level = 1; level <= mips && level < levels.length; level++) {
                    int side = size >> level;
                    int n = cell >> level;
                    if (n < 1) break;
                    scaleCell(levels[level], side, cx * n, cy * n, n, coverage);
                }
            }
        }
    }

    /** multiply the alpha of the n*n cell by what brings its coverage back to `coverage` (bisection). */
    private static void scaleCell(int[] texels, int side, int x0, int y0, int n, float coverage) {
        // keep the best trial rather than the last one
        float lo = 0f;
        // scales are searched between 0 and 4, so the alpha can at most be quadrupled before the
        // clamp to 255.
        float hi = 4f;
        float scale = 1f;
        float best = 1f;
        float bestError = Float.MAX_VALUE;
        // eight bisection steps starting from scale 1; if coverage stays too low the trials run 1,
        // 2.5, 3.25, 3.625, and so on.
        for (int i = 0; i < 8; i++) {
            float now = cellCoverage(texels, side, x0, y0, n, scale);
            float error = Math.abs(now - coverage);
            if (error < bestError) {
                bestError = error;
                best = scale;
            }
            // too little coverage means the alpha must grow, so the lower bound moves up; an exact
            // match stops the search.
            if (now < coverage) lo = scale;
            else if (now > coverage) hi = scale;
            else break;
            scale = (lo + hi) * 0.5f;
        }
        // ties keep the earlier trial, so scale 1 wins unless a later scale is strictly closer.
        if (best == 1f) return; // the unscaled alpha was already the best
        for (int y = y0; y < y0 + n; y++) {
            for (int x = x0; x < x0 + n; x++) {
                int c = texels[y * side + x];
                int a = c >>> 24;
                // alpha is scaled, rounded and clamped to 255 while the color bits are kept as
                // they are.
                int na = Math.min(255, Math.round(a * best));
                texels[y * side + x] = (na << 24) | (c & 0x00FFFFFF);
            }
        }
    }

    private static float cellCoverage(int[] texels, int side, int x0, int y0, int n, float scale) {
        int passed = 0;
        for (int y = y0; y < y0 + n; y++) {
            for (int x = x0; x < x0 + n; x++) {
                if ((texels[y * side + x] >>> 24) * scale > COVERAGE_CUTOFF) passed++;
            }
        }
        // share of the n*n texels whose scaled alpha would pass the cutoff; the texels themselves
        // are not changed here.
        return (float) passed / (n * n);
    }

    public static void write(Pages pages, Path file) throws IOException {
        // a bare file name has no parent, so directories are created only when one is given.
        if (file.getParent() != null) java.nio.file.Files.createDirectories(file.getParent());
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (OutputStream raw = java.nio.file.Files.newOutputStream(file);
                DeflaterOutputStream out = new DeflaterOutputStream(raw, deflater, 65536)) {
            // the 16-byte header holds format, page side, mip count and page count, little-endian
            // to match writeInt.
            ByteBuffer head = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            head.putInt(FORMAT).putInt(pages.size()).putInt(pages.mips()).putInt(pages.pages().size());
            out.write(head.array());
            // the index lists sprite count, then per sprite the UTF-8 name length and bytes, page,
            // x, y, width and height.
            writeInt(out, pages.placed().size());
            for (Placed p : pages.placed().values()) {
                byte[] name = p.name().getBytes(StandardCharsets.UTF_8);
                writeInt(out, name.length);
                out.write(name);
                writeInt(out, p.page());
                writeInt(out, p.x());
                writeInt(out, p.y());
                writeInt(out, p.width());
                writeInt(out, p.height());
            }
            int side = pages.size();
            // only level 0 of each chain is written; the lower levels are rebuilt after reading.
            byte[] row = new byte[side * 4];
            for (int[][] chain : pages.pages()) {
                int[] level = chain[0];
                for (int y = 0; y < side; y++) {
                    // left resets to 0 at each row start, so every row can be decoded on its own.
                    int left = 0;
                    for (int x = 0; x < side; x++) {
                        int c = level[y * side + x];
                        int i = x * 4;
                        // each channel is stored as its difference from the texel to its left,
                        // modulo 256; a row of opaque white becomes 255,255,255,255 then zeros,
                        // which deflate compresses well.
                        row[i] = (byte) ((c >>> 24) - (left >>> 24));
                        row[i + 1] = (byte) (((c >> 16) & 0xFF) - ((left >> 16) & 0xFF));
                        row[i + 2] = (byte) (((c >> 8) & 0xFF) - ((left >> 8) & 0xFF));
                        row[i + 3] = (byte) ((c & 0xFF) - (left & 0xFF));
                        left = c;
                    }
                    out.write(row);
                }
            }
        } finally {
            deflater.end();
        }
    }

    /** the sprite index of a pages.bin. */
    public record Index(int size, int mips, int count, Map<String, Placed> placed) {}

    /** receives each page as it is read, so a caller need not keep the whole file in memory. */
    public interface PageVisitor {
        void page(int page, int[] texels) throws IOException;
    }

    /** reads a file written by {@link #write}; null if it has another format. */
    public static Pages read(Path file) throws IOException {
        try (InputStream raw = java.nio.file.Files.newInputStream(file)) {
            List<int[][]> pages = new ArrayList<>();
            // each page arrives as a fresh array, wrapped as a one-level chain.
            Index index = stream(raw, (page, texels) -> pages.add(new int[][] {texels}));
            if (index == null) return null;
            List<int[][]> full = new ArrayList<>(pages.size());
            for (int[][] c : pages) {
                // the chain gets mips+1 slots like bake's, leaving the lower levels null for
                // makeMips.
                int[][] chain = new int[index.mips() + 1][];
                chain[0] = c[0];
                full.add(chain);
            }
            return new Pages(index.size(), index.mips(), full, index.placed());
        }
    }

    /**
     * reads the header and sprite index of a file written by {@link #write}, then hands each page to the visitor if
     * there is one. returns null for another format.
     */
    public static Index stream(InputStream raw, PageVisitor visitor) throws IOException {
        // the whole file, header included, sits inside one deflate stream, so even the format
        // field has to be inflated first.
        Inflater inflater = new Inflater();
        InflaterInputStream in = new InflaterInputStream(raw, inflater, 65536);
        try {
            int format = readInt(in);
            int size = readInt(in);
            int mips = readInt(in);
            int count = readInt(in);
            // the four header ints are read before the format is checked, so a file too short for them
            // throws instead of returning null.
            if (format != FORMAT) return null;
            int sprites = readInt(in);
            Map<String, Placed> placed = new LinkedHashMap<>();
            for (int i = 0; i < sprites; i++) {
                String name = new String(in.readNBytes(readInt(in)), StandardCharsets.UTF_8);
                placed.put(name, new Placed(name, readInt(in), readInt(in), readInt(in), readInt(in), readInt(in)));
            }
            Index index = new Index(size, mips, count, placed);
            // with no visitor the page data is left unread and only the index is returned.
            if (visitor == null) return index;
            byte[] row = new byte[size * 4];
            for (int p = 0; p < count; p++) {
                // a new array per page lets the visitor keep it after the next page is decoded.
                int[] texels = new int[size * size];
                for (int y = 0; y < size; y++) {
                    if (in.readNBytes(row, 0, row.length) != row.length) throw new IOException("pages file cut short");
                    int a = 0, r = 0, g = 0, b = 0;
                    for (int x = 0; x < size; x++) {
                        int i = x * 4;
                        // a running sum modulo 256 undoes the left-neighbour deltas of write, channel
                        // by channel in A, R, G, B order.
                        a = (a + row[i]) & 0xFF;
                        r = (r + row[i + 1]) & 0xFF;
                        g = (g + row[i + 2]) & 0xFF;
                        b = (b + row[i + 3]) & 0xFF;
                        texels[y * size + x] = (a << 24) | (r << 16) | (g << 8) | b;
                    }
                }
                visitor.page(p, texels);
            }
            return index;
        } finally {
            inflater.end();
        }
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        // lowest byte first, the same order as the ByteBuffer header.
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    private static int readInt(InputStream in) throws IOException {
        byte[] b = in.readNBytes(4);
        // readNBytes returns fewer bytes only at the end of the stream, which here means a
        // truncated file.
        if (b.length != 4) throw new IOException("pages file cut short");
        return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
    }

    /** bakes a folder of textures into a pages file, or with --check compares a pages file against the textures. */
    public static void main(String[] args) throws IOException {
        // bake mode needs input folder and output file; check mode needs the flag plus both paths.
        // Anything less prints usage and exits with status 2.
        if (args.length < 2 || (args[0].equals("--check") && args.length < 3)) {
            System.err.println("usage: DecoPageBaker <textures/block> <out/pages.bin> [size] [mips] [--skip=<names file>]");
            System.err.println("       DecoPageBaker --check <pages.bin> <textures/block>");
            System.err.println("a pack builds its pages with (see the README): java -cp 001_lanvorio/target/classes com.lanvorio.decocraft.common.pages.DecoPageBaker <textures/block> <pages.bin>");
            System.exit(2);
        }
        if (args[0].equals("--check")) {
            long t = System.nanoTime();
            Pages pages;
            try {
                pages = read(Path.of(args[1]));
            } catch (IOException e) {
                // a damaged or cut short file, or one that is no pages file at all, fails to inflate or runs out
                System.err.println(args[1] + " is damaged or not a pages file: " + e.getMessage());
                System.exit(1);
                return;
            }
            if (pages == null) {
                System.err.println(args[1] + " is not a pages file of format " + FORMAT);
                System.exit(1);
            }
            // the reported time covers both reading and building the mip chains, though the
            // comparison below looks only at level 0.
            makeMips(pages);
            long readMs = (System.nanoTime() - t) / 1_000_000;
            int wrong = 0;
            for (Placed p : pages.placed().values()) {
                var img = javax.imageio.ImageIO.read(Path.of(args[2], p.name() + ".png").toFile());
                int[] want = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
                int[] page = pages.pages().get(p.page())[0];
                boolean differs = false;
                for (int y = 0; y < p.height() && !differs; y++) {
                    for (int x = 0; x < p.width(); x++) {
                        // a texture counts as differing at its first texel that does not match its
                        // PNG pixel exactly, alpha included.
                        if (page[(p.y() + y) * pages.size() + p.x() + x] != want[y * p.width() + x]) {
                            differs = true;
                            break;
                        }
                    }
                }
                if (differs) wrong++;
            }
            System.out.printf("read %d pages, %d textures in %d ms; %d textures differ%n",
                    pages.pages().size(), pages.placed().size(), readMs, wrong);
            return;
        }
        Path in = Path.of(args[0]);
        Path out = Path.of(args[1]);
        int size = 2048;
        int mips = 4;
        Set<String> skip = new HashSet<>();
        List<String> numbers = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            if (args[i].startsWith("--skip=")) {
                skip.addAll(java.nio.file.Files.readAllLines(Path.of(args[i].substring("--skip=".length()))));
            } else {
                numbers.add(args[i]);
            }
        }
        if (numbers.size() > 0) size = Integer.parseInt(numbers.get(0));
        if (numbers.size() > 1) mips = Integer.parseInt(numbers.get(1));
        long start = System.nanoTime();
        List<Sprite> sprites = new ArrayList<>();
        try (Stream<Path> files = java.nio.file.Files.list(in)) {
            // sorted file names make the input order, and so the placement of equal-sized sprites,
            // the same on every run.
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String n = f.getFileName().toString();
                String name = n.endsWith(".png") ? n.substring(0, n.length() - 4) : n;
                // skipped are non-PNG files, PNGs with a sibling name.png.mcmeta file, channel
                // maps and names from the skip list.
                if (!n.endsWith(".png") || java.nio.file.Files.exists(f.resolveSibling(n + ".mcmeta"))
                        || !paged(name) || skip.contains(name)) continue;
                var img = javax.imageio.ImageIO.read(f.toFile());
                // ImageIO.read returns null when no reader handles the file, and such files are
                // skipped.
                if (img == null) continue;
                int[] argb = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
                sprites.add(new Sprite(n.substring(0, n.length() - 4), img.getWidth(), img.getHeight(), argb));
            }
        }
        if (sprites.isEmpty()) {
            System.err.println(in + " holds no textures to bake");
            System.exit(1);
        }
        Pages pages = bake(sprites, size, mips);
        write(pages, out);
        long texels = 0;
        for (Sprite s : sprites) texels += (long) s.width() * s.height();
        // the left-out count is the sprites read minus the sprites in the index, i.e. those larger
        // than a page; the time includes writing.
        System.out.printf("%d textures (%.1fM texels) -> %d pages of %d, %d left out, %d ms, %d KB%n",
                sprites.size(), texels / 1e6, pages.pages().size(), size,
                sprites.size() - pages.placed().size(), (System.nanoTime() - start) / 1_000_000,
                java.nio.file.Files.size(out) / 1024);
    }
}
