// Stand-in of the host (Minecraft): makes the damage sources of a level. The stand-in loads no damage type data, so any key makes a source.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DamageSources {
    private final DamageSource campfire = source(DamageTypes.CAMPFIRE);
    private final DamageSource onFire = source(DamageTypes.ON_FIRE);
    private final DamageSource hotFloor = source(DamageTypes.HOT_FLOOR);
    private final DamageSource cactus = source(DamageTypes.CACTUS);
    private final DamageSource genericKill = source(DamageTypes.GENERIC_KILL);

    /**
     * Minecraft looks the key up in the level's damage type registry and throws when it is not
     * there, while this stub builds a source straight from the key.
     */
    public DamageSource source(ResourceKey<DamageType> type) {
        return new DamageSource(type);
    }

    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity entity) {
        return new DamageSource(type, entity);
    }

    public DamageSource campfire() {
        return campfire;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource hotFloor() {
        return hotFloor;
    }

    public DamageSource cactus() {
        return cactus;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }
}
