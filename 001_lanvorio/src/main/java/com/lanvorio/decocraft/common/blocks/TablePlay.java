/*
 * Runs seat assignment and round starts on the server, and tracks seating and part hiding on the
 * client, for tables whose meta has table play. On the server, sit and placeChair change
 * display-slot chairs and spawn seat entities. sit also records a pending Deal that serverTick
 * fires a few ticks later. Every fifth tick, serverTick pairs seated players with the table's
 * spots and pushes the seats and dealt bitmask through setTable. The client reads those seats back
 * in clientTick, records each player's Place, and hides the parts of undealt spots. Shared static
 * maps hold claims, pending deals, places and per-model part ids.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Seating and round play for animated tables.
 *
 * <ul>
 *   <li>server: every 5th tick assigns seated players to the table's spots and syncs the seats;
 *       a chair sat on while the table is idle starts a round shortly after
 *   <li>client: records where each seated player sits and faces, and hides the parts of spots
 *       that were not dealt
 * </ul>
 */
public final class TablePlay {

  private TablePlay() {}

  // ──────────────────────────────────────────────────────────── seating

  /** A player's claim on a table: its distance to the spot and when it expires. */
  private record Claim(BlockPos table, double distance, long until) {}

  private static final int EVERY = 5; // ticks between seat scans

  /** player → their current claim. */
  private static final Map<UUID, Claim> CLAIMS = new ConcurrentHashMap<>();

  /**
   * A chair was sat on while no round was running: at {@code at} the table starts a round if
   * someone is still seated; {@code by} is the player who sat down. Weak-keyed so removed tables
   * aren't held.
   */
  private record Deal(long at, UUID by) {}

  /**
   * sit writes an entry here and serverTick reads and removes it. A second sit before the first
   * entry is due replaces it with a later time and the newer player. The synchronized wrapper is
   * needed because WeakHashMap itself is not thread-safe.
   */
  private static final Map<AnimatedTileEntity, Deal> DEAL_SOON =
      Collections.synchronizedMap(new WeakHashMap<>());
  /**
   * Slots named with this prefix hold chairs; the 1-based number after it selects the spot, as
   * spotOf shows.
   */
  public static final String SEAT = "display_seat_";
  private static final double CHAIR_REACH = 3.0;

  /**
   * The pending-deal check runs every tick, so a deal fires on its due tick even though seat scans
   * are throttled.
   */
  public static void serverTick(AnimatedTileEntity te) {
    if (te.getLevel() == null) return;
    Deal deal = DEAL_SOON.get(te);
    if (deal != null && te.getLevel().getGameTime() >= deal.at()) {
      // The entry is removed before the checks, so a deal fires at most once even when no round
      // starts.
      DEAL_SOON.remove(te);
      JsonContainer.TablePlay cfg = te.getMeta().table_play;
      // only start a round if none is running and someone is still seated nearby
      if (!round(te) && DecoSeatEntity.seatedNear(te.getLevel(), te.getBlockPos(), cfg.reach)) {
        // The name is captured before cycling so the comparison below can tell whether
        // cycleAnimation changed anything.
        String was = te.getAnimationName();
        te.cycleAnimation();
        // credit the player only if the animation actually changed
        Player by = te.getLevel().getPlayerByUUID(deal.by());
        if (by != null && !Objects.equals(was, te.getAnimationName())) te.played(by);
      }
    }
    // Adding the packed block position spreads tables over different ticks. For example, game time
    // 100 and a packed position of 3 give 103 % 5 = 3, so no scan that tick.
    if ((te.getLevel().getGameTime() + te.getBlockPos().asLong()) % EVERY != 0) return;
    // assign also renews the players' claims, so each scan keeps seated players bound to this
    // table for another 15 ticks.
    UUID[] seats = assign(te);
    // a running round keeps its dealt spots; an idle table has none
    te.setTable(seats, round(te) ? te.tableDealt() : 0, true);
  }

  /**
   * Recomputes a table's seats right after its round changed; a running round deals every
   * occupied spot.
   */
  public static void roundChanged(AnimatedTileEntity te) {
    UUID[] seats = assign(te);
    int dealt = 0;
    // The bitmask is an int, so only spots 0 to 30 can be dealt. For example, seats [A, null, B]
    // give dealt = 1 | 4 = 5.
    if (round(te)) for (int i = 0; i < seats.length && i < 31; i++) {
      if (seats[i] != null) dealt |= 1 << i;
    }
    te.setTable(seats, dealt, true);
  }

