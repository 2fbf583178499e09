package de.pelderix.groovy.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.common.conditions.ICondition;

/**
 * Loads recipes and gates items on the common config's `content` switches. Reference:
 * `groovy:config` with the switch's name as `flag`.
 */
public record ConfigCondition(String flag) implements ICondition {
    /** Flag → its switch: one map, so recipe conditions and the gate can't drift apart. */
    private static final Map<String, BooleanSupplier> FLAGS = Map
            .<String, BooleanSupplier>ofEntries(
                    Map.entry("station", CommonConfig.STATION::get),
                    Map.entry("radio", CommonConfig.RADIO::get),
                    Map.entry("on_air_sign", CommonConfig.ON_AIR_SIGN::get),
                    Map.entry("broadcast_microphone",
                            CommonConfig.BROADCAST_MICROPHONE::get),
                    Map.entry("synthesizer", CommonConfig.SYNTHESIZER::get),
                    Map.entry("cassette_rack", CommonConfig.CASSETTE_RACK::get),
                    Map.entry("monitor_speaker", CommonConfig.MONITOR_SPEAKER::get),
                    Map.entry("studio_couch", CommonConfig.STUDIO_COUCH::get),
                    Map.entry("coffee_mug", CommonConfig.COFFEE_MUG::get),
                    Map.entry("acoustic_foam", CommonConfig.ACOUSTIC_FOAM::get),
                    Map.entry("studio_rug", CommonConfig.STUDIO_RUG::get),
                    Map.entry("desk_lamp", CommonConfig.DESK_LAMP::get),
                    Map.entry("floor_lamp", CommonConfig.FLOOR_LAMP::get),
                    Map.entry("pocket_radio", CommonConfig.POCKET_RADIO::get));

    /** The known flags, sorted. */
    public static SortedSet<String> flags() {
        // A new sorted copy each call; changing it leaves FLAGS alone.
        return new TreeSet<>(FLAGS.keySet());
    }

    /** A content flag's value; unknown flags are off. */
    public static boolean on(String flag) {
        BooleanSupplier on = FLAGS.get(flag);
        // An unknown flag is false. A known one reads its config value on every call, so the
        // answer follows the current config.
        return on != null && on.getAsBoolean();
    }

    /** A condition on a known flag; an unknown one fails here, not silently false. */
    public static ConfigCondition of(String flag) {
        // Only here is an unknown flag rejected.
        if (!FLAGS.containsKey(flag)) {
            throw new IllegalArgumentException("no config flag " + flag);
        }
        return new ConfigCondition(flag);
    }

    /**
     * Decoding goes through the constructor, not of(), so a recipe may name an unknown flag. test
     * then returns false for it.
     */
    public static final MapCodec<ConfigCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(Codec.STRING.fieldOf("flag").forGetter(ConfigCondition::flag))
            .apply(i, ConfigCondition::new));

    /**
     * The condition type id that recipe JSON uses, as in "type": "groovy:config".
     */
    public static final String TYPE = "groovy:config";

    @Override
    public boolean test(ICondition.IContext context) {
        // This is the same lookup as on(), and the context is not used.
        BooleanSupplier on = FLAGS.get(flag);
        return on != null && on.getAsBoolean();
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        return CODEC;
    }
}
