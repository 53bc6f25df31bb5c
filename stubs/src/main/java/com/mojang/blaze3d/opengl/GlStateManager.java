// Stand-in of the host (Minecraft): the render thread's GL state, kept in plain fields: active unit, bound textures, blend, framebuffers, pixel store. The active unit, the bound texture, texture names and the pixel store also reach the OpenGL context, as the mod's own GL calls rely on them; shaders, programs and their uniforms live on the context.
package com.mojang.blaze3d.opengl;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;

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

    public static int _genTexture() {
        return GL11C.glGenTextures();
    }

    /** Deletes the texture; a unit that held it holds none. */
    public static void _deleteTexture(int texture) {
        GL11C.glDeleteTextures(texture);
        for (int unit = 0; unit < MAX_UNITS; unit++) {
            if (BOUND_TEXTURES[unit] == texture) {
                BOUND_TEXTURES[unit] = 0;
            }
        }
    }

    public static int _getTextureId(int unit) {
        return BOUND_TEXTURES[unit];
    }

    /**
     * Blending only sets this flag, which _isBlendEnabled reads, and _disableBlend only clears it;
     * no GL call is made, unlike Minecraft, where these switch blending on the context.
     */
    public static void _enableBlend() {
        blend = true;
    }

    public static void _disableBlend() {
        blend = false;
    }

    public static boolean _isBlendEnabled() {
        return blend;
    }

    /**
     * Only the four factors are recorded; nothing reaches the GL context, unlike Minecraft, which
     * sets them there.
     */
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        BLEND_FUNC[0] = srcRgb;
        BLEND_FUNC[1] = dstRgb;
        BLEND_FUNC[2] = srcAlpha;
        BLEND_FUNC[3] = dstAlpha;
    }

    /**
     * Only the names are recorded; no framebuffer is bound on the context, unlike Minecraft, which
     * binds it.
     */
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

    public static int glCreateShader(int type) {
        return GL20C.glCreateShader(type);
    }

    public static void glShaderSource(int shader, String source) {
        GL20C.glShaderSource(shader, source);
    }

    public static void glCompileShader(int shader) {
        GL20C.glCompileShader(shader);
    }

    public static int glGetShaderi(int shader, int name) {
        return GL20C.glGetShaderi(shader, name);
    }

    public static String glGetShaderInfoLog(int shader, int maxLength) {
        return GL20C.glGetShaderInfoLog(shader, maxLength);
    }

    public static void glDeleteShader(int shader) {
        GL20C.glDeleteShader(shader);
    }

    public static int glCreateProgram() {
        return GL20C.glCreateProgram();
    }

    public static void glAttachShader(int program, int shader) {
        GL20C.glAttachShader(program, shader);
    }

    public static void _glBindAttribLocation(int program, int index, CharSequence name) {
        GL20C.glBindAttribLocation(program, index, name);
    }

    public static void glLinkProgram(int program) {
        GL20C.glLinkProgram(program);
    }

    public static int glGetProgrami(int program, int name) {
        return GL20C.glGetProgrami(program, name);
    }

    public static String glGetProgramInfoLog(int program, int maxLength) {
        return GL20C.glGetProgramInfoLog(program, maxLength);
    }

    public static void glDeleteProgram(int program) {
        GL20C.glDeleteProgram(program);
    }

    public static void _glUseProgram(int program) {
        GL20C.glUseProgram(program);
    }

    public static int _glGetUniformLocation(int program, CharSequence name) {
        return GL20C.glGetUniformLocation(program, name);
    }

    public static void _glUniform1i(int location, int value) {
        GL20C.glUniform1i(location, value);
    }
}
