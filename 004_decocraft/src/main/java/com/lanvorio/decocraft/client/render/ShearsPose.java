/*
 * Drives a two-handed snipping animation for entities holding a deco tool with snip settings. work
 * runs every frame: it spots fresh swings aimed at a block the tool claims, queues blade cycles in
 * a Work record keyed by entity id, and advances the arm raise and blade phase by the elapsed
 * frame time. apply joins that state with a Rig, baked once per model from the tool's Blockbench
 * groups, to put the rider's hands on the blade grips and stamp the blade opening. WORK and SEEN
 * are unsynchronized static maps, while RIGS is locked.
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
 * Poses the arms to work a held snipping tool: each fresh swing that cuts a block the tool claims queues one
 * open-close cycle of the blades. The arms rise before the blades move and lower again after a pause.
 */
public final class ShearsPose {

    /** Ticks per snip cycle. */
    private static final float SNIP = 12f;
    /** Ticks to raise the arms. */
    private static final float RAISE = 3f;
    /** Ticks to lower the arms. */
    private static final float LOWER = 5f;
    /** Ticks the arms stay raised after the last stroke. */
    private static final float LINGER = 4f;

    /**
     * Arm length in model units. With the shoulder offsets and GRIP_DROP it decides where the rig
     * is placed so that the right hand can reach its grip; a hanging hand sits at height ARM +
     * SHOULDER_Y.
     */
    private static final float ARM = 10f;
    private static final float SHOULDER_X = 5f;
    private static final float SHOULDER_Y = 2f;
    private static final float GRIP_DROP = 6f;
    /** How far the grip point sits from the pivot toward the farthest handle corner. */
    private static final float GRIP_AT = 0.8f;

    private ShearsPose() {
    }

    /**
     * Per-entity animation state: how far the arms are raised, and the blade phase, which is closed at whole
     * numbers and advances toward {@code target}.
     */
    private static final class Work {
        /**
         * raised runs from 0 to 1; phase and target count blade cycles, so target minus phase is
         * the work still queued.
         */
        double raised;
        double phase;
        double target;
        double lastStroke = Double.NEGATIVE_INFINITY;
        /** The time until which the arms stay raised. */
        double holdUntil;
        /**
         * The last time work ran, in ticks plus the partial tick; the next frame's step dt is
         * measured from it.
         */
        double time;
        long strokeBegan = Long.MIN_VALUE;
    }

    /**
     * Keyed by entity id. An entry is dropped when the entity stops holding a snip tool or its
     * arms finish lowering, and the whole map is cleared once it passes 256 entries.
     */
    private static final Map<Integer, Work> WORK = new HashMap<>();
    /** Last {@link LivingEntity.SwingDescription} seen per entity, so each swing counts once. */
    private static final Map<Integer, Object> SEEN = new HashMap<>();

    /**
     * Whether {@code entity} is looking at a block that its held deco tool claims.
     */
    private static boolean cuts(LivingEntity entity) {
        // The main hand wins when it holds a DecoToolBlockItem with a snip definition; otherwise
        // the offhand stack is tested, whatever it holds.
        ItemStack stack = entity.getMainHandItem().getItem() instanceof DecoToolBlockItem t && t.snip != null
                ? entity.getMainHandItem()
                : entity.getOffhandItem();
        // Entities that are not players use a fixed reach of 4.5 blocks.
        double reach = entity instanceof Player player ? player.blockInteractionRange() : 4.5;
        HitResult hit = entity.pick(reach, 1.0f, false);
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockPos pos = blockHit.getBlockPos();
        BlockState state = entity.level().getBlockState(pos);
        // A filler block is resolved to its master position, so aiming at any part of a
        // multi-block deco counts as aiming at the whole.
        if (state.getBlock() instanceof DecoFillerBlock) {
            state = entity.level().getBlockState(DecoFillerBlock.masterOf(state, pos));
        }
        JsonContainer.Entry entry = ModelSwitchTool.entryOf(state.getBlock());
        return entry != null && ModelSwitchTool.claims(stack, entry);
    }

