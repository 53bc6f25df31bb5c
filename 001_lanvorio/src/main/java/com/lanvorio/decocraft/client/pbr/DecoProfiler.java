/*
 * Runs a timed sweep over the world shader's settings. start() saves the current Config values;
 * each frame() call then counts one frame. After a settle period and a measured row, frame()
 * records average frame time, worst frame and CPU time, restores the saved settings and applies
 * the next step's change. cpu() adds CPU time to the row while it is being measured. When every
 * step has run, report() writes one line per step to the log and to chat, with what each step
 * saved against the first row. All state is static, so there is one run at a time, and it only
 * advances when frame() is called once per frame.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Measures what each part of the world shader costs.
 *
 * <p>Each step turns one more feature off and the frame time is measured over a row of
 * frames; the drop against the first row is what that step saves.
 *
 * <p>It reports the worst frame as well as the average, since an average hides a
 * frame that stalls now and then.
 */
public final class DecoProfiler {
    private DecoProfiler() {}

    /**
     * label is what report prints; apply changes settings for its row.
     */
    private record Step(String label, Runnable apply) {}

    /** Frames to let the change land before counting. */
    private static final int SETTLE_FRAMES = 30;

    /** Frames a row is averaged over. */
    private static final int MEASURE_FRAMES = 120;

    /**
     * frame() calls restore() before each apply, so every row runs with only its own change over
     * the saved settings; earlier steps' changes are not kept. The first row applies nothing and
     * is the baseline for the rest.
     */
    private static final List<Step> STEPS = List.of(
            new Step("everything on", () -> {}),
            new Step("depth pre-pass off", () -> Config.terrainDepthPrepass = false),
            new Step("halos and light colour off (glow_bounce)", () -> Config.pbrGlowBounce = 0f),
            new Step("  halos alone off", () -> DecoPbrLights.debugSkip = 1f),
            new Step("  light colour alone off", () -> DecoPbrLights.debugSkip = 2f),
            new Step("  baked halo grids off (bulbs walked)", () -> DecoHaloVolumes.disabled = true),
            new Step("reflections off", () -> Config.pbrReflections = 0f),
            new Step("bloom off", () -> Config.pbrBloomStrength = 0f),
            new Step("lamp highlights off", () -> Config.pbrLampSpecular = 0f),
            new Step("relief off", () -> Config.pbrRelief = 0f),
            new Step("texel snapping off", () -> Config.pbrTexelSnap = 0f),
            new Step("self reflection off", () -> Config.pbrSelfReflection = 0f),
            new Step("bedrock lighting off", () -> Config.pbrBedrockLighting = 0f),
            new Step("normal maps off", () -> Config.pbrNormalScale = 0f),
            new Step("sky ambient off", () -> Config.pbrSkyAmbient = 0f),
            new Step("all shading off (strength 0)", () -> Config.pbrStrength = 0f),
            new Step("whole system off (pbr off)", () -> Config.pbrEnabled = false));

    private static boolean running;
    private static int step;
    private static int frame;
    private static long measureStart;
    private static long lastFrame;
    /**
     * Longest gap between two frame() calls in the measured part of the row, in nanoseconds.
     */
    private static long worstFrame;
    /**
     * WORST, RESULTS and CPU_RESULTS gain one entry per finished step in STEPS order, so index i
     * in each matches STEPS.get(i).
     */
    private static final List<Double> WORST = new ArrayList<>();
    private static final List<Double> RESULTS = new ArrayList<>();

    /** CPU time reported for the current row, in nanoseconds. */
    private static long cpuNanos;

    private static final List<Double> CPU_RESULTS = new ArrayList<>();

    /** The settings that existed before the run, put back at the end. */
    private static float glow, reflections, bloom, lampSpecular, strength, relief, texelSnap,
            selfReflection, bedrockLighting, normalScale, skyAmbient;

    private static boolean enabled, prepass;

    /** What the scene is made of, so the numbers can be read against a world. */
    private static String scene = "";

    public static boolean running() {
        return running;
    }

    public static void start() {
        // A second start while running is ignored, so a step's changes can never be saved as the
        // settings to restore.
        if (running) {
            return;
        }
        glow = Config.pbrGlowBounce;
        reflections = Config.pbrReflections;
        bloom = Config.pbrBloomStrength;
        lampSpecular = Config.pbrLampSpecular;
        strength = Config.pbrStrength;
        relief = Config.pbrRelief;
        texelSnap = Config.pbrTexelSnap;
        selfReflection = Config.pbrSelfReflection;
        bedrockLighting = Config.pbrBedrockLighting;
        normalScale = Config.pbrNormalScale;
        skyAmbient = Config.pbrSkyAmbient;
        enabled = Config.pbrEnabled;
        prepass = Config.terrainDepthPrepass;
        RESULTS.clear();
        CPU_RESULTS.clear();
        WORST.clear();
        // Captured once for the whole run, not per row.
        scene = DecoModelBoxes.stats()
                + "; " + DecoPbrLights.stats()
                + "; " + DecoHaloVolumes.stats();
        step = 0;
        frame = 0;
        running = true;
        // Row 0's apply is a no-op, run anyway so every row starts the same way.
        STEPS.get(0).apply().run();
    }

