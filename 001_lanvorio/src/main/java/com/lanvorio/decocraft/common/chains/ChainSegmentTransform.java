/*
 * Places one chain segment's model: where the segment starts, as an offset from the chain entity's
 * position, and which way its spine points, as a yaw about the vertical axis and a pitch up from
 * the horizontal, both in radians. ChainConnectionEntity computes one per segment along the curve
 * and the chain renderers turn each into a translate, rotate-Y(-yaw), rotate-Z(pitch) matrix.
 * Fields are public and final, read directly as st.x or st.yaw.
 */
package com.lanvorio.decocraft.common.chains;

public final class ChainSegmentTransform {

    //Start of the segment, relative to the chain entity's position.
    public final double x;
    public final double y;
    public final double z;

    //Spine direction: atan2(dz, dx) around Y and asin(dy) up from the horizontal, in radians.
    public final float yaw;
    public final float pitch;

    public ChainSegmentTransform(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }
}
