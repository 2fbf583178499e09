package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.logic.synth.InstrumentTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Which instruments a track may be given, by track kind, as instrument ids.
 */
public final class InstrumentChoices {
    private InstrumentChoices() {
    }

    private static final List<String> PITCH = List.of(
            "groovy:keys", "groovy:bass", "groovy:lead", "groovy:pad", "groovy:pluck", "groovy:bell");
    private static final List<String> DRUM = List.of("groovy:kit");

    public static List<String> forKind(TrackKind kind) {
        return kind == TrackKind.DRUM ? DRUM : PITCH;
    }

    /**
     * The bundled choices first, then every other id the registry has for this kind, sorted so the order
     * stays the same.
     */
    public static List<String> forKind(TrackKind kind, InstrumentTable registry) {
        List<String> out = new ArrayList<>(forKind(kind));
        // Copying into an ArrayList leaves the registry's list untouched and lets removeAll and
        // sort change it.
        List<String> extra = new ArrayList<>(kind == TrackKind.DRUM ? registry.kitIds() : registry.instrumentIds());
        // Bundled ids are removed from the extras, so none appears twice.
        extra.removeAll(out);
        // A null comparator sorts by the ids' natural String order.
        extra.sort(null);
        out.addAll(extra);
        return out;
    }

    /** One step through the choices, wrapping. */
    public static String next(TrackKind kind, String current, int step) {
        return next(current, step, forKind(kind));
    }

    /**
     * One step through the given choices, wrapping. A step of zero goes forward; an unknown current id
     * gives the first choice going forward and the last going back.
     */
    public static String next(String current, int step, List<String> choices) {
        int i = choices.indexOf(current);
        // choices must not be empty: indexOf gives -1 here, and getFirst then throws.
        if (i < 0) return step >= 0 ? choices.getFirst() : choices.getLast();
        // signum means a step of any size moves exactly one choice. floorMod wraps from the last
        // choice to the first and back.
        return choices.get(Math.floorMod(i + Integer.signum(step == 0 ? 1 : step), choices.size()));
    }

    /**
     * The translation key of a bundled instrument's name, made from the part after the namespace; null
     * for any other id.
     */
    public static String langKey(String id) {
        if (!forKind(TrackKind.PITCH).contains(id) && !forKind(TrackKind.DRUM).contains(id)) return null;
        // "groovy:bass" gives "groovy.instrument.bass".
        return "groovy.instrument." + id.substring(id.indexOf(':') + 1);
    }

    /**
     * The translation key of any instrument: {@code instrument.<namespace>.<path>} with slashes as dots,
     * an id without a namespace counting as {@code minecraft}.
     */
    public static String addedLangKey(String id) {
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        // When there is no colon, colon + 1 is 0 and the whole id is the path. "piano" gives
        // "instrument.minecraft.piano", and "groovy:kits/deep" gives
        // "instrument.groovy.kits.deep".
        return "instrument." + namespace + "." + id.substring(colon + 1).replace('/', '.');
    }
}
