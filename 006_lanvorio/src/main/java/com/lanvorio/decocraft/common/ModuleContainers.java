/*
 * Creates the menu types for the bench and decomposer containers and registers them under the
 * decocraft namespace during a RegisterEvent. The static fields stay null until register has run.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.containers.DecobenchContainer;
import com.lanvorio.decocraft.common.containers.DecomposerContainer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public class ModuleContainers {
    public static MenuType<DecobenchContainer> DECOBENCH;
    public static MenuType<DecomposerContainer> DECOMPOSER;

    public static void register(RegisterEvent event) {
        DECOBENCH = new MenuType<>(DecobenchContainer::new);
        DECOMPOSER = new MenuType<>(DecomposerContainer::new);

        // Forge runs this callback only when the event is for the menu-type registry.
        event.register(ForgeRegistries.Keys.MENU_TYPES, helper -> {
            helper.register(new ResourceLocation("decocraft", "decobench"), DECOBENCH);
            helper.register(new ResourceLocation("decocraft", "decomposer"), DECOMPOSER);
        });
    }
}
