/*
 * Turns a deco's belt config into a surface rectangle at load time, then moves entities standing
 * on it each tick. load measures the surface in block units relative to the block centre. tick
 * turns that rectangle by the block's facing and sub-rotation, gathers candidate entities in the
 * resulting box, filters them with standsOn and adds velocity through push. carrying answers the
 * same question from the entity's side, resolving filler blocks to the block that owns the belt.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A conveyor belt deco. The belt is declared with a {@code belt} object: a
 * {@code surface} group of the model, or an explicit pixel {@code box}, plus a
 * direction and a speed (or speeds per animation). Living entities and dropped
 * items standing on the surface are carried along.
 */
public final class DecoBelt {

    /** How far above or below the surface an entity still counts as standing on it. */
    private static final double STAND = 0.25;

    /**
     * Holds the speed, speeds and direction values that are read again on every tick.
     */
    private final JsonContainer.Belt cfg;
    /** The surface in blocks, relative to the block's center; top is its height. */
    private final double minX, maxX, minZ, maxZ, top;

    private DecoBelt(JsonContainer.Belt cfg, double minX, double maxX, double minZ, double maxZ, double top) {
        this.cfg = cfg;
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.top = top;
    }

    /**
     * Builds the belt, or null when it has no usable surface. The surface is
     * the explicit box when given, otherwise the bounds of the placed cubes
     * under the surface group.
     */
    @Nullable
    public static DecoBelt load(JsonContainer.Entry meta, @Nullable BBModel model) {
        JsonContainer.Belt cfg = meta.belt;
        // A scale of 0 in the metadata means unset and is treated as 1.
        float scale = meta.scale != 0.0F ? meta.scale : 1.0F;
        double[] box = null;
        // The box is used only when it has exactly six numbers, one corner's x, y, z then the
        // other's; any other length falls through to the model lookup.
        if (cfg.box != null && cfg.box.length == 6) {
            // from/to in either order.
            box = new double[] {
                    Math.min(cfg.box[0], cfg.box[3]), Math.min(cfg.box[1], cfg.box[4]), Math.min(cfg.box[2], cfg.box[5]),
                    Math.max(cfg.box[0], cfg.box[3]), Math.max(cfg.box[1], cfg.box[4]), Math.max(cfg.box[2], cfg.box[5])
            };
        } else if (model != null && model.elements != null) {
            // Without a surface name the group called belt is used, matched case-insensitively by
            // under.
            String group = cfg.surface != null ? cfg.surface : "belt";
            for (BBModelParts.ElementBase base : model.elements) {
                if (!(base instanceof BBModelParts.Element element)) continue;
                if (element.from == null || element.to == null || !under(element, group)) continue;
                // Placed points, not raw ones: the surface has to meet the model.
                for (int i = 0; i < 8; i++) {
                    // Bits 0, 1 and 2 of i pick from or to on x, y and z, so the eight passes
                    // visit every corner; for example i = 5 takes to.x, from.y, to.z.
                    float x = (i & 1) == 0 ? element.from.x : element.to.x;
                    float y = (i & 2) == 0 ? element.from.y : element.to.y;
                    float z = (i & 4) == 0 ? element.from.z : element.to.z;
                    float[] p = BBNodes.placed(element, x, y, z);
                    // The first corner seeds the box so min and max start from a real point rather
                    // than from zero.
                    if (box == null) {
                        box = new double[] { p[0], p[1], p[2], p[0], p[1], p[2] };
                    }
                    for (int a = 0; a < 3; a++) {
                        box[a] = Math.min(box[a], p[a]);
                        box[a + 3] = Math.max(box[a + 3], p[a]);
                    }
                }
            }
        }
        // Null here means there is no box and no cube under the group, or the model has no
        // elements; the block then gets no belt.
        if (box == null) {
            Decocraft.LOGGER.error("The belt of {} has no surface: its model has no group \"{}\" with cubes, and no box is given",
                    meta.decoref, cfg.surface != null ? cfg.surface : "belt");
            return null;
        }
        // Pixels to blocks, with the deco's scale.
        double k = scale / 16.0;
        // Only x, z and the top y are kept; the bottom of the box is dropped. With scale 1, a box
        // spanning 0 to 16 pixels becomes 0 to 1 block, since k is 0.0625.
        return new DecoBelt(cfg, box[0] * k, box[3] * k, box[2] * k, box[5] * k, box[4] * k);
    }

