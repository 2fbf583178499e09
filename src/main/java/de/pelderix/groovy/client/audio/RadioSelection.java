package de.pelderix.groovy.client.audio;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Chooses which broadcasts get a radio: previews always, then the nearest
 * broadcasts up to the budget; the rest are not voiced this tick.
 */
public final class RadioSelection {

    private RadioSelection() {
    }

    /**
     * One candidate: the key to voice, its name and squared distance for
     * nearest-first ordering, and whether it is always chosen (previews).
     */
    public record Candidate<K>(K key, String name, double distanceSq, boolean preview) {
    }

    /**
     * NaN distances sort as infinitely far, after every real distance. Ties then break by name.
     */
    private static final Comparator<Candidate<?>> NEAREST = Comparator
            .comparingDouble((Candidate<?> c) ->
                    Double.isNaN(c.distanceSq()) ? Double.POSITIVE_INFINITY : c.distanceSq())
            .thenComparing(Candidate::name);

    /**
     * The keys that get a radio this tick: previews always, then the nearest up
     * to {@code max}.
     *
     * <p>Ties in distance break by name, so equidistant broadcasts don't swap
     * places from tick to tick.</p>
     */
    public static <K> Set<K> select(List<Candidate<K>> candidates, int max) {
        Set<K> chosen = new LinkedHashSet<>();
        // A negative budget is treated as 0, yet previews are still chosen.
        int slots = Math.max(0, max);
        List<Candidate<K>> rest = new ArrayList<>();
        for (Candidate<K> c : candidates) {
            if (c.preview()) {
                chosen.add(c.key());
                // Previews use up slots, so slots can go below zero and leave none for the nearest
                // broadcasts.
                slots--;
                continue;
            }
            rest.add(c);
        }
        rest.sort(NEAREST);
        // The LinkedHashSet keeps previews first, then the nearest broadcasts in distance order.
        for (int i = 0; i < rest.size() && slots > 0; i++, slots--) {
            chosen.add(rest.get(i).key());
        }
        return chosen;
    }
}
