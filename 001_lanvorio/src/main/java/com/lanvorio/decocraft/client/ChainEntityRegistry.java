/*
 * Keeps a client-side set of chain connection entities in step with their levels: the join handler
 * adds each one that enters a client level, and the leave handler removes it and then calls every
 * unload listener with it, as the level-unload handler does for each chain of a level that unloads.
 * Events from server-side levels are ignored. Both collections are concurrent, so all() can be
 * iterated and listeners added while the handlers run.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Registry of live {@link ChainConnectionEntity} instances on the client, with listeners that are
 * told when one leaves its level.
 */
@EventBusSubscriber(modid = "decocraft", value = Dist.CLIENT)
public final class ChainEntityRegistry {
    /**
     * A concurrent key set, so code iterating all() does not fail when entities join or leave
     * meanwhile.
     */
    private static final Set<ChainConnectionEntity> CHAINS = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so a listener added during dispatch does not disturb the loop in progress;
     * listeners are never removed.
     */
    private static final List<Consumer<ChainConnectionEntity>> UNLOAD_LISTENERS = new CopyOnWriteArrayList<>();

    private ChainEntityRegistry() {}

    /** Does nothing; the event handlers are registered through the annotation. */
    public static void register() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ChainConnectionEntity chain) {
            CHAINS.add(chain);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof ChainConnectionEntity chain) {
            leave(chain);
        }
    }

    /** A client level that unloads (on logout or a change of level) takes its chains with it. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!event.getLevel().isClientSide()) {
            return;
        }
        for (ChainConnectionEntity chain : CHAINS) {
            if (chain.level() == event.getLevel()) {
                leave(chain);
            }
        }
    }

    private static void leave(ChainConnectionEntity chain) {
        // Removed before the listeners are called, so they already see the set without this
        // chain.
        CHAINS.remove(chain);
        for (Consumer<ChainConnectionEntity> l : UNLOAD_LISTENERS) {
            l.accept(chain);
        }
    }

    /** The live set of chain entities on the client; callers should not mutate it. */
    public static Set<ChainConnectionEntity> all() {
        return CHAINS;
    }

    /**
     * Subscribe to chain-entity unload events. Listeners are called from
     * {@link EntityLeaveLevelEvent} whenever a chain entity leaves a client level.
     */
    public static void addUnloadListener(Consumer<ChainConnectionEntity> listener) {
        UNLOAD_LISTENERS.add(listener);
    }
}
