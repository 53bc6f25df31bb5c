/*
 * Keeps at most one looping state sound per block position on the client. want() is the single
 * entry point: it replaces a loop that has stopped, that plays a different sound, or that the
 * sound manager no longer has active, and starts a new one when a sound is named. Each loop also
 * checks wanted(), which compares its sound with the one its block entity reports now.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * Plays a block's state sound as a loop while its block entity reports that
 * sound: one loop per block position.
 */
public final class StateSounds {

	private StateSounds() {}

	/** The playing loop by block position. */
	private static final Map<BlockPos, Loop> PLAYING = new HashMap<>();

	/**
	 * Plays the named state sound for the block at the given position, or
	 * stops it (pass null). A loop for a different sound, or one that is no
	 * longer active, is replaced.
	 *
	 * @param pos the deco block's position
	 * @param sound the sound id; without a namespace it is taken from "decocraft"
	 */
	public static void want(BlockPos pos, String sound) {
		// A null sound never equals the loop's name, so passing null always ends the current loop.
		Loop loop = PLAYING.get(pos);
		if (loop != null && (loop.isStopped()
			|| !loop.name.equals(sound)
			|| !Minecraft.getInstance().getSoundManager().isActive(loop)
		)) {
			loop.end();
			PLAYING.remove(pos);
			loop = null;
		}
		if (loop == null && sound != null) {
			// A name with a colon is parsed whole and yields null if it is invalid; a bare name
			// becomes a path in the decocraft namespace.
			Identifier id = sound.indexOf(':') >= 0
				? Identifier.tryParse(sound)
				: Identifier.tryBuild("decocraft", sound);
			if (id == null) {
				return;
			}
			loop = new Loop(SoundEvent.createVariableRangeEvent(id), pos.immutable(), sound,
				FadingLoop.fadeAt(pos));
			// The key is made immutable, so a mutable position passed in by the caller cannot
			// change it later.
			PLAYING.put(pos.immutable(), loop);
			Minecraft.getInstance().getSoundManager().play(loop);
		}
		// Else the right loop is already playing.
	}

	private static final class Loop extends FadingLoop {
		Loop(SoundEvent sound, BlockPos pos, String name, float[] fadeIn) {
			super(sound, pos, name, fadeIn);
		}

		/** Whether the block entity still reports this loop's sound. */
		@Override
		boolean wanted() {
			Minecraft mc = Minecraft.getInstance();
			// With no level loaded, or no animated block entity at the position, the loop is no
			// longer wanted.
			return mc.level != null && mc.level.getBlockEntity(pos) instanceof AnimatedTileEntity te
				? name.equals(te.stateSound())
				: false;
		}
	}
}
