/*
 * Reports whether the render device runs on Vulkan and caches the answer once a device exists.
 * Before a device exists, the configured backend choice is returned and nothing is cached. Early
 * fragment tests always apply on Vulkan; otherwise they follow the settable glEarlyFragmentTests
 * flag.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import java.util.Locale;

public final class DecoBackend {

    private DecoBackend() {
    }

    /**
     * Null until a device has been queried; a boxed volatile Boolean keeps "not yet known" apart
     * from false.
     */
    private static volatile Boolean vulkan;

    public static volatile boolean glEarlyFragmentTests;

    public static boolean earlyFragmentTests() {
        return vulkan() || glEarlyFragmentTests;
    }

    public static boolean vulkan() {
        Boolean known = vulkan;
        if (known != null) {
            return known;
        }
        GpuDevice device = RenderSystem.tryGetDevice();
        if (device == null) {
            return Config.vulkanBackend;
        }
        // Matches "vulkan" anywhere in the backend name, case-insensitively under Locale.ROOT.
        boolean is = device.getDeviceInfo().backendName().toLowerCase(Locale.ROOT).contains("vulkan");
        vulkan = is;
        // Logged on the call that first caches a Vulkan result while the config chose OpenGL.
        if (is && !Config.vulkanBackend) {
            Decocraft.LOGGER.warn("[Decocraft] The game fell back to Vulkan after OpenGL was chosen at boot: restart to leave out what still needs OpenGL");
        }
        return is;
    }
}
