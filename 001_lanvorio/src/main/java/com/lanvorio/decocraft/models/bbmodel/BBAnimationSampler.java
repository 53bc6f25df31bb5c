/*
 * Samples one Blockbench-style animation. The constructor indexes each animated group's keyframes
 * by channel, sorted by time. clock maps elapsed seconds to animation time, and sampleInto
 * linearly interpolates each channel at that time. Results are added, scaled by a weight, into a
 * caller-owned map, so several animations or samplers can be blended by summing. groups and
 * animates report only groups that kept at least one usable keyframe.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BBAnimationSampler {

    private final BBModelParts.Animation animation;
    // per group uuid, channel  keyframes sorted by time, built once
    private final Map<UUID, Map<BBModelParts.Channel, List<BBModelParts.Keyframe>>> sorted = new HashMap<>();

    public BBAnimationSampler(BBModelParts.Animation animation) {
        this.animation = animation;
        // With no animators the index stays empty, so sampleInto adds nothing for any group.
        if (animation.animators == null) return;
        for (Map.Entry<UUID, BBModelParts.Animator> e : animation.animators.entrySet()) {
            if (e.getValue().keyframes == null) continue;
            Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> perChannel = new EnumMap<>(BBModelParts.Channel.class);
            for (BBModelParts.Channel channel : BBModelParts.Channel.values()) {
                List<BBModelParts.Keyframe> list = new ArrayList<>();
                for (BBModelParts.Keyframe kf : e.getValue().keyframes) {
                    // Keyframes without data points are dropped here, so value only sees keyframes
                    // that carry points.
                    if (kf.channel != channel || kf.data_points == null || kf.data_points.isEmpty()) continue;
                    list.add(kf);
                }
                if (!list.isEmpty()) {
                    // List.sort is stable, so keyframes with equal times keep their file order.
                    list.sort(Comparator.comparing(k -> k.time));
                    perChannel.put(channel, list);
                }
            }
            if (!perChannel.isEmpty()) sorted.put(e.getKey(), perChannel);
        }
    }

    public BBModelParts.Animation animation() { return animation; }

    //  wraps looping time into [0, length), otherwise caps it at length
    public float clock(float seconds) {
        // A zero or negative length pins time at 0 for every input.
        if (animation.length <= 0f) return 0f;
        // A missing loop mode is treated as looping.
        boolean loops = animation.loop == null || "loop".equalsIgnoreCase(animation.loop);
        if (loops) {
            // With length 2, seconds 5.5 gives 1.5 and seconds -0.5 gives -0.5 + 2 = 1.5. A
            // non-looping animation at 5.5 stays at 2.
            float t = seconds % animation.length;
            return t < 0f ? t + animation.length : t;
        }
        return Math.min(seconds, animation.length);
    }

    /** Accumulates the channel values for `group` at time into `into`, scaled by weight. */
    public void sampleInto(UUID group, float time, float weight, Map<BBModelParts.Channel, float[]> into) {
        Map<BBModelParts.Channel, List<BBModelParts.Keyframe>> perChannel = sorted.get(group);
        // Unknown groups and zero weight leave into untouched.
        if (perChannel == null || weight == 0f) return;
        for (Map.Entry<BBModelParts.Channel, List<BBModelParts.Keyframe>> e : perChannel.entrySet()) {
            float[] v = value(e.getValue(), time);
            // A missing channel starts at zeros, and into is never cleared here, so the caller
            // must reset it between samples.
            float[] out = into.computeIfAbsent(e.getKey(), k -> new float[3]);
            out[0] += v[0] * weight;
            out[1] += v[1] * weight;
            out[2] += v[2] * weight;
        }
    }

    public Set<UUID> groups() { return sorted.keySet(); }

    public boolean animates(UUID group) { return sorted.containsKey(group); }

    // sample a single channel
    private static float[] value(List<BBModelParts.Keyframe> keyframes, float time) {
        // After the scan, low is the last keyframe at or before time and high is the first at or
        // after it. With times 0, 1, 2 and time 1.5, low is 1 and high is 2. At time exactly 1
        // both are keyframe 1.
        BBModelParts.Keyframe low = null, high = null;
        for (BBModelParts.Keyframe kf : keyframes) {
            if (kf.time <= time) low = kf;
            if (kf.time >= time) { high = kf; break; }
        }
        // Before the first keyframe only high is set, and after the last only low, so each falls
        // back to the other.
        if (low == null) low = high;
        if (high == null) high = low;
        if (low == high || high.time <= low.time) {
            // on, before the first or after the last keyframe: clamp to that keyframe
            BBModelParts.DataPoint a = time < low.time ? BBModelParts.arriving(low) : BBModelParts.leaving(low);
            return new float[]{a.x, a.y, a.z};
        }
        BBModelParts.DataPoint a = BBModelParts.leaving(low);
        BBModelParts.DataPoint b = BBModelParts.arriving(high);
        // For low at 1, high at 2 and time 1.5, f is 0.5, so a leaving x of 0 and an arriving x of
        // 10 give 5.
        float f = (time - low.time) / (high.time - low.time);
        return new float[]{a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f, a.z + (b.z - a.z) * f};
    }
}
