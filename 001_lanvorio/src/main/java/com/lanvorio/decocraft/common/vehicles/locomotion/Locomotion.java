package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

/**
 * How a vehicle moves — one strategy, swappable per vehicle.
 *
 * A locomotion declares whether it can drive the vehicle right now
 * ({@link #wants}), and moves the body each tick ({@link #tick}). Input
 * arrives as {@link VehicleInput}.
 *
 * <p>To add a vehicle type: implement this interface, register it with
 * {@link Locomotions#register}, and add its id to a vehicle's
 * {@code VehicleKind#locomotion} list.
 */
public interface Locomotion {

    /** Stable id referenced from {@code VehicleKind#locomotion}. */
    String id();

    /** Whether this locomotion can drive the vehicle in its current state
     *  (water presence, flight, …). */
    boolean wants(DecoVehicleEntity vehicle, VehicleState state);

    /** Drive the body one tick under {@code input}, updating {@code s}. */
    void tick(DecoVehicleEntity vehicle, VehicleInput input, VehicleKind kind, VehicleState s);
}
