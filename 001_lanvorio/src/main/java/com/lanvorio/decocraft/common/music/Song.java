/*
 * Holds one performance as notes sorted by start time, flat pedal spans and a beat and bar grid,
 * and answers playback queries on it. The constructor fixes notes, pedal, length and longest. The
 * grid fields are set afterwards by the readers and carried along by timedAs, so lasting and
 * played, which build new Song objects, keep the same grid. Lookups such as firstAfter rely on the
 * sort done in the constructor.
 */
package com.lanvorio.decocraft.common.music;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One performance: note-events on an absolute timeline (seconds from the start) plus
 * the sustain-pedal spans. Produced by {@link SheetReader} or from a Standard MIDI
 * File by {@link MidiReader}.
 */
public final class Song {

    /** Which hand plays a note */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    /** A foot (e.g. the bass drum) */
    public static final int FOOT = 2;

    public final String name;
    /** Sorted by start time */
    public final Note[] notes;
    /** {down0, up0, down1, up1, ...} in seconds */
    public final float[] pedal;
    /** Last note end, or the requested minimum length if later */
    public final float length;
    /** The longest single note, in seconds */
    public final float longest;
    /** Bar-start times in seconds */
    public float[] bars;
    /** Every beat's start time in seconds */
    public float[] beats;
    /** Beats per bar (from the time signature) */
    public int beatsPerBar = 4;

    /** Adopts the bar grid of another performance of the same piece (e.g. its other hand) */
    public Song timedAs(Song other) {
        // The arrays are shared, not copied, so both songs see the same grid.
        this.bars = other.bars;
        this.beats = other.beats;
        this.beatsPerBar = other.beatsPerBar;
        return this;
    }

    public Song(String name, List<Note> notes, float[] pedal) {
        this(name, notes, pedal, 0);
    }

    /**
     * The list is copied into an array and sorted by start; Arrays.sort on objects is stable, so
     * notes with equal starts keep their list order. length is the greatest note end, raised to
     * atLeast, and a null pedal becomes empty.
     */
    public Song(String name, List<Note> notes, float[] pedal, float atLeast) {
        this.name = name;
        this.notes = notes.toArray(new Note[0]);
        Arrays.sort(this.notes, Comparator.comparingDouble(a -> a.start));
        this.pedal = pedal == null ? new float[0] : pedal;
        float end = 0;
        float most = 0;
        for (Note n : this.notes) {
            end = Math.max(end, n.end());
            most = Math.max(most, n.length);
        }
        this.length = Math.max(end, atLeast);
        this.longest = most;
    }

    /** The same performance on a timeline at least {@code atLeast} seconds long */
    public Song lasting(float atLeast) {
        if (atLeast <= length) {
            return this;
        }
        // The new Song keeps the same notes and pedal; only its length grows, and it takes over
        // this song's grid.
        return new Song(name, java.util.Arrays.asList(notes), pedal, atLeast).timedAs(this);
    }

    /** The same performance re-shaped for playback: pedalling relaid per bar, note touch */
    public Song played(int pedalBars, float detached) {
        float[] pedalling = pedal;
        // Bar pedalling is generated only when the song has no pedal spans of its own and at least
        // two bar lines.
        if (pedalBars > 0 && pedal.length == 0 && bars != null && bars.length > 1) {
            // Down just after the bar line, up a moment before the next
            List<Float> times = new ArrayList<>();
            // With pedalBars 2 and bars at 0, 2, 4 and 6 seconds, this gives spans from 0.08 to
            // 3.96 and from 4.08 to length + 0.96; the final span runs past the end, so the last
            // notes stay held.
            for (int i = 0; i < bars.length; i += pedalBars) {
                float from = bars[i];
                float to = i + pedalBars < bars.length ? bars[i + pedalBars] : length + 1;
                times.add(from + 0.08f);
                times.add(to - 0.04f);
            }
            pedalling = new float[times.size()];
            for (int i = 0; i < pedalling.length; i++) {
                pedalling[i] = times.get(i);
            }
        }
        List<Note> touched = new ArrayList<>(notes.length);
        for (Note n : notes) {
            // detached is the fraction of each note's length that is kept, applied only strictly
            // between 0 and 1; 0.5 halves every note while starts stay put, and any other value
            // leaves notes unchanged.
            touched.add(detached > 0 && detached < 1
                    ? new Note(n.start, n.length * detached, n.midi, n.velocity, n.hand) : n);
        }
        // Passing the old length keeps the timeline as long as before, even when notes are
        // shortened.
        return new Song(name, touched, pedalling, length).timedAs(this);
    }

