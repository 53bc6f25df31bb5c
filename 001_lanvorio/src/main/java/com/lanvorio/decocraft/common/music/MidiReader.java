/*
 * Turns a Standard MIDI file into Song objects in two stages: parse walks every track chunk once
 * and collects note spans, sustain-pedal spans, the tempo map and time-signature changes, all
 * still in ticks. Then build filters that shared result down to one part and converts ticks to
 * seconds through the tempo map. read keeps every non-percussion note as a single song. readParts
 * builds several filtered songs from one parse and stretches them to a common length so their
 * timelines line up. Only tick-per-quarter-note timing is handled.
 */
package com.lanvorio.decocraft.common.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/** Standard MIDI files -> {@link Song} (PPQ-based tempo and time signature). */
public final class MidiReader {
    /**
     * Zero-based General MIDI percussion channel, which is channel 10 in one-based numbering.
     */
    private static final int DRUMS = 9;

    private MidiReader() {
    }

    /**
     * One finished note in ticks: its on and off ticks, its key number, its velocity scaled to
     * 0..1 by dividing by 127, and the track index and channel it came from.
     */
    private record Raw(long on, long off, int midi, float velocity, int track, int channel) {
    }

    /**
     * Everything parse collects from all tracks. Pedals are {downTick, upTick, track} triples,
     * tempo maps a tick to microseconds per quarter note, meter maps a tick to ticks per bar, and
     * lastTick is the latest tick reached by any track.
     */
    private record Parsed(List<Raw> raws, List<long[]> pedals, TreeMap<Long, Integer> tempo, int division,
                          TreeMap<Long, Long> meter, long lastTick) {
    }

    public static Song read(String name, InputStream in) throws IOException {
        Parsed parsed = parse(in);
        // Every pitched part, skipping the percussion channel
        return build(name, parsed, r -> r.channel() != 9, t -> true, false);
    }

    /** Splits a General MIDI file into named parts on one shared timeline */
    public static Map<String, Song> readParts(String name, InputStream in, Map<String, int[]> tracks) throws IOException {
        // The file is parsed once and every part is filtered from that same result, so all parts
        // share one tempo map and one bar grid.
        Parsed parsed = parse(in);
        Map<String, Song> parts = new LinkedHashMap<>();
        float whole = 0;
        for (Map.Entry<String, int[]> e : tracks.entrySet()) {
            Song part;
            // A null track array selects the drum part, which takes no sustain-pedal spans at all.
            if (e.getValue() == null) {
                // Drums: just the percussion channel, each note hits its drum
                part = build(name, parsed, r -> r.channel() == 9, t -> false, true);
            } else {
                // An empty track list means every pitched track
                Set<Integer> set = new HashSet<>();
                for (int t : e.getValue()) {
                    set.add(t);
                }
                // The same track test also picks which tracks' pedal spans the part uses; for
                // example {1, 2} keeps both notes and pedalling from tracks 1 and 2 only, leaving
                // out channel 9.
                java.util.function.IntPredicate take = track -> set.isEmpty() || set.contains(track);
                part = build(name, parsed, r -> r.channel() != 9 && take.test(r.track()), take, false);
            }
            parts.put(e.getKey(), part);
            // whole ends up as the longest part's length in seconds.
            whole = Math.max(whole, part.length);
        }
        // Every part is then padded by lasting to that length, so parts that stop early still run
        // as long as the longest; a part that is already that long comes back unchanged.
        for (Map.Entry<String, Song> e : parts.entrySet()) {
            e.setValue(e.getValue().lasting(whole));
        }
        return parts;
    }

