// Stand-in for Minecraft's ComponentSerialization, which is not served here: a component as the game's data
// writes it, {"translate": key} or {"text": text} (no arguments, styles or siblings).
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    /**
     * A literal is written as its getString, so its siblings' text joins one text field and
     * decodes as a single literal with no siblings.
     */
    public static final Codec<Component> CODEC = RecordCodecBuilder.<Optional<String>[]>create(i -> i.group(
            Codec.STRING.optionalFieldOf("translate").forGetter(a -> a[0]),
            Codec.STRING.optionalFieldOf("text").forGetter(a -> a[1]))
            .apply(i, ComponentSerialization::pair)).comapFlatMap(a -> a[0].isPresent()
                    ? DataResult.success(Component.translatable(a[0].get()))
                    : a[1].map(text -> DataResult.<Component>success(Component.literal(text)))
                            .orElseGet(() -> DataResult.error(() -> "Neither translate nor text")),
            c -> c.getContents() instanceof TranslatableContents t ? pair(Optional.of(t.getKey()), Optional.empty())
                    : pair(Optional.empty(), Optional.of(c.getString())));

    private ComponentSerialization() {}

    @SuppressWarnings("unchecked")
    private static Optional<String>[] pair(Optional<String> translate, Optional<String> text) {
        return new Optional[] {translate, text};
    }
}
