/*
 * Holds the per-bone state a BoneRole fills in at bind time and reads back when it poses the bone.
 * The group and role are fixed, and the remaining fields are written by the role's bind.
 */
package com.lanvorio.decocraft.common.vehicles.roles;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

/** A resolved bone: the group, its role, and settings computed once at bind time. */
public final class BoneBinding {
    public final BBModelParts.OutlinerGroup group;
    public final BoneRole role;

    /** Effective radius in world blocks, used by spinning roles. */
    public float radius;
    /** Stored-space axis (0=x, 1=y, 2=z) a spin or steer rotates about. */
    public int axis = 0;
    /** -1/+1 applied as the role's rotation sign, fixed once at bind. */
    public float sign = 1f;
    /** Whether an ancestor of this bone is a steering bone. */
    public boolean steered;

    /**
     * Leaves radius at 0, axis at 0 (x), sign at +1 and steered false until a role's bind
     * overwrites them.
     */
    public BoneBinding(BBModelParts.OutlinerGroup group, BoneRole role) {
        this.group = group;
        this.role = role;
    }
}
