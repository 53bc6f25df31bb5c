/*
 * Sets up client-side rendering for the decocraft blocks, models and particles on the mod event
 * bus. During client setup, each block in ModuleBlocks.DECOBLOCKS gets a render layer chosen from
 * its meta, and the animated tile entity type is paired with AnimatedRenderer. Two other handlers
 * register the "bbmodel" geometry loader and the providers for the smoke, flame and falling-water
 * particle types. The handlers share no state, and each runs when its own event fires.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.client.particles.ParticleFallingLiquid;
import com.lanvorio.decocraft.client.particles.ParticleFlame;
import com.lanvorio.decocraft.client.particles.ParticleSmoke;
import com.lanvorio.decocraft.client.render.AnimatedRenderer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleParticleTypes;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;

import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "decocraft", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ClientEvents
{
    @SubscribeEvent
    public static void clientSetup(final FMLClientSetupEvent event) 
    {
        // Both layers are fetched once before the loop and reused for every block.
        RenderType cutoutCulling = RenderType.m_110463_();
        RenderType translucentCulling = RenderType.m_110466_();
        for(Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet())
        {
            // The cast requires every DECOBLOCKS value to be a DecocraftBlock; any other Block
            // would throw ClassCastException here.
            DecocraftBlock block = (DecocraftBlock) entry.getValue();
            // Blocks whose type is not "animated" get a layer chosen by their transparency flag,
            // so a block with transparency false goes to cutoutCulling.
            if (!Objects.equals(block.meta.type, "animated"))
            {
                RenderType renderer;
                if (!block.meta.transparency)
                {
                    renderer = cutoutCulling;
                }
                else
                {
                    renderer = translucentCulling;
                }
                ItemBlockRenderTypes.setRenderLayer(block, renderer);
            }
            else
            {
                // Animated blocks always use the translucent layer, whatever their transparency
                // flag says.
                ItemBlockRenderTypes.setRenderLayer(block, translucentCulling);
            }
        }
        // Each animated tile entity is passed to a new AnimatedRenderer built from the constructor
        // reference.
        BlockEntityRenderers.m_173590_(ModuleTileEntities.ANIMATED_TE.get(), AnimatedRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        // Models that name "bbmodel" as their loader are all built by the one shared
        // BlockbenchLoader instance.
        event.register("bbmodel", BlockbenchLoader.INSTANCE);
    }
    
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event)
    {
    	// The normal and small variants of each particle type are registered with separate
    	// provider classes.
    	event.register(ModuleParticleTypes.SMOKE_NORMAL.get(), ParticleSmoke.ProviderNormal::new);
    	event.register(ModuleParticleTypes.SMOKE_SMALL.get(), ParticleSmoke.ProviderSmall::new);

		event.register(ModuleParticleTypes.FLAME_NORMAL.get(), ParticleFlame.ProviderNormal::new);
		event.register(ModuleParticleTypes.FLAME_SMALL.get(), ParticleFlame.ProviderSmall::new);

		event.register(ModuleParticleTypes.FALLING_WATER.get(), ParticleFallingLiquid.FactoryWaterRandom::new);


    }
}
