/*
 * Holds one dance stage's state (song, start tick, dancer, playlist cursor), saves and loads it,
 * and drives it from several sides: click steps a player on or off, serverTick ends the song when
 * it runs out or the dancer leaves, the client clientTick overloads start the track and emit
 * speaker bursts, and pose turns chart time into animator keyframes. Charts and playlists are read
 * lazily from JSON resources and cached statically, with failed reads cached as null or empty.
 * Each model's rig of named groups and its group centres are cached in weak maps keyed by the
 * model. The static sinks and framePartial are set from outside and shared by every stage.
 */
package com.lanvorio.decocraft.common.music;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * All state for one dance stage: the current song, when it started, who is
 * dancing and where the playlist rotation stands.
 *
 * <p>Chart time is derived from the game tick the song started, not from
 * accumulated frame times, so frame rate wobble cannot drift the arrows
 * against the music.
 *
 * <p>The server ticks the clock and drops dancers off when they leave the
 * pads or the song ends; clients run the same chart for the track, the
 * animation and the particles. Charts are authored data: charts/&lt;song&gt;.json.
 */
public final class DancePlayer {

    /** Starts or stops the looping track heard at a stage. */
    public interface TrackSink {
        /**
         * Called from clientTick at most once per change of song or start tick, and only while
         * chart time is under 3 seconds.
         */
        void start(BlockPos pos, String sound, float volume);

        /**
         * Called when the client sees the stage's song cleared after it had recorded a heard song.
         */
        void stop(BlockPos pos);
    }

    /** Shows a speaker burst at a point near the stage. */
    public interface SpeakerSink {
        /** {@code particle} is the configured effect. */
        void note(BlockPos pos, String group, Vec3 at, String particle);
    }

    /** Wired from outside; null means nothing is played or shown. */
    public static TrackSink sink;
    /**
     * Speaker bursts are emitted only when this and cfg.particle are both non-null.
     */
    public static SpeakerSink onSpeaker;

    /** Client view of the previous tick's chart time; negative when unset. */
    private float lastT = -1f;
    /**
     * Game tick at which each speaker group last emitted, by group name; spaces bursts at least
     * particle_gap ticks apart.
     */
    private final Map<String, Long> lastNote = new HashMap<>();

    /**
     * Note groups per lane, looked up as note_<lane>_0 to note_<lane>_3; at most this many notes
     * of one lane are drawn at once.
     */
    private static final int POOL = 4;
    /** How long after its time a step still affects the pose, in seconds. */
    private static final float JUDGE_WINDOW = 0.3f;
    /** Down pads share the lane of the matching up pad. */
    private static final Map<String, String> LANE = Map.of(
            "U", "up", "D", "up",
            "L", "left", "R", "right",
            "UL", "upleft", "DL", "upleft",
            "UR", "upright", "DR", "upright");

    /** The groups pose() moves, in one place for the rig builder and the pose writer. */
    private static final String[] LANES = {"left", "upleft", "up", "upright", "right"};
    /**
     * Every pad name a step may use; each lights the step_<pad> group in pose.
     */
    private static final String[] PADS = {"U", "D", "L", "R", "UL", "UR", "DL", "DR"};

    /**
     * Every dance stage a client ticked with a song and a dancer, keyed by
     * that dancer. Removed again once the stage at that position has no song.
     */
    public static final java.util.Map<java.util.UUID, net.minecraft.core.BlockPos> DANCERS =
            new java.util.concurrent.ConcurrentHashMap<>();

    // === inputs: saved on the store, ticked on the server ===
    private String song;
    /**
     * Game tick at which the song began. Because time() counts from here, a stage loaded mid-song
     * resumes at the right point.
     */
    private long start;
    /**
     * Null when the song was started without a player; serverTick then drops nobody for leaving.
     */
    private java.util.UUID dancer;
    /**
     * Playlist cursor. It only grows and is folded into range with floorMod, so it still maps to a
     * valid index if the playlist changes length.
     */
    private int next;

    // === client side ===
    private long heardStart = Long.MIN_VALUE;
    /**
     * Together with heardStart, what the client last reacted to; a change in either one triggers a
     * new start decision.
     */
    private String heardSong;

