/*
 * Runs songs on a music block and poses the model to match them. The server side picks, starts,
 * skips, loops and stops songs, either alone, by joining a nearby instrument that is already
 * playing, or by moving a whole nearby band on to a new song together. The client side sounds
 * notes as they fall due through the static sink and turns key, hammer, pedal and drum groups in
 * step. Playback state is mainly a song key and a start tick on the world clock, and every timing
 * is (gameTime - start) / 20 seconds, so server and client agree once save and load have carried
 * those values across. Each entry point (act, serverTick, clientTick) calls configure first, so
 * current() looks the song up with the block's present part, playlist and instrument. The note
 * cursors drop to -1 whenever the song, its start or its backing role changes, and are found again
 * with firstAfter on the next tick.
 */
package com.lanvorio.decocraft.common.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Plays songs on a block part. The server starts, advances and stops songs,
 * alone or together with nearby instruments; the client sounds the notes and
 * poses keys, hammers, pedals, drums and the player's arms to them.
 *
 * <p>{@code instrument} chooses the sound, {@code part} the voice played and
 * {@code playlist} the songs picked from; {@code part} and {@code playlist}
 * default to the instrument.</p>
 */
public final class MusicPlayer {

    /**
     * Storage keys for the song state; the musician and backing keys are written as literals in
     * save and load instead.
     */
    private static final String NBT_SONG  = "song";
    private static final String NBT_START = "songStart";
    private static final String NBT_TOUCH = "touch";
    private static final String NBT_TOUCH_AT = "touchAt";

    /** Ticks between starting a song and its first note. */
    private static final int LEAD_IN = 10;

    /** How long a note played by hand holds its key down, in seconds. */
    private static final float TOUCH_SECONDS = 0.35f;

    /** Notes further behind than this, in seconds, are skipped rather than sounded. */
    private static final float LATE = 0.15f;

    /**
     * One unseeded generator shared by every player for shuffles, random hand-played notes and
     * band picks, so these choices differ from run to run.
     */
    private static final Random RANDOM = new Random();

    // ---------------------------------------------------------------- config

    /// Reads the part, playlist and instrument this block uses from its config.
    private void configure(JsonContainer.Music cfg) {
        // Runs at the start of act, serverTick and clientTick, so a changed config is picked up on
        // the next call without a reload.
        this.part           = partOf(cfg);
        this.list           = playlistOf(cfg);
        this.instrumentName = cfg.instrument;
    }

    /**
     * The values current() passes to SongLibrary.song; they stay null until configure has run
     * once.
     */
    private String  part;
    private String  list;
    private String  instrumentName;

    // ----------------------------------------------------------------- state

    /// The song playing, a key into {@link SongLibrary}, or null when none is.
    private String  file;
    /// The world tick the song began at, on the same clock {@code time(level)} reads.
    private long    start;
    /// Whether this part plays along with another instrument's lead.
    private boolean backing;
    /// The index of the next note the server has not yet passed.
    private int     cursor = -1;
    /// The note last played by hand, -1 when none.
    private int     touch  = -1;
    /**
     * The game tick the hand-played note sounded. load compares it with the previous value to spot
     * a new touch, and pose times the key press from it.
     */
    private long    touchAt;
    /// The playlist in play, shuffled. Rebuilt when it runs out.
    private final List<String> deck = new ArrayList<>();
    /// The song that was started last, so shuffling does not repeat it.
    private String  last;
    /// When the client last ticked, to smooth the song's time between ticks.
    private long    tickNanos;
    /// Someone was seated here at the last check, so the song stops when they leave.
    private boolean seated;
    /// The player playing a stand-played instrument, or null.
    private java.util.UUID musician;

    /// The player playing this instrument, or null.
    public java.util.UUID musician() { return musician; }
    /// The next note the client has not yet sounded.
    private int     shown  = -1;
    /// A note was played by hand since the last client tick.
    private boolean touched;
    /**
     * The game tick the last particle was thrown, so particles come at most once every
     * particle_gap ticks.
     */
    private long    lastParticle;

    /// Called with the block and its particle when a part sounds a note; the client sets it.
    public static java.util.function.BiConsumer<net.minecraft.core.BlockPos, String> onNote;

    /** Receives the notes an instrument sounds. */
    public interface NoteSink {
        /// {@code held} and {@code release} are in ticks.
        void note(net.minecraft.core.BlockPos pos, String sample, float volume, float pitch, int held, int release);
    }
    /**
     * Static and shared by every player. While it is null, clientTick still moves its cursor past
     * due notes but sounds nothing.
     */
    public static NoteSink sink;

    /// The position of the held instrument each player is playing.
    public static final java.util.Map<java.util.UUID, net.minecraft.core.BlockPos> CARRIED = new java.util.concurrent.ConcurrentHashMap<>();

    /// How far to look for other instruments a player may be playing or seated at.
    private static final float ELSEWHERE = 24f;

    // -------------------------------------------------------------- playback

    /// Whether a song is playing.
    public boolean playing() {
        return file != null;
    }

    /// The song playing, or null.
    public String song() {
        return file;
    }

    /// Seconds into the song. On the client it is smoothed between ticks.
    public float time(Level level) {
        // The fraction of a 50 ms tick since the last clientTick, capped at 1. Only the client
        // adds it, and only clientTick sets tickNanos. Example: 25 ms after a client tick with
        // gameTime - start = 40, the time is 40.5 / 20 = 2.025 s, while the server reads 2.0 s.
        float partial = tickNanos == 0 ? 0f
                : Math.min(1f, (System.nanoTime() - tickNanos) / 50_000_000f);
        return (level.getGameTime() - start + (level.isClientSide() ? partial : 0)) / 20f;
    }

    // ------------------------------------------------------------- lifecycle

    /// Stores the song, its start and musician, and the last note played by hand.
    public void save(net.minecraft.world.level.storage.ValueOutput out) {
        // A stopped player writes no song fields at all, so load then reads the defaults: no song,
        // start 0, no musician and not backing.
        if (file != null) {
            out.putString(NBT_SONG, file);
            out.putLong(NBT_START, start);
            if (musician != null) out.putString("musician", musician.toString());
            if (backing) out.putBoolean("backing", true);
        }
        if (touch >= 0) {
            out.putInt(NBT_TOUCH, touch);
            out.putLong(NBT_TOUCH_AT, touchAt);
        }
    }

    public void load(net.minecraft.world.level.storage.ValueInput in) {
        // The old song, start and touch tick are kept so the values just read can be compared with
        // them below.
        String  was   = file;
        long    wasStart = start;
        long    wasTouchAt = touchAt;
        file   = in.getString(NBT_SONG).orElse(null);
        start  = in.getLongOr(NBT_START, 0);
        touch  = in.getIntOr(NBT_TOUCH, -1);
        touchAt = in.getLongOr(NBT_TOUCH_AT, 0);
        boolean wasBacking = backing;
        // backing only survives while there is a song. A stored flag without a song is dropped.
        backing = file != null && in.getBooleanOr("backing", false);
        // Backing changes which notes current() returns for this part, so both cursors must be
        // found again.
        if (backing != wasBacking) { cursor = -1; shown = -1; }
        musician = null;
        try {
            String who = in.getString("musician").orElse(null);
            // A malformed id string throws IllegalArgumentException, which is caught, and the
            // musician stays null.
            musician = who != null && file != null ? java.util.UUID.fromString(who) : null;
        } catch (IllegalArgumentException ignored) {}
        // A different song, or a new start of it, has new notes: look again for them.
        if (!java.util.Objects.equals(was, file) || wasStart != start) { cursor = -1; shown = -1; }
        // A note played by hand that is new to this side is shown.
        if (touch >= 0 && touchAt != wasTouchAt) touched = true;
        // A song that has just arrived counts as someone seated.
        if (file != null && was == null) seated = true;
    }

