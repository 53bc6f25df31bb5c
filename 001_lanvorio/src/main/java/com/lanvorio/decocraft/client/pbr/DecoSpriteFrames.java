/*
 * Tracks which animation frame each sprite is on. register() ties an animation state to a tracker
 * stored under both the state and the sprite name. onTick() updates the tracker and queues the
 * name when the frame changes, frame() reads it by name, and drainDirty() hands out the queued
 * names. Ticks and readers can run on different threads, so the frame field is volatile, both maps
 * are thread-safe and the queue is guarded by the class lock.
 */
package com.lanvorio.decocraft.client.pbr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;

/**
 * The animation frame each sprite is showing right now.
 *
 * <p>It is driven by the animation ticks rather than a poll: each tracked sprite reports
 * when its frame changes. Reading one is then a map lookup.
 */
public final class DecoSpriteFrames {
    private DecoSpriteFrames() {}

    private static final class Frame {
        final Identifier sprite;
        volatile int frame;

        Frame(Identifier sprite) {
            this.sprite = sprite;
        }
    }

    /** One tracker per live animation state, and the frame each one last showed. */
    private static final Map<SpriteContents.AnimationState, Frame> STATES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Keyed by sprite name; registering the same name again points it at the newer tracker.
     */
    private static final Map<Identifier, Frame> FRAMES = new ConcurrentHashMap<>();

    /** Sprites whose frame changed since the last drain. */
    private static List<Identifier> dirty = new ArrayList<>();

    private static List<Identifier> drained = new ArrayList<>();

    public static void register(SpriteContents.AnimationState state, SpriteContents contents) {
        Frame frame = new Frame(contents.name());
        // STATES holds the state weakly, so its entry goes once the state itself is no longer
        // referenced.
        STATES.put(state, frame);
        FRAMES.put(contents.name(), frame);
    }

    /** Called by the animation tick. Only a change of frame costs anything. */
    public static void onTick(SpriteContents.AnimationState state, int frame) {
        Frame tracked = STATES.get(state);
        if (tracked == null || tracked.frame == frame) {
            return;
        }
        tracked.frame = frame;
        // Points the name at whichever tracker last changed, so with two states for one sprite,
        // frame() reports the latest change.
        FRAMES.put(tracked.sprite, tracked);
        synchronized (DecoSpriteFrames.class) {
            // A sprite that changes several times between drains is queued once per change.
            dirty.add(tracked.sprite);
        }
    }

    /** The frame a sprite is showing, or 0 if it is not tracked. */
    public static int frame(Identifier sprite) {
        Frame f = FRAMES.get(sprite);
        return f == null ? 0 : f.frame;
    }

    /** Sprites whose frame changed since the last call. */
    public static List<Identifier> drainDirty() {
        synchronized (DecoSpriteFrames.class) {
            if (dirty.isEmpty()) {
                // The empty result is Collections.emptyList(), which cannot be modified.
                return Collections.emptyList();
            }
            // The two lists trade places; the returned list is the one cleared and reused on the
            // next drain, so a caller must finish with it before calling again.
            List<Identifier> out = dirty;
            drained.clear();
            dirty = drained;
            drained = out;
            return out;
        }
    }
}
