// Stand-in of the host (Minecraft): a profiler that keeps the path of pushed sections and, for each section, its counters in the order they were first counted. It keeps no times.
package net.minecraft.util.profiling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActiveProfiler implements ProfilerFiller {
    private final List<String> path = new ArrayList<>();
    private final Map<String, Map<String, Integer>> counters = new LinkedHashMap<>();

    @Override
    public void push(String name) {
        path.add(name);
    }

    @Override
    public void pop() {
        if (path.isEmpty()) {
            throw new IllegalStateException("Tried to pop one too many times! Mismatched push() and pop()?");
        }
        path.remove(path.size() - 1);
    }

    /** The current section's path, its names joined by '/'. */
    public String getPath() {
        return String.join("/", path);
    }

    @Override
    public void incrementCounter(String name, int amount) {
        counters.computeIfAbsent(getPath(), p -> new LinkedHashMap<>()).merge(name, amount, Integer::sum);
    }

    /** Each section that counted something, by path, with its counters. */
    public Map<String, Map<String, Integer>> getCounters() {
        return counters;
    }
}
