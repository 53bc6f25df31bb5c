/*
 * Block entity of a record player: an animated deco that holds one music disc and plays it through
 * the game's own jukebox song player, so the song, its particles and partying parrots behave as at
 * a jukebox. The disc and whether it should play are saved. On the server a disc that should play
 * but is silent (after a load or a model switch) is started again, and a song that ends on its own
 * stops and returns the player to its default animation.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * A record player: one disc, played like a jukebox plays it.
 */
public class RecordPlayerTileEntity extends AnimatedTileEntity {
	private ItemStack disc = ItemStack.EMPTY;
	private boolean shouldBePlaying;
	/** Whether the song player was playing at the last tick, to notice a song ending. */
	private boolean wasPlaying;
	private final JukeboxSongPlayer songPlayer;

	public RecordPlayerTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		this.songPlayer = new JukeboxSongPlayer(this::setChanged, pos);
	}

	public RecordPlayerTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.JUKEBOX_TE.get(), pos, state);
	}

	public boolean hasDisc() {
		return !disc.isEmpty();
	}

	/** Puts one of the disc in, returning the disc it replaces (empty when there was none). */
	public ItemStack swapDisc(ItemStack newDisc) {
		ItemStack old = disc;
		insertDisc(newDisc);
		return old;
	}

	public void insertDisc(ItemStack newDisc) {
		disc = newDisc.copyWithCount(1);
		setChanged();
	}

	/** Takes the disc out; empty when there was none. */
	public ItemStack ejectDisc() {
		ItemStack old = disc;
		disc = ItemStack.EMPTY;
		setChanged();
		return old;
	}

	/** Plays the disc's song from the start; it keeps playing until stopped or over. A disc with no song plays nothing. */
	public void startPlaying() {
		shouldBePlaying = true;
		if (level != null && !level.isClientSide() && hasDisc()) {
			JukeboxSong.fromStack(level.registryAccess(), disc).ifPresentOrElse(song -> songPlayer.play(level, song), () -> shouldBePlaying = false);
			wasPlaying = songPlayer.isPlaying();
		}
		setChanged();
	}

	public void stopPlaying() {
		shouldBePlaying = false;
		if (level != null && !level.isClientSide()) {
			songPlayer.stop(level, getBlockState());
			wasPlaying = false;
		}
		setChanged();
	}

	public boolean isShouldBePlaying() {
		return shouldBePlaying;
	}

	/** The model's animation for playing: the first whose name contains "play", or null. */
	@Nullable
	public String getPlayingAnimationName() {
		if (getModel() == null || getModel().animations == null) return null;
		for (BBModelParts.Animation a : getModel().animations) {
			if (a.name != null && a.name.toLowerCase().contains("play")) return a.name;
		}
		return null;
	}

	/** The disc's item id path, which names the texture its composite layer shows; empty without a disc. */
	public String getDiscTextureName() {
		return hasDisc() ? BuiltInRegistries.ITEM.getKey(disc.getItem()).getPath() : "";
	}

	@Override
	public void tick() {
		super.tick();
		if (level == null || level.isClientSide()) return;
		if (shouldBePlaying && hasDisc() && !wasPlaying) {
			startPlaying();
		} else if (songPlayer.isPlaying()) {
			songPlayer.tick(level, getBlockState());
		}
		// The song player stops itself at the end of the song.
		if (wasPlaying && !songPlayer.isPlaying()) {
			shouldBePlaying = false;
			setAnimationName(getMeta() != null ? getMeta().default_animation : null);
		}
		wasPlaying = songPlayer.isPlaying();
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		if (hasDisc()) out.store("disc", ItemStack.CODEC, disc);
		out.putBoolean("should_be_playing", shouldBePlaying);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		disc = in.read("disc", ItemStack.CODEC).orElse(ItemStack.EMPTY);
		shouldBePlaying = in.getBooleanOr("should_be_playing", false);
	}
}
