/*
 * Writes a backing part for a song from that song's own notes. `of` builds a Plan, which reads the
 * beat grid, the number of bars, the median beat, which bars are silent, a density level for each
 * bar and a seeded random source. It then hands the Plan to one writer for the chosen style:
 * groove, strum, rhythm, or comp for any other style string. Each writer walks the bars, reads
 * harmony through chordIn, and builds voicings with voice, power or closeUnder, all folded into
 * the instrument's range by fit. The writers append notes through the strum, chord and note
 * helpers, and `of` finally clips the notes to the song and sorts them by start.
 */
package com.lanvorio.decocraft.common.music;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a backing part — strummed chords, rhythm guitar, a piano comp, or drums — from the
 * harmony the song's own notes sound.
 *
 * <p>The chart's beat grid is the clock everything below is written against, and its spacing is
 * never assumed to be even: a beat is whatever the grid says it is. How busy a part is comes from
 * how busy each four-bar phrase of the song is beside the rest of it.
 */
public final class Accompaniment {

    /**
     * The melody register's floor: notes at or above it count as the tune, and {@link #ceiling}
     * keeps the comp's right hand beneath them.
     */
    private static final int MELODY = 57;

    private Accompaniment() {
    }

    /**
     * The backing part for a song in the given style, or null where the song has nothing to
     * accompany. Every note is clipped to the song's length.
     */
    public static Song of(Song source, String style, SongLibrary.Instrument instrument) {
        if (source == null || source.notes.length == 0) return null;
        Plan plan = new Plan(source, style);
        List<Song.Note> out = new ArrayList<>();
        // The style must not be null, because Plan hashes it and a switch on a null String throws.
        // Any unrecognised style gets the comp.
        switch (style) {
            case "groove" -> groove(plan, out);
            case "strum" -> strum(plan, instrument, out);
            case "rhythm" -> rhythm(plan, instrument, out);
            default -> comp(plan, instrument, out);
        }
        // Drop notes outside the song or starting at its very end, and cut the ones running past it
        List<Song.Note> kept = new ArrayList<>(out.size());
        for (Song.Note n : out) {
            // A note is kept only if it starts at or after zero, starts more than 0.02s before the
            // end, and has a non-negative pitch. For a 60s song, a note at 59.99 is dropped, and
            // one starting at 58 with length 4 is cut to length 2.
            if (n.start() >= 0 && n.start() < source.length - 0.02f && n.midi() >= 0) {
                kept.add(n.end() <= source.length ? n
                        : new Song.Note(n.start(), source.length - n.start(), n.midi(), n.velocity(), n.hand()));
            }
        }
        if (kept.isEmpty()) return null;
        // List.sort is stable, so notes that share a start keep the order the helpers emitted them
        // in, such as a strum's low-to-high stroke.
        kept.sort((a, b) -> Float.compare(a.start(), b.start()));
        return new Song(source.name, kept, new float[0], source.length).timedAs(source);
    }

    /** What the chart asks of the accompanist, bar by bar — everything derived from the chart. */
    private static final class Plan {
        final Song song;
        final float[] beats;
        final int perBar;
        final int bars;
        /** The median beat: the song's own pulse, what every pattern and tempo is measured against. */
        final float beat;
        /** 0 sparse, 1 driving, 2 intense — a phrase's played density, comparative within the song. */
        final int[] level;
        /** Bars nobody plays: past the song's end, or with no harmony sounding in them. */
        final boolean[] silent;
        final java.util.Random random;

