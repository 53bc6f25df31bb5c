/*
 * Keeps a process-wide map from a model key to a flat array of hit box coordinates, so that boxes
 * derived once are not derived again. load fills the map from the shipped resource and then from
 * the local file. get turns a stored array back into a list of AABB, put stores a newly derived
 * list, and save writes the whole map back to the local file. Every file starts with the format
 * number and a hash of the deriving classes, so a file whose header differs from the running code
 * adds nothing.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32C;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.FMLPaths;

public final class HitBoxCache {
    private HitBoxCache() {
    }

    // Derived hit boxes are cached. The shipped cache is read from the assets, locally derived entries are
    // kept in decocraft/cache under the game directory, and a cache made against other code (or another
    // format) is ignored. A cache that cannot be read or written is only logged; loading goes on.

    private static final int FORMAT = 1;
    private static final String SHIPPED = "/assets/decocraft/cache/hitboxes.bin";

    // model key -> the model's hit boxes, six values each: min x y z, max x y z
    private static final Map<String, double[]> ENTRIES = new ConcurrentHashMap<>();
    /**
     * Set at the start of load, before any reading, so a load that fails is never repeated.
     */
    private static volatile boolean loaded;
    /**
     * Only put sets it, and only when a key is new; save clears it before writing.
     */
    private static volatile boolean changed;
    /**
     * Computed by load; read compares each file's header with it, and save writes it into the new
     * file.
     */
    private static long codeHash;

    private static final AtomicInteger HITS = new AtomicInteger();
    private static final AtomicInteger MISSES = new AtomicInteger();

    // the counts since the last call, and a new count begins
    public static String summary() {
        // getAndSet reads and zeroes each counter in one step, so a get counted between two
        // summaries lands in exactly one of them.
        return HITS.getAndSet(0) + " kept, " + MISSES.getAndSet(0) + " made";
    }

    // derived from the bytes of the classes that turn a model into hit boxes; any change to them changes the
    // hash and the cache made against the old code is ignored
    private static long codeHash() {
        CRC32C crc = new CRC32C();
        // A class whose file cannot be found or read is skipped, so the hash covers only the bytes
        // that were actually read.
        for (Class<?> c : new Class<?>[] {BBHitBox.class, BBConnectCondition.class, BBModelLoader.class, BBModelParts.class, DecoPickShape.class}) {
            try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
                if (in != null) {
                    crc.update(in.readAllBytes());
                }
            } catch (IOException ignored) {
            }
        }
        return crc.getValue();
    }

    private static Path file() {
        return FMLPaths.GAMEDIR.get().resolve("decocraft").resolve("cache").resolve("hitboxes.bin");
    }

    // reads the shipped cache, then the local one; only the first call does anything
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        codeHash = codeHash();
        int shipped = 0;
        int kept = 0;
        // The shipped cache is read first and read keeps the first value for a key, so a shipped
        // entry wins over a local one with the same key.
        try (InputStream in = HitBoxCache.class.getResourceAsStream(SHIPPED)) {
            if (in != null) {
                shipped = read(in);
            }
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.warn("Decocraft hitboxes: the shipped cache could not be read: {}", e.toString());
        }
        Path file = file();
        // A missing local file is not logged; an unreadable one is logged, and the next save
        // overwrites it.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                kept = read(in);
            } catch (IOException | RuntimeException e) {
                Decocraft.LOGGER.warn("Decocraft hitboxes: the cache {} could not be read, it is made again: {}", file, e.toString());
            }
        }
        if (shipped + kept > 0) {
            Decocraft.LOGGER.info("Decocraft hitboxes: {} shipped and {} kept entries read", shipped, kept);
        }
    }

    // one cache file in; entries already held are kept, and a cache made against other code or another format
    // is skipped entirely
    private static int read(InputStream raw) throws IOException {
        // Layout, all inside one deflate stream: the format int, the code hash long and the entry
        // count int, then for each entry a modified-UTF-8 key, a value count int and that many
        // doubles.
        DataInputStream in = new DataInputStream(new InflaterInputStream(raw));
        // The hash is read only when the format matches, because || stops at the first mismatch;
        // either mismatch returns 0 and adds nothing.
        if (in.readInt() != FORMAT || in.readLong() != codeHash) {
            return 0;
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            double[] boxes = new double[in.readInt()];
            for (int j = 0; j < boxes.length; j++) {
                boxes[j] = in.readDouble();
            }
            // Entries added before a read error stay in the map; the exception passes to load,
            // which logs it.
            ENTRIES.putIfAbsent(key, boxes);
        }
        // This counts every entry in the file, including those skipped because the key was already
        // held.
        return count;
    }

    // writes the cache if anything was added since it was read; writes a temp file and moves it, so an exit
    // in the middle of writing never leaves a half-written cache
    public static void save() {
        if (!changed) {
            return;
        }
        // Cleared before writing; only a later put of a new key sets it again.
        changed = false;
        Path file = file();
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling("hitboxes.bin.tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(temp))))) {
                out.writeInt(FORMAT);
                out.writeLong(codeHash);
                // Writes from a snapshot of the concurrent map, so the count written always
                // matches the number of entries that follow, even if put runs meanwhile.
                List<Map.Entry<String, double[]>> entries = new ArrayList<>(ENTRIES.entrySet());
                out.writeInt(entries.size());
                for (Map.Entry<String, double[]> e : entries) {
                    out.writeUTF(e.getKey());
                    out.writeInt(e.getValue().length);
                    for (double v : e.getValue()) {
                        out.writeDouble(v);
                    }
                }
            }
            // If the file system cannot move atomically, Files.move throws and the failure is
            // logged like any other write error.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.warn("Decocraft hitboxes: the cache {} could not be written: {}", file, e.toString());
        }
    }

    // the model's source hash plus the request; null (the model has no source hash) opts out of caching
    public static String key(BBModel model, String request) {
        // Example: source hash 255 and request "up" give the key "ff|up".
        return model.sourceHash == 0L ? null : Long.toHexString(model.sourceHash) + "|" + request;
    }

    // the cached boxes for the key, or null; reads the cache first if that has not happened yet
    public static List<AABB> get(String key) {
        if (key == null) {
            return null;
        }
        // load is synchronized and returns at once after its first call, so this check only saves
        // taking the lock.
        if (!loaded) {
            load();
        }
        double[] v = ENTRIES.get(key);
        if (v == null) {
            MISSES.incrementAndGet();
            return null;
        }
        HITS.incrementAndGet();
        List<AABB> boxes = new ArrayList<>(v.length / 6);
        // Six values make one box, so a length of 12 gives two boxes; trailing values short of a
        // full six are skipped.
        for (int i = 0; i + 5 < v.length; i += 6) {
            boxes.add(new AABB(v[i], v[i + 1], v[i + 2], v[i + 3], v[i + 4], v[i + 5]));
        }
        return boxes;
    }

    public static void put(String key, List<AABB> boxes) {
        if (key == null) {
            return;
        }
        // Flattened in the same min-then-max order that get reads back.
        double[] v = new double[boxes.size() * 6];
        int i = 0;
        for (AABB b : boxes) {
            v[i++] = b.minX;
            v[i++] = b.minY;
            v[i++] = b.minZ;
            v[i++] = b.maxX;
            v[i++] = b.maxY;
            v[i++] = b.maxZ;
        }
        // Replacing an existing key's boxes does not set changed, so only new keys make save
        // write.
        if (ENTRIES.put(key, v) == null) {
            changed = true;
        }
    }

}
