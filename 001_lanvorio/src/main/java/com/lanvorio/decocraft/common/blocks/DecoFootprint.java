/*
 * Works out which neighbouring block cells a decorative block's shape reaches into, and keeps
 * filler blocks in those cells. The north-facing shape comes from northShape. It is turned to a
 * yaw taken from the block entity's sub-rotation or the facing: exact boxes at quarter turns, 1/16
 * columns at other angles. cells then maps the turned shape to offsets within MAX_OFFSET of the
 * master. canPlace checks those offsets, place sets fillers there, remove clears every filler in
 * the surrounding cube that points back to the master, and refill runs remove then place. Turned
 * shapes and cell lists live in static synchronized maps shared by every caller.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Multi-cell footprints: the neighbouring cells a block's shape reaches into
 * get {@link DecoFillerBlock} fillers, which are removed again with the master.
 */
public final class DecoFootprint {

    /**
     * Overlap per axis a shape needs with a neighbouring cell for that cell to
     * become part of the footprint (or the shape's full extent, if smaller).
     */
    public static final double MIN_OVERLAP = 1 / 4d;

    /** Farthest cell offset from the master, per axis. */
    public static final int MAX_OFFSET = 4;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DecoFootprint() {}

    /** Width of the columns an obliquely turned shape is rasterised into. */
    private static final double STRIP = 1 / 16d;

    /** The block's shape facing north, or null for blocks without one. */
    @Nullable
    public static VoxelShape northShape(Block block) {
        // The first matching type wins, so a block that is more than one of these types takes its
        // shape from the earliest check.
        if (block instanceof DecoConnectingBlock connecting) {
            return connecting.ownCellNorth();
        }
        if (block instanceof DecocraftBlock deco) {
            VoxelShape[] shapes = deco.getShape();
            // Element 0 of the shape array is taken as the north shape. A null or empty array
            // gives null, and refill then treats the block as having no footprint.
            return shapes != null && shapes.length > 0 ? shapes[0] : null;
        }
        if (block instanceof DecoAnimatedBlock animated) {
            return animated.northShape();
        }
        return null;
    }

    /**
     * A DecoConnectingBlock has a north shape but only counts as a master if it is also one of
     * these two types.
     */
    public static boolean isMaster(BlockState state) {
        return state.getBlock() instanceof DecocraftBlock
            || state.getBlock() instanceof DecoAnimatedBlock;
    }

    /** Yaw of the block: sub-rotation wins, else the facing, else north. */
    public static float yaw(BlockState state, int subRotation) {
        // Sub-rotations 1 to 8 map to 0° to 315° in 45° steps, so 3 gives 90°. A value of 0, which
        // is what subRotation returns without a block entity, falls back to the facing.
        if (subRotation > 0) {
            return (subRotation - 1) * 45F;
        }
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot()
            : Direction.NORTH.toYRot();
    }

    /** The sub-rotation of the block entity at pos, or 0 if there is none. */
    public static int subRotation(BlockGetter level, BlockPos pos) {
        // Yields 0 both for an empty position and for a block entity of any other type.
        return level.getBlockEntity(pos) instanceof AnimatedTileEntity te
            ? te.getSubRotation() : 0;
    }

    /**
     * A north-facing shape turned to {@code yaw}.
     *
     * <p>Turns in 45° steps are cached per shape; other angles go to the
     * bounded {@link #ODD_TURNS} cache.
     */
    public static VoxelShape rotated(VoxelShape north, float yaw) {
        // Null and empty inputs share the empty shape and are never cached.
        if (north == null || north.isEmpty()) {
            return Shapes.empty();
        }
        // Java's % keeps the sign of the dividend, so the second modulo is needed to bring
        // negatives into [0, 360). For example, -90 becomes 270.
        float deg = (yaw % 360F + 360F) % 360F;
        int turn = Math.round(deg / 45F);
        // The angle counts as odd only when it is more than 0.001° from the nearest 45° step. For
        // example, 30° rounds to step 1 (45°), is 15° away, and so goes to ODD_TURNS.
        if (Math.abs(deg - turn * 45F) > 0.001F) {
            // The key holds the normalised angle, so 30° and 390° share an entry.
            return ODD_TURNS.computeIfAbsent(new OddTurn(north, deg), k -> turn(north, k.yaw()));
        }
        // An angle just below 360, such as 359.9999, rounds to step 8; masking folds it back to
        // slot 0.
        turn &= 7;
        VoxelShape[] byTurn = TURNED.computeIfAbsent(north, k -> new VoxelShape[8]);
        VoxelShape shape = byTurn[turn];
        // The check and the store are not atomic, so two threads may both compute a slot; turn
        // gives the same result for the same input either way.
        if (shape == null) {
            shape = turn(north, turn * 45F);
            byTurn[turn] = shape;
        }
        return shape;
    }

