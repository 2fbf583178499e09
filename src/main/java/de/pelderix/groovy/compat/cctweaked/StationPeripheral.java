package de.pelderix.groovy.compat.cctweaked;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;

import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.station.StationBlockEntity;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;

/**
 * A broadcast station as a peripheral. Changes are allowed only when the station is open to automation; a method on
 * an unloaded station throws a Lua error.
 *
 * Registered in {@link CcTweakedCompat}.
 */
public final class StationPeripheral implements IPeripheral {

    public static final String TYPE = "groovy_station";

    private final StationBlockEntity station;

    StationPeripheral(StationBlockEntity station) {
        this.station = station;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Object getTarget() {
        return station;
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        return other instanceof StationPeripheral p && p.station == station;
    }

    /**
     * Before every body: a method on a removed station, or one not in a server level, throws a Lua error.
     */
    private ServerLevel level() throws LuaException {
        if (station.isRemoved() || !(station.getLevel() instanceof ServerLevel level)) {
            throw new LuaException("The station is gone");
        }

        return level;
    }

    /**
     * Every method that changes the station calls this first; reading methods only need level().
     */
    private void mayChange() throws LuaException {
        // The removal check comes first, so a gone station reports that rather than being closed
        // to machines.
        level();

        if (!station.automation()) {
            throw new LuaException("This station is closed to machines: its owner opens it on the station's screen (Hoppers: open)");
        }
    }

    @LuaFunction(mainThread = true)
    public double getFrequency() throws LuaException {
        level();

        return BroadcastInfo.mhz(station.frequency());
    }

    @LuaFunction(mainThread = true)
    public void setFrequency(double mhz) throws LuaException {
        mayChange();

        // Checked after mayChange, so a closed station reports being closed even when the
        // frequency is off the dial.
        int tenths = CcTweakedCompat.tenths(mhz);
        station.setFrequency(tenths);
    }

    @LuaFunction(mainThread = true)
    public String getName() throws LuaException {
        level();

        return station.name();
    }

    /**
     * Whether the station is on the air right now.
     */
    @LuaFunction(mainThread = true)
    public boolean isOnAir() throws LuaException {
        level();

        return BroadcastInfo.onAir(station);
    }

    /**
     * Whether the station is live, regardless of its switch.
     */
    @LuaFunction(mainThread = true)
    public boolean isLive() throws LuaException {
        level();

        return station.live();
    }

    /**
     * The station's switch.
     */
    @LuaFunction(mainThread = true)
    public boolean isEnabled() throws LuaException {
        level();

        return station.enabled();
    }

    /**
     * Turns the switch on and answers whether the station is now on the air.
     */
    @LuaFunction(mainThread = true)
    public boolean play() throws LuaException {
        // Answers false when the switch is on but the station still isn't on the air; the switch
        // stays on either way.
        mayChange();

        station.setEnabled(true);

        return BroadcastInfo.onAir(station);
    }

    @LuaFunction(mainThread = true)
    public void pause() throws LuaException {
        mayChange();

        // Pausing needs the station open to automation, just as play does.
        station.setEnabled(false);
    }

    /**
     * Nil when nothing is playing.
     */
    @LuaFunction(mainThread = true)
    public @Nullable Map<String, Object> getNowPlaying() throws LuaException {
        // level() runs inside the argument, so a gone station throws before nowPlaying is asked.
        return BroadcastInfo.nowPlaying(level(), station).orElse(null);
    }

    @LuaFunction(mainThread = true)
    public int getRange() throws LuaException {
        level();

        return BroadcastInfo.range(station);
    }
}
