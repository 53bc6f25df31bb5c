/*
 * Reads model JSON into a BBModel and then links and post-processes it so it is ready for use. A
 * shared Gson with custom adapters turns arrays, enums, outliner entries, elements, data points
 * and the animator map into BBModelParts objects. parse() then builds the uuid and locator
 * lookups, marks mirrored duplicate boxes inside out, and rescales UVs for the "free" format. It
 * then walks the outliner to set parents and a preorder flat list, collects "display_" slots,
 * splits effect keyframes into sound and particle arrays, and flips signs for format 5. The order
 * matters: elements and groups must be registered by uuid before the outliner walk resolves
 * references.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.rig.Expr;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BBModelLoader
{
    /**
     * Built once in the static block and shared by every load. OutlinerNodeAdapter also uses it to
     * re-read nested objects, so nested children get the same adapters.
     */
    private static final Gson gson;
    /**
     * Tolerance, in model units, by which the bounds of two boxes may differ in sameBox and still
     * count as covering the same space.
     */
    private static final float INSIDE_WALL_SLACK = 0.25f;

    /**
     * Type adapters are matched by exact type. The TypeToken entry therefore applies only to
     * fields declared as Map<UUID, Animator>.
     */
    static
    {
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        gsonBuilder.registerTypeAdapter(Direction.class, new DirectionAdapter());
        gsonBuilder.registerTypeAdapter(Vector3.class, new Vector3Adapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.UVCoordinate.class, new UVCoordinateAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.MarkerColor.class, new MarkerColorAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.OutlinerNode.class, new OutlinerNodeAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.ElementBase.class, new ElementBaseAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.UVOffset.class, new UVOffsetAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.VisibleBounds.class, new VisibleBoundsAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.Channel.class, new EnumChannelAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.Interpolation.class, new EnumInterpolationAdapter());
        gsonBuilder.registerTypeAdapter(BBModelParts.DataPoint.class, new DataPointAdapter());
        gsonBuilder.registerTypeAdapter(new TypeToken<Map<UUID, BBModelParts.Animator>>() {}.getType(), new AnimatorMapAdapter());
        gson = gsonBuilder.create();
    }

    /**
     * Loads one model from a path relative to the working directory. Any failure is only logged by
     * loadModel(String).
     */
    public static void main(String[] args)
    {
        new BBModelLoader().loadModel("src/main/resources/assets/decocraft_nature/models/tmp/portable_record_player.bbmodel");
    }

    /**
     * Loads a model from a file
     */
    public BBModel loadModel(String path)
    {
        // Every exception is caught here, including syntax errors from Gson and runtime errors
        // from parse(), so the caller only sees null. FileReader decodes with the platform default
        // charset.
        try (Reader reader = new FileReader(path)) {
            return loadModel(reader);
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Could not read the model {}", path, e);
        }
        return null;
    }

    /** Loads a model from a stream. */
    public BBModel loadModel(InputStream input)
    {
        // Closing this reader also closes the given stream. Only IOException is caught, so JSON
        // syntax errors and runtime errors from parse() reach the caller.
        try (Reader reader = new InputStreamReader(input))
        {
            return loadModel(reader);
        }
        catch (IOException e)
        {
            Decocraft.LOGGER.warn("Could not read a model", e);
            return null;
        }
    }

    /** Reads a model from any character source. */
    public BBModel loadModel(Reader reader)
    {
        // parse() dereferences the model at once, so empty input, which Gson reads as null, ends
        // in an exception rather than a null result.
        BBModel bbmodel = gson.fromJson(reader, BBModel.class);
        parse(bbmodel);
        return bbmodel;
    }

    public BBModel loadModel(JsonDeserializationContext context, JsonObject jsonModel)
    {
        // Same pipeline as the Reader overload, but it starts from a tree that is already parsed.
        BBModel bbmodel = gson.fromJson(jsonModel, BBModel.class);
        parse(bbmodel);
        return bbmodel;
    }

    /**
     * Searches in two passes. The first looks at direct children for a locator with a position,
     * either inline or as a uuid reference that resolves to a Locator. Only then does it recurse
     * into child groups, in order. A direct locator therefore wins over a deeper one even when a
     * group comes first in the list. Returns null for null children or when no positioned locator
     * exists anywhere below.
     */
    @Nullable
    private BBModelParts.Locator findDisplayLocator(@NotNull BBModel bbmodel, @Nullable List<BBModelParts.OutlinerNode> children)
    {
        if (children == null)
        {
            return null;
        }

        for (BBModelParts.OutlinerNode child : children)
        {
            if (child instanceof BBModelParts.Locator locator)
            {
                if (locator.position != null)
                {
                    return locator;
                }
            }
            else if (child instanceof BBModelParts.OutlinerCube cube)
            {
                // Plain uuid strings in the outliner become OutlinerCube, and the element they
                // name may be a Locator.
                BBModelParts.ElementBase resolved = bbmodel.uuidMap.get(cube.uuid);
                if (resolved instanceof BBModelParts.Locator locator && locator.position != null)
                {
                    return locator;
                }
            }
        }

        for (BBModelParts.OutlinerNode child : children)
        {
            if (child instanceof BBModelParts.OutlinerGroup nested)
            {
                List<BBModelParts.OutlinerNode> nestedChildren = nested.children;
                // A group node without its own children falls back to the children of the group
                // instance registered under the same uuid.
                if (nestedChildren == null)
                {
                    BBModelParts.ElementBase resolved = bbmodel.uuidMap.get(nested.uuid);
                    if (resolved instanceof BBModelParts.OutlinerGroup full)
                    {
                        nestedChildren = full.children;
                    }
                }

                BBModelParts.Locator found = findDisplayLocator(bbmodel, nestedChildren);
                if (found != null)
                {
                    return found;
                }
            }
        }

        return null;
    }

    /** Parses an outliner cube */
    private void parseOutlinerCube(@NotNull BBModel bbmodel, @NotNull BBModelParts.OutlinerCube cube, BBModelParts.OutlinerGroup parent)
    {
        // The outliner refers to elements only by uuid, so the instance registered from the
        // elements array is the one listed and given a parent.
        BBModelParts.ElementBase element = bbmodel.uuidMap.get(cube.uuid);
        bbmodel.outlinerFlatList.add(element);
        if(null != parent)
        {
            bbmodel.uuidMap.get(cube.uuid).parent = parent;
        }
    }

    /** Parses an outliner group */
    private void parseOutlinerGroup(@NotNull BBModel bbmodel, @NotNull BBModelParts.OutlinerGroup root, BBModelParts.OutlinerGroup parent)
    {
        BBModelParts.OutlinerGroup group;
        // When the groups array already registered this uuid, that instance is kept and takes the
        // outliner's children. uuidMap, parent links and the flat list then all share one object.
        // The cast assumes that whatever is registered under a group's uuid is a group.
        if (bbmodel.uuidMap.containsKey(root.uuid))
        {
            group = (BBModelParts.OutlinerGroup) bbmodel.uuidMap.get(root.uuid);
            group.children = root.children;
        }
        else
        {
            group = root;
            bbmodel.uuidMap.put(group.uuid, group);
        }
        // The group is added before its children are walked, so outlinerFlatList is in preorder:
        // every group comes before its descendants.
        bbmodel.outlinerFlatList.add(group);
        if(null != parent)
            group.parent = parent;
        for (BBModelParts.OutlinerNode child : group.children)
        {
            parseOutliner(bbmodel, child, group);
        }
    }

    /** Parses an outliner locator. */
    private void parseLocator(@NotNull BBModel bbmodel, @NotNull BBModelParts.Locator locator, BBModelParts.OutlinerGroup parent)
    {
        // An outliner locator replaces any element registered under the same uuid. A later locator
        // with an already used name replaces the earlier one in locators.
        bbmodel.uuidMap.put(locator.uuid, locator);
        bbmodel.outlinerFlatList.add(locator);
        if (null != parent)
        {
            locator.parent = parent;
        }
        if (bbmodel.locators != null && locator.name != null)
        {
            bbmodel.locators.put(locator.name, locator);
        }
    }

    /** Parses an outliner node */
    private void parseOutliner(@NotNull BBModel bbmodel, @NotNull BBModelParts.OutlinerNode node, BBModelParts.OutlinerGroup parent)
    {
        // Anything that is neither a group nor a locator is treated as a cube reference, which
        // matches the three shapes OutlinerNodeAdapter produces.
        if (node instanceof BBModelParts.OutlinerGroup)
        {
            parseOutlinerGroup(bbmodel, (BBModelParts.OutlinerGroup) node, parent);
        }
        else if (node instanceof BBModelParts.Locator)
        {
            parseLocator(bbmodel, (BBModelParts.Locator) node, parent);
        }
        else
        {
            parseOutlinerCube(bbmodel, (BBModelParts.OutlinerCube) node, parent);
        }
    }

    /**
     * Reads the "free"-format texture slots and scales face UVs from each texture's UV size to the model resolution.
     */
    private static void readTextureSlots(@NotNull BBModel bbmodel)
    {
        // Applies only to the "free" model format when both textures and resolution are present.
        // Otherwise UVs are left unscaled and the slot fields are not touched.
        if (bbmodel.meta == null || !"free".equals(bbmodel.meta.model_format)
                || bbmodel.textures == null || bbmodel.resolution == null)
        {
            return;
        }
        bbmodel.textureSlots = true;
        // slotNames is index-aligned with textures. A ".png" suffix is dropped, so "wood.png"
        // becomes "wood", and null names stay null.
        bbmodel.slotNames = new String[bbmodel.textures.size()];
        for (int i = 0; i < bbmodel.textures.size(); i++)
        {
            String name = bbmodel.textures.get(i).name;
            if (name != null && name.endsWith(".png"))
            {
                name = name.substring(0, name.length() - 4);
            }
            bbmodel.slotNames[i] = name;
        }
        for (BBModelParts.ElementBase base : bbmodel.elements)
        {
            if (!(base instanceof BBModelParts.Element e) || e.faces == null)
            {
                continue;
            }
            for (BBModelParts.Face face : e.faces.values())
            {
                // face.texture is an index into textures. Faces with a negative or out-of-range
                // index are skipped and keep their UVs.
                if (face == null || face.uv == null || face.texture < 0 || face.texture >= bbmodel.textures.size())
                {
                    continue;
                }
                BBModelParts.Texture t = bbmodel.textures.get(face.texture);
                if (t.uv_width <= 0 || t.uv_height <= 0)
                {
                    continue;
                }
                // Maps UVs from the texture's own UV space to the model resolution. For example, a
                // resolution width of 64 and a uv_width of 16 give sx = 4, so u0 = 2 becomes 8.
                float sx = bbmodel.resolution.width / t.uv_width;
                float sy = bbmodel.resolution.height / t.uv_height;
                face.uv.u0 *= sx;
                face.uv.u1 *= sx;
                face.uv.v0 *= sy;
                face.uv.v1 *= sy;
            }
        }
    }

    /** Initialize the model */
    private void parse(@NotNull BBModel bbmodel)
    {
        // Precondition: textures, elements and outliner are non-null, since they are dereferenced
        // without checks. Running parse twice on one model would rescale UVs and flip signs a
        // second time.
        bbmodel.textureImages = new ArrayList<>(bbmodel.textures.size());
        bbmodel.uuidMap = new HashMap<>(bbmodel.elements.size());
        bbmodel.locators = new HashMap<>();
        bbmodel.particleAnchors = new HashMap<>();
        for (BBModelParts.ElementBase element : bbmodel.elements)
        {
            bbmodel.uuidMap.put(element.uuid, element);
            // Locators that appear in the elements array are named here. A locator later found in
            // the outliner under the same name replaces this entry.
            if (element instanceof BBModelParts.Locator locator && locator.name != null)
            {
                bbmodel.locators.put(locator.name, locator);
            }
        }
        // Registering groups first lets parseOutlinerGroup merge outliner nodes into these
        // instances instead of creating duplicates.
        if (bbmodel.groups != null)
        {
            for (BBModelParts.OutlinerGroup group : bbmodel.groups)
            {
                bbmodel.uuidMap.put(group.uuid, group);
            }
        }
        // Both steps read only elements, so they can run before the outliner walk.
        markInsideOut(bbmodel);
        readTextureSlots(bbmodel);

        // The elements count is only an initial capacity, because groups and locators are also
        // added.
        bbmodel.outlinerFlatList = new ArrayList<>(bbmodel.elements.size());
        for(BBModelParts.OutlinerNode outlinerNode : bbmodel.outliner)
        {
            parseOutliner(bbmodel, outlinerNode, null);
        }
        // LinkedHashMap keeps the preorder of the flat list. Any group whose name starts with
        // "display_", ignoring case (for example "Display_Hand"), maps to the first positioned
        // locator found beneath it. Groups without one are left out.
        bbmodel.displaySlots = new LinkedHashMap<>();
        for (BBModelParts.ElementBase element : bbmodel.outlinerFlatList)
        {
            if (element instanceof BBModelParts.OutlinerGroup group
                    && group.name != null && group.name.toLowerCase().startsWith("display_"))
            {
                BBModelParts.Locator slot = findDisplayLocator(bbmodel, group.children);
                if (slot != null)
                {
                    bbmodel.displaySlots.put(group.name, slot);
                }
            }
        }

        // With no animations, the effect split and the format-5 sign flip are both skipped, since
        // the flip touches only animations.
        if (bbmodel.animations == null)
        {
            return;
        }
        bbmodel.animationPerName = new HashMap<>(bbmodel.animations.size());
        for (BBModelParts.Animation animation : bbmodel.animations)
        {
            bbmodel.animationPerName.put(animation.name, animation);
            // The effects animator is taken out of the map so that later loops over animators,
            // including the format-5 flip, see only bone animators.
            BBModelParts.Animator effects = animation.animators == null ? null : animation.animators.remove(EFFECTS);
            if (effects == null)
            {
                continue;
            }

            // Sorting by time makes the time arrays ascending. List.sort is stable, so keyframes
            // with equal times keep their file order.
            effects.keyframes.sort(Comparator.comparing(k -> k.time));
            List<BBModelParts.Keyframe> sounds = new ArrayList<>();
            List<BBModelParts.Keyframe> particles = new ArrayList<>();
            for (BBModelParts.Keyframe k : effects.keyframes)
            {
                (k.particle ? particles : sounds).add(k);
            }

            // The time, name and locator arrays are index-aligned, and each pair is assigned only
            // when it has entries. For example, a sound "click" at 0.5 and a particle "smoke" at
            // 0.0 give soundTimes [0.5] and particleTimes [0.0].
            if (!sounds.isEmpty())
            {
                animation.soundTimes = new float[sounds.size()];
                animation.soundNames = new String[sounds.size()];
                for (int i = 0; i < animation.soundTimes.length; i++)
                {
                    animation.soundTimes[i] = sounds.get(i).time;
                    animation.soundNames[i] = sounds.get(i).effect;
                }
            }
            if (!particles.isEmpty())
            {
                animation.particleTimes = new float[particles.size()];
                animation.particleNames = new String[particles.size()];
                animation.particleLocators = new String[particles.size()];
                for (int i = 0; i < animation.particleTimes.length; i++)
                {
                    animation.particleTimes[i] = particles.get(i).time;
                    animation.particleNames[i] = particles.get(i).effect;
                    animation.particleLocators[i] = particles.get(i).locator;
                }
            }
        }

        // Format version 5 models get their rotation and position signs flipped
        if (bbmodel.meta != null && bbmodel.meta.format_version != null && bbmodel.meta.format_version.startsWith("5."))
        {
            // Must run after the effects animator is removed, so that only bone keyframes are
            // negated.
            convertBB5RotationsToMojangFormat(bbmodel);
        }
    }

    /**
     * Negates x and y (and sx, sy) of rotation points, and only x (and sx) of position points. z
     * and other channels are untouched. The change happens in place, so a second call would undo
     * it.
     */
    private void convertBB5RotationsToMojangFormat(@NotNull BBModel bbmodel)
    {
        for (BBModelParts.Animation animation : bbmodel.animations)
        {
            if (animation.animators == null) continue;
            for (BBModelParts.Animator animator : animation.animators.values())
            {
                if (animator.keyframes == null) continue;
                for (BBModelParts.Keyframe keyframe : animator.keyframes)
                {
                    if (keyframe.data_points == null) continue;
                    if (keyframe.channel == BBModelParts.Channel.ROTATION)
                    {
                        for (BBModelParts.DataPoint point : keyframe.data_points)
                        {
                            point.x = -point.x;
                            point.y = -point.y;
                            point.sx = -point.sx;
                            point.sy = -point.sy;
                        }
                    }
                    if (keyframe.channel == BBModelParts.Channel.POSITION)
                    {
                        for (BBModelParts.DataPoint point : keyframe.data_points)
                        {
                            point.x = -point.x;
                            point.sx = -point.sx;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes enum names in lower case, such as "north", and reads them back case-insensitively. An
     * unknown name makes valueOf throw IllegalArgumentException.
     */
    public static class DirectionAdapter extends TypeAdapter<Direction>
    {
        @Override
        public void write(JsonWriter out, Direction value) throws IOException
        {
            out.value(value.name().toLowerCase());
        }

        @Override
        public Direction read(JsonReader in) throws IOException
        {
            return Direction.valueOf(in.nextString().toUpperCase());
        }
    }

    /**
     * Uses a three-number array [x, y, z]. A JSON null reads as a null vector.
     * JsonReader.nextDouble also accepts numbers written as strings.
     */
    public static class Vector3Adapter extends TypeAdapter<Vector3>
    {
        @Override
        public void write(final JsonWriter out, final Vector3 value) throws IOException
        {
            out.beginArray();
            out.value(value.x);
            out.value(value.y);
            out.value(value.z);
            out.endArray();
        }

        @Override
        public Vector3 read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            in.beginArray();
            float x = (float) in.nextDouble();
            float y = (float) in.nextDouble();
            float z = (float) in.nextDouble();
            in.endArray();
            return new Vector3(x, y, z);
        }
    }

    /**
     * The array order is [u0, v0, u1, v1], so [0, 0, 16, 8] spans 16 units in u and 8 in v.
     */
    public static class UVCoordinateAdapter extends TypeAdapter<BBModelParts.UVCoordinate>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.UVCoordinate value) throws IOException
        {
            out.beginArray();
            out.value(value.u0);
            out.value(value.v0);
            out.value(value.u1);
            out.value(value.v1);
            out.endArray();
        }

        @Override
        public BBModelParts.UVCoordinate read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            in.beginArray();
            BBModelParts.UVCoordinate readUVCoord = new BBModelParts.UVCoordinate();
            readUVCoord.u0 = (float) in.nextDouble();
            readUVCoord.v0 = (float) in.nextDouble();
            readUVCoord.u1 = (float) in.nextDouble();
            readUVCoord.v1 = (float) in.nextDouble();
            in.endArray();
            return readUVCoord;
        }
    }

    /**
     * Stored as the enum ordinal, so reordering the constants changes what saved numbers mean. A
     * JSON null reads as LightBlue, and an index outside the enum range throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class MarkerColorAdapter extends TypeAdapter<BBModelParts.MarkerColor>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.MarkerColor value) throws IOException
        {
            out.value(value.ordinal());
        }

        @Override
        public BBModelParts.MarkerColor read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return BBModelParts.MarkerColor.LightBlue;
            }
            return BBModelParts.MarkerColor.values()[in.nextInt()];
        }
    }

    /**
     * Accepts three shapes: null, an object (a Locator when its "type" is "locator", otherwise an
     * OutlinerGroup), or a uuid string, which becomes an OutlinerCube reference. Nested children
     * go back through the shared gson and so recurse into this adapter. A malformed uuid string
     * throws IllegalArgumentException.
     */
    public static class OutlinerNodeAdapter extends TypeAdapter<BBModelParts.OutlinerNode>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.OutlinerNode value) throws IOException
        {
        }

        @Override
        public BBModelParts.OutlinerNode read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            else if (in.peek() == JsonToken.BEGIN_OBJECT)
            {
                // Read the entire object first so we can inspect its "type" field
                JsonObject obj = gson.fromJson(in, JsonObject.class);
                if (obj.has("type") && "locator".equals(obj.get("type").getAsString()))
                {
                    return gson.fromJson(obj, BBModelParts.Locator.class);
                }
                return gson.fromJson(obj, BBModelParts.OutlinerGroup.class);
            }
            BBModelParts.OutlinerCube cube = new BBModelParts.OutlinerCube();
            cube.uuid = UUID.fromString(in.nextString());
            return cube;
        }
    }

    public static class ElementBaseAdapter extends TypeAdapter<BBModelParts.ElementBase>
    {
        /**
         * A separate Gson that carries only the value adapters these elements use. Types not
         * registered here fall back to Gson's reflective defaults.
         */
        private final Gson localGson = new GsonBuilder()
                .registerTypeAdapter(Vector3.class, new Vector3Adapter())
                .registerTypeAdapter(BBModelParts.UVCoordinate.class, new UVCoordinateAdapter())
                .registerTypeAdapter(BBModelParts.MarkerColor.class, new MarkerColorAdapter())
                .registerTypeAdapter(BBModelParts.UVOffset.class, new UVOffsetAdapter())
                .create();

        @Override
        public void write(final JsonWriter out, final BBModelParts.ElementBase value) throws IOException
        {
        }

        @Override
        public BBModelParts.ElementBase read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            // The whole object is read first so its "type" field can pick the concrete class
            // before any field is bound.
            JsonObject obj = new JsonParser().parse(in).getAsJsonObject();
            if (obj.has("type") && "locator".equals(obj.get("type").getAsString()))
            {
                return localGson.fromJson(obj, BBModelParts.Locator.class);
            }
            return localGson.fromJson(obj, BBModelParts.Element.class);
        }
    }

    /**
     * Uses [u, v]. The int cast truncates toward zero, so 3.7 becomes 3 and -1.5 becomes -1.
     */
    public static class UVOffsetAdapter extends TypeAdapter<BBModelParts.UVOffset>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.UVOffset value) throws IOException
        {
            out.beginArray();
            out.value(value.u_offset);
            out.value(value.v_offset);
            out.endArray();
        }

        @Override
        public BBModelParts.UVOffset read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            in.beginArray();
            BBModelParts.UVOffset readUVOffset = new BBModelParts.UVOffset();
            readUVOffset.u_offset = (int) in.nextDouble();
            readUVOffset.v_offset = (int) in.nextDouble();
            in.endArray();
            return readUVOffset;
        }
    }

    /**
     * Uses a three-number array [x, y, z], read as floats. A JSON null reads as null.
     */
    public static class VisibleBoundsAdapter extends TypeAdapter<BBModelParts.VisibleBounds>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.VisibleBounds value) throws IOException
        {
            out.beginArray();
            out.value(value.x);
            out.value(value.y);
            out.value(value.z);
            out.endArray();
        }

        @Override
        public BBModelParts.VisibleBounds read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            in.beginArray();
            BBModelParts.VisibleBounds readVisibleBounds = new BBModelParts.VisibleBounds();
            readVisibleBounds.x = (float) in.nextDouble();
            readVisibleBounds.y = (float) in.nextDouble();
            readVisibleBounds.z = (float) in.nextDouble();
            in.endArray();
            return readVisibleBounds;
        }
    }

    /**
     * Reading upper-cases with Locale.ROOT, so "rotation" maps to ROTATION whatever the default
     * locale is. Unknown names throw IllegalArgumentException.
     */
    public static class EnumChannelAdapter extends TypeAdapter<BBModelParts.Channel>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.Channel value) throws IOException
        {
            out.value(value.name().toLowerCase());
        }

        @Override
        public BBModelParts.Channel read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            return BBModelParts.Channel.valueOf(in.nextString().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Reading is case-insensitive through Locale.ROOT in the same way. An unknown name throws from
     * valueOf.
     */
    public static class EnumInterpolationAdapter extends TypeAdapter<BBModelParts.Interpolation>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.Interpolation value) throws IOException
        {
            out.value(value.name().toLowerCase());
        }

        @Override
        public BBModelParts.Interpolation read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            return BBModelParts.Interpolation.valueOf(in.nextString().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Writing emits only the numeric x, y and z. Reading takes each axis as a string, so both
     * numbers and expression text are accepted. The number goes to x/y/z and a non-constant
     * compiled expression to ex/ey/ez. An axis missing from the object keeps the DataPoint
     * default.
     */
    public static class DataPointAdapter extends TypeAdapter<BBModelParts.DataPoint>
    {
        @Override
        public void write(final JsonWriter out, final BBModelParts.DataPoint value) throws IOException
        {
            out.beginObject();
            out.name("x");
            out.value(value.x);
            out.name("y");
            out.value(value.y);
            out.name("z");
            out.value(value.z);
            out.endObject();
        }

        @Override
        public BBModelParts.DataPoint read(final JsonReader in) throws IOException
        {
            if (in.peek() == JsonToken.NULL)
            {
                in.nextNull();
                return null;
            }
            BBModelParts.DataPoint dataPoint = new BBModelParts.DataPoint();
            in.beginObject();
            String fieldname = null;
            while (in.hasNext())
            {
                if (in.peek().equals(JsonToken.NAME))
                {
                    fieldname = in.nextName();
                }
                if ("x".equals(fieldname))
                {
                    // For "x": 2, raw is "2", so x = 2.0 and ex stays null.
                    String raw = in.nextString();
                    dataPoint.x = parseFloatValue(raw);
                    dataPoint.ex = dynamic(raw);
                }
                else if ("y".equals(fieldname))
                {
                    String raw = in.nextString();
                    dataPoint.y = parseFloatValue(raw);
                    dataPoint.ey = dynamic(raw);
                }
                else if ("z".equals(fieldname))
                {
                    String raw = in.nextString();
                    dataPoint.z = parseFloatValue(raw);
                    dataPoint.ez = dynamic(raw);
                }
                else
                {
                    // A key other than x, y and z: its value is skipped
                    in.skipValue();
                }
            }
            in.endObject();
            return dataPoint;
        }
    }

    /** Returns the compiled expression if this value is dynamic, null if it's a plain number. */
    public static Expr dynamic(String value)
    {
        // Returns an expression only for text that is not a plain float, compiles, and is not
        // constant. Numbers, empty text, failed compiles and constant expressions all yield null,
        // so the caller can rely on the plain float.
        if (value == null || value.isEmpty()) return null;
        try
        {
            Float.parseFloat(value);
            return null;
        }
        catch (NumberFormatException e)
        {
            Expr expr = Expr.compile(value);
            return expr == null || expr.constant() ? null : expr;
        }
    }

    /** Parses a float, or evaluates it as an expression if it is not a plain number. */
    public static float parseFloatValue(String value)
    {
        // "1.5" returns 1.5, while null or empty text returns 0. Other text is compiled and
        // evaluated with every named variable resolving to 0, which gives its value at that
        // neutral input. A failed compile returns 0.
        if (value == null || value.isEmpty()) return 0.0f;
        try
        {
            return Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            Expr expr = Expr.compile(value);
            return expr == null ? 0.0f : expr.eval(name -> 0.0f);
        }
    }

    /**
     * Marks as inside out every mirrored box (an odd number of flipped axes) that covers
     * the same space as a non-mirrored box.
     */
    private static void markInsideOut(BBModel bbmodel)
    {
        // Flipping one or three axes makes a box mirrored. For example, to.x < from.x alone is
        // odd, while flips on x and y cancel out. Elements missing from or to are ignored. Each
        // mirrored box is compared with every outward box.
        List<BBModelParts.Element> outward = new ArrayList<>();
        List<BBModelParts.Element> mirrored = new ArrayList<>();
        for (BBModelParts.ElementBase base : bbmodel.elements)
        {
            if (!(base instanceof BBModelParts.Element e) || e.from == null || e.to == null) continue;
            boolean odd = (e.to.x < e.from.x) ^ (e.to.y < e.from.y) ^ (e.to.z < e.from.z);
            (odd ? mirrored : outward).add(e);
        }
        for (BBModelParts.Element m : mirrored)
        {
            for (BBModelParts.Element o : outward)
            {
                if (sameBox(m, o))
                {
                    // One covering outward box is enough, so the search stops here.
                    m.insideOut = true;
                    break;
                }
            }
        }
    }

    /**
     * Whether box a covers box b within INSIDE_WALL_SLACK on every axis, with the same rotation and origin.
     */
    private static boolean sameBox(BBModelParts.Element a, BBModelParts.Element b)
    {
        // The test is one-sided: a's minimum may exceed b's by at most the slack and a's maximum
        // may fall short of b's by at most the slack. For example, with b starting at x = 0, an a
        // starting at 0.3 fails because 0.3 > 0.25. Rotation and origin must match within 0.001.
        float eps = 0.001f;
        float[][] ab = inflated(a);
        float[][] bb = inflated(b);
        for (int i = 0; i < 3; i++)
        {
            if (ab[0][i] > bb[0][i] + INSIDE_WALL_SLACK || ab[1][i] < bb[1][i] - INSIDE_WALL_SLACK) return false;
        }
        return sameVector(a.rotation, b.rotation, eps) && sameVector(a.origin, b.origin, eps);
    }

    /** The min and max corners of the box, grown by its inflate. */
    private static float[][] inflated(BBModelParts.Element e)
    {
        // min and max undo flipped from/to before inflating. For example, from.x = 4, to.x = 0 and
        // inflate 0.5 give the range -0.5 to 4.5. A negative inflate shrinks the box.
        return new float[][]{
                {Math.min(e.from.x, e.to.x) - e.inflate, Math.min(e.from.y, e.to.y) - e.inflate, Math.min(e.from.z, e.to.z) - e.inflate},
                {Math.max(e.from.x, e.to.x) + e.inflate, Math.max(e.from.y, e.to.y) + e.inflate, Math.max(e.from.z, e.to.z) + e.inflate}
        };
    }

    private static boolean sameVector(Vector3 a, Vector3 b, float eps)
    {
        // A null vector counts as (0, 0, 0), so an element without a rotation matches one with an
        // explicit zero rotation.
        float ax = a == null ? 0 : a.x, ay = a == null ? 0 : a.y, az = a == null ? 0 : a.z;
        float bx = b == null ? 0 : b.x, by = b == null ? 0 : b.y, bz = b == null ? 0 : b.z;
        return Math.abs(ax - bx) < eps && Math.abs(ay - by) < eps && Math.abs(az - bz) < eps;
    }

    /**
     * Reads the sound and particle keyframes of the "effects" animator into one animator,
     * with a keyframe per data point that has an effect; null if there are none.
     */
    private static BBModelParts.Animator soundEffects(JsonElement json)
    {
        // Works on the raw JSON. Keyframes whose channel is neither "particle" nor "sound" are
        // skipped. Each data point with a non-empty "effect" becomes its own keyframe, with the
        // parent's time (0 when absent). Particle keyframes also keep a non-empty "locator".
        // Returning null when nothing qualifies lets parse skip the animation.
        if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("keyframes"))
        {
            return null;
        }
        BBModelParts.Animator animator = new BBModelParts.Animator();
        animator.name = "effects";
        animator.type = "effect";
        animator.keyframes = new ArrayList<>();
        for (JsonElement k : json.getAsJsonObject().getAsJsonArray("keyframes"))
        {
            JsonObject o = k.getAsJsonObject();
            String channel = o.has("channel") ? o.get("channel").getAsString() : "";
            boolean particle = "particle".equals(channel);
            if (!particle && !"sound".equals(channel)) continue;
            if (!o.has("data_points")) continue;
            for (JsonElement p : o.getAsJsonArray("data_points"))
            {
                JsonObject point = p.getAsJsonObject();
                if (!point.has("effect") || point.get("effect").getAsString().isEmpty()) continue;
                BBModelParts.Keyframe kf = new BBModelParts.Keyframe();
                kf.time = o.has("time") ? o.get("time").getAsFloat() : 0;
                kf.effect = point.get("effect").getAsString();
                kf.particle = particle;
                if (particle && point.has("locator") && !point.get("locator").getAsString().isEmpty())
                {
                    kf.locator = point.get("locator").getAsString();
                }
                animator.keyframes.add(kf);
            }
        }
        return animator.keyframes.isEmpty() ? null : animator;
    }

    /**
     * Key under which AnimatorMapAdapter stores the effects animator and from which parse removes
     * it again.
     */
    static final UUID EFFECTS = new UUID(0, 0);

    /**
     * Writing is refused. Reading expects a JSON object whose keys are animator uuids, plus an
     * optional "effects" entry.
     */
    public static class AnimatorMapAdapter extends TypeAdapter<Map<UUID, BBModelParts.Animator>>
    {
        @Override
        public void write(final JsonWriter out, final Map<UUID, BBModelParts.Animator> value) throws IOException
        {
            throw new UnsupportedOperationException("Writing not supported");
        }

        @Override
        public Map<UUID, BBModelParts.Animator> read(final JsonReader in) throws IOException
        {
            // Keys are animator UUIDs; "effects" is read separately and other keys are skipped
            Map<UUID, BBModelParts.Animator> animators = new HashMap<>();
            // The shared Gson, so the custom adapters registered on it also apply to these
            // animators.
            Gson gson = BBModelLoader.gson;
            in.beginObject();
            while (in.hasNext())
            {
                String key = in.nextName();
                if ("effects".equals(key))
                {
                    // parseReader consumes exactly one value, which leaves the reader at the next
                    // key.
                    BBModelParts.Animator effects = soundEffects(JsonParser.parseReader(in));
                    if (effects != null)
                    {
                        animators.put(EFFECTS, effects);
                    }
                    continue;
                }
                try
                {
                    // A key that is not a valid uuid makes fromString throw, and its value is
                    // skipped. A repeated uuid replaces the earlier animator.
                    UUID uuid = UUID.fromString(key);
                    BBModelParts.Animator animator = gson.fromJson(in, BBModelParts.Animator.class);
                    animators.put(uuid, animator);
                }
                catch (IllegalArgumentException e)
                {
                    // Not a UUID — skip this key and its value
                    in.skipValue();
                }
            }
            in.endObject();
            return animators;
        }
    }

}
