package de.pelderix.groovy.gametest;

import de.pelderix.groovy.onair.BroadcastMicrophoneBlock;
import de.pelderix.groovy.onair.LiveNearby;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.onair.TallyBlock;
import de.pelderix.groovy.station.StationBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The on-air sign and the broadcast microphone's tally.
 *
 * <p>What's covered:</p>
 * <ul>
 *   <li>the sign lights, and gives a redstone signal, while a station nearby is live,
 *       and goes dark once it stops;</li>
 *   <li>the sign reaches 16 blocks, not 17;</li>
 *   <li>the microphone's tally follows the station, with no signal and no light;</li>
 *   <li>going live, leaving, switching off and breaking the station change both in the same tick;</li>
 *   <li>and facing: a sign faces away from its wall, a microphone faces who placed it.</li>
 * </ul>
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class OnAirGameTests {
  /**
   * All tests share this template; positions outside it, such as the stations 16 and 17 blocks up,
   * are still set relative to the test's origin.
   */
  static final String EMPTY = "empty_3x3";

  /**
   * Each live-station test gets its own batch, and batches run one after another, so a station
   * forced live in one test can't reach another test's sign within 16 blocks.
   */
  static final String SIGN_BATCH = "onair_sign";
  static final String RANGE_BATCH = "onair_range";
  static final String MIC_BATCH = "onair_mic";
  /** How long a test forces a station live, and its timeout. */
  static final int FORCE_TICKS = 200;

  /** Ticks to wait before the first assertion of a sequence. */
  static final int SETTLED = 25;

  static final String TOLD_BATCH = "onair_told";

  private OnAirGameTests() {}

  /**
   * getValue throws if the block at rel has no LIT property, so this only works while a sign or
   * microphone is still there.
   */
  static boolean lit(GameTestHelper h, BlockPos rel) {
    return h.getBlockState(rel).getValue(TallyBlock.LIT);
  }

  @GameTest(template = EMPTY, batch = SIGN_BATCH, timeoutTicks = FORCE_TICKS)
  public static void theSignLightsWhileAStationNearbyIsLive(GameTestHelper h) {
    ServerLevel level = h.getLevel();
    BlockPos stationRel = new BlockPos(2, 1, 2);
    BlockPos signRel = new BlockPos(0, 1, 0);
    BlockPos lampRel = new BlockPos(1, 1, 0);
    BlockPos stationAbs = h.absolutePos(stationRel);

    BroadcastGameTests.station(h, stationRel, 1061);
    h.setBlock(signRel, OnAirRegistry.ON_AIR_SIGN.get());
    // A lamp beside the sign shows that its signal reaches a neighbour.
    h.setBlock(lampRel, Blocks.REDSTONE_LAMP);

    h.startSequence()
        .thenIdle(SETTLED)
        .thenExecute(() -> {
          h.assertFalse(lit(h, signRel), "nobody is live: the sign is dark");
          h.assertBlockProperty(lampRel, RedstoneLampBlock.LIT, false);
          // Forcing lasts as long as the test's timeout, so it can't lapse mid-test; each test
          // stops it explicitly.
          LiveNearby.forceLiveForTests(level, stationAbs, FORCE_TICKS);
        })
        .thenWaitUntil(() -> h.assertTrue(lit(h, signRel), "the station is live: the sign lights"))
        .thenExecute(() -> {
          // Lit: a weak signal of 15 toward every face, and no strong signal.
          BlockState sign = h.getBlockState(signRel);
          // All six faces are checked, up and down included, not just the horizontal ones.
          for (Direction d : Direction.values()) {
            h.assertTrue(sign.getSignal(level, h.absolutePos(signRel), d) == 15, "lit: 15 toward " + d);
            h.assertTrue(sign.getDirectSignal(level, h.absolutePos(signRel), d) == 0, "no strong signal toward " + d);
          }
          h.assertBlockProperty(lampRel, RedstoneLampBlock.LIT, true);
          // Stop forcing before waiting for dark; otherwise the sign stays lit until the timeout
          // and the test fails.
          LiveNearby.stopForcingForTests(level, stationAbs);
        })
        .thenWaitUntil(() -> h.assertFalse(lit(h, signRel), "the station stopped: the sign goes dark"))
        .thenExecute(() -> h.assertTrue(
            h.getBlockState(signRel).getSignal(level, h.absolutePos(signRel), Direction.EAST) == 0, "dark: no signal"))
        .thenWaitUntil(() -> h.assertBlockProperty(lampRel, RedstoneLampBlock.LIT, false))
        .thenSucceed();
  }

  // A live station 17 blocks above the sign leaves it dark; one 16 blocks above lights it.
  @GameTest(template = EMPTY, batch = RANGE_BATCH, timeoutTicks = FORCE_TICKS)
  public static void theSignReachesSixteenBlocks(GameTestHelper h) {
    ServerLevel level = h.getLevel();
    BlockPos signRel = new BlockPos(1, 1, 1);
    // Worked numbers: the sign is at y=1, so y=17 is 16 blocks above and y=18 is 17.
    BlockPos atSixteen = new BlockPos(1, 17, 1);
    BlockPos atSeventeen = new BlockPos(1, 18, 1);

    BroadcastGameTests.station(h, atSeventeen, 1062);
    BroadcastGameTests.station(h, atSixteen, 1063);
    h.setBlock(signRel, OnAirRegistry.ON_AIR_SIGN.get());
    // Seventeen is forced first and stays live, so the dark check shows it is out of range;
    // sixteen alone then lights the sign.
    LiveNearby.forceLiveForTests(level, h.absolutePos(atSeventeen), FORCE_TICKS);

    h.startSequence()
        // Seventeen is out of reach.
        .thenIdle(SETTLED)
        .thenExecute(() -> {
          h.assertFalse(lit(h, signRel), "a live station 17 blocks away leaves the sign dark");
          LiveNearby.forceLiveForTests(level, h.absolutePos(atSixteen), FORCE_TICKS);
        })
        // Sixteen reaches.
        .thenWaitUntil(() -> h.assertTrue(lit(h, signRel), "a live station 16 blocks away lights it"))
        .thenExecute(() -> {
          LiveNearby.stopForcingForTests(level, h.absolutePos(atSixteen));
          // Both are cleared, because seventeen was left forced for the whole test.
          LiveNearby.stopForcingForTests(level, h.absolutePos(atSeventeen));
        })
        .thenSucceed();
  }

  // The microphone's tally follows the station, without a redstone signal or light.
  @GameTest(template = EMPTY, batch = MIC_BATCH, timeoutTicks = FORCE_TICKS)
  public static void theMicrophoneTallyFollowsTheStation(GameTestHelper h) {
    ServerLevel level = h.getLevel();
    BlockPos stationRel = new BlockPos(2, 1, 2);
    BlockPos micRel = new BlockPos(0, 1, 0);
    BlockPos stationAbs = h.absolutePos(stationRel);

    BroadcastGameTests.station(h, stationRel, 1064);
    h.setBlock(micRel, OnAirRegistry.BROADCAST_MICROPHONE.get());

    h.startSequence()
        .thenIdle(SETTLED)
        .thenExecute(() -> {
          h.assertFalse(lit(h, micRel), "nobody is live: the tally is dark");
          LiveNearby.forceLiveForTests(level, stationAbs, FORCE_TICKS);
        })
        .thenWaitUntil(() -> h.assertTrue(lit(h, micRel), "the station is live: the tally lights"))
        .thenExecute(() -> {
          // The tally, and nothing else.
          BlockState mic = h.getBlockState(micRel);
          // Unlike the sign, the tally is only a state: no signal source and no light.
          h.assertFalse(mic.isSignalSource(), "the microphone gives no redstone signal");
          h.assertTrue(mic.getLightEmission(level, h.absolutePos(micRel)) == 0, "and no light");

          // The station is removed while still forced; the tally must go dark from the removal
          // alone. The force is cleared afterwards so it doesn't outlast the test.
          h.setBlock(stationRel, Blocks.AIR);
        })
        .thenWaitUntil(() -> h.assertFalse(lit(h, micRel), "the station is gone: the tally goes dark"))
        .thenExecute(() -> LiveNearby.stopForcingForTests(level, stationAbs))
        .thenSucceed();
  }

  /**
   * A station that changes its performers, its power or is broken lights or darkens
   * the sign and the microphone's tally in the same tick.
   */
  @GameTest(template = EMPTY, batch = OnAirGameTests.TOLD_BATCH, timeoutTicks = FORCE_TICKS)
  public static void goingLiveLightsTheSignAtOnce(GameTestHelper h) {
    BlockPos stationRel = new BlockPos(2, 1, 2);
    BlockPos signRel = new BlockPos(0, 1, 0);
    BlockPos micRel = new BlockPos(0, 1, 2);
    StationBlockEntity station = BroadcastGameTests.station(h, stationRel, 1065);
    h.setBlock(signRel, OnAirRegistry.ON_AIR_SIGN.get());
    h.setBlock(micRel, OnAirRegistry.BROADCAST_MICROPHONE.get());

    h.startSequence()
        // Broadcasting with nobody performing: dark.
        .thenIdle(SETTLED)
        .thenExecute(() -> {
          // No forcing here: performers alone must make the station live.
          h.assertTrue(station.broadcasting() && !station.live(), "on the air, nobody live");
          h.assertFalse(lit(h, signRel) || lit(h, micRel), "dark");

          station.setPerformers(1);
          // Asserted in the same execute as setPerformers, with no tick in between, so only an
          // immediate update passes.
          h.assertTrue(lit(h, signRel), "live: the sign lights in the same tick");
          h.assertTrue(lit(h, micRel), "and the microphone's tally");
        })
        .thenExecute(() -> {
          // This second execute runs one tick later; each step still asserts right after its own
          // change.
          station.setPerformers(0);
          h.assertFalse(lit(h, signRel) || lit(h, micRel), "the last one left: dark in the same tick");
          station.setPerformers(2);
          h.assertTrue(lit(h, signRel), "live again");

          // A switched-off station isn't live, performers or not.
          station.setEnabled(false);
          h.assertFalse(lit(h, signRel), "switched off, a station isn't live: dark at once");
          station.setEnabled(true);
          h.assertTrue(lit(h, signRel), "back on with the band still there: lit at once");

          // Breaking the station must darken both at once, with no tick in between.
          h.setBlock(stationRel, Blocks.AIR);
          h.assertFalse(lit(h, signRel) || lit(h, micRel), "broken while live: dark at once");
        })
        .thenSucceed();
  }

  /**
   * A sign on a wall faces away from it. On the floor, it faces who placed it.
   */
  @GameTest(template = EMPTY)
  public static void theSignFacesAwayFromItsWall(GameTestHelper h) {
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    BlockPos wallRel = new BlockPos(1, 2, 1);
    BlockPos wall = h.absolutePos(wallRel);
    h.setBlock(wallRel, Blocks.STONE);

    for (Direction face : Direction.Plane.HORIZONTAL) {
      player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(OnAirRegistry.ON_AIR_SIGN_ITEM.get()));
      // The hit point sits on the clicked face of the wall, half a block out from its centre, so
      // the sign goes at wall.relative(face).
      BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(wall).relative(face, 0.5), face, wall, false);

      h.assertTrue(
          player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)).consumesAction(),
          "put on the " + face + " side");

      Direction facing = h.getBlockState(wallRel.relative(face)).getValue(TallyBlock.FACING);
      h.assertTrue(facing == face, "on the " + face + " side it faces " + face + ": " + facing);
    }

    // And on the floor, toward the player.
    BlockPos floor = new BlockPos(0, 0, 0);
    h.setBlock(floor, Blocks.STONE);
    // The player looks east, and the sign on the floor faces back toward them, west.
    player.setYRot(Direction.EAST.toYRot());
    BroadcastGameTests.placeOnTop(h, player, OnAirRegistry.ON_AIR_SIGN_ITEM.get(), floor);
    Direction facing = h.getBlockState(floor.above()).getValue(TallyBlock.FACING);
    h.assertTrue(facing == Direction.WEST, "on the floor, looking east, it faces west: " + facing);

    h.succeed();
  }

  /** The microphone faces who placed it. */
  @GameTest(template = EMPTY)
  public static void theMicrophoneFacesWhoPlacedIt(GameTestHelper h) {
    Player player = h.makeMockPlayer(GameType.SURVIVAL);
    // One floor spot per horizontal direction; Plane.HORIZONTAL has four, so i runs 0 to 3.
    BlockPos[] spots = {
      new BlockPos(0, 0, 0), new BlockPos(2, 0, 0), new BlockPos(0, 0, 2), new BlockPos(2, 0, 2)
    };
    int i = 0;
    for (Direction looking : Direction.Plane.HORIZONTAL) {
      BlockPos floor = spots[i++];
      h.setBlock(floor, Blocks.STONE);
      player.setYRot(looking.toYRot());
      BroadcastGameTests.placeOnTop(h, player, OnAirRegistry.BROADCAST_MICROPHONE_ITEM.get(), floor);

      BlockState mic = h.getBlockState(floor.above());
      h.assertTrue(mic.getBlock() instanceof BroadcastMicrophoneBlock, "a microphone on " + floor);
      h.assertTrue(
          mic.getValue(TallyBlock.FACING) == looking.getOpposite(),
          "looking " + looking + ", it faces " + looking.getOpposite());
    }

    h.succeed();
  }
}
