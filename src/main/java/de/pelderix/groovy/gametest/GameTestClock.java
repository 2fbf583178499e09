package de.pelderix.groovy.gametest;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * On a game-test server, moves the overworld to the next noon and stops the daylight cycle, so the
 * tests run at a steady day time.
 */
public final class GameTestClock {

    private GameTestClock() {
    }

    public static void onServerStarted(ServerStartedEvent event) {
        if (!(event.getServer() instanceof GameTestServer)) {
            return; // the time a real player chose is not for us to change
        }

        ServerLevel level = event.getServer().overworld();
        long t = level.getDayTime();
        // Day time 6000 is noon. Math.floorMod keeps negative times working, for example t = -1000
        // gives -1000 - 23000 + 6000 = -18000.
        long noon = t - Math.floorMod(t, 24000L) + 6000L;
        // A noon already past moves to the next day, for example t = 31000 gives noon 30000, which
        // becomes 54000, while t = 30000 stays.
        level.setDayTime(noon >= t ? noon : noon + 24000L);
        // Keep the time where it is.
        level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, event.getServer());
        // The sky brightness is updated at once, so it matches the new time without waiting for a
        // tick.
        level.updateSkyBrightness();
    }
}