  /**
   * Whether the spot tag {@code s{n}} was dealt in the running round. Tags that aren't spot tags,
   * or tables without table play, always pass.
   */
  public static boolean dealtTo(AnimatedTileEntity te, String tag) {
    // Any tag not starting with "s" returns true here, before parsing.
    if (te.getMeta() == null || te.getMeta().table_play == null || !tag.startsWith("s"))
      return true;
    try {
      // "s3" maps to spot 2 and bit 4. "s0" maps to -1 and fails the range check. "s" or "sx"
      // throw NumberFormatException and pass.
      int spot = Integer.parseInt(tag.substring(1)) - 1;
      return round(te) && spot >= 0 && spot < 31
          && (te.tableDealt() & (1 << spot)) != 0;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  /** Whether the design is currently running a round rather than its idle pose. */
  private static boolean round(AnimatedTileEntity te) {
    String playing = te.getAnimationName();
    // If default_animation is null, any non-null animation name counts as a running round.
    return playing != null && !playing.equals(te.getMeta().default_animation);
  }

  /**
   * Who sits where: seated players within reach take their nearest free spot, closest pairs
   * first. A player with a fresh, closer claim at another table stays there.
   */
  private static UUID[] assign(AnimatedTileEntity te) {
    JsonContainer.TablePlay cfg = te.getMeta().table_play;
    int n = cfg.spots == null ? 0 : cfg.spots.size();
    UUID[] seats = new UUID[n];
    // With no spots or no level, the array is empty and serverTick still syncs empty seats.
    if (n == 0 || te.getLevel() == null) return seats;
    Vec3[] spots = new Vec3[n];
    // Spot positions are model-space x and z turned into world points at model height 0.
    for (int i = 0; i < n; i++) spots[i] = te.modelPoint(cfg.spots.get(i).at[0], 0, cfg.spots.get(i).at[1]);
    BlockPos pos = te.getBlockPos();
    // players riding seats within the table's reach
    List<Player> sitters = new ArrayList<>();
    // The box is a coarse prefilter, one block wider than reach horizontally; the rider test below
    // applies the exact limits.
    for (DecoSeatEntity seat : te.getLevel().getEntitiesOfClass(
        DecoSeatEntity.class, new AABB(pos).inflate(cfg.reach + 1, 2, cfg.reach + 1))) {
      // Only player riders count, within 2 blocks vertically, with squared horizontal distance
      // compared against reach squared to avoid a square root.
      for (Entity rider : seat.getPassengers())
        if (rider instanceof Player p && Math.abs(p.getY() - pos.getY()) < 2
            && horizontal(p.position(), Vec3.atCenterOf(pos)) <= cfg.reach * cfg.reach)
          sitters.add(p);
    }
    // every player-spot pair, nearest first
    List<double[]> pairs = new ArrayList<>();
    // Each pair packs squared distance, player index and spot index into a double array; the
    // indices are cast back below.
    for (int p = 0; p < sitters.size(); p++)
      for (int i = 0; i < n; i++)
        pairs.add(new double[] {horizontal(sitters.get(p).position(), spots[i]), p, i});
    // Greedy matching: taking pairs from nearest to farthest seats the closest player-spot pairs
    // first.
    pairs.sort((a, b) -> Double.compare(a[0], b[0]));
    long now = te.getLevel().getGameTime();
    // A player is added here before the claim check. So a player who yields to another table's
    // claim is never given a farther spot at this table.
    Set<UUID> placed = new HashSet<>(); // each player takes one spot
    for (double[] pair : pairs) {
      Player p = sitters.get((int) pair[1]);
      int i = (int) pair[2];
      // A pair is skipped if its spot is taken or its player was already handled by a nearer pair.
      if (seats[i] != null || !placed.add(p.getUUID())) continue;
      Claim other = CLAIMS.get(p.getUUID());
      // another table's fresh claim wins if it is closer
      if (other != null && !other.table().equals(pos) && now <= other.until()
          && other.distance() < pair[0]) continue;
      seats[i] = p.getUUID();
      // The claim lasts 15 ticks, three scan periods, so it stays live between scans while the
      // player remains seated.
      CLAIMS.put(p.getUUID(), new Claim(pos.immutable(), pair[0], now + 15));
    }
    return seats;
  }

  /**
   * Returns the squared distance in the x-z plane; height is ignored.
   */
  private static double horizontal(Vec3 a, Vec3 b) {
    double dx = a.x - b.x, dz = a.z - b.z;
    return dx * dx + dz * dz;
  }

  // ──────────────────────────────────────────────────────────── chair seating

  /** The ridable seating of each chair block, cached; empty if the chair has none. */
  private static final Map<Block, Optional<DecoSeating>> SEATINGS = new ConcurrentHashMap<>();

  /** Seating of a chair stack, if its entry is listed in the table's {@code goes_with}. */
  @Nullable
  private static DecoSeating chairSeating(AnimatedTileEntity te, ItemStack stack) {
    // Only block items whose entry's decoref is listed in this table's goes_with count as chairs.
    if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem bi)) return null;
    JsonContainer.Entry e = DecoTooltip.entryOf(bi);
    String[] with = te.getMeta().goes_with;
    if (e == null || e.decoref == null || with == null || !Arrays.asList(with).contains(e.decoref))
      return null;
    // The cache is keyed by block only. An empty Optional records a chair without seating, so it
    // is not loaded again. A scale of 0 or below falls back to 1.
    return SEATINGS.computeIfAbsent(bi.getBlock(), b -> {
      BBModel model = b instanceof DecocraftBlock d ? d.model
          : b instanceof DecoAnimatedBlock ab ? ab.model : null;
      return Optional.ofNullable(DecoSeating.wanted(e)
          ? DecoSeating.load(model, e.scale > 0 ? e.scale : 1f) : null);
    }).orElse(null);
  }

