// Stand-in of the host (NeoForge): posted on the mod bus while the client's renderers are made: RegisterRenderers
// binds entity and block entity types to their renderers, AddLayers lets mods add layers to the renderers made.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Binds types to the providers of their renderers; the maker of the renderers reads them back. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

        public RegisterRenderers() {
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            entityRenderers.put(entityType, provider);
        }

        public <T extends BlockEntity, S extends BlockEntityRenderState> void registerBlockEntityRenderer(
                BlockEntityType<? extends T> blockEntityType, BlockEntityRendererProvider<T, S> provider) {
            blockEntityRenderers.put(blockEntityType, provider);
        }

        /** The entity renderer providers registered, by type, in order. */
        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
            return Collections.unmodifiableMap(entityRenderers);
        }

        /** The block entity renderer providers registered, by type, in order. */
        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> getBlockEntityRenderers() {
            return Collections.unmodifiableMap(blockEntityRenderers);
        }
    }

    /** The player renderers (and mannequin renderers) made, one per model type, for mods to add layers to. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<PlayerModelType, AvatarRenderer<?>> playerRenderers;
        private final Map<PlayerModelType, AvatarRenderer<?>> mannequinRenderers;

        public AddLayers(Map<PlayerModelType, AvatarRenderer<?>> playerRenderers, Map<PlayerModelType, AvatarRenderer<?>> mannequinRenderers) {
            this.playerRenderers = playerRenderers;
            this.mannequinRenderers = mannequinRenderers;
        }

        public Set<PlayerModelType> getSkins() {
            return Collections.unmodifiableSet(playerRenderers.keySet());
        }

        @Nullable
        public AvatarRenderer<?> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }

        @Nullable
        public AvatarRenderer<?> getMannequinRenderer(PlayerModelType skin) {
            return mannequinRenderers.get(skin);
        }
    }
}
