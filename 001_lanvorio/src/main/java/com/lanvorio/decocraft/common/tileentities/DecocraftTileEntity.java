/*
 * Block entity of the scripted deco blocks. On the server it counts down the entry's script
 * counter and runs the trigger action each time it reaches zero, and every third tick it sends one
 * particle at each anchor the script's particles name: the model locator "particle_<key>" or
 * "<key>", turned with the block. The counter and the particle timer are saved with the block.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Block entity for scripted deco blocks: the trigger countdown and the script particles.
 */
public class DecocraftTileEntity extends BlockEntity {

	private static final String NBT_COUNTER = "counter";
	private static final String NBT_PARTICLE_TIMER = "particleTimer";

	/** The entry of the block this entity was made for, or null for any other block. */
	public final JsonContainer.Entry meta;
	/** Ticks left until the trigger runs; -1 switches the countdown off. */
	private int counter;
	private int particleTimer = 0;

	public DecocraftTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		this.meta = state.getBlock() instanceof DecocraftBlock deco ? deco.meta : null;
		// Only entries with a script count; the others keep -1.
		this.counter = meta != null && meta.script != null ? meta.script.counter : -1;
	}

	public DecocraftTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.DECOCRAFT.get(), pos, state);
	}

	public static void tick(Level level, BlockPos pos, BlockState state, DecocraftTileEntity be) {
		if (level.isClientSide()) return;
		// The trigger fires when the count reaches exactly 0, then the count reloads before the
		// trigger runs, so the period stays the same. A counter loaded as 0 drops to -1 and stops.
		if (be.counter >= 0 && --be.counter == 0) {
			be.counter = be.meta.script.counter;
			DecocraftBlock.script(level, pos, state, be.meta.script.trigger);
		}
		if (be.meta != null && be.meta.script != null && be.meta.script.particles != null
				&& !be.meta.script.particles.isEmpty() && ++be.particleTimer >= 3) {
			be.particleTimer = 0;
			be.spawnParticles((ServerLevel) level, state);
		}
	}

	/**
	 * One particle at each anchor the script names, the model's locator "particle_<key>" (or
	 * "<key>"), turned with the block and moving at the particle's speed, as the block shows them
	 * on the client when it has no block entity.
	 */
	private void spawnParticles(ServerLevel level, BlockState state) {
		if (!(state.getBlock() instanceof DecocraftBlock block) || block.model == null || block.model.locators == null) {
			return;
		}
		float scale = meta.scale != 0 ? meta.scale : 1f;
		float yaw = DecoFootprint.yaw(state, 0);
		for (Map.Entry<String, JsonContainer.Particle> e : meta.script.particles.entrySet()) {
			BBModelParts.Locator anchor = block.model.locators.getOrDefault("particle_" + e.getKey(), block.model.locators.get(e.getKey()));
			ParticleOptions particle = DecocraftBlock.getParticleType(e.getValue().name);
			if (anchor == null || particle == null) {
				continue;
			}
			Vec3 at = Vec3.atBottomCenterOf(worldPosition).add(DecoSeating.rotate(BBNodes.position(anchor, scale), yaw));
			// A count of 0 sends one particle whose speed is the offset times the last argument.
			level.sendParticles(particle, at.x, at.y, at.z, 0, e.getValue().vx, e.getValue().vy, e.getValue().vz, 1.0);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Absent keys keep the values set by the constructor.
		this.counter = input.getIntOr(NBT_COUNTER, this.counter);
		this.particleTimer = input.getIntOr(NBT_PARTICLE_TIMER, this.particleTimer);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt(NBT_COUNTER, this.counter);
		output.putInt(NBT_PARTICLE_TIMER, this.particleTimer);
	}
}