    /**
     * The whole stream is read into memory first; the data must be at least 14 bytes and begin
     * with the MThd id, otherwise an IOException is thrown.
     */
    private static Parsed parse(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        byte[] data = buffer.toByteArray();
        if (data.length < 14 || data[0] != 'M' || data[1] != 'T' || data[2] != 'h' || data[3] != 'd') {
            throw new IOException("not a MIDI file");
        }
        // The header's track count bounds the chunk loop; division is ticks per quarter note, and
        // a set top bit would mean SMPTE timing, which is rejected.
        int tracks = u16(data, 10);
        int division = u16(data, 12);
        if ((division & 0x8000) != 0) {
            throw new IOException("SMPTE timed MIDI files are not supported");
        }

        // Tempo starts at 500000 microseconds per quarter note (120 beats per minute) until a
        // tempo event replaces it; tempo events from every track go into this one map.
        TreeMap<Long, Integer> tempo = new TreeMap<>();
        tempo.put(0L, 500000);
        TreeMap<Long, Long> meter = new TreeMap<>();
        long lastTick = 0;
        List<Raw> raws = new ArrayList<>();
        List<long[]> pedals = new ArrayList<>(); // {downTick, upTick, track}

        // The first track chunk follows the header chunk, whose length is read rather than
        // assumed; with the usual header length of 6 this is offset 14. Unsigned masking plus
        // clamping to the data length keep an oversized value from running past the end.
        int at = (int) Math.min(data.length, 8L + (i32(data, 4) & 0xFFFFFFFFL));
        // Chunks are walked by their length field; the loop stops when the header's track count is
        // reached or when fewer than 8 bytes remain for a chunk header.
        for (int track = 0; track < tracks && at + 8 <= data.length; track++) {
            int length = i32(data, at + 4);
            // A track whose declared length overruns the data is clamped to the bytes present, and
            // at moves on before the events are read, so the next chunk starts right after this
            // one.
            int end = (int) Math.min(data.length, at + 8L + (length & 0xFFFFFFFFL));
            int pos = at + 8;
            at = end;
            long tick = 0;
            // Running status: a data byte found where a status byte is expected reuses this
            // track's last status.
            int status = 0;
            // Notes still sounding in this track, keyed by channel and key so the same key on
            // different channels stays separate.
            Map<Integer, long[]> open = new HashMap<>(); // (channel<<8 | key) -> {onTick, velocity}
            long pedalDown = -1;
            while (pos < end) {
                // Delta times are variable-length quantities with seven bits per byte and the top
                // bit meaning more bytes follow; for example 0x81 0x00 gives (1 << 7) | 0 = 128
                // ticks.
                long delta = 0;
                int cur;
                do {
                    cur = data[pos++] & 0xFF;
                    delta = (delta << 7) | (cur & 0x7F);
                } while ((cur & 0x80) != 0 && pos < end);
                tick += delta;
                if (pos >= end) {
                    break;
                }
                int first = data[pos] & 0xFF;
                // A meta event is a type byte, a variable-length length, then the data; any
                // truncated or overlong length ends this track rather than throwing.
                if (first == 0xFF) {
                    if (pos + 2 >= end) {
                        break;
                    }
                    int type = data[pos + 1] & 0xFF;
                    pos += 2;
                    int len = 0;
                    do {
                        cur = data[pos++] & 0xFF;
                        len = (len << 7) | (cur & 0x7F);
                    } while ((cur & 0x80) != 0 && pos < end);
                    if ((cur & 0x80) != 0 || len < 0 || len > end - pos) {
                        break;
                    }
                    // Meta type 0x51 is the set-tempo event, a three-byte big-endian
                    // microseconds-per-quarter value, and 0x58 is the time signature; every other
                    // meta event is skipped by its length.
                    if (type == 0x51 && len == 3) {
                        tempo.put(tick, ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8) | (data[pos + 2] & 0xFF));
                    } else if (type == 0x58 && len >= 2) {
                        // Ticks per bar are division * 4 * numerator / 2^denominatorPower; for 3/8
                        // at division 480 the bytes 3 and 3 give 480 * 4 * 3 / 8 = 720.
                        meter.put(tick, (division * 4L * (data[pos] & 0xFF)) / (1L << (data[pos + 1] & 0xFF)));
                    }
                    pos += len;
                    continue;
                }
                // System-exclusive events are skipped whole: the F0 or F7 byte, a variable-length
                // length, then that many bytes.
                if (first == 0xF0 || first == 0xF7) {
                    pos++;
                    if (pos >= end) {
                        break;
                    }
                    int len = 0;
                    do {
                        cur = data[pos++] & 0xFF;
                        len = (len << 7) | (cur & 0x7F);
                    } while ((cur & 0x80) != 0 && pos < end);
                    if ((cur & 0x80) != 0 || len < 0 || len > end - pos) {
                        break;
                    }
                    pos += len;
                    continue;
                }
                if ((first & 0x80) != 0) {
                    status = first;
                    pos++;
                }
                int kind = status & 0xF0;
                int channel = status & 0x0F;
                // Program change and channel pressure carry one data byte and every other channel
                // message carries two; a message cut off by the chunk end stops the track.
                if (pos + ((kind == 0xC0 || kind == 0xD0) ? 1 : 2) > end) {
                    break;
                }
                // note holds the first data byte, which is the key for note messages and the
                // controller number for control changes.
                int note = data[pos++] & 0xFF;
                int value = (kind == 0xC0 || kind == 0xD0) ? 0 : (data[pos++] & 0xFF);
                int key = (channel << 8) | note;
                // A note-on with velocity zero falls through to the release branch, because the
                // MIDI standard treats it as a note-off.
                if (kind == 0x90 && value > 0) {
                    long[] was = open.put(key, new long[]{tick, value});
                    if (was != null) { // overlapping same-key note: close it rather than lose it
                        raws.add(new Raw(was[0], tick, note, was[1] / 127f, track, channel));
                    }
                } else if (kind == 0x80 || kind == 0x90) {
                    long[] was = open.remove(key);
                    if (was != null) {
                        raws.add(new Raw(was[0], tick, note, was[1] / 127f, track, channel));
                    }
                } else if (kind == 0xB0 && note == 64 && channel != 9) { // sustain pedal
                    // Repeated down values while the pedal is already down are ignored, so one
                    // span runs from the first value of 64 or more to the first value below 64;
                    // spans are kept per track, not per channel.
                    if (value >= 64 && pedalDown < 0) {
                        pedalDown = tick;
                    } else if (value < 64 && pedalDown >= 0) {
                        pedals.add(new long[]{pedalDown, tick, track});
                        pedalDown = -1;
                    }
                }
            }
            lastTick = Math.max(lastTick, tick);
            // Notes still held when the track data ends are closed at the track's final tick
            // instead of being dropped, and a pedal still down is closed the same way.
            for (Map.Entry<Integer, long[]> e : open.entrySet()) {
                raws.add(new Raw(e.getValue()[0], tick, e.getKey() & 0xFF, e.getValue()[1] / 127f, track, e.getKey() >> 8));
            }
            if (pedalDown >= 0) {
                pedals.add(new long[]{pedalDown, tick, track});
            }
        }
        return new Parsed(raws, pedals, tempo, division, meter, lastTick);
    }

    /**
     * keep selects one part's notes, pedalTrack selects pedal spans by their track, and drums
     * switches hand assignment to drumHand. The meter map is copied because a default 4/4 entry
     * may be added to it.
     */
    private static Song build(String name, Parsed parsed, java.util.function.Predicate<Raw> keep,
                              java.util.function.IntPredicate pedalTrack, boolean drums) {
        List<Raw> raws = new ArrayList<>();
        for (Raw r : parsed.raws()) {
            if (keep.test(r)) {
                raws.add(r);
            }
        }
        TreeMap<Long, Integer> tempo = parsed.tempo();
        int division = parsed.division();
        TreeMap<Long, Long> meter = new TreeMap<>(parsed.meter());
        long lastTick = parsed.lastTick();
        List<long[]> pedals = new ArrayList<>();
        for (long[] pd : parsed.pedals()) {
            if (pedalTrack.test((int) pd[2])) {
                pedals.add(pd);
            }
        }

        // When several tracks are mixed, the first track carries the melody: the right hand.
        // With a single track the hand is read from the pitch: right from middle C (60) up, left below.
        int rightTrack = Integer.MAX_VALUE;
        boolean several = false;
        // several turns true as soon as a note's track differs from the lowest track seen so far,
        // so any two distinct tracks set it; rightTrack ends as the lowest track number present.
        for (Raw r : raws) {
            if (rightTrack != Integer.MAX_VALUE && r.track() != rightTrack) {
                several = true;
            }
            rightTrack = Math.min(rightTrack, r.track());
        }
        List<Song.Note> notes = new ArrayList<>(raws.size());
        for (Raw r : raws) {
            float start = seconds(r.on(), tempo, division);
            // Lengths are floored at 0.03 seconds, so a note that ends on its start tick still
            // sounds.
            float length = Math.max(0.03f, seconds(r.off(), tempo, division) - start);
            int hand = drums ? drumHand(r.midi())
                    : several ? (r.track() == rightTrack ? Song.RIGHT : Song.LEFT) : (r.midi() >= 60 ? Song.RIGHT : Song.LEFT);
            notes.add(new Song.Note(start, length, r.midi(), r.velocity(), hand));
        }
        // Pedal spans become a flat {down, up, ...} array in seconds, in the order they were
        // recorded.
        float[] pedal = new float[pedals.size() * 2];
        for (int i = 0; i < pedals.size(); i++) {
            pedal[i * 2] = seconds(pedals.get(i)[0], tempo, division);
            pedal[i * 2 + 1] = seconds(pedals.get(i)[1], tempo, division);
        }

        Song song = new Song(name, notes, pedal);
        // A file with no time signature at tick 0 gets 4/4, which is four quarter notes of
        // division ticks each.
        if (!meter.containsKey(0L)) {
            meter.put(0L, division * 4L);
        }
        List<Float> bars = new ArrayList<>();
        Long[] changes = meter.keySet().toArray(new Long[0]);
        // Bar starts are laid from each signature change up to the next change, or up to lastTick
        // for the last one, stepping by that signature's ticks per bar. A zero bar length is
        // raised to 1 tick, and the list is capped at 100000 entries.
        for (int i = 0; i < changes.length; i++) {
            long until = i + 1 < changes.length ? changes[i + 1] : lastTick;
            long bar = Math.max(1, meter.get(changes[i]));
            for (long barAt = changes[i]; barAt < until && bars.size() < 100000; barAt += bar) {
                bars.add(seconds(barAt, tempo, division));
            }
        }
        song.bars = new float[bars.size()];
        for (int i = 0; i < song.bars.length; i++) {
            song.bars[i] = bars.get(i);
        }
        // The beat grid: quarter-note ticks on the tempo map
        List<Float> beats = new ArrayList<>();
        // The step is never below 1 tick, and the grid is capped at 200000 beats.
        for (long beatAt = 0; beatAt <= lastTick && beats.size() < 200000; beatAt += Math.max(1, division)) {
            beats.add(seconds(beatAt, tempo, division));
        }
        song.beats = new float[beats.size()];
        for (int i = 0; i < song.beats.length; i++) {
            song.beats[i] = beats.get(i);
        }
        // beatsPerBar comes from the first signature only, counted in quarter notes and rounded:
        // 4/4 at division 480 gives 1920 / 480 = 4, and 6/8 gives 1440 / 480 = 3.
        song.beatsPerBar = (int) Math.max(1, Math.round((double) meter.firstEntry().getValue() / Math.max(1, division)));
        return song;
    }

    /** General MIDI percussion: which foot or hand a drum is struck with */
    private static int drumHand(int midi) {
        return switch (midi) {
            case 35, 36 -> Song.FOOT; // bass drums
            case 42, 44, 46 -> Song.RIGHT; // hi-hats
            case 49, 51, 52, 53, 55, 57, 59 -> Song.RIGHT; // cymbals
            default -> Song.LEFT; // snares, toms, everything else
        };
    }

    /**
     * Sums the time of each tempo segment that starts before tick, then adds the remaining ticks
     * at the tempo in force. Ticks divided by division give quarter notes, multiplied by seconds
     * per quarter; with division 480 and only the default tempo, tick 960 gives 960 * 0.5 / 480 =
     * 1.0 second. Each call scans the map from the start.
     */
    private static float seconds(long tick, TreeMap<Long, Integer> tempo, int division) {
        double seconds = 0;
        long from = 0;
        int micros = 500000;
        for (Map.Entry<Long, Integer> e : tempo.entrySet()) {
            if (e.getKey() >= tick) {
                break;
            }
            seconds += (e.getKey() - from) * (micros / 1000000.0) / division;
            from = e.getKey();
            micros = e.getValue();
        }
        return (float) (seconds + (tick - from) * (micros / 1000000.0) / division);
    }

    /**
     * Big-endian unsigned 16-bit read, the byte order of MIDI header fields.
     */
    private static int u16(byte[] data, int at) {
        return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
    }

    /**
     * Big-endian 32-bit read; callers mask the result with 0xFFFFFFFFL to treat it as unsigned.
     */
    private static int i32(byte[] data, int at) {
        return ((data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8) | (data[at + 3] & 0xFF);
    }
}
