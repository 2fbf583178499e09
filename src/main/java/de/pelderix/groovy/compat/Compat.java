package de.pelderix.groovy.compat;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.compat.cctweaked.CcTweakedCompat;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;

/**
 * Optional-mod integrations. The ComputerCraft compat class is only
 * touched when that mod is present; the known mods are never required.
 */
public final class Compat {
    public static final String JADE = "jade";
    public static final String JEI = "jei";
    public static final String PATCHOULI = "patchouli";
    public static final String FTBQUESTS = "ftbquests";
    public static final String KUBEJS = "kubejs";

    private Compat() {}

    /**
     * Listing a mod here does not make it required; only the checks below act on presence.
     */
    public static final List<String> KNOWN = List.of("jade", "jei", "emi", "patchouli", "ftbquests", "kubejs", "crafttweaker", "computercraft", "extremesoundmuffler");

    /** Mod id of CC: Tweaked. */
    public static final String CCTWEAKED = "computercraft";

    /** Extreme Sound Muffler's mod id. */
    public static final String ESM = "extremesoundmuffler";

    /**
     * Asks NeoForge's mod list on each call; nothing is cached here.
     */
    public static boolean loaded(String modId) { return ModList.get().isLoaded(modId); }

    public static boolean jade() { return loaded(JADE); }

    public static boolean patchouli() { return loaded(PATCHOULI); }

    public static boolean ftbquests() { return loaded(FTBQUESTS); }

    public static boolean kubejs() { return loaded(KUBEJS); }

    public static void init(IEventBus modBus) {
        // CcTweakedCompat is touched only behind this check, so it stays unused when CC: Tweaked
        // is absent.
        if (cctweaked()) CcTweakedCompat.init(modBus);
        // Jade needs no setup here; only a debug line is logged.
        if (jade()) Groovy.LOGGER.debug("Jade is loaded: Groovy's tooltips on");
    }

    public static boolean cctweaked() { return loaded(CCTWEAKED); }
}
