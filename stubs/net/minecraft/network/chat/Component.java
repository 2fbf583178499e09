// Stand-in for Minecraft's Component, which is not served here: the members this mod calls.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Builds components from plain or translatable contents, with no styles, unlike Minecraft.
 */
public interface Component {
    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return translatable(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return translatableWithFallback(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(new TranslatableContents(key, fallback, args));
    }

    ComponentContents getContents();

    List<Component> getSiblings();

    MutableComponent withStyle(ChatFormatting... formats);

    /**
     * Always an empty sequence here, where Minecraft yields the component's styled characters in
     * visual order.
     */
    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence() { };
    }

    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        getSiblings().forEach(c -> sb.append(c.getString()));
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents());
        getSiblings().forEach(copy::append);
        return copy;
    }
}
