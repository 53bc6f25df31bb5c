// Stand-in of the host (Minecraft): the entity renderer providers by entity type, and the player renderers per model type.
package net.minecraft.client.renderer.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;

public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** A renderer for every registered type, made now. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();
        // Minecraft wraps a throwing provider's exception with the type's id and returns an
        // immutable map; here the exception passes through unchanged and the returned map can be
        // changed.
        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));
        return renderers;
    }

    public static Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> createAvatarRenderers(EntityRendererProvider.Context context) {
        Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> renderers = new EnumMap<>(PlayerModelType.class);
        for (PlayerModelType type : PlayerModelType.values()) {
            renderers.put(type, new AvatarRenderer<>(context, type == PlayerModelType.SLIM));
        }
        return renderers;
    }

    public static Map<PlayerModelType, AvatarRenderer<LivingEntity>> createMannequinRenderers(EntityRendererProvider.Context context) {
        Map<PlayerModelType, AvatarRenderer<LivingEntity>> renderers = new EnumMap<>(PlayerModelType.class);
        for (PlayerModelType type : PlayerModelType.values()) {
            renderers.put(type, new AvatarRenderer<>(context, type == PlayerModelType.SLIM));
        }
        return renderers;
    }
}