    /**
     * Blade rig baked from the tool's model: each half's hinge {@code pivots}, {@code grips} and the {@code opens}
     * sign that turns it open, plus the rotation {@code toPlayer} and offset {@code place} that carry it into the
     * player frame.
     */
    public static final class Rig {
        /** The halves' group UUIDs, in pivots/grips index order. */
        public final UUID[] halves = new UUID[2];
        /**
         * Hinge and grip points, both in the model root frame, indexed like halves.
         */
        final Vector3f[] pivots = new Vector3f[2];
        final Vector3f[] grips = new Vector3f[2];
        final float[] opens = new float[2];
        public final Vector3f centre = new Vector3f();
        public final Quaternionf toPlayer;
        public final Vector3f place = new Vector3f();
        /**
         * Index of the half whose grip the right hand holds; the other half goes to the left hand.
         */
        final int right;

        Rig(JsonContainer.Snip snip, BBModel model) {
            for (int i = 0; i < 2; i++) {
                // Both names must resolve to outliner groups; a missing one throws, and rig()
                // caches that as null.
                BBModelParts.OutlinerGroup half = group(model, snip.halves[i]);
                BBModelParts.OutlinerGroup grip = group(model, snip.grips[i]);
                if (half == null || grip == null || half.uuid == null) {
                    throw new IllegalArgumentException("no group " + snip.halves[i] + "/" + snip.grips[i]);
                }
                halves[i] = half.uuid;
                // The hinge is the half group's origin, carried through the rotations of its
                // ancestors into the root frame.
                pivots[i] = toModel(vec(half.origin), half.parent);
                grips[i] = gripPoint(model, grip, pivots[i]);
            }
            for (int i = 0; i < 2; i++) {
                // The sign is found by a trial turn of +2 degrees about the hinge: if that moves
                // this grip away from the other grip, or leaves the gap unchanged, a positive yaw
                // opens the blade; otherwise a negative yaw does.
                float before = grips[i].distance(grips[1 - i]);
                float after = turned(grips[i], pivots[i], 2f).distance(grips[1 - i]);
                opens[i] = after >= before ? 1f : -1f;
            }
            centre.set(pivots[0]).add(pivots[1]).mul(0.5f);
            // Turn the model so the grips face the player.
            float fx = centre.x - (grips[0].x + grips[1].x) / 2f;
            float fz = centre.z - (grips[0].z + grips[1].z) / 2f;
            float yaw = (float) Math.atan2(fz, fx) + Mth.HALF_PI;
            toPlayer = new Quaternionf().rotationZ(Mth.PI).rotateY(yaw);
            Vector3f a = new Vector3f(grips[0]).sub(centre).rotate(toPlayer);
            Vector3f b = new Vector3f(grips[1]).sub(centre).rotate(toPlayer);
            // The right hand holds the grip with the smaller x; place it where an arm of length ARM reaches.
            right = a.x <= b.x ? 0 : 1;
            Vector3f g = right == 0 ? a : b;
            float gripY = ARM - SHOULDER_Y;
            float dx = g.x + SHOULDER_X;
            // Forward reach left after the sideways offset dx and the fixed drop. Example: g.x =
            // -1 gives dx = 4 and dz = sqrt(100 - 16 - 36) ≈ 6.93; it is clamped to 0 when the arm
            // cannot span the offsets.
            float dz = Mth.sqrt(Math.max(0f, ARM * ARM - dx * dx - GRIP_DROP * GRIP_DROP));
            // Adding place to the rotated right grip lands it at y = ARM - SHOULDER_Y and z = -dz,
            // with x left as rotated.
            place.set(0f, gripY - g.y, -dz - g.z);
        }

        /** The yaw (degrees) of half {@code half} at {@code open in [0,1]}, from closed to open. */
        public float turn(int half, JsonContainer.Snip snip, float open) {
            // Example: close 10 and open 30 give -10 at open 0, +10 at 0.5 and +30 at 1, each
            // multiplied by the half's opening sign.
            return opens[half] * (-snip.close + open * (snip.open + snip.close));
        }

