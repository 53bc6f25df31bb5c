/*
 * Samples the render thread's Java stack from a separate daemon thread to explain frames that run
 * long. The render thread calls frame() at the start of each frame. The first call records that
 * thread and starts the watcher, and every call publishes a new start time through a volatile
 * field. The watcher polls every 3 ms and starts sampling once the current frame has run past the
 * watch threshold. When the published start time changes, it treats the watched frame as finished,
 * reports it if it was long enough, and resets its tallies, which only the watcher thread touches.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Decocraft;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A daemon that samples the render thread's Java stack while a frame runs long.
 * {@link #frame} marks each frame's start; when a frame ends up longer than {@link #STALL_NS},
 * the most common stacks seen during it are logged together with the garbage collection time.
 * Only active while {@link DecoGpuTimer#ENABLED} is set.
 */
public final class DecoStallWatch {

    /** a frame must be running this long before sampling starts */
    private static final long WATCH_NS = 20_000_000L;
    /** only frames at least this long in total get reported */
    private static final long STALL_NS = 50_000_000L;
    /** java frames per stack-report key, and per printed stack */
    private static final int KEY_FRAMES = 8;
    private static final int PRINT_FRAMES = 22;

    /**
     * Written by the render thread and read by the watcher; volatile so the watcher sees a new
     * frame start on its next poll.
     */
    private static volatile long frameStart = System.nanoTime();
    /**
     * Fixed by the first frame() call; even if two threads race past the null check, start()
     * re-checks watcher under its lock, so at most one watcher thread is ever created.
     */
    private static volatile Thread renderThread;
    private static Thread watcher;

    private DecoStallWatch() {
    }

    /**
     * The thread making the first call becomes the one that is sampled, so this must be called
     * from the render thread.
     */
    public static void frame() {
        if (DecoStallWatch.renderThread == null) {
            DecoStallWatch.renderThread = Thread.currentThread();
            DecoStallWatch.start();
        }
        DecoStallWatch.frameStart = System.nanoTime();
    }

    /**
     * The watcher is a daemon so it never keeps the JVM alive, and has maximum priority so its 3
     * ms polls are more likely to run while the render thread is busy.
     */
    private static synchronized void start() {
        if (DecoStallWatch.watcher != null) {
            return;
        }
        DecoStallWatch.watcher = new Thread(DecoStallWatch::run, "Decocraft stall watch");
        DecoStallWatch.watcher.setDaemon(true);
        DecoStallWatch.watcher.setPriority(Thread.MAX_PRIORITY);
        DecoStallWatch.watcher.start();
    }

    /**
     * Sums the accumulated collection time of all collectors, clamping the -1 reported for an
     * undefined time to 0; only the difference between two calls is used.
     */
    private static long gcMillis() {
        long t = 0L;
        for (final GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
            t += Math.max(0L, b.getCollectionTime());
        }
        return t;
    }

    private static void run() {
        final Map<String, Integer> counts = new HashMap<>();
        final Map<String, StackTraceElement[]> examples = new HashMap<>();
        // Start time of the frame being sampled, or -1 while no frame is being watched.
        long watching = -1;
        long gcAt = 0L;
        int samples = 0;
        while (true) {
            try {
                Thread.sleep(3);
            } catch (final InterruptedException e) {
                return;
            }
            if (!DecoGpuTimer.ENABLED || DecoStallWatch.renderThread == null) {
                watching = -1;
                counts.clear();
                examples.clear();
                samples = 0;
                continue;
            }
            final long start = DecoStallWatch.frameStart;
            // A start time that differs from the watched one means that frame ended; its length is
            // the gap between the two starts, e.g. a watched start at 0 and a new start at
            // 65,000,000 ns give 65 ms, above the 50 ms limit, so it is reported.
            if (watching != -1 && start != watching) {
                // the previous frame just ended
                final long ns = start - watching;
                if (ns > STALL_NS) {
                    DecoStallWatch.report(ns, DecoStallWatch.gcMillis() - gcAt, samples, counts, examples);
                }
                watching = -1;
                counts.clear();
                examples.clear();
                samples = 0;
            }
            // Sampling begins only once a frame has run 20 ms, and the GC total is taken at that
            // point, so the reported GC time covers only the rest of the frame.
            if (watching == -1 && System.nanoTime() - start > WATCH_NS) {
                watching = start;
                gcAt = DecoStallWatch.gcMillis();
            }
            if (watching != -1) {
                // Samples whose top 8 frames match are counted together under one key, and the
                // first full stack seen for that key is kept for printing.
                final StackTraceElement[] st = DecoStallWatch.renderThread.getStackTrace();
                final StringBuilder key = new StringBuilder();
                for (int i = 0; i < Math.min(KEY_FRAMES, st.length); i++) {
                    key.append(st[i]).append(" <- ");
                }
                final String k = key.toString();
                counts.merge(k, 1, Integer::sum);
                examples.putIfAbsent(k, st);
                samples++;
            }
        }
    }

    private static void report(final long ns, final long gcMs, final int samples, final Map<String, Integer> counts,
            final Map<String, StackTraceElement[]> examples) {
        final List<Map.Entry<String, Integer>> top = new ArrayList<>(counts.entrySet());
        // Sorts the keys by sample count, highest first; only the two most frequent stacks are
        // printed, each cut to 22 frames.
        top.sort((a, b) -> b.getValue() - a.getValue());
        final StringBuilder out = new StringBuilder();
        out.append(String.format("STALL: a %.0f ms frame (garbage collection %d ms of it, %d samples)", ns / 1e6, gcMs,
                samples));
        for (int t = 0; t < Math.min(2, top.size()); t++) {
            out.append(String.format("%n  stack %d, in %d of %d samples:", t + 1, top.get(t).getValue(), samples));
            final StackTraceElement[] st = examples.get(top.get(t).getKey());
            for (int i = 0; i < Math.min(PRINT_FRAMES, st.length); i++) {
                out.append("\n      at ").append(st[i]);
            }
        }
        Decocraft.LOGGER.info(out.toString());
    }
}
