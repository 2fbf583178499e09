/*
 * These tests switch mod content off through the static CommonConfig boolean values and check four
 * effects. The item leaves the creative tab and its recipe is dropped by any server that loads
 * recipes after the switch. A block that is already placed stays in the world but refuses to be
 * used. Every config flag is matched by a ConfigCondition name, and unknown names never load.
 * Because the config values outlive each test, @AfterEach turns back on the flags these tests
 * switch off.
 */
package de.pelderix.groovy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthesizerBlock;
import de.pelderix.groovy.walls.DeskLampBlock;
import de.pelderix.groovy.walls.WallsRegistry;

import host.GameHost;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.conditions.ICondition;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Content switched off in the common config. */
class ContentSwitchTest {
    @TempDir
    Path dir;
    private GameHost host;

    @AfterEach
    void stop() {
        // Re-enabled after every test, whether it passed or not, because the config is shared with
        // the other test classes.
        CommonConfig.SYNTHESIZER.set(true);
        CommonConfig.DESK_LAMP.set(true);
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void switchedOffContentLeavesTheTabLosesItsRecipeAndPlacedOnesStayInert() throws Exception {
        host = GameHost.start("--world", dir.resolve("world").toString());
        // The recipe is present while the flag is on, so its absence later comes from the switch.
        assertTrue(host.server.getRecipeManager().byKey(Groovy.id("synthesizer")).isPresent());
        CommonConfig.SYNTHESIZER.set(false);
        CommonConfig.DESK_LAMP.set(false);
        // tab() rebuilds the contents, so the current flags are applied straight away.
        List<Item> tab = tab();
        assertFalse(tab.contains(SynthRegistry.SYNTHESIZER_ITEM.get()) || tab.contains(WallsRegistry.DESK_LAMP_ITEM.get()));
        assertTrue(tab.contains(WallsRegistry.FLOOR_LAMP_ITEM.get()), "what is on stays");

        // Recipe conditions are checked when recipes load, so a fresh server is needed; the
        // running host keeps its synthesizer recipe.
        GameHost restarted = GameHost.start("--world", dir.resolve("restarted").toString());
        assertTrue(restarted.server.getRecipeManager().byKey(Groovy.id("synthesizer")).isEmpty(), "its recipe doesn't load");
        assertTrue(restarted.server.getRecipeManager().byKey(Groovy.id("floor_lamp")).isPresent());
        restarted.stop();

        ServerLevel level = host.server.overworld();
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Keys"),
                ClientInformation.createDefault());
        // The block is placed after the switch-off and refuses use with a SWITCHED_OFF message.
        assertEquals(SynthesizerBlock.SWITCHED_OFF, use(level, player, new BlockPos(0, 1, 0), SynthRegistry.SYNTHESIZER.get()));
        assertSame(player.inventoryMenu, player.containerMenu, "the synthesizer doesn't open");
        BlockPos lamp = new BlockPos(2, 1, 0);
        assertEquals(DeskLampBlock.SWITCHED_OFF, use(level, player, lamp, WallsRegistry.DESK_LAMP.get()));
        assertFalse(level.getBlockState(lamp).getValue(DeskLampBlock.LIT), "the lamp doesn't switch");

        CommonConfig.SYNTHESIZER.set(true);
        // The block at (0, 1, 0) placed above now opens without a restart: the flag is read on
        // each use.
        level.getBlockState(BlockPos.ZERO.above()).useWithoutItem(level, player, hit(BlockPos.ZERO.above()));
        assertNotSame(player.inventoryMenu, player.containerMenu, "switched on again, it opens");
    }

    @Test
    void everySwitchIsItsFlagAndTakesItsItemsOutOfTheTab() throws Exception {
        // A started and stopped server is enough to build the tab from the registries.
        GameHost.start("--world", dir.resolve("world").toString()).stop();
        int all = tab().size();
        List<String> flags = new ArrayList<>();
        for (Field f : CommonConfig.class.getFields()) {
            // Only public BooleanValue fields count as switches; the lower-case field name is the
            // flag.
            if (f.get(null) instanceof ModConfigSpec.BooleanValue value) {
                String flag = f.getName().toLowerCase();
                flags.add(flag);
                value.set(false);
                try {
                    assertFalse(ConfigCondition.on(flag), flag);
                    // Turning one flag off leaves exactly 13 on, so flags() holds 14 entries and
                    // the flags are independent.
                    assertEquals(13, ConfigCondition.flags().stream().filter(ConfigCondition::on).count(), flag + " alone");
                    assertTrue(tab().size() < all, flag + " leaves the tab");
                } finally {
                    value.set(true);
                }
            }
        }
        // Both sides are sorted sets, so the order of the fields does not matter; every field is a
        // flag and every flag a field.
        assertEquals(ConfigCondition.flags(), new TreeSet<>(flags));
    }

    @Test
    void recipeConditionsNameKnownFlagsOnly() {
        // of rejects an unknown flag outright, while on just answers false.
        assertThrows(IllegalArgumentException.class, () -> ConfigCondition.of("synth"));
        assertFalse(ConfigCondition.on("synth"));
        // In recipe JSON an unknown flag makes the conditions fail, so the recipe is skipped
        // instead of the load throwing.
        assertFalse(ICondition.conditionsMatched(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"neoforge:conditions\":[{\"type\":\"groovy:config\",\"flag\":\"synth\"}]}")), "an unknown flag loads nothing");
        assertTrue(ICondition.conditionsMatched(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"neoforge:conditions\":[{\"type\":\"" + ConfigCondition.TYPE + "\",\"flag\":\"radio\"}]}")));
    }

    private static List<Item> tab() {
        CreativeModeTab tab = ModRegistry.TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        return tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** Places the block and uses it; returns the key of the message the player got. */
    private static String use(ServerLevel level, ServerPlayer player, BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        // Reads the newest chat message, which must be translatable for the cast to work.
        return ((TranslatableContents) player.receivedMessages().getLast().getContents()).getKey();
    }
}
