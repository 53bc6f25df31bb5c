/*
 * Hooks four Fabric sleep events so a DecoBedBlock acts as a bed; register must be called once for
 * any of them to apply. Sleeping on a deco bed is always allowed, and the sleeper faces opposite
 * the block's field_12481 direction. On waking, the sleeper is placed one block out from the bed.
 * For other blocks the vanilla answers pass through, and the time-reset callback returns true in
 * every case.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;

public class DecoBedSleepHandler {
    public static void register() {
        EntitySleepEvents.ALLOW_BED.register(DecoBedSleepHandler::allowBed);
        EntitySleepEvents.MODIFY_SLEEPING_DIRECTION.register(DecoBedSleepHandler::modifySleepDir);
        EntitySleepEvents.ALLOW_RESETTING_TIME.register(DecoBedSleepHandler::allowReset);
        EntitySleepEvents.MODIFY_WAKE_UP_POSITION.register(DecoBedSleepHandler::modifyWakePos);
    }

    /* ---------- callbacks ---------- */

    private static class_1269 allowBed(
            class_1309 entity, class_2338 pos, class_2680 state, boolean vanilla
    ) {
        // A deco bed always gets field_5812; for other blocks the vanilla flag maps to field_5812
        // when true and to field_5811 when false.
        return state.method_26204() instanceof DecoBedBlock
                ? class_1269.field_5812
                : (vanilla ? class_1269.field_5812 : class_1269.field_5811);
    }

    private static class_2350 modifySleepDir(
            class_1309 entity, class_2338 pos, class_2350 vanilla
    ) {
        // The callback gives no block state, so it is read from the entity's world at the bed
        // position.
        class_2680 state = entity.method_37908().method_8320(pos);
        return state.method_26204() instanceof DecoBedBlock
                ? state.method_11654(class_2741.field_12481).method_10153()
                : vanilla;
    }

    private static boolean allowReset(class_1657 player) {
        class_2338 pos = player.method_18398().orElse(null);
        // A player with no sleeping position gets true, and every later path also returns true, so
        // this callback never blocks the time reset.
        if (pos == null) return true;
        class_2680 state = player.method_37908().method_8320(pos);
        if (state.method_26204() instanceof DecoBedBlock) return true;
        return true;
    }

    private static class_243 modifyWakePos(
            class_1309 entity, class_2338 pos, class_2680 state, class_243 vanilla
    ) {
        if (!(state.method_26204() instanceof DecoBedBlock)) return vanilla;
        class_2350 dir = state.method_11654(class_2741.field_12481);
        // Starts at the block centre in x and z and 0.5625 above its base, then steps one block
        // along the x and z of the opposite facing; example: position (10, 64, 5) with a step of
        // (1, 0) gives (11.5, 64.5625, 5.5).
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5625, pos.method_10260() + 0.5)
                .method_1019(new class_243(dir.method_10153().method_10148(), 0.0, dir.method_10153().method_10165()));
    }
}
