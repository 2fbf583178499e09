package de.pelderix.groovy.gametest;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class RegressionGameTests {
    private RegressionGameTests() {}

    /**
     * On the game-test server {@code doDaylightCycle} is off and the time of day doesn't move,
     * so tests that depend on the time of day see the same time throughout.
     */
    @GameTest(template = "empty_3x3")
    public static void theSunStandsStillDuringGameTests(GameTestHelper h) {
        // The day time is read once, before the wait, and the lambda compares against that value.
        long before = h.getLevel().getDayTime();
        // 40 ticks is two seconds at the normal 20 ticks a second, so a moving day would have
        // advanced by then.
        h.runAfterDelay(40, () -> {
            // Checked after a couple of seconds, so a day that does move shows up as a failure.
            h.assertTrue(!h.getLevel().getGameRules().getBoolean(GameRules.RULE_DAYLIGHT),
                    "doDaylightCycle is off on the game-test server");
            h.assertTrue(h.getLevel().getDayTime() == before,
                    "day time moved from " + before + " to " + h.getLevel().getDayTime());
            h.succeed();
        });
    }
}
