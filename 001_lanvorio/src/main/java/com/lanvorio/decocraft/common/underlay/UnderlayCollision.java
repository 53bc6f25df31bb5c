/*
 * Adds the collision shapes of placed underlays to a block collision query, so entities collide
 * with them as with block shapes. Each manager owns one instance over its live position map. Edits
 * call invalidate, which bumps a version counter. The next query rebuilds a section-keyed index of
 * colliders, but only when the stored index's version no longer matches. A query turns its box
 * into a range of section coordinates and rejects it against the index's overall section span. It
 * then walks either every indexed section or every section in the range, whichever is fewer. Pick
 * shapes for targeting are cached per material and facing, apart from collision.
 */
package com.lanvorio.decocraft.common.underlay;

import com.google.common.collect.Iterables;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UnderlayCollision {

    /**
     * One underlay's shape moved to its world position. It carries its boxes for the precise
     * overlap test and its overall bounds for a cheap first test. The section fields give the
     * section holding the bounds' minimum corner.
     */
    private record Collider(VoxelShape shape, AABB[] boxes, AABB bounds, int sectionX, int sectionY, int sectionZ) {
    }

    /**
     * Built for one version: each section key maps to every collider whose bounds reach into it.
     * The min/max fields span all those sections.
     */
    private record Index(int version, Long2ObjectOpenHashMap<Collider[]> sections,
                         int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    /**
     * Holds a server level weakly, so this cache does not keep it loaded, paired with its manager.
     */
    private record Known(WeakReference<Level> level, UnderlayManager manager) {
    }

    /**
     * Readers iterate this array without locking. remember replaces the whole array under the
     * class lock.
     */
    private static volatile Known[] known = new Known[0];

    private final Map<BlockPos, UnderlayData> underlays;
    /**
     * Compared with Index.version; any difference means the index is stale.
     */
    private volatile int version = 0;
    /**
     * Null until the first query builds it.
     */
    private volatile Index index = null;

    UnderlayCollision(Map<BlockPos, UnderlayData> underlays) {
        this.underlays = underlays;
    }

    void invalidate() {
        // Only marks the index stale. The rebuild waits until the next query, so many edits in a
        // row cost one rebuild.
        version++;
    }

    /**
     * Returns the given block shapes unchanged when the level has no manager or no underlay
     * overlaps the box. Otherwise it returns a lazy concatenation with the matching underlay
     * shapes placed after the block shapes.
     */
    public static Iterable<VoxelShape> append(Level level, AABB box, Iterable<VoxelShape> blocks) {
        UnderlayManager manager = managerOf(level);
        if (manager == null) return blocks;
        List<VoxelShape> shapes = manager.collision().query(box);
        return shapes == null ? blocks : Iterables.concat(blocks, shapes);
    }

    /**
     * Client levels ask the manager directly. Server levels first scan the known array by
     * identity, and only on a miss fall back to peek. A non-null result is cached, so a level
     * without a manager is looked up again on every call.
     */
    private static UnderlayManager managerOf(Level level) {
        if (level.isClientSide()) return UnderlayManager.peek(level);
        for (Known k : known) {
            if (k.level.get() == level) return k.manager;
        }
        UnderlayManager manager = UnderlayManager.peek(level);
        if (manager != null) remember(level, manager);
        return manager;
    }

    /**
     * Rebuilds the array, dropping entries whose level was collected and any earlier entry for the
     * same level, then appends the new pair. It is synchronized so two concurrent misses do not
     * lose each other's entries.
     */
    private static synchronized void remember(Level level, UnderlayManager manager) {
        List<Known> next = new ArrayList<>(known.length + 1);
        for (Known k : known) {
            Level l = k.level.get();
            if (l != null && l != level) next.add(k);
        }
        next.add(new Known(new WeakReference<>(level), manager));
        known = next.toArray(new Known[0]);
    }

    private List<VoxelShape> query(AABB box) {
        Index index = index();
        Long2ObjectOpenHashMap<Collider[]> sections = index.sections;
        // Null rather than an empty list lets append hand back the block shapes as they are.
        if (sections.isEmpty()) return null;

        // blockToSectionCoord shifts right by 4, so block -1 lands in section -1, block 15 in
        // section 0 and block 16 in section 1.
        int x0 = SectionPos.blockToSectionCoord(Mth.floor(box.minX));
        int y0 = SectionPos.blockToSectionCoord(Mth.floor(box.minY));
        int z0 = SectionPos.blockToSectionCoord(Mth.floor(box.minZ));
        int x1 = SectionPos.blockToSectionCoord(Mth.floor(box.maxX));
        int y1 = SectionPos.blockToSectionCoord(Mth.floor(box.maxY));
        int z1 = SectionPos.blockToSectionCoord(Mth.floor(box.maxZ));

        // Exits early when the box's section range misses the span of all indexed sections on any
        // axis.
        if (x1 < index.minX || y1 < index.minY || z1 < index.minZ
                || x0 > index.maxX || y0 > index.maxY || z0 > index.maxZ) return null;

        List<VoxelShape> found = null;
        // Counted in long so a huge box cannot overflow int. A box over sections 0..2 on each axis
        // covers 27 sections; if only 10 sections are indexed, iterating the map is cheaper than
        // 27 lookups.
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (cells > sections.size()) {
            // Sections outside the box's range are passed to collect too. There, either the
            // section test or the bounds test rejects every collider.
            for (Long2ObjectMap.Entry<Collider[]> entry : sections.long2ObjectEntrySet()) {
                long key = entry.getLongKey();
                found = collect(entry.getValue(), SectionPos.x(key), SectionPos.y(key), SectionPos.z(key),
                        x0, y0, z0, box, found);
            }
        } else {
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        Collider[] colliders = sections.get(SectionPos.asLong(x, y, z));
                        if (colliders != null) {
                            found = collect(colliders, x, y, z, x0, y0, z0, box, found);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * A collider is listed in every section its bounds reach, so it must be reported from only
     * one. For example, a collider spanning sections x 2..3 and a query starting at x 3 is
     * reported from x 3; with the query starting at x 0 it is reported from x 2. found is created
     * lazily, so it stays null when nothing matches.
     */
    private static List<VoxelShape> collect(Collider[] colliders, int x, int y, int z,
                                            int x0, int y0, int z0, AABB box, List<VoxelShape> found) {
        for (Collider collider : colliders) {
            // Report each collider only once: in the lowest section shared by it and the query.
            if (x == Math.max(x0, collider.sectionX) && y == Math.max(y0, collider.sectionY)
                    && z == Math.max(z0, collider.sectionZ) && collider.bounds.intersects(box)) {
                // The bounds can overlap the box while an L-shaped or hollow collider does not.
                // Checking the boxes prevents that false hit. break stops after the first hit
                // because the whole shape is added once.
                for (AABB part : collider.boxes) {
                    if (part.intersects(box)) {
                        if (found == null) found = new ArrayList<>(2);
                        found.add(collider.shape);
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Reads the index and version once each, so the check and the return use one consistent pair.
     * The rebuilt index is tagged with the version read before building, so an edit during the
     * build leaves it stale and forces another rebuild next time.
     */
    private Index index() {
        Index current = this.index;
        int now = this.version;
        if (current == null || current.version != now) {
            current = build(now);
            this.index = current;
        }
        return current;
    }

    /**
     * Walks the manager's concurrent map and registers each collider in every section from its
     * start section to the section of its bounds' max corner. Invalid or passable underlays are
     * skipped and appear in no section.
     */
    private Index build(int forVersion) {
        Long2ObjectOpenHashMap<Collider[]> sections = new Long2ObjectOpenHashMap<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (Map.Entry<BlockPos, UnderlayData> entry : underlays.entrySet()) {
            Collider collider = collider(entry.getKey(), entry.getValue());
            if (collider == null) continue;

            AABB bounds = collider.bounds;
            // Uses floor on the max corner, so bounds ending exactly at 16.0 also register in
            // section 1. collect still rejects such a collider there by its section and bounds
            // tests.
            int x1 = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxX));
            int y1 = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxY));
            int z1 = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxZ));
            minX = Math.min(minX, collider.sectionX);
            minY = Math.min(minY, collider.sectionY);
            minZ = Math.min(minZ, collider.sectionZ);
            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
            maxZ = Math.max(maxZ, z1);

            for (int x = collider.sectionX; x <= x1; x++) {
                for (int y = collider.sectionY; y <= y1; y++) {
                    for (int z = collider.sectionZ; z <= z1; z++) {
                        long key = SectionPos.asLong(x, y, z);
                        Collider[] old = sections.get(key);
                        // Each section's array grows by one copy per collider, keeping the
                        // colliders in map-iteration order.
                        Collider[] grown = old == null ? new Collider[1] : Arrays.copyOf(old, old.length + 1);
                        grown[grown.length - 1] = collider;
                        sections.put(key, grown);
                    }
                }
            }
        }

        return new Index(forVersion, sections, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Returns null for invalid data, unknown materials, passable entries or empty shapes; build
     * skips these.
     */
    private static Collider collider(BlockPos pos, UnderlayData data) {
        JsonContainer.Entry meta = data.isValid() ? ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId()) : null;
        if (meta == null || meta.passable) return null;

        VoxelShape local = localShape(data);
        if (local.isEmpty()) return null;

        // Moves the facing-selected local shape by the block position, so the bounds, boxes and
        // section coordinates are in world space.
        VoxelShape shape = local.move(pos.getX(), pos.getY(), pos.getZ());
        AABB bounds = shape.bounds();
        return new Collider(shape, shape.toAabbs().toArray(new AABB[0]), bounds,
                SectionPos.blockToSectionCoord(Mth.floor(bounds.minX)),
                SectionPos.blockToSectionCoord(Mth.floor(bounds.minY)),
                SectionPos.blockToSectionCoord(Mth.floor(bounds.minZ)));
    }

    /**
     * Picks the collision shape for the underlay's facing from the hit boxes parsed for its
     * material. A facing index past the parsed array falls back to entry 0, so a model with one
     * shape uses it for every facing.
     */
    public static VoxelShape localShape(UnderlayData data) {
        if (data == null || !data.isValid()) return Shapes.empty();

        JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
        if (meta == null || model == null) return Shapes.empty();

        VoxelShape[] facings = DecocraftBlock.parseHitBox(meta, model);
        if (facings == null || facings.length == 0) return Shapes.empty();
        int facing = DecocraftBlock.facingIndex(data.getFacing());
        return facings[facing < facings.length ? facing : 0];
    }

    /**
     * Cached by material id and facing index, so each pair is built once. A material with
     * meta.shape uses its parsed pick box as is. Otherwise the model's pick box is parsed at its
     * scale (0 treated as 1) and thickened. If parsing yields nothing, the collision shape is
     * cached instead.
     */
    public static VoxelShape pickShape(UnderlayData data) {
        if (data == null || !data.isValid()) return Shapes.empty();

        JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
        if (meta == null || model == null) return Shapes.empty();

        int facing = DecocraftBlock.facingIndex(data.getFacing());
        return PICK_SHAPES.computeIfAbsent(data.getMaterialId() + "|" + facing, k -> {
            float scale = meta.scale != 0 ? meta.scale : 1.0f;
            VoxelShape[] facings = meta.shape != null
                    ? DecocraftBlock.parsePickBox(meta, model)
                    : BBHitBox.parsePick(scale, model);
            if (facings == null || facings.length == 0) return localShape(data);
            VoxelShape shape = facings[facing < facings.length ? facing : 0];
            return meta.shape != null ? shape : DecoPickShape.thicken(shape);
        });
    }

    /**
     * Keys are the material id, a bar, then the facing index. computeIfAbsent on this concurrent
     * map builds each entry at most once per key.
     */
    private static final Map<String, VoxelShape> PICK_SHAPES = new ConcurrentHashMap<>();
}
