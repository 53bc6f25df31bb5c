// Stand-in of the host (Minecraft): the keys of the vanilla damage types the stand-in deals.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface DamageTypes {
    ResourceKey<DamageType> CAMPFIRE = key("campfire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> HOT_FLOOR = key("hot_floor");
    ResourceKey<DamageType> CACTUS = key("cactus");
    ResourceKey<DamageType> GENERIC_KILL = key("generic_kill");
    ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    /** The types of the host's is_fire tag among these. */
    Set<ResourceKey<DamageType>> FIRE = Set.of(CAMPFIRE, ON_FIRE, HOT_FLOOR);

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
