package de.pelderix.groovy.gametest;

import de.pelderix.groovy.compat.GroovyInfo;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.walls.DeskLampBlock;
import de.pelderix.groovy.walls.FloorLampBlock;
import de.pelderix.groovy.walls.WallsRegistry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The room blocks: the desk lamp, the floor lamp, the acoustic foam and the studio rug.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class WallsGameTests {

    private WallsGameTests() {
    }

    /** The floor the tests build on, and the two cells above it. */
    private static final BlockPos FLOOR = new BlockPos(1, 0, 1);
    private static final BlockPos LOWER = FLOOR.above();
    private static final BlockPos UPPER = LOWER.above();

    /** A floor lamp on stone, both halves set directly. */
    private static void floorLamp(GameTestHelper h) {
        // Stone goes in first, so the pole is set onto a floor it can stand on.
        h.setBlock(FLOOR, Blocks.STONE);
        var lamp = WallsRegistry.FLOOR_LAMP.get().defaultBlockState();
        h.setBlock(LOWER, lamp);
        // The shade is the same state as the pole with only HALF changed; both start off.
        h.setBlock(UPPER, lamp.setValue(FloorLampBlock.HALF, DoubleBlockHalf.UPPER));
    }

    private static boolean lit(GameTestHelper h, BlockPos rel) {
        return h.getBlockState(rel).getValue(BlockStateProperties.LIT);
    }

    /**
     * Break the block at {@code rel} the way a player breaks it: {@code playerWillDestroy}, the removal,
     * and the drops unless the player is in creative.
     */
    private static void breakAs(GameTestHelper h, Player player, BlockPos rel) {
        var pos = h.absolutePos(rel);
        ServerLevel level = h.getLevel();
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        // The state this returns, not the one read before it, is what the removal and the drops
        // are given afterwards.
        BlockState removed = block.playerWillDestroy(level, pos, state, player);
        // destroy runs only when the removal actually changed the block, so a cell that was
        // already gone is not destroyed twice.
        if (level.removeBlock(pos, false)) {
            block.destroy(level, pos, removed);
        }
        // Creative breaks skip the drop step entirely, which is what the creative test relies on
        // for its zero count.
        if (!player.isCreative()) {
            // The tool goes in as a copy, so whatever the drop code does to that stack leaves the
            // player's own stack as it was.
            block.playerDestroy(level, player, pos, removed, null, player.getMainHandItem().copy());
        }
    }

    /**
     * The desk lamp is a switch: one use turns it on, the next turns it off, and while it is on it gives
     * light 12. The last check waits until the world's block light at the lamp shows the same.
     */
    @GameTest(template = "empty_3x3")
    public static void theDeskLampClicksOnAndOff(GameTestHelper h) {
        h.setBlock(FLOOR, Blocks.STONE);
        h.setBlock(LOWER, WallsRegistry.DESK_LAMP.get());
        Player player = h.makeMockPlayer(GameType.SURVIVAL);

        h.assertFalse(lit(h, LOWER), "a new desk lamp is off");
        h.assertTrue(h.getBlockState(LOWER).getLightEmission() == 0, "off, it gives no light");

        h.useBlock(LOWER, player);
        h.assertTrue(lit(h, LOWER), "use switches it on");
        h.assertTrue(h.getBlockState(LOWER).getLightEmission() == 12,
                "on, it gives light 12: " + h.getBlockState(LOWER).getLightEmission());

        h.useBlock(LOWER, player);
        h.assertFalse(lit(h, LOWER), "use again switches it off");
        h.assertTrue(h.getBlockState(LOWER).getLightEmission() == 0, "off again, no light");

        // A third use leaves the lamp on, so the light check has something to wait for.
        h.useBlock(LOWER, player);
        BlockPos abs = h.absolutePos(LOWER);
        // Block light is propagated after the state change, so this is retried each tick until the
        // world's value reaches 12 or the test times out.
        h.succeedWhen(() -> h.assertTrue(h.getLevel().getBrightness(LightLayer.BLOCK, abs) == 12,
                "the world sees light 12 at the lamp: " + h.getLevel().getBrightness(LightLayer.BLOCK, abs)));
    }

    /**
     * Placed by a player looking east, the desk lamp shows its front on the west. With its config switch
     * off, a placed lamp doesn't switch on use.
     */
    @GameTest(template = "empty_3x3")
    public static void theDeskLampFacesWhoPlacedItAndObeysTheConfig(GameTestHelper h) {
        h.setBlock(FLOOR, Blocks.STONE);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Direction.EAST.toYRot() is 270, a player facing east; the lamp is expected to show its
        // front on the opposite side.
        player.setYRot(Direction.EAST.toYRot());
        BroadcastGameTests.placeOnTop(h, player, WallsRegistry.DESK_LAMP_ITEM.get(), FLOOR);
        h.assertTrue(h.getBlockState(LOWER).getValue(DeskLampBlock.FACING) == Direction.WEST,
                "a player looking east sees its front on the west");

        // The switch is restored afterwards so other tests see the config as it was.
        boolean before = CommonConfig.DESK_LAMP.get();
        try {
            // The switch is flipped after placement, so this checks that use reads the config at
            // the moment of use.
            CommonConfig.DESK_LAMP.set(false);
            h.useBlock(LOWER, player);
            h.assertFalse(lit(h, LOWER), "switched off in the config, a placed lamp doesn't switch");
        } finally {
            CommonConfig.DESK_LAMP.set(before);
        }
        h.succeed();
    }

    /**
     * The desk lamp stands on stone and on a fence; when the block under it goes, it drops once.
     */
    @GameTest(template = "empty_3x3")
    public static void theDeskLampNeedsSomethingUnderIt(GameTestHelper h) {
        h.setBlock(FLOOR, Blocks.STONE);
        h.setBlock(LOWER, WallsRegistry.DESK_LAMP.get());
        var lamp = h.getBlockState(LOWER);
        h.assertTrue(lamp.canSurvive(h.getLevel(), h.absolutePos(LOWER)), "it stands on stone");

        // Swapping the floor while the lamp stands sends it a neighbour update; it has to survive
        // that on a fence.
        h.setBlock(FLOOR, Blocks.OAK_FENCE);
        h.assertBlockPresent(WallsRegistry.DESK_LAMP.get(), LOWER);

        // Air under it makes the next neighbour update break the lamp, and the drop count then
        // expects exactly one item.
        h.setBlock(FLOOR, Blocks.AIR);
        h.assertBlockNotPresent(WallsRegistry.DESK_LAMP.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.DESK_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "it falls and drops once: " + drops);
        h.succeed();
    }

    /**
     * Placing a floor lamp places two halves, the pole and the shade above it, both off, and spends the
     * one lamp doing it.
     */
    @GameTest(template = "empty_3x3")
    public static void theFloorLampPlacesAsAPair(GameTestHelper h) {
        h.setBlock(FLOOR, Blocks.STONE);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        BroadcastGameTests.placeOnTop(h, player, WallsRegistry.FLOOR_LAMP_ITEM.get(), FLOOR);

        h.assertBlockPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        h.assertBlockPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        h.assertTrue(h.getBlockState(LOWER).getValue(FloorLampBlock.HALF) == DoubleBlockHalf.LOWER,
                "the pole below");
        h.assertTrue(h.getBlockState(UPPER).getValue(FloorLampBlock.HALF) == DoubleBlockHalf.UPPER,
                "the shade on top");
        h.assertFalse(lit(h, LOWER) || lit(h, UPPER), "a new lamp is off");
        h.assertTrue(player.getMainHandItem().isEmpty(), "placing used the one lamp: "
                + player.getMainHandItem());
        h.succeed();
    }

    /**
     * No room for the shade, no placement: not even the pole is placed, and the lamp stays in hand.
     */
    @GameTest(template = "empty_3x3")
    public static void theFloorLampNeedsRoomAbove(GameTestHelper h) {
        h.setBlock(FLOOR, Blocks.STONE);
        // Stone at UPPER takes the space the shade would need.
        h.setBlock(UPPER, Blocks.STONE);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WallsRegistry.FLOOR_LAMP_ITEM.get()));

        var on = h.absolutePos(FLOOR);
        // atCenterOf is the middle of the floor block and +0.5 in y puts the hit on its top face,
        // e.g. y 0.5 + 0.5 = 1.0 for a floor at y 0.
        var hit = new BlockHitResult(
                Vec3.atCenterOf(on).add(0.0, 0.5, 0.0), Direction.UP, on, false);
        InteractionResult result = player.getMainHandItem()
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        // A result that doesn't consume the action means the item refused to place; the stack
        // count below must then still be 1.
        h.assertFalse(result.consumesAction(), "no room above: refused, " + result);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        h.assertBlockPresent(Blocks.STONE, UPPER);
        h.assertTrue(player.getMainHandItem().getCount() == 1, "the lamp stays in hand");
        h.succeed();
    }

    /**
     * Either half is the same switch, and both halves change together. The shade carries the light, the
     * pole stays dark.
     */
    @GameTest(template = "empty_3x3")
    public static void theFloorLampSwitchesFromEitherHalf(GameTestHelper h) {
        floorLamp(h);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);

        h.useBlock(UPPER, player);
        h.assertTrue(lit(h, UPPER) && lit(h, LOWER), "use on the shade lights both halves");
        // The floor lamp's shade gives 14, two more than the desk lamp's 12.
        h.assertTrue(h.getBlockState(UPPER).getLightEmission() == 14,
                "light 14 from the shade: " + h.getBlockState(UPPER).getLightEmission());
        h.assertTrue(h.getBlockState(LOWER).getLightEmission() == 0, "none from the pole");

        h.useBlock(LOWER, player);
        h.assertFalse(lit(h, UPPER) || lit(h, LOWER), "use on the pole puts both out");
        h.assertTrue(h.getBlockState(UPPER).getLightEmission() == 0, "off, no light");

        h.useBlock(LOWER, player);
        h.assertTrue(lit(h, UPPER) && lit(h, LOWER), "and on again from the pole");

        // The block state's emission has to reach the world's block light too.
        BlockPos abs = h.absolutePos(UPPER);
        // As with the desk lamp, this is retried until the light engine catches up; the shade's 14
        // is checked at the shade's own cell.
        h.succeedWhen(() -> h.assertTrue(h.getLevel().getBrightness(LightLayer.BLOCK, abs) == 14,
                "the world sees light 14 at the shade: "
                        + h.getLevel().getBrightness(LightLayer.BLOCK, abs)));
    }

    /**
     * Break the shade: both halves gone, and one lamp dropped.
     */
    @GameTest(template = "empty_3x3")
    public static void breakingTheShadeDropsOneLamp(GameTestHelper h) {
        floorLamp(h);
        breakAs(h, h.makeMockPlayer(GameType.SURVIVAL), UPPER);

        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "one lamp drops: " + drops);
        h.succeed();
    }

    /**
     * And from the pole: the other end of the pair.
     */
    @GameTest(template = "empty_3x3")
    public static void breakingThePoleDropsOneLamp(GameTestHelper h) {
        floorLamp(h);
        breakAs(h, h.makeMockPlayer(GameType.SURVIVAL), LOWER);

        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "one lamp drops: " + drops);
        h.succeed();
    }

    /**
     * Destroying either half with drops takes the other half with it and drops one lamp.
     */
    @GameTest(template = "empty_3x3")
    public static void destroyingEitherHalfDropsOneLamp(GameTestHelper h) {
        floorLamp(h);
        // This goes through the level's destroy with drops on, not the player path in breakAs, so
        // the pair has to clear itself and drop once either way.
        h.getLevel().destroyBlock(h.absolutePos(UPPER), true);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "one lamp drops when the top goes: " + drops);
        // Clear the first drop, or the second count sees it too.
        GameTestSupport.itemsAround(h, LOWER).forEach(Entity::discard);
        // The pair is rebuilt in the same cells for the second half of the test.
        floorLamp(h);
        h.getLevel().destroyBlock(h.absolutePos(LOWER), true);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "one lamp drops when the bottom goes: " + drops);
        h.succeed();
    }

    /**
     * A creative break drops nothing, and still removes the other half.
     */
    @GameTest(template = "empty_3x3")
    public static void creativeBreaksTheFloorLampWithoutADrop(GameTestHelper h) {
        floorLamp(h);
        breakAs(h, h.makeMockPlayer(GameType.CREATIVE), UPPER);

        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 0, "creative breaks drop nothing: " + drops);
        h.succeed();
    }

    /**
     * Take the floor out from under it: a lamp standing on nothing drops what it was, and so does its
     * other half.
     */
    @GameTest(template = "empty_3x3")
    public static void theFloorLampFallsWithItsFloor(GameTestHelper h) {
        floorLamp(h);
        h.setBlock(FLOOR, Blocks.AIR);

        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), LOWER);
        h.assertBlockNotPresent(WallsRegistry.FLOOR_LAMP.get(), UPPER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.FLOOR_LAMP_ITEM.get());
        h.assertTrue(drops == 1, "one lamp drops: " + drops);
        h.succeed();
    }

    /**
     * The rug stands where carpet does, on stone or a fence but not on air, and drops once when its floor
     * goes.
     */
    @GameTest(template = "empty_3x3")
    public static void theRugNeedsSupport(GameTestHelper h) {
        var rug = WallsRegistry.STUDIO_RUG.get().defaultBlockState();
        // Nothing is set at FLOOR yet, so the cell under LOWER is still the empty template's air.
        h.assertFalse(rug.canSurvive(h.getLevel(), h.absolutePos(LOWER)), "not on air");

        // A fence holds a rug, as it holds carpet.
        h.setBlock(FLOOR, Blocks.OAK_FENCE);
        h.assertTrue(rug.canSurvive(h.getLevel(), h.absolutePos(LOWER)), "on a fence, as carpet is");
        h.setBlock(FLOOR, Blocks.STONE);
        h.assertTrue(rug.canSurvive(h.getLevel(), h.absolutePos(LOWER)), "on stone");

        // Placed from the item, it drops once when its floor goes.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        BroadcastGameTests.placeOnTop(h, player, WallsRegistry.STUDIO_RUG_ITEM.get(), FLOOR);
        h.assertBlockPresent(WallsRegistry.STUDIO_RUG.get(), LOWER);

        h.setBlock(FLOOR, Blocks.AIR);
        h.assertBlockNotPresent(WallsRegistry.STUDIO_RUG.get(), LOWER);
        int drops = GameTestSupport.countDrops(h, LOWER, WallsRegistry.STUDIO_RUG_ITEM.get());
        h.assertTrue(drops == 1, "the rug drops once its floor goes: " + drops);
        h.succeed();
    }

    /**
     * Every acoustic foam is a hoe's block outside {@code #minecraft:wool}, doesn't block sculk and sounds
     * like wool. Shears break it five times as fast as a hand, and a hoe faster than a hand.
     */
    @GameTest(template = "empty_3x3")
    public static void foamIsSoft(GameTestHelper h) {
        for (var foam : WallsRegistry.foams()) {
            var state = foam.get().defaultBlockState();
            h.assertTrue(state.is(BlockTags.MINEABLE_WITH_HOE), foam.getId() + " is a hoe's block");
            h.assertFalse(state.is(BlockTags.WOOL), foam.getId() + " stays out of #minecraft:wool");
            h.assertFalse(state.is(BlockTags.OCCLUDES_VIBRATION_SIGNALS),
                    foam.getId() + " doesn't block sculk");
            h.assertTrue(state.getSoundType() == SoundType.WOOL, "it sounds like wool");

            // The foam is placed in the world, because destroy progress is measured against a real
            // position.
            h.setBlock(LOWER, state);
            // A fresh player each time, so the first measure is always with an empty hand.
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            var pos = h.absolutePos(LOWER);
            // Each call gives the fraction of the block broken per tick with whatever is in the
            // main hand at that moment.
            float hand = state.getDestroyProgress(player, h.getLevel(), pos);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            float shears = state.getDestroyProgress(player, h.getLevel(), pos);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_HOE));
            float hoe = state.getDestroyProgress(player, h.getLevel(), pos);
            // The ratio must be 5 within 0.001, e.g. a hand at 0.01 per tick needs shears at 0.05.
            h.assertTrue(Math.abs(shears / hand - 5F) < 0.001,
                    "shears are 5 times as fast as a hand: " + shears / hand);
            // The hoe only has to beat the hand; no ratio is fixed for it.
            h.assertTrue(hoe > hand, "a hoe is faster than a hand: " + hoe + " against " + hand);
        }
        h.succeed();
    }

    /**
     * Each config switch, turned off, takes its item out of the tab and JEI; turned back on, the item is
     * in the tab again.
     */
    @GameTest(template = "empty_3x3")
    public static void switchedOffDecorLeavesTheTabAndJei(GameTestHelper h) {
        // This list and the one below are paired by index, so an entry added to one needs its
        // partner at the same place in the other.
        var switches = List.of(CommonConfig.ACOUSTIC_FOAM, CommonConfig.STUDIO_RUG,
                CommonConfig.DESK_LAMP, CommonConfig.FLOOR_LAMP);
        // The foam switch is checked through the red foam alone.
        var items = List.of(WallsRegistry.RED_ACOUSTIC_FOAM_ITEM.get(), WallsRegistry.STUDIO_RUG_ITEM.get(),
                WallsRegistry.DESK_LAMP_ITEM.get(), WallsRegistry.FLOOR_LAMP_ITEM.get());

        for (int i = 0; i < switches.size(); i++) {
            ModConfigSpec.BooleanValue flag = switches.get(i);
            var item = items.get(i);
            boolean before = flag.get();
            try {
                // The tab and JEI checks below run right after the flag changes, so they must read
                // the config live, not a copy taken earlier.
                flag.set(false);
                h.assertFalse(WallsRegistry.inTab(item), item + " leaves the tab");
                h.assertTrue(GroovyInfo.pages().stream().noneMatch(p -> p.items().contains(item)),
                        item + " has no JEI page");
                h.assertTrue(GroovyInfo.hidden().stream()
                                .anyMatch(s -> s.is(item)), item + " is hidden in JEI");

                // Only the tab is checked on the way back; the JEI lists aren't checked again.
                flag.set(true);
                h.assertTrue(WallsRegistry.inTab(item), item + " is back in the tab");
            } finally {
                // Every switch is restored even when an assertion fails, so later tests see the
                // config as it was.
                flag.set(before);
            }
        }
        h.succeed();
    }

}
