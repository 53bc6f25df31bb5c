/*
 * Provides two shared render types, one for cutout and one for translucent decoration geometry.
 * Both are built once when the class loads and are handed out through the static getters.
 */
package com.lanvorio.decocraft.client.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;

/**
 * Subclassing RenderType gives access to its protected static factory and state constants. The
 * private constructor only forwards to the superclass, and no instance is created here.
 */
public class DecoRender extends RenderType {

    private static final RenderType DECO_CUTOUT = func_228633_a_("deco_cutout", DefaultVertexFormats.field_176600_a, 7, 131072, true, false, State.func_228694_a_().func_228723_a_(field_228520_l_).func_228716_a_(field_228533_y_).func_228719_a_(field_228528_t_).func_228724_a_(field_228522_n_).func_228713_a_(field_228518_j_).func_228714_a_(field_228491_A_).func_228728_a_(true));
    /**
     * Compared with the cutout type, this one has twice the buffer size (262144 against 131072), a
     * true sixth argument and a different state chain.
     */
    private static final RenderType DECO_TRANSLUCENT = func_228633_a_("deco_translucent", DefaultVertexFormats.field_176600_a, 7, 262144, true, true, State.func_228694_a_().func_228723_a_(field_228520_l_).func_228719_a_(field_228528_t_).func_228724_a_(field_228521_m_).func_228726_a_(field_228515_g_).func_228721_a_(field_239236_S_).func_228714_a_(field_228491_A_).func_228728_a_(true));

    private DecoRender(String name, VertexFormat vertexFormat, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable startAction, Runnable endAction)
    {
        super(name, vertexFormat, drawMode, bufferSize, useDelegate, needsSorting, startAction, endAction);
    }

    public static RenderType decoCutout() {
        return DECO_CUTOUT;
    }

    public static RenderType decoTranslucent() {
        return DECO_TRANSLUCENT;
    }
}
