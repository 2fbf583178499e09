package de.pelderix.groovy.compat.cctweaked;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.radio.RadioBlockEntity;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * A radio as a peripheral: its frequency, its signal, what it plays and its switch.
 *
 * <p>Registered in {@link CcTweakedCompat}.
 */
public final class RadioPeripheral implements IPeripheral {

    public static final String TYPE = "groovy_radio";

    private final RadioBlockEntity radio;

    /**
     * Built by the capability provider in CcTweakedCompat, one wrapper per lookup.
     */
    RadioPeripheral(RadioBlockEntity radio) {
        this.radio = radio;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object getTarget() {
        return radio;
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        // Equal only for the very same radio object, not for two radios in the same state.
        return other instanceof RadioPeripheral p && p.radio == radio;
    }

    /**
     * Before every body: a method on a removed radio, or one not in a server level, throws a Lua error.
     */
    private ServerLevel level() throws LuaException {
        if (radio.isRemoved() || !(radio.getLevel() instanceof ServerLevel level)) {
            throw new LuaException("The radio is gone");
        }

        return level;
    }

    @LuaFunction(mainThread = true)
    public double getFrequency() throws LuaException {
        // The level is unused here; the call is only there to throw when the radio is gone.
        level();

        return BroadcastInfo.mhz(radio.frequency());
    }

    @LuaFunction(mainThread = true)
    public void setFrequency(double mhz) throws LuaException {
        level();

        // Keeps the switch as it is, since tune always sets both frequency and switch.
        radio.tune(CcTweakedCompat.tenths(mhz), radio.on());
    }

    /** The signal strength at the radio. */
    @LuaFunction(mainThread = true)
    public double getSignal() throws LuaException {
        level();

        return BroadcastInfo.signal(radio);
    }

    /** Nil when nothing is playing. */
    @LuaFunction(mainThread = true)
    public @Nullable Map<String, Object> getNowPlaying() throws LuaException {
        return BroadcastInfo.nowPlaying(level(), radio).orElse(null);
    }

    @LuaFunction(mainThread = true)
    public boolean isOn() throws LuaException {
        level();

        return radio.on();
    }

    @LuaFunction(mainThread = true)
    public void setOn(boolean on) throws LuaException {
        level();

        // Keeps the frequency as it is and changes only the switch.
        radio.tune(radio.frequency(), on);
    }
}
