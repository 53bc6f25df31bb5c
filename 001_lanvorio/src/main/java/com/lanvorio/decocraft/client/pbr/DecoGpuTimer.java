/*
 * Times named GPU render passes with timestamp queries and logs per-pass averages and spike
 * frames. A begin and end call bracket a pass with two timestamps, and present closes the frame
 * with a third stamp and queues it. Queued frames are read back oldest first, only once the
 * present stamp's result is available, so the render thread does not block on the GPU. Query names
 * return to a pool after readback, and totals accumulate until log prints and resets them.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Decocraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL33C;

/**
 * GPU timing of named render passes with timestamp queries. Measures the GPU clock and
 * logs a summary every {@link #LOG_EVERY} frames, plus a breakdown of any spike frame.
 *
 * Everything here runs on the render thread, so the queries are plain ints and plain
 * collections. Only one pass is open at a time; a second begin replaces the open one.
 */
public final class DecoGpuTimer {

    public static volatile boolean ENABLED = Boolean.getBoolean("decocraft.gputimer");

    /** A frame that costs more than this on the GPU clock is a spike worth naming. */
    private static final long SPIKE_NS = 25_000_000L;
    /**
     * Wall-clock milliseconds of the last spike report, so at most one spike is logged per second.
     */
    private static long lastSpikeLog;

    private static final int LOG_EVERY = 300;

    private record Pass(String label, int start, int end) {}

    private record Frame(List<Pass> passes, int present) {}

    private static final ArrayDeque<Integer> POOL = new ArrayDeque<>();
    private static final ArrayDeque<Frame> PENDING = new ArrayDeque<>();
    private static List<Pass> current = new ArrayList<>();
    private static String openLabel;
    /**
     * A value of -1 means no pass is open; end then does nothing.
     */
    private static int openQuery = -1;

    /**
     * Index 0 sums nanoseconds per label and index 1 counts how many passes had that label.
     */
    private static final Map<String, double[]> TOTALS = new HashMap<>(); // ns, n
    /**
     * Stays -1 until the first frame is read back, so that frame adds no gap to the averages.
     */
    private static long lastPresent = -1;
    private static double frameNs;
    private static int frames;

    private DecoGpuTimer() {}

    /**
     * Reuses a pooled query name before asking GL for a new one.
     */
    private static int query() {
        Integer q = POOL.poll();
        return q != null ? q : GL15C.glGenQueries();
    }

    private static int stamp() {
        int q = query();
        GL33C.glQueryCounter(q, GL33C.GL_TIMESTAMP);
        return q;
    }

    public static void begin(Supplier<String> label) {
        if (!ENABLED) return;
        // Digits collapse to '#', so labels such as "chunk 12" and "chunk 7" share one row, "chunk
        // #".
        openLabel = label.get().replaceAll("[0-9]+", "#");
        if (openQuery >= 0) POOL.add(openQuery);
        openQuery = stamp();
    }

    public static void end() {
        if (!ENABLED || openQuery < 0) return;
        current.add(new Pass(openLabel, openQuery, stamp()));
        openQuery = -1;
    }

    public static void present() {
        if (!ENABLED) return;
        DecoStallWatch.frame();
        // The frame keeps this list object, so a fresh list is needed rather than clearing this
        // one.
        PENDING.add(new Frame(current, stamp()));
        current = new ArrayList<>();

        // Read back every finished frame; the queries go back to the pool afterwards.
        while (!PENDING.isEmpty()) {
            Frame f = PENDING.peek();
            // Stops at the first frame whose present stamp is not ready, keeping frames in order
            // for the gap between present stamps.
            if (GL15C.glGetQueryObjecti(f.present(), GL15C.GL_QUERY_RESULT_AVAILABLE) == 0) break;
            PENDING.poll();

            List<Map.Entry<String, Long>> spent = new ArrayList<>();
            for (Pass p : f.passes()) {
                // Pass duration in nanoseconds is the end timestamp minus the start timestamp.
                long ns = GL33C.glGetQueryObjecti64(p.end(), GL15C.GL_QUERY_RESULT)
                    - GL33C.glGetQueryObjecti64(p.start(), GL15C.GL_QUERY_RESULT);
                spent.add(Map.entry(p.label(), ns));
                double[] t = TOTALS.computeIfAbsent(p.label(), k -> new double[2]);
                t[0] += ns;
                t[1]++;
                POOL.add(p.start());
                POOL.add(p.end());
            }
            long at = GL33C.glGetQueryObjecti64(f.present(), GL15C.GL_QUERY_RESULT);
            // The gap between two present stamps is the frame's GPU-clock length; for example, 40
            // ms exceeds the 25 ms threshold.
            if (lastPresent >= 0 && at - lastPresent > SPIKE_NS
                && System.currentTimeMillis() - lastSpikeLog > 1000) {
                lastSpikeLog = System.currentTimeMillis();
                Map<String, Long> byLabel = new HashMap<>();
                // One label can occur several times in a frame, so its times are summed.
                for (var e : spent) byLabel.merge(e.getKey(), e.getValue(), Long::sum);
                List<Map.Entry<String, Long>> top = new ArrayList<>(byLabel.entrySet());
                top.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
                long busy = 0;
                // Busy is the sum of all pass times; the rest of the gap is time outside the timed
                // passes.
                for (var e : spent) busy += e.getValue();
                StringBuilder line = new StringBuilder(String.format("  (GPU busy %.1f ms of it; the rest it waited on the game)", busy / 1e6));
                for (int i = 0; i < Math.min(6, top.size()); i++)
                    line.append(String.format("  %s %.1f ms", top.get(i).getKey(), top.get(i).getValue() / 1e6));
                Decocraft.LOGGER.info("GPU SPIKE: a {} ms frame on the GPU clock:{}", String.format("%.1f", (at - lastPresent) / 1e6), line);
            }
            if (lastPresent >= 0) {
                frameNs += at - lastPresent;
                frames++;
            }
            lastPresent = at;
            POOL.add(f.present());
            // Logs once 300 frame gaps have been counted.
            if (frames >= LOG_EVERY) log();
        }
    }

    private static void log() {
        List<Map.Entry<String, double[]>> rows = new ArrayList<>(TOTALS.entrySet());
        rows.sort((a, b) -> Double.compare(b.getValue()[0], a.getValue()[0]));
        double sum = 0;
        for (var r : rows) sum += r.getValue()[0];

        // With frameNs at 5e9 over 300 frames, this prints 16.67 ms a frame and 60 fps.
        Decocraft.LOGGER.info("GPU TIMER: {} frames, {} ms a frame on the GPU clock ({} fps), passes {} ms a frame",
            frames, String.format("%.2f", frameNs / frames / 1e6), String.format("%.0f", 1e9 * frames / frameNs),
            String.format("%.2f", sum / frames / 1e6));
        for (int i = 0; i < Math.min(18, rows.size()); i++) {
            double[] t = rows.get(i).getValue();
            Decocraft.LOGGER.info("GPU TIMER: {} ms  x{}  {}",
                String.format("%6.3f", t[0] / frames / 1e6), String.format("%.1f", t[1] / frames), rows.get(i).getKey());
        }
        // lastPresent is left alone, so the next gap continues from the last read frame.
        TOTALS.clear();
        frameNs = 0;
        frames = 0;
    }
}
