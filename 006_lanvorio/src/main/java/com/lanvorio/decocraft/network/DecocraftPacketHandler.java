/*
 * Creates the mod's single network channel and registers every message type on it, each with its
 * encoder, decoder and handler.
 */
package com.lanvorio.decocraft.network;

import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import com.lanvorio.decocraft.network.server.SUpdateAnimation;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.simple.SimpleChannel;

public class DecocraftPacketHandler {
    private static final String PROTOCOL_VERSION = "1";
    /**
     * The version supplier and both acceptance checks use the same string, so a client and server
     * connect on this channel only when both report exactly "1". Changing PROTOCOL_VERSION makes
     * peers built with the old value incompatible.
     */
    public static final SimpleChannel HANDLER = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("decocraft", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    public static void register() {
        // Discriminator ids are assigned in call order starting at 0: SUpdateAnimation gets 0,
        // CDecobenchClick 1, and so on up to CDecomposerCraft 6. Both sides must register in the
        // same order, because inserting or reordering a line shifts every id after it.
        int id = 0;
        HANDLER.registerMessage(id++, SUpdateAnimation.class, SUpdateAnimation::encoder, SUpdateAnimation::decoder, SUpdateAnimation.Handler::handle);
        HANDLER.registerMessage(id++, CDecobenchClick.class, CDecobenchClick::encoder, CDecobenchClick::decoder, CDecobenchClick.Handler::handle);
        HANDLER.registerMessage(id++, CDecobenchSelectTab.class, CDecobenchSelectTab::encoder, CDecobenchSelectTab::decoder, CDecobenchSelectTab.Handler::handle);
        HANDLER.registerMessage(id++, CDecobenchSearch.class, CDecobenchSearch::encoder, CDecobenchSearch::decoder, CDecobenchSearch.Handler::handle);
        HANDLER.registerMessage(id++, CDecobenchScroll.class, CDecobenchScroll::encoder, CDecobenchScroll::decoder, CDecobenchScroll.Handler::handle);
        HANDLER.registerMessage(id++, CDecobenchCraft.class, CDecobenchCraft::encoder, CDecobenchCraft::decoder, CDecobenchCraft.Handler::handle);
        HANDLER.registerMessage(id++, CDecomposerCraft.class, CDecomposerCraft::encoder, CDecomposerCraft::decoder, CDecomposerCraft.Handler::handle);
    }

}
