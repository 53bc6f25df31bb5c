// Stand-in of the host (Minecraft): an entity's synched values by id; ids count up along the entity's class hierarchy.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final SyncedDataHolder entity;
    private final Object[] valuesById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Object[] valuesById) {
        this.entity = entity;
        this.valuesById = valuesById;
    }

    /** The next id after the ones of the class and its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(clazz)) {
            id = ENTITY_ID_POOL.get(clazz) + 1;
        } else {
            id = 0;
            for (Class<?> parent = clazz.getSuperclass(); parent != null; parent = parent.getSuperclass()) {
                if (ENTITY_ID_POOL.containsKey(parent)) {
                    id = ENTITY_ID_POOL.get(parent) + 1;
                    break;
                }
            }
        }
        if (id > MAX_ID_VALUE) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        }
        ENTITY_ID_POOL.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        return (T) valuesById[accessor.id()];
    }

    /** Sets the value; a change marks the data dirty and tells the entity. */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(value, valuesById[accessor.id()])) {
            valuesById[accessor.id()] = value;
            entity.onSyncedDataUpdated(accessor);
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Object[] valuesById;
        private final boolean[] defined;

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
            int size = 0;
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass()) {
                Integer last;
                synchronized (SynchedEntityData.class) {
                    last = ENTITY_ID_POOL.get(c);
                }
                if (last != null) {
                    size = last + 1;
                    break;
                }
            }
            this.valuesById = new Object[size];
            this.defined = new boolean[size];
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            if (id >= valuesById.length) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + valuesById.length + ")");
            }
            if (defined[id]) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            defined[id] = true;
            valuesById[id] = value;
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < defined.length; i++) {
                if (!defined[i]) {
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(entity, valuesById);
        }
    }
}
