/*
 * Works out, once per model, which element faces the bakers can leave out and which faces they
 * must move apart. masks finds the faces that lie flat against another element: a face is hidden
 * when a closed, opaque box of the model presses its opposite face onto the same plane and covers
 * it, so the face can only be seen from inside that box. pushes finds faces that share a plane and
 * a facing with another element's face and would fight for the same pixels; all but the broadest
 * of them move outward by a small step each. animatedGroups and moves tell the elements that some
 * animation turns or shifts: those never hide or are hidden, since they leave their place.
 * Results are kept per model (weakly), masks also per sprite, part key and transparency.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.mixin.client.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/**
 * Hidden-face masks, z-fighting pushes and the moving elements of a Blockbench model.
 *
 * <p>Only boxes that sit still and are not turned take part: an element with a rotation of its own
 * or under a turned group, an inside-out wall, or an element under an animated group is left as it
 * is. Positions are in model pixels, inflate included, as the bakery builds the box.
 */
public final class BBHiddenFaces {
    private BBHiddenFaces() {
    }

    /** Two planes or edges closer than this, in pixels, count as the same. */
    private static final float EPSILON = 0.001F;

    /**
     * How far each further face of a stack sharing one plane moves out, in pixels: 1/50 of a pixel,
     * about 0.0012 of a block, enough for the depth buffer at any distance a block is drawn.
     */
    private static final float PUSH_STEP = 0.02F;

    /** Alpha a texel needs to count as solid under the cut out test (ALPHA_CUTOUT 0.1). */
    private static final int CUTOUT_ALPHA = 26;
    /** Alpha a texel needs to count as solid when blended (the glass test's upper bound + 1). */
    private static final int BLENDED_ALPHA = 240;

    /** Per model: per sprite, part key and transparency, the hidden faces of each element. */
    private static final Map<BBModel, Map<String, Map<BBModelParts.Element, Integer>>> MASKS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<BBModel, Map<BBModelParts.Element, float[]>> PUSHES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<BBModel, Set<UUID>> ANIMATED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The bit of a face direction in a mask: 1 down, 2 up, 4 north, 8 south, 16 west, 32 east. */
    public static int bit(Direction direction) {
        return 1 << direction.get3DDataValue();
    }