    /**
     * Handle a player acting on the block. {@code song} toggles, skips, stops or
     * starts a named song; {@code note} sounds one note of this instrument when no
     * song is playing.
     *
     * @return true if the action was handled
     */
    public boolean act(com.lanvorio.decocraft.common.JsonContainer.Action action,
                       com.lanvorio.decocraft.common.JsonContainer.Music cfg, Level level,
                       net.minecraft.core.BlockPos pos, Player by) {
        // Configure first, because join, next and current below read part, list and
        // instrumentName.
        configure(cfg);
        // A player riding something cannot start a stand-played instrument.
        if (cfg.stand_play && riding(by) && starts(action)) return false;

        // Any song action is handled even when it changes nothing. The method returns true below
        // whatever the switch did.
        if (action.song != null) {
            switch (action.song) {
                case "toggle" -> {
                    // Toggle stops a playing song. Otherwise it first tries to join a nearby lead
                    // and then falls back to this block's own deck. If the deck is empty, next
                    // returns null and begin stores a null file, so nothing plays.
                    if (file != null) stop(); else if (!join(cfg, level, pos)) begin(next(cfg), level);
                    // With seated cleared, a seat check that finds nobody will not stop a song
                    // started or stopped by hand. Only a seat that was occupied at an earlier
                    // check does that.
                    seated = false;
                }
                case "next"   -> advance(cfg, level, pos);
                case "stop"   -> stop();
                // Any other string is used directly as a song key.
                default       -> begin(action.song, level);
            }
            // A musician is recorded only for stand-played instruments and only while something
            // plays. serverTick then stops the song once that player leaves, mounts something or
            // moves out of reach.
            musician = file != null && cfg.stand_play && by != null ? by.getUUID() : null;
            return true;
        }
        // A single note is only sounded while no song is playing. Otherwise the action falls
        // through and returns false.
        if (action.note != null && file == null) {
            SongLibrary.Instrument instrument = SongLibrary.instrument(cfg.instrument);
            // A drum kit played at random hits one of its own recorded drums.
            List<Integer> kit = instrument.percussion ? instrument.recorded() : List.of();
            // For a non-drum "random" note, the pitch is drawn from the instrument's range clamped
            // to 48..84. Example: lowest 40 and highest 100 give 48 + nextInt(37), so 48 to 84. If
            // the highest is below 48, the bound becomes 1 and the note is always max(lowest, 48).
            // Any other value is parsed by Song.midiOf.
            int midi = "random".equals(action.note) && !kit.isEmpty() ? kit.get(RANDOM.nextInt(kit.size()))
                    : "random".equals(action.note) ? Math.max(instrument.lowest(), 48)
                            + RANDOM.nextInt(Math.max(1, Math.min(instrument.highest(), 84) - Math.max(instrument.lowest(), 48) + 1))
                    : Song.midiOf(action.note);
            // midiOf returns a negative value for a name it cannot read, and then the action is
            // not handled.
            if (midi < 0) return false;
            sound(instrument, midi, 0.9f, cfg, level, pos);
            // Recording the note and its tick lets pose press the matching key. Clients see it
            // after a sync, where load sets touched.
            touch = midi; touchAt = level.getGameTime();
            return true;
        }
        return false;
    }

    /** Start a named song after the lead-in. */
    public void begin(String song, Level level) {
        // The start lies LEAD_IN ticks ahead, so song time is negative for the first half second.
        // The cursor is set to 0 because no note can come before the start. backing is cleared
        // because a song begun here is this part's own line.
        file = song;
        start = level.getGameTime() + LEAD_IN;
        cursor = 0;
        last = song;
        backing = false;
    }

    /** Stop playing. */
    public void stop() {
        // start and last are left alone. last still keeps the next shuffle from repeating the song
        // that just stopped.
        file = null;
        cursor = -1;
        musician = null;
        backing = false;
    }

    /////////////////////////// instruments ///////////////////////////

    /// The voice this part plays: {@code part} when it is set, otherwise the instrument.
    public static String partOf(com.lanvorio.decocraft.common.JsonContainer.Music cfg) {
        // A null or blank part falls back to the instrument name.
        return cfg.part != null && !cfg.part.isBlank() ? cfg.part : cfg.instrument;
    }

    /// The playlist this part picks from: {@code playlist} when it is set, otherwise the instrument.
    private static String playlistOf(com.lanvorio.decocraft.common.JsonContainer.Music cfg) {
        // Only a null playlist falls back. An empty string is passed on unchanged.
        return cfg.playlist != null ? cfg.playlist : cfg.instrument;
    }

    /// The song in play.
    private Song current() {
        // Resolved again on every call from the song key and the configured part, so a change of
        // config or of backing takes effect at once.
        return file == null ? null : SongLibrary.song(file, list, part, instrumentName, backing);
    }

    // ------------------------------------------------------ playing together

    /// Another music block within reach, read straight off the loaded chunks.
    private record Member(AnimatedTileEntity te, MusicPlayer player,
                          com.lanvorio.decocraft.common.JsonContainer.Music cfg) {}

    /**
     * Every chunk overlapped by the square of side 2r around pos is visited. Example: x = 100 and
     * reach 24 give chunks 76 >> 4 = 4 through 124 >> 4 = 7. Blocks are then filtered by true
     * squared distance. A reach of zero or less returns an empty list.
     */
    private static List<Member> nearby(Level level, net.minecraft.core.BlockPos pos, float reach) {
        List<Member> out = new ArrayList<>();
        if (reach <= 0) return out;
        double reachSq = (double) reach * reach;
        int r = (int) Math.ceil(reach);
        for (int cx = (pos.getX() - r) >> 4; cx <= (pos.getX() + r) >> 4; cx++)
            for (int cz = (pos.getZ() - r) >> 4; cz <= (pos.getZ() + r) >> 4; cz++) {
                // Only chunks the level already holds are read. Instruments in chunks that are not
                // loaded are not counted.
                if (!level.hasChunk(cx, cz)) continue;
                for (net.minecraft.world.level.block.entity.BlockEntity be : level.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof AnimatedTileEntity te && !be.getBlockPos().equals(pos)
                            && be.getBlockPos().distSqr(pos) <= reachSq
                            && te.getMeta() != null && te.getMeta().music != null
                            && te.music() != null)
                        out.add(new Member(te, te.music(), te.getMeta().music));
            }
        return out;
    }

    /// Join a song already playing nearby that this part can play, keeping its time.
    private boolean join(com.lanvorio.decocraft.common.JsonContainer.Music cfg, Level level,
                         net.minecraft.core.BlockPos pos) {
        // The lead is the nearby playing instrument with the earliest start whose song this part
        // can play. On equal starts the first one found is kept.
        Member lead = null;
        for (Member m : nearby(level, pos, cfg.band_reach))
            if (m.player.file != null
                    && SongLibrary.canPlay(m.player.file, playlistOf(cfg), part, cfg.instrument)
                    && (lead == null || m.player.start < lead.player.start)) lead = m; // the one that started first
        if (lead == null) return false;
        // Copying the lead's key and start tick lines the notes up exactly. cursor -1 makes
        // serverTick find the current place with firstAfter.
        file = lead.player.file;
        start = lead.player.start;
        cursor = -1;
        last = file;
        backing = true;   // it plays along with the lead
        return true;
    }

