// Stand-in of the host (NeoForge): posted on the mod bus at startup so that mods add the listeners that reload with
// the client's resources, each under an id, after the game's own.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, PreparableReloadListener> listeners;

    /** Adds to the listeners given, in order (the client's: Minecraft.reloadListeners()). */
    public AddClientReloadListenersEvent(Map<Identifier, PreparableReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void addListener(Identifier key, PreparableReloadListener listener) {
        if (listeners.containsKey(key)) {
            throw new IllegalArgumentException("Attempted to register two reload listeners for the same id: " + key);
        }
        listeners.put(key, listener);
    }
}
