/*
 * Keeps locomotions in an insertion-ordered map keyed by id and picks one per tick from the ids a
 * VehicleKind lists. The built-in constants register themselves during class initialisation, so
 * the map is filled before pick can run.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registry of locomotions + the selection policy. Call {@link #register} to add a vehicle type, then name it in data. */
public final class Locomotions {
    private Locomotions() {}

    private static final Map<String, Locomotion> BY_ID = new LinkedHashMap<>();

    /** Built-in locomotions. A data id with no registered locomotion is
     *  ignored (selection just skips it). */
    public static final Locomotion GROUND = register(new GroundLocomotion());
    public static final Locomotion HOVER  = register(new HoverLocomotion());
    public static final Locomotion PLANE  = register(new PlaneLocomotion());
    public static final Locomotion WATER  = register(new WaterLocomotion());

    /** Registers a locomotion under its id and returns it. */
    public static Locomotion register(Locomotion locomotion) {
        // A second locomotion with the same id replaces the first. LinkedHashMap keeps the
        // original slot in iteration order.
        BY_ID.put(locomotion.id(), locomotion);
        return locomotion;
    }

    /** Picks the locomotion for this tick: the first one in the vehicle's list
     *  that {@code wants} to act, else the first known one in the list, else
     *  {@link #GROUND}. */
    public static Locomotion pick(VehicleKind kind, DecoVehicleEntity vehicle, VehicleState state) {
        Locomotion first = null;
        // List order is priority: earlier ids are asked first.
        for (String id : kind.locomotion) {
            Locomotion l = BY_ID.get(id);
            if (l == null) continue;
            // The first registered id is kept as the fallback whether or not it wants to act.
            if (first == null) first = l;
            if (l.wants(vehicle, state)) return l;
        }
        // Example: list ["plane","ground"] in water. Plane declines without the flying flag or a
        // jump takeoff, and ground declines in water, so plane is returned as the first known id.
        return first != null ? first : GROUND;
    }
}
