// Stand-in of the host (Minecraft): the profiler of the calling thread; the inactive one, as no profiler runs here.
package net.minecraft.util.profiling;

public final class Profiler {
    private Profiler() {
    }

    /** The calling thread's profiler. */
    public static ProfilerFiller get() {
        return InactiveProfiler.INSTANCE;
    }
}
