/*
 * Helpers that build DataFixerUpper codecs: a list codec that tolerates bad entries, and a
 * case-insensitive enum codec. Both return plain Codec values meant to be composed into larger
 * codecs.
 */
package de.pelderix.groovy.util;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

public final class Codecs {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Codecs() {
    }

    /**
     * A list codec that keeps the entries it can decode and logs the ones it skips, instead of
     * failing the whole list.
     */
    public static <T> Codec<List<T>> lenientList(final Codec<T> element) {
        // Codec.of pairs a strict encoder with a custom decoder, so encoding still fails on any
        // bad element; only decoding is lenient.
        return Codec.of(
                element.listOf(),
                Codec.PASSTHROUGH.listOf().map(dynamics -> {
                    final List<T> decoded = new ArrayList<>(dynamics.size());
                    for (final Dynamic<?> dynamic : dynamics) {
                        final DataResult<T> result = element.parse(dynamic);
                        // A failed entry is logged with its raw value and dropped, so a list of
                        // five with one bad entry decodes to four.
                        result.error().ifPresent(error -> LOGGER.warn(
                                "Skipped an unreadable list entry {}: {}",
                                dynamic.getValue(),
                                error.message()));
                        result.result().ifPresent(decoded::add);
                    }
                    return decoded;
                }),
                "lenientList[" + element + "]");
    }

    /**
     * Decodes enum constants by name, ignoring case, and encodes them as their lower-case name.
     */
    public static <E extends Enum<E>> Codec<E> enumByName(final Class<E> type) {
        // Constants are scanned in declaration order and the first case-insensitive match wins, so
        // "Guitar" and "GUITAR" both decode to GUITAR and re-encode as "guitar". An unknown name
        // yields an error result naming the enum's simple name.
        return Codec.STRING.comapFlatMap(name -> {
            for (final E value : type.getEnumConstants()) {
                if (value.name().equalsIgnoreCase(name)) {
                    return DataResult.success(value);
                }
            }
            return DataResult.error(() -> "unknown " + type.getSimpleName() + " " + name);
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