    /// Move on to another song, together with the band playing the current one
    /// when there is one.
    private void advance(com.lanvorio.decocraft.common.JsonContainer.Music cfg, Level level,
                         net.minecraft.core.BlockPos pos) {
        // The band is only gathered while something is playing. A silent block always picks from
        // its own deck.
        List<Member> band = new ArrayList<>();
        // The band is only the instruments playing this same song in step.
        if (file != null) for (Member m : nearby(level, pos, cfg.band_reach))
            if (file.equals(m.player.file) && m.player.start == start) band.add(m);

        String pick = null;
        // bandSongs receives a playlist, part and instrument for each member, this block first,
        // and returns the songs they share.
        if (!band.isEmpty()) {
            List<String[]> who = new ArrayList<>();
            who.add(new String[] { playlistOf(cfg), partOf(cfg), cfg.instrument });
            for (Member m : band) who.add(new String[] { playlistOf(m.cfg), partOf(m.cfg), m.cfg.instrument });
            List<String> common = SongLibrary.bandSongs(who);
            // The current song is removed only when another choice remains, so a band that shares
            // a single song plays it again.
            if (common.size() > 1) common.remove(file);   // a different one when there is one
            if (!common.isEmpty()) pick = common.get(RANDOM.nextInt(common.size()));
        }
        // With no band, or no shared song, this block's own shuffled deck is used. A null from
        // there means its playlist is empty, so playback stops.
        if (pick == null) pick = next(cfg);
        if (pick == null) { stop(); return; }

        // begin sets the start tick that every band member copies below, so all parts start
        // together after the lead-in.
        begin(pick, level);
        // The lead is the first instrument whose own playlist holds the song,
        // this one before the band.
        MusicPlayer lead = SongLibrary.playlistFor(playlistOf(cfg), partOf(cfg)).contains(pick) ? this : null;
        for (Member m : band)
            if (lead == null && SongLibrary.playlistFor(playlistOf(m.cfg), partOf(m.cfg)).contains(pick)) lead = m.player;
        // A song written for the whole band has no lead: every part plays its own line.
        boolean written = SongLibrary.isEnsemble(pick);
        // Every part except the lead plays as backing, unless the song is an ensemble piece, in
        // which case none does.
        backing = !written && lead != null && lead != this;
        // Members whose part cannot play the pick keep their old song and start, so they drop out
        // of step with the band.
        for (Member m : band) {
            // Every part that can play the song plays it, and the rest keep what they had.
            String theirs = partOf(m.cfg);
            if (!SongLibrary.canPlay(pick, playlistOf(m.cfg), theirs, m.cfg.instrument)) continue;
            m.player.file = pick;
            m.player.start = start;
            m.player.cursor = 0;
            m.player.last = pick;
            m.player.backing = !written && lead != null && lead != m.player;
            // The member is configured with its own config, so its current() resolves its own part
            // rather than this block's.
            m.player.configure(m.cfg);
            // Marks the member changed and sends a block update with UPDATE_ALL, so its new song is
            // saved and reaches clients.
            m.te.setChanged();
            level.sendBlockUpdated(m.te.getBlockPos(), m.te.getBlockState(), m.te.getBlockState(), Block.UPDATE_ALL);
        }
    }

    /// The next song for this part, shuffled and never immediately repeating.
    private String next(com.lanvorio.decocraft.common.JsonContainer.Music cfg) {
        // The deck is only rebuilt when it is empty, so each song in a playlist is dealt once per
        // round before any repeats.
        if (deck.isEmpty()) {
            deck.addAll(SongLibrary.playlistFor(playlistOf(cfg), partOf(cfg)));
            java.util.Collections.shuffle(deck, RANDOM);
            // Not the song that just played.
            if (deck.size() > 1 && deck.get(0).equals(last)) deck.add(deck.remove(0));
        }
        // null only when the playlist itself is empty.
        return deck.isEmpty() ? null : deck.remove(0);
    }