        Plan(Song song, String style) {
            this.song = song;
            this.beats = grid(song);
            this.perBar = Math.max(1, song.beatsPerBar);
            // Bars are the grid's gaps divided by beats per bar, rounded up, with at least one
            // bar. With 4 beats a bar, 33 grid points give 8 bars and 34 give 9, the last one
            // partial.
            this.bars = Math.max(1, (int) Math.ceil((beats.length - 1) / (double) perBar));
            // Always holds at least one entry. A one-point grid, which comes from a zero-length
            // song, leaves a single zero gap, so the beat falls to its 0.15s floor.
            float[] gaps = new float[Math.max(1, beats.length - 1)];
            for (int i = 0; i + 1 < beats.length; i++) gaps[i] = beats[i + 1] - beats[i];
            float[] s = gaps.clone();
            java.util.Arrays.sort(s);
            // Picks the upper median for an even count. Sorted gaps {0.5, 0.5, 0.6, 1.0} give s[2]
            // = 0.6.
            this.beat = Math.max(0.15f, s[s.length / 2]);
            // The seed depends only on the song's name and the style, so the same song in the same
            // style always gets the same choices.
            this.random = new java.util.Random(((long) song.name.hashCode() << 16) ^ style.hashCode());

            this.silent = new boolean[bars];
            double[] busy = new double[bars];
            for (int bar = 0; bar < bars; bar++) {
                float from = barFrom(bar);
                float to = barTo(bar);
                // A bar is silent if it starts at or past the song's end, or if chordIn finds no
                // note sounding in it.
                silent[bar] = from >= song.length || chordIn(song, from, to) == null;
                double sum = 0;
                for (int i = Math.max(0, song.firstAfter(from));
                        i < song.notes.length && song.notes[i].start() < to; i++) {
                    // Only onsets inside the bar count, each weighing 0.5 plus its velocity. The
                    // check on the start guards whatever index firstAfter returns.
                    if (song.notes[i].start() >= from) sum += 0.5 + song.notes[i].velocity();
                }
                // The sum becomes a rate per second, with the divisor floored at 0.1. Four onsets
                // of velocity 0.5 in a 2s bar give 4 / 2 = 2.
                busy[bar] = sum / Math.max(0.1f, to - from);
            }
            // Four-bar phrases: a phrase's level is set by how busy it is beside the rest of the
            // song, so a busier passage drives where a quieter one only comps.
            int phrases = (bars + 3) / 4;
            double[] phrase = new double[phrases];
            List<Double> heard = new ArrayList<>();
            for (int p = 0; p < phrases; p++) {
                double sum = 0;
                int n = 0;
                for (int bar = p * 4; bar < Math.min(bars, p * 4 + 4); bar++) {
                    if (!silent[bar]) { sum += busy[bar]; n++; }
                }
                // A value of -1 marks a phrase whose bars are all silent. It is kept out of the
                // median and gets level 1 below.
                phrase[p] = n == 0 ? -1 : sum / n;
                if (n > 0) heard.add(phrase[p]);
            }
            heard.sort(Double::compare);
            // The upper median of the heard phrases' averages, or 1 when none are heard.
            double middle = heard.isEmpty() ? 1 : heard.get(heard.size() / 2);
            this.level = new int[bars];
            for (int bar = 0; bar < bars; bar++) {
                double p = phrase[bar / 4];
                // With a median of 2.0, a phrase averaging 1.4 is below 1.44 and gets level 0, one
                // at 2.7 is above 2.6 and gets level 2, and one at 2.0 gets level 1. Every bar
                // takes its phrase's level.
                level[bar] = p < 0 ? 1 : p < middle * 0.72 ? 0 : p > middle * 1.3 ? 2 : 1;
            }
        }

        float at(int beatIndex) {
            // Clamps the index, so a beat past the grid reads as the grid's last position.
            return beats[Math.max(0, Math.min(beats.length - 1, beatIndex))];
        }

        float barFrom(int bar) {
            return at(bar * perBar);
        }

        float barTo(int bar) {
            float to = at(bar * perBar + perBar);
            // When both ends clamp to the same last grid point, the bar is instead given beat ×
            // perBar after its start, capped at the song's length. With a last beat at 30.0, a
            // 0.5s beat and 4 beats a bar, that gives 32.0.
            return to > barFrom(bar) ? to : Math.min(song.length, barFrom(bar) + beat * perBar);
        }

        /** The wall-clock extent of beat {@code k} of {@code bar}, read from the grid. */
        float beatFrom(int bar, int k) {
            int i = bar * perBar + k;
            // Past the grid, beats are extended at the median beat from the bar's start, which may
            // itself be a clamped value.
            return i < beats.length ? beats[i] : barFrom(bar) + k * beat;
        }

        float beatTo(int bar, int k) {
            int i = bar * perBar + k + 1;
            return i < beats.length ? beats[i] : beatFrom(bar, k) + beat;
        }

        /** A turn: a phrase's last bar, when another one follows and is actually played. */
        boolean phraseEnd(int bar) {
            // A turn needs a fourth bar of a phrase and a next bar that exists and is not silent.
            return bar % 4 == 3 && bar + 1 < bars && !silent[bar + 1];
        }

        /** The first bar of a section, where a crash marks that something has changed. */
        boolean sectionStart(int bar) {
            // True at bar 0, and at a phrase start where the level differs from the bar before. It
            // is also true at every eighth bar, even when the level is unchanged.
            return bar % 4 == 0 && (bar == 0 || level[bar] != level[bar - 1] || bar % 8 == 0);
        }

        boolean lastBar(int bar) {
            // Bars after the last played bar are all silent, so a bar followed only by silence
            // counts as the last.
            for (int b = bar + 1; b < bars; b++) if (!silent[b]) return false;
            return true;
        }

        /** The chord changes once per harmonic period — twice a bar in an even metre, once in an odd one. */
        int span() {
            // A bar of 4 gives 2, 6 gives 3, while 3 and 5 give the whole bar.
            return perBar % 2 == 0 ? perBar / 2 : perBar;
        }

        /** The chord over beat {@code k} of {@code bar}, falling back to the bar's earlier beats. */
        Chord chordAt(int bar, int k) {
            int s = span();
            // Rounds k down to the start of its harmonic period. With 4 beats, k = 3 starts at
            // beat 2, so the harmony is read over beats 2 to 4. If nothing sounds there, it is
            // read over beats 0 to 2 instead.
            int start = k / s * s;
            Chord chord = chordIn(song, beatFrom(bar, start), beatFrom(bar, Math.min(perBar, start + s)));
            if (chord == null && start > 0) {
                chord = chordIn(song, beatFrom(bar, 0), beatFrom(bar, start));
            }
            return chord;
        }

        Chord nextChord(int bar) {
            for (int b = bar + 1; b < bars; b++) {
                // The first chord of the next bar that is not silent, or null when none follows.
                if (!silent[b]) return chordAt(b, 0);
            }
            return null;
        }

