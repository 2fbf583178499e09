// Stand-in for NeoForge's RegisterMenuScreensEvent, which is not served here: screen factories are kept, as
// MenuScreens keeps them, for the game to open a menu's screen with.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> menuType, ScreenConstructor<M, U> factory) {
        // Replaces any earlier factory for the type; Minecraft's MenuScreens throws on a duplicate
        // registration.
        SCREENS.put(menuType, factory);
    }

    /** The screen factory registered for a menu type, as the game looks it up to open the menu's screen. */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> ScreenConstructor<M, ?> screen(MenuType<M> menuType) {
        return (ScreenConstructor<M, ?>) SCREENS.get(menuType);
    }

    /** The screen factory, which Minecraft keeps as MenuScreens.ScreenConstructor. */
    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
