/*
 * Client-to-server packet carrying a float scroll offset, which the server thread forwards to
 * scroll on the player's open DecobenchScreenHandler. Any other screen, or a null player, makes it
 * a no-op.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record CDecobenchScroll(float scrollOffset) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchScroll> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decobench_scroll")
    );

    public static final class_9139<class_2540, CDecobenchScroll> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecobenchScroll.write(payload, buf),
            buf -> CDecobenchScroll.read(buf)
    );

    /**
     * One float is written and read back. The value is passed through unchanged, with no clamping
     * here, so any range rule lives in scroll.
     */
    public static void write(CDecobenchScroll payload, class_2540 buf) {
        buf.method_52941(payload.scrollOffset);
    }

    public static CDecobenchScroll read(class_2540 buf) {
        float scrollOffset = buf.readFloat();
        return new CDecobenchScroll(scrollOffset);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchScroll payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            // Checked inside the queued task, so a screen closed between receipt and execution
            // drops the offset instead of applying it elsewhere.
            class_1703 screen = player.field_7512;
            if (!(screen instanceof DecobenchScreenHandler decobench)) {
                return;
            }

            decobench.scroll(payload.scrollOffset);
        });
    }
}
