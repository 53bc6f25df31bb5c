/*
 * Poses a living entity that holds a snipping tool, on the client: both hands rise to the tool's
 * two grips, and the tool's halves open and close. On each frame, apply calls work. work reads the
 * entity's swing, uses cuts to check whether the faced block suits the held tool, and advances the
 * raise and phase values that WORK keeps per entity. SEEN records the newest swing start per
 * entity. rig measures the tool's model once into a Rig and caches it in RIGS. Rig.heldAt then
 * turns the current openness into hand targets, which apply writes to the rider state.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Poses a living entity that holds a snipping tool: both hands are raised to the
 * tool's grips and the two halves open and close once per swing that lands on a
 * block the tool can work.
 *
 * <p>{@link LivingEntity#swinging} stays true for the whole swing, so a stroke is
 * anchored to the tick the swing began (derived from {@link LivingEntity#swingTime});
 * a single swing therefore queues exactly one snip.
 */
public final class ShearsPose {

    /** ticks a full snip takes. */
    private static final float SNIP = 12f;
    /** ticks for the hands to rise to the grips. */
    private static final float RAISE = 3f;
    /** ticks for the hands to fall once done. */
    private static final float LOWER = 5f;
    /** ticks the hands stay raised after the last queued snip. */
    private static final float LINGER = 4f;

    /** arm length used to place the tool in front of the player. */
    private static final float ARM = 10f;
    /**
     * The right shoulder sits at x = -SHOULDER_X and the left at +SHOULDER_X. A hanging hand is
     * placed SHOULDER_Y + ARM, that is 12, along y.
     */
    private static final float SHOULDER_X = 5f, SHOULDER_Y = 2f;
    /** vertical drop from shoulder to grip. */
    private static final float GRIP_DROP = 6f;
    /** fraction of the way from a half's pivot to its farthest corner where it is gripped. */
    private static final float GRIP_AT = 0.8f;

    /**
     * All members are static, so the constructor is private and no instance is ever made.
     */
    private ShearsPose() {}

    // ---- brush state, per entity ---------------------------------------------

    private static final class Work {
        /** 0 = down, 1 = raised to the grips. */
        double raised;
        /** snips completed so far, fractional while one is running. */
        double phase;
        /**
         * The phase value that queued snips run up to. work lets phase climb toward it and never
         * past it.
         */
        double target;
        double lastStroke = Double.NEGATIVE_INFINITY;
        /**
         * Frame time, in ticks plus partial, before which the hands stay up. It is pushed LINGER
         * ticks ahead on every frame in which a snip is still running.
         */
        double holdUntil;
        /**
         * Time of the previous work call, used to measure the elapsed dt.
         */
        double time;
        /** tick at which the last counted swing began. */
        long strokeBegan = Long.MIN_VALUE;
    }

    /**
     * Keyed by entity id. An entry is made on the first counted swing and dropped once the hands
     * are fully lowered or the tool leaves the hand.
     */
    private static final Map<Integer, Work> WORK = new HashMap<>();
    /** newest swing start seen per entity (one snip per swing). */
    private static final Map<Integer, Long> SEEN = new HashMap<>();

