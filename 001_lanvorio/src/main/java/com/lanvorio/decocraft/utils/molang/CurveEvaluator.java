/*
 * Samples the curves of particle JSON. A colour gradient maps stop positions (JSON keys such as
 * "0.5") to colours, given as a hex string (#AARRGGBB, or #RRGGBB for opaque) or a list of 0..1
 * channels; the colour at t is the linear blend of the two stops around it, held flat before the
 * first stop and after the last.
 */
package com.lanvorio.decocraft.utils.molang;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Curve sampling for Snowstorm particles.
 */
public final class CurveEvaluator {

    private CurveEvaluator() {}

    /** The RGBA colour of the gradient at {@code t}; opaque white when no stop can be read. */
    public static float[] evaluateColorGradient(Map<String, Object> gradient, float t) {
        TreeMap<Float, float[]> stops = new TreeMap<>();
        for (Map.Entry<String, Object> stop : gradient.entrySet()) {
            float[] colour = colour(stop.getValue());
            try {
                if (colour != null) stops.put(Float.parseFloat(stop.getKey().trim()), colour);
            } catch (NumberFormatException ignored) {
                // A key that is no number is no stop.
            }
        }
        if (stops.isEmpty()) return new float[] {1, 1, 1, 1};
        Map.Entry<Float, float[]> below = stops.floorEntry(t), above = stops.ceilingEntry(t);
        if (below == null) return above.getValue().clone();
        if (above == null || above.getKey().equals(below.getKey())) return below.getValue().clone();
        // Example: stops 0 → red and 1 → blue give, at t = 0.25, three parts red to one part blue.
        float f = (t - below.getKey()) / (above.getKey() - below.getKey());
        float[] a = below.getValue(), b = above.getValue(), out = new float[4];
        for (int i = 0; i < 4; i++) out[i] = a[i] + (b[i] - a[i]) * f;
        return out;
    }

    /** A stop's colour as RGBA, or null when it is neither a hex string nor a list of numbers. */
    private static float[] colour(Object value) {
        if (value instanceof String hex && hex.startsWith("#") && (hex.length() == 7 || hex.length() == 9)) {
            try {
                long argb = Long.parseLong(hex.substring(1), 16);
                // Six digits carry no alpha, so the colour is opaque.
                float alpha = hex.length() == 9 ? (argb >>> 24 & 0xFF) / 255f : 1f;
                return new float[] {(argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, alpha};
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (value instanceof List<?> channels) {
            // Missing channels are 0, and a missing alpha is opaque.
            float[] out = {0, 0, 0, 1};
            for (int i = 0; i < 4 && i < channels.size(); i++) {
                if (!(channels.get(i) instanceof Number n)) return null;
                out[i] = n.floatValue();
            }
            return out;
        }
        return null;
    }
}
