// Stand-in of the host (Minecraft): where timed sections of the game's work are pushed and popped.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
