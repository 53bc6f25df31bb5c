/*
 * Loads a multiblock decoration from a JSON resource, keeps one parsed copy per name, and derives
 * placement, validation and cost from its list of anchor-relative pieces. get fills the cache
 * through load, which reads size, anchor, palette and blocks and turns them into Pieces. A
 * placer's look direction becomes quarter turns through turnsFor; rotation, turn, cellOf and
 * stateOf apply those turns to offsets and states. check tests the rotated footprint before build
 * writes it, and price is summed once and then reused.
 */
package com.lanvorio.decocraft.common.blueprints;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.items.CraftableItem;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

//A decoration described by a JSON blueprint -- one file, loaded by name, defining the whole multiblock: its size, anchor, palette and block list. Placing (build), price and placement validation (can the footprint fit?) are all derived from the same parsed blueprint.
//Blueprints identify blocks by string id, so a palette entry for a block that is not registered yields nothing and its blocks are skipped.
public final class DecoBlueprint {

    //One placed block, relative to the anchor. Pos (0,0,0) therefore means "the anchor cell itself".
    public record Piece(BlockPos offset, BlockState state) {}

    //Placement verdict: the cells that are not replaceable, the entities standing in the footprint, and whether any needed cell is unloaded.
    public record Check(List<BlockPos> blocked, List<Entity> entities, boolean unloaded) {
        /**
         * Fits only when no cell is blocked, no counted entity stands in the box and every needed
         * cell is loaded.
         */
        public boolean fits() {
            return blocked.isEmpty() && entities.isEmpty() && !unloaded;
        }
    }

    /**
     * Failed loads are stored as an empty Optional, so a missing or broken blueprint is read only
     * once and later lookups return null straight from the map.
     */
    private static final Map<String, Optional<DecoBlueprint>> LOADED = new ConcurrentHashMap<>();

    public final String name;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    public final List<Piece> pieces;
    /**
     * Stays null until the first price() call fills it.
     */
    private int[] price;

    private DecoBlueprint(String name, int sizeX, int sizeY, int sizeZ, List<Piece> pieces) {
        this.name = name;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.pieces = pieces;
    }

    //Load (and cache) the blueprint with the given name; null if there is no such blueprint or it could not be read.
    @Nullable
    public static DecoBlueprint get(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // computeIfAbsent runs load at most once per name, and an empty Optional becomes null for
        // callers.
        return LOADED.computeIfAbsent(name, DecoBlueprint::load).orElse(null);
    }

    private static Optional<DecoBlueprint> load(String name) {
        // The name goes into the resource path unchanged.
        String path = "assets/decocraft/blueprints/" + name + ".json";
        try (InputStream in = JsonParser.openPreferred(path)) {
            if (in == null) {
                Decocraft.LOGGER.warn("Decocraft: no blueprint {}", path);
                return Optional.empty();
            }
            // Any malformed JSON, missing key or wrong element type throws here or below, and the
            // catch turns the whole blueprint into an empty result.
            JsonObject json = com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray size = json.getAsJsonArray("size");
            JsonArray anchor = json.getAsJsonArray("anchor");
            // The anchor is subtracted from every block position, so the anchor cell becomes
            // offset (0,0,0). For example, anchor [1,0,2] and block [3,1,2] give offset (2,1,0).
            int ax = anchor.get(0).getAsInt();
            int ay = anchor.get(1).getAsInt();
            int az = anchor.get(2).getAsInt();
            List<BlockState> palette = new ArrayList<>();
            for (JsonElement s : json.getAsJsonArray("palette")) {
                // Null entries for unregistered blocks are still added, so later palette indices
                // stay aligned with the JSON order.
                palette.add(parseState(s.getAsString()));
            }
            List<Piece> pieces = new ArrayList<>();
            for (JsonElement b : json.getAsJsonArray("blocks")) {
                JsonArray a = b.getAsJsonArray(); //[x, y, z, paletteIndex]
                // A palette index outside the list throws, which fails the entire blueprint rather
                // than skipping one block.
                BlockState state = palette.get(a.get(3).getAsInt());
                // Unregistered (null) and air entries produce no piece, so they are never placed,
                // checked or priced.
                if (state != null && !state.isAir()) {
                    pieces.add(new Piece(new BlockPos(a.get(0).getAsInt() - ax, a.get(1).getAsInt() - ay, a.get(2).getAsInt() - az), state));
                }
            }
            // Size is stored as read and is not compared with the block positions; pieces become
            // an unmodifiable copy.
            return Optional.of(new DecoBlueprint(name, size.get(0).getAsInt(), size.get(1).getAsInt(), size.get(2).getAsInt(), List.copyOf(pieces)));
        } catch (Exception e) {
            Decocraft.LOGGER.error("Decocraft: could not read blueprint {}", path, e);
            return Optional.empty();
        }
    }

