/*
 * Holds the driving values the bone roles read each tick. beginTick must run before a tick writes
 * new values, so that the O fields hold the previous tick's values and the getters can blend
 * between the two.
 */
package com.lanvorio.decocraft.common.vehicles;

/**
 * The driving state read by the bone roles, with the previous tick's values kept for interpolation.
 */
public class VehicleState {

    public float speed;

    /** Distance travelled, and its value at the start of the tick. */
    public float distance, distanceO;

    /** Walk cycle position and speed, and the speed at the start of the tick. */
    public float walkPos, walkSpeed, walkSpeedO;

    /** Steering, and its value at the start of the tick. */
    public float steer, steerO;

    /** Lean, and its value at the start of the tick. */
    public float lean, leanO;

    public float throttle;
    public boolean sprint;

    public float surface = 1;

    public boolean jump;
    public boolean flying;

    /** Whether the vehicle is in water. */
    public boolean inWater;

    /**
     * Only distance, walkSpeed, steer and lean keep a previous value. Speed, throttle and walkPos
     * are not copied.
     */
    public void beginTick() {
        distanceO = distance;
        walkSpeedO = walkSpeed;
        steerO = steer;
        leanO = lean;
    }

    /**
     * Blends linearly between the two ticks: partial 0 gives the previous value and 1 the current.
     * For example, 10 and 12 at partial 0.25 give 10.5.
     */
    public float distance(float partial) {
        return distanceO + (distance - distanceO) * partial;
    }

    public float walkSpeed(float partial) {
        return walkSpeedO + (walkSpeed - walkSpeedO) * partial;
    }

    /** The walk position at the partial tick, stepped back by the part of this tick's speed not yet reached. */
    public float walkPos(float partial) {
        // For example, walkPos 5 and walkSpeed 0.4 at partial 0.5 give 4.8. At partial 1 this
        // equals walkPos.
        return walkPos - walkSpeed * (1 - partial);
    }

    public float steer(float partial) {
        return steerO + (steer - steerO) * partial;
    }

    public float lean(float partial) {
        return leanO + (lean - leanO) * partial;
    }
}
