/*
 * Loads and caches the mod's music resources: the songs.json playlists, the song files under
 * songs/ and the instrument files under instruments/. Every public lookup is synchronized on the
 * class and loads lazily: a null playlists field triggers a load of every songs.json copy, which
 * also fills HOW (per-file phrasing), MIDI_PARTS (track routing) and ENSEMBLE_FILES. song(...)
 * then picks what an instrument plays for a file: an ensemble part, the file as written, or a
 * cached generated accompaniment. Results are cached, failures included, until clear() drops all
 * caches together.
 */
package com.lanvorio.decocraft.common.music;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.utils.JsonParser;

/**
 * The music data read from resources: songs (built by {@link SheetReader} or {@link MidiReader}),
 * the {@code songs.json} playlists that group and pace them,
 * and the {@code instruments/} files that say which sound each instrument plays.
 *
 * Reading is lazy and cached until {@link #clear()}, and every copy of {@code songs.json}
 * found by {@link JsonParser#copies} is merged into the playlists.
 */
public final class SongLibrary {

    /** Root of the music resources. */
    public static final String ROOT = "assets/decocraft/music/";
    /** Name of the playlist that lists the multi-part songs. */
    public static final String ENSEMBLE = "ensemble";

    private SongLibrary() {}

    /**
     * An instrument read from a file in {@code instruments/}: its samples, volume, release
     * and how it accompanies.
     */
    public static final class Instrument {

        /** midi note -> sound id of a recording. */
        private final java.util.TreeMap<Integer, String> samples = new java.util.TreeMap<>();
        /** midi note -> value from the instrument file's {@code targets}. */
        public final java.util.Map<Integer, String> targets = new java.util.HashMap<>();
        /** Volume of this instrument. */
        public float volume = 1f;
        /** Release time of a note. */
        public float release = 0.35f;
        /** The hold lengths of the held recordings; phrasing picks the nearest one. */
        public float[] holds;
        /**
         * When true, sampleFor plays the nearest recording unpitched, accompanyStyle falls back to
         * groove, and melodic ignores a playlist named after this instrument.
         */
        public boolean percussion;
        /** The accompaniment style this instrument plays, see {@link SongLibrary#accompanyStyle}. */
        public String accompany;

        /**
         * The sample variant {@code <sample>_<i>} whose hold length is nearest to {@code seconds};
         * index {@code holds.length} stands for a 5 second reference.
         */
        public String held(String sample, float seconds) {
            // Without hold lengths there are no variants, so the plain sample name is used.
            if (holds == null || holds.length == 0) return sample;
            // Closeness is |log(seconds / hold)|, a ratio distance, and the 5 second reference is
            // tried first. Example: holds {1, 2} and 1.5 s give gaps 1.20 (reference), 0.41 and
            // 0.29, so the result is sample_1. The strict < keeps the earlier candidate on a tie,
            // and the 0.01 floor keeps the log finite for zero or negative input.
            int best = holds.length;
            double nearest = java.lang.Math.abs(
                    java.lang.Math.log(java.lang.Math.max(seconds, 0.01f) / 5f));
            for (int i = 0; i < holds.length; i++) {
                double gap = java.lang.Math.abs(
                        java.lang.Math.log(java.lang.Math.max(seconds, 0.01f) / holds[i]));
                if (gap < nearest) { nearest = gap; best = i; }
            }
            return sample + "_" + best;
        }

