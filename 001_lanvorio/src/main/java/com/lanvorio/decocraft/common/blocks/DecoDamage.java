/*
 * Hurts a living entity on the server when it touches a block whose deco, or whose filler's master
 * deco, declares damage. tick sweeps the blocks around the entity's slightly enlarged box, and
 * damageOf resolves each block to its damage config. meets tests contact against the block's
 * collision and outline shapes, and hurt picks the damage source and applies it. The sweep stops
 * at the first block that dealt damage.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Deals the damage a deco declares to living entities touching it, on the
 * server. {@link #ANY} lets worlds without damage decos skip the block sweep.
 */
public final class DecoDamage {

    /** True when a deco declaring {@code damage} has loaded. */
    public static volatile boolean ANY = false;

    private DecoDamage() {}

    /** How far outside the entity's box a block still counts as touched. */
    private static final double REACH = 0.02;

    public static void tick(LivingEntity entity) {
        // Returns at once while ANY is false, so worlds without damage decos pay nothing per
        // entity tick; spectators and dead entities are never hurt.
        if (!ANY || !(entity.level() instanceof ServerLevel level) || entity.isSpectator() || !entity.isAlive()) {
            return;
        }
        AABB body = entity.getBoundingBox();
        // touch reaches REACH, 0.02, beyond the body on every side, so standing against or on a
        // block counts as touching it.
        AABB touch = body.inflate(REACH);
        // For "step": a thin slab at the feet.
        AABB feet = new AABB(body.minX + REACH, body.minY - REACH, body.minZ + REACH,
                body.maxX - REACH, body.minY + REACH, body.maxZ - REACH);
        CollisionContext context = CollisionContext.of(entity);

        // The sweep covers every block position the touch box overlaps. For example, an entity 0.6
        // wide centred at x 10.7 gives touch x from 10.38 to 11.02, so blocks 10 and 11 are
        // checked.
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(touch.minX), Mth.floor(touch.minY), Mth.floor(touch.minZ),
                Mth.floor(touch.maxX), Mth.floor(touch.maxY), Mth.floor(touch.maxZ))) {
            BlockState state = level.getBlockState(pos);
            JsonContainer.Damage damage = damageOf(level, pos, state);
            if (damage == null) continue;
            boolean hit;
            // For step, the collision shape must meet the feet slab, which reaches REACH below and
            // above the feet and is inset REACH on each side, so leaning on a wall doesn't count.
            // For any other value, touching from any side does. In both cases an entity inside the
            // block's outline shape is hit.
            if ("step".equals(damage.on)) {
                hit = meets(state.getCollisionShape(level, pos, context), pos, feet)
                        || meets(state.getShape(level, pos, context), pos, body);
            } else {
                hit = meets(state.getCollisionShape(level, pos, context), pos, touch)
                        || meets(state.getShape(level, pos, context), pos, body);
            }
            // When hurtServer reports no damage taken, hurt returns false and the sweep goes on to
            // the next block.
            if (hit && hurt(level, entity, damage)) {
                // Stop after the first block that dealt damage.
                return;
            }
        }
    }

    /**
     * Moves the block-local shape to its world position and tests it for overlap with the box;
     * empty shapes are rejected before any shape is built.
     */
    private static boolean meets(VoxelShape shape, BlockPos pos, AABB box) {
        return !shape.isEmpty()
                && Shapes.joinIsNotEmpty(shape.move(pos.getX(), pos.getY(), pos.getZ()),
                Shapes.create(box), BooleanOp.AND);
    }

    private static @Nullable JsonContainer.Damage damageOf(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        if (block instanceof DecoFillerBlock) {
            BlockPos master = DecoFillerBlock.masterOf(state, pos);
            // A filler that resolves to itself has no separate master and deals no damage.
            if (master.equals(pos)) return null;
            block = level.getBlockState(master).getBlock();
        }
        // Both deco block kinds carry their metadata; any other block yields null and is skipped.
        JsonContainer.Entry entry = block instanceof DecocraftBlock deco ? deco.meta
                : block instanceof DecoAnimatedBlock animated ? animated.meta : null;
        return entry != null ? entry.damage : null;
    }

    private static boolean hurt(ServerLevel level, LivingEntity entity, JsonContainer.Damage damage) {
        // With no type the damage is cactus. Any other name is parsed as a damage type id, and
        // text that doesn't parse as an id also falls back to cactus.
        String type = damage.type == null ? "cactus" : damage.type.trim();
        DamageSource source;
        switch (type) {
            case "fire" -> {
                // Fire-immune entities take no fire damage.
                if (entity.fireImmune()) return false;
                source = level.damageSources().campfire();
            }
            case "cactus" -> source = level.damageSources().cactus();
            case "hot_floor" -> {
                // Returning false before hurting lets the sweep move on to other blocks.
                if (entity.isSteppingCarefully()) return false;
                source = level.damageSources().hotFloor();
            }
            default -> {
                Identifier id = Identifier.tryParse(type);
                source = id != null && level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).containsKey(id)
                        ? level.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, id))
                        : level.damageSources().cactus();
            }
        }
        boolean took = entity.hurtServer(level, source, damage.amount);
        // Optionally set the entity alight as well.
        if (took && damage.ignite > 0.0F && !entity.fireImmune()) {
            entity.igniteForSeconds(damage.ignite);
        }
        return took;
    }
}