        /** Where half {@code half}'s grip sits at {@code open} in the player frame. */
        Vector3f heldAt(int half, JsonContainer.Snip snip, float open) {
            // Applies the constructor's chain at the given opening: turn about the hinge, move
            // relative to the centre, rotate by toPlayer, then add place.
            return turned(grips[half], pivots[half], turn(half, snip, open)).sub(centre).rotate(toPlayer).add(place);
        }
    }

    /**
     * The held deco tool that has snip settings, or null.
     */
    @Nullable
    public static DecoToolBlockItem tool(LivingEntity entity) {
        // The main hand is checked first, so a snip tool there wins over one in the offhand.
        for (ItemStack stack : new ItemStack[]{entity.getMainHandItem(), entity.getOffhandItem()}) {
            if (stack.getItem() instanceof DecoToolBlockItem tool && tool.snip != null) {
                return tool;
            }
        }
        return null;
    }

    /** The material entry behind a held tool. */
    @Nullable
    public static JsonContainer.Entry entryOf(DecoToolBlockItem tool) {
        return DecoBenches.entryOf(tool);
    }

    /**
     * The rig for {@code tool}'s model, built once and cached per model. Null when the tool has no model or the
     * model lacks the declared groups.
     */
    @Nullable
    public static Rig rig(DecoToolBlockItem tool) {
        JsonContainer.Entry entry = entryOf(tool);
        BBModel model = entry == null ? null : ModuleBlocks.MAT_TO_BB_MODEL.get(DecoBenches.idOf(entry));
        if (model == null) {
            return null;
        }
        // Testing containsKey rather than get lets a failed build stay cached as null, so it is
        // neither retried nor warned about on every frame; keys are weak, so the entry goes with
        // the model.
        synchronized (RIGS) {
            if (!RIGS.containsKey(model)) {
                Rig rig;
                try {
                    rig = new Rig(tool.snip, model);
                } catch (RuntimeException e) {
                    Decocraft.LOGGER.warn("Tool {} cannot snip: {}", DecoBenches.idOf(entry), e.getMessage());
                    rig = null;
                }
                RIGS.put(model, rig);
            }
            return RIGS.get(model);
        }
    }

    private static final Map<BBModel, Rig> RIGS = new WeakHashMap<>();