        /**
         * The recording nearest to this note and, in {@code pitchOut[0]}, the pitch factor that
         * turns it into the note. A pitched set stretches its nearest recording by the interval;
         * a percussion set plays every sample at factor 1.
         */
        public String sampleFor(int midi, float[] pitchOut) {
            // No recordings: null is returned and pitchOut is left untouched.
            if (samples.isEmpty()) return null;
            if (percussion) {
                pitchOut[0] = 1f;
                String own = samples.get(midi);
                if (own != null) return own;
                Integer below = samples.floorKey(midi);
                Integer above = samples.ceilingKey(midi);
                // Ties go to the lower recording because of <=. Example: recordings at 60 and 64
                // and note 62 give the one at 60.
                return samples.get(below == null ? above
                        : above == null ? below
                        : midi - below <= above - midi ? below : above);
            }
            Integer below = samples.floorKey(midi);
            Integer above = samples.ceilingKey(midi);
            // Non-empty samples guarantee that at least one of floor and ceiling exists, so
            // unboxing into from cannot fail.
            int from = below == null ? above
                    : above == null ? below
                    : midi - below <= above - midi ? below : above;
            // Equal-tempered ratio, clamped to the range 0.5..2.
            pitchOut[0] = (float) Math.max(0.5, Math.min(2, Math.pow(2, (midi - from) / 12.0)));
            // Example: a recording at 60 and note 67 give 2^(7/12) ≈ 1.498. A recording at 48 and
            // note 72 would need 4 but is clamped to 2, so notes more than an octave from every
            // recording play at the wrong pitch.
            return samples.get(from);
        }

        /** The midi notes that have a recording. */
        public java.util.List<Integer> recorded() {
            // A copy in ascending note order, because samples is a TreeMap; changing it does not
            // touch the instrument.
            return new java.util.ArrayList<>(samples.keySet());
        }

        /** The lowest recorded note, or 60 when there are none. */
        public int lowest() { return samples.isEmpty() ? 60 : samples.firstKey(); }

        /**
         * Highest recorded note, with the same 60 fallback as lowest() when there are no
         * recordings.
         */
        public int highest() { return samples.isEmpty() ? 60 : samples.lastKey(); }
    }

    /** file -> song; null when the file could not be read. */
    private static final java.util.Map<String, Song> SONGS = new java.util.HashMap<>();
    /** Ensemble songs by file -> part -> notes of that part. */
    private static final java.util.Map<String, java.util.Map<String, Song>> PARTS = new java.util.HashMap<>();
    /** The files listed in the ensemble playlist. */
    private static final java.util.List<String> ENSEMBLE_FILES = new java.util.ArrayList<>();

    /** Part -> MIDI track routing for {@code .mid} ensemble songs (defaults when absent). */
    private static final java.util.Map<String, java.util.Map<String, int[]>> MIDI_PARTS = new java.util.HashMap<>();

    /**
     * Instrument name mapped to an Instrument. A default Instrument is cached even when its file
     * is missing, so the warning is logged once per clear().
     */
    private static final java.util.Map<String, com.lanvorio.decocraft.common.music.SongLibrary.Instrument> INSTRUMENTS = new java.util.HashMap<>();
    /**
     * Null means songs.json has not been read. Readers call playlist("") to force the load, which
     * also fills HOW, MIDI_PARTS and ENSEMBLE_FILES.
     */
    private static java.util.Map<String, java.util.List<String>> playlists;

    /** file -> {pedalBars, detached}, phrasing the playlist assigns (unlisted: neutral). */
    private static final java.util.Map<String, float[]> HOW = new java.util.HashMap<>();

    /** Drops every cached playlist, song and instrument. */
    public static synchronized void clear() {
        // All caches are dropped together: SONGS and PARTS have HOW phrasing baked in, and MADE is
        // built from SONGS, so keeping any one of them would mix old data with reloaded playlists.
        SONGS.clear();
        PARTS.clear();
        MADE.clear();
        ENSEMBLE_FILES.clear();
        MIDI_PARTS.clear();
        INSTRUMENTS.clear();
        HOW.clear();
        playlists = null;
    }

