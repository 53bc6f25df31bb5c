/*
 * Carries one tick of rider controls; NONE is the all-zero input with no keys held.
 */
package com.lanvorio.decocraft.common.vehicles;

/** One tick of rider controls. */
public record VehicleInput(
    float throttle, float steerKeys,
    float lookYaw, float lookPitch,
    boolean jump, boolean sprint) {
    public static final VehicleInput NONE = new VehicleInput(0, 0, 0, 0, false, false);
}