    /** True when the element sits under the named outliner group, on the way up. */
    private static boolean under(BBModelParts.Element element, String group) {
        // Walks parent groups from the element's own group up to the root, so cubes nested in
        // subgroups of the surface group count too.
        BBModelParts.OutlinerGroup g = element.parent;
        while (g != null) {
            if (group.equalsIgnoreCase(g.name)) return true;
            g = g.parent;
        }
        return false;
    }

    /** The speed to carry at for the current animation; 0 when it stands still. */
    public float speed(@Nullable String animation) {
        // Once a speeds map exists it replaces speed entirely: a null animation, or one missing
        // from the map, gives 0 rather than the single speed.
        if (cfg.speeds != null) {
            Float s = animation != null ? cfg.speeds.get(animation) : null;
            return s != null ? s : 0.0F;
        }
        return cfg.speed;
    }

    /** The belt direction as a horizontal unit vector, rotated by the block's yaw. */
    public Vec3 along(float yaw) {
        // The direction is in degrees: 0 gives (0, 0, -1), towards negative z, and 90 gives (1, 0,
        // 0), towards positive x.
        double r = Math.toRadians(cfg.direction);
        return DecoSeating.rotate(new Vec3(Math.sin(r), 0.0, -Math.cos(r)), yaw);
    }

