// Stand-in of the host (Minecraft): the framebuffer a render type draws into; without the extra level targets every one is the main target.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

public class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> Minecraft.getInstance().getMainRenderTarget());
    public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity_target", () -> Minecraft.getInstance().getMainRenderTarget());

    private final String name;
    private final Supplier<RenderTarget> renderTargetSupplier;

    public OutputTarget(String name, Supplier<RenderTarget> renderTargetSupplier) {
        this.name = name;
        this.renderTargetSupplier = renderTargetSupplier;
    }

    public RenderTarget getRenderTarget() {
        return renderTargetSupplier.get();
    }

    @Override
    public String toString() {
        return "OutputTarget[" + name + "]";
    }
}