    /**
     * Advances {@code entity}'s work state and returns {@code {raised, open}} for this frame, or null at rest.
     * {@code raised in [0,1]} ramps up over {@link #RAISE} and down over {@link #LOWER} ticks; {@code open in [0,1]}
     * follows the blade phase, 0 closed and 1 fully open.
     */
    private static float @Nullable [] work(LivingEntity entity, float partial) {
        // Putting the tool away discards the state at once, so the arms snap down instead of
        // lowering.
        if (tool(entity) == null) {
            WORK.remove(entity.getId());
            return null;
        }
        long tick = entity.level().getGameTime();
        double now = tick + partial;
        Work w = WORK.get(entity.getId());
        LivingEntity.SwingDescription swing = entity.isSwinging() ? entity.getCurrentSwing() : null;
        if (swing != null) {
            // A new swing instance counts as a fresh stroke.
            long began = tick;
            // Swings are compared by identity, so the same description seen over several frames
            // counts once.
            boolean fresh = SEEN.get(entity.getId()) != swing;
            if (fresh) {
                // Keep the map from growing without bound.
                if (SEEN.size() > 256) {
                    SEEN.clear();
                }
                SEEN.put(entity.getId(), swing);
            }
            // A cutting stroke queues one more cycle, at most two ahead of the current phase.
            if (fresh && cuts(entity)) {
                if (w == null) {
                    if (WORK.size() > 256) {
                        WORK.clear();
                    }
                    w = new Work();
                    w.time = now;
                    WORK.put(entity.getId(), w);
                }
                w.strokeBegan = began;
                // Example: phase 0.3 and target 1 give min(max(1, 0) + 1, 0 + 2) = 2; another
                // stroke gives min(3, 2) = 2, so no more than two cycles wait ahead of the current
                // one.
                w.target = Math.min(Math.max(w.target, Math.floor(w.phase)) + 1, Math.floor(w.phase) + 2);
            }
        }
        if (w == null) {
            return null;
        }
        // dt is clamped to 0 through 20 ticks, so a clock going backwards or a long gap moves the
        // state by at most one second.
        double dt = Math.max(0.0, Math.min(now - w.time, 20.0));
        w.time = now;
        // The small epsilon keeps rounding error from leaving the blades busy after phase has
        // reached target.
        boolean busy = w.phase < w.target - 1e-6;
        if (busy) {
            // Keep the arms up for a while after the last stroke.
            w.holdUntil = now + LINGER;
        }
        boolean up = busy || now < w.holdUntil;
        // Example: from rest the arms reach 1 after 3 ticks, and lowering from 1 takes 5 ticks.
        w.raised = up ? Math.min(1.0, w.raised + dt / RAISE) : Math.max(0.0, w.raised - dt / LOWER);
        // The blades only move once the arms are fully raised.
        if (w.raised >= 0.999 && busy) {
            // One cycle takes 12 ticks, and phase is clamped to target, so the blades stop exactly
            // closed at a whole number.
            w.phase = Math.min(w.target, w.phase + dt / SNIP);
        }
        // State is dropped only after the linger has expired and the arms are fully down.
        if (!up && w.raised <= 0.0) {
            WORK.remove(entity.getId());
            return null;
        }
        double f = w.phase - Math.floor(w.phase);
        // (1 - cos 2πf) / 2 is 0 at f = 0, 0.5 at f = 0.25 and 1 at f = 0.5, then falls back to 0,
        // so each cycle opens and closes the blades once.
        float open = (float) ((1.0 - Math.cos(2.0 * Math.PI * f)) * 0.5);
        return new float[]{(float) w.raised, open};
    }

    /**
     * Whether {@code entity} is working a held tool that has a usable rig.
     */
    public static boolean snipping(LivingEntity entity, float partial) {
        // work runs first and advances the state even when no usable rig exists.
        return work(entity, partial) != null && rig(tool(entity)) != null;
    }

    /**
     * Sets the rider's limb targets to the blade grips, blended from the hanging hands by how far the arms are
     * raised, and stamps the blade opening on {@link VehicleRiderState}.
     *
     * @return whether this entity is snipping this frame
     */
    public static boolean apply(LivingEntity entity, LivingEntityRenderState state, VehicleRiderState rider, float partial) {
        // Reset first so a frame that is not snipping leaves no pose behind.
        rider.decocraft$setSnip(-1f);
        float[] work = work(entity, partial);
        // work is still advanced when the tool has no rig, so its timing stays current.
        DecoToolBlockItem tool = work != null ? tool(entity) : null;
        Rig rig = tool != null ? rig(tool) : null;
        if (rig == null) {
            return false;
        }
        // work is non-null here, because a rig can only be found when tool, and so work, is
        // non-null.
        float up = work[0];
        float open = work[1];
        for (int half = 0; half < 2; half++) {
            Vector3f grip = rig.heldAt(half, tool.snip, open);
            // Blend from the hanging hand toward the grip as the arms rise.
            boolean right = half == rig.right;
            // The right hand hangs at -SHOULDER_X and the left at +SHOULDER_X; up = 0 leaves the
            // hand hanging, and up = 1 puts it on the grip.
            Vector3f hanging = new Vector3f(right ? -SHOULDER_X : SHOULDER_X, ARM + SHOULDER_Y, 0f);
            Vector3f target = hanging.lerp(grip, up);
            // Limb slot 1 takes the right hand and slot 0 the left.
            rider.decocraft$setLimbTarget(right ? 1 : 0, new float[]{target.x, target.y, target.z});
        }
        rider.decocraft$setSnip(open);
        return true;
    }

