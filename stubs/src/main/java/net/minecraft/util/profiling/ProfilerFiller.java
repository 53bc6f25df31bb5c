// Stand-in of the host (Minecraft): where timed sections of the game's work are pushed and popped, and counted events are added up.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();

    default void popPush(String name) {
        pop();
        push(name);
    }

    /** Adds to the named counter of the current section. */
    void incrementCounter(String name, int amount);
}
