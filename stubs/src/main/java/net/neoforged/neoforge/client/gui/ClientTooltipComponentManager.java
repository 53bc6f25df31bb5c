// Stand-in of the host (NeoForge): the factories that turn a mod's TooltipComponent into the part a tooltip draws,
// as registered by RegisterClientTooltipComponentFactoriesEvent.
package net.neoforged.neoforge.client.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public final class ClientTooltipComponentManager {
    private static final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new HashMap<>();

    private ClientTooltipComponentManager() {
    }

    /** The client part made by the factory of the component's class; null when there is none. */
    @Nullable
    public static ClientTooltipComponent createClientTooltipComponent(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory = FACTORIES.get(component.getClass());
        return factory == null ? null : factory.apply(component);
    }

    /** Adds the factory of a class; a class has one factory. */
    public static <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (FACTORIES.containsKey(type)) {
            throw new IllegalArgumentException("Factory already registered for " + type.getName());
        }
        FACTORIES.put(type, component -> factory.apply(type.cast(component)));
    }
}
