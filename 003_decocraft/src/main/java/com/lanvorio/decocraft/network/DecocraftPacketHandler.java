/*
 * Registers the mod's custom network payloads with Fabric and ties each one to the static handle
 * method of its record. registerServerReceivers covers the six client-to-server payloads and
 * registerClientReceivers covers the three server-to-client ones, so each must run before its side
 * can decode those packets. GenericPayload is a separate payload that carries a key followed by an
 * arbitrary byte blob, and createPayload is a plain factory for it.
 */
package com.lanvorio.decocraft.network;

import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public class DecocraftPacketHandler {

    /**
     * These keys are built from the same "decocraft" names that each payload record passes for its
     * own ID. The registration below goes through the records' ID constants rather than these
     * fields.
     */
    public static final class_2960 C_DECOBENCH_CLICK = class_2960.method_60655("decocraft", "decobench_click");
    public static final class_2960 C_DECOBENCH_CRAFT = class_2960.method_60655("decocraft", "decobench_craft");
    public static final class_2960 C_DECOBENCH_SCROLL = class_2960.method_60655("decocraft", "decobench_scroll");
    public static final class_2960 C_DECOBENCH_SEARCH = class_2960.method_60655("decocraft", "decobench_search");
    public static final class_2960 C_DECOBENCH_SELECT_TAB = class_2960.method_60655("decocraft", "decobench_select_tab");
    public static final class_2960 C_DECOMPOSER_CRAFT = class_2960.method_60655("decocraft", "decomposer_craft");
    public static final class_2960 S_SYNC_ALL_UNDERLAYS = class_2960.method_60655("decocraft", "sync_all_underlays");
    public static final class_2960 S_SYNC_UNDERLAY_ADD = class_2960.method_60655("decocraft", "sync_underlay_add");
    public static final class_2960 S_SYNC_UNDERLAY_REMOVE = class_2960.method_60655("decocraft", "sync_underlay_remove");

    public static void registerServerReceivers() {
        // Each client-to-server type is registered with its codec before any receiver is added,
        // because Fabric expects the type to be known when a receiver for it is registered.
        PayloadTypeRegistry.playC2S().register(CDecobenchClick.ID, CDecobenchClick.CODEC);
        PayloadTypeRegistry.playC2S().register(CDecobenchCraft.ID, CDecobenchCraft.CODEC);
        PayloadTypeRegistry.playC2S().register(CDecobenchScroll.ID, CDecobenchScroll.CODEC);
        PayloadTypeRegistry.playC2S().register(CDecobenchSearch.ID, CDecobenchSearch.CODEC);
        PayloadTypeRegistry.playC2S().register(CDecobenchSelectTab.ID, CDecobenchSelectTab.CODEC);
        PayloadTypeRegistry.playC2S().register(CDecomposerCraft.ID, CDecomposerCraft.CODEC);

        // Each receiver forwards to the payload's static handle, which queues its work with
        // context.server().execute.
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchClick.ID, (payload, context) -> CDecobenchClick.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchCraft.ID, (payload, context) -> CDecobenchCraft.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchScroll.ID, (payload, context) -> CDecobenchScroll.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchSearch.ID, (payload, context) -> CDecobenchSearch.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchSelectTab.ID, (payload, context) -> CDecobenchSelectTab.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecomposerCraft.ID, (payload, context) -> CDecomposerCraft.handle(payload, context));
    }

    public static void registerClientReceivers() {
        // The server-to-client sync payloads follow the same pattern: their types and codecs are
        // registered first, then the client receivers.
        PayloadTypeRegistry.playS2C().register(SSyncAllUnderlays.ID, SSyncAllUnderlays.CODEC);
        PayloadTypeRegistry.playS2C().register(SSyncUnderlayAdd.ID, SSyncUnderlayAdd.CODEC);
        PayloadTypeRegistry.playS2C().register(SSyncUnderlayRemove.ID, SSyncUnderlayRemove.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(SSyncAllUnderlays.ID, (payload, context) -> SSyncAllUnderlays.handle(payload, context));
        ClientPlayNetworking.registerGlobalReceiver(SSyncUnderlayAdd.ID, (payload, context) -> SSyncUnderlayAdd.handle(payload, context));
        ClientPlayNetworking.registerGlobalReceiver(SSyncUnderlayRemove.ID, (payload, context) -> SSyncUnderlayRemove.handle(payload, context));
    }

    /**
     * Payload carrying an identifier followed by the remaining raw buffer contents.
     */
    public record GenericPayload(class_2960 id, class_2540 buf) implements class_8710 {
        /**
         * One fixed type key is shared by every GenericPayload, whatever id an instance carries,
         * so all of them decode through the CODEC below.
         */
        public static final class_8710.class_9154<GenericPayload> ID =
                new class_8710.class_9154<>(class_2960.method_60655("decocraft", "generic"));

        /**
         * Pairs write with the reading constructor, and the two must stay symmetric: the key goes
         * first, then every remaining byte.
         */
        public static final class_9139<class_2540, GenericPayload> CODEC =
                class_8710.method_56484(
                        (payload, buf) -> payload.write(buf),
                        buf -> new GenericPayload(buf)
                );

        /**
         * Reads the key, then copies every byte still readable into a new buffer, which leaves the
         * source fully consumed. For example, with 12 bytes left after the key, the payload's buf
         * holds exactly those 12.
         */
        public GenericPayload(class_2540 buf) {
            this(buf.method_10810(), new class_2540(buf.readBytes(buf.readableBytes())));
        }

        public void write(class_2540 buf) {
            buf.method_10812(this.id);
            // This writeBytes overload with an index and length leaves this.buf's reader index
            // alone, so writing the same payload twice sends the same bytes both times.
            buf.writeBytes(this.buf, this.buf.readerIndex(), this.buf.readableBytes());
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    /**
     * The record keeps the given buffer itself, not a copy. Any bytes the caller reads from it
     * before the payload is written are not sent, since write starts at its reader index.
     */
    public static GenericPayload createPayload(class_2960 id, class_2540 buf) {
        return new GenericPayload(id, buf);
    }
}
