/*
 * Picks a model and a clockwise rotation for a block from the shape formed by its horizontal
 * neighbor joins. The pieces method flattens connect_models into a numbered list in ORDER, with
 * each shape's alternatives in turn. A piece's position in that list is its code, held in the low
 * five bits, and COVERED_CODE is added for a covered variant. The pick method takes a fixed piece
 * or finds one by shape and may swap a corner or end piece. It then switches to the covered twin
 * when the up bit is set, and fit chooses the rotation. Nothing is cached: each call re-reads the
 * tables, so pick, modelOfCode, codes and switchable all number pieces the same way.
 */
package com.lanvorio.decocraft.common.properties;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.common.JsonContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Classified adjacency connections — the {@code "connect_models"} entry key.
 *
 * <p>The horizontal joins of a block are classified into a shape (none, end, straight,
 * corner, t, cross), and one authored piece per shape serves every rotation: {@link #fit}
 * finds the turn that best puts the authored arms onto the joins. Entries with
 * {@code covered_by} groups may also carry covered variants
 * ({@code connect_models_covered}), used when the up bit of the mask is set.
 */
public final class ConnectShapes {
    public static final String NONE = "none";
    public static final String END = "end";
    public static final String STRAIGHT = "straight";
    public static final String CORNER = "corner";
    public static final String T = "t";
    public static final String CROSS = "cross";

    /** An alternative end piece, chosen by {@link #farEnd} during automatic selection. */
    public static final String END_FAR = "end_far";

    /** The order in which shapes are enumerated into pieces. */
    private static final String[] ORDER = {NONE, END, STRAIGHT, CORNER, T, CROSS, END_FAR};

    /** Bit 5 of the code = render the entry's covered variant of the piece. */
    public static final int COVERED_CODE = 32;

    /** Upper bound on the number of pieces per entry. */
    public static final int MAX_PIECES = 31;

    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    private ConnectShapes() {
    }

    /** The chosen piece: model id, clockwise 90-degree steps, and its piece code. */
    public record Pick(String model, int steps, int code) {
    }

    /** One lookup slot: a shape plus its alternative index within that shape. */
    private record Piece(String shape, int alt, String model, int turn) {
    }

    /** True when the entry declares any connected pieces. */
    public static boolean has(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.connect_models != null && !entry.connect_models.isEmpty();
    }

    /** Connected, with a {@code connect_switch} and at least one piece. */
    public static boolean switchable(@Nullable JsonContainer.Entry entry) {
        return has(entry) && entry.connect_switch != null && !entry.connect_switch.isBlank()
                && !pieces(entry).isEmpty();
    }

    /** Automatic selection plus one choice per piece. */
    public static int choices(JsonContainer.Entry entry) {
        // Choice 0 is automatic and choice k selects piece k-1.
        return 1 + pieces(entry).size();
    }

    /** True when the entry declares {@code covered_by} groups. */
    public static boolean covers(@Nullable JsonContainer.Entry entry) {
        return has(entry) && entry.covered_by != null && !entry.covered_by.isBlank();
    }

    /** True when {@code group} is one of the entry's comma-separated {@code covered_by} groups. */
    public static boolean coveredBy(JsonContainer.Entry entry, @Nullable String group) {
        // Each group is trimmed but the argument is not, so "a, b" matches "b" but not " b".
        if (group == null || entry.covered_by == null) {
            return false;
        }

        for (String g : entry.covered_by.split(",")) {
            if (g.trim().equals(group)) {
                return true;
            }
        }

        return false;
    }

    /** The topological class of a join mask. */
    private static String shapeOf(int m) {
        // Counts only the four horizontal bits. Example: 5 (N+S) gives STRAIGHT, 3 (N+E) gives
        // CORNER, and 7 gives T.
        return switch (Integer.bitCount(m & 0xF)) {
            case 0 -> NONE;
            case 1 -> END;
            case 2 -> (m == ConnectMask.NORTH + ConnectMask.SOUTH
                    || m == ConnectMask.EAST + ConnectMask.WEST) ? STRAIGHT : CORNER;
            case 3 -> T;
            default -> CROSS;
        };
    }

    /** The arms each shape's authored model has at rotation 0. */
    private static int authored(String shape) {
        return switch (shape) {
            case END, END_FAR -> ConnectMask.EAST;
            case STRAIGHT -> ConnectMask.EAST + ConnectMask.WEST;
            case CORNER -> ConnectMask.NORTH + ConnectMask.EAST;
            case T -> ConnectMask.NORTH + ConnectMask.EAST + ConnectMask.WEST;
            case CROSS -> ConnectMask.NORTH + ConnectMask.EAST + ConnectMask.SOUTH + ConnectMask.WEST;
            // NONE and unknown shapes have no arms, so fit falls back to the facing for them.
            default -> 0;
        };
    }

    /** A table's entries for a shape: a single element or an array, with nulls dropped. */
    private static List<JsonElement> listed(@Nullable Map<String, JsonElement> table, String shape) {
        List<JsonElement> out = new ArrayList<>();
        JsonElement e = table == null ? null : table.get(shape);
        // A missing key or a JSON null gives an empty list.
        if (e == null || e.isJsonNull()) {
            return out;
        }
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x != null && !x.isJsonNull()) {
                    out.add(x);
                }
            }
        } else {
            out.add(e);
        }
        return out;
    }

    /** A slot's model id (plain string, or a {@code model:} object). */
    @Nullable
    private static String modelOf(@Nullable JsonElement piece) {
        if (piece == null) {
            return null;
        }
        if (piece.isJsonPrimitive()) {
            return piece.getAsString();
        }
        if (!piece.isJsonObject()) {
            return null;
        }
        JsonObject o = piece.getAsJsonObject();
        // An object without a model key gives null, and pieces then skips that element.
        return o.has("model") ? o.get("model").getAsString() : null;
    }

    /** A slot's turn in 90-degree steps (0..3), 0 when absent. */
    private static int turnOf(@Nullable JsonElement piece) {
        if (piece == null || !piece.isJsonObject() || !piece.getAsJsonObject().has("turn")) {
            return 0;
        }
        // The turn is in degrees and rounded to quarter steps: 180 gives 2 and -90 gives 3.
        return Math.floorMod(Math.round(piece.getAsJsonObject().get("turn").getAsFloat() / 90), 4);
    }

    /** The pieces in {@link #ORDER}, each shape's alternatives in turn, capped at {@link #MAX_PIECES}. */
    private static List<Piece> pieces(JsonContainer.Entry entry) {
        List<Piece> out = new ArrayList<>();

        for (String shape : ORDER) {
            List<JsonElement> list = listed(entry.connect_models, shape);
            // The cap counts across all shapes, so once 31 pieces exist the later shapes in ORDER,
            // END_FAR first, are dropped.
            for (int alt = 0; alt < list.size() && out.size() < MAX_PIECES; alt++) {
                String model = modelOf(list.get(alt));
                if (model != null) {
                    // An element skipped for a null model leaves a gap in alt numbers, so
                    // find(shape, 0) can miss even when later alternatives exist.
                    out.add(new Piece(shape, alt, model, turnOf(list.get(alt))));
                }
            }
        }

        return out;
    }

    /** A piece by shape and alternative; a missing {@link #NONE} falls back to the first {@link #STRAIGHT}. */
    @Nullable
    private static Piece find(List<Piece> pieces, String shape, int alt) {
        for (Piece p : pieces) {
            if (p.shape.equals(shape) && p.alt == alt) {
                return p;
            }
        }

        if (NONE.equals(shape)) {
            // The fallback keeps STRAIGHT as its shape; with an empty join mask fit still returns
            // the facing's steps.
            return find(pieces, STRAIGHT, 0);
        }

        return null;
    }

    /** A piece's covered twin {@code [model, turn]}, falling back to its own model when none is authored. */
    private static String[] coveredOf(JsonContainer.Entry entry, Piece piece) {
        List<JsonElement> list = listed(entry.connect_models_covered, piece.shape);
        // If the covered list lacks this alt, its first element is used; an empty list gives null.
        JsonElement e = piece.alt < list.size() ? list.get(piece.alt) : (list.isEmpty() ? null : list.get(0));

        // A none piece without a covered twin uses the first covered straight.
        if (e == null && NONE.equals(piece.shape)) {
            List<JsonElement> straight = listed(entry.connect_models_covered, STRAIGHT);
            e = straight.isEmpty() ? null : straight.get(0);
        }

        String model = modelOf(e);
        // Returns the turn as a string inside the array, and pick parses it back.
        return model != null ? new String[]{model, Integer.toString(turnOf(e))} : new String[]{piece.model, Integer.toString(piece.turn)};
    }

    /**
     * The rotation (clockwise quarter steps) fitting a shape's authored arms onto a join
     * pattern, scored +4 per authored arm landing on a join, -1 per arm without a join and
     * -2 per join without an arm. Ties break toward {@code facing}, else the lowest rotation.
     * Shapes without arms, or an empty join pattern, use the facing's steps.
     */
    private static int fit(String shape, int mask, Direction facing) {
        int authored = authored(shape);
        int facingSteps = ConnectMask.facingSteps(facing);

        // Example: a lone end with no joins simply follows the facing.
        if (authored == 0 || mask == 0) {
            return facingSteps;
        }

        int best = 0;
        int bestScore = Integer.MIN_VALUE;

        for (int k = 0; k < 4; k++) {
            int r = ConnectMask.rotate(authored, k);
            // Example: END (authored EAST) on a NORTH join scores -3 at k=0, 1 and 2, and 4 at
            // k=3, where EAST rotates onto NORTH; so fit returns 3.
            int score = Integer.bitCount(r & mask) * 4 - Integer.bitCount(r & ~mask & 0xF)
                    - Integer.bitCount(mask & ~r & 0xF) * 2;

            // On a tie, the rotation equal to the facing replaces an earlier winner; otherwise the
            // first k reached keeps its place. Example: STRAIGHT on EAST scores 3 at both k=0 and
            // k=2, so a south facing gives 2 and any other facing gives 0.
            if (score > bestScore || (score == bestScore && k == facingSteps)) {
                best = k;
                bestScore = score;
            }
        }

        return best;
    }

    /**
     * The selection — automatic for {@code choice <= 0} or an out-of-range choice, else the
     * piece at {@code choice - 1}. {@code null} when no piece exists.
     */
    @Nullable
    public static Pick pick(JsonContainer.Entry entry, int worldMask, Direction facing, int choice) {
        // A covered variant needs both covered_by groups and the UP bit set in the world mask.
        boolean covered = covers(entry) && (worldMask & ConnectMask.UP) != 0;
        // HORIZONTAL_COUNT-1 is 15, which keeps only the four horizontal bits.
        int joins = worldMask & (ConnectMask.HORIZONTAL_COUNT - 1);

        List<Piece> pieces = pieces(entry);

        // A negative or too-large choice falls back to automatic selection.
        boolean manual = choice > 0 && choice <= pieces.size();
        Piece piece = manual ? pieces.get(choice - 1) : find(pieces, shapeOf(joins), 0);
        // Only automatic selection can reach here, when no alt-0 piece exists for the shape; for
        // NONE this also requires no alt-0 straight.
        if (piece == null) {
            return null;
        }

        // A corner authored as the end piece renders as an end along the facing's axis.
        if (!manual && CORNER.equals(piece.shape) && cornerIsEnd(pieces)) {
            // Keeps only the arm along the facing axis. Example: joins N+E with a north facing
            // become NORTH alone; cornerIsEnd ensures the END lookup below finds a piece.
            joins = cornerArm(joins, facing);
            piece = find(pieces, END, 0);
        }

        // Also runs after the corner swap above, so a corner drawn as an end can become END_FAR.
        if (!manual && END.equals(piece.shape)) {
            piece = farEnd(pieces, piece, joins, facing);
        }

        String model = piece.model;
        int turn = piece.turn;

        // The covered twin replaces the model and turn, but the rotation is still fitted with the
        // original piece's shape.
        if (covered) {
            String[] c = coveredOf(entry, piece);
            model = c[0];
            turn = Integer.parseInt(c[1]);
        }

        // Example: fit 3 plus turn 2 gives floorMod(5,4)=1.
        int steps = Math.floorMod(fit(piece.shape, joins, facing) + turn, 4);
        // After a NONE fallback the code is the straight piece's index.
        return new Pick(model, steps, pieces.indexOf(piece) | (covered ? COVERED_CODE : 0));
    }

    /**
     * Swaps an end for the {@link #END_FAR} piece when the end's rotation is opposite the
     * straight piece's rotation on the same run.
     */
    private static Piece farEnd(List<Piece> pieces, Piece end, int mask, Direction facing) {
        Piece far = find(pieces, END_FAR, 0);
        Piece straight = find(pieces, STRAIGHT, 0);
        if (far == null || straight == null) {
            return end;
        }

        // Adds the opposite side: EAST (2) becomes EAST|WEST (10), so the straight is fitted along
        // the same run.
        int run = mask | ConnectMask.rotate(mask, 2);
        int endSteps = fit(END, mask, facing) + end.turn;
        int runSteps = fit(STRAIGHT, run, facing) + straight.turn;
        // Example with zero turns and a north facing: an EAST end fits at 0 and the run at 0, so
        // the end stays; a WEST end fits at 2, the difference is 2, and END_FAR is used.
        return Math.floorMod(endSteps - runSteps, 4) == 2 ? far : end;
    }

    /** True when the corner piece uses the same model and turn as the end piece. */
    public static boolean cornerIsEnd(@Nullable JsonContainer.Entry entry) {
        return has(entry) && cornerIsEnd(pieces(entry));
    }

    private static boolean cornerIsEnd(List<Piece> pieces) {
        Piece corner = find(pieces, CORNER, 0);
        Piece end = find(pieces, END, 0);
        // Both the model id and the turn must match.
        return corner != null && end != null && corner.model.equals(end.model) && corner.turn == end.turn;
    }

    /** True when the horizontal joins form a corner. */
    public static boolean isCorner(int mask) {
        return CORNER.equals(shapeOf(mask & (ConnectMask.HORIZONTAL_COUNT - 1)));
    }

    /** The horizontal joins along the facing's axis. */
    public static int cornerArm(int mask, Direction facing) {
        // A north or south facing (Z axis) keeps N+S (5); any other facing, including up and down,
        // keeps E+W (10).
        int axis = facing.getAxis() == Direction.Axis.Z ? ConnectMask.NORTH + ConnectMask.SOUTH
                : ConnectMask.EAST + ConnectMask.WEST;
        return mask & axis & (ConnectMask.HORIZONTAL_COUNT - 1);
    }

    public static @Nullable Pick pick(JsonContainer.Entry entry, int worldMask, Direction facing) {
        return pick(entry, worldMask, facing, 0);
    }

    /** The model behind a piece code, or null when the code names no piece. */
    @Nullable
    public static String modelOfCode(JsonContainer.Entry entry, int code) {
        List<Piece> pieces = pieces(entry);
        // The index is the low five bits, so the covered bit does not change which piece is read.
        int index = code & 31;
        if (index >= pieces.size()) {
            return null;
        }

        Piece piece = pieces.get(index);
        // The covered bit is honored only while the entry still declares covered_by groups;
        // otherwise the plain model is returned.
        return (code & COVERED_CODE) != 0 && covers(entry) ? coveredOf(entry, piece)[0] : piece.model;
    }

    /** Every piece code: the pieces, plus their covered codes when the entry covers. */
    public static Set<Integer> codes(JsonContainer.Entry entry) {
        Set<Integer> out = new LinkedHashSet<>();
        int n = pieces(entry).size();

        for (int i = 0; i < n; i++) {
            out.add(i);

            if (covers(entry)) {
                // Codes are added in pairs, giving 0, 32, 1, 33 and so on.
                out.add(i | COVERED_CODE);
            }
        }

        return out;
    }

    /** Every authored model id in both tables. */
    public static Set<String> models(JsonContainer.Entry entry) {
        Set<String> out = new LinkedHashSet<>();

        // Reads every key in both tables, including keys outside ORDER and pieces past the cap; a
        // null table is skipped.
        for (Map<String, JsonElement> table : Arrays.asList(entry.connect_models, entry.connect_models_covered)) {
            if (table == null) {
                continue;
            }

            for (String shape : table.keySet()) {
                for (JsonElement e : listed(table, shape)) {
                    String m = modelOf(e);
                    if (m != null) {
                        out.add(m);
                    }
                }
            }
        }

        return out;
    }

    /** The horizontal facing for a steps value, in {@code north, east, south, west} order. */
    public static Direction facingOf(int steps) {
        // Wraps any int, so -1 gives WEST; for horizontal facings it is the inverse of
        // ConnectMask.facingSteps.
        return HORIZONTAL[Math.floorMod(steps, 4)];
    }
}