    /**
     * Keyed weakly by the north shape, with one lazily filled slot per 45° step.
     */
    private static final Map<VoxelShape, VoxelShape[]> TURNED = Collections.synchronizedMap(new WeakHashMap<>());

    /** Cache key for turns that are not a multiple of 45°. */
    private record OddTurn(VoxelShape north, float yaw) {}

    /**
     * The third argument makes the map access-ordered, so together with removeEldestEntry it keeps
     * at most 256 entries and drops the least recently used one when a 257th is added.
     */
    private static final Map<OddTurn, VoxelShape> ODD_TURNS = Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<OddTurn, VoxelShape> eldest) {
            return size() > 256;
        }
    });

    /** Bounding box of the north shape turned to {@code yaw}. */
    public static AABB turnedBox(VoxelShape north, float yaw) {
        // A zero-size box at the origin stands for no shape.
        if (north == null || north.isEmpty()) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        // Direction.NORTH.toYRot() is 180, so a north-facing block turns by 0° and keeps its
        // shape, while yaw 0 gives a half turn. Only x and z turn, about the cell centre (0.5,
        // 0.5); y is copied.
        double radians = Math.toRadians(yaw - 180F);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : north.toAabbs()) {
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 run (minX,minZ), (maxX,minZ), (maxX,maxZ), (minX,maxZ), walking
                // around the rectangle.
                double nx = (corner == 0 || corner == 3 ? b.minX : b.maxX) - 0.5;
                double nz = (corner < 2 ? b.minZ : b.maxZ) - 0.5;
                double rx = nx * cos - nz * sin + 0.5;
                double rz = nx * sin + nz * cos + 0.5;
                minX = Math.min(minX, rx);
                maxX = Math.max(maxX, rx);
                minZ = Math.min(minZ, rz);
                maxZ = Math.max(maxZ, rz);
            }
            minY = Math.min(minY, b.minY);
            maxY = Math.max(maxY, b.maxY);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Turns a shape about the block's centre. Quarter turns keep their boxes;
     * other angles are rasterised into {@link #STRIP}-wide columns.
     */
    private static VoxelShape turn(VoxelShape north, float yaw) {
        double radians = Math.toRadians(yaw - 180F);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        // sin * cos is zero only for multiples of 90°.
        boolean quarter = Math.abs(sin * cos) < 1e-6;
        List<VoxelShape> parts = new ArrayList<>();
        List<double[]> strips = new ArrayList<>();
        List<double[]> quarterBoxes = new ArrayList<>();
        for (AABB b : north.toAabbs()) {
            double[] x = new double[4];
            double[] z = new double[4];
            for (int corner = 0; corner < 4; corner++) {
                // Same corner order as turnedBox. depthAcross relies on consecutive corners being
                // joined by an edge.
                double nx = (corner == 0 || corner == 3 ? b.minX : b.maxX) - 0.5;
                double nz = (corner < 2 ? b.minZ : b.maxZ) - 0.5;
                x[corner] = nx * cos - nz * sin + 0.5;
                z[corner] = nx * sin + nz * cos + 0.5;
            }
            double minX = Math.min(Math.min(x[0], x[1]), Math.min(x[2], x[3]));
            double maxX = Math.max(Math.max(x[0], x[1]), Math.max(x[2], x[3]));
            if (quarter) {
                double minZ = Math.min(Math.min(z[0], z[1]), Math.min(z[2], z[3]));
                double maxZ = Math.max(Math.max(z[0], z[1]), Math.max(z[2], z[3]));
                // At quarter turns the turned box is axis-aligned again. Snapping removes float
                // noise such as cos(90°) ≈ 6e-17, so edges land back on 1/16 values.
                quarterBoxes.add(new double[] {
                    snap(minX), b.minY, snap(minZ), snap(maxX), b.maxY, snap(maxZ),
                });
                continue;
            }
            // An oblique box becomes columns, each as deep in z as the turned
            // box is across that strip of x.
            for (double sx = gridDown(minX); sx < maxX - 1e-9; sx += STRIP) {
                double[] span = depthAcross(x, z, Math.max(sx, minX), Math.min(sx + STRIP, maxX));
                if (span != null) {
                    // z is rounded outward, so the columns always cover the turned box rather than
                    // cut into it.
                    strips.add(new double[] {sx, b.minY, gridDown(span[0]), sx + STRIP, b.maxY, gridUp(span[1])});
                }
            }
        }
        if (!strips.isEmpty()) {
            return raster(strips);
        }
        if (!quarterBoxes.isEmpty()) {
            return rasterExact(quarterBoxes);
        }
        if (parts.isEmpty()) {
            return Shapes.empty();
        }
        return union(parts, 0, parts.size()).optimize();
    }

    /** Builds a shape from boxes on a grid made of the boxes' own edges. */
    private static VoxelShape rasterExact(List<double[]> boxes) {
        // The sorted, de-duplicated edges become the grid lines, so boxes map onto cells without
        // rounding.
        TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
        for (double[] b : boxes) {
            // Boxes with no thickness on an axis are skipped here and in the fill pass, so every
            // edge looked up later is present in the arrays.
            if (b[0] >= b[3] || b[1] >= b[4] || b[2] >= b[5]) {
                continue;
            }
            x.add(b[0]);
            x.add(b[3]);
            y.add(b[1]);
            y.add(b[4]);
            z.add(b[2]);
            z.add(b[5]);
        }
        double[] xs = x.stream().mapToDouble(Double::doubleValue).toArray();
        double[] ys = y.stream().mapToDouble(Double::doubleValue).toArray();
        double[] zs = z.stream().mapToDouble(Double::doubleValue).toArray();
        // An axis needs at least two distinct edges to hold one cell.
        if (xs.length < 2 || ys.length < 2 || zs.length < 2) {
            return Shapes.empty();
        }
        var grid = new BitSetDiscreteVoxelShape(xs.length - 1, ys.length - 1, zs.length - 1);
        for (double[] b : boxes) {
            if (b[0] >= b[3] || b[1] >= b[4] || b[2] >= b[5]) {
                continue;
            }
            // The values are the same doubles that were inserted, so binary search finds them
            // exactly. For example, x boxes [0,0.5] and [0.25,1] give lines {0, 0.25, 0.5, 1}; the
            // first fills cells 0 to 1 and the second fills cells 1 to 2.
            int x0 = Arrays.binarySearch(xs, b[0]), x1 = Arrays.binarySearch(xs, b[3]);
            int y0 = Arrays.binarySearch(ys, b[1]), y1 = Arrays.binarySearch(ys, b[4]);
            int z0 = Arrays.binarySearch(zs, b[2]), z1 = Arrays.binarySearch(zs, b[5]);
            for (int i = x0; i < x1; i++) {
                for (int j = y0; j < y1; j++) {
                    for (int k = z0; k < z1; k++) {
                        grid.fill(i, j, k);
                    }
                }
            }
        }
        return grid.isEmpty() ? Shapes.empty() : gridShape(grid, xs, ys, zs);
    }

    /** Builds a shape from 1/16-wide strips on a single grid. */
    private static VoxelShape raster(List<double[]> strips) {
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
        double minz = Double.MAX_VALUE, maxz = -Double.MAX_VALUE;
        TreeSet<Double> y = new TreeSet<>();
        for (double[] b : strips) {
            minx = Math.min(minx, b[0]);
            maxx = Math.max(maxx, b[3]);
            minz = Math.min(minz, b[2]);
            maxz = Math.max(maxz, b[5]);
            y.add(b[1]);
            y.add(b[4]);
        }
        // Strip edges in x and z all lie on the 1/16 grid, so rounding recovers whole cell counts.
        // For example, x from -0.125 to 1.125 gives 20 cells.
        int sizeX = (int) Math.round((maxx - minx) / STRIP);
        int sizeZ = (int) Math.round((maxz - minz) / STRIP);
        double[] ys = y.stream().mapToDouble(Double::doubleValue).toArray();
        // y is not rasterised; its grid lines are just the distinct box heights.
        int sizeY = ys.length - 1;
        if (sizeX <= 0 || sizeZ <= 0 || sizeY <= 0) {
            return Shapes.empty();
        }
        double[] xs = new double[sizeX + 1], zs = new double[sizeZ + 1];
        for (int i = 0; i <= sizeX; i++) {
            // Lines are rebuilt from minx by index. Strip x values were reached by repeated
            // addition, so the rounding below absorbs their drift.
            xs[i] = minx + i * STRIP;
        }
        for (int i = 0; i <= sizeZ; i++) {
            zs[i] = minz + i * STRIP;
        }
        var grid = new BitSetDiscreteVoxelShape(sizeX, sizeY, sizeZ);
        for (double[] b : strips) {
            int x0 = (int) Math.round((b[0] - minx) / STRIP);
            int x1 = (int) Math.round((b[3] - minx) / STRIP);
            int z0 = (int) Math.round((b[2] - minz) / STRIP);
            int z1 = (int) Math.round((b[5] - minz) / STRIP);
            int y0 = Arrays.binarySearch(ys, b[1]);
            int y1 = Arrays.binarySearch(ys, b[4]);
            for (int i = x0; i < x1; i++) {
                for (int j = y0; j < y1; j++) {
                    for (int k = z0; k < z1; k++) {
                        grid.fill(i, j, k);
                    }
                }
            }
        }
        return grid.isEmpty() ? Shapes.empty() : gridShape(grid, xs, ys, zs);
    }

    /**
     * The shape of a filled grid, built directly through {@link ArrayVoxelShape}'s
     * constructor; if that is unavailable or fails, the grid's boxes are joined.
     */
    private static VoxelShape gridShape(
        DiscreteVoxelShape grid, double[] xs, double[] ys, double[] zs) {
        // Reads the volatile field once, so the null check and the call see the same value.
        Constructor<?> ctor = ARRAY_SHAPE;
        if (ctor != null) {
            try {
                // Each coordinate array holds the grid lines, one more than the grid's cell count
                // on that axis.
                return (VoxelShape) ctor.newInstance(grid, xs, ys, zs);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Decocraft.LOGGER.warn(
                    "Decocraft: building a turned shape from its grid failed, joining it instead", e);
                // After one failure, every later call skips reflection and joins boxes directly.
                ARRAY_SHAPE = null;
            }
        }
        List<VoxelShape> boxes = new ArrayList<>();
        // Passing true lets the grid merge neighbouring filled cells into larger boxes before they
        // reach the callback as cell indices.
        grid.forAllBoxes((x0, y0, z0, x1, y1, z1) ->
            boxes.add(Shapes.box(xs[x0], ys[y0], zs[z0], xs[x1], ys[y1], zs[z1])), true);
        return boxes.isEmpty() ? Shapes.empty() : union(boxes, 0, boxes.size()).optimize();
    }

    /** The non-public constructor of {@link ArrayVoxelShape}, or null once it is known not to work. */
    private static volatile Constructor<?> ARRAY_SHAPE = arrayShapeConstructor();

    /**
     * Looked up once at class load. Access checks under module rules can throw a RuntimeException,
     * which is caught here too.
     */
    private static Constructor<?> arrayShapeConstructor() {
        try {
            Constructor<?> ctor = ArrayVoxelShape.class.getDeclaredConstructor(
                DiscreteVoxelShape.class, double[].class, double[].class, double[].class);
            ctor.setAccessible(true);
            return ctor;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null; // gridShape then joins the boxes instead.
        }
    }

    /** Joins the shapes in [from, to) by halving the range. */
    static VoxelShape union(List<VoxelShape> parts, int from, int to) {
        // Callers pass a non-empty range. Halving keeps the recursion depth logarithmic, and the
        // unoptimised joins leave one optimize call to the caller.
        if (to - from == 1) {
            return parts.get(from);
        }
        // The unsigned shift keeps the midpoint correct even if from + to overflows an int.
        int mid = (from + to) >>> 1;
        return Shapes.joinUnoptimized(union(parts, from, mid), union(parts, mid, to), BooleanOp.OR);
    }

    /**
     * The z range a turned box (corners x/z) covers between x0 and x1,
     * or null if it covers none.
     */
    @Nullable
    private static double[] depthAcross(double[] x, double[] z, double x0, double x1) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            // Corners that lie inside the strip add their own z.
            if (x[i] >= x0 - 1e-9 && x[i] <= x1 + 1e-9) {
                lo = Math.min(lo, z[i]);
                hi = Math.max(hi, z[i]);
            }
            // Index 3 wraps to 0, closing the rectangle's fourth edge.
            int j = (i + 1) & 3;
            double span = x[j] - x[i];
            // An edge parallel to z never crosses a cut. Its ends are already counted as corners
            // if they lie inside the strip.
            if (Math.abs(span) < 1e-12) {
                continue;
            }
            for (double cut : new double[] {x0, x1}) {
                // A positive product means both ends sit on the same side of the cut. Otherwise z
                // is interpolated: an edge from (0,0) to (1,1) cut at x 0.25 gives z 0.25.
                if ((cut - x[i]) * (cut - x[j]) > 0) {
                    continue;
                }
                double z0 = z[i] + (z[j] - z[i]) * (cut - x[i]) / span;
                lo = Math.min(lo, z0);
                hi = Math.max(hi, z0);
            }
        }
        // The turned box is convex, so the min and max of these points is its full z depth over
        // the strip. No point found means no overlap.
        return lo <= hi ? new double[] {lo, hi} : null;
    }

    /** Rounds down to the 1/16 grid. */
    private static double gridDown(double v) {
        // The nudge keeps float noise from dropping a whole step. For example, 0.18749999 times 16
        // is just under 3, and floors to 3/16 rather than 2/16.
        return Math.floor(v * 16 + 1e-6) / 16D;
    }

    /** Rounds up to the 1/16 grid. */
    private static double gridUp(double v) {
        // Same nudge, mirrored, so a value just above a grid line is not pushed up a step.
        return Math.ceil(v * 16 - 1e-6) / 16D;
    }

    /** The shape's boxes turned to {@code yaw}, each replaced by its bounding box. */
    private static VoxelShape rotatedBounds(VoxelShape north, float yaw) {
        // Coarser than turn: each box becomes its own turned bounding box with no rasterising.
        // multiCell only needs to know whether any cell is reached.
        double radians = Math.toRadians(yaw - 180F);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        VoxelShape shape = Shapes.empty();
        for (AABB b : north.toAabbs()) {
            double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (int corner = 0; corner < 4; corner++) {
                double nx = ((corner & 1) == 0 ? b.minX : b.maxX) - 0.5;
                double nz = ((corner & 2) == 0 ? b.minZ : b.maxZ) - 0.5;
                double rx = nx * cos - nz * sin + 0.5;
                double rz = nx * sin + nz * cos + 0.5;
                minX = Math.min(minX, rx);
                maxX = Math.max(maxX, rx);
                minZ = Math.min(minZ, rz);
                maxZ = Math.max(maxZ, rz);
            }
            shape = Shapes.or(shape, Shapes.box(
                snap(minX), b.minY, snap(minZ), snap(maxX), b.maxY, snap(maxZ)));
        }
        return shape;
    }

    /** Snaps values within 1e-6 of the 1/16 grid onto it. */
    private static double snap(double v) {
        // For example, 0.99999999 snaps to 1.0, while 0.3 stays 0.3 because it is 0.0125 from
        // 5/16.
        double grid = Math.round(v * 16) / 16D;
        return Math.abs(v - grid) < 1e-6 ? grid : v;
    }

    /**
     * Offsets are relative to the master in whole cells. The copied list is immutable, so callers
     * cannot change the cached value.
     */
    public static List<BlockPos> cells(VoxelShape shape) {
        if (shape == null) {
            return List.of();
        }
        List<BlockPos> cached = CELLS.get(shape);
        // The get and put are separate steps, so concurrent callers may both compute a list; they
        // get equal lists.
        if (cached == null) {
            cached = List.copyOf(cellsOf(shape));
            CELLS.put(shape, cached);
        }
        return cached;
    }

    private static final Map<VoxelShape, List<BlockPos>> CELLS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Offsets of the neighbouring cells the shape reaches into by at least
     * {@value #MIN_OVERLAP} per axis (or its full extent, if smaller), up to
     * {@link #MAX_OFFSET} away.
     */
    private static List<BlockPos> cellsOf(VoxelShape shape) {
        List<BlockPos> cells = new ArrayList<>();
        if (shape == null || shape.isEmpty()) {
            return cells;
        }
        List<AABB> boxes = shape.toAabbs();
        AABB bounds = shape.bounds();
        // The needed overlap is capped by the shape's own size. For example, a shape 0.1 tall
        // needs 0.1 in y, while one 2 wide needs 0.25 in x.
        double ex = need(bounds.maxX - bounds.minX);
        double ey = need(bounds.maxY - bounds.minY);
        double ez = need(bounds.maxZ - bounds.minZ);
        // Axes thinner than MIN_OVERLAP get a small tolerance at the cell edges.
        double gx = ex < MIN_OVERLAP ? 1e-9 : 0;
        double gy = ey < MIN_OVERLAP ? 1e-9 : 0;
        double gz = ez < MIN_OVERLAP ? 1e-9 : 0;
        // These bounds keep only cells the overall bounds could overlap by the needed amount. For
        // example, x from -0.5 to 1.5 gives cells -1 to 1, while x from -0.2 to 1 gives only cell
        // 0, because a 0.2 overhang is under 0.25.
        int minX = (int) Math.floor(bounds.minX + ex - gx);
        int maxX = (int) Math.ceil(bounds.maxX - ex + gx) - 1;
        int minY = (int) Math.floor(bounds.minY + ey - gy);
        int maxY = (int) Math.ceil(bounds.maxY - ey + gy) - 1;
        int minZ = (int) Math.floor(bounds.minZ + ez - gz);
        int maxZ = (int) Math.ceil(bounds.maxZ - ez + gz) - 1;
        // Offsets are clamped to ±MAX_OFFSET, so a larger shape is cut off.
        for (int x = Math.max(minX, -MAX_OFFSET); x <= Math.min(maxX, MAX_OFFSET); x++) {
            for (int y = Math.max(minY, -MAX_OFFSET); y <= Math.min(maxY, MAX_OFFSET); y++) {
                for (int z = Math.max(minZ, -MAX_OFFSET); z <= Math.min(maxZ, MAX_OFFSET); z++) {
                    // The master's own cell is never a filler.
                    if (x != 0 || y != 0 || z != 0) {
                        if (reaches(boxes, ex, ey, ez, x, y, z)) {
                            cells.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
        }
        return cells;
    }

    private static double need(double extent) {
        return Math.min(MIN_OVERLAP, extent);
    }

    /** Whether the boxes' part inside the cell spans at least the needed extent on every axis. */
    private static boolean reaches(List<AABB> boxes, double ex, double ey, double ez,
            int cx, int cy, int cz) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            // Each box is clipped to the unit cell at (cx, cy, cz).
            double bx = Math.max(b.minX, cx), ax = Math.min(b.maxX, cx + 1);
            double by = Math.max(b.minY, cy), ay = Math.min(b.maxY, cy + 1);
            double bz = Math.max(b.minZ, cz), az = Math.min(b.maxZ, cz + 1);
            // Boxes that only touch the cell face clip to zero size and are ignored.
            if (bx >= ax || by >= ay || bz >= az) {
                continue;
            }
            minX = Math.min(minX, bx);
            maxX = Math.max(maxX, ax);
            minY = Math.min(minY, by);
            maxY = Math.max(maxY, ay);
            minZ = Math.min(minZ, bz);
            maxZ = Math.max(maxZ, az);
        }
        // Measures the bounding box of all clipped pieces together, so two small pieces at
        // opposite ends of a cell can meet the extent between them.
        return maxX - minX >= ex - 1e-9 && maxY - minY >= ey - 1e-9 && maxZ - minZ >= ez - 1e-9;
    }

    /** Whether the shape reaches into a neighbouring cell at any of the eight 45° turns. */
    public static boolean multiCell(@Nullable VoxelShape north) {
        if (north == null) {
            return false;
        }
        // The check passes as soon as any of the eight 45° turns reaches a neighbouring cell.
        for (int turn = 0; turn < 8; turn++) {
            if (!cells(rotatedBounds(north, turn * 45F)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Whether every footprint cell at or above pos is inside the world and replaceable. */
    public static boolean canPlace(LevelReader level, BlockPos pos, VoxelShape shape) {
        // The shape is expected to be the already turned shape, since cells does no turning.
        for (BlockPos offset : cells(shape)) {
            // Cells below the master are not checked.
            if (offset.getY() < 0) {
                continue;
            }
            BlockPos target = pos.offset(offset);
            if (level.isOutsideBuildHeight(target) || !level.getBlockState(target).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places fillers at the footprint's offsets, server side only.
     *
     * <p>Cells that are not replaceable or hold a fluid other than water are skipped.
     */
    public static void place(Level level, BlockPos pos, VoxelShape shape) {
        // A null FILLER means there is no filler block to place.
        if (level.isClientSide() || ModuleBlocks.FILLER == null) {
            return;
        }
        // Fillers of roof blocks get the roof variant.
        boolean reduced = DecoFillerBlock.isRoof(level.getBlockState(pos).getBlock());
        for (BlockPos offset : cells(shape)) {
            BlockPos target = pos.offset(offset);
            // Blocked cells are skipped silently, so the footprint can end up with gaps; cells
            // below the master are never checked beforehand by canPlace.
            if (level.isOutsideBuildHeight(target) || !level.getBlockState(target).canBeReplaced()) {
                continue;
            }
            FluidState fluid = level.getFluidState(target);
            // Water lets the filler be waterlogged; any other fluid keeps the cell free.
            boolean water = fluid.is(Fluids.WATER);
            if (!fluid.isEmpty() && !water) {
                continue;
            }
            // UPDATE_ALL updates neighbours and sends the change to clients.
            level.setBlock(target, DecoFillerBlock.stateFor(offset, water, reduced), Block.UPDATE_ALL);
        }
    }

    /** Removes the fillers belonging to masterPos; waterlogged ones turn back into water, the rest into air. */
    public static void remove(ServerLevel level, BlockPos masterPos) {
        if (ModuleBlocks.FILLER == null) {
            return;
        }
        // The finally block keeps the cleanup calls paired even if a setBlock throws.
        DecoFillerBlock.beginCleanup();
        try {
            // Scans the whole 9×9×9 cube and matches fillers by their stored master, so fillers
            // left by an older shape are found as well.
            for (BlockPos target : BlockPos.betweenClosed(
                    masterPos.offset(-MAX_OFFSET, -MAX_OFFSET, -MAX_OFFSET),
                    masterPos.offset(MAX_OFFSET, MAX_OFFSET, MAX_OFFSET))) {
                BlockState state = level.getBlockState(target);
                if (state.getBlock() instanceof DecoFillerBlock
                        && masterPos.equals(DecoFillerBlock.masterOf(state, target))) {
                    // Relies on every filler state having the WATERLOGGED property.
                    BlockState back = state.getValue(BlockStateProperties.WATERLOGGED)
                        ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    // betweenClosed yields a reused mutable position, so it is copied before use.
                    level.setBlock(target.immutable(), back, Block.UPDATE_ALL);
                }
            }
        } finally {
            DecoFillerBlock.endCleanup();
        }
    }

    /** Replaces the fillers around pos to match the block's current shape. */
    public static void refill(Level level, BlockPos pos) {
        // Only the server changes fillers; a client level leaves the footprint alone.
        if (level instanceof ServerLevel server) {
            BlockState state = level.getBlockState(pos);
            if (northShape(state.getBlock()) != null) {
                // Old fillers are cleared before new ones are placed, so cells dropped from the
                // footprint go back to air or water.
                remove(server, pos);
                place(level, pos, state.getShape(level, pos));
            }
        }
    }
}
