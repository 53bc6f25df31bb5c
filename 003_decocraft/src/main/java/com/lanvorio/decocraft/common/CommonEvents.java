/*
 * Runs each module's initialize in a fixed order, ending with the screen handlers.
 */
package com.lanvorio.decocraft.common;

public class CommonEvents
{
	public static void initialize()
	{
		ModuleSounds.initialize();
		ModuleBlocks.initialize();
		ModuleParticleTypes.initialize();
		ModuleItems.initialize();
		ModuleEntities.initialize();
		ModuleTileEntities.initialize();

		ModuleScreenHandlers.initialize();
	}
}