        /** The melody's lowest pitch over a span, the register to stay beneath. */
        int melodyFloor(float from, float to) {
            int low = Integer.MAX_VALUE;
            // Starts the search song.longest earlier, and the test on end() admits notes that
            // began before the span but still sound in it.
            for (int i = Math.max(0, song.firstAfter(from - song.longest));
                    i < song.notes.length && song.notes[i].start() < to; i++) {
                Song.Note n = song.notes[i];
                if (n.end() > from && n.midi() >= MELODY) low = Math.min(low, n.midi());
            }
            // When no melody note sounds, it returns 74, which ceiling then clamps to 72.
            return low == Integer.MAX_VALUE ? 74 : low;
        }

        /** Whether the tune's melody is resting through the whole of a span. */
        boolean melodyRests(float from, float to) {
            for (int i = Math.max(0, song.firstAfter(from));
                    i < song.notes.length && song.notes[i].start() < to; i++) {
                Song.Note n = song.notes[i];
                // Only melody onsets inside the span break the rest. A melody note held over from
                // before still counts as resting.
                if (n.start() >= from && n.midi() >= MELODY) return false;
            }
            return true;
        }
    }

    /** The chart's beat positions; a song without a grid is given a steady half-second beat. */
    private static float[] grid(Song source) {
        // A chart grid with at least two points is used exactly as given.
        if (source.beats != null && source.beats.length > 1) return source.beats;
        // A 3.2s song gets ceil(6.4) + 1 = 8 beats, at 0, 0.5 and so on up to 3.5.
        int count = (int) Math.ceil(source.length / 0.5f) + 1;
        float[] beats = new float[count];
        for (int i = 0; i < count; i++) beats[i] = i * 0.5f;
        return beats;
    }

    /** The harmony over a span: its lowest sounding note, and its strongest pitch classes, the bass's first. */
    private record Chord(int bass, int[] classes) {

        int bassClass() {
            return Math.floorMod(bass, 12);
        }

        boolean minor() {
            // Minor when the chord holds a minor third above the bass and no major one
            boolean m3 = false, M3 = false;
            for (int c : classes) {
                // The interval of each class above the bass. For a bass class of 9 with classes
                // {9, 0, 4}, class 0 gives 3, a minor third, and 4 gives 7, so the chord is minor.
                int i = Math.floorMod(c - bassClass(), 12);
                if (i == 3) m3 = true;
                if (i == 4) M3 = true;
            }
            return m3 && !M3;
        }
    }

    /**
     * The harmony actually sounding over a span, read from the notes themselves: each pitch class
     * weighted by how long it sounds there, low notes the most, and the lowest note as the bass.
     */
    private static Chord chordIn(Song song, float from, float to) {
        double[] weight = new double[12];
        int bass = Integer.MAX_VALUE;
        double bassHeld = 0;
        for (int i = Math.max(0, song.firstAfter(from - song.longest));
                i < song.notes.length && song.notes[i].start() < to; i++) {
            Song.Note n = song.notes[i];
            // How long the note sounds inside the span. Overlaps of 0.01s or less are ignored
            // entirely, including for choosing the bass.
            double overlap = Math.min(to, n.end()) - Math.max(from, n.start());
            if (overlap <= 0.01) continue;
            // Notes below 60 weigh 1.5 per second, those from 60 to 71 weigh 1.0, and higher ones
            // 0.6. A 48 held 0.5s adds 0.75 to class 0.
            weight[n.midi() % 12] += overlap * (n.midi() < 60 ? 1.5 : n.midi() < 72 ? 1.0 : 0.6);
            // On a tie the longer-held note is the bass
            if (n.midi() < bass || n.midi() == bass && overlap > bassHeld) {
                bass = n.midi();
                bassHeld = overlap;
            }
        }
        // Nothing sounded, so the result is null, which Plan treats as a silent bar.
        if (bass == Integer.MAX_VALUE) return null;
        double most = 0;
        for (double w : weight) most = Math.max(most, w);
        Integer[] order = new Integer[12];
        for (int c = 0; c < 12; c++) order[c] = c;
        int bassClass = bass % 12;
        // Sorts the classes by weight, heaviest first. Arrays.sort on objects is stable, so equal
        // weights stay in ascending class order.
        java.util.Arrays.sort(order, (a, b) -> Double.compare(weight[b], weight[a]));
        List<Integer> classes = new ArrayList<>();
        classes.add(bassClass);
        for (int c : order) {
            // The chord holds at most three classes, the bass's first even if its weight is low.
            // Every other class needs at least 30% of the heaviest weight. With weights C 3.0, E
            // 1.2 and G 0.8 over an E bass, the threshold is 0.9, so C is added, E is skipped as
            // the bass, and G ends the loop, giving [4, 0].
            if (classes.size() >= 3 || weight[c] < most * 0.30) break;
            if (c != bassClass) classes.add(c);
        }
        int[] out = new int[classes.size()];
        for (int k = 0; k < out.length; k++) out[k] = classes.get(k);
        return new Chord(bass, out);
    }

    /** Folds a pitch into {@code [lowest, highest]}, keeping its pitch class. */
    private static int fit(int midi, int lowest, int highest) {
        while (midi < lowest) midi += 12;
        while (midi > highest && midi - 12 >= lowest) midi -= 12;
        // fit(40, 52, 76) gives 52, and fit(80, 40, 70) gives 68. When the range spans less than
        // an octave, the result can stay above highest, because lowering stops before it would
        // pass lowest.
        return midi;
    }