    /**
     * The faces of each element that another element covers, as {@link #bit} masks; elements
     * without a hidden face are absent. {@code sprite} is the model's texture and {@code parts},
     * when not null, the texture of each face; {@code key} tells apart entries that texture the
     * same model differently, and {@code transparency} picks the blended alpha test over the cut
     * out one. Empty without a model or sprite.
     */
    public static Map<BBModelParts.Element, Integer> masks(@Nullable BBModel model, @Nullable TextureAtlasSprite sprite,
            MaterialParts.@Nullable FaceSprites parts, String key, boolean transparency) {
        if (model == null || model.elements == null || sprite == null) {
            return Map.of();
        }
        // The sprite contents, not just their name, so a reload that repaints a texture measures
        // it again.
        String cacheKey = System.identityHashCode(sprite.contents()) + "|" + sprite.contents().name()
                + "|" + key + "|" + transparency;
        Map<String, Map<BBModelParts.Element, Integer>> perModel;
        synchronized (MASKS) {
            perModel = MASKS.computeIfAbsent(model, m -> new HashMap<>());
        }
        synchronized (perModel) {
            Map<BBModelParts.Element, Integer> cached = perModel.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        Map<BBModelParts.Element, Integer> computed = compute(model, sprite, parts, transparency);
        synchronized (perModel) {
            perModel.putIfAbsent(cacheKey, computed);
            return perModel.get(cacheKey);
        }
    }

    /**
     * For every element with faces that would fight for the same pixels, how far each of its sides
     * moves out, in pixels, indexed by {@link Direction#get3DDataValue()}. Faces sharing a plane and
     * a facing and overlapping with an area are stacked: the broadest stays, the next moves out one
     * step, the next two, so a small detail laid on a face is drawn in front of it. Two elements
     * whose connect rules never show them together do not fight.
     */
    public static Map<BBModelParts.Element, float[]> pushes(@Nullable BBModel model) {
        if (model == null || model.elements == null) {
            return Map.of();
        }
        synchronized (PUSHES) {
            Map<BBModelParts.Element, float[]> cached = PUSHES.get(model);
            if (cached != null) {
                return cached;
            }
        }
        Map<BBModelParts.Element, float[]> computed = computePushes(model);
        synchronized (PUSHES) {
            PUSHES.putIfAbsent(model, computed);
            return PUSHES.get(model);
        }
    }

    /**
     * The groups (and elements) that some animation of the model moves: a keyframe that turns,
     * shifts or scales away from the rest pose, or that a Molang expression drives.
     */
    public static Set<UUID> animatedGroups(@Nullable BBModel model) {
        if (model == null || model.animations == null) {
            return Set.of();
        }
        synchronized (ANIMATED) {
            Set<UUID> cached = ANIMATED.get(model);
            if (cached != null) {
                return cached;
            }
            Set<UUID> moved = new HashSet<>();
            for (BBModelParts.Animation animation : model.animations) {
                if (animation == null || animation.animators == null) continue;
                for (Map.Entry<UUID, BBModelParts.Animator> entry : animation.animators.entrySet()) {
                    if (entry.getKey() != null && moves(entry.getValue())) {
                        moved.add(entry.getKey());
                    }
                }
            }
            Set<UUID> result = Set.copyOf(moved);
            ANIMATED.put(model, result);
            return result;
        }
    }

    /** Whether the element, or a group it sits in at any depth, is among the animated ones. */
    public static boolean moves(BBModelParts.Element element, Set<UUID> animated) {
        if (animated.isEmpty()) {
            return false;
        }
        if (element.uuid != null && animated.contains(element.uuid)) {
            return true;
        }
        for (BBModelParts.OutlinerGroup group = element.parent; group != null; group = group.parent) {
            if (group.uuid != null && animated.contains(group.uuid)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ animation

    private static boolean moves(BBModelParts.@Nullable Animator animator) {
        if (animator == null || animator.keyframes == null) {
            return false;
        }
        for (BBModelParts.Keyframe keyframe : animator.keyframes) {
            // Sound and particle keyframes carry no channel and move nothing.
            if (keyframe == null || keyframe.channel == null || keyframe.data_points == null) continue;
            float rest = keyframe.channel == BBModelParts.Channel.SCALE ? 1F : 0F;
            for (BBModelParts.DataPoint point : keyframe.data_points) {
                if (point == null) continue;
                if (point.dynamic() || Math.abs(point.x - rest) > EPSILON || Math.abs(point.y - rest) > EPSILON
                        || Math.abs(point.z - rest) > EPSILON) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ boxes

    /** An element taking part, with its box bounds {min x, y, z, max x, y, z} in pixels. */
    private record Box(BBModelParts.Element element, float[] bounds) {
        /** The plane a side lies on. */
        float plane(Direction side) {
            int axis = side.getAxis().ordinal();
            return side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? bounds[axis + 3] : bounds[axis];
        }

        /** The side's extent on the two other axes: {min a, min b, max a, max b}. */
        float[] rect(Direction side) {
            int axis = side.getAxis().ordinal();
            int a = axis == 0 ? 1 : 0;
            int b = axis == 2 ? 1 : 2;
            return new float[] {bounds[a], bounds[b], bounds[a + 3], bounds[b + 3]};
        }

        /** Whether the side has a face that is drawn. */
        BBModelParts.@Nullable Face face(Direction side) {
            BBModelParts.Face face = element.faces.get(side);
            return face != null && face.texture >= 0 && face.uv != null ? face : null;
        }
    }

    /** The still, unturned boxes of the model, in model order. */
    private static List<Box> boxes(BBModel model) {
        Set<UUID> animated = animatedGroups(model);
        List<Box> boxes = new ArrayList<>();
        for (BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof BBModelParts.Element element) || element.faces == null
                    || element.from == null || element.to == null || element.insideOut
                    || turned(element) || moves(element, animated)) {
                continue;
            }
            float grow = element.inflate / 2F;
            boxes.add(new Box(element, new float[] {
                    Math.min(element.from.x, element.to.x) - grow,
                    Math.min(element.from.y, element.to.y) - grow,
                    Math.min(element.from.z, element.to.z) - grow,
                    Math.max(element.from.x, element.to.x) + grow,
                    Math.max(element.from.y, element.to.y) + grow,
                    Math.max(element.from.z, element.to.z) + grow}));
        }
        return boxes;
    }

    /** Whether the element or any group around it is rotated. */
    private static boolean turned(BBModelParts.Element element) {
        if (element.rotation != null && (element.rotation.x != 0 || element.rotation.y != 0 || element.rotation.z != 0)) {
            return true;
        }
        for (BBModelParts.OutlinerGroup group = element.parent; group != null; group = group.parent) {
            if (group.rotation != null && (group.rotation.x != 0 || group.rotation.y != 0 || group.rotation.z != 0)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every side of the box has a drawn face, so nothing shows through it. */
    private static boolean closed(Box box) {
        for (Direction side : Direction.values()) {
            if (box.face(side) == null) return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ masks

    private static Map<BBModelParts.Element, Integer> compute(BBModel model, TextureAtlasSprite sprite,
            MaterialParts.@Nullable FaceSprites parts, boolean transparency) {
        List<Box> boxes = boxes(model);
        boolean conditional = BBConnectCondition.isConditional(model);
        int alpha = transparency ? BLENDED_ALPHA : CUTOUT_ALPHA;
        Map<BBModelParts.Element, Integer> hidden = new IdentityHashMap<>();
        // Whether each box's faces are opaque, measured once per face.
        Map<BBModelParts.Face, Boolean> opaque = new IdentityHashMap<>();
        for (Box box : boxes) {
            int mask = 0;
            for (Direction side : Direction.values()) {
                if (box.face(side) == null) continue;
                float plane = box.plane(side);
                float[] rect = box.rect(side);
                for (Box cover : boxes) {
                    if (cover == box || !closed(cover)) continue;
                    // The cover's opposite side lies on the same plane and the cover reaches out
                    // over this side, so the face looks into the cover.
                    Direction back = side.getOpposite();
                    if (Math.abs(cover.plane(back) - plane) > EPSILON || thin(cover, side)) continue;
                    if (!contains(cover.rect(back), rect)) continue;
                    // The cover must show wherever this face shows.
                    if (conditional && !impliedBy(cover.element, box.element)) continue;
                    BBModelParts.Face face = cover.face(back);
                    TextureAtlasSprite coverSprite = parts != null ? parts.get(cover.element, face) : sprite;
                    if (opaque.computeIfAbsent(face, f -> solid(coverSprite, f.uv, model.resolution, alpha))) {
                        mask |= bit(side);
                        break;
                    }
                }
            }
            if (mask != 0) hidden.put(box.element, mask);
        }
        return Collections.unmodifiableMap(hidden);
    }

    /** Whether the box has no depth along the side's axis, a flat plane that covers nothing. */
    private static boolean thin(Box box, Direction side) {
        int axis = side.getAxis().ordinal();
        return box.bounds[axis + 3] - box.bounds[axis] <= EPSILON;
    }

    /** Whether the outer rect holds the inner one, both {min a, min b, max a, max b}. */
    private static boolean contains(float[] outer, float[] inner) {
        return outer[0] <= inner[0] + EPSILON && outer[1] <= inner[1] + EPSILON
                && outer[2] >= inner[2] - EPSILON && outer[3] >= inner[3] - EPSILON;
    }

    /**
     * Whether {@code cover} is shown under every connect mask that shows {@code covered}: its
     * rules, with its groups', ask nothing that the covered element's rules do not ask too.
     */
    private static boolean impliedBy(BBModelParts.Element cover, BBModelParts.Element covered) {
        int[] c = rules(cover);
        int[] e = rules(covered);
        return (c[0] & ~e[0]) == 0 && (c[1] & ~e[1]) == 0;
    }

    /** The sides an element's name and its groups' names require and forbid, OR-ed together. */
    private static int[] rules(BBModelParts.Element element) {
        int required = 0;
        int forbidden = 0;
        BBConnectCondition own = BBConnectCondition.parse(element.name);
        if (own != null) {
            required |= own.required;
            forbidden |= own.forbidden;
        }
        for (BBModelParts.OutlinerGroup group = element.parent; group != null; group = group.parent) {
            BBConnectCondition condition = BBConnectCondition.parse(group.name);
            if (condition != null) {
                required |= condition.required;
                forbidden |= condition.forbidden;
            }
        }
        return new int[] {required, forbidden};
    }

    /**
     * Whether every texel the face's UV rect samples, in every animation frame, has at least the
     * given alpha. False when the sprite's image cannot be read.
     */
    private static boolean solid(@Nullable TextureAtlasSprite sprite, BBModelParts.UVCoordinate uv,
            BBModelParts.@Nullable Resolution resolution, int alpha) {
        if (sprite == null) return false;
        SpriteContents contents = sprite.contents();
        NativeImage image;
        try {
            image = ((SpriteContentsAccessor) contents).decocraft$originalImage();
        } catch (RuntimeException unreadable) {
            return false;
        }
        if (image == null) return false;
        int width = contents.width();
        int height = contents.height();
        float scaleU = resolution != null && resolution.width > 0 ? (float) width / resolution.width : 1F;
        float scaleV = resolution != null && resolution.height > 0 ? (float) height / resolution.height : 1F;
        int x0 = Math.max(0, (int) Math.floor(Math.min(uv.u0, uv.u1) * scaleU + 0.001F));
        int x1 = Math.min(width - 1, (int) Math.ceil(Math.max(uv.u0, uv.u1) * scaleU - 0.001F) - 1);
        int y0 = Math.max(0, (int) Math.floor(Math.min(uv.v0, uv.v1) * scaleV + 0.001F));
        int y1 = Math.min(height - 1, (int) Math.ceil(Math.max(uv.v0, uv.v1) * scaleV - 0.001F) - 1);
        if (x1 < x0 || y1 < y0) return false;
        try {
            // Frames are laid out in rows of columns over the original image, as the atlas cuts them.
            int cols = Math.max(1, image.getWidth() / width);
            int frames = cols * Math.max(1, image.getHeight() / height);
            for (int f = 0; f < frames; f++) {
                int ox = (f % cols) * width;
                int oy = (f / cols) * height;
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        if ((image.getPixel(ox + x, oy + y) >>> 24) < alpha) return false;
                    }
                }
            }
            return true;
        } catch (IllegalStateException closed) {
            // The image was freed after stitching: nothing is known, so nothing is hidden.
            return false;
        }
    }

    // ------------------------------------------------------------------ pushes

    private static Map<BBModelParts.Element, float[]> computePushes(BBModel model) {
        List<Box> boxes = boxes(model);
        boolean conditional = BBConnectCondition.isConditional(model);
        Map<BBModelParts.Element, float[]> pushes = new IdentityHashMap<>();
        for (Direction side : Direction.values()) {
            // Faces on this side grouped by plane; a face joins the first group on its plane.
            List<List<Box>> stacks = new ArrayList<>();
            List<Float> planes = new ArrayList<>();
            for (Box box : boxes) {
                if (box.face(side) == null) continue;
                float plane = box.plane(side);
                int at = -1;
                for (int i = 0; i < planes.size(); i++) {
                    if (Math.abs(planes.get(i) - plane) <= EPSILON) {
                        at = i;
                        break;
                    }
                }
                if (at < 0) {
                    planes.add(plane);
                    stacks.add(new ArrayList<>());
                    at = planes.size() - 1;
                }
                stacks.get(at).add(box);
            }
            for (List<Box> stack : stacks) {
                if (stack.size() < 2) continue;
                // Broadest first; equal areas keep model order.
                stack.sort((a, b) -> Float.compare(area(b.rect(side)), area(a.rect(side))));
                // Each face sits one step over the highest face below it that it overlaps.
                int[] level = new int[stack.size()];
                for (int i = 1; i < stack.size(); i++) {
                    Box upper = stack.get(i);
                    for (int j = 0; j < i; j++) {
                        Box lower = stack.get(j);
                        if (overlaps(lower.rect(side), upper.rect(side))
                                && !(conditional && BBConnectCondition.exclusive(lower.element, upper.element))) {
                            level[i] = Math.max(level[i], level[j] + 1);
                        }
                    }
                    if (level[i] > 0) {
                        pushes.computeIfAbsent(upper.element, e -> new float[6])[side.get3DDataValue()] = level[i] * PUSH_STEP;
                    }
                }
            }
        }
        return Collections.unmodifiableMap(pushes);
    }

    private static float area(float[] rect) {
        return (rect[2] - rect[0]) * (rect[3] - rect[1]);
    }

    /** Whether two rects share an area, not just an edge. */
    private static boolean overlaps(float[] a, float[] b) {
        return Math.min(a[2], b[2]) - Math.max(a[0], b[0]) > EPSILON
                && Math.min(a[3], b[3]) - Math.max(a[1], b[1]) > EPSILON;
    }
}
