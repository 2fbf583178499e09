/*
 * Runs NeoForge game tests for the radio block on an empty 3x3 structure, working in positions
 * relative to the test and converted with absolutePos where the level needs them. The first test
 * places four radios through the radio item and a mock player, one per direction. The second
 * changes the FACING property of a single radio and compares its shape bounds. The third switches
 * a radio through sneak-use and through tune. The fourth saves a radio, loads it back with its on
 * flag forced false, and checks that LIT only follows at onLoad.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.radio.RadioBlock;
import de.pelderix.groovy.radio.RadioBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the radio: facing after placement, the turning shape, switching on and off,
 * and loading a radio that was saved switched off.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class RadioGameTests {

    /**
     * Structure template name; with PrefixGameTestTemplate(false) the name is used as it stands,
     * without the class name in front.
     */
    static final String EMPTY = "empty_3x3";

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private RadioGameTests() {
    }

    /**
     * The front faces the placer: the opposite of the direction the player looks.
     */
    @GameTest(template = EMPTY)
    public static void aPlacedRadioFacesThePlacer(GameTestHelper h) {
        // Each look direction is paired by index with a spot in its own corner, so the four radios
        // never share a cell; both lists must keep the same length.
        List<Direction> looks = List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
        List<BlockPos> spots = List.of(new BlockPos(0, 1, 0), new BlockPos(2, 1, 0), new BlockPos(0, 1, 2), new BlockPos(2, 1, 2));
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        for (int i = 0; i < looks.size(); i++) {
            Direction look = looks.get(i);
            BlockPos rel = spots.get(i);
            BlockPos abs = h.absolutePos(rel);
            // Stone below gives the placement a support, and the hit targets its top face so the
            // radio lands at rel.
            h.setBlock(rel.below(), Blocks.STONE);
            // The yaw sets the look direction; the radio must face the opposite way, e.g. looking
            // NORTH expects FACING SOUTH.
            player.setYRot(look.toYRot());
            // The hand is refilled with a radio on every pass, so each placement starts with a
            // full stack.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BroadcastRegistry.RADIO_ITEM.get()));
            Vec3 at = Vec3.atCenterOf(abs.below());
            // Clicking the UP face of the block below puts the new block at abs, the cell above
            // it.
            BlockHitResult hit = new BlockHitResult(at, Direction.UP, abs.below(), false);
            BlockItem item = BroadcastRegistry.RADIO_ITEM.get();
            InteractionResult placed = item.place(new BlockPlaceContext(player, InteractionHand.MAIN_HAND,
                    player.getMainHandItem(), hit));
            h.assertTrue(placed.consumesAction(), "placed looking " + look + ": " + placed);
            BlockState state = h.getBlockState(rel);
            h.assertTrue(state.is(BroadcastRegistry.RADIO.get()), "a radio stands there");
            h.assertTrue(state.getValue(RadioBlock.FACING) == look.getOpposite(),
                    "looking " + look + ", the front faces " + look.getOpposite() + ": " + state.getValue(RadioBlock.FACING));
            h.assertTrue(state.getValue(RadioBlock.LIT), "a new radio is on, so it is lit");
        }
        h.succeed();
    }

    /** The hitbox rotates with the facing, 10/16 tall. */
    @GameTest(template = EMPTY)
    public static void theShapeTurnsWithTheFacing(GameTestHelper h) {
        BlockPos rel = new BlockPos(1, 1, 1);
        h.setBlock(rel, BroadcastRegistry.RADIO.get());
        // Expected bounds are in sixteenths. NORTH spans x 2..14 and z 3..12, i.e. 0.125..0.875 by
        // 0.1875..0.75, and EAST swaps the axes to x 4..13 and z 2..14.
        assertBounds(h, rel, Direction.NORTH, 2, 3, 14, 12);
        assertBounds(h, rel, Direction.EAST, 4, 2, 13, 14);
        assertBounds(h, rel, Direction.SOUTH, 2, 4, 14, 13);
        assertBounds(h, rel, Direction.WEST, 3, 2, 12, 14);
        h.succeed();
    }

    private static void assertBounds(GameTestHelper h, BlockPos rel, Direction facing,
                                     int minX, int minZ, int maxX, int maxZ) {
        // Only the FACING property is rewritten on the current state, so the same radio is
        // measured for each direction in turn.
        h.setBlock(rel, h.getBlockState(rel).setValue(RadioBlock.FACING, facing));
        AABB box = h.getBlockState(rel).getShape(h.getLevel(), h.absolutePos(rel)).bounds();
        // Height is fixed at 10/16 = 0.625 for every facing; sixteenths are exact in binary, so
        // the exact equals below can match.
        AABB want = new AABB(minX / 16.0, 0.0, minZ / 16.0, maxX / 16.0, 10.0 / 16.0, maxZ / 16.0);
        h.assertTrue(box.equals(want), "facing " + facing + ": " + box + " should be " + want);
    }

    /**
     * Sneak-use and switching from the screen change the block entity's flag and the LIT state
     * together, while the facing and the block entity itself stay.
     */
    @GameTest(template = EMPTY)
    public static void switchingTheRadioFlipsLit(GameTestHelper h) {
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos abs = h.absolutePos(rel);
        h.setBlock(rel, BroadcastRegistry.RADIO.get().defaultBlockState().setValue(RadioBlock.FACING, Direction.EAST));
        RadioBlockEntity radio = (RadioBlockEntity) h.getBlockEntity(rel);
        // onLoad is called by hand so the flag and the LIT state are brought together before the
        // first check.
        radio.onLoad();
        h.assertTrue(radio.on() && h.getBlockState(rel).getValue(RadioBlock.LIT), "a new radio is on and lit");

        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Holding shift makes the following useWithoutItem a sneak-use, which is what toggles the
        // radio here.
        player.setShiftKeyDown(true);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        h.getBlockState(rel).useWithoutItem(h.getLevel(), player, hit);
        h.assertFalse(radio.on(), "sneak-use switched it off");
        h.assertFalse(h.getBlockState(rel).getValue(RadioBlock.LIT), "and the dial went dark");
        h.assertTrue(h.getBlockState(rel).getValue(RadioBlock.FACING) == Direction.EAST, "it still faces east");
        // Identity check: switching must change the state in place rather than replace the block
        // entity.
        h.assertTrue(h.getBlockEntity(rel) == radio, "the same block entity: frequency and all kept");

        // A second sneak-use with the same player and hit toggles it back on.
        h.getBlockState(rel).useWithoutItem(h.getLevel(), player, hit);
        h.assertTrue(radio.on() && h.getBlockState(rel).getValue(RadioBlock.LIT), "sneak-use again: on and lit");

        // switched off through tune, keeping the frequency
        radio.tune(radio.frequency(), false);
        h.assertFalse(h.getBlockState(rel).getValue(RadioBlock.LIT), "switched off from the screen: dark");
        h.succeed();
    }

    /**
     * A radio loaded with its saved flag off stays off, and its LIT state follows at onLoad.
     */
    @GameTest(template = EMPTY)
    public static void aRadioSavedOffLoadsDark(GameTestHelper h) {
        BlockPos rel = new BlockPos(1, 1, 1);
        h.setBlock(rel, BroadcastRegistry.RADIO.get());
        RadioBlockEntity radio = (RadioBlockEntity) h.getBlockEntity(rel);
        RegistryAccess registries = h.getLevel().registryAccess();
        // The saved tag gets its on flag overwritten and is loaded back into the same entity, as
        // if the radio had been saved switched off.
        CompoundTag tag = radio.saveWithoutMetadata(registries);
        tag.putBoolean("on", false);
        radio.loadWithComponents(tag, registries);
        // Loading alone leaves LIT as the default state set above had it.
        h.assertTrue(h.getBlockState(rel).getValue(RadioBlock.LIT), "the state still says lit before the load");
        // onLoad reads the loaded flag and rewrites LIT to match it.
        radio.onLoad();
        h.assertFalse(radio.on(), "the saved flag wins");
        h.assertFalse(h.getBlockState(rel).getValue(RadioBlock.LIT), "and the state follows it on load");
        h.succeed();
    }
}
