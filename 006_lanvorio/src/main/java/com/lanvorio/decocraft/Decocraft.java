/*
 * Boots the mod. The constructor hooks every deferred register of the common modules and the
 * packet channel into the mod event bus, then subscribes the three lifecycle handlers on that same
 * bus. Registration has to happen here, before the bus fires its registry events, so that the
 * RegistryObject lookups made later during client setup resolve. getResource is the shared helper
 * that places ids under this mod's namespace.
 */
package com.lanvorio.decocraft;

import com.lanvorio.decocraft.client.ClientHandler;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleContainers;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.GatherDataEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(Decocraft.MOD_ID)
public class Decocraft {

    public static final String MOD_ID = "decocraft";
    private static final Logger LOGGER = LogManager.getLogger();

    public Decocraft() {
        // Register the module deferred registers
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();

        ModuleParticleTypes.REGISTER.register(bus);
        ModuleBlocks.REGISTER.register(bus);
        ModuleItems.REGISTER.register(bus);
        ModuleEntities.REGISTER.register(bus);
        ModuleTileEntities.REGISTER.register(bus);
        ModuleSounds.REGISTER.register(bus);
        ModuleContainers.REGISTER.register(bus);
        DecocraftPacketHandler.register();

        // Register the setup methods for modloading
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onCommonSetup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onClientSetup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onDataSetup);
    }

    /**
     * Builds a namespaced id; for example getResource("seat") yields decocraft:seat.
     */
    public static ResourceLocation getResource(String name) {
        return new ResourceLocation(Decocraft.MOD_ID, name);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // Runs only on the client dist, which is where the renderer and screen bindings made by
        // ClientHandler belong.
        ClientHandler.setup();
    }

    private void onDataSetup(GatherDataEvent event) {
    }
}
