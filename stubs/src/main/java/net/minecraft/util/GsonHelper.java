// Stand-in of the host (Minecraft): typed reads of JSON object members.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

/**
 * Reads JSON members as float, boolean or string, throwing JsonSyntaxException on a wrong kind or
 * a missing float; the host's helper offers many more reads.
 */
public final class GsonHelper {
    private GsonHelper() {
    }

    public static float getAsFloat(JsonObject object, String member) {
        if (!object.has(member)) {
            throw new JsonSyntaxException("Missing " + member + ", expected to find a Float");
        }
        return convertToFloat(object.get(member), member);
    }

    public static boolean getAsBoolean(JsonObject object, String member, boolean fallback) {
        return object.has(member) ? convertToBoolean(object.get(member), member) : fallback;
    }

    public static String getAsString(JsonObject object, String member, String fallback) {
        return object.has(member) ? convertToString(object.get(member), member) : fallback;
    }

    public static float convertToFloat(JsonElement element, String member) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a Float, was " + element);
    }

    public static boolean convertToBoolean(JsonElement element, String member) {
        if (element.isJsonPrimitive()) {
            return element.getAsBoolean();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a Boolean, was " + element);
    }

    public static String convertToString(JsonElement element, String member) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        throw new JsonSyntaxException("Expected " + member + " to be a string, was " + element);
    }
}
