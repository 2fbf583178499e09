package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.logic.synth.InstrumentTable;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;

/**
 * The instruments the client synthesises with, read through
 * {@link InstrumentRegistry} from the connection's registry data.
 *
 * <p>The resolved table is cached against the connection's {@link RegistryAccess}
 * and rebuilt when that instance changes. Without a connection the table built
 * from no data is used.
 */
public final class ClientInstruments {
    private ClientInstruments() {}

    /**
     * The message sink discards everything. This table is built from no registry data.
     */
    private static final InstrumentTable BUILT_INS = InstrumentTable.builder(message -> {
    }).build();

    /**
     * Held weakly so the cache does not keep an old connection's registry data alive.
     */
    private static WeakReference<RegistryAccess> builtFor = new WeakReference<>(null);
    private static InstrumentTable table = BUILT_INS;

    /** The client's instruments, per the current connection's registry data. */
    public static InstrumentTable table() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Returns the built-ins without touching the cached table.
        if (connection == null) return BUILT_INS;
        RegistryAccess data = connection.registryAccess();
        // Identity comparison: a new RegistryAccess instance triggers a rebuild even if its
        // contents are equal.
        if (data != builtFor.get()) {
            table = InstrumentRegistry.table(data, message -> Groovy.LOGGER.debug(
                "Instrument data (groovy:instrument): {}", message));
            builtFor = new WeakReference<>(data);
        }
        return table;
    }
}
