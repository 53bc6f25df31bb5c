/*
 * Refreshes an animation's expression-driven data points from a variable source. The first call
 * scans animators and keyframes and caches the dynamic points on the animation, so later calls
 * only walk the cached list.
 */
package com.lanvorio.decocraft.common.rig;

import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.ArrayList;
import java.util.List;

public final class RigExpressions {

    private RigExpressions() {
    }



    /**
     * Refresh the dynamic data points of one animation, collecting them on first use.
     */
    public static void update(BBModelParts.Animation anim, Expr.Vars vars) {

        if (anim == null) {
            return;
        }

        List<BBModelParts.DataPoint> dynamic = anim.dynamic;

        // Null means the animation has not been scanned yet. An empty list is a valid result, so
        // animations without dynamic points are not rescanned.
        if (dynamic == null) {
            dynamic = new ArrayList<>();
            if (anim.animators != null) {
                for (BBModelParts.Animator animator : anim.animators.values()) {
                    if (animator.keyframes == null) {
                        continue;
                    }
                    for (BBModelParts.Keyframe kf : animator.keyframes) {
                        if (kf.data_points == null) {
                            continue;
                        }
                        for (BBModelParts.DataPoint point : kf.data_points) {
                            if (point != null && point.dynamic()) {
                                dynamic.add(point);
                            }
                        }
                    }
                }
            }
            // The list is cached even when empty, so data points added to keyframes after this
            // call are never picked up.
            anim.dynamic = dynamic;
        }

        for (int i = 0; i < dynamic.size(); i++) {
            dynamic.get(i).update(vars);
        }

    }

}