    /** The chord's bass pitch class in the octave from {@code bassLow}, fitted to the range. */
    private static int bassOf(Chord chord, int bassLow, int lowest, int highest) {
        // Places the bass class in the octave from bassLow upward. A bass of 57 with bassLow 40
        // gives 40 + floorMod(17, 12) = 45, which is then fitted to the range.
        return fit(bassLow + Math.floorMod(chord.bass() - bassLow, 12), lowest, highest);
    }

    /**
     * The fuller voicing the hand plays: the bass, the chord's other tones above it, its octave,
     * and the fifth where the voicing is still thin.
     */
    private static int[] voice(Chord chord, int bassLow, int lowest, int highest) {
        int bass = bassOf(chord, bassLow, lowest, highest);
        List<Integer> notes = new ArrayList<>();
        notes.add(bass);
        // The voicing reaches at most 19 semitones, an octave and a fifth, above the bass, or the
        // instrument's top.
        int top = Math.min(highest, bass + 19);
        for (int k = 1; k < chord.classes().length; k++) {
            int c = chord.classes()[k];
            // The first pitch of this class at least a minor third above the bass
            int n = bass + 3 + Math.floorMod(c - (bass + 3), 12);
            if (n <= top) notes.add(n);
        }
        if (bass + 12 <= top && !notes.contains(bass + 12)) notes.add(bass + 12);
        // The fifth is added only while the voicing has fewer than four notes. Bass 45 with
        // classes {9, 0, 4} already gives 45, 48, 52, 57, so it is skipped.
        if (notes.size() < 4 && bass + 7 <= top && !notes.contains(bass + 7)) notes.add(bass + 7);
        notes.sort(Integer::compare);
        return toArray(notes);
    }

    /** A power chord on the chord's bass: root, fifth and, where it fits, the octave. */
    private static int[] power(Chord chord, int lowest, int highest) {
        int root = bassOf(chord, 40, lowest, highest);
        // Only the octave is checked against highest. The root is placed from 40 and fitted.
        return root + 12 <= highest ? new int[] {root, root + 7, root + 12} : new int[] {root, root + 7};
    }

    /** The chord's tones each placed just beneath {@code ceiling}, close-spaced. */
    private static int[] closeUnder(Chord chord, int ceiling, int lowest, int highest) {
        List<Integer> notes = new ArrayList<>();
        for (int c : chord.classes()) {
            // The highest pitch of this class below the ceiling
            int n = ceiling - 1 - Math.floorMod(ceiling - 1 - c, 12);
            notes.add(fit(n, lowest, highest));
        }
        notes.sort(Integer::compare);
        return toArray(notes);
    }

    private static int[] toArray(List<Integer> list) {
        int[] out = new int[list.size()];
        for (int k = 0; k < out.length; k++) out[k] = list.get(k);
        return out;
    }

    /** The highest {@code count} notes of a sorted voicing. */
    private static int[] top(int[] notes, int count) {
        // Returns the whole voicing when count is at least its length.
        return java.util.Arrays.copyOfRange(notes, Math.max(0, notes.length - count), notes.length);
    }

    /**
     * Split a struck gesture's energy among its notes: up to three play at the velocity asked,
     * more each sound quieter.
     */
    private static float each(float velocity, int notes) {
        // A six-note gesture at 0.6 sounds each note at about 0.6 × 0.5^0.833 ≈ 0.34.
        return notes <= 3 ? velocity : velocity * (float) Math.pow(3.0 / notes, 0.833);
    }

    // --- Note-emitting helpers, so each style reads as what it is -------------

    /** A struck chord: near-simultaneous notes, every string sounding. */
    private static void strum(List<Song.Note> out, int[] notes, float at, float length, float loud, boolean down) {
        float v = each(loud, notes.length);
        // Voicings are sorted ascending, so a downstroke sounds low to high 12ms apart and an
        // upstroke high to low 8ms apart. Each note is 0.03s shorter than the stroke, but at least
        // 0.08s.
        float gap = down ? 0.012f : 0.008f;
        for (int k = 0; k < notes.length; k++) {
            int n = down ? notes[k] : notes[notes.length - 1 - k];
            out.add(new Song.Note(at + k * gap, Math.max(0.08f, length - 0.03f), n, v, 1));
        }
    }

    private static void chord(List<Song.Note> out, int[] notes, float at, float length, float loud, int hand) {
        float v = each(loud, notes.length);
        for (int k = 0; k < notes.length; k++) {
            // A 4ms roll in the array's order, every note held the full length but at least 0.08s.
            out.add(new Song.Note(at + k * 0.004f, Math.max(0.08f, length), notes[k], v, hand));
        }
    }

    private static void note(List<Song.Note> out, int midi, float at, float length, float loud, int hand) {
        out.add(new Song.Note(at, Math.max(0.06f, length), midi, loud, hand));
    }

    // ---------------------------------------------------------------- Strum --

    /**
     * The stroke patterns a bar is given, one eighth per character: {@code D} a downstroke,
     * {@code U} an upstroke, {@code .} a rest.
     */
    private static final String[] STROKE_PATTERNS = {"D.DU.UDU", "D.DUD.DU", "D..U.UDU"};

