/*
 * Plain data classes for a Blockbench project: textures, an outliner tree of groups, locators and
 * cube references, cube elements with per-direction faces, and animations made of animators,
 * keyframes and data points. Public non-transient fields are filled from JSON keys of the same
 * name, while enums, data points, outliner nodes, UVs and face textures go through custom
 * adapters. Transient fields are filled by other code after parsing: parent links, Molang
 * expressions, sound and particle arrays and the baked turn. Dynamic data points are changed in
 * place, so update must run before x, y and z are read for a frame.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanvorio.decocraft.common.rig.Expr;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

// Data model for a BBModel project, populated by Gson (field names mirror the Blockbench JSON keys).
public class BBModelParts {

    public static class Meta {
        public String format_version;
        public int creation_time;
        public String model_format;
        public boolean box_uv;
    }

    public static class Resolution {
        public int width;
        public int height;
    }

    /**
     * Interpolation is read through BBModelLoader's adapter rather than Gson's default mapping by
     * constant name, and Channel and MarkerColor below follow the same pattern.
     */
    @JsonAdapter(BBModelLoader.EnumInterpolationAdapter.class)
    public enum Interpolation {
        LINEAR,
        CATMULLROM,
        BEZIER,
        STEP
    }

    @JsonAdapter(BBModelLoader.EnumChannelAdapter.class)
    public enum Channel {
        ROTATION,
        POSITION,
        SCALE
    }

    public static class DisplaySlot {
        public float[] rotation;
        public float[] translation;
        public float[] scale;
    }


    public static class Animation {
        public String uuid;
        /**
         * Animation name
         */
        public String name;
        /**
         * Looping mode: once, hold, loop
         */
        public String loop;
        /**
         * Override values from other animations
         */
        public boolean override;
        /**
         * Length of animation in seconds
         */
        public float length;
        /**
         * Animation snapping value
         */
        public int snapping;
        public boolean selected;
        public boolean saved;
        public String path;
        public String anim_time_update;
        public String blend_weight;
        public String start_delay;
        public String loop_delay;
        /**
         * All elements and groups that are animated separated by their UUID
         */
        public Map<UUID, Animator> animators = new HashMap<>();
        /**
         * Data points driven by Molang expressions, which must be evaluated per frame.
         */
        public transient List<DataPoint> dynamic;

        /** Sound keyframes as parallel arrays. */
        public transient float[] soundTimes;
        /**
         * soundNames[i] is the sound for soundTimes[i], so both arrays must have the same length.
         */
        public transient String[] soundNames;
        /** Particle keyframes as parallel arrays. */
        public transient float[] particleTimes;
        /**
         * particleNames and particleLocators share the index of particleTimes, and entry i of each
         * array describes one particle keyframe.
         */
        public transient String[] particleNames;
        public transient String[] particleLocators;
    }


    /**
     * Each keyframe carries its own channel, so a single list can mix rotation, position and scale
     * keys.
     */
    public static class Animator {
        public String name;
        public String type;
        public List<Keyframe> keyframes;
    }


    /**
     * time starts at -1, so a keyframe whose time was never set reads as negative.
     */
    public static class Keyframe {
        public Channel channel;
        public String uuid;
        /**
         * Time of keyframe in seconds
         */
        public float time = -1;
        /**
         * Color index of keyframe
         */
        public int color;
        /**
         * Interpolation mode of this keyframe
         */
        public Interpolation interpolation;
        /**
         * Whether the bezier controls is linked
         */
        public boolean bezier_linked;

        public List<Float> bezier_left_time;
        public List<Float> bezier_left_value;

        public List<Float> bezier_right_time;
        public List<Float> bezier_right_value;

        /** Keyframe actual data points */
        public List<DataPoint> data_points;

        /** Particle effect id of this keyframe; {@code null} otherwise. */
        public transient String effect;
        /** Particle anchor locator name, or {@code null}. */
        public transient String locator;
        /**
         * Set together with effect and locator for particle keyframes; Gson skips transient
         * fields, so this is false after parsing until other code sets it.
         */
        public transient boolean particle;
    }


    /**
     * Helper method to get the arriving value for a keyframe
     */
    public static DataPoint arriving(Keyframe k) {
        // Requires a non-null, non-empty data_points list, otherwise get throws; with points [a,
        // b] the keyframe arrives at a.
        return k.data_points.get(0);
    }

    /**
     * Helper method to get the leaving value for a keyframe
     */
    public static DataPoint leaving(Keyframe k) {
        // Last point of the list, so with a single point this is the same object that arriving
        // returns.
        return k.data_points.get(k.data_points.size() - 1);
    }


    /**
     * A keyframe data point
     */
    @JsonAdapter(BBModelLoader.DataPointAdapter.class)
    public static class DataPoint {
        /**
         * These hold literal JSON values for static axes, and the latest result of update for axes
         * driven by an expression.
         */
        public float x, y, z;

        /** Per-axis Molang expressions; {@code null} for axes stored as a literal number. */
        public transient Expr ex, ey, ez;
        /** Per-axis multiplier applied to the evaluated expression. */
        public transient float sx = 1, sy = 1, sz = 1;

        /** True if any axis is driven by a Molang expression. */
        public boolean dynamic() {
            return ex != null || ey != null || ez != null;
        }

        /** Re-evaluates the dynamic axes against {@code vars}; static axes keep their value. */
        public void update(Expr.Vars vars) {
            // Each axis is recomputed independently: for example, ex evaluating to 2 with sx = -1
            // stores x = -2, while an axis with a null expression keeps its stored value.
            if (ex != null) x = sx * ex.eval(vars);
            if (ey != null) y = sy * ey.eval(vars);
            if (ez != null) z = sz * ez.eval(vars);
        }
    }


    @JsonAdapter(BBModelLoader.MarkerColorAdapter.class)
    public enum MarkerColor {
        LightBlue,
        Yellow,
        Orange,
        Red,
        Purple,
        Blue,
        Green,
        Lime,
        Pink,
        Silver
    }

    public static class Texture {
        /**
         * The absolute path to the source file of the texture
         */
        public String path;
        /**
         * The texture name
         */
        public String name;
        /**
         * The texture folder path
         */
        public String folder;
        /**
         * The texture namespace
         */
        public String namespace;

        /** Texture id. */
        public String id;

        /** Particle texture flag. */
        public boolean particle;

        /** Editor render mode, e.g. {@code normal}. */
        public String render_mode;

        /** Visibility in the editor. */
        public boolean visible;

        /** Texture mode, e.g. {@code bitmap}. */
        public String mode;

        /** Whether the texture is saved in the project. */
        public boolean saved;

        /** Texture UUID. */
        public UUID uuid;

        /** Blockbench relative path from the project root. */
        public String relative_path;

        /** UV width override. */
        public float uv_width;

        /** UV height override. */
        public float uv_height;

        /** Texture source; not read from JSON. */
        public transient String source;
    }

    public static class ParticleAnchor {
        public String name;
        public Vector3 origin;
        public UUID uuid;
        public String particleEffect;

        public ParticleAnchor(String name, Vector3 origin, UUID uuid) {
            this.name = name;
            this.uuid = uuid;
            this.origin = origin;
            // The effect defaults to the anchor's name and can be reassigned afterwards.
            this.particleEffect = name;
        }
    }

    public static class ElementBase {
        public UUID uuid;
        public String name;
        /**
         * An empty type makes toString report the element as an outliner entry; Locator sets
         * "locator" instead.
         */
        public String type = "";
        /**
         * origin and rotation start as zero vectors, so an element whose JSON omits them has no
         * offset and no turn rather than null.
         */
        public Vector3 origin = new Vector3(0, 0, 0);
        public Vector3 rotation = new Vector3(0, 0, 0);
        public BBModelParts.MarkerColor color;
        public int autouv;
        /**
         * Shading is on unless the JSON sets it to false.
         */
        public boolean shade = true;
        public boolean locked;
        public boolean visibility;
        public boolean export;
        /**
         * Link to the enclosing group. It is transient, so Gson neither reads nor writes it, and
         * BBNodes walks it upward to apply every ancestor's rotation.
         */
        public transient OutlinerGroup parent;

        @Override
        public String toString() {
            return "<BBModel - " + (type.isEmpty() ? "outliner" : type) + ": " + name + ">";
        }
    }

    public static class Element extends BBModelParts.ElementBase {
        /** Cached baked rotation. */
        public transient volatile float[] bakedTurn;
        public boolean rescale;
        public Vector3 from;
        public Vector3 to;
        /** Alternative to "from" - offset origin */
        public Vector3 position;
        public BBModelParts.UVOffset uv_offset;
        /**
         * One face per block direction; a direction absent from the map has no face entry.
         */
        public Map<Direction, BBModelParts.Face> faces;
        public float inflate;
        public boolean mirror_uv;

        /** True when the visible surface is the inside wall of an inverted box. */
        public transient boolean insideOut;

        /** Inset for inside-out walls: 1/64. */
        public static final float INSIDE_WALL_INSET = 0.015625F;

        /** On an inside-out wall, moves each per-axis bound in {@code [minX,minY,minZ,maxX,maxY,maxZ]}
         *  inward by 1/1024, capped at a quarter of the element's size on that axis so the two bounds
         *  never cross. A no-op for a normal outward box. */
        public void insetInsideWall(float[] planes) {
            // Only inside-out walls are inset; otherwise planes is left untouched.
            if (!insideOut) return;
            final float v = 0.0009765625F;
            // Axis a pairs the minimum at planes[a] with the maximum at planes[a + 3], so planes
            // needs at least six entries.
            for (int a = 0; a < 3; a++) {
                float lo = planes[a];
                float hi = planes[a + 3];
                // Cap the inset at a quarter of the thickness so both bounds along this axis never cross.
                float step = Math.min(v, Math.abs(hi - lo) / 4f);
                // Example: lo = 0 and hi = 0.002 give a quarter-thickness of 0.0005, smaller than
                // 1/1024, so the bounds become 0.0005 and 0.0015. Reversed bounds lo = 4 and hi =
                // 0 move to 4 - 1/1024 and 1/1024, still toward each other.
                if (lo <= hi) { planes[a] = lo + step;      planes[a + 3] = hi - step; }
                else          { planes[a] = lo - step;      planes[a + 3] = hi + step; } // reversed bounds
            }
        }

        /** For a normal box, whether an odd number of axes have {@code to} below {@code from}.
         *  False for an inside-out wall or when the bounds are missing. */
        public boolean turnedOutward() {
            // Missing bounds return false rather than throwing.
            if (insideOut || from == null || to == null) return false;
            boolean v = to.x < from.x;
            boolean h = to.y < from.y;
            boolean d = to.z < from.z;
            // The XOR is true for one or three reversed axes and false for none or two, since two
            // mirrorings cancel. For example, to.x < from.x alone gives true, and adding to.y <
            // from.y gives false.
            return (v ^ h ^ d);
        }
    }

    public static class OutlinerGroup extends ElementBase implements BBModelParts.OutlinerNode {
        public String bedrock_binding;
        public boolean isOpen = true;
        /**
         * Children may be nested groups, locators or cube references; the data for a cube
         * reference lives in the model's element list and is found by UUID.
         */
        public List<BBModelParts.OutlinerNode> children;

        @Override
        public String toString() {
            return "<OutlinerGroup - " + name + ">";
        }
    }

    /**
     * Locator: a named 3D anchor declared on the outliner tree.
     */
    public static class Locator extends BBModelParts.ElementBase implements BBModelParts.OutlinerNode {
        /** Anchor position. */
        public Vector3 position;
        /** When set, this locator ignores its parent's inherited scale. */
        public boolean ignore_inherited_scale;

        /**
         * Setting type here keeps type-based checks in line with the class, since ElementBase
         * defaults it to an empty string.
         */
        public Locator() {
            this.type = "locator";
        }

        @Override
        public String toString() {
            return "<Locator - " + name + " at " + position + ">";
        }
    }

    /**
     * Reference item inside the outliner array. Just a UUID — the actual data
     * lives in the model's element list.
     */
    public static class OutlinerCube implements BBModelParts.OutlinerNode {
        /**
         * Resolved through the model's uuidMap; BBNodes skips a reference whose UUID has no entry
         * there.
         */
        public UUID uuid;

        @Override
        public String toString() {
            return "<OutlinerCube - " + uuid + ">";
        }
    }

    /**
     * A marker type only: the adapter decides which concrete class (group, locator or cube
     * reference) each outliner entry becomes.
     */
    @JsonAdapter(BBModelLoader.OutlinerNodeAdapter.class)
    public interface OutlinerNode {
    }

    @JsonAdapter(BBModelLoader.UVCoordinateAdapter.class)
    public static class UVCoordinate {
        public float u0, v0, u1, v1;
    }

    @JsonAdapter(BBModelLoader.UVOffsetAdapter.class)
    public static class UVOffset {
        public int u_offset;
        public int v_offset;
    }

    @JsonAdapter(BBModelLoader.VisibleBoundsAdapter.class)
    public static class VisibleBounds {
        public float x, y, z;
    }

    /**
     * Texture index of a face without a texture.
     */
    public static final int
            NO_TEXTURE = -1;

    /**
     * A face with no texture stores NO_TEXTURE (-1) in texture rather than null.
     */
    public static class Face {
        /**
         * UV coordinate of the face
         */
        public UVCoordinate uv;
        /**
         * Texture assigned to this face
         */
        @JsonAdapter(value = BBModelParts.NullTexture.class, nullSafe = false)
        public int texture;
    }

    /**
     * Reads a face texture that may be null, a number or a numeric string; null becomes {@link #NO_TEXTURE}.
     */
    static final class NullTexture extends TypeAdapter<Integer> {
        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // Any negative index, NO_TEXTURE included, is written as JSON null, so a write
            // followed by a read turns every negative index into -1.
            if (value == null || value < 0) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public Integer read(JsonReader in) throws IOException {
            // nullSafe = false passes JSON null to this adapter, and nextNull consumes the token
            // so the reader moves on to the next value.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return NO_TEXTURE;
            } else if (in.peek() == JsonToken.STRING) {
                // A quoted number such as " 3 " is trimmed and parsed to 3.
                return parse(in.nextString());
            } else {
                // Any other token goes through nextInt, which fails for values that are not
                // integers.
                return in.nextInt();
            }
        }

        private static int parse(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // A non-numeric string such as "abc" gives texture 0, not NO_TEXTURE.
                return 0;
            }
        }
    }
}
