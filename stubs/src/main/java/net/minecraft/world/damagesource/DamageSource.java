// Stand-in of the host (Minecraft): one instance of damage: its type, and the entities that dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null);
    }

    /** The entity that caused the damage (the shooter of an arrow, the attacking player). */
    @Nullable
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that hit (the arrow itself, or the attacker). */
    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(ResourceKey<DamageType> type) {
        return this.type.equals(type);
    }

    public ResourceKey<DamageType> typeKey() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageType[" + type.identifier() + "]";
    }
}