    /** Whether an eighth of the pattern is a downstroke, an upstroke, or a rest ({@code null}). */
    private static Boolean pattern(int variant, int eighth) {
        // The eighth index wraps at 8, so bars longer than four beats repeat the pattern.
        char c = STROKE_PATTERNS[variant].charAt(eighth % 8);
        return c == 'D' ? Boolean.TRUE : c == 'U' ? Boolean.FALSE : null;
    }

    private static void strum(Plan p, SongLibrary.Instrument instrument, List<Song.Note> out) {
        int lowest = instrument.lowest(), highest = instrument.highest();
        int variant = 0;
        for (int bar = 0; bar < p.bars; bar++) {
            if (p.silent[bar]) continue;
            // A new pattern is drawn at each phrase's first bar, but only if that bar is played.
            // Otherwise the previous pattern carries on.
            if (bar % 4 == 0) variant = p.random.nextInt(STROKE_PATTERNS.length);
            // Soft when the phrase is sparse, or when the beat is slower than 0.8s.
            boolean soft = p.level[bar] == 0 || p.beat > 0.8f;
            if (p.lastBar(bar)) { // a strum then a held chord closes the progression
                Chord c = p.chordAt(bar, 0);
                // One downstroke held from the bar's start to the song's end.
                if (c != null) strum(out, voice(c, 40, lowest, highest), p.barFrom(bar), p.song.length - p.barFrom(bar), 0.6f, true);
                continue;
            }
            // A phrase's last bar gives its final beat to a walk into the next chord
            boolean walk = p.phraseEnd(bar) && p.perBar >= 3;
            // A walk reserves the bar's last beat, so the strumming loop stops one beat early.
            int beats = walk ? p.perBar - 1 : p.perBar;
            for (int k = 0; k < beats; k++) {
                Chord c = p.chordAt(bar, k);
                if (c == null) continue;
                int[] notes = voice(c, 40, lowest, highest);
                float at = p.beatFrom(bar, k), next = p.beatTo(bar, k);
                float half = (next - at) / 2;
                if (p.perBar == 3) {
                    // In three: soft bars pick the chord two notes a beat; otherwise the root
                    // sounds on one and the upper strings are strummed on two and three.
                    if (soft) {
                        // A picking path through the voicing two notes per beat. At k = 1 it picks
                        // order[2] and then order[3], the top note. Indices beyond the voicing are
                        // clamped to its top.
                        int[] order = {0, 1, 2, notes.length - 1, 2, 1};
                        for (int e = 0; e < 2; e++) {
                            int idx = order[(k * 2 + e) % order.length];
                            note(out, notes[Math.min(idx, notes.length - 1)],
                                    at + e * half, half * 2.5f, e == 0 && k == 0 ? 0.5f : 0.38f, 1);
                        }
                    } else if (k == 0) {
                        note(out, notes[0], at, next - at, 0.52f, 1);
                    } else {
                        strum(out, top(notes, 4), at, next - at, 0.42f, true);
                    }
                    continue;
                }
                if (soft) {
                    // Root and fifth alternating on the beat, a treble note on the and
                    int bass = k % 2 == 0 ? notes[0] :
                            (notes[0] + 7 <= highest ? notes[0] + 7 : notes[Math.min(1, notes.length - 1)]);
                    note(out, bass, at, (next - at) * 1.5f, 0.5f, 1);
                    int[] treble = top(notes, 3);
                    // The treble note rotates with the beat and the phrase's variant.
                    note(out, treble[(k + variant) % treble.length], at + half, half * 2.5f, 0.38f, 1);
                    continue;
                }
                boolean drive = p.level[bar] == 2;
                for (int e = 0; e < 2; e++) {
                    // The position in the eight-eighth pattern. Beats past four wrap, so k = 5
                    // reads eighths 2 and 3.
                    int eighth = k % 4 * 2 + e;
                    float t = at + e * half;
                    // Intense bars with a beat of 0.4s or more strum down on every beat and up on
                    // every and. With a faster beat, the downstroke is held the whole beat and
                    // only odd beats get an upstroke.
                    if (drive && p.beat >= 0.4f) {
                        if (e == 0) strum(out, notes, t, half, k % 2 == 1 ? 0.62f : 0.55f, true);
                        else strum(out, top(notes, 3), t, half, 0.36f, false);
                        continue;
                    }
                    if (drive) {
                        if (e == 0) strum(out, notes, t, half * 2, k % 2 == 1 ? 0.6f : 0.55f, true);
                        else if (k % 2 == 1) strum(out, top(notes, 3), t, half, 0.36f, false);
                        continue;
                    }
                    Boolean down = pattern(variant, eighth);
                    if (down == null) continue;
                    // Downstrokes ring a full beat, and upstrokes 1.2 half-beats.
                    float length = half * (down ? 2 : 1.2f);
                    if (down) strum(out, notes, t, length, eighth == 0 ? 0.6f : 0.52f, true);
                    else strum(out, top(notes, 3), t, length, 0.34f, false);
                }
            }
            if (walk) {
                // The bar's last beat walks chromatically into the next chord's bass, two notes
                // approaching it from the side it is reached from.
                Chord c = p.chordAt(bar, p.perBar - 1), to = p.nextChord(bar);
                int k = p.perBar - 1;
                float at = p.beatFrom(bar, k), half = (p.beatTo(bar, k) - at) / 2;
                // Without a chord here or a chord to walk to, the last beat is a single held
                // strum, or nothing at all.
                if (c == null || to == null) {
                    if (c != null) strum(out, voice(c, 40, lowest, highest), at, half * 2, 0.5f, true);
                    continue;
                }
                int from = bassOf(c, 40, lowest, highest), target = bassOf(to, 40, lowest, highest);
                // The walk approaches the target from below when it is at or above the current
                // bass, and from above otherwise. From 45 to 50, it plays 48 then 49, and the next
                // bar lands on 50.
                int step = target >= from ? -1 : 1;
                note(out, fit(target + 2 * step, lowest, highest), at, half, 0.5f, 1);
                note(out, fit(target + step, lowest, highest), at + half, half, 0.52f, 1);
            }
        }
    }

