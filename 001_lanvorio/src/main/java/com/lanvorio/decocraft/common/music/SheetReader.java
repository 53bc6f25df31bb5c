/*
 * Builds Song objects from JSON score sheets. Each of the right, left and foot strings is read
 * token by token into notes on a beat clock, the pedal string becomes spans in seconds, and a beat
 * and bar grid is laid over the result. Tempo is turned into seconds per beat once and passed
 * down, so a multi-part sheet times every part from its top-level bpm.
 */
package com.lanvorio.decocraft.common.music;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Readable score sheets in JSON.
 *
 * <pre>
 * {
 *   "bpm": 120,
 *   "beats_per_bar": 4,
 *   "pedal": "0-4  4-8",
 *   "right": "e5:1 g5:0.5@0.8 c6+e6:0.5 | d6 c6 b5:1 r:1 ...",
 *   "left":  "c2:1 g2:1 e2:1 g2:1",
 *   "foot":  "c2:1 c2:1 c2:1 c2:1"
 * }
 * </pre>
 *
 * Tokens are {@code pitch:beats:hold@velocity}. Pitch is a midi number or a name
 * ({@code c4}, {@code fs3}/{@code f#3}); {@code +} joins a chord; {@code r} rests.
 * Like MIDI sustain, {@code pedal} is space separated start-end ranges, in beats.
 */
public final class SheetReader {

    private SheetReader() {
    }

    public static Song read(String name, JsonObject root) {
        // bpm defaults to 120, giving 0.5 seconds per beat; values below 1 are raised to 1.
        float bpm = root.has("bpm") ? root.get("bpm").getAsFloat() : 120f;
        return read(name, root, 60f / Math.max(1f, bpm));
    }

    /** Reads a JSON object mapping part name to a nested part object, all at the top-level tempo */
    public static Map<String, Song> readParts(String name, JsonObject root) {
        Map<String, Song> parts = new LinkedHashMap<>();
        // Without a parts object the map is empty; entries that are not objects are skipped, and
        // each part reads its own beats_per_bar.
        if (!root.has("parts") || !root.get("parts").isJsonObject()) {
            return parts;
        }
        float bpm = root.has("bpm") ? root.get("bpm").getAsFloat() : 120f;
        float beat = 60f / Math.max(1f, bpm);
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("parts").entrySet()) {
            if (e.getValue().isJsonObject()) {
                parts.put(e.getKey(), read(name, e.getValue().getAsJsonObject(), beat));
            }
        }
        return parts;
    }

    private static Song read(String name, JsonObject root, float beat) {
        Song song = notesOf(name, root, beat);
        // Beat and bar grid covering the song's length
        int perBar = root.has("beats_per_bar") ? Math.max(1, root.get("beats_per_bar").getAsInt()) : 4;
        // The grid runs from 0 through the first beat at or after the song's end: a 3.7 second
        // song at 0.5 seconds per beat has ceil(7.4) + 1 = 9 beats, with the count capped at
        // 200000.
        int count = (int) Math.min(199999, Math.ceil(song.length / beat)) + 1;
        song.beats = new float[count];
        for (int i = 0; i < count; i++) {
            song.beats[i] = i * beat;
        }
        // The bar count is the beat count divided by perBar and rounded up, so 9 beats at 4 per
        // bar give 3 bars, at 0, 2 and 4 seconds.
        song.bars = new float[(int) (((long) count + perBar - 1) / perBar)];
        for (int i = 0; i < song.bars.length; i++) {
            song.bars[i] = i * perBar * beat;
        }
        song.beatsPerBar = perBar;
        return song;
    }

    private static Song notesOf(String name, JsonObject root, float beat) {
        List<Song.Note> notes = new ArrayList<>();
        // Notes from all three lines go into one list, and the Song constructor sorts them by
        // start.
        if (root.has("right")) {
            line(notes, root.get("right").getAsString(), beat, Song.RIGHT);
        }
        if (root.has("left")) {
            line(notes, root.get("left").getAsString(), beat, Song.LEFT);
        }
        if (root.has("foot")) {
            line(notes, root.get("foot").getAsString(), beat, Song.FOOT);
        }

        float[] pedal = new float[0];
        if (root.has("pedal")) {
            // Each range is start-end in beats, so at 0.5 seconds per beat "0-4" becomes 0 and 2
            // seconds; ranges without exactly one dash, or with a bad number, are dropped.
            String[] ranges = root.get("pedal").getAsString().trim().split("\\s+");
            List<Float> times = new ArrayList<>();
            for (String range : ranges) {
                String[] ends = range.split("-");
                if (ends.length == 2) {
                    try {
                        float down = Float.parseFloat(ends[0]) * beat;
                        float up = Float.parseFloat(ends[1]) * beat;
                        times.add(down);
                        times.add(up);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            pedal = new float[times.size()];
            for (int i = 0; i < pedal.length; i++) {
                pedal[i] = times.get(i);
            }
        }
        return new Song(name, notes, pedal);
    }

    private static void line(List<Song.Note> out, String text, float beat, int hand) {
        // at is the running start time in seconds; only tokens advance it, never bar lines.
        float at = 0;
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty() || word.equals("|")) {
                continue; // '|' marks a bar line, it has no time
            }
            float velocity = 0.8f;
            int loudAt = word.indexOf('@');
            if (loudAt >= 0) {
                try {
                    // Velocity is clamped to 0.05..1, and an unparsable value keeps the default of
                    // 0.8.
                    velocity = Math.max(0.05f, Math.min(1f, Float.parseFloat(word.substring(loudAt + 1))));
                } catch (NumberFormatException ignored) {
                }
                word = word.substring(0, loudAt);
            }
            String[] parts = word.split(":");
            float beats = 1;
            float hold = -1;
            // beats defaults to 1. hold, when given, replaces the sounding length but not the time
            // advanced. Both are parsed in one try, so a bad beats value also leaves hold unset.
            try {
                if (parts.length > 1) {
                    beats = Float.parseFloat(parts[1]);
                }
                if (parts.length > 2) {
                    hold = Float.parseFloat(parts[2]);
                }
            } catch (NumberFormatException ignored) {
            }
            // Rests, and pitch names that midiOf rejects, add no note, but time still advances by
            // beats.
            if (!parts[0].equalsIgnoreCase("r")) {
                for (String pitch : parts[0].split("\\+")) { // '+' stacks a chord
                    int midi = Song.midiOf(pitch);
                    if (midi >= 0) {
                        // Each note is shortened by 0.03 seconds with a 0.05 second floor:
                        // "c6+e6:0.5" at 120 bpm gives two notes at the same start, each 0.25 -
                        // 0.03 = 0.22 seconds long, and the next token starts 0.25 seconds later.
                        float length = (hold > 0 ? hold : beats) * beat;
                        out.add(new Song.Note(at, Math.max(0.05f, length - 0.03f), midi, velocity, hand));
                    }
                }
            }
            at += beats * beat;
        }
    }
}
