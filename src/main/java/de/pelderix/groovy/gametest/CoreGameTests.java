/*
 * Game tests that need no optional mod: the default batch runs by day, ConfigCondition follows the
 * live common config, and the mod's creative tab has the expected id and radio icon.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.config.ConfigCondition;
import de.pelderix.groovy.registry.ModRegistry;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests that need no optional mod.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class CoreGameTests {
    private CoreGameTests() {}

    @GameTest(template = "empty_3x3")
    public static void theDefaultBatchRunsAtNoon(GameTestHelper helper) {
        // The failure message shows the day time modulo 24000, which is the time of day within a
        // single day.
        helper.assertTrue(helper.getLevel().isDay(),
                "the default batch runs by day: day time " + helper.getLevel().getDayTime() % 24000L);
        helper.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void configConditionFollowsTheCommonConfig(GameTestHelper helper) {
        // Flips the real config entry and restores it afterwards.
        boolean before = CommonConfig.RADIO.get();
        try {
            CommonConfig.RADIO.set(true);
            // Called with a null context; the result follows only the RADIO entry that was just
            // set.
            helper.assertTrue(ConfigCondition.of("radio").test(null),
                    "on: the radio's recipe loads");
            helper.assertTrue(ConfigCondition.on("radio"), "and diagnose reads it as on");
            CommonConfig.RADIO.set(false);
            helper.assertFalse(ConfigCondition.of("radio").test(null),
                    "off: the radio's recipe doesn't load");
            helper.assertFalse(ConfigCondition.on("radio"), "and diagnose reads it as off");
            // A flag with no config entry behind it always tests false.
            helper.assertFalse(new ConfigCondition("no_such_flag").test(null),
                    "an unknown flag loads nothing");
            helper.assertFalse(ConfigCondition.on("no_such_flag"), "and is never on");
            // Spot-checks two names in the flag list; the failure message prints the whole list.
            helper.assertTrue(ConfigCondition.flags().contains("station")
                            && ConfigCondition.flags().contains("synthesizer"),
                    "the flags data can name: " + ConfigCondition.flags());
        } finally {
            CommonConfig.RADIO.set(before);
        }
        helper.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void theTabIsGroovys(GameTestHelper helper) {
        // The tab is registered under the mod's own namespace with the path groovy.
        helper.assertValueEqual(ModRegistry.TAB.getId(), Groovy.id("groovy"), "the tab's id");
        helper.assertTrue(ModRegistry.TAB.get().getIconItem().is(BroadcastRegistry.RADIO_ITEM.get()),
                "the tab shows the radio: " + ModRegistry.TAB.get().getIconItem());
        helper.succeed();
    }
}
