/*
 * Defines the contract every bone role meets: bind runs once per bone and may reject it, then pose
 * runs each frame and writes one euler component into a shared array. Roles keep no state of their
 * own, so one instance serves every bone it claims.
 */
package com.lanvorio.decocraft.common.vehicles.roles;

import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

/**
 * How a vehicle bone behaves. Roles are stateless and shared; the per-bone state lives in a
 * {@link BoneBinding}.
 *
 * <p>Register a custom role with {@link BoneRoles#register(String, BoneRole)}; it claims any bone
 * whose name carries that token. Built-in: {@code wheel}, {@code steer},
 * {@code handlebar}/{@code steering}, {@code pedal}/{@code crank}.
 */
public interface BoneRole {
    /**
     * Capture the per-bone settings (rotation axis, sign, radius) for the model. Returns false to
     * drop the bone.
     */
    boolean bind(BoneBinding b, BBModel model, float scale, float[] forward);

    /** Write this bone's animated euler (degrees, stored space) onto {@code out} for {@code partial}. */
    void pose(BoneBinding b, VehicleState s, VehicleKind kind, float partial, float[] out);

    /** The bone's name split into fragment tokens, for role lookup. */
    static String[] tokens(BBModelParts.OutlinerGroup g) {
        // A null name gives no tokens, so lookup finds no role. Otherwise the name is lowercased
        // and split on runs of underscores or whitespace, e.g. "Wheel_FL" gives ["wheel", "fl"].
        return g.name == null ? new String[0] : g.name.toLowerCase().split("[_\\s]+");
    }
}
