/*
 * Fabric client entrypoint that brackets ClientHandler.setup() with start and completion log
 * messages.
 */
package com.lanvorio.decocraft.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the class as client-only, so it is meant to load only in a client environment.
 */
@Environment(EnvType.CLIENT)
public class DecofabricClient implements ClientModInitializer {
    
    public static final Logger LOGGER = LoggerFactory.getLogger("decocraft-client");
    
    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Decocraft client-side components...");
        // Client-side code handled by ClientHandler
        ClientHandler.setup();
        // Logged only after setup returns normally, so an exception from setup skips this message.
        LOGGER.info("Decocraft client-side initialization complete");
    }
}
