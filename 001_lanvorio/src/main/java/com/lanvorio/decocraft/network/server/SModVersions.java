/*
 * Sends a table that maps each mod id to a display name and version, built locally from
 * ModVersions.local(). On receipt, the decoded table goes to ModVersionCheck.compare on the main
 * thread. On the wire it is a VarInt count followed by id, name and version strings for each
 * entry.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.client.ModVersionCheck;
import com.lanvorio.decocraft.common.ModVersions;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SModVersions(Map<String, ModVersions.Mod> mods) implements CustomPacketPayload {
    public static final Type<SModVersions> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "mod_versions"));

    public static final StreamCodec<FriendlyByteBuf, SModVersions> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.mods.size());
                p.mods.forEach((id, mod) -> {
                    buf.writeUtf(id);
                    buf.writeUtf(mod.name());
                    buf.writeUtf(mod.version());
                });
            },
            buf -> {
                int count = buf.readVarInt();
                // A TreeMap keeps the decoded entries sorted by id; if the same id arrives twice,
                // the later name and version replace the earlier ones.
                Map<String, ModVersions.Mod> mods = new TreeMap<>();
                for (int i = 0; i < count; i++) {
                    // The key is read before the Mod constructor's two reads, which matches the
                    // id, name, version order of the writer.
                    mods.put(buf.readUtf(), new ModVersions.Mod(buf.readUtf(), buf.readUtf()));
                }
                return new SModVersions(mods);
            }
    );

    public static SModVersions local() {
        return new SModVersions(ModVersions.local());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SModVersions payload, IPayloadContext context) {
        context.enqueueWork(() -> ModVersionCheck.compare(payload.mods));
    }
}
