// Stand-in for NeoForge's ConfigurationScreen, which is not served here: the constructor this mod refers to.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    public ConfigurationScreen(ModContainer container, Screen parent) {
        // Ignores both arguments and shows nothing, unlike NeoForge's screen.
        super(Component.empty());
    }
}