    /** The partial tick of the frame being rendered. */
    public static volatile float framePartial;

    public boolean playing() {
        return song != null;
    }

    public java.util.UUID dancer() {
        return dancer;
    }

    /** The chart clock, in seconds since the song started. */
    public float time(net.minecraft.world.level.Level level, float partial) {
        // Game time runs at 20 ticks per second. Example: start 1000, game time 1030, partial 0.5
        // gives 30.5 / 20 = 1.525 seconds.
        return (level.getGameTime() - start + partial) / 20f;
    }

    public Chart chart() {
        // Null both when nothing plays and when the song's chart could not be read.
        return song == null ? null : chart(song);
    }

    // === persistence ===

    public void save(ValueOutput out) {
        // Start and dancer are only written with a song, so a stage saved idle loads with start 0
        // and no dancer.
        if (song != null) {
            out.putString("dance_song", song);
            out.putLong("dance_start", start);
            if (dancer != null) out.putString("dance_dancer", dancer.toString());
        }
        // Written even when idle so the rotation carries on after a reload.
        out.putInt("dance_next", next);
    }

    public void load(ValueInput in) {
        song = in.getString("dance_song").orElse(null);
        start = in.getLongOr("dance_start", 0);
        // A malformed dancer string loads as no dancer instead of failing the whole load.
        dancer = in.getString("dance_dancer").map(s -> {
            try {
                return java.util.UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }).orElse(null);
        next = in.getIntOr("dance_next", 0);
    }

    // === the door ===

    /**
     * Steps on (the next song of the configured playlist, in order) or steps
     * off. Returns whether anything happened.
     */
    public boolean click(JsonContainer.Dance cfg, net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player by) {
        // While a song plays, only the current dancer can step off; clicks by anyone else, or with
        // no player, change nothing and return false.
        if (song != null) {
            if (by != null && by.getUUID().equals(dancer)) {
                stop();
                return true;
            }
            return false; // someone else is on the pads
        }
        var songs = playlist(cfg.playlist);
        // An empty or unreadable playlist leaves the stage idle.
        if (songs.isEmpty()) return false;
        // In order, skipping songs whose chart cannot be read.
        for (int tried = 0; tried < songs.size(); tried++) {
            String pick = songs.get(Math.floorMod(next++, songs.size()));
            // chart() caches failures, so an unreadable song is only read once.
            if (chart(pick) == null) continue;
            song = pick;
            start = level.getGameTime();
            dancer = by == null ? null : by.getUUID();
            return true;
        }
        return false;
    }

    public void stop() {
        // Start and next are kept, so the following click moves on to the next song in rotation.
        song = null;
        dancer = null;
    }

    // === server ===

    /**
     * Stops the song when it has ended or the dancer left the pad (gone,
     * dead, too far up or down, or out of reach). Returns whether it stopped.
     */
    public boolean serverTick(JsonContainer.Dance cfg, net.minecraft.world.level.Level level,
            BlockPos pos, Vec3 pad) {
        if (song == null) return false;
        // Songs get one second of grace past their duration. Example: duration 90 stops once time
        // passes 91 s.
        Chart chart = chart(song);
        // A chart nobody can read must not wedge the stage.
        if (chart == null || time(level, 0) > chart.duration + 1f) {
            stop();
            return true;
        }
        if (dancer != null) {
            var p = level.getPlayerByUUID(dancer);
            // Example: reach 1 gives a radius of 1.5, compared squared (2.25) against the
            // horizontal distance only, since the player's own Y is passed in.
            double reach = cfg.reach + 0.5; // on the pad plus some tolerance
            // The dancer may be up to 1.5 blocks above or below the pad point.
            if (p == null || !p.isAlive() || pad == null
                    || Math.abs(p.getY() - pad.y) > 1.5 || p.distanceToSqr(pad.x, p.getY(), pad.z) > reach * reach) {
                stop();
                return true;
            }
        }
        return false;
    }

    // === client ===

    /**
     * Runs the chart's particle timeline: as chart time crosses a loud low or
     * mid peak, the matching speaker groups emit through {@link #onSpeaker}.
     */
    public void clientTick(JsonContainer.Dance cfg, net.minecraft.world.level.Level level,
            BlockPos pos, BBModel model, float scale) {
        // Runs the track and DANCERS bookkeeping first, so they stay current even when particles
        // are off.
        clientTick(cfg, level, pos);
        Chart chart = chart();
        if (chart == null || model == null || onSpeaker == null || cfg.particle == null) {
            // With lastT cleared, the first tick after particles resume emits nothing, because
            // there is no earlier time to measure a crossing from.
            lastT = -1f;
            return;
        }
        float t = time(level, 0f);
        // Only a forward step shorter than one second counts as a crossing. A jump back, such as a
        // new song, or a long gap from lag skips one tick of bursts instead of firing stale peaks.
        if (lastT >= 0f && t > lastT && t - lastT < 1f) {
            // Blocks without a horizontal facing fall back to NORTH, which world() treats as no
            // rotation.
            Direction facing = level.getBlockState(pos).hasProperty(
                    net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    ? level.getBlockState(pos).getValue(
                            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                    : Direction.NORTH;
            speakers(cfg, level, pos, model, scale, facing, cfg.low, chart.low, lastT, t);
            speakers(cfg, level, pos, model, scale, facing, cfg.mid, chart.mid, lastT, t);
        }
        lastT = t;
    }

    /** Offset along Z from a speaker group's lowest Z, in model pixels. */
    private static final float TOP_INSET = 2.5f;

    /**
     * Emits bursts for one band. Only the latest peak at or before the current time is checked, so
     * several peaks crossed in one tick give one burst. Example: from 2.0, to 2.05, peaks at 1.9
     * and 2.02 selects 2.02; it lies after 2.0, so it fires if its level is at least 0.5.
     */
    private void speakers(JsonContainer.Dance cfg, net.minecraft.world.level.Level level,
            BlockPos pos, BBModel model, float scale, Direction facing,
            List<String> groups, float[][] hits, float from, float to) {
        if (groups == null || hits == null) return;
        int i = lastAtOrBefore(hits, to);
        if (i < 0 || hits[i][0] <= from || hits[i][1] < 0.5f) return; // each spike once, loud enough
        long now = level.getGameTime();
        for (String g : groups) {
            Long last = lastNote.get(g);
            // A gap of 0 or less is treated as 1, which limits a group to one burst per tick.
            if (last != null && now - last < Math.max(1, cfg.particle_gap)) continue;
            float[] c = groupCentre(model, g);
            // Groups with no cubes in the model are skipped and not recorded in lastNote.
            if (c == null) continue;
            lastNote.put(g, now);
            // The burst point is the group's X and Y centre, set TOP_INSET pixels below its lowest
            // Z, then turned into world coordinates for this stage's facing and scale.
            onSpeaker.note(pos, g, world(pos, facing, scale, c[0], c[1], c[2] - TOP_INSET), cfg.particle);
        }
    }

    /**
     * Client: records the dancer's stage and starts or stops the song's track
     * whenever the playing song changes.
     */
    public void clientTick(JsonContainer.Dance cfg, net.minecraft.world.level.Level level, BlockPos pos) {
        // Each dancer has one entry, so starting on another stage replaces the old position.
        if (song != null && dancer != null) DANCERS.put(dancer, pos.immutable());
        else if (!DANCERS.isEmpty()) DANCERS.values().remove(pos);

        if (song == null) {
            if (heardSong != null) {
                heardSong = null;
                if (sink != null) sink.stop(pos);
            }
            return;
        }
        // Comparing start as well as song catches a restart of the same song, since click always
        // sets a new start.
        if (start != heardStart || !song.equals(heardSong)) {
            heardStart = start;
            heardSong = song;
            // A client that first sees a stage more than 3 seconds into its song records it as
            // heard but starts no track, so it stays silent until the song changes.
            Chart chart = chart(song);
            // Only start the track near the beginning of the song.
            if (chart != null && sink != null && time(level, 0) < 3f) sink.start(pos, chart.sound, cfg.volume);
        }
    }

    // === pose ===

    /**
     * Drives this stage's parts from chart time: the falling notes of each
     * lane, its receptor and flash, the pad lights and the speaker pulses.
     * Written as absolute animator channels, so every part is set each frame.
     */
    public void pose(BBModel model, JsonContainer.Dance cfg, net.minecraft.world.level.Level level,
            Map<java.util.UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        if (model == null || level == null) return;
        // The rig is built once per model. The cfg band names are only resolved on that first
        // build, and later calls reuse the result.
        Rig rig = rig(model, cfg);
        Chart chart = chart();
        // With no chart, t is 0 and parts are driven to rest: notes hidden, flashes and pad lights
        // at 0, pulses at 1, and receptors left unset.
        float t = chart == null ? 0f : time(level, partial());

        for (String lane : LANES) {
            UUID[] notes = rig.notes.get(lane);
            // The receptor takes the smallest scale of any step pressed within the window, and the
            // flash the largest, so overlapping presses don't flicker.
            float receptor = 1f;
            float flash = 0f;
            int shown = 0; // pool slots claimed this frame
            if (chart != null) {
                int[] steps = chart.byLane.getOrDefault(lane, new int[0]);
                // The scan starts at the first step no older than JUDGE_WINDOW and breaks at the
                // first step beyond the lead time. Only steps in [t - 0.3, t + lead] are visited.
                for (int i = firstAtOrAfter(chart, steps, t - JUDGE_WINDOW); i < steps.length; i++) {
                    float at = chart.times[steps[i]];
                    float since = t - at;
                    if (since > JUDGE_WINDOW) continue;
                    // Steps further ahead than the lead time are not shown yet.
                    if (since < -cfg.lead) break;
                    if (since >= 0) {
                        receptor = Math.min(receptor, receptorScale(since));
                        flash = Math.max(flash, flashScale(since));
                    }
                    // A note stays drawn until 0.05 s past its time; older steps only shape the
                    // receptor and flash. Slots are claimed in time order, so with more than POOL
                    // steps in view the latest ones are not drawn.
                    if (since > 0.05f || notes == null || shown >= notes.length) continue;
                    // Example: lead 2 and since -0.5 give f = 1 - 0.25 = 0.75, placing the note at
                    // a quarter of scroll_from; from since 0 on, f clamps to 1 and the note sits
                    // on the receptor. A null slot still uses up its place.
                    UUID note = notes[shown++];
                    if (note == null) continue;
                    // Slides from scroll_from to the receptor over the lead time.
                    float f = Math.min(1f, Math.max(0f, 1f + since / cfg.lead));
                    set(keyframes, note, BBModelParts.Channel.POSITION, 0f,
                            cfg.scroll_from[0] * (1f - f), cfg.scroll_from[1] * (1f - f));
                    set(keyframes, note, BBModelParts.Channel.SCALE, 1f, 1f, 1f);
                }
            }
            // Every slot gets a value each frame, so a note that is no longer drawn doesn't keep
            // its last position.
            if (notes != null) {
                // Unused pool slots are parked at the spawn and hidden.
                for (int n = shown; n < notes.length; n++) {
                    if (notes[n] == null) continue;
                    set(keyframes, notes[n], BBModelParts.Channel.POSITION, 0f, cfg.scroll_from[0], cfg.scroll_from[1]);
                    set(keyframes, notes[n], BBModelParts.Channel.SCALE, 0f, 0f, 0f);
                }
            }

            UUID r = rig.receptors.get(lane);
            // Receptors are only written while a chart plays; flashes are always written, so they
            // drop to 0 when idle.
            if (r != null && chart != null) set(keyframes, r, BBModelParts.Channel.SCALE, receptor, receptor, receptor);
            UUID fl = rig.flashes.get(lane);
            if (fl != null) set(keyframes, fl, BBModelParts.Channel.SCALE, flash, flash, flash);
        }

        for (String pad : PADS) {
            UUID light = rig.pads.get(pad);
            if (light == null) continue;
            float lit = 0f;
            if (chart != null) {
                int[] steps = chart.byPad.getOrDefault(pad, new int[0]);
                // Looks back 0.3 s, past the 0.25 s a pad stays lit.
                for (int i = firstAtOrAfter(chart, steps, t - 0.3f); i < steps.length; i++) {
                    float since = t - chart.times[steps[i]];
                    // Lights start 0.05 s before a step, so the first step further ahead than that
                    // ends the scan.
                    if (since < -0.05f) break;
                    lit = Math.max(lit, padScale(since));
                }
            }
            set(keyframes, light, BBModelParts.Channel.SCALE, lit, lit, lit);
        }

        // Each band's groups swell at the chart's peak times, sized by the peak's level.
        pulse(keyframes, rig.low, chart == null ? null : chart.low, t, 0.04f, 0.18f);
        // The arguments after t are the base swell and the decay time in seconds for each band.
        pulse(keyframes, rig.mid, chart == null ? null : chart.mid, t, 0.04f, 0.12f);
        pulse(keyframes, rig.high, chart == null ? null : chart.high, t, 0.02f, 0.12f);
    }

    /**
     * Swells to {@code base} + up to 0.1 scale over the band's nearest peak,
     * ramping in over 30ms before it and decaying over {@code decay} seconds after.
     */
    private static void pulse(Map<java.util.UUID, Map<BBModelParts.Channel, float[]>> keyframes,
            java.util.List<java.util.UUID> groups, float[][] hits, float t, float base, float decay) {
        // Empty when none of the configured band names matched a group.
        if (groups.isEmpty()) return;
        float s = 1f;
        if (hits != null) {
            // Searching up to t + 0.03 can find a peak up to 30 ms ahead; its negative since
            // drives the ease-in.
            int i = lastAtOrBefore(hits, t + 0.03f);
            if (i >= 0) {
                float since = t - hits[i][0];
                float peak = base + 0.1f * hits[i][1];
                // Example: base 0.04 and level 0.5 give peak 0.09. At 15 ms before the peak s =
                // 1.045, at the peak 1.09, half way through decay 1.045, and 1 after decay.
                if (since < 0) s = 1f + peak * (1f + since / 0.03f); // easing in
                else if (since < decay) s = 1f + peak * (1f - since / decay);
            }
        }
        for (java.util.UUID g : groups) set(keyframes, g, BBModelParts.Channel.SCALE, s, s, s);
    }

    /** A press shrinks the receptor briefly, then it recovers. */
    private static float receptorScale(float since) {
        // The receptor shrinks from 1 to 0.8 over 50 ms, then grows back to 1 by 0.2 s. Example:
        // since 0.125 gives 0.8 + 0.2 * 0.5 = 0.9.
        if (since < 0.05f) return 1f - 0.2f * (since / 0.05f);
        if (since < 0.20f) return 0.8f + 0.2f * ((since - 0.05f) / 0.15f);
        return 1f;
    }

    /** A tight flash beats a long glow: the next note is already arriving. */
    private static float flashScale(float since) {
        // The flash rises from 0 to 1.35 over 50 ms, falls to 0.9 by 0.2 s, and reaches 0 at 0.25
        // s.
        if (since < 0.05f) return 1.35f * (since / 0.05f);
        if (since < 0.20f) return 1.35f - 0.45f * ((since - 0.05f) / 0.15f);
        if (since < 0.25f) return 0.9f * (1f - (since - 0.20f) / 0.05f);
        return 0f;
    }

    /** Lights the pad from just before the step, fading out by 0.25 s after it. */
    private static float padScale(float since) {
        // The light ramps from 0 to 1.08 over the 50 ms before the step, settles to 1 by 0.1 s,
        // holds until 0.2 s, then fades to 0 at 0.25 s.
        if (since < -0.05f || since >= 0.25f) return 0f;
        if (since < 0f) return 1.08f * ((since + 0.05f) / 0.05f);
        if (since < 0.10f) return 1f + 0.08f * (1f - since / 0.10f);
        if (since < 0.20f) return 1f;
        return 1f - (since - 0.20f) / 0.05f;
    }

    private static void set(Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
            UUID group, BBModelParts.Channel channel, float x, float y, float z) {
        // The group's channel map and its three-float vector are created on first use and then
        // overwritten in place, so repeated frames on the same map allocate nothing.
        float[] v = keyframes.computeIfAbsent(group, k -> new EnumMap<>(BBModelParts.Channel.class))
                .computeIfAbsent(channel, k -> new float[3]);
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    /** The partial tick of the frame being rendered. */
    private static float partial() {
        return framePartial;
    }

    /** Index of the first step at or after t; steps hold timestamps in chart order. */
    private static int firstAtOrAfter(Chart chart, int[] steps, float t) {
        // A lower-bound binary search over the times the indices point to; it needs those times
        // ascending. It returns steps.length when every step is earlier. Example: times 1.0, 1.5,
        // 2.0 with t 1.2 give 1.
        int lo = 0, hi = steps.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (chart.times[steps[mid]] < t) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    /**
     * Returns -1 when hits is empty or every peak is after t. It needs peak times ascending.
     * Example: peaks at 1, 2, 3 with t 2.5 give 1.
     */
    private static int lastAtOrBefore(float[][] hits, float t) {
        int lo = 0, hi = hits.length - 1, found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (hits[mid][0] <= t) {
                found = mid;
                lo = mid + 1;
            } else hi = mid - 1;
        }
        return found;
    }

    // === geometry: shared by the dance particle layout ===

    /** The top of a pad's step_ group, in model space. */
    public static float[] padTop(BBModel model, String pad) {
        return MusicPlayer.groupTop(model, "step_" + pad);
    }

    /** The mean of the L/R/U/D pad tops; null if any is missing. */
    public static float[] padCentre(BBModel model) {
        float[] l = padTop(model, "L"), r = padTop(model, "R"), u = padTop(model, "U"), d = padTop(model, "D");
        if (l == null || r == null || u == null || d == null) return null;
        // X comes from the L and R pads, Y is the mean of all four, and Z comes from U and D.
        return new float[] {(l[0] + r[0]) * 0.5f, (l[1] + r[1] + u[1] + d[1]) * 0.25f, (u[2] + d[2]) * 0.5f};
    }

    public static Vec3 world(BlockPos pos, Direction facing, float scale, float px, float py, float pz) {
        // Model pixels are divided by 16 to get blocks and multiplied by scale, then X and Z are
        // rotated by facing around the block centre. Example: x 0.5, z 0.25 facing EAST gives rx
        // -0.25, rz 0.5. Y is not rotated and counts from the block's bottom.
        double x = (px / 16.0) * scale, y = (py / 16.0) * scale, z = (pz / 16.0) * scale;
        double rx, rz;
        switch (facing) {
            case SOUTH -> {
                rx = -x;
                rz = -z;
            }
            case EAST -> {
                rx = -z;
                rz = x;
            }
            case WEST -> {
                rx = z;
                rz = -x;
            }
            default -> {
                rx = x;
                rz = z;
            }
        }
        return new Vec3(pos.getX() + 0.5 + rx, pos.getY() + y, pos.getZ() + 0.5 + rz);
    }

    private static final Map<BBModel, Map<String, float[]>> CENTRES = new WeakHashMap<>();

    /**
     * The X and Y centre and the minimum Z of the bounding box of all cubes
     * under a named group, in model space. Null for unknown names. Cached per model.
     */
    public static synchronized float[] groupCentre(BBModel model, String name) {
        // Misses are cached as null too, because containsKey is checked, so an absent group is
        // only scanned for once per model.
        Map<String, float[]> centres = CENTRES.computeIfAbsent(model, m -> new java.util.HashMap<>());
        if (centres.containsKey(name)) return centres.get(name);
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        boolean any = false;
        if (model.elements != null) {
            for (var elementBase : model.elements) {
                if (!(elementBase instanceof BBModelParts.Element e) || e.from == null || e.to == null) continue;
                boolean under = false;
                // An element counts if any ancestor group has the name, ignoring case, so nested
                // groups add to the box.
                for (var g = e.parent; g != null && !under; g = g.parent) under = name.equalsIgnoreCase(g.name);
                if (!under) continue;
                any = true;
                float[] f = {e.from.x, e.from.y, e.from.z}, t = {e.to.x, e.to.y, e.to.z};
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], Math.min(f[k], t[k]));
                    hi[k] = Math.max(hi[k], Math.max(f[k], t[k]));
                }
            }
        }
        float[] c = any ? new float[] {(lo[0] + hi[0]) * 0.5f, (lo[1] + hi[1]) * 0.5f, lo[2]} : null;
        centres.put(name, c);
        return c;
    }

    // === rig: the named parts of the chassis, found once per model ===

    /**
     * Everything {@link #pose} moves, looked up by group name. Each lane has a
     * fixed pool of note groups that falling notes are drawn from.
     */
    private static final class Rig {
        final Map<String, UUID[]> notes = new HashMap<>();
        final Map<String, UUID> receptors = new HashMap<>();
        final Map<String, UUID> flashes = new HashMap<>();
        final Map<String, UUID> pads = new HashMap<>();
        final List<UUID> low = new ArrayList<>();
        final List<UUID> mid = new ArrayList<>();
        final List<UUID> high = new ArrayList<>();
    }

    private static final Map<BBModel, Rig> RIGS = new WeakHashMap<>();

    /**
     * Group names are lowercased for lookup. If two groups share a name, only one of them is kept.
     */
    private static synchronized Rig rig(BBModel model, JsonContainer.Dance cfg) {
        return RIGS.computeIfAbsent(model, m -> {
            Map<String, UUID> named = new HashMap<>();
            if (m.uuidMap != null) {
                for (var e : m.uuidMap.entrySet()) {
                    if (e.getValue() instanceof BBModelParts.OutlinerGroup g && g.name != null) {
                        named.putIfAbsent(g.name.toLowerCase(java.util.Locale.ROOT), e.getKey());
                    }
                }
            }
            Rig rig = new Rig();
            for (String lane : LANES) {
                UUID[] pool = new UUID[POOL];
                // Names absent from the model leave null slots, which pose skips.
                for (int n = 0; n < POOL; n++) pool[n] = named.get("note_" + lane + "_" + n);
                rig.notes.put(lane, pool);
                rig.receptors.put(lane, named.get("receptor_" + lane));
                rig.flashes.put(lane, named.get("flash_" + lane));
            }
            // Pad lookups are lowercased to match the keys of the named map.
            for (String pad : PADS) rig.pads.put(pad, named.get("step_" + pad.toLowerCase(java.util.Locale.ROOT)));
            add(named, cfg.low, rig.low);
            add(named, cfg.mid, rig.mid);
            add(named, cfg.high, rig.high);
            return rig;
        });
    }

    private static void add(Map<String, UUID> named, List<String> names, List<UUID> into) {
        if (names == null) return;
        for (String n : names) {
            // Config names match case-insensitively, and names with no group are dropped.
            UUID id = named.get(n.toLowerCase(java.util.Locale.ROOT));
            if (id != null) into.add(id);
        }
    }

    // === charts ===

    /** A chart decoded from its authored JSON. */
    public static final class Chart {
        public String sound;
        public float duration;
        public float[] times;  // seconds, ascending
        public String[] pads;  // per step, L R U D UL UR DL DR
        public int[] feet;     // 0 = left foot, 1 = right foot, computed once
        /**
         * Step indices per lane and per pad, in step order. The binary search in pose relies on
         * their times ascending.
         */
        final Map<String, int[]> byLane = new HashMap<>();
        final Map<String, int[]> byPad = new HashMap<>();
        float[][] low, mid, high; // [time, 0..1]
    }

    /**
     * A failed read is cached as null, so later calls return null without reading or logging
     * again.
     */
    private static final Map<String, Chart> CHARTS = new HashMap<>();
    private static final Map<String, List<String>> PLAYLISTS = new HashMap<>();
    private static final String ROOT = "assets/decocraft/music/dance/";

    public static synchronized Chart chart(String song) {
        if (CHARTS.containsKey(song)) return CHARTS.get(song);
        Chart chart = null;
        // A null stream means the resource was not found.
        try (InputStream in = JsonParser.openPreferred(ROOT + "charts/" + song + ".json")) {
            if (in != null) {
                chart = read(com.google.gson.JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } else {
                Decocraft.LOGGER.warn("No dance chart {}", song);
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Could not read the dance chart {}: {}", song, e.toString());
        }
        CHARTS.put(song, chart);
        return chart;
    }

    private static Chart read(JsonObject json) {
        Chart c = new Chart();
        // sound, duration and steps are required; each step is [time, pad].
        c.sound = json.get("sound").getAsString();
        c.duration = json.get("duration").getAsFloat();
        JsonArray steps = json.getAsJsonArray("steps");
        c.times = new float[steps.size()];
        c.pads = new String[steps.size()];
        c.feet = new int[steps.size()];
        Map<String, List<Integer>> lanes = new HashMap<>();
        Map<String, List<Integer>> pads = new HashMap<>();
        // Starting at 1 makes the first step without a side go to foot 1 - 1 = 0, the left foot.
        int last = 1; // the first step without a side goes to the left foot
        for (int i = 0; i < steps.size(); i++) {
            JsonArray s = steps.get(i).getAsJsonArray();
            c.times[i] = s.get(0).getAsFloat();
            String pad = s.get(1).getAsString().toUpperCase(java.util.Locale.ROOT);
            c.pads[i] = pad;
            // Pads ending in L or R take that foot; the others alternate feet.
            int foot = pad.endsWith("L") ? 0 : pad.endsWith("R") ? 1 : 1 - last;
            c.feet[i] = foot;
            last = foot;

            // A pad with no lane is still listed by pad, but no note or receptor shows it.
            String lane = LANE.get(pad);
            if (lane != null) lanes.computeIfAbsent(lane, k -> new ArrayList<>()).add(i);
            pads.computeIfAbsent(pad, k -> new ArrayList<>()).add(i);
        }
        // Jumps: of two steps at the same time, the left foot takes the pad further left
        // (the earlier step on a tie).
        for (int i = 1; i < c.times.length; i++) {
            // Steps within 10 ms count as a jump, and only neighbouring steps are paired. Example:
            // L then R gives -1 <= 1, so L takes the left foot; U then D tie at 0, so the earlier
            // U goes left.
            if (Math.abs(c.times[i] - c.times[i - 1]) < 0.01f) {
                boolean firstLeft = side(c.pads[i - 1]) <= side(c.pads[i]);
                c.feet[i - 1] = firstLeft ? 0 : 1;
                c.feet[i] = firstLeft ? 1 : 0;
            }
        }
        lanes.forEach((k, v) -> c.byLane.put(k, v.stream().mapToInt(Integer::intValue).toArray()));
        pads.forEach((k, v) -> c.byPad.put(k, v.stream().mapToInt(Integer::intValue).toArray()));
        // A missing band array becomes empty, and pulse and speakers then find no peak.
        c.low = levels(json.getAsJsonArray("low"));
        c.mid = levels(json.getAsJsonArray("mid"));
        c.high = levels(json.getAsJsonArray("high"));
        return c;
    }

    /** Side of a pad name: -1 left, 1 right, 0 neither. */
    private static int side(String pad) {
        return pad.endsWith("L") ? -1 : pad.endsWith("R") ? 1 : 0;
    }

    private static float[][] levels(JsonArray a) {
        if (a == null) return new float[0][];
        float[][] out = new float[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonArray p = a.get(i).getAsJsonArray();
            out[i] = new float[] {p.get(0).getAsFloat(), p.get(1).getAsFloat()};
        }
        return out;
    }

    // === playlists ===

    /** The ordered song list of a playlist, the fallback being the shipped default. */
    public static synchronized List<String> playlist(String name) {
        // A null name means the default playlist. The list is cached even when empty, so a missing
        // playlist is logged once.
        return PLAYLISTS.computeIfAbsent(name == null ? "dance" : name, n -> {
            List<String> songs = new ArrayList<>();
            try (InputStream in = JsonParser.openPreferred(ROOT + n + ".json")) {
                if (in != null) {
                    JsonObject json = com.google.gson.JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var e : json.getAsJsonArray("songs")) songs.add(e.getAsString());
                } else {
                    Decocraft.LOGGER.warn("No dance playlist {}", n);
                }
            } catch (Exception e) {
                Decocraft.LOGGER.error("Could not read the dance playlist {}: {}", n, e.toString());
            }
            return songs;
        });
    }
}
