/*
 * Plain data classes that Gson fills from a Blockbench .bbmodel JSON document, with field names
 * matching the JSON keys, so renaming a field stops it from being filled. The @JsonAdapter
 * annotations send some types through BBModelLoader adapters instead of field-by-field mapping.
 * Element and OutlinerGroup share ElementBase. OutlinerGroup.children mixes groups and
 * OutlinerCube references through OutlinerNode, which builds the outliner tree. BlockbenchBakery
 * reads Element geometry, faces and the parent chain to build quads.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.annotations.JsonAdapter;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Direction;

@SuppressWarnings("unused")
public class BBModelParts {
	public static class Meta {
		public String format_version;
		public int creation_time;
		public String model_format;
		public boolean box_uv;
	}

	@JsonAdapter(BBModelLoader.MarkerColorAdapter.class)
	public enum MarkerColor {
		LightBlue, Yellow, Orange, Red, Purple, Blue, Green, Lime, Pink, Silver
	}

	public static class Resolution {
		public int width;
		public int height;
	}

	public static class ElementBase {
		public String uuid;
		public String name;
		/**
		 * Empty rather than null, so toString and the locator check in BlockbenchModel can compare
		 * it without a null test; it stays empty when the JSON has no type key.
		 */
		public String type = "";
		/**
		 * Zero defaults let the bakery read origin and every rotation axis even when the JSON
		 * omits them; a zero axis is skipped there.
		 */
		public Vector3 origin = new Vector3(0, 0, 0);
		public Vector3 rotation = new Vector3(0, 0, 0);
		public MarkerColor color;
		public int autouv;
		/**
		 * Passed straight into BakedQuad as its shade flag.
		 */
		public boolean shade = true;
		public boolean export;
		public boolean locked;
		public boolean visibility;
		/**
		 * Transient, so Gson never sets it; while it is null the bakery applies only the element's
		 * own rotation and none from enclosing groups.
		 */
		public transient OutlinerGroup parent;

		@Override
		public String toString() {
			return "<BBModel - " + (type.isEmpty() ? "outliner" : type) + ": " + name + ">";
		}
	}

	@JsonAdapter(BBModelLoader.UVCoordinateAdapter.class)
	public static class UVCoordinate {
		public float u0, v0, u1, v1;
	}

	@JsonAdapter(BBModelLoader.UVOffsetAdapter.class)
	public static class UVOffset {
		public float u_offset, v_offset;
	}

	@JsonAdapter(BBModelLoader.VisibleBoundsAdapter.class)
	public static class VisibleBounds {
		public float x, y, z;
	}

	public static class Element extends ElementBase {
		public boolean rescale;
		/**
		 * Box corners in sixteenths of a block, since the bakery divides them by 16.
		 */
		public Vector3 from;
		public Vector3 to;
		/**
		 * Read only for the root node, whose position (or else from) is subtracted from every
		 * vertex.
		 */
		public Vector3 position;
		public UVOffset uv_offset;
		/**
		 * An element with null faces yields neither quads nor textures.
		 */
		public Map<Direction, Face> faces;
		/**
		 * Grows the box by inflate/2 on each side, e.g. inflate 2 on a 0..16 box gives -1..17
		 * before division by 16.
		 */
		public float inflate;
	}

	public static class Face {
		public UVCoordinate uv;
		public int texture;
	}

	public static class OutlinerGroup extends ElementBase implements OutlinerNode {
		public String bedrock_binding;
		public boolean isOpen = true;
		public List<OutlinerNode> children;

		@Override
		public String toString() {
			return "<OutlinerGroup - " + name + ">";
		}
	}

	public static class OutlinerCube implements OutlinerNode {
		public String uuid;

		@Override
		public String toString() {
			return "<OutlinerCube - " + uuid + ">";
		}
	}

	@JsonAdapter(BBModelLoader.OutlinerNodeAdapter.class)
	public interface OutlinerNode {}

	public static class Texture {
		public String path;
		public String name;
		public String folder;
		public String namespace;
		public String id;
		public boolean particle;
		public String render_mode;
		public boolean visible;
		public String mode;
		public boolean saved;
		public String uuid;
		public String relative_path;
		public String source;
	}

	public static class Animation {
		public String uuid;
		public String name;
		public String loop;
		public boolean override;
		public float length;
		public int snapping;
		public boolean selected;
		public boolean saved;
		public String path;
		public String anim_time_update;
		public String blend_weight;
		public String start_delay;
		public String loop_delay;
		public Map<String, Animator> animators = new HashMap<>();
	}

	public static class Animator {
		public String name;
		public String type;
		public List<Keyframe> keyframes;
	}

	public static class Keyframe {
		public Channel channel;
		public String uuid;
		/**
		 * Keeps -1 when the JSON has no time key.
		 */
		public float time = -1;
		public int color;
		public Interpolation interpolation;
		public boolean bezier_linked;
		public List<Float> bezier_left_time;
		public List<Float> bezier_left_value;
		public List<Float> bezier_right_time;
		public List<Float> bezier_right_value;
		public List<DataPoint> data_points;
	}

	@JsonAdapter(BBModelLoader.EnumChannelAdapter.class)
	public enum Channel {
		ROTATION, POSITION, SCALE, SOUND
	}

	@JsonAdapter(BBModelLoader.EnumInterpolationAdapter.class)
	public enum Interpolation {
		LINEAR, CATMULLROM
	}

	@JsonAdapter(BBModelLoader.DataPointAdapter.class)
	public static class DataPoint {
		public float x, y, z;
		public String effect;
		public String file;
	}

}
