// Stand-in of the host (Minecraft): a piece of text, literal or translated, with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /** The text as shown: this component's own text followed by its siblings'. */
    String getString();

    /** A copy of this component, siblings and style included. */
    MutableComponent copy();

    /** A copy of this component's own text, without style or siblings. */
    MutableComponent plainCopy();

    static MutableComponent empty() {
        return MutableComponent.literal("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatable(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.translatable(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.translatable(key, fallback, args);
    }
}