    //Parse a palette entry like "decocraft:stone_ramp_a[facing=south,half=top]" into a BlockState (default state, overridden per listed property). Unknown blocks/values are skipped rather than failing the whole blueprint.
    @Nullable
    private static BlockState parseState(String text) {
        // Everything before '[' is the block id; with no '[' the whole text is the id.
        int open = text.indexOf('[');
        Identifier id = Identifier.tryParse(open < 0 ? text : text.substring(0, open));
        Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(id);
        if (block.isEmpty()) {
            Decocraft.LOGGER.warn("Decocraft: blueprint block {} is not registered", text);
            return null;
        }
        BlockState state = block.get().defaultBlockState();
        // Without a closing ']' the property list is ignored and the default state is kept.
        if (open >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                // eq > 0 skips pairs that have no '=' or an empty property name.
                if (eq > 0) {
                    state = with(state, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return state;
    }

    /**
     * An unknown property name or an unparseable value returns the state unchanged, so a bad pair
     * costs only that one property.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, String name, String value) {
        Property<T> property = (Property<T>) state.getBlock().getStateDefinition().getProperty(name);
        if (property == null) {
            return state;
        }
        Optional<T> v = property.getValue(value);
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }

    //---- rotation: pieces are authored facing SOUTH (turn 0) ----

    //The block turns (0..3 clockwise quarters) that map a south-authored piece onto the horizontal direction the placer looks.
    public static int turnsFor(Direction looking) {
        // Each quarter turn moves the facing clockwise from SOUTH: WEST is 1, NORTH 2, EAST 3.
        // SOUTH, UP and DOWN all give 0.
        return switch (looking) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
    }

    //The vanilla Rotation that applies the same quarter turns to a BlockState's facing-based properties.
    public static Rotation rotation(int turns) {
        // floorMod wraps negative or large counts, so -1 becomes 3 and maps to
        // COUNTERCLOCKWISE_90.
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    //Rotate a relative offset around the anchor by the given quarter turns (x/z plane; clockwise viewed from above, same convention as Rotation).
    public static BlockPos turn(BlockPos offset, int turns) {
        int x = offset.getX(), z = offset.getZ();
        // Each quarter turn maps (x, z) to (-z, x), and y is untouched. Offset (1,0,0) becomes
        // (0,0,1) after one turn and (-1,0,0) after two.
        for (int i = 0, n = Math.floorMod(turns, 4); i < n; i++) {
            int t = x;
            x = -z;
            z = t;
        }
        return new BlockPos(x, offset.getY(), z);
    }

    //Absolute cell and rotated state of a piece for a given anchor + turns.
    public BlockPos cellOf(Piece piece, BlockPos anchor, int turns) {
        return anchor.offset(turn(piece.offset(), turns));
    }

    public BlockState stateOf(Piece piece, int turns) {
        // Only properties that the block's own rotate handling changes are affected; other
        // properties keep their authored values.
        return piece.state().rotate(rotation(turns));
    }

    //Cell-aligned bounding box of the rotated footprint -- used for the entity scan.
    public AABB box(BlockPos anchor, int turns) {
        // The sentinels are replaced by the first piece, so they survive only when there are no
        // pieces.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Piece piece : pieces) {
            BlockPos c = cellOf(piece, anchor, turns);
            minX = Math.min(minX, c.getX());
            minY = Math.min(minY, c.getY());
            minZ = Math.min(minZ, c.getZ());
            maxX = Math.max(maxX, c.getX());
            maxY = Math.max(maxY, c.getY());
            maxZ = Math.max(maxZ, c.getZ());
        }
        // Adding 1 to each max turns the inclusive last cell into the far edge of a full block. An
        // empty blueprint falls back to the anchor's single-block box.
        return pieces.isEmpty() ? new AABB(anchor) : new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
    }

    //Can the footprint be placed right now? Every cell must be replaceable and inside the build height, as must the cells a piece's shape reaches into beyond the footprint, and no entity other than spectators, items and experience orbs may stand in the volume. An unloaded cell simply reports "not ready".
    public Check check(Level level, BlockPos anchor, int turns) {
        // Footprint cells are gathered first so that a piece's shape reaching into a neighbouring
        // piece's cell is not treated as overflow.
        Set<BlockPos> own = new HashSet<>();
        for (Piece piece : pieces) {
            own.add(cellOf(piece, anchor, turns));
        }
        List<BlockPos> blocked = new ArrayList<>();
        // Overflow cells shared by several pieces are tested and reported only once.
        Set<BlockPos> seen = new HashSet<>();
        boolean unloaded = false;
        for (Piece piece : pieces) {
            BlockPos cell = cellOf(piece, anchor, turns);
            // An unloaded piece cell skips both its own test and its shape overflow, but the
            // result still will not fit.
            if (!level.isLoaded(cell)) {
                unloaded = true;
                continue;
            }
            if (!free(level, cell)) {
                blocked.add(cell);
            }
            BlockState state = stateOf(piece, turns);
            // The rotated state's shape is taken at the target cell before anything is placed;
            // every overflow cell DecoFootprint.cells yields must also be loaded and free.
            for (BlockPos offset : DecoFootprint.cells(state.getShape(level, cell))) {
                BlockPos at = cell.offset(offset);
                if (!own.contains(at) && seen.add(at)) {
                    if (!level.isLoaded(at)) {
                        unloaded = true;
                    } else if (!free(level, at)) {
                        blocked.add(at);
                    }
                }
            }
        }
        // The entity box covers only the pieces' own cells, not the overflow cells from shapes.
        List<Entity> entities = level.getEntities((Entity) null, box(anchor, turns), e -> !e.isSpectator() && !(e instanceof ItemEntity) && !(e instanceof ExperienceOrb));
        return new Check(blocked, entities, unloaded);
    }

    private static boolean free(Level level, BlockPos cell) {
        // A cell above or below the build limits counts as blocked even when it holds a
        // replaceable block.
        return !level.isOutsideBuildHeight(cell) && level.getBlockState(cell).canBeReplaced();
    }

    //Place the whole decoration. Existing blocks are overwritten (flags 3).
    public void build(ServerLevel level, BlockPos anchor, int turns) {
        for (Piece piece : pieces) {
            level.setBlock(cellOf(piece, anchor, turns), stateOf(piece, turns), Block.UPDATE_ALL);
        }
        //Master blocks get their footprint placed only AFTER the whole layout exists.
        for (Piece piece : pieces) {
            BlockPos cell = cellOf(piece, anchor, turns);
            // The state is read back from the level, so the master test and shape use what the
            // level actually holds after the first pass.
            BlockState state = level.getBlockState(cell);
            if (DecoFootprint.isMaster(state)) {
                DecoFootprint.place(level, cell, state.getShape(level, cell));
            }
        }
    }

    //Total cost of the blueprint (red, green, blue, material) = the SUM of what each placed block's CraftableItem costs, negative costs counted as zero. Blocks mapping to no CraftableItem cost nothing.
    public int[] price() {
        // The array is built once and the same instance is returned on every call, so callers
        // share it.
        if (price == null) {
            int[] sum = new int[4];
            for (Piece piece : pieces) {
                // Blocks whose item is not a CraftableItem add nothing. For example, two pieces of
                // an item costing red 2 and material 3 give red 4 and material 6.
                if (piece.state().getBlock().asItem() instanceof CraftableItem item) {
                    sum[0] += Math.max(item.getRed(), 0);
                    sum[1] += Math.max(item.getGreen(), 0);
                    sum[2] += Math.max(item.getBlue(), 0);
                    sum[3] += Math.max(item.getMaterial(), 0);
                }
            }
            price = sum;
        }
        return price;
    }
}