    // ---------------------------------------------------------------- Rhythm --

    /** The pentatonic scales a lick runs over. */
    private static final int[] MAJOR_PENTATONIC = {0, 2, 4, 7, 9};
    private static final int[] MINOR_PENTATONIC = {0, 3, 5, 7, 10};

    // General MIDI drum notes
    private static final int KICK = 36, SNARE = 38, HAT = 42, OPEN_HAT = 46, CRASH = 49;
    private static final int RIDE = 51, TOM_HIGH = 50, TOM_MID = 47, TOM_LOW = 45, TOM_FLOOR = 41;

    /** A rhythm part: power-chord stabs, with a pentatonic lick at a phrase's turn. */
    private static void rhythm(Plan p, SongLibrary.Instrument instrument, List<Song.Note> out) {
        int lowest = instrument.lowest(), highest = instrument.highest();
        for (int bar = 0; bar < p.bars; bar++) {
            if (p.silent[bar]) continue;
            if (p.lastBar(bar)) {
                Chord c = p.chordAt(bar, 0);
                if (c != null) strum(out, power(c, lowest, highest), p.barFrom(bar), p.song.length - p.barFrom(bar), 0.6f, true);
                continue;
            }
            int level = p.level[bar];
            // The lick takes the last two beats in bars of four beats or more, and the last beat
            // otherwise.
            int lickBeats = p.perBar >= 4 ? 2 : 1;
            int lickFrom = p.perBar - lickBeats;
            // A phrase's last bar ends in a lick, where the melody rests through those beats
            boolean lick = p.phraseEnd(bar) && p.perBar >= 3 && p.melodyRests(p.beatFrom(bar, lickFrom), p.barTo(bar));
            int beats = lick ? lickFrom : p.perBar;
            for (int k = 0; k < beats; k++) {
                Chord c = p.chordAt(bar, k);
                if (c == null) continue;
                float at = p.beatFrom(bar, k), next = p.beatTo(bar, k), half = (next - at) / 2;
                // A quiet bar strikes only where a chord period starts
                boolean chordStarts = k % p.span() == 0;
                if (level == 0) {
                    if (chordStarts) {
                        // Held to the end of the chord's period
                        int length = Math.min(p.span(), p.perBar - k);
                        strum(out, voice(c, 40, lowest, highest), at,
                                p.beatFrom(bar, k + length) - at, 0.48f, true);
                    }
                    continue;
                }
                int[] pc = power(c, lowest, highest);
                // Driving bars, and every bar in three, stab the beat and its and; intense ones gallop
                if (level == 1 || p.perBar == 3) {
                    // One stab per beat when the beat is under 0.4s, two otherwise. Each stab is
                    // at most 0.13s.
                    int hits = p.beat < 0.4f ? 1 : 2;
                    for (int e = 0; e < hits; e++) {
                        float loud = e == 0 ? (k == 0 ? 0.52f : 0.46f) : 0.38f;
                        strum(out, pc, at + e * half, Math.min(0.13f, half * 0.6f), loud, true);
                    }
                } else if (k % 2 == 0) {
                    strum(out, pc, at, half * 3, 0.56f, true);
                } else {
                    strum(out, pc, at + half, half * 1.5f, 0.5f, true);
                }
            }
            if (lick) {
                Chord c = p.chordAt(bar, lickFrom);
                if (c == null) continue;
                int[] scale = c.minor() ? MINOR_PENTATONIC : MAJOR_PENTATONIC;
                // The chord's bass class is placed in the octave from 64 upward, then fitted to
                // the range.
                int root = fit(64 + Math.floorMod(c.bassClass() - 64, 12), lowest, highest);
                int steps = lickBeats * 2;
                boolean up = p.random.nextBoolean();
                // Upward runs start on degree 0 or 1, downward ones on 3 or 4, so a four-step run
                // stays near the scale's octave.
                int degree = up ? p.random.nextInt(2) : 3 + p.random.nextInt(2);
                float from = p.beatFrom(bar, lickFrom);
                float eighth = (p.barTo(bar) - from) / steps;
                for (int s = 0; s < steps; s++) {
                    int d = degree + (up ? s : -s);
                    // Degrees outside the scale wrap into neighbouring octaves. In minor, d = -1
                    // gives scale[4] - 12 = root - 2, and d = 6 gives scale[1] + 12.
                    int midi = root + scale[Math.floorMod(d, scale.length)] + 12 * Math.floorDiv(d, scale.length);
                    // The steps are evenly spaced to the bar's end. The last note rings 1.6 steps,
                    // and the rest 0.9 steps.
                    note(out, fit(midi, lowest, highest), from + s * eighth, eighth * (s == steps - 1 ? 1.6f : 0.9f),
                            s == 0 ? 0.55f : 0.48f, 1);
                }
            }
        }
    }