    /**
     * Puts back each saved value, the prepass flag among them, and resets the switches the steps
     * use outside the saved set: debugSkip to 0 and the halo grids enabled.
     */
    private static void restore() {
        Config.pbrGlowBounce = glow;
        Config.pbrReflections = reflections;
        Config.pbrBloomStrength = bloom;
        Config.pbrLampSpecular = lampSpecular;
        Config.pbrStrength = strength;
        Config.pbrRelief = relief;
        Config.pbrTexelSnap = texelSnap;
        Config.pbrSelfReflection = selfReflection;
        Config.pbrBedrockLighting = bedrockLighting;
        Config.pbrNormalScale = normalScale;
        Config.pbrSkyAmbient = skyAmbient;
        Config.pbrEnabled = enabled;
        Config.terrainDepthPrepass = prepass;
        DecoPbrLights.debugSkip = 0f;
        DecoHaloVolumes.disabled = false;
    }

    /** Adds CPU time spent on a frame to the current row, once settled. */
    public static void cpu(long nanos) {
        // Only after the settle frames; the total is zeroed at frame SETTLE_FRAMES, so a row's CPU
        // time covers measured frames only.
        if (running && frame > SETTLE_FRAMES) {
            cpuNanos += nanos;
        }
    }

    /** Counts one frame and moves to the next step once a row is measured. */
    public static void frame() {
        if (!running) {
            return;
        }
        frame++;
        long now = System.nanoTime();
        // At frame 30 the clock starts and the worst frame and CPU total reset; this frame is not
        // itself measured.
        if (frame == SETTLE_FRAMES) {
            measureStart = now;
            lastFrame = now;
            worstFrame = 0;
            cpuNanos = 0;
            return;
        }
        if (frame > SETTLE_FRAMES) {
            worstFrame = Math.max(worstFrame, now - lastFrame);
            lastFrame = now;
        }
        // The row finishes at frame 150 (30 + 120). From frame 30 to frame 150 there are 120 frame
        // intervals, hence the division by MEASURE_FRAMES: 1.2 s elapsed gives 10.00 ms a frame.
        if (frame < SETTLE_FRAMES + MEASURE_FRAMES) {
            return;
        }

        RESULTS.add((System.nanoTime() - measureStart) / 1e6 / MEASURE_FRAMES);
        CPU_RESULTS.add(cpuNanos / 1e6 / MEASURE_FRAMES);
        WORST.add(worstFrame / 1e6);

        // frame returns to 0 so the next step settles again before it is measured.
        step++;
        frame = 0;
        restore();
        if (step < STEPS.size()) {
            STEPS.get(step).apply().run();
        } else {
            running = false;
            report();
        }
    }

    private static void report() {
        // Row 0 is the everything-on baseline; STEPS is never empty, so it always exists here.
        double full = RESULTS.get(0);
        say(String.format(Locale.ROOT,
                "Decocraft PBR profile, %d frames a row. %s",
                MEASURE_FRAMES,
                scene));
        for (int i = 0; i < STEPS.size(); i++) {
            double ms = RESULTS.get(i);
            // With a 10.00 ms baseline, a row at 8.00 ms prints saves 2.0 ms (20% of the frame);
            // fps is 1000 / ms, so that row shows 125.0.
            String saved = i == 0 ? "" : String.format(Locale.ROOT,
                    "  saves %.1f ms (%.0f%% of the frame)", full - ms, (full - ms) / full * 100);
            say(String.format(Locale.ROOT,
                    "%-42s %6.2f ms  %5.1f fps  worst frame %5.1f ms%s",
                    STEPS.get(i).label(),
                    ms,
                    1000.0 / ms,
                    WORST.get(i),
                    saved));
        }
        say(String.format(Locale.ROOT,
                "records, upload and shadow map on the CPU: %.3f ms a frame with everything on",
                CPU_RESULTS.get(0)));
    }

    /**
     * Always logs; the chat line is only sent when a player exists.
     */
    private static void say(String line) {
        Decocraft.LOGGER.info("[profile] {}", line);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.sendSystemMessage(Component.literal(line));
        }
    }
}