  /** Display slot → spot index ("display_seat_3" → 2). */
  private static int spotOf(String slot) {
    try {
      // Parses the literal prefix length, so "display_seat_3" gives 2. "display_seat_0" gives -1,
      // and a non-numeric suffix also gives -1.
      return Integer.parseInt(slot.substring("display_seat_".length())) - 1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /** The yaw that turns a chair in its slot toward its spot's face point. */
  private static float chairYaw(AnimatedTileEntity te, String slot) {
    Vec3 at = te.displaySlotPosition(slot);
    JsonContainer.TablePlay cfg = te.getMeta().table_play;
    int spot = spotOf(slot);
    float[] face = cfg.spots != null && spot >= 0 && spot < cfg.spots.size()
        ? cfg.spots.get(spot).face : null;
    // no face point: turn toward the model origin
    Vec3 to = face != null ? te.modelPoint(face[0], 0, face[1])
        : te.modelPoint(0, 0, 0);
    // Uses the yaw convention where 0 faces +Z. For example, a target one block toward +X gives
    // atan2(-1, 0) = -90 degrees.
    return (float) Math.toDegrees(Math.atan2(-(to.x - at.x), to.z - at.z));
  }

  /** Seat slots with the wanted fill within 3 blocks of the player, nearest first. */
  private static List<String> seatSlots(AnimatedTileEntity te, Player player, boolean filled) {
    List<String> out = new ArrayList<>();
    if (!te.hasDisplaySlots()) return out;
    for (String slot : te.getDisplaySlotNames()) {
      // A slot is skipped when its emptiness equals filled, so filled=true keeps occupied slots
      // and filled=false keeps empty ones.
      if (!slot.startsWith(SEAT) || te.getDisplayItem(slot).isEmpty() == filled) continue;
      Vec3 at = te.displaySlotPosition(slot);
      // 9 is 3 blocks squared, in the horizontal plane only.
      if (at != null && horizontal(at, player.position()) <= 9) out.add(slot);
    }
    out.sort(Comparator.comparingDouble(s -> horizontal(te.displaySlotPosition(s), player.position())));
    return out;
  }

  /** Puts one of the held chairs into the nearest free seat slot. */
  public static @Nullable InteractionResult placeChair(AnimatedTileEntity te, Player player,
      ItemStack stack) {
    // Returns null when the held stack is not a chair for this table, and also when no free slot
    // is within reach.
    if (chairSeating(te, stack) == null) return null; // not a chair for this table
    List<String> free = seatSlots(te, player, false);
    if (free.isEmpty()) return null; // no free slot in reach
    // The client only reports SUCCESS. The server places the chair and takes one item from the
    // stack.
    if (!te.getLevel().isClientSide()) {
      String slot = free.get(0);
      // Subtracting the model's yaw stores the chair's turn relative to the table's own rotation.
      te.setDisplayItem(slot, stack.copyWithCount(1), chairYaw(te, slot) - te.modelYaw());
      stack.consume(1, player);
    }
    return InteractionResult.SUCCESS;
  }

  /** The chair's first sit point in world, turned with the chair. */
  private static @Nullable Vec3 seatPoint(AnimatedTileEntity te, String slot) {
    // The sit point is the seating's first node, rotated by the chair's yaw and added to the slot
    // position.
    DecoSeating seating = chairSeating(te, te.getDisplayItem(slot));
    Vec3 at = te.displaySlotPosition(slot);
    return seating != null && at != null
        ? at.add(DecoSeating.rotate(seating.firstNode(), chairYaw(te, slot)))
        : null;
  }

  /** Seat entities near a sit point that have or are about to get a rider. */
  private static List<DecoSeatEntity> seatsAt(AnimatedTileEntity te, Vec3 point) {
    // The box is 0.8 wide and 1.2 tall. A seat with a pending rider counts as taken, so two quick
    // clicks can't spawn two seats at one chair.
    return te.getLevel().getEntitiesOfClass(DecoSeatEntity.class,
        new AABB(point, point).inflate(0.4, 0.6, 0.4),
        s -> !s.getPassengers().isEmpty() || s.hasPendingRider());
  }

  /** The clickable volume of one chair over its slot point. */
  public static @Nullable AABB chairBox(AnimatedTileEntity te, String slot) {
    // The box is 0.7 by 0.7, rising one block from the slot point.
    Vec3 at = te.displaySlotPosition(slot);
    return at == null ? null : new AABB(at.x - 0.35, at.y, at.z - 0.35, at.x + 0.35, at.y + 1.0, at.z + 0.35);
  }

  /** Every filled chair's clickable box. */
  public static List<AABB> chairBoxes(AnimatedTileEntity te) {
    List<AABB> out = new ArrayList<>();
    // A table without table play or display slots has no chair boxes.
    if (te.getMeta() == null || te.getMeta().table_play == null || !te.hasDisplaySlots()) return out;
    for (String slot : te.getDisplaySlotNames()) {
      if (!slot.startsWith(SEAT) || te.getDisplayItem(slot).isEmpty()) continue;
      AABB box = chairBox(te, slot);
      if (box != null) out.add(box);
    }
    return out;
  }

  /** Filled chairs near the player, the one under their gaze first, then nearest first. */
  private static List<String> chairsFor(AnimatedTileEntity te, Player player) {
    List<String> slots = seatSlots(te, player, true);
    Vec3 eye = player.getEyePosition();
    // The gaze ray is 6 blocks long, but only chairs that seatSlots already found within 3 blocks
    // are tested.
    Vec3 reach = eye.add(player.getViewVector(1f).scale(6));
    String aimed = null;
    double best = Double.MAX_VALUE;
    for (String slot : slots) {
      AABB box = chairBox(te, slot);
      Optional<Vec3> hit = box == null ? Optional.empty() : box.clip(eye, reach);
      // Of the boxes the ray hits, the one whose hit point is closest to the eye is the aimed
      // chair.
      if (hit.isPresent() && hit.get().distanceToSqr(eye) < best) {
        best = hit.get().distanceToSqr(eye);
        aimed = slot;
      }
    }
    if (aimed != null) {
      slots.remove(aimed);
      // The aimed chair moves to the front; the rest stay nearest first.
      slots.add(0, aimed);
    }
    return slots;
  }

  /**
   * Sits the player on the first free chair: spawns a seat entity at the chair's first sit point
   * and, if no round is running, schedules one.
   */
  public static @Nullable InteractionResult sit(AnimatedTileEntity te, Player player) {
    // Chairs are tried in gaze-then-distance order, skipping any whose sit point is missing or
    // occupied.
    for (String slot : chairsFor(te, player)) {
      Vec3 point = seatPoint(te, slot);
      if (point == null || !seatsAt(te, point).isEmpty()) continue;
      if (!te.getLevel().isClientSide()) {
        BlockPos pos = te.getBlockPos();
        DecoSeating seating = chairSeating(te, te.getDisplayItem(slot));
        // The seat entity gets its sit point as an offset from the table's block position.
        DecoSeatEntity seat = new DecoSeatEntity(te.getLevel(), pos,
            point.subtract(pos.getX(), pos.getY(), pos.getZ()));
        // The rider faces the chair's yaw plus the seating's own first turn, wrapped to the range
        // -180 to 180.
        seat.setYRot(Mth.wrapDegrees(chairYaw(te, slot) + seating.firstTurn()));
        te.getLevel().addFreshEntity(seat);
        player.startRiding(seat, false, true);
        // no round yet: deal one shortly if the player is still seated then
        if (!round(te))
          DEAL_SOON.put(te, new Deal(te.getLevel().getGameTime() + 4, player.getUUID()));
      }
      // The client also reports SUCCESS when a free chair exists, so both sides agree on the
      // result.
      return InteractionResult.SUCCESS;
    }
    // Returns null when no nearby chair has a free sit point.
    return null;
  }

  /** Puts the aimed-at or nearest chair back into the player's inventory. */
  public static @Nullable InteractionResult takeChair(AnimatedTileEntity te, Player player) {
    List<String> filled = chairsFor(te, player);
    if (filled.isEmpty()) return null;
    if (!te.getLevel().isClientSide()) {
      String slot = filled.get(0);
      // unseat anyone on the chair first
      Vec3 point = seatPoint(te, slot);
      // Riders are ejected before the seat is discarded, so only the seat entity is removed.
      if (point != null) for (DecoSeatEntity seat : seatsAt(te, point)) {
        seat.ejectPassengers();
        seat.discard();
      }
      // The chair stack goes back to the player's inventory through placeItemBackInInventory.
      ItemStack chair = te.removeDisplayItem(slot);
      if (!chair.isEmpty())
        player.getInventory().placeItemBackInInventory(chair);
    }
    return InteractionResult.SUCCESS;
  }

  // ──────────────────────────────────────────────────────────── client

  /** Where a player is seated: which table, which spot, and the point they face. */
  public record Place(BlockPos table, int spot, Vec3 face, long until) {}

  /** player → current seat, refreshed from what tables report (a short TTL expires gone players). */
  private static final Map<UUID, Place> PLACES = new ConcurrentHashMap<>();

  /** Per model: the group ids of each spot's parts, then those of rest_hidden. */
  private static final Map<BBModel, List<Set<UUID>>> PARTS = new ConcurrentHashMap<>();

  /**
   * Sets places and hidden parts from the seats the server last synced.
   */
  public static void clientTick(AnimatedTileEntity te) {
    // records where each seated player sits and what they face
    if (te.getLevel() == null) return;
    JsonContainer.TablePlay cfg = te.getMeta().table_play;
    if (cfg.spots == null || cfg.spots.isEmpty()) return;
    int n = cfg.spots.size();
    UUID[] seats = te.tableSeats();
    // Each place lives 15 ticks past its last report, so a player no longer reported expires
    // quickly.
    long until = te.getLevel().getGameTime() + 15;
    for (int i = 0; i < n && i < seats.length; i++) {
      if (seats[i] == null) continue;
      float[] face = cfg.spots.get(i).face;
      // no face point: face the model origin
      Vec3 facing = face != null ? te.modelPoint(face[0], 0, face[1])
          : te.modelPoint(0, 0, 0);
      // If several tables report the same player, the last one written wins.
      PLACES.put(seats[i], new Place(te.getBlockPos().immutable(), i, facing, until));
    }
    // hideGroups runs every tick, but hiddenFor recomputes only when its key changes.
    te.hideGroups(hiddenFor(te));
  }

  /** The table's current hidden-part set — recomputed only when model, round or dealt spots change. */
  public static Set<UUID> hiddenFor(AnimatedTileEntity te) {
    JsonContainer.TablePlay cfg = te.getMeta().table_play;
    boolean round = round(te);
    int dealt = round ? te.tableDealt() : 0;
    // When idle, the animation slot and dealt are null and 0. So every idle state of the same
    // model shares one key.
    List<Object> key = Arrays.asList(te.getModel(), round ? te.getAnimationName() : null, dealt);
    if (key.equals(te.tableHideKey)) return te.tableHide;
    List<Set<UUID>> parts = partsOf(te.getModel(), cfg);
    Set<UUID> hidden = new HashSet<>();
    // With no model, parts is empty and spots is -1, so nothing is hidden.
    int spots = parts.size() - 1; // the last list is rest_hidden
    // A spot is hidden when its bit is clear. For example, with 3 spots and dealt = 5, only spot
    // 1's parts hide.
    for (int i = 0; i < spots; i++)
      if ((dealt & (1 << i)) == 0) hidden.addAll(parts.get(i));
    // with no round running, the rest_hidden parts hide too
    if (!round && !parts.isEmpty()) hidden.addAll(parts.get(parts.size() - 1));
    te.tableHideKey = key;
    te.tableHide = hidden;
    return hidden;
  }

  /** Gathers each spot's group ids once per model, rest_hidden last. */
  private static List<Set<UUID>> partsOf(@Nullable BBModel model, JsonContainer.TablePlay cfg) {
    if (model == null) return List.of();
    // Built once per model from the config passed on the first call; later calls with the same
    // model reuse that list.
    return PARTS.computeIfAbsent(model, m -> {
      Map<String, UUID> byName = new HashMap<>();
      // groups of every depth; the first group with a name wins
      if (m.outlinerFlatList != null) for (BBModelParts.ElementBase e : m.outlinerFlatList)
        if (e instanceof BBModelParts.OutlinerGroup g && g.name != null && g.uuid != null)
          byName.putIfAbsent(g.name, g.uuid);
      List<Set<UUID>> out = new ArrayList<>();
      // Part names with no matching group are dropped, so a missing group hides nothing.
      for (JsonContainer.Spot spot : cfg.spots) out.add(ids(byName, spot.parts));
      out.add(ids(byName, cfg.rest_hidden));
      return out;
    });
  }

  /**
   * Maps names to group ids; a null list gives an empty set.
   */
  private static Set<UUID> ids(Map<String, UUID> byName, @Nullable List<String> names) {
    Set<UUID> ids = new HashSet<>();
    if (names != null) for (String name : names) {
      UUID id = byName.get(name);
      if (id != null) ids.add(id);
    }
    return ids;
  }

  /** Active, fresh seat of a player — also verified against the live table, so nothing lingers. */
  public static @Nullable Place placeOf(Player player) {
    Place place = PLACES.get(player.getUUID());
    if (place == null) return null;
    // A place is dropped when it has expired, when its table is gone, or when that table's seat at
    // the spot now belongs to someone else.
    if (player.level().getGameTime() > place.until()
        || !(player.level().getBlockEntity(place.table()) instanceof AnimatedTileEntity te)
        || !player.getUUID().equals(seatAt(te, place.spot()))) {
      // The two-argument remove only deletes this exact place, so a newer place written meanwhile
      // is kept.
      PLACES.remove(player.getUUID(), place);
      return null;
    }
    return place;
  }

  private static @Nullable UUID seatAt(AnimatedTileEntity te, int spot) {
    UUID[] seats = te.tableSeats();
    // A spot past the seat array counts as empty, which invalidates the place.
    return spot < seats.length ? seats[spot] : null;
  }

  /** The pose animation for a spot: the round's pose for that spot if dealt, otherwise idle. */
  public static @Nullable String poseOf(AnimatedTileEntity te, int spot) {
    JsonContainer.TablePlay cfg = te.getMeta() != null ? te.getMeta().table_play : null;
    if (cfg == null || cfg.pose == null) return null;
    // Spots from 31 up can't be dealt, so they always get the idle pose.
    if (!round(te) || spot >= 31 || (te.tableDealt() & (1 << spot)) == 0)
      return cfg.pose + ".idle";
    // pose + last segment of the running animation + spot, e.g. "<pose>.<round>.s1"
    String playing = te.getAnimationName();
    // lastIndexOf returns -1 when there is no dot, so a dotless animation name is used whole. For
    // example, pose "p" with animation "a.b" at spot 1 gives "p.b.s2".
    return cfg.pose + "." + playing.substring(playing.lastIndexOf('.') + 1) + ".s" + (spot + 1);
  }

  /** Forgets all recorded seats. */
  public static void clear() {
    // Only the client places are cleared; claims, pending deals and the part and seating caches
    // are kept.
    PLACES.clear();
  }
}