    // ------------------------------------------------------------------ Comp --

    /** A comp: left-hand bass low, right-hand chords beneath the melody line. */
    private static void comp(Plan p, SongLibrary.Instrument instrument, List<Song.Note> out) {
        int lowest = instrument.lowest(), highest = instrument.highest();
        int span = p.span();
        for (int bar = 0; bar < p.bars; bar++) {
            if (p.silent[bar]) continue;
            int level = p.level[bar];
            if (p.lastBar(bar)) {
                Chord c = p.chordAt(bar, 0);
                if (c == null) continue;
                float at = p.barFrom(bar), length = p.song.length - at;
                note(out, bassOf(c, 36, lowest, highest), at, length, 0.5f, 0);
                // The right hand enters 0.02s after the bass, and both are held to the song's end.
                chord(out, closeUnder(c, ceiling(p, at, p.barTo(bar)), lowest, highest), at + 0.02f, length, 0.42f, 1);
                continue;
            }
            for (int s = 0; s < p.perBar; s += span) {
                Chord c = p.chordAt(bar, s);
                if (c == null) continue;
                float from = p.beatFrom(bar, s), to = p.beatFrom(bar, Math.min(p.perBar, s + span));
                // Falls back to the median beat when the grid gives a period that does not move
                // forward.
                if (to <= from) to = from + p.beat * span;
                int bass = bassOf(c, 36, lowest, highest);
                int[] rh = closeUnder(c, ceiling(p, from, to), lowest, highest);
                // In three the span is the whole bar, so this branch runs once per bar.
                if (p.perBar == 3) {
                    // In three: the bass held from one, the right hand's chord on two and three
                    note(out, bass, from, to - from, 0.48f, 0);
                    for (int k = 1; k < 3; k++) {
                        float at = p.beatFrom(bar, k);
                        chord(out, rh, at, (p.beatTo(bar, k) - at) * 0.6f, level == 2 ? 0.4f : 0.34f, 1);
                    }
                } else if (level == 0) {
                    // The chord's second class placed in the octave above the bass, or the bass's
                    // own octave when the chord has only the bass class.
                    int third = c.classes().length > 1
                            ? fit(bass + 12 + Math.floorMod(c.classes()[1] - bass, 12), lowest, highest)
                            : bass + 12;
                    int[] figure = {bass, fit(bass + 7, lowest, highest), third, fit(bass + 7, lowest, highest)};
                    // The period is split into eighths at half the median beat, with at least one.
                    // A 1.0s period on a 0.5s beat gives 4. Each note is held to the period's end,
                    // so the figure builds up as a sustained arpeggio.
                    int eighths = Math.max(1, Math.round((to - from) / (p.beat / 2)));
                    float step = (to - from) / eighths;
                    for (int e = 0; e < eighths; e++) {
                        note(out, figure[e % figure.length], from + e * step, to - from - e * step,
                                e == 0 ? 0.42f : 0.30f, 0);
                    }
                } else if (level == 1) {
                    note(out, bass, from, to - from, 0.48f, 0);
                    float b1 = p.beatTo(bar, s) - from;
                    chord(out, rh, from + 0.015f, b1 * 0.9f, 0.38f, 1);
                    if (span >= 2) {
                        // The second chord falls on the and of the period's second beat. The span
                        // check keeps that beat inside the period.
                        float and = p.beatFrom(bar, s + 1) + (p.beatTo(bar, s + 1) - p.beatFrom(bar, s + 1)) / 2;
                        chord(out, rh, and, (to - and) * 0.9f, 0.32f, 1);
                    }
                } else {
                    // Intense bars hit the bass, and its octave if it fits, for one median beat.
                    // The fifth sounds on each later beat, and the right hand plays every beat,
                    // louder on odd beats.
                    note(out, bass, from, p.beat, 0.5f, 0);
                    if (bass + 12 <= highest) note(out, bass + 12, from, p.beat, 0.4f, 0);
                    for (int k = s; k < Math.min(p.perBar, s + span); k++) {
                        float at = p.beatFrom(bar, k);
                        float len = (p.beatTo(bar, k) - at) * 0.7f;
                        if (k > s) note(out, fit(bass + 7, lowest, highest), at, len, 0.38f, 0);
                        chord(out, rh, at + 0.015f, len, k % 2 == 1 ? 0.42f : 0.36f, 1);
                    }
                }
            }
        }
    }

    /**
     * The comp's ceiling: just beneath the melody's lowest note over the span, kept between 55 and
     * 72, so it moves with the tune bar by bar.
     */
    private static int ceiling(Plan p, float from, float to) {
        // A melody floor of 62 gives a ceiling of 61. A span with no melody gives 74 - 1, clamped
        // to 72.
        return Math.max(55, Math.min(72, p.melodyFloor(from, to) - 1));
    }

    // ---------------------------------------------------------------- Groove --

