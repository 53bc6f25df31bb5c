// Stand-in of the host (Minecraft): the render thread's GL state, kept in plain fields: active unit, bound textures, blend, framebuffers, pixel store, programs and their uniforms. The active unit, the bound texture and the pixel store also reach the OpenGL context, as the mod's own GL calls rely on them.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;

public class GlStateManager {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_FRAMEBUFFER = 0x8D40;
    public static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    public static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int MAX_UNITS = 32;

    private static int activeTexture;
    private static final int[] BOUND_TEXTURES = new int[MAX_UNITS];
    private static boolean blend;
    private static final int[] BLEND_FUNC = {1, 0, 1, 0};
    private static int readFramebuffer;
    private static int drawFramebuffer;
    private static final Map<Integer, Integer> PIXEL_STORE = new HashMap<>();
    private static int currentProgram;
    private static final Map<Integer, Program> PROGRAMS = new HashMap<>();
    private static int nextProgram = 1;

    private GlStateManager() {
    }

    public static void _activeTexture(int texture) {
        activeTexture = texture - GL_TEXTURE0;
        GL13C.glActiveTexture(texture);
    }

    public static int _getActiveTexture() {
        return activeTexture + GL_TEXTURE0;
    }

    public static void _bindTexture(int texture) {
        BOUND_TEXTURES[activeTexture] = texture;
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
    }

    public static int _getTextureId(int unit) {
        return BOUND_TEXTURES[unit];
    }

    public static void _enableBlend() {
        blend = true;
    }

    public static void _disableBlend() {
        blend = false;
    }

    public static boolean _isBlendEnabled() {
        return blend;
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        BLEND_FUNC[0] = srcRgb;
        BLEND_FUNC[1] = dstRgb;
        BLEND_FUNC[2] = srcAlpha;
        BLEND_FUNC[3] = dstAlpha;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        if (target == GL_FRAMEBUFFER || target == GL_READ_FRAMEBUFFER) {
            readFramebuffer = framebuffer;
        }
        if (target == GL_FRAMEBUFFER || target == GL_DRAW_FRAMEBUFFER) {
            drawFramebuffer = framebuffer;
        }
    }

    public static int _getDrawFramebuffer() {
        return drawFramebuffer;
    }

    public static int _getReadFramebuffer() {
        return readFramebuffer;
    }

    public static void _pixelStore(int name, int value) {
        PIXEL_STORE.put(name, value);
        GL11C.glPixelStorei(name, value);
    }

    /** A new program whose uniforms (by name) get locations in the order given. */
    public static int glCreateProgram(Iterable<String> activeUniforms) {
        int id = nextProgram++;
        Program program = new Program();
        for (String uniform : activeUniforms) {
            program.locations.putIfAbsent(uniform, program.locations.size());
        }
        PROGRAMS.put(id, program);
        return id;
    }

    public static void glDeleteProgram(int program) {
        PROGRAMS.remove(program);
        if (currentProgram == program) {
            currentProgram = 0;
        }
    }

    public static void _glUseProgram(int program) {
        currentProgram = program;
    }

    public static int _glGetUniformLocation(int program, CharSequence name) {
        Program p = PROGRAMS.get(program);
        if (p == null) {
            return -1;
        }
        Integer location = p.locations.get(name.toString());
        return location == null ? -1 : location;
    }

    public static void _glUniform1i(int location, int value) {
        Program p = PROGRAMS.get(currentProgram);
        if (p != null && location >= 0) {
            p.values.put(location, value);
        }
    }

    /** The int uniform value last set at the location of the program, or 0. */
    public static int _glGetUniformi(int program, int location) {
        Program p = PROGRAMS.get(program);
        return p == null ? 0 : p.values.getOrDefault(location, 0);
    }

    private static final class Program {
        final Map<String, Integer> locations = new HashMap<>();
        final Map<Integer, Integer> values = new HashMap<>();
    }
}
