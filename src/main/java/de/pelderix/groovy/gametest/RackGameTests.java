/*
 * Game tests for the cassette rack and monitor speaker blocks, run in a small empty structure.
 * Each test places blocks through the test helper and acts on them through the rack block entity,
 * its item-handler capability, hoppers, a comparator, or a mock player. The private helpers
 * rebuild the right-click path: `clickOn` or `clickOnTop` builds a hit on the block, and `use`
 * sends it through the item interaction, then the bare-block interaction. The config test changes
 * a shared global setting and restores it in a finally block.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.rack.RackLayout;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.rack.CassetteRackBlock;
import de.pelderix.groovy.rack.CassetteRackBlockEntity;
import de.pelderix.groovy.rack.MonitorSpeakerBlock;
import de.pelderix.groovy.rack.MonitorSpeakerBlockEntity;
import de.pelderix.groovy.rack.RackRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The prefix flag is off, so template names such as "empty_3x3" are used as written, without the
 * class name in front.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class RackGameTests {
    private RackGameTests() {}

    /**
     * Relative to the test structure. Tests that need a second block use its neighbours, such as
     * above or south, so that everything stays inside the 3x3 template.
     */
    private static final BlockPos POS = new BlockPos(1, 1, 1);

    /**
     * Places a rack with the given facing at a structure-relative position and returns its block
     * entity. The cast assumes the rack block always creates a CassetteRackBlockEntity.
     */
    private static CassetteRackBlockEntity rack(GameTestHelper h, BlockPos pos, Direction facing) {
        h.setBlock(pos, RackRegistry.CASSETTE_RACK.get().defaultBlockState()
                .setValue(CassetteRackBlock.FACING, facing));
        return (CassetteRackBlockEntity) h.getBlockEntity(pos);
    }

    private static ItemStack tape(int n) {
        ItemStack tape = new ItemStack(SongRegistry.TAPE.get());
        // The song id is n+1 as 32 lowercase hex digits, zero-padded. For example, tape(1) gives
        // 31 zeros followed by "2". Different n give different ids, so each tape is distinct.
        tape.set(SongRegistry.TAPE_CONTENTS.get(),
                new TapeContents(new SongId(String.format("%032x", n + 1)), "Track " + n,
                        "", 4, 120));
        return tape;
    }

    /** A click on the rack face at the given slot. */
    private static BlockHitResult clickOn(GameTestHelper h, BlockPos pos, Direction facing, int slot) {
        // The hit vector must be in world coordinates, so the relative position is converted
        // before the local offset is added.
        BlockPos abs = h.absolutePos(pos);
        // The slots in facing-local coordinates: the column shifts the block, the row climbs it.
        double across = RackLayout.column(slot) == 0 ? 4 : 12; // in pixels 0-16
        // Each row is 2 pixels lower than the one above. Row 0 is hit at 11.5 px and row 2 at 7.5
        // px. Column 0 sits at 4 px across and column 1 at 12 px.
        double up = 11.5 - RackLayout.row(slot) * 2;
        // The depth at which the slot face is hit. North and west measure it from the low side of
        // the block (11/16), and south and east from the high side (5/16).
        double depth = 11 / 16.0;
        Vec3 at = switch (facing) {
            // North and east mirror the across axis. Column 0 on a north-facing rack lands at x =
            // 12/16, while on a south-facing rack it lands at x = 4/16.
            case NORTH -> new Vec3((16 - across) / 16.0, up / 16.0, depth);
            case SOUTH -> new Vec3(across / 16.0, up / 16.0, 1 - depth);
            case WEST -> new Vec3(depth, up / 16.0, across / 16.0);
            case EAST -> new Vec3(1 - depth, up / 16.0, (16 - across) / 16.0);
            // Only the four horizontal facings can be mapped to a slot. Up and down have no face
            // layout here.
            default -> throw new IllegalArgumentException(facing.toString());
        };
        return new BlockHitResult(Vec3.atLowerCornerOf(abs).add(at), facing, abs, false);
    }

    private static BlockHitResult clickOnTop(GameTestHelper h, BlockPos pos) {
        BlockPos abs = h.absolutePos(pos);
        // A point on the top face, 6/16 above the block centre, so y is 14/16 within the block. It
        // does not aim at any slot on the front face.
        return new BlockHitResult(Vec3.atCenterOf(abs).add(0, 6.0 / 16.0, 0),
                Direction.UP, abs, false);
    }

    /** Right-click with the item, falling back to the bare block like the player manager does. */
    private static boolean use(GameTestHelper h, BlockPos pos, Player player, BlockHitResult hit) {
        BlockState state = h.getBlockState(pos);
        ItemStack held = player.getMainHandItem();
        // An empty hand skips the item interaction and goes straight to the bare-block
        // interaction.
        if (!held.isEmpty()) {
            ItemInteractionResult r = state.useItemOn(held, h.getLevel(), player,
                    InteractionHand.MAIN_HAND, hit);
            // Only PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to `useWithoutItem`. Any other
            // result, even a failing one, ends the click with its own `consumesAction()` value.
            if (r != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                return r.consumesAction();
            }
        }
        return state.useWithoutItem(h.getLevel(), player, hit).consumesAction();
    }

    // ---- tests ----------------------------------------------------------------

    /** A tape goes in, one comes back out, and the client sees both. */
    @GameTest(template = "empty_3x3")
    public static void aTapeGoesInAndComesBackOut(GameTestHelper h) {
        // A click on top, not on a slot, fills the first free slot (slot 0 here).
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, tape(1));
        h.assertTrue(use(h, POS, player, clickOnTop(h, POS)), "the click is taken");
        h.assertTrue(player.getMainHandItem().isEmpty(), "the tape left the hand: " + player.getMainHandItem());
        h.assertTrue(rack.tape(0).is(SongRegistry.TAPE.get()) && rack.count() == 1,
                "it went into the first slot");
        // Blank tapes as well; only one per slot.
        ItemStack blanks = new ItemStack(SongRegistry.BLANK_TAPE.get(), 5);
        player.setItemInHand(InteractionHand.MAIN_HAND, blanks);
        use(h, POS, player, clickOnTop(h, POS));
        // Five blank tapes are held, but only one goes into slot 1, leaving four in the hand.
        h.assertTrue(rack.tape(1).is(SongRegistry.BLANK_TAPE.get()) && rack.tape(1).getCount() == 1,
                "one blank tape per slot");
        h.assertTrue(player.getMainHandItem().getCount() == 4, "one of the five went in: " + player.getMainHandItem());
        // The client sees both.
        RegistryAccess registries = h.getLevel().registryAccess();
        // A fresh entity stands in for the client copy. Passing it the server's update tag checks
        // what actually syncs.
        CassetteRackBlockEntity client = new CassetteRackBlockEntity(rack.getBlockPos(), rack.getBlockState());
        client.handleUpdateTag(rack.getUpdateTag(registries), registries);
        // The blank tape in slot 1 is counted but has no song hex. Only the recorded tape in slot
        // 0 has one.
        h.assertTrue(client.count() == 2
                        && client.songHex(0) != null
                        && client.songHex(1) == null,
                "the client sees both tapes");
        // With an empty hand, the last one comes out — back into the inventory.
        ItemStack rest = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The remaining four blanks are moved from the hand to inventory slot 9, so the hand is
        // empty for the next click.
        player.getInventory().setItem(9, rest);
        h.assertTrue(use(h, POS, player, clickOnTop(h, POS)), "an empty hand takes one");
        h.assertTrue(rack.count() == 1 && rack.tape(1).isEmpty(), "the last one came out");
        // `countItem` sums over all inventory slots. 4 + 1 = 5 holds wherever the returned tape
        // was placed.
        h.assertTrue(player.getInventory().countItem(SongRegistry.BLANK_TAPE.get()) == 5,
                "back in the inventory, with the other four");
        h.succeed();
    }

    /** The slot under the crosshair gets the tape. */
    @GameTest(template = "empty_3x3")
    public static void theAimedSlotGetsTheTape(GameTestHelper h) {
        // Two facings test the coordinate mapping both unmirrored and mirrored. The east rack goes
        // one block higher so both racks fit in the structure.
        for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST}) {
            BlockPos pos = facing == Direction.NORTH ? POS : POS.above();
            CassetteRackBlockEntity rack = rack(h, pos, facing);
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, tape(7));
            use(h, pos, player, clickOn(h, pos, facing, 7));
            h.assertTrue(!rack.tape(7).isEmpty() && rack.count() == 1,
                    facing + ": slot 7 got it, filled " + Arrays.toString(rack.filled()));
            player.setItemInHand(InteractionHand.MAIN_HAND, tape(8));
            // Aiming at slot 7 again, which is now full, makes the tape fall back to the first
            // free slot, slot 0.
            use(h, pos, player, clickOn(h, pos, facing, 7));
            h.assertTrue(!rack.tape(0).isEmpty() && rack.count() == 2,
                    facing + ": slot 7 is taken, so slot 0");
            // The bottom left of the face.
            player.setItemInHand(InteractionHand.MAIN_HAND, tape(9));
            use(h, pos, player, clickOn(h, pos, facing, 10));
            h.assertTrue(!rack.tape(10).isEmpty(), facing + ": bottom left");
            // And one comes out again.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // With an empty hand, an aimed click takes the tape from slot 7. Slots 0 and 10 stay
            // filled, so the count is 2.
            use(h, pos, player, clickOn(h, pos, facing, 7));
            h.assertTrue(rack.tape(7).isEmpty() && rack.count() == 2, facing + ": the empty hand took slot 7");
        }
        h.succeed();
    }

    /** A full rack takes no tape. */
    @GameTest(template = "empty_3x3")
    public static void aFullRackTakesNothing(GameTestHelper h) {
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        for (int i = 0; i < RackLayout.SLOTS; i++) {
            // `insertItem` with simulate=false fills every slot directly through the handler,
            // without a player.
            rack.tapes().insertItem(i, tape(i), false);
        }
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, tape(99));
        use(h, POS, player, clickOn(h, POS, Direction.NORTH, 3));
        // The count of 12 equals the handler's slot count asserted in the refusal test, so this
        // checks that the rack is full.
        h.assertTrue(player.getMainHandItem().getCount() == 1 && rack.count() == 12,
                "the tape stays in the hand");
        // And the capability refuses as well.
        h.assertTrue(rack.tapes().insertItem(3, tape(99), false).getCount() == 1, "the handler refuses it too");
        h.succeed();
    }

    /** Other items are refused, by the UI and by the capability. */
    @GameTest(template = "empty_3x3")
    public static void nonTapesAreRefused(GameTestHelper h) {
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        // A music disc is not a tape.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.MUSIC_DISC_CAT));
        use(h, POS, player, clickOn(h, POS, Direction.NORTH, 0));
        h.assertTrue(rack.count() == 0 && player.getMainHandItem().is(Items.MUSIC_DISC_CAT),
                "a music disc stays out");
        // The capability: 12 slots, and anything else comes back in full.
        IItemHandler handler = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                h.absolutePos(POS), Direction.UP);
        // The capability is looked up from the top side. If it is null, the && stops the assertion
        // before the handler is used below.
        h.assertTrue(handler != null && handler.getSlots() == 12, "12 slots for hoppers");
        h.assertTrue(handler.insertItem(0, new ItemStack(Items.DIRT), false).getCount() == 1,
                "dirt is refused");
        h.assertTrue(handler.insertItem(0, new ItemStack(Items.PAPER), false).getCount() == 1,
                "paper is refused");
        h.assertTrue(rack.count() == 0, "still empty");
        h.succeed();
    }

    /** A hopper fills the rack with the tapes, not with the dirt. */
    @GameTest(template = "empty_3x3", timeoutTicks = 100)
    public static void aHopperFillsTheRack(GameTestHelper h) {
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        // A default hopper points down, so it pushes into the rack below it.
        h.setBlock(POS.above(), Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper = (HopperBlockEntity) h.getBlockEntity(POS.above());
        hopper.setItem(0, new ItemStack(SongRegistry.BLANK_TAPE.get(), 2));
        hopper.setItem(1, new ItemStack(Items.DIRT));
        // `succeedWhen` re-runs the assertions each tick until they pass or the 100-tick timeout
        // ends the test. The hopper transfers over several ticks.
        h.succeedWhen(() -> {
            // The stack of two blank tapes ends up as one tape in each of two slots.
            h.assertTrue(rack.count() == 2, "two blank tapes in, has " + rack.count());
            h.assertTrue(hopper.getItem(1).is(Items.DIRT), "the dirt stays in the hopper");
        });
    }

    /** A hopper empties the rack. */
    @GameTest(template = "empty_3x3", timeoutTicks = 100)
    public static void aHopperEmptiesTheRack(GameTestHelper h) {
        BlockPos up = POS.above();
        CassetteRackBlockEntity rack = rack(h, up, Direction.NORTH);
        // A recorded tape and a blank one go into separate slots, 4 and 9.
        rack.tapes().insertItem(4, tape(4), false);
        rack.tapes().insertItem(9, new ItemStack(SongRegistry.BLANK_TAPE.get()), false);
        // The rack is above the hopper, so the hopper pulls from it.
        h.setBlock(POS, Blocks.HOPPER.defaultBlockState());
        HopperBlockEntity hopper = (HopperBlockEntity) h.getBlockEntity(POS);
        h.succeedWhen(() -> {
            h.assertTrue(rack.count() == 0, "the rack is empty, has " + rack.count());
            int tapes = 0;
            // Counts are summed over every hopper slot, because the tapes may land in one slot or
            // in several.
            for (int i = 0; i < hopper.getContainerSize(); i++) {
                if (!hopper.getItem(i).isEmpty()) {
                    tapes += hopper.getItem(i).getCount();
                }
            }
            h.assertTrue(tapes == 2, "both tapes are in the hopper: " + tapes);
        });
    }

    /** The comparator follows the fill level up and down. */
    @GameTest(template = "empty_3x3", timeoutTicks = 100)
    public static void theComparatorFollowsTheFill(GameTestHelper h) {
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        // The expected reading for each tape count from 0 to 12. For example, 5 tapes must read 6
        // and a full rack must read 15.
        int[] expected = {0, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15};
        for (int n = 0; n <= 12; n++) {
            if (n > 0) {
                // For n tapes, the n-th tape goes into slot n-1, so slots fill from 0 upward.
                rack.tapes().insertItem(n - 1, tape(n), false);
            }
            // The signal is read straight from the block state, with no comparator in the world
            // yet.
            int read = h.getBlockState(POS).getAnalogOutputSignal(h.getLevel(), h.absolutePos(POS));
            h.assertTrue(read == expected[n], n + " tapes read " + read + ", expected " + expected[n]);
        }
        // And down again — a comparator behind the rack must take it along.
        for (int i = 0; i < 6; i++) {
            // Taking from slots 0 to 5 leaves 6 tapes. At this point no comparator exists to be
            // updated.
            rack.take(i);
        }
        BlockPos comparator = POS.south();
        // Stone underneath gives the comparator a block to stand on.
        h.setBlock(comparator.below(), Blocks.STONE);
        // A comparator facing north reads its input from the block to its north, which is the rack
        // at POS.
        h.setBlock(comparator, Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, Direction.NORTH));
        // The comparator is placed while 6 tapes remain, which would read 8. Removing slot 6
        // leaves 5, so it must update to expected[5] = 6. That only happens if taking a tape lets
        // the comparator know.
        rack.take(6);
        h.succeedWhen(() -> {
            ComparatorBlockEntity c = (ComparatorBlockEntity) h.getBlockEntity(comparator);
            h.assertTrue(c.getOutputSignal() == expected[5],
                    "5 tapes: the comparator outputs " + c.getOutputSignal());
        });
    }

    /** Breaking the rack drops the tapes and the rack itself, once. */
    @GameTest(template = "empty_3x3")
    public static void breakingDropsTheTapes(GameTestHelper h) {
        CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
        rack.tapes().insertItem(0, tape(0), false);
        rack.tapes().insertItem(5, tape(5), false);
        rack.tapes().insertItem(11, new ItemStack(SongRegistry.BLANK_TAPE.get()), false);
        // Destroying the block with drops enabled should drop each tape once, plus the rack item.
        h.getLevel().destroyBlock(h.absolutePos(POS), true);
        h.assertTrue(GameTestSupport.countDrops(h, POS, SongRegistry.TAPE.get()) == 2,
                "both tapes drop once");
        h.assertTrue(GameTestSupport.countDrops(h, POS, SongRegistry.BLANK_TAPE.get()) == 1,
                "the blank tape drops");
        h.assertTrue(GameTestSupport.countDrops(h, POS, RackRegistry.CASSETTE_RACK_ITEM.get()) == 1,
                "the rack drops itself");
        h.succeed();
    }

    /** Config off: no state change, and the tape inside comes back out. */
    @GameTest(template = "empty_3x3")
    public static void aSwitchedOffRackOnlyGivesBack(GameTestHelper h) {
        // The config value is global. Restoring it in the finally block keeps a failed assertion
        // from leaving the rack switched off for later tests.
        boolean before = CommonConfig.CASSETTE_RACK.get();
        try {
            CassetteRackBlockEntity rack = rack(h, POS, Direction.NORTH);
            // The tape goes in before the config is switched off, so there is something to give
            // back.
            rack.tapes().insertItem(0, tape(0), false);
            CommonConfig.CASSETTE_RACK.set(false);
            Player player = h.makeMockPlayer(GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, tape(1));
            use(h, POS, player, clickOn(h, POS, Direction.NORTH, 1));
            h.assertTrue(rack.count() == 1 && player.getMainHandItem().getCount() == 1,
                    "no new tape from a player");
            // The handler refuses too: the whole tape comes back, while slot 1 stays empty.
            h.assertTrue(rack.tapes().insertItem(1, tape(2), false).getCount() == 1,
                    "none from a hopper");
            // The tape inside is handed back.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Even when switched off, an empty hand can still take the stored tape out of slot 0.
            use(h, POS, player, clickOn(h, POS, Direction.NORTH, 0));
            h.assertTrue(rack.count() == 0, "the tape inside comes back out");
        } finally {
            CommonConfig.CASSETTE_RACK.set(before);
        }
        h.succeed();
    }

    /** The speaker is decor — nothing server-side, and its facing is real. */
    @GameTest(template = "empty_3x3")
    public static void theSpeakerIsDecorOnTheServer(GameTestHelper h) {
        h.setBlock(POS, RackRegistry.MONITOR_SPEAKER.get().defaultBlockState()
                .setValue(MonitorSpeakerBlock.FACING, Direction.EAST));
        MonitorSpeakerBlockEntity speaker = (MonitorSpeakerBlockEntity) h.getBlockEntity(POS);
        // An empty saved tag means the speaker's block entity writes no data of its own.
        h.assertTrue(speaker.saveWithoutMetadata(h.getLevel().registryAccess()).isEmpty(),
                "it stores nothing");
        // The shape turns with the facing.
        BlockState north = RackRegistry.MONITOR_SPEAKER.get().defaultBlockState();
        BlockState east = north.setValue(MonitorSpeakerBlock.FACING, Direction.EAST);
        // Both shapes are checked at the same position, built from states rather than placed
        // blocks, so only the facing differs.
        AABB n = north.getShape(h.getLevel(), h.absolutePos(POS), CollisionContext.empty()).bounds();
        AABB e = east.getShape(h.getLevel(), h.absolutePos(POS), CollisionContext.empty()).bounds();
        // The shape is compared with exact double equality against sixteenths. If the shape is
        // built from different fractions, this can fail even when the visible outline looks the
        // same.
        h.assertTrue(n.minZ == 3 / 16.0 && n.maxY == 14 / 16.0, "facing north, the cone stands out to z 3: " + n);
        h.assertTrue(e.maxX == 13 / 16.0 && e.minZ == 4 / 16.0, "facing east, it stands out to x 13: " + e);
        h.succeed();
    }
}