    /** The drum kit, bar by bar: a groove that follows the song's level, a crash at each section
     *  start and a fill at each phrase's turn. */
    private static void groove(Plan p, List<Song.Note> out) {
        // The first played bar always crashes, even when it is not a section start.
        boolean first = true;
        int variant = 0;
        for (int bar = 0; bar < p.bars; bar++) {
            if (p.silent[bar]) continue;
            // One of three groove variants is drawn at each played phrase start. Variant 1 adds a
            // pushed kick, and variant 2 swaps the hat for the ride and keeps the hat closed.
            if (bar % 4 == 0) variant = p.random.nextInt(3);
            int level = p.level[bar];
            boolean crash = first || p.sectionStart(bar);
            first = false;
            // Drums use hand 2 for the kick, 0 for the snare, and 1 for cymbals and toms.
            if (p.lastBar(bar)) { // a crash and a flat kick end the tune
                float at = p.barFrom(bar);
                note(out, CRASH, at, 1.5f, 0.60f, 1);
                note(out, KICK, at, 0.3f, 0.65f, 2);
                continue;
            }
            // A fill rides the bar a phrase closes on: one beat long, two every second phrase
            // where the bar has four beats or more.
            int fillBeats = p.phraseEnd(bar)
                    ? (bar % 8 == 7 && p.perBar >= 4 ? 2 : 1)
                    : 0;
            // With no fill, fillFrom equals perBar, so no beat reaches the fill branch.
            int fillFrom = p.perBar - fillBeats;
            for (int k = 0; k < p.perBar; k++) {
                float t = p.beatFrom(bar, k), next = p.beatTo(bar, k);
                float half = (next - t) / 2;
                if (k >= fillFrom) {
                    fill(p, out, t, next, k - fillFrom, fillBeats);
                    continue;
                }
                boolean one = k == 0;
                if (one && crash) note(out, CRASH, t, 1.0f, 0.55f, 1);
                if (p.perBar == 3) {
                    // In three: kick on one, hat on two and three, with snare and offbeat hats
                    // added when the bar is intense.
                    if (one) note(out, KICK, t, half, 0.58f, 2);
                    else {
                        note(out, HAT, t, half, 0.30f, 1);
                        if (level == 2) note(out, SNARE, t, half, 0.34f, 0);
                    }
                    if (level == 2) note(out, HAT, t + half, half, 0.22f, 1);
                    continue;
                }
                // The backbeat falls on two and four in four, otherwise mid-bar; the kick on the strong beats
                boolean back = p.perBar == 4 ? k % 2 == 1 : k == p.perBar / 2;
                boolean strong = p.perBar == 4 ? k % 2 == 0 : one;
                int cymbal = level == 2 && variant == 2 ? RIDE : HAT;
                // The on-beat cymbal is left out where the crash already marks beat one.
                if (!one || !crash) note(out, cymbal, t, half, level == 0 ? 0.26f : level == 1 ? 0.34f : 0.40f, 1);
                if (level >= 1) { // the and of the beat; the last of a build opens wide
                    // Opens the hat on the and of an intense bar's last beat, except under the
                    // ride variant.
                    boolean open = level == 2 && k == p.perBar - 1 && variant != 2;
                    note(out, open ? OPEN_HAT : cymbal, t + half, half, open ? 0.34f : level == 1 ? 0.24f : 0.30f, 1);
                }
                if (level == 0) { // sparse: a light kick and snare
                    if (one) note(out, KICK, t, half, 0.50f, 2);
                    else if (strong) note(out, KICK, t, half, 0.38f, 2);
                    if (back) note(out, SNARE, t, half, 0.30f, 0);
                    continue;
                }
                if (strong) note(out, KICK, t, half, one ? 0.64f : 0.58f, 2);
                if (back) note(out, SNARE, t, half, level == 2 ? 0.64f : 0.55f, 0);
                if (level == 2 && k == 1) note(out, KICK, t + half, half, 0.50f, 2); // the driving two
                // A pushed kick on the and of three
                if (level == 1 && variant == 1 && k == 2) note(out, KICK, t + half, half, 0.46f, 2);
            }
        }
    }

    /**
     * One beat of a fill: each hit a notch louder than the last, moving from the snare down the
     * toms over the whole fill.
     */
    private static void fill(Plan p, List<Song.Note> out, float t, float next, int beatOf, int beats) {
        // snare, then the toms from high down to floor
        int[] path = {SNARE, SNARE, TOM_HIGH, TOM_HIGH, TOM_MID, TOM_MID, TOM_LOW, TOM_FLOOR};
        // Two hits per beat when the beat is under 0.4s, four otherwise.
        int hits = p.beat >= 0.4f ? 4 : 2; // two hits a beat when the beat is quick
        float step = (next - t) / hits;
        int total = hits * beats;
        if (beatOf == 0) note(out, KICK, t, step, 0.55f, 2); // the fill still starts on the kick
        for (int h = 0; h < hits; h++) {
            int i = beatOf * hits + h;
            // Spreads the hits across the whole path in proportion. A two-beat fill of 8 hits
            // walks every entry, while a one-beat fill of 4 takes entries 0, 2, 4 and 6 and never
            // reaches the floor tom.
            int drum = path[Math.min(path.length - 1, i * path.length / Math.max(1, total))];
            // Velocity rises linearly from 0.44 on the first hit to 0.64 on the last hit of the
            // fill.
            note(out, drum, t + h * step, step, 0.44f + 0.20f * i / Math.max(1, total - 1),
                    drum == SNARE ? 0 : 1);
        }
    }
}
