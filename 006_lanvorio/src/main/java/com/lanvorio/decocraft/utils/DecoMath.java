/*
 * Holds a small float interpolation helper.
 */
package com.lanvorio.decocraft.utils;

public class DecoMath {

    /**
     * Will calculate the linear interpolation between two values.
     * 
     * @param x0 to first value
     * @param x1 to second value
     * @param t 0.0 to 1.0
     * @return value between x0 and x1
     */
    public static float lerp(float x0, float x1, float t) {
        // With x0=2, x1=10 and t=0.25 this gives 2+0.25*8=4; t outside 0 to 1 is not clamped, so
        // the result then lies outside the two values.
        return (x0 + t * (x1 - x0));
    }
}
