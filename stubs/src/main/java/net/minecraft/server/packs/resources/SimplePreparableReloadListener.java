// Stand-in of the host (Minecraft): a reload listener in two steps: prepare reads what it needs from the resources,
// apply takes it into use.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final void reload(ResourceManager resourceManager) {
        ProfilerFiller profiler = Profiler.get();
        T prepared = prepare(resourceManager, profiler);
        apply(prepared, resourceManager, profiler);
    }

    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);
}
