/*
 * Client-to-server packet carrying the decobench search text, which the server thread hands to
 * search on the sender's open DecobenchScreenHandler. The text is dropped if the player is null or
 * another screen is open.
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

public record CDecobenchSearch(String searchText) implements class_8710 {
    public static final class_8710.class_9154<CDecobenchSearch> ID = new class_8710.class_9154<>(
            class_2960.method_60655("decocraft", "decobench_search")
    );

    public static final class_9139<class_2540, CDecobenchSearch> CODEC = class_9139.method_56438(
            (payload, buf) -> CDecobenchSearch.write(payload, buf),
            buf -> CDecobenchSearch.read(buf)
    );

    /**
     * The string is written with method_10814 and read back with method_19772. That pair must stay
     * matched, since the text is the packet's only field.
     */
    public static void write(CDecobenchSearch payload, class_2540 buf) {
        buf.method_10814(payload.searchText);
    }

    public static CDecobenchSearch read(class_2540 buf) {
        String searchText = buf.method_19772();
        return new CDecobenchSearch(searchText);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }

    public static void handle(CDecobenchSearch payload, ServerPlayNetworking.Context context) {
        class_3222 player = context.player();

        context.server().execute(() -> {
            if (player == null) {
                return;
            }

            class_1703 screen = player.field_7512;
            if (!(screen instanceof DecobenchScreenHandler decobench)) {
                return;
            }

            // The text goes to search exactly as decoded, with no trimming or length check in this
            // class.
            decobench.search(payload.searchText);
        });
    }
}