    /** Instant a note's sound is let go (sustain pedal keeps it ringing) */
    public float releaseOf(Note note) {
        float end = note.end();
        // Spans are half-open: a note ending exactly at a down time is held to that span's up
        // time, one ending exactly at its up time is not, and the first matching span wins.
        for (int i = 0; i + 1 < pedal.length; i += 2) {
            if (pedal[i] <= end && end < pedal[i + 1]) {
                return pedal[i + 1];
            }
        }
        return end;
    }

    /** First note index with start > time (binary search over sorted notes) */
    public int firstAfter(float time) {
        int lo = 0;
        int hi = notes.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            // Equal starts move lo past them, so the result is the first start strictly later than
            // time, or notes.length when there is none.
            if (notes[mid].start <= time) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Pedal depression in 0..1, ramped over 0.1 seconds */
    public float pedalAt(float time) {
        float down = 0;
        for (int i = 0; i + 1 < pedal.length; i += 2) {
            // in climbs from 0 to 1 over the 0.1 seconds after down; out stays at least 1 until up
            // and falls to 0 by 0.1 seconds after it. With down 1.0 and up 2.0, time 1.05 gives
            // 0.5 and time 2.05 gives 0.5; overlapping spans take the largest value.
            float in = (time - pedal[i]) / 0.1f;
            float out = (pedal[i + 1] - time) / 0.1f + 1f;
            down = Math.max(down, Math.max(0, Math.min(1, Math.min(in, out))));
        }
        return down;
    }

    /** One struck note: start and length in seconds, velocity in 0..1, and the hand or foot that plays it */
    public record Note(float start, float length, int midi, float velocity, int hand) {

        public float end() {
            return start + length;
        }
    }

    /** {@code C4}/{@code fs3}-style name, or a bare midi number; -1 when unknown */
    public static int midiOf(String name) {
        if (name == null || name.trim().isEmpty()) {
            return -1;
        }
        // A whole number is taken directly as the midi number, before any name parsing.
        String s = name.trim().toLowerCase(Locale.ROOT);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
        }
        int base = switch (s.charAt(0)) {
            case 'c' -> 0;
            case 'd' -> 2;
            case 'e' -> 4;
            case 'f' -> 5;
            case 'g' -> 7;
            case 'a' -> 9;
            case 'b' -> 11;
            default -> -1;
        };
        if (base < 0) {
            return -1;
        }
        int at = 1;
        // '#' or 's' after the letter raises the pitch a semitone; 'b' lowers it only when more
        // characters follow, so "b4" is B and "bb4" is B flat.
        if (at < s.length() && (s.charAt(at) == '#' || s.charAt(at) == 's')) {
            base++;
            at++;
        } else if (at < s.length() && s.charAt(at) == 'b' && at + 1 < s.length()) {
            base--; // flat, e.g. eb4
            at++;
        }
        try {
            // Octave n maps to (n + 1) * 12 + base: c4 is 60, fs3 is 4 * 12 + 6 = 54, and bb4 is
            // 70.
            return (Integer.parseInt(s.substring(at)) + 1) * 12 + base;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Pitch-class names from C; sharps end in 's' */
    private static final String[] NAMES = {"c", "cs", "d", "ds", "e", "f", "fs", "g", "gs", "a", "as", "b"};

    /** Note name for a midi number, e.g. 60 -> "c4" */
    public static String nameOf(int midi) {
        // floorMod and floorDiv keep negative numbers in range: 61 gives "cs4", and -1 gives
        // "b-2".
        return NAMES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    /**
     * The sharps are the only two-letter names, so this is true exactly for the black-key pitch
     * classes.
     */
    public static boolean black(int midi) {
        return NAMES[Math.floorMod(midi, 12)].length() == 2;
    }
}
