/*
 * Models a chain hung between two synced endpoints, sagging along a curve from CatenaryMath, and
 * handles breaking, anchoring, rendering data and optional lighting for it. The endpoints and type
 * id live in synched entity data, so client and server read the same values. Curve samples are
 * cached and rebuilt when those values or the sample count change; render segment transforms and
 * the feature count are derived from that cache. Player hits count only when a ray from the eye
 * passes near the sampled curve. Breaking can drop an item, kills the entity and cascades to
 * chains anchored on this curve. For lit types the server places light blocks along the curve,
 * records them in placedLights, saves them and removes them on removal.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class ChainConnectionEntity extends Entity {

    /**
     * Endpoints are kept as six floats, so doubles passed to setConnection are rounded, and
     * getStartVec/getEndVec always return the rounded values.
     */
    private static final EntityDataAccessor<Float> DATA_START_X = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Y = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_START_Z = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_X = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Y = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_END_Z = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Type id looked up through ChainTypeLoader by getFeatureCount, rebuildCache, placeLightBlocks
     * and dropChainItemAt.
     */
    private static final EntityDataAccessor<String> DATA_CHAIN_TYPE = SynchedEntityData.defineId(ChainConnectionEntity.class, EntityDataSerializers.STRING);

    // Cache for curve points (performance optimization) — invalidated when fields change
    private List<Vec3> cachedCurvePoints;
    /**
     * -1 means not yet computed; getFeatureCount fills it lazily and rebuildCache overwrites it on
     * every rebuild.
     */
    private int cachedFeatureCount = -1;
    /**
     * Sample count the cached points were built with; the cache holds one count, so alternating
     * requests with different counts rebuild each time.
     */
    private int cachedCurveSegments = -1;
    /**
     * Snapshot of the synced values at the last rebuild, compared field by field in isCacheDirty.
     */
    private float lastStartX, lastStartY, lastStartZ, lastEndX, lastEndY, lastEndZ;
    private String lastChainType = "";

    // Cached segment transforms (recomputed when curve or entity position changes)
    private List<ChainSegmentTransform> cachedSegmentTransforms;
    /**
     * Entity position the cached transforms were made relative to; a move forces recomputation
     * even if the curve is unchanged.
     */
    private double lastSegmentEntityX, lastSegmentEntityY, lastSegmentEntityZ;

    // Track placed light block positions for cleanup
    private final List<BlockPos> placedLights = new ArrayList<>();

    public ChainConnectionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * All values start at zero or empty, which makeBoundingBox treats as "connection not set yet".
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_START_X, 0f);
        builder.define(DATA_START_Y, 0f);
        builder.define(DATA_START_Z, 0f);
        builder.define(DATA_END_X, 0f);
        builder.define(DATA_END_Y, 0f);
        builder.define(DATA_END_Z, 0f);
        builder.define(DATA_CHAIN_TYPE, "");
    }

    /**
     * Player damage counts only if the eye ray hits the curve; any other source breaks the chain
     * without dropping items. Returns true even when already removed.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (!this.isRemoved()) {
            // Players must precisely click near the curve to break
            if (source.getEntity() instanceof Player player) {
                if (raycastFromPlayer(player) == null) {
                    return false; // missed the curve
                }
            }
            killWithCascade(level, false);
        }
        return true;
    }

    /**
     * The entity reports itself as not pickable; whether a click lands on the chain is decided by
     * the curve ray test in the methods below.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    /** Intercepts clicking on the chain with a chain item — returns anchor mount instead */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only chain items are handled here; anything else passes through unchanged.
        ItemStack stack = player.getItemInHand(hand);
        if (stack.getItem() instanceof ChainItem chainItem) {
            Vec3 anchor = raycastFromPlayer(player);
            if (anchor != null) {
                // Same sample count as cascadeBreakChildren and tryRaycastInternal, so all three
                // share one cache build. A 3-block chain gives 3 × 20 = 60; below 2 features the
                // floor of 40 applies.
                int numPoints = Math.max(getFeatureCount() * 20, 40);
                // Snapping the raw hit onto the sampled curve lets the new chain's endpoint lie on
                // this curve, which is what cascadeBreakChildren later tests for.
                anchor = ChainAnchors.snapToCurve(getCurvePoints(numPoints), anchor);
                return chainItem.handleChainAnchor(player.level(), player, anchor, stack);
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders within 128 blocks (compared as squared distance).
        return distance < 128 * 128;
    }

    /** Applied on both client and server. Returns true → vanilla attack cancelled. */
    @Override
    public boolean skipAttackInteraction(Entity entity) {
        // Runs on both sides, but only the server drops and kills; the client just returns true so
        // the attack is cancelled there too.
        if (entity instanceof Player player) {
            Vec3 hitPoint = raycastFromPlayer(player);
            if (hitPoint == null) return false; // missed the curve — let vanilla miss
            if (!this.level().isClientSide() && this.level() instanceof ServerLevel serverLevel) {
                // Players in instant-build (creative) mode break chains without drops.
                boolean dropItems = !player.getAbilities().instabuild;
                if (dropItems) {
                    // The drop spawns at the hit point on the curve, before the kill, while the
                    // entity is still present.
                    dropChainItemAt(serverLevel, hitPoint);
                }
                killWithCascade(serverLevel, dropItems);
            }
            return true; // cancel vanilla attack
        }
        return false;
    }

    /** Shared interaction logic: kill this entity then cascade to connected children. */
    public void killWithCascade(ServerLevel level, boolean dropItems) {
        // The removed check stops repeated kills and ends cascades where chains lie on each
        // other's curves.
        if (this.isRemoved()) return;
        this.kill(level);
        cascadeBreakChildren(level, dropItems);
    }

    /**
     * After breaking a chain, find other connections whose endpoint lies on this chain's curve
     * (chains branching off this one) and break them too.
     */
    private void cascadeBreakChildren(ServerLevel level, boolean dropItems) {
        // 0.01 squared is 0.1 blocks: a point counts as on the curve or at an endpoint within that
        // distance.
        double THRESHOLD_SQ = 0.01; // curve-to-point threshold
        List<Vec3> myCurve = getCurvePoints(Math.max(getFeatureCount() * 20, 40));
        if (myCurve == null || myCurve.size() < 2) return;
        Vec3 myStart = getStartVec();
        Vec3 myEnd = getEndVec();

        // Candidates are only entities whose bounding box touches this chain's box grown by half a
        // block.
        List<Entity> nearby = level.getEntities(this, this.getBoundingBox().inflate(0.5));
        // Collect children first (avoid ConcurrentModificationException during kill)
        record Child(ChainConnectionEntity chain, Vec3 anchorOnCurve){}
        List<Child> children = new java.util.ArrayList<>();
        for (Entity e : nearby) {
            if (e instanceof ChainConnectionEntity other && !other.isRemoved()) {
                Vec3 oStart = other.getStartVec();
                Vec3 oEnd = other.getEndVec();
                // Only consider the branch endpoint that does NOT coincide with this chain's endpoints
                boolean startOnCurve = pointDistToCurveSq(oStart, myCurve) <= THRESHOLD_SQ
                        && oStart.distanceToSqr(myStart) > THRESHOLD_SQ
                        && oStart.distanceToSqr(myEnd) > THRESHOLD_SQ;
                boolean endOnCurve = pointDistToCurveSq(oEnd, myCurve) <= THRESHOLD_SQ
                        && oEnd.distanceToSqr(myStart) > THRESHOLD_SQ
                        && oEnd.distanceToSqr(myEnd) > THRESHOLD_SQ;
                if (startOnCurve || endOnCurve) {
                    // If both ends qualify, the start is used as the drop point.
                    children.add(new Child(other, startOnCurve ? oStart : oEnd));
                }
            }
        }
        // Each child runs its own cascade, so branches of branches break too; a child removed
        // earlier in this loop is skipped.
        for (Child child : children) {
            if (!child.chain.isRemoved()) {
                if (dropItems) child.chain.dropChainItemAt(level, child.anchorOnCurve);
                child.chain.killWithCascade(level, dropItems);
            }
        }
    }

    /**
     * Minimum over all segments; with fewer than 2 points the loop does not run and
     * Double.MAX_VALUE is returned, which callers avoid by checking size first.
     */
    private static double pointDistToCurveSq(Vec3 point, List<Vec3> curve) {
        double minSq = Double.MAX_VALUE;
        for (int i = 0; i < curve.size() - 1; i++) {
            double d = pointToSegmentDistSq(point, curve.get(i), curve.get(i + 1));
            if (d < minSq) minSq = d;
        }
        return minSq;
    }

    /**
     * Projects p onto line ab, clamps the parameter to the segment, and returns squared distance
     * to that point. Example: p=(0.5,1,0), a=(0,0,0), b=(1,0,0) gives t=0.5, closest (0.5,0,0),
     * result 1. Segments shorter than 1e-4 are treated as the point a.
     */
    private static double pointToSegmentDistSq(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double abLenSq = ab.dot(ab);
        if (abLenSq < 1e-8) { Vec3 d = p.subtract(a); return d.dot(d); }
        double t = p.subtract(a).dot(ab) / abLenSq;
        if (t < 0) t = 0; else if (t > 1) t = 1;
        Vec3 closest = a.add(ab.scale(t));
        Vec3 d = p.subtract(closest);
        return d.dot(d);
    }

    /**
     * Compute the packed light value for chain rendering.
     * Lit chains (lighting > 0) render fullbright; other chains sample world light
     * using the brighter of the block position and the position above.
     */
    public int computePackedLight(ChainType chainType) {
        // Lit types skip world sampling and render fullbright.
        if (chainType.lighting > 0) return 0xF000F0;
        Level lvl = level();
        if (lvl == null) return 0xF000F0;
        BlockPos pos = blockPosition();
        BlockPos lightPos = pos.above();
        // Each channel takes the brighter of the entity's block and the one above it.
        int blockLight = Math.max(lvl.getBrightness(LightLayer.BLOCK, pos),
                                  lvl.getBrightness(LightLayer.BLOCK, lightPos));
        int skyLight   = Math.max(lvl.getBrightness(LightLayer.SKY,   pos),
                                  lvl.getBrightness(LightLayer.SKY,   lightPos));
        return LightCoordsUtil.pack(blockLight, skyLight);
    }

    /** Drops an ItemEntity for the chain type this entity represents. */
    private void dropChainItemAt(ServerLevel level, Vec3 pos) {
        // Copied so the dropped entity does not share the stack returned by the loader; an empty
        // stack (no item for this type) drops nothing.
        ItemStack stack = ChainTypeLoader.getItemForChainType(getChainTypeId()).copy();
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level, pos.x, pos.y, pos.z, stack);
        // Small random horizontal drift in ±0.05 plus a fixed upward pop of 0.2.
        double vx = (random.nextDouble() - 0.5) * 0.1;
        double vy = 0.2;
        double vz = (random.nextDouble() - 0.5) * 0.1;
        item.setDeltaMovement(vx, vy, vz);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    /**
     * Performs a ray-trace from the player's eye direction.
     * Returns the closest point on the chain curve to the camera ray, or {@code null} if the curve
     * is not near the crosshair.
     *
     * <h3>Algorithm</h3>
     * For each curve segment compute the <em>closest-point pair</em> between:
     * <ul>
     *   <li>The line segment (p0,p1) along the player's look direction (extended by the player's
     *       interaction range), and</li>
     *   <li>The curve segment.</li>
     * </ul>
     * This returns the two closest points P (ray side) and Q (curve side). If the distance between
     * them is within 0.15 blocks the curve is a direct hit, and we keep the candidate with the
     * <em>smallest distance from the eye to Q</em>, i.e. the point nearest the camera — which
     * selects the visible surface of a catenary. Otherwise, within 0.3 blocks, the candidate
     * closest to the ray is kept as a fallback.
     */
    private @Nullable Vec3 raycastFromPlayer(Player player) {
        // The ray is only as long as the player's interaction reach, so chains further away cannot
        // be hit.
        double reach = player.entityInteractionRange();
        Vec3 eyePos  = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 rayEnd  = eyePos.add(lookVec.scale(reach));
        return tryRaycastInternal(eyePos, rayEnd);
    }

    /**
     * Try to raycast between two arbitrary 3D points. Returns the curve surface point matching
     * what the player sees, or {@code null} if no hit is found.
     */
    public @Nullable Vec3 tryRaycast(Vec3 eyePos, Vec3 rayEnd) {
        // Public entry for callers with their own ray; uses the same hit rules as player clicks.
        return tryRaycastInternal(eyePos, rayEnd);
    }

    /**
     * Samples the curve with the shared count and tests the ray against every curve segment.
     */
    private @Nullable Vec3 tryRaycastInternal(Vec3 eyePos, Vec3 rayEnd) {
        int numPoints = Math.max(getFeatureCount() * 20, 40);
        List<Vec3> points = getCurvePoints(numPoints);
        if (points == null || points.size() < 2) return null;
        // Radius of the bounding cylinder around the curve: hitting within it means the
        // crosshair is on the chain surface, not necessarily the centerline.
        double threshold   = 0.30;
        double thresholdSq = threshold * threshold;   // 0.09
        // "Solid" hit: ray passes very close to the centerline
        double DIRECT_SQ   = 0.15 * 0.15; // 0.0225
        // Prefer the closest point to the EYE (= front surface of the catenary),
        // not the closest point to the RAY — the latter may pick the far side of the sag dip.
        Vec3  bestDirect  = null; double bestDirectEyeSq  = Double.MAX_VALUE;
        Vec3  bestLoose   = null; double bestLooseRaySq   = Double.MAX_VALUE;
        // closestPointsBetweenSegments writes fresh Vec3 objects into tmp each call, so keeping
        // tmp[1] as a best candidate stays valid after later iterations.
        Vec3[] tmp = new Vec3[2];
        for (int i = 0; i < points.size() - 1; i++) {
            double dSq = closestPointsBetweenSegments(eyePos, rayEnd,
                    points.get(i), points.get(i + 1), tmp);
            // A direct candidate nearest the eye wins over any loose one. Example: one segment 0.1
            // from the ray (0.01 < 0.0225, direct) and another 0.05 away and further back (0.0025,
            // also direct) compete by eye distance, not ray distance.
            if (dSq < DIRECT_SQ) {
                double eyeDistSq = tmp[1].distanceToSqr(eyePos);
                if (eyeDistSq < bestDirectEyeSq) { bestDirectEyeSq = eyeDistSq; bestDirect = tmp[1]; }
            } else if (dSq < thresholdSq && dSq < bestLooseRaySq) {
                bestLooseRaySq = dSq; bestLoose = tmp[1];
            }
        }
        return bestDirect != null ? bestDirect : bestLoose;
    }

    /**
     * Closest point-pair distance between two finite 3D line segments.
     * Writes {@code out[0]} = point on P0→P1 segment, {@code out[1]} = point on Q0→Q1 segment.
     */
    private static double closestPointsBetweenSegments(
            Vec3 p0, Vec3 p1, Vec3 q0, Vec3 q1, Vec3[] out) {
        Vec3   d1 = p1.subtract(p0);
        Vec3   d2 = q1.subtract(q0);
        Vec3   r  = p0.subtract(q0);
        double a  = d1.dot(d1);
        double e  = d2.dot(d2);
        double f  = d2.dot(r);
        double s, t;
        // Length squared under 1e-8 marks a segment as a single point.
        if (a <= 1e-8 && e <= 1e-8) {
            // Both degenerate to points
            out[0] = p0; out[1] = q0;
            return r.dot(r);
        } else if (a <= 1e-8) {
            // P is a point: t is its projection onto Q, f/e = d2·(p0−q0)/|d2|².
            s = 0;
            t = clamp01(f / e);
        } else {
            double c = d1.dot(r);
            // Q is a point: s is the projection of q0 onto P, -c/a.
            if (e <= 1e-8) {
                t = 0;
                s = clamp01(-c / a);
            } else {
                double b     = d1.dot(d2);
                double denom = a * e - b * b;
                // denom is zero when the segments are parallel; s=0 is then an arbitrary start,
                // fixed up by the t clamp below.
                s = denom != 0 ? clamp01((b * f - c * e) / denom) : 0;
                // t for the closest point on Q's line to P(s).
                t = (b * s + f) / e;
                // When t is clamped to an end of Q, s is recomputed as the projection of that end
                // point onto P.
                if (t < 0)      { t = 0; s = clamp01(-c / a); }
                else if (t > 1) { t = 1; s = clamp01((b - c) / a); }
            }
        }
        Vec3 rayPoint   = p0.add(d1.scale(s));
        Vec3 curvePoint = q0.add(d2.scale(t));
        out[0] = rayPoint;
        out[1] = curvePoint;
        Vec3 diff = rayPoint.subtract(curvePoint);
        return diff.dot(diff); // squared distance
    }

    private static double clamp01(double v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys fall back to zero or empty, which leaves the connection in the unset state.
        entityData.set(DATA_START_X, input.getFloatOr("startX", 0f));
        entityData.set(DATA_START_Y, input.getFloatOr("startY", 0f));
        entityData.set(DATA_START_Z, input.getFloatOr("startZ", 0f));
        entityData.set(DATA_END_X, input.getFloatOr("endX", 0f));
        entityData.set(DATA_END_Y, input.getFloatOr("endY", 0f));
        entityData.set(DATA_END_Z, input.getFloatOr("endZ", 0f));
        entityData.set(DATA_CHAIN_TYPE, input.getStringOr("chainType", ""));

        // Restore placed light positions
        int lightCount = input.getIntOr("lightCount", 0);
        placedLights.clear();
        for (int i = 0; i < lightCount; i++) {
            int lx = input.getIntOr("lx" + i, 0);
            int ly = input.getIntOr("ly" + i, 0);
            int lz = input.getIntOr("lz" + i, 0);
            placedLights.add(new BlockPos(lx, ly, lz));
        }
        // For lit types this removes the restored lights (where still LightBlocks) and places
        // fresh ones along the current curve; on the client it does nothing.
        placeLightBlocks();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Writes the float-rounded synced values, so a save/load round trip keeps them unchanged.
        Vec3 start = getStartVec();
        output.putFloat("startX", (float) start.x);
        output.putFloat("startY", (float) start.y);
        output.putFloat("startZ", (float) start.z);
        Vec3 end = getEndVec();
        output.putFloat("endX", (float) end.x);
        output.putFloat("endY", (float) end.y);
        output.putFloat("endZ", (float) end.z);
        output.putString("chainType", getChainTypeId());
        output.putInt("lightCount", placedLights.size());
        for (int i = 0; i < placedLights.size(); i++) {
            BlockPos lp = placedLights.get(i);
            output.putInt("lx" + i, lp.getX());
            output.putInt("ly" + i, lp.getY());
            output.putInt("lz" + i, lp.getZ());
        }
    }

    public Vec3 getStartVec() {
        return new Vec3(entityData.get(DATA_START_X), entityData.get(DATA_START_Y), entityData.get(DATA_START_Z));
    }

    public Vec3 getEndVec() {
        return new Vec3(entityData.get(DATA_END_X), entityData.get(DATA_END_Y), entityData.get(DATA_END_Z));
    }

    public String getChainTypeId() {
        return entityData.get(DATA_CHAIN_TYPE);
    }

    /**
     * Exact float comparison against the snapshot; entity position is not part of this check and
     * is tracked separately for transforms.
     */
    private boolean isCacheDirty(int segments) {
        float sx = entityData.get(DATA_START_X), sy = entityData.get(DATA_START_Y), sz = entityData.get(DATA_START_Z);
        float ex = entityData.get(DATA_END_X), ey = entityData.get(DATA_END_Y), ez = entityData.get(DATA_END_Z);
        String ct = entityData.get(DATA_CHAIN_TYPE);
        return cachedCurvePoints == null || cachedCurveSegments != segments
                || sx != lastStartX || sy != lastStartY || sz != lastStartZ
                || ex != lastEndX   || ey != lastEndY   || ez != lastEndZ
                || !ct.equals(lastChainType);
    }

    private void rebuildCache(int segments) {
        lastStartX = entityData.get(DATA_START_X); lastStartY = entityData.get(DATA_START_Y); lastStartZ = entityData.get(DATA_START_Z);
        lastEndX   = entityData.get(DATA_END_X);   lastEndY   = entityData.get(DATA_END_Y);   lastEndZ   = entityData.get(DATA_END_Z);
        lastChainType = entityData.get(DATA_CHAIN_TYPE);
        cachedCurveSegments = segments;
        Vec3 start = new Vec3(lastStartX, lastStartY, lastStartZ);
        Vec3 end   = new Vec3(lastEndX,   lastEndY,   lastEndZ);
        if (level() != null) {
            // The level-aware overload is used when a level exists; the plain one is a fallback.
            cachedCurvePoints = CatenaryMath.getCurvePoints(start, end, segments, level());
        } else {
            cachedCurvePoints = CatenaryMath.getCurvePoints(start, end, segments);
        }
        // Recompute feature count: one per block of straight-line distance
        ChainType chainType = ChainTypeLoader.getChainType(lastChainType);
        if (chainType != null) {
            // One feature per whole block of straight endpoint distance, minimum 1: 3.7 blocks
            // gives 3, 0.4 gives 1; an unknown type gives 0, which makes callers use the 40-point
            // floor.
            double distance = start.distanceTo(end);
            cachedFeatureCount = Math.max(1, (int)(distance / 1.0)); // BASE_MODEL_LENGTH ~1 block
        } else {
            cachedFeatureCount = 0;
        }
        // Transforms depend on the points, so they are dropped whenever the points change.
        cachedSegmentTransforms = null; // invalidate derived transforms
    }

    /**
     * Returns the cached list itself, so changes by a caller would carry into later calls until
     * the next rebuild.
     */
    public List<Vec3> getCurvePoints(int segments) {
        if (isCacheDirty(segments)) rebuildCache(segments);
        return cachedCurvePoints;
    }

    /**
     * Returns pre-computed arc-length-corrected segment transforms for rendering.
     * Transforms are cached and only recomputed when the curve or entity position changes.
     */
    public List<ChainSegmentTransform> getSegmentTransforms(int featureCount) {
        // Same count formula as elsewhere, but from the caller's featureCount; a different value
        // causes a rebuild with a different sample count.
        int numPoints = Math.max(featureCount * 20, 40);
        if (isCacheDirty(numPoints)) rebuildCache(numPoints);
        
        // Recompute transforms if entity moved
        Vec3 pos = this.position();
        if (cachedSegmentTransforms == null
                || pos.x != lastSegmentEntityX || pos.y != lastSegmentEntityY || pos.z != lastSegmentEntityZ) {
            // Transforms hold offsets from the entity position, so they must be recomputed when
            // the entity moves.
            cachedSegmentTransforms = computeSegmentTransforms(cachedCurvePoints, pos);
            lastSegmentEntityX = pos.x; lastSegmentEntityY = pos.y; lastSegmentEntityZ = pos.z;
        }
        return cachedSegmentTransforms;
    }

    /**
     * Computes arc-length-walked segment transforms from curve points.
     * Each segment's spine is a straight line (close enough to the curve direction at that point).
     */
    private static List<ChainSegmentTransform> computeSegmentTransforms(List<Vec3> curvePoints, Vec3 entityPos) {
        final double SEGMENT_LENGTH = 0.95; // arc-length per segment (slight gap between segments)
        final double MODEL_LENGTH   = 1.0;  // model mesh length along local X
        List<ChainSegmentTransform> result = new ArrayList<>();
        // Fewer than 2 points gives an empty list and no segments are rendered.
        if (curvePoints == null || curvePoints.size() < 2) return result;

        // Calculate total curve arc length
        double totalCurveLength = 0;
        for (int i = 0; i < curvePoints.size() - 1; i++) {
            Vec3 a = curvePoints.get(i), b = curvePoints.get(i + 1);
            double dx = b.x-a.x, dy = b.y-a.y, dz = b.z-a.z;
            totalCurveLength += Math.sqrt(dx*dx + dy*dy + dz*dz);
        }

        // Calculate number of segments and their total arc-length coverage
        int segCount = Math.max(1, (int) Math.floor(totalCurveLength / SEGMENT_LENGTH));
        double visualCoverage = (segCount - 1) * SEGMENT_LENGTH + MODEL_LENGTH;

        // Center the visual coverage along the full curve: distribute excess equally at both ends
        double startOffset = (totalCurveLength - visualCoverage) * 0.5;
        // Curves shorter than one model (e.g. 0.8 coverage 1.0) would give a negative offset, so
        // the walk starts at the first point.
        if (startOffset < 0) startOffset = 0;

        int curveIndex = 0;
        Vec3 startPt = curvePoints.get(0);
        double curX = startPt.x, curY = startPt.y, curZ = startPt.z;

        // Skip forward to startOffset
        double toSkip = startOffset;
        // Moves along the polyline, consuming whole pieces while they fit and interpolating inside
        // the piece where the offset ends.
        while (toSkip > 0 && curveIndex < curvePoints.size() - 1) {
            Vec3 nextPt = curvePoints.get(curveIndex + 1);
            double dx = nextPt.x - curX, dy = nextPt.y - curY, dz = nextPt.z - curZ;
            double dist = Math.sqrt(dx*dx + dy*dy + dz*dz);
            if (dist <= toSkip) {
                toSkip -= dist; curX = nextPt.x; curY = nextPt.y; curZ = nextPt.z; curveIndex++;
            } else {
                double inv = 1.0 / dist;
                curX += dx * inv * toSkip; curY += dy * inv * toSkip; curZ += dz * inv * toSkip;
                toSkip = 0;
            }
        }

        // Place segments by walking SEGMENT_LENGTH along the curve until its end.
        // Spine direction = chord to the next curve point = local curve tangent (not global A→B).
        // Each segment advances the walk pointer by SEGMENT_LENGTH from where it started.
        while (curveIndex < curvePoints.size() - 1) {
            // Spine direction: from current walk position to next curve point
            Vec3 nextCurvePoint = curvePoints.get(curveIndex + 1);
            double toNextX = nextCurvePoint.x - curX, toNextY = nextCurvePoint.y - curY, toNextZ = nextCurvePoint.z - curZ;
            double distToNext = Math.sqrt(toNextX*toNextX + toNextY*toNextY + toNextZ*toNextZ);
            // Points closer than 0.001 are skipped so the direction is never normalized from a
            // near-zero vector.
            if (distToNext < 0.001) { curveIndex++; continue; }

            double invDist = 1.0 / distToNext;
            double dirX = toNextX * invDist, dirY = toNextY * invDist, dirZ = toNextZ * invDist;

            // Each segment gets its own spine direction = local curve tangent
            result.add(new ChainSegmentTransform(
                curX - entityPos.x, curY - entityPos.y, curZ - entityPos.z,
                (float) Math.atan2(dirZ, dirX), (float) Math.asin(dirY)
            ));

            // Advance SEGMENT_LENGTH along the curve
            double remaining = SEGMENT_LENGTH;
            // Same stepping as the offset skip, advancing 0.95 blocks; the 0.05 shortfall against
            // the 1.0 model leaves overlap/gap handled by the model length.
            while (remaining > 0 && curveIndex < curvePoints.size() - 1) {
                nextCurvePoint = curvePoints.get(curveIndex + 1);
                toNextX = nextCurvePoint.x - curX; toNextY = nextCurvePoint.y - curY; toNextZ = nextCurvePoint.z - curZ;
                distToNext = Math.sqrt(toNextX*toNextX + toNextY*toNextY + toNextZ*toNextZ);
                if (distToNext <= remaining) {
                    remaining -= distToNext; curX = nextCurvePoint.x; curY = nextCurvePoint.y; curZ = nextCurvePoint.z; curveIndex++;
                } else {
                    invDist = 1.0 / distToNext; curX += toNextX*invDist*remaining; curY += toNextY*invDist*remaining; curZ += toNextZ*invDist*remaining;
                    remaining = 0;
                }
            }
            // Once the walk reaches the last point no further segment starts, so a segment is
            // placed only from a start point before the curve's end.
            if (curveIndex >= curvePoints.size() - 1) break;
        }
        return result;
    }

    /**
     * Same formula as rebuildCache; an unknown type returns 0 without caching, so the lookup is
     * retried on the next call.
     */
    public int getFeatureCount() {
        if (cachedFeatureCount < 0) {
            ChainType chainType = ChainTypeLoader.getChainType(getChainTypeId());
            if (chainType == null) return 0;
            double distance = getStartVec().distanceTo(getEndVec());
            cachedFeatureCount = Math.max(1, (int)(distance / 1.0));
        }
        return cachedFeatureCount;
    }

    /** Sets the chain endpoints and type, repositions the entity, and places light blocks if needed. */
    public void setConnection(Vec3 start, Vec3 end, String typeId) {
        entityData.set(DATA_START_X, (float) start.x);
        entityData.set(DATA_START_Y, (float) start.y);
        entityData.set(DATA_START_Z, (float) start.z);
        entityData.set(DATA_END_X, (float) end.x);
        entityData.set(DATA_END_Y, (float) end.y);
        entityData.set(DATA_END_Z, (float) end.z);
        entityData.set(DATA_CHAIN_TYPE, typeId);
        reapplyPosition();
        placeLightBlocks();
    }

    /**
     * Places invisible light blocks along the curve if the chain type has lighting > 0.
     * Should be called after the chain is placed in the world.
     */
    public void placeLightBlocks() {
        // Light blocks are only placed on the server; unknown or unlit types return before
        // touching existing lights.
        if (level().isClientSide()) return;
        ChainType chainType = ChainTypeLoader.getChainType(getChainTypeId());
        if (chainType == null || chainType.lighting <= 0) return;

        // Remove any previously placed lights
        removeLightBlocks();

        Vec3 start = getStartVec();
        Vec3 end   = getEndVec();
        // Uses its own 20-segment sampling, independent of the render/raycast cache.
        List<Vec3> points = CatenaryMath.getCurvePoints(start, end, 20, level());
        // Light block level is capped at 15, its highest value.
        int lightLevel = Math.min(chainType.lighting, LightBlock.MAX_LEVEL);
        BlockState lightState = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel);

        BlockPos lastPlaced = null;
        // Place at every fourth point to avoid overlapping lights
        for (int i = 0; i < points.size(); i += 4) {
            Vec3 p = points.get(i);
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            if (pos.equals(lastPlaced)) continue;
            if (level().getBlockState(pos).isAir()) {
                level().setBlock(pos, lightState, Block.UPDATE_ALL);
                placedLights.add(pos);
                lastPlaced = pos;
            }
        }
    }

    /** Removes all placed light blocks. */
    public void removeLightBlocks() {
        // Only positions still holding a LightBlock are cleared, leaving other blocks placed there
        // since; the list is emptied either way.
        if (level().isClientSide()) return;
        for (BlockPos pos : placedLights) {
            BlockState state = level().getBlockState(pos);
            if (state.getBlock() instanceof LightBlock) {
                level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        placedLights.clear();
    }

    /**
     * Lights are cleared for every removal, including the kill from killWithCascade, before the
     * entity leaves the level.
     */
    @Override
    public void remove(RemovalReason reason) {
        removeLightBlocks();
        super.remove(reason);
    }

    /** On the client the connection's points arrive as synched data; the box follows them as setConnection makes it follow on the server. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (accessor == DATA_START_X || accessor == DATA_START_Y || accessor == DATA_START_Z
                || accessor == DATA_END_X || accessor == DATA_END_Y || accessor == DATA_END_Z) {
            reapplyPosition();
        }
    }

    @Override
    protected net.minecraft.world.phys.AABB makeBoundingBox(Vec3 position) {
        Vec3 start = getStartVec();
        Vec3 end   = getEndVec();
        // Before the connection data is set both points are ZERO.
        // Fall back to the default box — the real bounds will apply once data is set.
        if (start.lengthSqr() == 0 && end.lengthSqr() == 0) {
            return super.makeBoundingBox(position);
        }
        // Box covers 20-segment samples from the level-free overload, grown by 0.25 on each side;
        // cascadeBreakChildren uses this box to find neighbouring chains.
        List<Vec3> points = CatenaryMath.getCurvePoints(start, end, 20);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Vec3 p : points) {
            if (p.x < minX) minX = p.x;
            if (p.y < minY) minY = p.y;
            if (p.z < minZ) minZ = p.z;
            if (p.x > maxX) maxX = p.x;
            if (p.y > maxY) maxY = p.y;
            if (p.z > maxZ) maxZ = p.z;
        }
        double pad = 0.25;
        minX -= pad; minY -= pad; minZ -= pad;
        maxX += pad; maxY += pad; maxZ += pad;
        return new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
