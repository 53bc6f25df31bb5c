/*
 * Plays block-positioned sounds and ends them when they no longer belong there. play() first
 * prunes finished sounds, then stops the sounds at that position that belong to another block or
 * to another animation, and starts the new sound. onBlockChanged and clear stop sounds from
 * outside. Each Tracked sound also stops itself while ticking if the level changes, or if its
 * block leaves the animation it was started for.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Sounds played at a block and tied to it: each is stopped when the block
 * changes to another kind, when the level changes, or when the block's
 * animation is no longer the one the sound was started for.
 */
public final class TrackedBlockSounds {

	private TrackedBlockSounds() {}

	/**
	 * Ticks a sound may wait for its animation to show up before it is stopped.
	 */
	private static final int GRACE = 20;

	/** The sounds playing at each block position. */
	private static final Map<BlockPos, List<Tracked>> PLAYING = new HashMap<>();

	/**
	 * Starts the sound at the given position, owned by the block with the given
	 * id and, unless the animation is empty, tied to that animation. Sounds at
	 * the position of another block, or of another animation, are stopped.
	 */
	public static void play(BlockPos pos, String sound, float volume, float pitch, int blockId, String animation) {
		Minecraft mc = Minecraft.getInstance();
		Identifier id = Identifier.tryParse(sound);
		if (mc.level != null && id != null) {
			// blockId is a numeric block registry id; the owner is compared with the block by
			// identity.
			Block owner = BuiltInRegistries.BLOCK.byId(blockId);
			// An empty name means the sound is not tied to an animation.
			String anim = animation.isEmpty() ? null : animation;
			prune();
			List<Tracked> list = PLAYING.computeIfAbsent(pos.immutable(), p -> new ArrayList<>());
			// Sounds of another block, or of another animation, are stopped.
			for (Tracked stale : list) {
				// Same owner with no animation on either side counts as compatible, so such sounds
				// keep playing and stack.
				if (stale.owner != owner || stale.animation != null && anim != null
					&& !stale.animation.equals(anim))
				{
					stale.end();
				}
			}
			// Uses the same test as the loop above, so exactly the sounds that were ended are
			// removed from the list.
			list.removeIf(stale -> stale.owner != owner || stale.animation != null && anim != null
				&& !stale.animation.equals(anim));
			Tracked fresh = new Tracked(SoundEvent.createVariableRangeEvent(id), mc.level, pos.immutable(),
				volume, pitch, owner, anim);
			list.add(fresh);
			mc.getSoundManager().play(fresh);
		}
	}

	/**
	 * Stops the sounds at the position whose owner is not the block now there.
	 */
	public static void onBlockChanged(BlockPos pos, BlockState state) {
		List<Tracked> list = PLAYING.get(pos);
		if (list == null) {
			return;
		}
		for (Tracked stale : list) {
			if (stale.owner != state.getBlock()) {
				stale.end();
			}
		}
		// Sounds whose owner is still the block at this position stay tracked.
		list.removeIf(stale -> stale.owner != state.getBlock());
		if (list.isEmpty()) {
			// An empty list is removed, so PLAYING only holds positions that still have sounds.
			PLAYING.remove(pos);
		}
	}

	/** Stops and forgets every tracked sound. */
	public static void clear() {
		PLAYING.values().forEach(list -> list.forEach(Tracked::end));
		PLAYING.clear();
	}

	/** Forgets sounds that have stopped or that the sound manager no longer plays. */
	private static void prune() {
		SoundManager sounds = Minecraft.getInstance().getSoundManager();
		Iterator<List<Tracked>> positions = PLAYING.values().iterator();
		while (positions.hasNext()) {
			List<Tracked> list = positions.next();
			// A sound that has never ticked (age 0) is kept even if the manager does not report it
			// active.
			list.removeIf(stale -> stale.isStopped() || stale.age > 0 && !sounds.isActive(stale));
			if (list.isEmpty()) {
				positions.remove();
			}
		}
	}

	private static final class Tracked extends AbstractTickableSoundInstance {

		/** The block that started this sound. */
		final Block owner;
		/** The animation this sound is tied to, or null. */
		final String animation;
		private final ClientLevel level;
		private final BlockPos pos;
		/** Ticks since the sound started. */
		int age;
		/** Whether the block was ever seen playing the sound's animation. */
		private boolean seen;

		Tracked(SoundEvent sound, ClientLevel level, BlockPos pos, float volume, float pitch, Block owner,
				String animation) {
			super(sound, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
			this.level = level;
			this.pos = pos;
			this.owner = owner;
			this.animation = animation;
			this.volume = volume;
			this.pitch = pitch;
			// The sound comes from the centre of the block.
			this.x = pos.getX() + 0.5;
			this.y = pos.getY() + 0.5;
			this.z = pos.getZ() + 0.5;
		}

		void end() {
			stop();
		}

		@Override
		public void tick() {
			age++;
			// A sound from another level stops.
			if (Minecraft.getInstance().level != level) {
				stop();
				return;
			}
			if (animation == null) {
				return;
			}
			// Stops once the block leaves the animation, or if it has not shown it within the grace time.
			String current = null;
			if (level.getBlockEntity(pos) instanceof AnimatedTileEntity stage) {
				current = stage.getAnimationName() != null ? stage.getAnimationName()
					: stage.getMeta() != null ? stage.getMeta().default_animation : null;
			}
			if (Objects.equals(current, animation)) {
				seen = true;
			} else if (seen || age > GRACE) {
				stop();
			}
		}
	}
}
