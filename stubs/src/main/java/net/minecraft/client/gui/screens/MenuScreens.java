// Stand-in of the host (Minecraft, with NeoForge's extra data): the screen made for each menu type, registered through
// RegisterMenuScreensEvent; opening a menu from the server makes its menu and screen here.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuScreens.class);
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own menus.
        register(MenuType.HOPPER, HopperScreen::new);
    }

    private MenuScreens() {
    }

    /**
     * Opens the screen of a menu the server opened: the menu is made with the extra data NeoForge sent (null for
     * none), becomes the player's open menu, and its screen is shown. A type with no screen is logged and ignored.
     */
    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft minecraft, int containerId, Component title,
            @Nullable RegistryFriendlyByteBuf extraData) {
        ScreenConstructor<T, ?> constructor = getConstructor(type);
        if (constructor == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", BuiltInRegistries.MENU.getKey(type));
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        T menu = extraData == null ? type.create(containerId, inventory) : type.create(containerId, inventory, extraData);
        constructor.open(menu, minecraft, title);
    }

    public static Optional<ScreenConstructor<?, ?>> getScreenFactory(MenuType<?> type) {
        return Optional.ofNullable(SCREENS.get(type));
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** The registration RegisterMenuScreensEvent makes; a type has one screen. */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type,
            ScreenConstructor<M, U> constructor) {
        ScreenConstructor<?, ?> previous = SCREENS.put(type, constructor);
        if (previous != null) {
            throw new IllegalStateException("Duplicate attempt to register screen: " + BuiltInRegistries.MENU.getKey(type));
        }
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        private void open(T menu, Minecraft minecraft, Component title) {
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = screen.getMenu();
            minecraft.setScreen(screen);
        }
    }
}