    /**
     * Server tick: start a song for a seated player, stop one whose player has
     * left, and loop or stop a finished song.
     *
     * @return true when it changed what is playing, so the block should be updated
     */
    public boolean serverTick(com.lanvorio.decocraft.common.JsonContainer.Music cfg, Level level,
                              net.minecraft.core.BlockPos pos) {
        // Must come before current() and next(), which read the configured part and playlist.
        configure(cfg);

        // Every ten ticks: someone seated starts or joins a song, and an emptied seat stops it.
        if (cfg.seat_play && (level.getGameTime() + pos.asLong()) % 10 == 0) {
            boolean someone = someoneSeated(cfg, level, pos);
            // A newly seated player joins a song already playing nearby before starting one of
            // their own.
            if (someone && file == null && join(cfg, level, pos)) { seated = true; return true; }
            if (someone && file == null) {
                String first = next(cfg);
                if (first != null) {
                    begin(first, level);
                    // A configured seat delay in seconds can lengthen the lead-in but never
                    // shorten it. Example: 1.5 s gives 30 ticks, while 0.2 s gives 4 ticks, raised
                    // to 10.
                    start = level.getGameTime() + Math.max(LEAD_IN, Math.round(cfg.seat_delay * 20));
                    seated = true;
                    return true;
                }
            }
            // Only an empty seat that was occupied at an earlier check stops the song. It does so
            // once and reports the change.
            if (someone) seated = true;
            else if (seated) { seated = false; if (file != null) { stop(); return true; } }
        }

        // Nothing below applies without a song.
        if (file == null) return false;

        // The musician has gone, mounted something or walked out of reach.
        if (cfg.stand_play && (level.getGameTime() + pos.asLong()) % 10 == 0) {
            // getPlayerByUUID finds no one for an absent player, and a null musician counts the
            // same way, so a stand-played song with no musician stops at the next check.
            Player who = musician == null ? null : level.getPlayerByUUID(musician);
            if (who == null || riding(who) || who.distanceToSqr(
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > cfg.seat_reach * cfg.seat_reach) {
                stop();
                return true;
            }
        }

        // A key that no longer resolves for this part stops playback rather than leaving a song
        // that never ends.
        Song song = current();
        if (song == null) { stop(); return true; }       // nothing to play

        // Server time is whole ticks only. The smoothing in time(level) is client-side.
        float t = (level.getGameTime() - start) / 20f;
        // After a join or a load the cursor is -1 and is placed at the first note after now.
        if (cursor < 0) cursor = song.firstAfter(t);
        // A song ends gap seconds after its length. Example: length 60 and gap 2 end it once t
        // passes 62 s, and then it either moves on with the band or stops.
        if (t > song.length + cfg.gap) {
            if (cfg.loop) advance(cfg, level, pos); else stop();
            return true;
        }
        // False means nothing changed, so the caller need not send an update.
        return false;
    }

    /////////////////////////// seating ///////////////////////////

    /// Whether a seated player within reach belongs to this block and plays no other.
    private static boolean someoneSeated(com.lanvorio.decocraft.common.JsonContainer.Music cfg,
                                         Level level, net.minecraft.core.BlockPos pos) {
        // The nearby list is built lazily, at most once per call, and only if some seated player
        // passes the floor and reach tests.
        List<Member> others = null;
        for (Player player : level.players()) {
            if (!(player.getVehicle() instanceof com.lanvorio.decocraft.common.entities.DecoSeatEntity)) continue;
            // A seated player two or more blocks above or below belongs to another floor.
            if (Math.abs(player.getY() - pos.getY()) >= 2) continue;   // another floor
            if (player.distanceToSqr(pos.getX() + 0.5, player.getY(), pos.getZ() + 0.5)
                    > cfg.seat_reach * cfg.seat_reach) continue;

            // The search reaches at least ELSEWHERE, and six past seat_reach, so any seat-played
            // instrument this player might belong to is included when seatOf ranks them.
            if (others == null) others = nearby(level, pos, Math.max(cfg.seat_reach + 6, ELSEWHERE));
            // Counts only if this block wins the player under seatOf's ranking and the player is
            // not playing a stand instrument elsewhere. Each seated player drives at most one
            // instrument this way.
            if (pos.equals(seatOf(player, others, pos, cfg)) && playedBy(player, others) == null) return true;
        }
        return false;
    }

    /// Another instrument nearby that this player is playing or seated at, or null.
    public static net.minecraft.core.BlockPos playingElsewhere(Level level, net.minecraft.core.BlockPos pos,
            com.lanvorio.decocraft.common.JsonContainer.Music cfg, Player player) {
        // An instrument the player is playing takes precedence over one their seat belongs to.
        List<Member> others = nearby(level, pos, ELSEWHERE);
        net.minecraft.core.BlockPos played = playedBy(player, others);
        if (played != null) return played;
        net.minecraft.core.BlockPos seat = seatOf(player, others, pos, cfg);
        // A seat that resolves to this block itself is not "elsewhere".
        return seat == null || seat.equals(pos) ? null : seat;
    }

    /// The instrument among these that this player is playing, or null.
    private static net.minecraft.core.BlockPos playedBy(Player player,
            List<Member> instruments) {
        // Only playing instruments count, since stop clears the musician anyway.
        for (Member m : instruments)
            if (m.player.file != null && player.getUUID().equals(m.player.musician)) return m.te.getBlockPos();
        return null;
    }

    /// The seat-played instrument a seated player belongs to: the one the seat is
    /// part of, otherwise the nearest within reach on the same floor.
    private static net.minecraft.core.BlockPos seatOf(Player player,
            List<Member> others, net.minecraft.core.BlockPos self,
            com.lanvorio.decocraft.common.JsonContainer.Music selfCfg) {
        // Index -1 stands for this block, so it is ranked with its neighbours under the same
        // rules.
        if (!(player.getVehicle() instanceof com.lanvorio.decocraft.common.entities.DecoSeatEntity seat)) return null;
        net.minecraft.core.BlockPos best = null;
        double bestD = 0;
        for (int i = -1; i < others.size(); i++) {
            net.minecraft.core.BlockPos at = i < 0 ? self : others.get(i).te.getBlockPos();
            com.lanvorio.decocraft.common.JsonContainer.Music cfg = i < 0 ? selfCfg : others.get(i).cfg;
            // Instruments that are not seat-played never claim a seated player.
            if (cfg == null || !cfg.seat_play) continue;
            double d;
            // The block the seat names as its source scores -1, which beats any squared distance,
            // so it wins regardless of floor or reach.
            if (at.equals(seat.sourcePos())) {
                d = -1;   // the seat belongs to this block
            } else if (Math.abs(player.getY() - at.getY()) >= 2) {
                continue;   // another floor
            } else {
                d = player.distanceToSqr(at.getX() + 0.5, player.getY(), at.getZ() + 0.5);
                if (d > cfg.seat_reach * cfg.seat_reach) continue;
            }
            // The closest wins. Ties go to the smaller packed position, so every block running
            // this ranking picks the same owner for the player.
            if (best == null || d < bestD || (d == bestD && at.asLong() < best.asLong())) { best = at; bestD = d; }
        }
        return best;
    }

    /// Whether the player rides something other than a deco seat.
    public static boolean riding(Player player) {
        // A null player is not riding, and sitting on a deco seat does not count as riding.
        return player != null && player.getVehicle() != null
                && !(player.getVehicle() instanceof com.lanvorio.decocraft.common.entities.DecoSeatEntity);
    }

    /// Whether an action would start something playing rather than stop it.
    public boolean starts(com.lanvorio.decocraft.common.JsonContainer.Action action) {
        // Example: "toggle" or "next" while a song plays only stops or skips, so it returns false.
        // A named song returns true whether or not something plays, and a note always returns
        // true.
        if (action.note != null) return true;
        if (action.song == null || "stop".equals(action.song)) return false;
        // A toggle or a skip starts only when nothing is playing.
        return file == null || (!"toggle".equals(action.song) && !"next".equals(action.song));
    }

    /// Client tick: records who carries a held instrument, sounds the notes that
    /// have come due, and throws a particle when a note sounded.
    public void clientTick(JsonContainer.Music cfg, Level level, BlockPos pos) {
        // Timestamp for time(level)'s smoothing between ticks. It is set before anything else
        // reads the time this tick.
        tickNanos = System.nanoTime();
        configure(cfg);
        // CARRIED is only kept for held instruments. It maps the musician to this block while
        // playing and otherwise drops any entry pointing here, matched by position value.
        if (cfg.held != null) {
            if (file != null && musician != null) CARRIED.put(musician, pos.immutable());
            else if (!CARRIED.isEmpty()) CARRIED.values().remove(pos);
        }
        // A hand-played touch seen in load also counts as a note for the particle below.
        boolean note = touched;
        touched = false;
        Song song = current();
        if (song != null) {
            float t = (level.getGameTime() - start) / 20f;
            // Placed at the first note after now, so joining or loading mid-song does not replay
            // earlier notes.
            if (shown < 0) shown = song.firstAfter(t);
            SongLibrary.Instrument instrument = SongLibrary.instrument(cfg.instrument);
            float[] pitch = new float[1];
            // Every due note moves the cursor on, including those skipped as late or left
            // unsounded for lack of a sample or sink.
            while (shown < song.notes.length && song.notes[shown].start() <= t) {
                Song.Note n = song.notes[shown++];
                // After a stall, any note more than LATE seconds overdue is dropped instead of all
                // sounding at once.
                if (n.start() < t - LATE) continue;   // too far behind to sound
                note = true;
                // sampleFor also writes the playback pitch into pitch[0].
                String sample = instrument.sampleFor(n.midi(), pitch);
                if (sample == null || sink == null) continue;
                // How long the note is held in seconds, measured to its release point in the song.
                float held = song.releaseOf(n) - n.start();
                // Velocity is floored at 0.05 and softened by a 0.6 power. Example: velocity 0.5
                // gives 0.5^0.6, about 0.66, times the instrument and block volumes.
                float loud = instrument.volume * cfg.volume * (float) Math.pow(Math.max(0.05f, n.velocity()), 0.6);
                if (instrument.percussion) {
                    // Drums and holding instruments pass Integer.MAX_VALUE as held and a 1-tick
                    // release, so the sink lets the sample run its own length.
                    sink.note(pos, sample, loud, pitch[0], Integer.MAX_VALUE, 1);
                } else if (instrument.holds != null) {
                    sink.note(pos, instrument.held(sample, held), loud, pitch[0], Integer.MAX_VALUE, 1);
                } else {
                    // Other instruments convert to ticks, at least 1 each. Example: held 0.5 s
                    // gives 10 ticks, and release 0.02 s rounds to 0, raised to 1.
                    sink.note(pos, sample, loud, pitch[0], Math.max(1, Math.round(held * 20f)),
                            Math.max(1, Math.round(instrument.release * 20f)));
                }
            }
        }
        // Throttled to one particle per particle_gap ticks, minimum 1. The absolute difference
        // also lets a particle through when the game time has gone backwards.
        if (note && onNote != null && cfg.particle != null
                && Math.abs(level.getGameTime() - lastParticle) >= Math.max(1, cfg.particle_gap)) {
            lastParticle = level.getGameTime();
            onNote.accept(pos, cfg.particle);
        }
    }

    /// Plays one note of the instrument from the block, louder the higher the velocity.
    private static void sound(SongLibrary.Instrument instrument, int midi, float velocity,
                              JsonContainer.Music cfg, Level level, BlockPos pos) {
        // Example: act's velocity 0.9 scales volume by 0.4 + 0.6 * 0.9 = 0.94. A pitch with no
        // sample stays silent.
        float[] pitch = new float[1];
        String sample = instrument.sampleFor(midi, pitch);
        if (sample == null) return;
        DecocraftBlock.scriptSound(level, pos, instrument.held(sample, 0.8f),
                instrument.volume * cfg.volume * (0.4f + 0.6f * velocity), pitch[0]);
    }

    /////////////////////////// hands ///////////////////////////

    private static final class Rig {
        /**
         * Key and hammer groups by MIDI note, 0 to 127, plus the sustain pedal group.
         */
        final java.util.Map<Integer, UUID> keys = new java.util.HashMap<>();
        final java.util.Map<Integer, UUID> hammers = new java.util.HashMap<>();
        UUID pedal;
    }
    /**
     * Weakly keyed, so a model's rig goes once the model itself is no longer referenced.
     */
    private static final java.util.Map<com.lanvorio.decocraft.models.bbmodel.BBModel, Rig> RIGS = new java.util.WeakHashMap<>();

    /** The instrument's mechanism by the names the editor gives it. A model with none gives an empty rig. */
    private static synchronized Rig rig(com.lanvorio.decocraft.models.bbmodel.BBModel model) {
        // Built once per model under the class lock. Later calls return the cached rig, so
        // renaming groups in a loaded model has no effect.
        Rig rig = RIGS.get(model);
        if (rig != null) return rig;
        rig = new Rig();
        if (model.uuidMap != null) for (java.util.Map.Entry<UUID, com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase> e
                : model.uuidMap.entrySet()) {
            if (!(e.getValue() instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup group) || group.name == null) continue;
            String name = group.name.toLowerCase(java.util.Locale.ROOT).trim();
            // Names are lowercased and trimmed first. Any of three pedal names sets the pedal, and
            // the last one met in map order wins.
            if (name.equals("pedal") || name.equals("pedal_sustain") || name.equals("sustain_pedal")) {
                rig.pedal = e.getKey();
            } else if (name.startsWith("hammer_")) {
                // "hammer_" is 7 characters, and each underscore-separated piece after it is read
                // as a note, so one hammer group can serve several keys.
                for (String note : name.substring(7).split("_")) put(rig.hammers, note, e.getKey());
            } else if (name.endsWith("_hammer")) {
                // Drops the 7-character "_hammer" suffix and reads what remains as the note.
                put(rig.hammers, name.substring(0, name.length() - 7), e.getKey());
            } else if (name.startsWith("key_")) {
                // Any other name starting with a through g is tried as a note name. One that does
                // not parse is dropped by put.
                put(rig.keys, name.substring(4), e.getKey());
            } else if (!name.isEmpty() && name.charAt(0) >= 'a' && name.charAt(0) <= 'g') {
                // A key named for the note it strikes.
                put(rig.keys, name, e.getKey());
            }
        }
        // The rig is cached even when it is empty, so a model with no mechanism is not scanned
        // again.
        RIGS.put(model, rig);
        return rig;
    }

    private static void put(java.util.Map<Integer, UUID> into, String note, UUID group) {
        int midi = Song.midiOf(note);
        // Only notes 0 to 127 fit the per-key arrays. A name that does not parse gives a negative
        // value and is ignored.
        if (midi >= 0 && midi < 128) into.putIfAbsent(midi, group); // the first of a repeated name, not the last
    }

    /**
     * A fresh copy of the group's pivot. Null for a missing group, a missing map or a group
     * without an origin.
     */
    private static float[] origin(com.lanvorio.decocraft.models.bbmodel.BBModel model, UUID group) {
        com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase base = group == null || model.uuidMap == null
                ? null : model.uuidMap.get(group);
        return base == null || base.origin == null ? null : new float[] { base.origin.x, base.origin.y, base.origin.z };
    }

    /** Where the arm goes for a pitch: the key's own origin, else the nearest key's. */
    public static float[] keyPos(com.lanvorio.decocraft.models.bbmodel.BBModel model, int midi) {
        // With no key for this exact pitch, the closest key is used, and on equal distance the
        // first met in map order. An empty rig gives null.
        if (model == null) return null;
        Rig rig = rig(model);
        UUID best = rig.keys.get(midi);
        if (best == null) {
            int miss = Integer.MAX_VALUE;
            for (java.util.Map.Entry<Integer, UUID> e : rig.keys.entrySet())
                if (Math.abs(e.getKey() - midi) < miss) { miss = Math.abs(e.getKey() - midi); best = e.getValue(); }
        }
        return origin(model, best);
    }

    public static float[] pedalPos(com.lanvorio.decocraft.models.bbmodel.BBModel model) {
        // Null when the model has no pedal group.
        return model == null ? null : origin(model, rig(model).pedal);
    }

    /// The head of each named drum group, per model.
    private static final java.util.Map<com.lanvorio.decocraft.models.bbmodel.BBModel, java.util.Map<String, float[]>> DRUM_TOPS = new java.util.WeakHashMap<>();

    /// How long the stick takes to spring back off a head, and to drop onto it, in seconds.
    private static final float REBOUND = 0.12f;
    private static final float DROP = 0.09f;
    /// Arm pitch in degrees just over a key, how much further a press goes, and the
    /// lift while waiting.
    private static final float ARM_REACH = -66f;
    private static final float ARM_PRESS = 12f;
    private static final float ARM_HOVER = 4f;
    /// Arm yaw: turned inward at rest, degrees per key, and the widest swing.
    private static final float ARM_INWARD = 12f;
    private static final float ARM_PER_KEY = 1.3f;
    private static final float ARM_SPAN = 32f;
    /// Seconds to come down onto a key, stay on it, and lift back off it.
    private static final float ARM_DOWN = 0.05f;
    private static final float ARM_HOLD = 0.08f;
    private static final float ARM_UP = 0.18f;
    /// Notes struck this close together are one chord.
    private static final float CHORD = 0.03f;
    /// How long the hand settles over a coming note before it, and stays over one after it.
    private static final float AHEAD = 0.3f;
    private static final float BEHIND = 0.35f;

    /**
     * The head of a named drum group, in model space: the broad cubes of the group
     * whose tops are within 2.5 of the highest, centred over them in x and z at the
     * mean height of their top corners. Null when the group has no cubes.
     */
    public static synchronized float[] groupTop(com.lanvorio.decocraft.models.bbmodel.BBModel model, String name) {
        // Results are cached per model and name, including a null result, so each group is
        // measured once.
        if (model == null || name == null || model.elements == null) return null;
        java.util.Map<String, float[]> tops = DRUM_TOPS.computeIfAbsent(model, m -> new java.util.HashMap<>());
        if (tops.containsKey(name)) return tops.get(name);
        // The eight turned corners of each cube, and the area each covers in x and z.
        java.util.List<float[][]> cubes = new java.util.ArrayList<>();
        java.util.List<Float> areas = new java.util.ArrayList<>();
        float broadest = 0;
        for (com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.Element e) || e.from == null || e.to == null) continue;
            // Only cubes somewhere under the named group.
            boolean under = false;
            // Walks up the outliner parents, so cubes nested at any depth under the named group
            // count. Names match ignoring case.
            for (com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup g = e.parent; g != null && !under; g = g.parent)
                under = name.equalsIgnoreCase(g.name);
            if (!under) continue;
            float[][] corners = new float[8][];
            float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, z0 = Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
            for (int i = 0; i < 8; i++) {
                // Bits 0, 1 and 2 of i choose from or to on x, y and z, giving all eight corners,
                // each placed by the element's rotation.
                corners[i] = com.lanvorio.decocraft.models.bbmodel.BBNodes.placed(e, (i & 1) == 0 ? e.from.x : e.to.x,
                        (i & 2) == 0 ? e.from.y : e.to.y, (i & 4) == 0 ? e.from.z : e.to.z);
                x0 = Math.min(x0, corners[i][0]); x1 = Math.max(x1, corners[i][0]);
                z0 = Math.min(z0, corners[i][2]); z1 = Math.max(z1, corners[i][2]);
            }
            // The rotated footprint's bounding area in x and z, used to tell drum heads from
            // narrow parts.
            float area = (x1 - x0) * (z1 - z0);
            broadest = Math.max(broadest, area);
            cubes.add(corners); areas.add(area);
        }
        // A group with no cubes is cached as null.
        if (cubes.isEmpty()) { tops.put(name, null); return null; }
        // The highest point of the broad cubes.
        float top = -Float.MAX_VALUE;
        for (int c = 0; c < cubes.size(); c++) {
            // Cubes less than half the broadest footprint are left out of the height search.
            if (areas.get(c) < broadest * 0.5f) continue; // a rim or a stand leg, not a head
            for (float[] corner : cubes.get(c)) top = Math.max(top, corner[1]);
        }
        // The surface of a cube is the mean of its four highest corners.
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        float surface = 0; int counted = 0;
        for (int c = 0; c < cubes.size(); c++) {
            float[][] corners = cubes.get(c);
            float high = -Float.MAX_VALUE;
            for (float[] corner : corners) high = Math.max(high, corner[1]);
            // A broad cube counts as part of the head when its highest corner is within 2.5 units
            // of the top. Its corners also set the x and z extent.
            if (areas.get(c) < broadest * 0.5f || high < top - 2.5f) continue;
            float[] ys = new float[8]; for (int i = 0; i < 8; i++) ys[i] = corners[i][1];
            java.util.Arrays.sort(ys);
            // The mean of the four highest corners is the cube's upper face height even when the
            // cube is tilted.
            surface += (ys[4] + ys[5] + ys[6] + ys[7]) * 0.25f; counted++;
            for (float[] corner : corners) {
                minX = Math.min(minX, corner[0]); maxX = Math.max(maxX, corner[0]);
                minZ = Math.min(minZ, corner[2]); maxZ = Math.max(maxZ, corner[2]);
            }
        }
        // x and z are the centre of the counted cubes' extent, and y is their mean face height.
        float[] head = { (minX + maxX) * 0.5f, surface / Math.max(1, counted), (minZ + maxZ) * 0.5f };
        tops.put(name, head);
        return head;
    }

    // -------------------------------------------------------------- drums

    /**
     * The stick of this hand now: {@code out[0]} how close it is to the head
     * (1 on it), {@code out[1]} the pitch of the coming stroke, {@code out[2]} the
     * pitch of the last one and {@code out[3]} how far it has moved from the last
     * towards the coming one, {@code out[4]} the seconds since the last stroke and
     * {@code out[5]} until the next.
     *
     * @return false when this hand has no stroke within four seconds either way
     */
    public boolean drum(Level level, int hand, float[] out) {
        // All times come from time(level), so on the client the stick moves smoothly between
        // ticks.
        Song song = current();
        if (song == null) return false;
        float t = time(level);
        Song.Note[] notes = song.notes;
        int after = song.firstAfter(t);
        // The strokes of this hand on either side of now.
        Song.Note last = null, coming = null;
        // The nearest stroke by this hand on each side of now, looking no more than 4 s either
        // way.
        for (int i = after - 1; i >= 0 && t - notes[i].start() < 4f; i--)
            if (notes[i].hand() == hand) { last = notes[i]; break; }
        for (int i = after; i < notes.length && notes[i].start() - t < 4f; i++)
            if (notes[i].hand() == hand) { coming = notes[i]; break; }
        if (last == null && coming == null) return false;

        // 99 s stands for "no stroke", far beyond every ramp below.
        float since = last == null ? 99f : t - last.start();
        float until = coming == null ? 99f : coming.start() - t;
        out[4] = since;
        out[5] = until;
        // The stick springs back off the head and drops onto the next one.
        float off = Math.min(1f, since / REBOUND);
        float onto = Math.max(0f, 1f - until / DROP);
        out[0] = Math.max(1f - off * off, onto * onto);

        // With only one stroke in view, or the next more than 1.5 s away, both pitches are the
        // same note and the move is complete.
        if (last == null) { out[1] = out[2] = coming.midi(); out[3] = 1f; }
        else if (coming == null || until > 1.5f) { out[1] = out[2] = last.midi(); out[3] = 1f; } // held on the last while it waits
        else {
            // Moves from the last stroke to the next, arriving before it drops.
            float gap = Math.max(0.01f, coming.start() - last.start() - DROP);
            float f = Math.max(0f, Math.min(1f, since / gap));
            out[2] = last.midi(); out[1] = coming.midi(); out[3] = f * f * (3f - 2f * f);
        }
        return true;
    }

    // --------------------------------------------------------------- keys

    /** How far the pedal is down now. */
    public float pedal(Level level) {
        // No song means the pedal is up.
        Song song = current();
        return song == null ? 0f : song.pedalAt(time(level));
    }

    /////////////////////////// holding it ///////////////////////////

    /**
     * Where this hand is over the keys: {@code out[0]} the weighted mean x of the
     * keys it is playing or about to play, {@code out[1]} how far a key is pressed.
     *
     * @return false when this hand has no note near now
     */
    public boolean hand(com.lanvorio.decocraft.models.bbmodel.BBModel model, Level level, int hand, float[] out) {
        // The hand's x is a weighted mean of key origins. Keys the model cannot place are left
        // out.
        Song song = current();
        if (song == null || model == null) return false;
        float t = time(level);
        float sum = 0, weight = 0, down = 0;
        // Starts at the last note before now + AHEAD and walks back. It stops once a note started
        // more than BEHIND + song.longest seconds ago.
        for (int i = Math.min(song.notes.length, song.firstAfter(t + AHEAD)) - 1; i >= 0; i--) {
            Song.Note n = song.notes[i];
            float since = t - n.start();
            if (since > BEHIND + song.longest) break;
            if (n.hand() != hand) continue;
            // Rises towards a coming note, stays over a held one, and fades after it ends.
            float w = since < 0 ? 1f + since / AHEAD
                    : since <= n.length() ? 1f : 1f - (since - n.length()) / BEHIND;
            if (w <= 0) continue;
            float[] key = keyPos(model, n.midi());
            if (key == null) continue;
            sum += key[0] * w; weight += w;
            // 50ms down onto the key, held for the note, 80ms back up.
            float press = Math.min((since + 0.05f) / 0.05f, (n.length() + 0.08f - since) / 0.08f);
            down = Math.max(down, Math.max(0f, Math.min(1f, press)));
        }
        if (weight <= 0) return false;
        out[0] = sum / weight;
        out[1] = down;
        return true;
    }

    /**
     * The arm of a held instrument: {@code out[0]} how far it presses (0 just over
     * the key, 1 fully down), {@code out[1]} its sideways swing in degrees and
     * {@code out[2]} the pitch of the key under it.
     */
    public void arm(Level level, int hand, float[] out) {
        // Hand 1 is the right half centred on note 72, and any other hand is the left half centred
        // on 48, swung the other way.
        float side = hand == 1 ? 1f : -1f;
        float middle = hand == 1 ? 72f : 48f;   // the hand's own half of the keyboard
        armAngles(level, hand, out);
        // Which key that swing is over.
        out[2] = middle - (out[1] - side * 12f) / 1.3f;
        out[1] = Math.max(-32f, Math.min(32f, out[1]));
        // Maps pitch onto a press scale: -66° gives 0, -54° gives 1, and the resting -70° gives
        // about -0.33.
        out[0] = (out[0] - -66f) / 12f; // 0 just over the key, 1 driven down
    }

    /// The arm's pitch ({@code out[0]}) and swing ({@code out[1]}) in degrees.
    private void armAngles(Level level, int hand, float[] out) {
        // -66° is the arm just over a key, and pressing adds 12° to that. With no song the arm
        // stays at rest.
        final float WAIT = -66f;
        float side = hand == 1 ? 1f : -1f;
        float middle = hand == 1 ? 72f : 48f;   // the hand's own half of the keyboard
        float restX = -70f, restY = side * 12f; // resting pose
        out[0] = restX;
        out[1] = restY;
        Song song = current();
        if (song == null) return;
        float t = time(level);

        // The chord last struck and the chord coming next.
        float struck = Float.NaN, struckPitch = 0; int count = 0;
        Song.Note[] notes = song.notes;
        for (int i = song.firstAfter(t) - 1; i >= 0; i--) {
            if (notes[i].hand() != hand) continue;
            // A note more than CHORD seconds before the chord found so far belongs to an earlier
            // chord.
            if (count > 0 && struck - notes[i].start() > CHORD) break; // the chord ends here
            struck = count == 0 ? notes[i].start() : Math.min(struck, notes[i].start());
            struckPitch += notes[i].midi(); count++;
        }
        // The arm aims at the chord's mean pitch. With no chord it stays at rest.
        float struckY = count == 0 ? restY : swing(side, middle, struckPitch / count);
        float next = Float.NaN, nextPitch = 0; int nextCount = 0;
        for (int i = song.firstAfter(t); i < notes.length; i++) {
            if (notes[i].hand() != hand) continue;
            // The coming chord is the next note and any that follow within CHORD seconds of it.
            if (nextCount > 0 && notes[i].start() - next > CHORD) break;
            if (nextCount == 0) next = notes[i].start();
            nextPitch += notes[i].midi(); nextCount++;
        }
        float nextY = nextCount == 0 ? restY : swing(side, middle, nextPitch / nextCount);
        // Before this hand's first note the arm travels from rest to above the chord, then presses
        // in the last 0.05 s.
        if (count == 0) {
            if (nextCount == 0) return;   // nothing for this hand
            // Nothing struck yet: move from rest over the coming chord in the
            // 0.6s before it, then press.
            float over = next - 0.05f;
            if (t >= over) {
                // Example: a chord at 2.0 gives over = 1.95, so at t = 1.975 the pitch is -66 + 6
                // = -60°.
                out[0] = WAIT + 12f * (t - over) / 0.05f;
                out[1] = nextY;
            } else {
                // Travel spans the 0.6 s before over. Earlier than that u stays 0 and the arm
                // waits at rest.
                float u = Math.max(0f, Math.min(1f, 1f - (over - t) / 0.6f));
                out[0] = restX + (WAIT - restX) * u;
                out[1] = restY + (nextY - restY) * u;
            }
        } else {
            // With no coming chord the gap is unbounded, so hold and up take their full 0.08 s and
            // 0.18 s.
            float gap = nextCount == 0 ? Float.MAX_VALUE : next - struck;
            // Short gaps shrink the hold and lift. Example: a 0.2 s gap gives a hold of 0.06 s and
            // a lift ending at 0.14 s.
            float hold = Math.min(0.08f, gap * 0.3f);
            float up = Math.min(0.18f, gap * 0.7f);
            float since = t - struck;
            if (since <= hold) {
                // Held down on the key.
                out[0] = WAIT + 12f;
                out[1] = struckY;
            } else if (since <= up) {
                float u = (since - hold) / Math.max(0.001f, up - hold);
                out[0] = WAIT + 12f * (1f - u);
                out[1] = struckY;
            } else if (nextCount == 0) {
                // The last chord: ease back to rest.
                float u = Math.max(0f, Math.min(1f, (since - up) / 0.8f));
                out[0] = WAIT + (restX - WAIT) * u;
                out[1] = struckY + (restY - struckY) * u;
            } else {
                // The press into the next chord takes at most 0.05 s, or a quarter of the gap, and
                // must end as that chord starts.
                float down = Math.min(0.05f, gap * 0.25f);   // how long the press takes
                float over = gap - down;                    // when it has to be over the key
                if (since >= over) {
                    out[0] = WAIT + 12f * (since - over) / Math.max(0.001f, down);
                    out[1] = nextY;
                } else {
                    // A gap over 0.8s first lifts the arm a little over the last
                    // chord, then crosses to the next one.
                    float breathe = gap > 0.8f ? gap * 0.55f : Float.NaN;
                    if (!Float.isNaN(breathe) && since <= breathe) {
                        out[0] = WAIT - 4f * (since - up) / Math.max(0.001f, breathe - up);
                        out[1] = struckY;
                    } else {
                        float from = Float.isNaN(breathe) ? up : breathe;
                        float hang = Float.isNaN(breathe) ? WAIT : WAIT - 4f;
                        float u = (since - from) / Math.max(0.001f, over - from);
                        out[0] = hang * (1f - u) + WAIT * u;
                        out[1] = struckY + (nextY - struckY) * u;
                    }
                }
            }
        }
    }

    /// The arm's sideways swing for a pitch, relative to the middle of the hand's half.
    private static float swing(float side, float middle, float pitch) {
        // 1.3° per semitone away from the hand's centre note, on top of the 12° inward turn.
        // Example: the left hand, side -1, at pitch 50 swings -12 - 2.6 = -14.6°.
        return side * 12f - 1.3f * (pitch - middle);
    }
    /// How far each key is pressed this frame, 0 to 1.
    private final float[] keyDown = new float[128];
    /// How far each key's hammer is raised this frame, 0 to 1.
    private final float[] hammerUp = new float[128];

    /**
     * Pose an instrument's keys, hammers and pedal, or its drums, for this frame,
     * adding rotations in degrees to what {@code into} returns for each group.
     */
    public void pose(com.lanvorio.decocraft.models.bbmodel.BBModel model, com.lanvorio.decocraft.common.JsonContainer.Music cfg, Level level, java.util.function.Function<UUID, float[]> into) {
        // Rotations are added to the arrays returned by into for each group, so a caller starts
        // from its own base pose.
        if (model == null || level == null) return;
        // A drum kit is posed by its own pieces rather than keys and pedals.
        SongLibrary.Instrument kit = SongLibrary.instrument(cfg.instrument);
        // Drum kits never use the key rig, so the key and pedal settings are ignored for them.
        if (kit.percussion) { poseKit(model, kit, level, into); return; }
        Rig rig = rig(model);
        // A model with no named mechanism is left untouched.
        if (rig.keys.isEmpty() && rig.hammers.isEmpty() && rig.pedal == null) return;
        // The per-key amounts are rebuilt each frame, and strike keeps the largest value per key.
        java.util.Arrays.fill(keyDown, 0f);
        java.util.Arrays.fill(hammerUp, 0f);
        float pedal = 0;
        Song song = current();
        if (song != null) {
            float t = time(level);
            // Every note struck recently enough to still hold its key down.
            for (int i = song.firstAfter(t) - 1; i >= 0; i--) {
                Song.Note n = song.notes[i];
                // Once a note started longer ago than the longest note plus 0.2 s, no earlier note
                // can still hold its key, so the scan stops.
                if (n.start() < t - song.longest - 0.2f) break;
                strike(n.midi(), t - n.start(), n.length());
            }
            pedal = song.pedalAt(t);
        }
        // The note played by hand presses its key too.
        if (touch >= 0) {
            // The hand-played note's age in seconds, smoothed like time(level). Example: touchAt
            // five ticks ago, just after a tick, gives 0.25 s.
            float since = (level.getGameTime() - touchAt) / 20f + (tickNanos == 0 ? 0f : Math.min(1f, (System.nanoTime() - tickNanos) / 50_000_000f)) / 20f;
            // After 0.65 s the touch no longer affects the pose, which is past its 0.35 s hold and
            // the 0.09 s release ramp.
            if (since >= 0 && since < 0.65f) strike(touch, since, TOUCH_SECONDS);
        }
        // Each key turns key_press degrees times its press amount about key_axis, and hammers and
        // pedal likewise use their own settings.
        for (java.util.Map.Entry<Integer, UUID> e : rig.keys.entrySet())
            turn(into, e.getValue(), cfg.key_axis, cfg.key_press * keyDown[e.getKey()]);
        for (java.util.Map.Entry<Integer, UUID> e : rig.hammers.entrySet())
            turn(into, e.getValue(), cfg.hammer_axis, cfg.hammer_swing * hammerUp[e.getKey()]);
        if (rig.pedal != null) turn(into, rig.pedal, cfg.pedal_axis, cfg.pedal_press * pedal);
    }

    ////////////////////////// kit drums //////////////////////////

    /// Group ids by lowercased name, built once per model.
    private static final java.util.Map<com.lanvorio.decocraft.models.bbmodel.BBModel, java.util.Map<String, UUID>> GROUP_NAMES
            = new java.util.WeakHashMap<>();
    /// How long a struck drum piece keeps moving, in seconds.
    private static final float KIT_RING = 1.6f;
    /// Degrees the kick beater and its footboard turn on a kick.
    private static final float KICK_BEATER_SWING = 40f;
    private static final float KICK_FOOTBOARD_PRESS = 12f;

    /**
     * Lowercased group names to ids, built once per model. When two groups share a name, the first
     * met in map order is kept.
     */
    private static synchronized java.util.Map<String, UUID> groupsByName(com.lanvorio.decocraft.models.bbmodel.BBModel model) {
        return GROUP_NAMES.computeIfAbsent(model, m -> {
            java.util.Map<String, UUID> out = new java.util.HashMap<>();
            if (m.uuidMap != null) for (java.util.Map.Entry<UUID, com.lanvorio.decocraft.models.bbmodel.BBModelParts.ElementBase> e
                    : m.uuidMap.entrySet()) {
                Object element = e.getValue();
                if (element instanceof com.lanvorio.decocraft.models.bbmodel.BBModelParts.OutlinerGroup g && g.name != null)
                    out.putIfAbsent(g.name.toLowerCase(java.util.Locale.ROOT), e.getKey());
            }
            return out;
        });
    }

    /// Pose a drum kit: every piece a note has just struck shakes with a decaying
    /// ring, cymbals sway, and a kick swings the beater and footboard.
    private void poseKit(com.lanvorio.decocraft.models.bbmodel.BBModel model,
                         SongLibrary.Instrument kit, Level level, java.util.function.Function<UUID, float[]> into) {
        // A fresh map each frame, so movement from one frame never carries into the next.
        java.util.Map<String, UUID> named = groupsByName(model);
        // The pieces to drive, by group. Pieces the model lacks stay still.
        java.util.Map<UUID, float[]> turns = new java.util.HashMap<>();
        // Every target group the model has is entered at zero, so pieces at rest are still passed
        // to into.
        for (String group : kit.targets.values()) {
            UUID id = named.get(group.toLowerCase(java.util.Locale.ROOT));
            if (id != null) turns.putIfAbsent(id, new float[2]);
        }
        // The bass drum, beater and footboard move with a kick.
        UUID bassDrum = named.getOrDefault("bass_drum", named.get("bombo"));
        if (bassDrum != null) turns.putIfAbsent(bassDrum, new float[2]);
        UUID beater = named.getOrDefault("pedal_beater", named.get("kick_beater"));
        UUID footboard = named.getOrDefault("pedal_footboard", named.get("kick_pedal"));
        if (beater != null) turns.putIfAbsent(beater, new float[2]);
        if (footboard != null) turns.putIfAbsent(footboard, new float[2]);
        Song song = current();
        if (song != null) {
            float t = time(level);

            // Every piece still moving from a recent stroke.
            for (int i = song.firstAfter(t) - 1; i >= 0; i--) {
                Song.Note n = song.notes[i];
                float since = t - n.start();
                // Notes older than KIT_RING seconds no longer move anything, so the backward scan
                // stops there.
                if (since > KIT_RING) break;
                String group = kit.targets.get(n.midi());
                UUID id = group == null ? null : named.get(group.toLowerCase(java.util.Locale.ROOT));
                if (id == null || since < 0) continue;   // not in this model, or not yet
                float[] turn = turns.get(id);
                String name = group.toLowerCase(java.util.Locale.ROOT);
                double tau = Math.PI * 2;
                // Example: a cymbal sways 7° just after the hit, decaying to about 7 / e, 2.6°, by
                // 0.45 s, on two axes at different rates.
                if (name.contains("cymbol") || name.contains("cymbal") || name.contains("hihat") || name.contains("hi_hat")) {
                    // Cymbals sway and fade.
                    float amp = 7f * (float) Math.exp(-since / 0.45f);
                    turn[0] += amp * (float) Math.sin(since * tau * 2.6);
                    turn[1] += amp * 0.6f * (float) Math.sin(since * tau * 1.9 + 1.0);
                } else if (name.equals("bass_pedal") || name.equals("kick")) {
                    // The beater swings in and back, the footboard with it, and the bass drum shakes.
                    float press = since < 0.05f ? since / 0.05f : Math.max(0f, 1f - (since - 0.05f) / 0.15f);
                    if (beater != null) {
                        turns.get(beater)[0] -= KICK_BEATER_SWING * press;
                        if (footboard != null) turns.get(footboard)[0] -= KICK_FOOTBOARD_PRESS * press;
                    } else turn[0] -= 8f * press;            // no beater: nudge the piece itself
                    if (bassDrum != null) turns.get(bassDrum)[0] += 1.2f * (float) Math.exp(-since / 0.1f)
                            * (float) Math.sin(since * tau * 14.0);
                } else {
                    // Other pieces get a tight decaying flex.
                    turn[0] += 2.2f * (float) Math.exp(-since / 0.09f) * (float) Math.sin(since * tau * 11.0);
                }
            }
        }
        // The first stored angle goes to the x rotation and the second to z.
        for (java.util.Map.Entry<UUID, float[]> e : turns.entrySet()) {
            float[] rotation = into.apply(e.getKey());
            rotation[0] += e.getValue()[0]; rotation[2] += e.getValue()[1];
        }
    }

    /// A struck key: pressed for the note's length with short ramps either side,
    /// and its hammer flicking up right after the strike.
    private void strike(int midi, float since, float length) {
        // Notes outside 0 to 127, and notes not yet struck, leave the pose alone.
        if (midi < 0 || midi >= 128 || since < 0) return;
        // The key goes down over 0.04 s and comes up 0.09 s after the note ends. Example: since
        // 0.02 gives 0.5.
        float down = Math.min(since / 0.04f, (length + 0.09f - since) / 0.09f);
        keyDown[midi] = Math.max(keyDown[midi], Math.max(0f, Math.min(1f, down)));
        // The hammer peaks 0.04 s after the strike and is down again outside 0.04 ± 0.1 s.
        // Example: at the strike itself it is 0.6 up.
        float flick = 1f - Math.abs(since - 0.04f) / 0.1f;
        hammerUp[midi] = Math.max(hammerUp[midi], Math.max(0f, flick));
    }

    /**
     * The axis is clamped to 0..2, so an out-of-range config still turns x or z.
     */
    private static void turn(java.util.function.Function<UUID, float[]> into, UUID group, int axis, float degrees) {
        float[] rotation = into.apply(group);
        rotation[Math.max(0, Math.min(2, axis))] += degrees;
    }
}
