// Stand-in of the host (Minecraft): the game window's size and GUI scale, and its OpenGL context made current on the
// thread that opens it. No window is shown: the context is headless, on Mesa's software device through EGL, with no surface.
package com.mojang.blaze3d.platform;

import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL15;
import org.lwjgl.egl.EXTDeviceEnumeration;
import org.lwjgl.egl.EXTDeviceQuery;
import org.lwjgl.egl.EXTPlatformDevice;
import org.lwjgl.opengl.GL;

public final class Window {
    private static final String SOFTWARE_DEVICE = "EGL_MESA_device_software";

    private int width;
    private int height;
    private int guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int width, int height) {
        setSize(width, height);
        createContext();
        GL.createCapabilities();
    }

    /** An OpenGL 3.3 core context on the software device, current on this thread with no surface. */
    private static void createContext() {
        PointerBuffer devices = PointerBuffer.allocateDirect(16);
        int[] count = new int[1];
        EXTDeviceEnumeration.eglQueryDevicesEXT(devices, count);
        long device = 0L;
        for (int i = 0; i < count[0] && device == 0L; i++) {
            String extensions = EXTDeviceQuery.eglQueryDeviceStringEXT(devices.get(i), EGL10.EGL_EXTENSIONS);
            if (extensions != null && extensions.contains(SOFTWARE_DEVICE)) {
                device = devices.get(i);
            }
        }
        if (device == 0L) {
            throw new IllegalStateException("No OpenGL: EGL offers no software device (Mesa's libegl-mesa0 and libgl1-mesa-dri)");
        }
        long display = EGL15.eglGetPlatformDisplay(EXTPlatformDevice.EGL_PLATFORM_DEVICE_EXT, device, (PointerBuffer) null);
        int[] major = new int[1];
        int[] minor = new int[1];
        if (display == EGL10.EGL_NO_DISPLAY || !EGL10.eglInitialize(display, major, minor) || !EGL15.eglBindAPI(EGL15.EGL_OPENGL_API)) {
            throw new IllegalStateException("No OpenGL: the software device's EGL display failed (0x" + Integer.toHexString(EGL10.eglGetError()) + ")");
        }
        PointerBuffer config = PointerBuffer.allocateDirect(1);
        int[] configs = new int[1];
        EGL10.eglChooseConfig(display, new int[] {EGL15.EGL_RENDERABLE_TYPE, EGL15.EGL_OPENGL_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE}, config, configs);
        long context = configs[0] == 0 ? EGL10.EGL_NO_CONTEXT : EGL10.eglCreateContext(display, config.get(0), EGL10.EGL_NO_CONTEXT,
            new int[] {EGL15.EGL_CONTEXT_MAJOR_VERSION, 3, EGL15.EGL_CONTEXT_MINOR_VERSION, 3,
                EGL15.EGL_CONTEXT_OPENGL_PROFILE_MASK, EGL15.EGL_CONTEXT_OPENGL_CORE_PROFILE_BIT, EGL10.EGL_NONE});
        if (context == EGL10.EGL_NO_CONTEXT || !EGL10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, context)) {
            throw new IllegalStateException("No OpenGL: no 3.3 core context on the software device (0x" + Integer.toHexString(EGL10.eglGetError()) + ")");
        }
    }

    /** Resizes the window; the GUI scale is the largest that keeps at least 320x240 scaled pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0));
    }

    /**
     * The real method also takes a flag that, when set, raises an odd scale by one; this stub has
     * no such argument.
     */
    public int calculateScale(int maxScale) {
        int scale = 1;
        while (scale != maxScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int guiScale) {
        this.guiScale = guiScale;
        this.guiScaledWidth = (int) Math.ceil((double) width / guiScale);
        this.guiScaledHeight = (int) Math.ceil((double) height / guiScale);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }
}