    /** The ordered file list of a named playlist (loads {@code songs.json} on first use). */
    public static synchronized java.util.List<String> playlist(String name) {
        if (playlists == null) {
            playlists = new java.util.HashMap<>();
            // Copies are merged in the order JsonParser.copies returns them. Later copies only
            // append files that are not listed yet, but they overwrite HOW and MIDI_PARTS for a
            // file that appears again in object form.
            for (java.net.URL url : JsonParser.copies(ROOT + "songs.json")) {
                // A copy that fails to parse is logged and skipped; lists it had already added to
                // stay as they are.
                try (java.io.InputStream in = url.openStream()) {
                    com.google.gson.JsonObject root = com.google.gson.JsonParser
                            .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : root.entrySet()) {
                        java.util.List<String> files = playlists.computeIfAbsent(
                                e.getKey(), k -> new java.util.ArrayList<>());
                        for (com.google.gson.JsonElement f : e.getValue().getAsJsonArray()) {
                            String file;
                            if (f.isJsonObject()) { // {file, pedal_bars, detached, parts}
                                com.google.gson.JsonObject o = f.getAsJsonObject();
                                file = o.get("file").getAsString();
                                // Object entries without pedal_bars or detached get 0 and 1, the
                                // same values as a plain string entry, which leaves HOW untouched.
                                HOW.put(file, new float[] {
                                        o.has("pedal_bars") ? o.get("pedal_bars").getAsFloat() : 0f,
                                        o.has("detached") ? o.get("detached").getAsFloat() : 1f});
                                if (o.has("parts") && o.get("parts").isJsonObject())
                                    MIDI_PARTS.put(file, midiParts(o.getAsJsonObject("parts")));
                            } else {
                                file = f.getAsString();
                            }
                            // Keeps each playlist free of duplicates, in order of first appearance
                            // across all copies.
                            if (!files.contains(file)) files.add(file);
                        }
                    }
                } catch (Exception e) {
                    Decocraft.LOGGER.warn("{} could not be read: {}", url, e.toString());
                }
            }
            // Filled only inside this load block, and clear() empties it, so entries are never
            // doubled.
            ENSEMBLE_FILES.addAll(playlists.getOrDefault(ENSEMBLE, java.util.List.of()));
        }
        // An unknown name gives an immutable empty list; playlist("") is called elsewhere only to
        // force the load.
        return playlists.getOrDefault(name, java.util.List.of());
    }

    /** Parses a song's "parts" object: "guitar": [2, 3] (MIDI tracks) or "drums": "percussion". */
    private static java.util.Map<String, int[]> midiParts(com.google.gson.JsonObject parts) {
        // A LinkedHashMap keeps the parts in the order the JSON lists them.
        java.util.Map<String, int[]> out = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : parts.entrySet()) {
            com.google.gson.JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                int[] tracks = new int[v.getAsJsonArray().size()];
                for (int i = 0; i < tracks.length; i++) tracks[i] = v.getAsJsonArray().get(i).getAsInt();
                out.put(e.getKey(), tracks);
            } else if (v.isJsonPrimitive() && "percussion".equals(v.getAsString())) {
                out.put(e.getKey(), null); // null routes the part to the percussion track
            }
        }
        return out;
    }

    /** Generated accompaniments, built once per (file, instrument) - see {@link Accompaniment}. */
    private static final java.util.Map<String, Song> MADE = new java.util.HashMap<>();

    /**
     * The accompaniment style of an instrument: its file's {@code "accompany"}, else
     * {@code groove} for percussion, {@code rhythm} for electric instruments,
     * {@code strum} for guitars and {@code comp} otherwise.
     */
    public static String accompanyStyle(String instrumentName) {
        var instrument = instrument(instrumentName);
        if (instrument.accompany != null) return instrument.accompany;
        if (instrument.percussion) return "groove";
        if (instrumentName == null) return "comp";
        // electric is tested before guitar, so a name containing both gets rhythm, not strum.
        if (instrumentName.contains("electric")) return "rhythm";
        return instrumentName.contains("guitar") ? "strum" : "comp";
    }

    /** Whether the file is listed in the playlist of some non-percussion instrument. */
    public static synchronized boolean melodic(String file) {
        if (playlists == null) playlist("");
        for (java.util.Map.Entry<String, java.util.List<String>> e : playlists.entrySet()) {
            // Every playlist name other than ensemble is treated as an instrument name and loaded.
            // A missing instrument file gives a non-percussion default, so its playlist counts as
            // melodic.
            if (!ENSEMBLE.equals(e.getKey()) && e.getValue().contains(file)
                    && !instrument(e.getKey()).percussion) return true;
        }
        return false;
    }

    /**
     * The song an instrument plays for a file. Ensemble songs give the part's notes; a file on
     * the instrument's own playlist plays as written unless it is backing; otherwise a melodic
     * song becomes an accompaniment in the instrument's style.
     */
    public static synchronized Song song(String file, String list,
                                         String part, String instrumentName,
                                         boolean backing) {
        // The order of the checks matters: ensemble files never get an accompaniment, and
        // own-playlist files are played as written before any accompaniment is considered.
        if (file == null) return null;
        // For an ensemble file a null part returns null.
        if (isEnsemble(file)) return song(file, part);
        // backing skips this case, so even a song on the instrument's own playlist becomes an
        // accompaniment.
        if (!backing && list != null && playlist(list).contains(file)) return song(file);
        if (instrumentName != null && melodic(file)) {
            // Cached per file and instrument. containsKey, not get, is tested, so a null result
            // from Accompaniment.of is also cached and returned.
            String key = file + "|" + instrumentName;
            if (MADE.containsKey(key)) return MADE.get(key);
            Song made = Accompaniment.of(song(file), accompanyStyle(instrumentName),
                    instrument(instrumentName));
            MADE.put(key, made);
            return made;
        }
        // Reached for a null instrument name or a file no melodic playlist lists; the file plays
        // as written.
        return song(file);
    }

    /** Whether an instrument with this playlist and part can play the file. */
    public static synchronized boolean canPlay(String file, String list, String part, String instrumentName) {
        if (file == null) return false;
        if (isEnsemble(file)) return song(file, part) != null;
        // && binds tighter than ||: the file must be on the given playlist, or on some melodic
        // playlist, in which case an accompaniment can be made.
        return list != null && playlist(list).contains(file) || melodic(file);
    }

    /**
     * The songs from the members' playlists that every member can play. {@code members} is
     * (playlist, part, instrument); a song found in several playlists counts once.
     */
    public static synchronized java.util.List<String> bandSongs(java.util.List<String[]> members) {
        // The result follows the order of the first member's list, then new files from later
        // members. Example: members with lists [x, y] and [y, z] test x, y, z once each.
        java.util.List<String> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String[] m : members) {
            for (String file : playlistFor(m[0], m[1])) {
                // seen.add runs first, so a file rejected once is not tested again for another
                // member.
                if (seen.add(file) && members.stream().allMatch(o ->
                        canPlay(file, o[0], o[1], o[2]))) out.add(file);
            }
        }
        return out;
    }

    /** Whether {@code file} is listed in the ensemble playlist. */
    public static synchronized boolean isEnsemble(String file) {
        if (playlists == null) playlist("");
        return file != null && ENSEMBLE_FILES.contains(file);
    }

    /** The named playlist plus the ensemble songs that have this part. */
    public static synchronized java.util.List<String> playlistFor(String name, String part) {
        // A copy, so adding ensemble files does not change the cached playlist. playlist(name)
        // also forces loading before ENSEMBLE_FILES is read.
        java.util.List<String> out = new java.util.ArrayList<>(playlist(name));
        for (String file : ENSEMBLE_FILES) {
            // song(file, part) reads and caches each ensemble file's parts, so the first call may
            // read every ensemble song.
            if (!out.contains(file) && song(file, part) != null) out.add(file);
        }
        return out;
    }

    /** Whether this playlist and part can perform that song. */
    public static synchronized boolean canPlay(String file, String name, String part) {
        if (file == null) return false;
        // Unlike the four-argument canPlay, there is no accompaniment fallback: a non-ensemble
        // file must be on this playlist.
        return isEnsemble(file) ? song(file, part) != null : playlist(name).contains(file);
    }

    /** The ensemble songs that have every one of these parts. */
    public static synchronized java.util.List<String> ensembleFor(java.util.Collection<String> parts) {
        // Forces the playlist load before ENSEMBLE_FILES is read.
        playlist("");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String file : ENSEMBLE_FILES) {
            boolean all = true;
            // An empty parts collection leaves every ensemble song in the result.
            for (String part : parts) if (song(file, part) == null) { all = false; break; }
            if (all) out.add(file);
        }
        return out;
    }

    /** One part of an ensemble song, or null. */
    public static synchronized Song song(String file, String part) {
        // For a non-ensemble file the part is ignored and the whole song is returned.
        if (!isEnsemble(file)) return song(file);
        java.util.Map<String, Song> parts = parts(file);
        if (part == null) return null;
        // An exact key wins. Otherwise a key such as "guitar | bass" matches a part of "bass",
        // because each name is trimmed.
        Song exact = parts.get(part);
        if (exact != null) return exact;
        // "|"-separated part names match any of their names.
        for (java.util.Map.Entry<String, Song> e : parts.entrySet())
            for (String name : e.getKey().split("\\|"))
                if (name.trim().equals(part)) return e.getValue();
        return null;
    }

    /** An ensemble song split into its parts, cached per file. */
    private static java.util.Map<String, Song> parts(String file) {
        // A file that failed to load is cached as an empty map, so it is not read again until
        // clear().
        java.util.Map<String, Song> parts = PARTS.get(file);
        if (parts != null) return parts;
        parts = new java.util.LinkedHashMap<>();
        try (java.io.InputStream in = JsonParser.openPreferred(ROOT + "songs/" + file)) {
            if (in == null) {
                Decocraft.LOGGER.warn("Song {} not found in {}songs/", file, ROOT);
            } else if (file.toLowerCase(java.util.Locale.ROOT).endsWith(".json")) {
                parts.putAll(SheetReader.readParts(file, com.google.gson.JsonParser
                        .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject()));
            } else {
                // A MIDI file: each part takes the tracks routed to it in songs.json.
                java.util.Map<String, int[]> tracks = MIDI_PARTS.get(file);
                // The default routing is a piano part with an empty track list plus a drums part
                // on the percussion track.
                if (tracks == null) {
                    // No routing given: a piano part and a drums part.
                    tracks = new java.util.LinkedHashMap<>();
                    tracks.put("piano", new int[0]);
                    tracks.put("drums", null);         // null = the percussion track
                }
                parts.putAll(MidiReader.readParts(file, in, tracks));
            }
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Song {} could not be read: {}", file, e.toString());
        }
        // Phrasing is per song and applies to every part.
        float[] how = HOW.get(file);
        // Phrasing is applied before lengths are measured, so whole is the length of the longest
        // phrased part.
        float whole = 0;
        for (java.util.Map.Entry<String, Song> e : parts.entrySet()) {
            // pedal_bars is rounded to an int, so 1.5 becomes 2.
            if (how != null) e.setValue(e.getValue().played(Math.round(how[0]), how[1]));
            whole = Math.max(whole, e.getValue().length);
        }
        // All parts share the length of the longest one.
        for (java.util.Map.Entry<String, Song> e : parts.entrySet())
            e.setValue(e.getValue().lasting(whole));
        // Parts with no notes are dropped after stretching, so song(file, part) returns null for
        // them and canPlay treats them as absent.
        parts.values().removeIf(s -> s == null || s.notes.length == 0);
        PARTS.put(file, parts);
        return parts;
    }

    /** A song read from {@code songs/}, or null if it is missing or unreadable. */
    public static synchronized Song song(String file) {
        if (file == null) return null;
        // containsKey, not get, is tested, so a missing or unreadable file cached as null is not
        // read again until clear().
        if (SONGS.containsKey(file)) return SONGS.get(file);
        Song song = null;
        try (java.io.InputStream in = JsonParser.openPreferred(ROOT + "songs/" + file)) {
            if (in == null) {
                Decocraft.LOGGER.warn("Song {} not found in {}songs/", file, ROOT);
            } else if (file.toLowerCase(java.util.Locale.ROOT).endsWith(".json")) {
                song = SheetReader.read(file, com.google.gson.JsonParser
                        .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject());
            } else {
                song = MidiReader.read(file, in);
            }
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Song {} could not be read: {}", file, e.toString());
        }
        if (playlists == null) playlist(""); // the playlists (and HOW) load lazily
        // Phrasing applies only to files listed in songs.json in object form; without a HOW entry
        // the song is cached as read.
        float[] how = HOW.get(file);
        if (song != null && how != null) song = song.played(Math.round(how[0]), how[1]);
        // Cached even when null, together with its phrasing.
        SONGS.put(file, song);
        return song;
    }

    /** An instrument's sounds and timing, read once until {@link #clear()}. */
    public static synchronized com.lanvorio.decocraft.common.music.SongLibrary.Instrument instrument(String name) {
        com.lanvorio.decocraft.common.music.SongLibrary.Instrument instrument = INSTRUMENTS.get(name);
        if (instrument != null) return instrument;
        // A fresh instrument keeps volume 1, release 0.35 and no samples for any key the file
        // omits, and also when the file is missing.
        instrument = new com.lanvorio.decocraft.common.music.SongLibrary.Instrument();
        try (java.io.InputStream in = JsonParser.openPreferred(ROOT + "instruments/" + name + ".json")) {
            if (in == null) {
                Decocraft.LOGGER.warn("Instrument {} not found in {}instruments/", name, ROOT);
            } else {
                com.google.gson.JsonObject root = com.google.gson.JsonParser
                        .parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (root.has("volume")) instrument.volume = root.get("volume").getAsFloat();
                if (root.has("release")) instrument.release = root.get("release").getAsFloat();
                if (root.has("percussion")) instrument.percussion = root.get("percussion").getAsBoolean();
                if (root.has("accompany")) instrument.accompany = root.get("accompany").getAsString();
                if (root.has("targets")) for (java.util.Map.Entry<String, com.google.gson.JsonElement> e
                        : root.getAsJsonObject("targets").entrySet()) {
                    // Keys that Song.midiOf maps below 0 are skipped.
                    int midi = com.lanvorio.decocraft.common.music.Song.midiOf(e.getKey());
                    if (midi >= 0) instrument.targets.put(midi, e.getValue().getAsString());
                }
                // Index i of holds becomes the suffix _i that held() appends to a sample name.
                if (root.has("holds")) {
                    com.google.gson.JsonArray holds = root.getAsJsonArray("holds");
                    instrument.holds = new float[holds.size()];
                    for (int i = 0; i < instrument.holds.length; i++)
                        instrument.holds[i] = holds.get(i).getAsFloat();
                }
                // If two keys map to the same note, the later entry replaces the earlier one.
                if (root.has("samples")) {
                    for (java.util.Map.Entry<String, com.google.gson.JsonElement> e
                            : root.getAsJsonObject("samples").entrySet()) {
                        int midi = com.lanvorio.decocraft.common.music.Song.midiOf(e.getKey());
                        if (midi >= 0) instrument.samples.put(midi, e.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            // Fields set before the failure stay, and that partial instrument is still cached
            // below.
            Decocraft.LOGGER.warn("Instrument {} could not be read: {}", name, e.toString());
        }
        // Cached in every case, so a broken or missing file is read and logged at most once per
        // clear().
        INSTRUMENTS.put(name, instrument);
        return instrument;
    }
}
