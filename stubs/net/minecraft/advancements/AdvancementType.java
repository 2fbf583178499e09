// Stand-in for Minecraft's AdvancementType, which is not served here: the frames this mod names, written by
// their lower-case names, and the chat line each announces with.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum AdvancementType {
    TASK("%s has made the advancement %s"),
    GOAL("%s has reached the goal %s");

    /**
     * Only task and goal parse here, while Minecraft's codec also takes challenge.
     */
    public static final Codec<AdvancementType> CODEC = Codec.STRING.comapFlatMap(s -> {
        for (AdvancementType type : values()) {
            if (type.getSerializedName().equals(s)) {
                return DataResult.success(type);
            }
        }
        return DataResult.error(() -> "Unknown frame " + s);
    }, AdvancementType::getSerializedName);

    /** The English line of chat.type.advancement.<frame>: the player, then the bracketed title. */
    private final String announcement;

    AdvancementType(String announcement) {
        this.announcement = announcement;
    }

    /** The chat line announcing the player's completion of an advancement of this frame. */
    public Component announce(Component player, Component title) {
        return Component.translatableWithFallback("chat.type.advancement." + getSerializedName(), announcement,
                player, title);
    }

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
