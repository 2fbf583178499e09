// Stand-in for Minecraft's DataComponents, which is not served here: the component types this mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    /**
     * No codec here, unlike Minecraft's.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.<Component>builder().build();

    private DataComponents() {
    }
}
