package com.lanvorio.decocraft.common.blocks;

import com.mojang.serialization.MapCodec;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBHitBox;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_3620;
import net.minecraft.class_3726;
import net.minecraft.class_3908;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class DecocraftBlock extends class_2248 implements class_2343 {

	/**
	 * Blocks are built from JSON metadata, so this codec cannot recreate one; invoking it throws.
	 */
	public static final MapCodec<DecocraftBlock> CODEC = MapCodec.unit(() -> {
		throw new UnsupportedOperationException("DecocraftBlock cannot be created from codec");
	});

	protected MapCodec<? extends class_2248> method_53969() {
		return CODEC;
	}

	// Cache for hitboxes
	private static final Map<String, class_265[]> CACHE_HIT_BOXES = Collections.synchronizedMap(new HashMap<>());

	public final JsonContainer.Entry meta;
	public final BBModel model;

	/**
	 * Filled on the first outline query. Index 0..3 follows field_11043, field_11035, field_11034,
	 * field_11039; a missing index falls back to a full cube.
	 */
	private class_265[] shape;

	public DecocraftBlock(final JsonContainer.Entry meta, final BBModel model, class_5321<class_2248> blockKey) {
		super(getProperties(meta, blockKey));
		this.meta = meta;
		this.model = model;
		this.method_9590(this.field_10647.method_11664().method_11657(class_2741.field_12481, class_2350.field_11043));
	}

	private static class_4970.class_2251 getProperties(final JsonContainer.Entry meta, class_5321<class_2248> blockKey) {
		class_4970.class_2251 settings = class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_63500(blockKey);
		if (meta.passable) {
			settings = settings.method_9634();
		}
		settings = settings.method_22488();
		if (meta.lighting > 0) {
			// The lambda ignores the state, so every state of the block emits meta.lighting.
			settings = settings.method_9631(state -> meta.lighting);
		}
		if (meta.transparency) {
			settings = settings.method_26236((state, world, pos) -> false).method_26243((state, world, pos) -> false).method_26245((state, world, pos) -> false);
		}
		return settings;
	}

	/**
	 * Parts run in a fixed order: link, sound, animations, storage. After a link swap, later parts
	 * still receive the old block state. Storage runs only with exactly two numbers.
	 */
	public static void script(final class_1937 level, final class_2338 blockPos, final class_2680 blockState, JsonContainer.Action action) {
		if (action == null)
			return;
		if (action.link != null)
			scriptLink(level, blockPos, blockState, action.link);
		if (action.sound != null)
			scriptSound(level, blockPos, blockState, action.sound);
		if (action.animations != null)
			scriptAnimations(level, blockPos, blockState, action.animations);
		if (action.storage != null && action.storage.length == 2)
			scriptStorage(level, blockPos, blockState, action.storage);
	}

	public static void scriptStorage(final class_1937 level, final class_2338 blockPos, final class_2680 blockState, int[] storage) {
	}

	public static void scriptLink(final class_1937 level, final class_2338 blockPos, final class_2680 blockState, String link) {
		if (link == null || link.isEmpty()) {
			return;
		}

		class_2248 targetBlock = ModuleBlocks.DECOBLOCKS.get(link);
		if (targetBlock != null) {
			// Save old inventory if it's a storage block
			class_2371<class_1799> savedItems = null;
			
			// Default dimensions (overridden if old entity exists)
			int savedWidth = 3;
			int savedHeight = 6;

			class_2586 oldEntity = level.method_8321(blockPos);
			if (oldEntity instanceof DecoStorageTileEntity oldStorage) {
				savedItems = class_2371.method_10213(oldStorage.method_5439(), class_1799.field_8037);
				int itemCount = 0;
				for (int i = 0; i < oldStorage.method_5439(); i++) {
					var stack = oldStorage.method_5438(i);
					// Force a copy to ensure ItemStack persists
					savedItems.set(i, stack.method_7972());
					if (!stack.method_7960()) itemCount++;
				}

				savedWidth = oldStorage.getWidth();
				savedHeight = oldStorage.getHeight();
			}
			
			// Mark as swapping to prevent onRemove from dropping items
			DecoStorageTileEntity.markSwapping(blockPos);

			// Swap block
			class_2350 facing = blockState.method_11654(class_2741.field_12481);
			// The replacement keeps the old block's facing.
			class_2680 state = targetBlock.method_9564().method_11657(class_2741.field_12481, facing);
			level.method_8652(blockPos, state, 10);

			// Clear flag
			DecoStorageTileEntity.clearSwapping(blockPos);

			// If old was storage and new might be storage, try to restore items
			if (savedItems != null) {
				class_2586 newEntity = level.method_8321(blockPos);
				// If the target block did not produce a storage entity, one is created with the
				// old dimensions so the saved items have somewhere to go.
				if (!(newEntity instanceof DecoStorageTileEntity)) {
					// Force creation of entity if missing
					DecoStorageTileEntity freshEntity = new DecoStorageTileEntity(blockPos, state, savedWidth, savedHeight);
					level.method_8438(freshEntity);
					newEntity = freshEntity;
				}
				
				if (newEntity instanceof DecoStorageTileEntity newStorage) {
					int restoredCount = 0;
					// Only the overlapping slots are restored. Moving 18 slots into a 9-slot
					// target discards the last 9.
					for (int i = 0; i < Math.min(savedItems.size(), newStorage.method_5439()); i++) {
						newStorage.method_5447(i, savedItems.get(i));
						if (!savedItems.get(i).method_7960()) restoredCount++;
					}


					// Marked changed so the restored contents are saved.
					newStorage.method_5431();

					// Force a block update to clients
					level.method_8413(blockPos, state, state, 3);
				}
			}
		}
	}

	public static void scriptSound(final class_1937 level, final class_2338 blockPos, final class_2680 blockState, String sound) {
		if (sound == null || sound.isEmpty()) {
			return;
		}
		class_3414 soundEvent = ModuleSounds.SOUNDS.get(sound);
		if (soundEvent != null) {
			level.method_8396(null, blockPos, soundEvent, class_3419.field_15245, 1.0F, 1.0F);
		}
	}

	public static void scriptAnimations(final class_1937 level, final class_2338 blockPos, final class_2680 blockState, List<JsonContainer.Animation> animations) {
		if (!level.method_8608()) {
		}
	}

	@Environment(EnvType.CLIENT)
	public float method_9575(class_2680 state, class_1922 world, class_2338 pos) {
		return 1.0F;
	}

	public boolean method_9526(class_2680 state) {
		return false;
	}

	protected class_265 method_9571(class_2680 state) {
		return class_259.method_1073();
	}

	private class_265[] parseHitBox(JsonContainer.Entry meta, BBModel model) {
		if (meta == null || meta.model == null)
			return new class_265[] { class_259.method_1077() };

		String cacheKey = meta.model + "_" + (meta.scale != 0 ? meta.scale : 1.0f) + "_"
				+ (meta.shape != null ? meta.shape : "default");
		// containsKey and put are separate calls, so two first lookups at once may both parse the
		// model. The later put replaces the earlier one.
		if (!CACHE_HIT_BOXES.containsKey(cacheKey)) {
			// Check if there is a different model defined for the shape/hitbox
			BBModel hitboxModel = model;
			if (meta.shape != null) {
				BBModel customShape = ModuleBlocks.MAT_TO_BB_MODEL.get(meta.shape);
				if (customShape != null) {
					hitboxModel = customShape;
				}
			}
			float scale = (meta.scale != 0) ? meta.scale : 1.0f;
			CACHE_HIT_BOXES.put(cacheKey, BBHitBox.parse(scale, hitboxModel));
		}
		return CACHE_HIT_BOXES.get(cacheKey);
	}

	protected void method_9515(final class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(class_2741.field_12481);
	}

	@Nullable
	public class_2680 method_9605(final class_1750 ctx) {
		// The stored facing is the opposite of ctx.method_8042().
		return this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
	}

	public long method_9535(class_2680 state, class_2338 blockPos) {
		// The seed depends only on the position, never on the state.
		return class_2338.method_10064(blockPos.method_10263(), blockPos.method_10264(), blockPos.method_10260());
	}

	public class_265 method_9530(final class_2680 blockState, final class_1922 world, final class_2338 blockPos, final class_3726 collisionContext) {
		if (this.shape == null) {
			this.shape = this.parseHitBox(meta, model);
			// In case model failed to load or returned nothing
			if (this.shape == null) {
				return class_259.method_1077();
			}
		}
		class_2350 direction = blockState.method_11654(class_2741.field_12481);
		switch (direction) {
		case field_11043:
			return this.shape.length > 0 ? this.shape[0] : class_259.method_1077();
		case field_11035:
			return this.shape.length > 1 ? this.shape[1] : class_259.method_1077();
		case field_11034:
			return this.shape.length > 2 ? this.shape[2] : class_259.method_1077();
		case field_11039:
			return this.shape.length > 3 ? this.shape[3] : class_259.method_1077();
		default:
			return this.shape.length > 0 ? this.shape[0] : class_259.method_1077();
		}
	}

	protected class_1269 method_55766(final class_2680 blockState, final class_1937 level, final class_2338 blockPos, final class_1657 player, final class_3965 blockHitResult) {
		// A sneaking player with no shift_on_use script, or a standing player with no on_use
		// script, falls through to the pass result.
		if (player.method_18276() && this.meta.script != null && this.meta.script.shift_on_use != null) {
			script(level, blockPos, blockState, this.meta.script.shift_on_use);
		} else if (!player.method_18276() && this.meta.script != null && this.meta.script.on_use != null) {
			// Open storage GUI if this block has storage configured
			if (this.meta.script.on_use.storage != null && this.meta.script.on_use.storage.length == 2) {
				// The menu opens on the server before the on_use script runs. The cast throws if a
				// class_1263 entity is not also a class_3908.
				if (!level.method_8608()) {
					class_2586 blockEntity = level.method_8321(blockPos);
					if (blockEntity instanceof class_1263) {
						player.method_17355((class_3908) blockEntity);
					}
				}
			}
			script(level, blockPos, blockState, this.meta.script.on_use);
		} else {
			return class_1269.field_5811;
		}
		return class_1269.field_5812;
	}

	public void method_9615(class_2680 state, class_1937 level, class_2338 blockPos, class_2680 oldState, boolean notify) {
		if (this.meta.script != null) {
			script(level, blockPos, state, this.meta.script.added);
		}
	}

	public class_2464 method_9604(final class_2680 blockState) {
		return class_2464.field_11458;
	}

	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		// Only create custom block entity for animated or sound blocks
		if (this.meta.script != null 
				&& (this.meta.script.trigger != null 
					|| this.meta.script.on_use != null
					|| this.meta.script.particles != null)) {
			return new DecocraftTileEntity(ModuleTileEntities.DECOCRAFT, pos, state);
		}
		return null; // No block entity for simple decorative/functional blocks
	}

	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> blockEntityType) {
		// Only tick for animated or sound blocks
		if (this.meta.script != null 
				&& (this.meta.script.trigger != null 
					|| this.meta.script.on_use != null
					|| this.meta.script.particles != null)) {
			return createTickerHelper(blockEntityType, ModuleTileEntities.DECOCRAFT, (tickLevel, tickPos, tickState, tickEntity) -> 
				DecocraftTileEntity.tick(tickLevel, tickPos, tickState, (DecocraftTileEntity) tickEntity)
			);
		}
		return null; // No ticker for simple decorative/functional blocks
	}

	@Nullable
	@SuppressWarnings("unchecked")
	private static <E extends class_2586, A extends class_2586> class_5558<A> createTickerHelper(
			class_2591<A> givenType, class_2591<E> expectedType, class_5558<E> ticker) {
		// The ticker is returned only when the given type is the exact expected type object, which
		// is what the unchecked cast relies on.
		return expectedType == givenType ? (class_5558<A>) ticker : null;
	}

	public boolean hasTileEntity(class_2680 state) {
		// Only blocks with trigger scripts need ticking block entities
		return this.meta != null && this.meta.script != null && this.meta.script.trigger != null;
	}


    // Getter for shape if needed elsewhere
    public class_265[] getShape() {
        if (this.shape == null) {
            this.shape = this.parseHitBox(meta, model);
        }
        // Returns the cached array itself, which other blocks with the same key also hold.
        return this.shape;
    }

	public void onToolModelSwitch(class_2680 state, class_1937 level, class_2338 pos) {
        if (this.meta != null && this.meta.script != null && this.meta.script.tool_modelswitch != null) {
            script(level, pos, state, this.meta.script.tool_modelswitch);
        }
    }
}
