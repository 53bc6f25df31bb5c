// Stand-in of the host (Minecraft): an entity's synched values by id; ids count up along the entity's class hierarchy.
// The server sends a client the values that differ from their defaults when it starts tracking the entity, then the
// values changed since the last send; the client assigns them to its copy. A value crosses as its id, its
// serializer's id and the value written by the serializer's codec.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private final SyncedDataHolder entity;
    private final EntityDataAccessor<?>[] accessorsById;
    private final Object[] valuesById;
    private final Object[] initialValuesById;
    private final boolean[] dirtyById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, EntityDataAccessor<?>[] accessorsById, Object[] valuesById) {
        this.entity = entity;
        this.accessorsById = accessorsById;
        this.valuesById = valuesById;
        this.initialValuesById = valuesById.clone();
        this.dirtyById = new boolean[valuesById.length];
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
            dirtyById[accessor.id()] = true;
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The values changed since the last call (null when none), which are no longer dirty. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        isDirty = false;
        List<DataValue<?>> values = new ArrayList<>();
        for (int id = 0; id < valuesById.length; id++) {
            if (dirtyById[id]) {
                dirtyById[id] = false;
                values.add(value(id));
            }
        }
        return values;
    }

    /** The values that differ from their defaults (null when none). */
    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = null;
        for (int id = 0; id < valuesById.length; id++) {
            if (!Objects.equals(valuesById[id], initialValuesById[id])) {
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(value(id));
            }
        }
        return values;
    }

    /** Takes the values the server sent; the entity hears of each. */
    public void assignValues(List<DataValue<?>> values) {
        // Unlike the host, which after this loop also hands the entity the whole list through a
        // second onSyncedDataUpdated overload, this stub reports only each accessor in turn.
        for (DataValue<?> value : values) {
            EntityDataAccessor<?> accessor = accessorsById[value.id()];
            if (!Objects.equals(value.serializer(), accessor.serializer())) {
                throw new IllegalStateException("Invalid entity data item type for field " + value.id() + " on entity " + entity
                    + ": old=" + valuesById[value.id()] + ", new=" + value.value());
            }
            valuesById[value.id()] = value.value();
            entity.onSyncedDataUpdated(accessor);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataValue<T> value(int id) {
        return DataValue.create((EntityDataAccessor<T>) accessorsById[id], (T) valuesById[id]);
    }

    /** One value as it is sent: its id, serializer and value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }

        public void write(RegistryFriendlyByteBuf buffer) {
            int serializerId = EntityDataSerializers.getSerializedId(serializer);
            if (serializerId < 0) {
                throw new IllegalStateException("Unknown serializer type " + serializer);
            }
            buffer.writeByte(id);
            buffer.writeVarInt(serializerId);
            serializer.codec().encode(buffer, value);
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buffer, int id) {
            int serializerId = buffer.readVarInt();
            EntityDataSerializer<?> serializer = EntityDataSerializers.getSerializer(serializerId);
            if (serializer == null) {
                throw new IllegalArgumentException("Unknown serializer type " + serializerId);
            }
            return read(buffer, id, serializer);
        }

        private static <T> DataValue<T> read(RegistryFriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.codec().decode(buffer));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final EntityDataAccessor<?>[] accessorsById;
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
            this.accessorsById = new EntityDataAccessor<?>[size];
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
            accessorsById[id] = accessor;
            valuesById[id] = value;
            return this;
        }

        public SynchedEntityData build() {
            for (int i = 0; i < defined.length; i++) {
                if (!defined[i]) {
                    throw new IllegalStateException("Entity " + entity.getClass() + " has not defined synched data value " + i);
                }
            }
            return new SynchedEntityData(entity, accessorsById, valuesById);
        }
    }
}