    /**
     * Whether the block the entity faces can be worked by the tool in hand.
     * Filler blocks are resolved to their master block first.
     */
    private static boolean cuts(LivingEntity entity) {
        // Uses the main-hand stack when it holds a DecoToolBlockItem with a snip definition, and
        // otherwise the offhand stack, even if that holds no tool.
        var stack = entity.getMainHandItem().getItem() instanceof DecoToolBlockItem t && t.snip != null
                ? entity.getMainHandItem() : entity.getOffhandItem();
        // Players use their own block reach. Any other living entity gets a fixed reach of 4.5
        // blocks.
        double reach = entity instanceof Player p ? p.blockInteractionRange() : 4.5;
        // Ray-picks from the eyes at partial tick 1, ignoring fluids. Anything other than a block
        // hit means no cut.
        var hit = entity.pick(reach, 1F, false);
        if (!(hit instanceof BlockHitResult b) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        var pos = b.getBlockPos();
        var state = entity.level().getBlockState(pos);
        // A filler block stands in for part of a larger block, so the lookup uses the master
        // block's state at the master position.
        if (state.getBlock() instanceof DecoFillerBlock) {
            state = entity.level().getBlockState(DecoFillerBlock.masterOf(state, pos));
        }
        // The faced block needs a switch-tool entry, and the held stack must claim that entry.
        JsonContainer.Entry entry = ModelSwitchTool.entryOf(state.getBlock());
        return entry != null && ModelSwitchTool.claims(stack, entry);
    }

    // ---- the rig, read off the model ----------------------------------------

    /**
     * The tool's two snipping halves, measured once per model: their pivots,
     * grip points, opening directions and the transform into the player's frame.
     */
    public static final class Rig {
        /**
         * UUIDs of the two half groups. For a group lookup to succeed, a group's name must match
         * the snip's half name and it must carry a UUID.
         */
        public final UUID[] halves = new UUID[2];
        /** pivot of each half, in model space. */
        final Vector3f[] pivots = new Vector3f[2];
        /** grip point of each half, in model space. */
        final Vector3f[] grips = new Vector3f[2];
        /** which way each half turns to open: +1 or -1. */
        final float[] opens = new float[2];

        /** Midpoint between the two pivots. */
        public final Vector3f centre = new Vector3f();
        /** Carries the model's space onto the player's. */
        public final Quaternionf toPlayer;
        /** Where {@link #centre} sits in the player's frame. */
        public final Vector3f place = new Vector3f();
        /** Index of the half held by the right hand. */
        final int right;

        /**
         * Throws IllegalArgumentException when either half or grip group is missing. rig catches
         * this and caches the failure as null.
         */
        Rig(JsonContainer.Snip snip, BBModel model) {
            for (int i = 0; i < 2; i++) {
                var half = group(model, snip.halves[i]);
                var grip = group(model, snip.grips[i]);
                if (half == null || grip == null || half.uuid == null) {
                    throw new IllegalArgumentException(
                            "no group " + snip.halves[i] + "/" + snip.grips[i]);
                }
                halves[i] = half.uuid;
                // The pivot is the half group's origin, carried through the rotations of its
                // parents, so it sits where the model displays it.
                pivots[i] = toModel(vec(half.origin), half.parent);
                grips[i] = gripPoint(model, grip, pivots[i]);
            }
            // A positive turn opens a half if it moves its grip away from the other one.
            for (int i = 0; i < 2; i++) {
                // Turns each grip 2 degrees about its own pivot and compares its distance to the
                // other grip. If the distance grows, a positive turn opens that half, and opens
                // becomes +1; otherwise it becomes -1.
                float before = grips[i].distance(grips[1 - i]);
                float after = turned(grips[i], pivots[i], 2f).distance(grips[1 - i]);
                opens[i] = after >= before ? 1f : -1f;
            }
            centre.set(pivots[0]).add(pivots[1]).mul(0.5F);
            // Face the tool so the grips point back toward the player.
            float fx = centre.x - (grips[0].x + grips[1].x) / 2f;
            float fz = centre.z - (grips[0].z + grips[1].z) / 2f;
            float yaw = (float) Math.atan2(fz, fx) + (float) (Math.PI / 2);
            // The rotation is a half turn about Z, followed by the yaw about Y. heldAt and the
            // grip comparison both go through this same quaternion.
            toPlayer = new Quaternionf().rotationZ((float) Math.PI).rotateY(yaw);
            Vector3f a = new Vector3f(grips[0]).sub(centre).rotate(toPlayer);
            Vector3f b = new Vector3f(grips[1]).sub(centre).rotate(toPlayer);
            // Once in the player's frame, the grip with the smaller or equal x is the one the
            // right hand holds. If the x values tie, that is half 0.
            right = a.x <= b.x ? 0 : 1;
            // Place the tool so the right grip sits one arm's length from the right shoulder.
            Vector3f g = right == 0 ? a : b;
            // The held right grip always ends up at height 8 in the player's frame, because
            // place.y is set to gripY - g.y.
            float gripY = 8f;
            // This is the grip's x offset from the right shoulder at -SHOULDER_X, which comes to
            // g.x + 5.
            float dx = g.x + 0f - -SHOULDER_X;
            // Solves ARM² = dx² + GRIP_DROP² + dz² for the forward distance. For example, dx = 3
            // gives sqrt(100 - 9 - 36), about 7.42. The value is clamped at 0 when the grip lies
            // farther out than an arm can reach.
            float dz = Mth.sqrt(Math.max(0f, ARM * ARM - dx * dx - GRIP_DROP * GRIP_DROP));
            // x is left unchanged, the right grip lands at y = 8, and its z lands at -dz, in front
            // of the player.
            place.set(0f, gripY - g.y, -dz - g.z);
        }

        /** The signed turn, in degrees, of a half at the given openness. */
        public float turn(int half, JsonContainer.Snip snip, float open) {
            // Openness 0 gives -close degrees and openness 1 gives +open degrees, linear in
            // between, and the result is then signed by opens. For example, with close 10 and open
            // 30, openness 0.5 gives 10 degrees before the sign.
            return opens[half] * (-snip.close + open * (snip.open + snip.close));
        }

        /** Where a half's grip sits in the player's frame at the given openness. */
        Vector3f heldAt(int half, JsonContainer.Snip snip, float open) {
            // The grip is turned about its pivot, shifted so the centre is the origin, rotated
            // into the player's frame, and then offset by place.
            return turned(grips[half], pivots[half], turn(half, snip, open))
                    .sub(centre).rotate(toPlayer).add(place);
        }
    }

    // ---- API -----------------------------------------------------------------

    /** The held tool carrying a snip definition, or null. */
    @Nullable
    public static DecoToolBlockItem tool(LivingEntity entity) {
        // The main hand is checked first, so when both hands hold snip tools, the main-hand tool
        // wins.
        for (var stack : new ItemStack[] {entity.getMainHandItem(), entity.getOffhandItem()}) {
            if (stack.getItem() instanceof DecoToolBlockItem tool && tool.snip != null) {
                return tool;
            }
        }
        return null;
    }

    /** The entry the tool was built from. */
    @Nullable
    public static JsonContainer.Entry entryOf(DecoToolBlockItem tool) {
        return DecoBenches.entryOf(tool);
    }

    /** The rig for the tool's model, or null if it has none or it cannot be built. */
    @Nullable
    public static Rig rig(DecoToolBlockItem tool) {
        var entry = entryOf(tool);
        // The model is looked up by the entry's id. A missing entry or an unregistered model gives
        // null.
        var model = entry == null ? null : ModuleBlocks.MAT_TO_BB_MODEL.get(DecoBenches.idOf(entry));
        if (model == null) return null;
        // Access to RIGS is guarded by synchronizing on the map itself.
        synchronized (RIGS) {
            // containsKey is used rather than a null check, because a null value is a cached
            // failure. A model that failed once is not measured again, and its warning is logged
            // only once.
            if (!RIGS.containsKey(model)) {
                Rig rig;
                try {
                    rig = new Rig(tool.snip, model);
                } catch (RuntimeException e) {
                    // Remember the failure so the model is not measured again.
                    Decocraft.LOGGER.warn("Tool {} cannot snip: {}",
                            DecoBenches.idOf(entry), e.getMessage());
                    rig = null;
                }
                // RIGS is a WeakHashMap keyed by model, so an entry goes away once its model is no
                // longer referenced elsewhere.
                RIGS.put(model, rig);
            }
            return RIGS.get(model);
        }
    }

    /** [raised, openness 0..1] for this frame, or null when not working. */
    private static float @Nullable [] work(LivingEntity entity, float partial) {
        // Once the tool leaves both hands, the entity's progress is dropped at once, so the pose
        // ends without a lowering phase.
        if (tool(entity) == null) {
            WORK.remove(entity.getId());
            return null;
        }
        long tick = entity.level().getGameTime();
        double now = tick + partial;
        Work w = WORK.get(entity.getId());

        // Every swing that lands on a workable block queues one snip, counted by
        // the tick the swing began.
        if (entity.swinging) {
            // swingTime counts ticks since the swing started, so this gives the tick the swing
            // began. It stays constant over the whole swing, which is what makes one swing count
            // as one snip.
            long began = tick - Math.max(0, entity.swingTime);
            Long seen = SEEN.get(entity.getId());
            // Only a swing start later than any seen before counts as fresh. Repeat frames of the
            // same swing are not fresh. A recorded start later than the current tick is stale and
            // does not block a new swing.
            boolean fresh = seen == null || began > seen || seen > tick;
            if (fresh) {
                // SEEN is emptied completely once it holds more than 256 entries, which caps its
                // size.
                if (SEEN.size() > 256) SEEN.clear();
                SEEN.put(entity.getId(), began);
            }
            // cuts runs only on the first frame a swing is seen. A swing that starts while the
            // entity is not facing a workable block is recorded in SEEN and never counts later in
            // that swing.
            if (fresh && (w == null || began > w.strokeBegan) && cuts(entity)) {
                if (w == null) {
                    // Like SEEN, WORK is emptied completely once it holds more than 256 entries.
                    if (WORK.size() > 256) WORK.clear();
                    w = new Work();
                    w.time = now;
                    WORK.put(entity.getId(), w);
                }
                w.strokeBegan = began;
                // Queue one more snip, at most two ahead of the current one.
                w.target = Math.min(Math.max(w.target, Math.floor(w.phase)) + 1,
                        Math.floor(w.phase) + 2);
            }
        }
        if (w == null) return null;

        // Elapsed ticks are clamped to the range 0 to 20. A long gap between frames therefore
        // moves things at most 20 ticks, and time running backward moves nothing.
        double dt = Math.max(0, Math.min(now - w.time, 20));
        w.time = now;
        // The 1e-6 tolerance stops rounding from leaving the entity stuck busy just below its
        // target.
        boolean busy = w.phase < w.target - 1e-6;
        if (busy) w.holdUntil = now + LINGER;
        boolean up = busy || now < w.holdUntil;

        // Raising takes RAISE ticks from 0 to 1, and lowering takes LOWER ticks from 1 to 0.
        w.raised = up ? Math.min(1, w.raised + dt / RAISE) : Math.max(0, w.raised - dt / LOWER);
        // Snipping only advances once the hands are practically fully raised, at 0.999 or above,
        // so a stroke never starts while they are still rising.
        if (w.raised >= 0.999 && busy) {
            w.phase = Math.min(w.target, w.phase + dt / SNIP);
        }
        // The entry is dropped only when the hands are both done and fully lowered. Until then,
        // work keeps returning a pose.
        if (!up && w.raised <= 0) {
            WORK.remove(entity.getId());
            return null;
        }

        // One full open-and-close per unit of phase.
        double f = w.phase - Math.floor(w.phase);
        // Maps the fraction f through (1 - cos 2πf) / 2, so f = 0 is closed, 0.5 is fully open and
        // 1 is closed again. When the phase stops on a whole target, the tool rests closed.
        float open = (float) ((1 - Math.cos(2 * Math.PI * f)) * 0.5);
        return new float[] {(float) w.raised, open};
    }

    /** Whether {@link #apply} will pose this entity. */
    public static boolean snipping(LivingEntity entity, float partial) {
        // This calls work, which advances that entity's state. A second call in the same frame
        // sees dt = 0, so calling both snipping and apply in one frame does not double the motion.
        return work(entity, partial) != null && rig(tool(entity)) != null;
    }

    /** Raise both hands to the tool's grips, if its model has a rig. */
    public static boolean apply(LivingEntity entity, LivingEntityRenderState state,
                                VehicleRiderState rider, float partial) {
        // The snip value is reset before any early return, so a false result always leaves it at
        // -1.
        rider.decocraft$setSnip(-1);
        float[] work = work(entity, partial);
        DecoToolBlockItem tool = work != null ? tool(entity) : null;
        Rig rig = tool != null ? rig(tool) : null;
        if (rig == null) return false;
        // rig is non-null only when tool is, and tool is non-null only when work is, so work is
        // non-null here.
        float up = work[0], open = work[1];

        for (int half = 0; half < 2; half++) {
            Vector3f grip = rig.heldAt(half, tool.snip, open);
            boolean right = half == rig.right;
            // Blend from a hanging hand to the grip as the hands are raised.
            Vector3f hanging = new Vector3f(right ? -SHOULDER_X : SHOULDER_X, SHOULDER_Y + ARM, 0f);
            // JOML's lerp changes hanging in place. up = 0 keeps the hand hanging, and up = 1 puts
            // it on the grip.
            Vector3f target = hanging.lerp(grip, up);
            // Limb index 1 receives the right hand and 0 the left.
            rider.decocraft$setLimbTarget(right ? 1 : 0,
                    new float[] {target.x, target.y, target.z});
        }
        rider.decocraft$setSnip(open);
        return true;
    }

    // ---- the model -------------------------------------------------------------

    @Nullable
    private static BBModelParts.OutlinerGroup group(BBModel model, String name) {
        // Names are compared ignoring case. The first group the map iteration yields with a
        // matching name is the one returned.
        if (model.uuidMap == null || name == null) return null;
        for (var base : model.uuidMap.values()) {
            if (base instanceof BBModelParts.OutlinerGroup g && name.equalsIgnoreCase(g.name)) {
                return g;
            }
        }
        return null;
    }

    private static Vector3f vec(@Nullable Vector3 v) {
        // A missing vector is read as the origin.
        return v == null ? new Vector3f() : new Vector3f(v.x, v.y, v.z);
    }

    /** Carries a point in an element's rest space to model space, applying every rotation above it. */
    private static Vector3f toModel(Vector3f point, @Nullable BBModelParts.ElementBase from) {
        Vector3f p = new Vector3f(point);
        // Walks from the given element up through each parent to the root. Each rotation is
        // applied about that node's own origin, innermost first.
        for (var at = from; at != null; at = at.parent) {
            // Nodes with no rotation, or an all-zero rotation, are skipped and leave the point
            // unchanged.
            if (at.rotation == null || (at.rotation.x == 0 && at.rotation.y == 0 && at.rotation.z == 0)) continue;
            Vector3f o = vec(at.origin);
            float rad = (float) (Math.PI / 180);
            // The degree angles are converted to radians and applied in Z, Y, X order.
            var inv = new Quaternionf().rotationZYX(at.rotation.z * rad,
                    at.rotation.y * rad, at.rotation.x * rad);
            p.sub(o).rotate(inv).add(o);
        }
        return p;
    }

    /**
     * Where a half is gripped: part of the way from its pivot toward the corner
     * of the grip group's elements that lies farthest from the pivot in the xz plane.
     */
    private static Vector3f gripPoint(BBModel model, BBModelParts.OutlinerGroup grip, Vector3f pivot) {
        Vector3f far = null;
        float best = -1;
        // Only elements that have both corners set and sit somewhere beneath the grip group are
        // measured.
        for (var base : model.elements) {
            if (!(base instanceof BBModelParts.Element e) || e.from == null || e.to == null
                    || !under(e, grip)) continue;
            // The three bits of c choose from or to on each axis, which gives all eight corners of
            // the box. Each corner is then carried into model space.
            for (int c = 0; c < 8; c++) {
                Vector3f corner = toModel(new Vector3f(
                        (c & 1) == 0 ? e.from.x : e.to.x,
                        (c & 2) == 0 ? e.from.y : e.to.y,
                        (c & 4) == 0 ? e.from.z : e.to.z), e);
                // Squared horizontal distance from the pivot.
                float d = (corner.x - pivot.x) * (corner.x - pivot.x)
                        + (corner.z - pivot.z) * (corner.z - pivot.z);
                // The distance is compared strictly, so of equally distant corners, the first one
                // found is kept.
                if (d > best) {
                    best = d;
                    far = corner;
                }
            }
        }
        // A grip group with no measurable elements is gripped at the pivot itself.
        if (far == null) return new Vector3f(pivot);
        // The grip sits GRIP_AT, or 80 percent, of the way from the pivot to the farthest corner.
        return new Vector3f(pivot).lerp(far, GRIP_AT);
    }

    private static boolean under(BBModelParts.ElementBase e, BBModelParts.OutlinerGroup group) {
        // Only the element's parents are searched, so the group itself does not count as being
        // under itself.
        for (var at = e.parent; at != null; at = at.parent) if (at == group) return true;
        return false;
    }

    /** Rotates a point about the y axis through the pivot. */
    private static Vector3f turned(Vector3f point, Vector3f pivot, float degrees) {
        // Degrees are converted to radians. Y stays fixed, and only x and z change.
        return new Vector3f(point).sub(pivot)
                .rotateY(degrees * (float) Math.PI / 180f).add(pivot);
    }

    /**
     * Model rigs are cached here. A null value marks a model that cannot be rigged.
     */
    private static final Map<BBModel, Rig> RIGS = new WeakHashMap<>();
}
