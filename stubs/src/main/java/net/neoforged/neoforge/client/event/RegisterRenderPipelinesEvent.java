// Stand-in of the host (NeoForge): posted on the mod bus so that mods name the render pipelines they draw with, to be
// made ready before use.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final Consumer<RenderPipeline> registrar;

    /** Hands each pipeline registered to the registrar (the device that prepares pipelines). */
    public RegisterRenderPipelinesEvent(Consumer<RenderPipeline> registrar) {
        this.registrar = registrar;
    }

    public void registerPipeline(RenderPipeline pipeline) {
        registrar.accept(pipeline);
    }
}
