// Stand-in for NeoForge's DataPackRegistriesHooks, which is not served here: the data-pack registries mods
// asked for, with their codecs.
package net.neoforged.neoforge.registries;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataPackRegistriesHooks {
    static final List<DataPackRegistryEvent.DataPackRegistry<?>> REGISTRIES = new CopyOnWriteArrayList<>();

    private DataPackRegistriesHooks() {}

    public static List<DataPackRegistryEvent.DataPackRegistry<?>> getDataPackRegistries() {
        return REGISTRIES;
    }
}