    /**
     * Builds the world-space box around the turned surface. The four corners are rotated by the
     * yaw and their min and max taken, then the box is placed on the block centre and reaches
     * STAND above and below the top. It only picks candidates; standsOn still decides.
     */
    private AABB area(BlockPos pos, float yaw) {
        // Seeded with the extreme doubles so the first corner always replaces them.
        double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vec3 c = DecoSeating.rotate(new Vec3((i & 1) == 0 ? minX : maxX, 0.0, (i & 2) == 0 ? minZ : maxZ), yaw);
            x0 = Math.min(x0, c.x);
            x1 = Math.max(x1, c.x);
            z0 = Math.min(z0, c.z);
            z1 = Math.max(z1, c.z);
        }
        double cx = pos.getX() + 0.5, cz = pos.getZ() + 0.5, y = pos.getY() + top;
        return new AABB(cx + x0, y - STAND, cz + z0, cx + x1, y + STAND, cz + z1);
    }

    /**
     * Accepts only grounded, free-moving entities whose feet lie within STAND of the surface
     * height and whose position falls inside the rectangle.
     */
    private boolean standsOn(BlockPos pos, float yaw, Entity entity) {
        if (!entity.onGround() || entity.isPassenger() || entity.isSpectator() || entity.noPhysics) return false;
        // A player in free flight hovers over the belt instead of walking it.
        if (entity instanceof Player player && player.getAbilities().flying) return false;
        if (Math.abs(entity.getY() - (pos.getY() + top)) > STAND) return false;
        // The entity's offset from the block centre is rotated by 360 - yaw into the frame the
        // bounds were measured in, so the bounds themselves are compared unrotated.
        Vec3 local = DecoSeating.rotate(
                new Vec3(entity.getX() - pos.getX() - 0.5, 0.0, entity.getZ() - pos.getZ() - 0.5),
                360.0F - yaw);
        return local.x >= minX && local.x <= maxX && local.z >= minZ && local.z <= maxZ;
    }

    /**
     * One tick: push every entity on the surface along the belt. On the client
     * only the local player is pushed; on the server, living entities and
     * dropped items other than players.
     */
    public void tick(Level level, BlockPos pos, BlockState state, int subRotation, @Nullable String animation) {
        float speed = speed(animation);
        // A stopped belt, or a block without a horizontal facing, does nothing before any geometry
        // is computed.
        if (speed == 0.0F || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return;
        float yaw = DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), subRotation);
        // carry is the full belt velocity in blocks per tick; push adds only a friction-based
        // share of it each tick.
        Vec3 carry = along(yaw).scale(speed);
        AABB area = area(pos, yaw);

        // A player's movement is run by that player's own client, so the client pushes only its
        // local player and the server loop below leaves players out.
        if (level.isClientSide()) {
            for (Player player : level.players()) {
                if (player.isLocalPlayer() && player.getBoundingBox().intersects(area) && standsOn(pos, yaw, player)) {
                    push(level, player, carry);
                }
            }
            return;
        }

        // The predicate keeps only non-player living entities and dropped items; the area box
        // limits the search to the belt.
        for (Entity entity : level.getEntities((Entity) null, area,
                e -> !(e instanceof Player) && (e instanceof LivingEntity || e instanceof ItemEntity))) {
            if (standsOn(pos, yaw, entity)) {
                push(level, entity, carry);
            }
        }
    }

    /**
     * Adds the belt's share of the speed as movement, on top of what the
     * entity already moves at. The share is what the friction of the block
     * underneath would take away each tick.
     */
    private static void push(Level level, Entity entity, Vec3 carry) {
        // The friction is read from the block about half a block below the entity's feet.
        float friction = level.getBlockState(
                BlockPos.containing(entity.getX(), entity.getY() - 0.500001, entity.getZ()))
                .getBlock().getFriction();
        // kept is the fraction of horizontal speed that survives a tick on that block, with 0.91
        // for entities and 0.98 for items. With friction 0.6 a mob keeps 0.546, so share is 0.454
        // and a carry of 0.1 adds about 0.045 per tick; an item keeps 0.588 and gets 0.041.
        double kept = friction * (entity instanceof ItemEntity ? 0.98 : 0.91);
        double share = 1.0 - kept;
        // Vertical speed is not changed by the belt.
        entity.setDeltaMovement(entity.getDeltaMovement().add(carry.x * share, 0.0, carry.z * share));
    }

    /**
     * The horizontal speed the belt under this entity carries it at, or null
     * when the entity is not standing on a moving belt. Filler blocks are
     * resolved to their master block.
     */
    @Nullable
    public static Vec3 carrying(Entity entity) {
        // Only grounded entities that aren't riding anything can be carried; standsOn below adds
        // the remaining checks.
        if (!entity.onGround() || entity.isPassenger()) return null;
        Level level = entity.level();
        // Just below the feet, to find the block stood on.
        BlockPos at = BlockPos.containing(entity.getX(), entity.getY() - 0.01, entity.getZ());
        BlockState state = level.getBlockState(at);
        // A filler block stands for part of a larger deco, so the lookup moves to its master
        // position before reading the block and its tile entity.
        if (state.getBlock() instanceof DecoFillerBlock) {
            at = DecoFillerBlock.masterOf(state, at);
            state = level.getBlockState(at);
        }
        if (!(state.getBlock() instanceof DecoAnimatedBlock block) || block.belt == null) return null;
        if (!(level.getBlockEntity(at) instanceof AnimatedTileEntity te)
                || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return null;
        DecoBelt belt = block.belt;
        // The speed and yaw come from the tile entity's current animation and sub-rotation, the
        // same inputs that tick receives.
        float speed = belt.speed(te.getAnimationName());
        float yaw = DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), te.getSubRotation());
        if (speed == 0.0F || !belt.standsOn(at, yaw, entity)) return null;
        // Unlike push, this returns the whole belt velocity, not the per-tick share.
        return belt.along(yaw).scale(speed);
    }
}
