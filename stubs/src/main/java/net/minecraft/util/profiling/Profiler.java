// Stand-in of the host (Minecraft): the profiler of the calling thread: the inactive one, unless one is in use (Profiler.use).
package net.minecraft.util.profiling;

public final class Profiler {
    private static final ThreadLocal<ProfilerFiller> ACTIVE = new ThreadLocal<>();

    private Profiler() {
    }

    /** The calling thread's profiler. */
    public static ProfilerFiller get() {
        ProfilerFiller profiler = ACTIVE.get();
        return profiler == null ? InactiveProfiler.INSTANCE : profiler;
    }

    /** Makes the profiler the calling thread's until the scope closes. */
    public static Scope use(ProfilerFiller profiler) {
        ACTIVE.set(profiler);
        return ACTIVE::remove;
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }
}
