/*
 * Registers three menu types through a deferred register. Each factory runs on the receiving side
 * and rebuilds its screen handler from the window id, the player inventory and a buffer of extra
 * data. That buffer must be written in exactly the order and encoding the factory reads it, or the
 * reads go out of step.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// All screen handler (container menu) registration data lives here
public class ModuleScreenHandlers {

	public static final DeferredRegister<MenuType<?>> MENU_TYPES = 
		DeferredRegister.create(Registries.MENU, "decocraft");

	/**
	 * Plain pair of column and row counts; nothing in this file builds or reads one.
	 */
	public record StorageData(int cols, int rows) {}

	// Use IMenuTypeExtension.create for menus that need extra data from the server
	// The (windowId, playerInv, data) lambda reads width, height and colour from the buffer
	public static final DeferredHolder<MenuType<?>, MenuType<DecoStorageScreenHandler>> DECO_STORAGE =
		MENU_TYPES.register("deco_storage", () -> IMenuTypeExtension.create((windowId, inv, data) -> {
			// readInt reads a fixed four-byte int, so the sender must write width then height with
			// writeInt, then the colour string with writeUtf, in that order.
			int w = data.readInt();
			int h = data.readInt();
			String colour = data.readUtf();
			return new DecoStorageScreenHandler(windowId, inv, w, h, colour);
		})
	);

	/**
	 * The decobench and decomposer menus read a single UTF string each and pass it straight to the
	 * handler constructor.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<DecobenchScreenHandler>> DECOBENCH =
		MENU_TYPES.register("decobench", () -> IMenuTypeExtension.create(
			(windowId, inv, data) -> new DecobenchScreenHandler(windowId, inv, data.readUtf())
		));

	public static final DeferredHolder<MenuType<?>, MenuType<DecomposerScreenHandler>> DECOMPOSER =
		MENU_TYPES.register("decomposer", () -> IMenuTypeExtension.create(
			(windowId, inv, data) -> new DecomposerScreenHandler(windowId, inv, data.readUtf())
		));

	public static void initialize() {}
}
