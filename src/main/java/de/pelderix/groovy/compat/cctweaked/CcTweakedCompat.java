package de.pelderix.groovy.compat.cctweaked;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.StationBlockEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * The glue to CC: Tweaked: stations and radios become peripherals, and peripherals can be listed and called by name.
 */
public final class CcTweakedCompat {

    private CcTweakedCompat() {
    }

    /**
     * Registers the capability listener on the mod bus.
     */
    public static void init(IEventBus modBus) {
        // RegisterCapabilitiesEvent fires on the mod bus, so the capability providers are only
        // registered if this bus is the mod bus.
        modBus.addListener(CcTweakedCompat::registerCapabilities);
    }

    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                PeripheralCapability.get(),
                BroadcastRegistry.STATION_ENTITY.get(),
                (station, side) -> new StationPeripheral(station)
        );

        event.registerBlockEntity(
                PeripheralCapability.get(),
                BroadcastRegistry.RADIO_ENTITY.get(),
                (radio, side) -> new RadioPeripheral(radio)
        );
    }

    /** A frequency in tenths, or a Lua error saying what the dial holds: 87.5 to 108.0, in steps of 0.1. */
    static int tenths(double mhz) throws LuaException {
        // Example: 100.1 MHz gives 1001 and 87.5 gives 875. A value past 108.0 is off the dial and
        // becomes a Lua error.
        OptionalInt tenths = BroadcastInfo.tenths(mhz);

        if (tenths.isEmpty()) {
            throw new LuaException(mhz + " is not on the dial: 87.5 to 108.0 MHz, in steps of 0.1");
        }

        return tenths.getAsInt();
    }

    /**
     * The peripheral type on a side of a block, if there is a peripheral there.
     */
    public static Optional<String> peripheralType(ServerLevel level, BlockPos pos, Direction side) {
        IPeripheral p = level.getCapability(PeripheralCapability.get(), pos, side);

        return Optional.ofNullable(p).map(IPeripheral::getType);
    }

    /**
     * What a peripheral answers, for the method lister.
     *
     * @param names      every @LuaFunction, sorted, as scripts call them.
     * @param generated  the method names CC: Tweaked itself generates for the peripheral, or why they can't be read.
     * @param problems   broken contracts: methods off the main thread, not final, or throwing more than LuaException.
     */
    public record Methods(List<String> names, List<String> generated, List<String> problems) {
    }

    /**
     * Lists a peripheral's Lua methods by reflection, with the capability asked for no side. When
     * there is no peripheral, both name lists are empty and the only problem is "no peripheral".
     */
    public static Methods methods(ServerLevel level, BlockPos pos) {
        IPeripheral p = level.getCapability(PeripheralCapability.get(), pos, null);

        if (p == null) {
            return new Methods(List.of(), List.of(), List.of("no peripheral"));
        }

        List<String> names = new ArrayList<>();
        List<String> problems = new ArrayList<>();

        // getMethods returns only public methods, inherited ones included, so a non-public
        // @LuaFunction never appears here.
        for (Method m : p.getClass().getMethods()) {
            LuaFunction f = m.getAnnotation(LuaFunction.class);

            if (f == null) {
                continue;
            }

            names.add(m.getName());

            if (!f.mainThread()) {
                problems.add(m.getName() + " runs off the server thread");
            }

            // A method counts as final when it or its class is final. Both peripherals here are
            // final classes.
            if (!Modifier.isFinal(m.getModifiers()) && !Modifier.isFinal(p.getClass().getModifiers())) {
                problems.add(m.getName() + " is not final");
            }

            // Every declared exception other than LuaException is reported, including unchecked
            // ones when they are declared.
            for (Class<?> e : m.getExceptionTypes()) {
                if (e != LuaException.class) {
                    problems.add(m.getName() + " throws " + e.getSimpleName());
                }
            }
        }

        // Natural order, so the list reads the same on every call; getMethods returns methods in
        // no set order.
        names.sort(null);

        return new Methods(names, generated(level, p), problems);
    }

    /**
     * The methods CC: Tweaked's own method supplier generates for the peripheral, looked up by reflection; when that
     * fails, a single entry saying why.
     */
    private static List<String> generated(ServerLevel level, IPeripheral peripheral) {
        try {
            // ServerContext and MethodSupplier are reached only by name. A missing class or method
            // ends in the catch below, with one "unavailable" entry.
            Class<?> context = Class.forName("dan200.computercraft.shared.computer.core.ServerContext");

            Object server = context.getMethod("get", MinecraftServer.class).invoke(null, level.getServer());

            Object supplier = context.getMethod("peripheralMethods").invoke(server);

            Object methods = Class.forName("dan200.computercraft.core.methods.MethodSupplier")
                    .getMethod("getSelfMethods", Object.class)
                    .invoke(supplier, peripheral);

            // Copied into an ArrayList because toList returns an unmodifiable list and the names
            // are sorted next.
            List<String> out = new ArrayList<>(((Map<?, ?>) methods).keySet().stream().map(String::valueOf).toList());
            out.sort(null);

            return out;
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            return List.of("unavailable: " + e);
        }
    }

    /**
     * Calls a @LuaFunction by name and argument count, the way a script would; a Lua error comes back as an
     * "error: " string.
     */
    public static Object call(ServerLevel level, BlockPos pos, String method, Object... args) {
        IPeripheral p = level.getCapability(PeripheralCapability.get(), pos, null);

        if (p == null) {
            return "error: no peripheral";
        }

        for (Method m : p.getClass().getMethods()) {
            // The first public @LuaFunction with this name and as many parameters as arguments is
            // invoked. The arguments go to invoke as given.
            if (!m.getName().equals(method) || m.getAnnotation(LuaFunction.class) == null || m.getParameterCount() != args.length) {
                continue;
            }

            try {
                return m.invoke(p, args);
            } catch (InvocationTargetException e) {
                // Only a LuaException becomes an "error: " string. Any other failure in the method
                // body is rethrown unchecked.
                if (e.getCause() instanceof LuaException lua) {
                    return "error: " + lua.getMessage();
                }

                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        return "error: no method " + method;
    }
}