    // Geometry.

    @Nullable
    private static BBModelParts.OutlinerGroup group(BBModel model, String name) {
        // Names match case-insensitively and the first match in uuidMap iteration order wins; a
        // null map or name gives null, which the Rig constructor reports as a missing group.
        if (model.uuidMap == null || name == null) {
            return null;
        }
        for (BBModelParts.ElementBase base : model.uuidMap.values()) {
            if (base instanceof BBModelParts.OutlinerGroup g && name.equalsIgnoreCase(g.name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * A missing vector becomes the origin, so a group without an origin pivots at zero.
     */
    private static Vector3f vec(@Nullable Vector3 v) {
        return v == null ? new Vector3f() : new Vector3f(v.x, v.y, v.z);
    }

    /** A point relative to its group, taken into the model root frame. */
    private static Vector3f toModel(Vector3f point, @Nullable BBModelParts.ElementBase from) {
        Vector3f p = new Vector3f(point);
        // Walks from the given element to the root, innermost first, turning the point about each
        // rotated ancestor's origin with Z, Y, X Euler angles in degrees; unrotated levels are
        // skipped.
        for (BBModelParts.ElementBase at = from; at != null; at = at.parent) {
            if (at.rotation != null && (at.rotation.x != 0f || at.rotation.y != 0f || at.rotation.z != 0f)) {
                Vector3f o = vec(at.origin);
                float rad = Mth.DEG_TO_RAD;
                p.sub(o).rotate(new Quaternionf().rotationZYX(
                        at.rotation.z * rad, at.rotation.y * rad, at.rotation.x * rad)).add(o);
            }
        }
        return p;
    }

    /**
     * The point {@link #GRIP_AT} of the way from {@code pivot} to the corner of the {@code grip} group's elements
     * farthest from it in the xz plane, or the pivot itself when the group has no elements.
     */
    private static Vector3f gripPoint(BBModel model, BBModelParts.OutlinerGroup grip, Vector3f pivot) {
        Vector3f far = null;
        float best = -1f;
        for (BBModelParts.ElementBase base : model.elements) {
            // Only elements with both corners set, nested at any depth under the grip group,
            // count.
            if (!(base instanceof BBModelParts.Element e) || e.from == null || e.to == null || !under(e, grip)) {
                continue;
            }
            // Bits 0, 1 and 2 of c choose from or to on x, y and z, giving all eight box corners,
            // each taken through the element's own rotation and its ancestors'.
            for (int c = 0; c < 8; c++) {
                Vector3f corner = toModel(new Vector3f((c & 1) == 0 ? e.from.x : e.to.x,
                        (c & 2) == 0 ? e.from.y : e.to.y, (c & 4) == 0 ? e.from.z : e.to.z), e);
                // Squared distance in xz only, so height is ignored; on a tie the first corner
                // found is kept.
                float d = (corner.x - pivot.x) * (corner.x - pivot.x) + (corner.z - pivot.z) * (corner.z - pivot.z);
                if (d > best) {
                    best = d;
                    far = corner;
                }
            }
        }
        if (far == null) {
            return new Vector3f(pivot);
        }
        // Example: pivot (0, 0, 0) and far corner (10, 0, 5) give a grip at (8, 0, 4).
        return new Vector3f(pivot).lerp(far, GRIP_AT);
    }

    private static boolean under(BBModelParts.ElementBase e, BBModelParts.OutlinerGroup group) {
        // The walk starts at the parent, so the element itself is never matched; any depth under
        // the group counts.
        for (BBModelParts.ElementBase at = e.parent; at != null; at = at.parent) {
            if (at == group) {
                return true;
            }
        }
        return false;
    }

    private static Vector3f turned(Vector3f point, Vector3f pivot, float degrees) {
        // Turns the point about a vertical axis through the pivot, with degrees converted to
        // radians; the input vectors are not modified.
        return new Vector3f(point).sub(pivot).rotateY(degrees * Mth.PI / 180f).add(pivot);
    }
}
