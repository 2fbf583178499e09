// Stand-in for Minecraft's IntrinsicHolderTagsProvider, which is not served here: tag() and its appender.
package net.minecraft.data.tags;

import net.minecraft.tags.TagKey;

public abstract class IntrinsicHolderTagsProvider<T> extends TagsProvider<T> {
    protected IntrinsicTagAppender<T> tag(TagKey<T> tag) {
        return new IntrinsicTagAppender<>();
    }

    public static class IntrinsicTagAppender<T> {
        @SafeVarargs
        public final IntrinsicTagAppender<T> add(T... values) {
            return this;
        }

        public IntrinsicTagAppender<T> addTag(TagKey<T> tag) {
            return this;
        }
    }
}
