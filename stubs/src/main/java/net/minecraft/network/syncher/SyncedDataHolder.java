// Stand-in of the host (Minecraft): what owns synched data (an entity) and hears of its changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
