/*
 * Game tests for couch sections and the coffee mug block, each run in the empty 3x3 template. The
 * couch tests place sections through a helper that works out each shape from the neighbours. They
 * then check how sections join and what the couch does when a player sits, gets up or breaks it,
 * and that empty seats are cleaned up. The mug tests place mugs by item use from a fake player
 * built from one fixed profile, then check stacking, drops, steam timing and waterlogging. Tests
 * that use mock server players first ask GameTestSupport whether to skip, and log those players
 * out in a finally block.
 */
package de.pelderix.groovy.gametest;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.comfort.CoffeeMugBlock;
import de.pelderix.groovy.comfort.CoffeeMugBlockEntity;
import de.pelderix.groovy.comfort.ComfortRegistry;
import de.pelderix.groovy.comfort.CouchBlock;
import de.pelderix.groovy.comfort.CouchShape;
import de.pelderix.groovy.comfort.SeatEntity;
import de.pelderix.groovy.logic.comfort.Steam;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the couch and the coffee mug.
 *
 * <p>Every test in this class runs in the {@code empty_3x3} template.</p>
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class ComfortGameTests {

    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private ComfortGameTests() {
    }

    /**
     * The relative spot for single-couch tests; players start at (1,0,0), its north neighbour,
     * which is the front of a north-facing couch.
     */
    private static final BlockPos COUCH = new BlockPos(1, 0, 1);

    /**
     * Every fake player in these tests, including the one refused a seat, is made from this one
     * profile.
     */
    private static final GameProfile MUG_PLAYER = new GameProfile(
        UUID.fromString("1c0ffee0-0000-4000-8000-00000000c0de"), "groovy-mug-test");

    /** Places a couch section with the shape its neighbours give it. */
    private static void couch(GameTestHelper h, BlockPos rel, Direction facing) {
        // Facing is set before shapeAt is asked, because which neighbours count as the same couch
        // depends on the new section's facing.
        BlockState state = ComfortRegistry.STUDIO_COUCH.get().defaultBlockState()
            .setValue(CouchBlock.FACING, facing);
        // setBlock takes the relative position, while shapeAt looks at the level itself and so
        // needs the absolute one.
        h.setBlock(rel, state.setValue(CouchBlock.SHAPE,
            CouchBlock.shapeAt(state, h.getLevel(), h.absolutePos(rel))));
    }

    /**
     * Reading SHAPE throws if the block at rel is not a couch section, since the state has no such
     * property.
     */
    private static CouchShape shape(GameTestHelper h, BlockPos rel) {
        return h.getBlockState(rel).getValue(CouchBlock.SHAPE);
    }

    private static ServerPlayer playerBy(GameTestHelper h, BlockPos rel) {
        // A mock player standing at the bottom centre of the given block.
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // The bottom centre is the block's x and z plus 0.5 at its floor height, so the player
        // stands squarely inside that block.
        Vec3 at = Vec3.atBottomCenterOf(h.absolutePos(rel));
        player.moveTo(at.x, at.y, at.z);
        return player;
    }

    /** Removes the player from the server's player list, as a disconnect would. */
    private static void logOut(GameTestHelper h, ServerPlayer player) {
        // Every test that makes mock server players calls this in its finally block, so none stays
        // listed after the test ends.
        h.getLevel().getServer().getPlayerList().remove(player);
    }

    @GameTest(template = "empty_3x3")
    public static void couchShapesJoin(GameTestHelper h) {
        couch(h, new BlockPos(0, 1, 1), Direction.NORTH);
        // With no couch around it, the shape helper must report a single seat.
        h.assertTrue(shape(h, new BlockPos(0, 1, 1)) == CouchShape.SINGLE, "alone it is a single seat");
        couch(h, new BlockPos(1, 1, 1), Direction.NORTH);
        couch(h, new BlockPos(2, 1, 1), Direction.NORTH);
        // Facing north, the east end is the viewer's left.
        h.assertTrue(shape(h, new BlockPos(2, 1, 1)) == CouchShape.LEFT,
            "east end, the viewer's left: " + shape(h, new BlockPos(2, 1, 1)));
        // The middle section sees matching neighbours on both sides; the ends see one each, which
        // gives LEFT at x=2 and RIGHT at x=0.
        h.assertTrue(shape(h, new BlockPos(1, 1, 1)) == CouchShape.MIDDLE, "middle: " + shape(h, new BlockPos(1, 1, 1)));
        h.assertTrue(shape(h, new BlockPos(0, 1, 1)) == CouchShape.RIGHT,
            "west end, the viewer's right: " + shape(h, new BlockPos(0, 1, 1)));

        // A turned section is its own couch — neighbours must face the same way.
        couch(h, new BlockPos(1, 1, 0), Direction.EAST);
        // Both new sections touch the north-facing row and each other, but each faces a different
        // way, so each stays SINGLE.
        couch(h, new BlockPos(0, 1, 0), Direction.SOUTH);
        h.assertTrue(shape(h, new BlockPos(1, 1, 0)) == CouchShape.SINGLE
            && shape(h, new BlockPos(0, 1, 0)) == CouchShape.SINGLE, "sections facing different ways don't join");

        // Removing the middle: both ends notice.
        h.setBlock(new BlockPos(1, 1, 1), Blocks.AIR);
        // With (1,1,1) gone, (0,1,1) and (2,1,1) have no same-facing neighbour left and must drop
        // back to SINGLE.
        h.assertTrue(shape(h, new BlockPos(0, 1, 1)) == CouchShape.SINGLE
            && shape(h, new BlockPos(2, 1, 1)) == CouchShape.SINGLE, "a gap splits the couch");

        // Facing south the viewer's left is west.
        couch(h, new BlockPos(1, 1, 2), Direction.SOUTH);
        // Of the two south-facing sections, (1,1,2) is the western one, which is the viewer's left
        // when facing south.
        couch(h, new BlockPos(2, 1, 2), Direction.SOUTH);
        h.assertTrue(shape(h, new BlockPos(1, 1, 2)) == CouchShape.LEFT,
            "facing south the viewer's left is west: " + shape(h, new BlockPos(1, 1, 2)));

        // Mirroring a couch swaps its ends.
        BlockState mirrored = h.getBlockState(new BlockPos(1, 1, 2)).mirror(Mirror.FRONT_BACK);
        // FRONT_BACK swaps east and west but leaves a south facing as it is, so the western end
        // that read LEFT must read RIGHT.
        h.assertTrue(mirrored.getValue(CouchBlock.SHAPE) == CouchShape.RIGHT, "a mirror swaps the ends");
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void sittingMountsThePlayer(GameTestHelper h) {
        // Mock server players may be unavailable; the test then returns without calling succeed.
        if (GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        couch(h, COUCH, Direction.NORTH);
        // A second section for the room check: sitting is refused where a player would suffocate.
        couch(h, new BlockPos(0, 0, 1), Direction.NORTH);
        // Both players stand in front of the couch, so only the seat's occupancy can decide
        // between them.
        ServerPlayer player = playerBy(h, new BlockPos(1, 0, 0));
        ServerPlayer other = playerBy(h, new BlockPos(1, 0, 0));
        try {
            BlockState state = h.getBlockState(COUCH);
            h.assertTrue(CouchBlock.sit(state, h.getLevel(), h.absolutePos(COUCH), player) == CouchBlock.Sit.SAT,
                "sits down");
            h.assertTrue(player.getVehicle() instanceof SeatEntity seat
                && seat.blockPosition().equals(h.absolutePos(COUCH)), "on a seat in the couch");
            // The riding point is the cushion's top.
            double cushion = h.absolutePos(COUCH).getY() + 0.5F;
            // The rider's Y sits 0.6 below the cushion top: a couch at absolute y 64 gives a
            // cushion of 64.5 and a player Y of 63.9, within 1e-6.
            h.assertTrue(Math.abs(player.getY() + 0.6 - cushion) < 1e-6, "the riding point is the cushion's top: " + player.getY());

            // A repeat by the seated player returns ALREADY_HERE rather than spawning a second
            // seat, and another player gets TAKEN.
            h.assertTrue(CouchBlock.sit(state, h.getLevel(), h.absolutePos(COUCH), player) == CouchBlock.Sit.ALREADY_HERE,
                "twice is once");
            h.assertTrue(CouchBlock.sit(state, h.getLevel(), h.absolutePos(COUCH), other) == CouchBlock.Sit.TAKEN,
                "one player per section");
            // After the repeat and the refusal there is still exactly one SeatEntity in the couch
            // block.
            h.assertTrue(SeatEntity.in(h.getLevel(), h.absolutePos(COUCH)).size() == 1, "one seat");

            // Stone is placed above the second section at (0,0,1); that section is otherwise free,
            // so NO_ROOM can come only from the block above.
            h.setBlock(new BlockPos(0, 1, 1), Blocks.STONE);
            BlockState next = h.getBlockState(new BlockPos(0, 0, 1));
            h.assertTrue(CouchBlock.sit(next, h.getLevel(), h.absolutePos(new BlockPos(0, 0, 1)), other) == CouchBlock.Sit.NO_ROOM,
                "a solid block above would suffocate a seated player");

            FakePlayer fake = FakePlayerFactory.get(h.getLevel(), MUG_PLAYER);
            // The stone is cleared before the fake player tries, so FAKE_PLAYER is the only reason
            // left for the refusal.
            h.setBlock(new BlockPos(0, 1, 1), Blocks.AIR);
            h.assertTrue(CouchBlock.sit(next, h.getLevel(), h.absolutePos(new BlockPos(0, 0, 1)), fake) == CouchBlock.Sit.FAKE_PLAYER,
                "a deployer's fake player doesn't sit");
            // A refused sit must not leave a seat entity behind in the block.
            h.assertTrue(SeatEntity.in(h.getLevel(), h.absolutePos(new BlockPos(0, 0, 1))).isEmpty(),
                "no seat left behind by a refusal");
        } finally {
            // The player is dismounted before logging out, so no seat is left with a rider.
            player.stopRiding();
            logOut(h, player);
            logOut(h, other);
        }
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void gettingUpStandsInFront(GameTestHelper h) {
        if (GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        couch(h, COUCH, Direction.NORTH);
        ServerPlayer player = playerBy(h, new BlockPos(1, 0, 0));
        // The front is the couch's north neighbour in absolute coordinates, matching a
        // north-facing couch.
        BlockPos front = h.absolutePos(COUCH.north());
        try {
            CouchBlock.sit(h.getBlockState(COUCH), h.getLevel(), h.absolutePos(COUCH), player);
            // The seat must not be written to the player's NBT.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            // Passes when the saved tag has no RootVehicle at all, or one whose Entity compound is
            // empty.
            h.assertTrue(!saved.contains("RootVehicle") || saved.getCompound("RootVehicle").getCompound("Entity").isEmpty(),
                "the seat is never saved with its rider: " + saved.getCompound("RootVehicle"));

            // Getting up must leave the player off the seat and standing in the front block, not
            // where the seat was.
            player.stopRiding();
            h.assertTrue(!player.isPassenger(), "up");
            h.assertTrue(player.blockPosition().equals(front), "in front of the couch: " + player.blockPosition() + ", not " + front);

            // The vanilla boarding cooldown does not lock a player out of their own couch.
            CouchBlock.sit(h.getBlockState(COUCH), h.getLevel(), h.absolutePos(COUCH), player);
            h.assertTrue(player.isPassenger(), "sits again at once, no boarding cooldown");
        } finally {
            logOut(h, player);
        }
        // Checked after logOut: the logout path must also leave the player unseated and in front
        // of the couch.
        h.assertTrue(!player.isPassenger() && player.blockPosition().equals(front),
            "logged out standing in front: " + player.blockPosition());
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void breakingTheCouchUnseats(GameTestHelper h) {
        if (GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        couch(h, COUCH, Direction.NORTH);
        ServerPlayer player = playerBy(h, new BlockPos(1, 0, 0));
        try {
            CouchBlock.sit(h.getBlockState(COUCH), h.getLevel(), h.absolutePos(COUCH), player);
            // The cast throws if the vehicle is some other entity; null passes the cast and is
            // caught by the next assertion.
            SeatEntity seat = (SeatEntity) player.getVehicle();
            h.assertTrue(seat != null, "seated");

            // Destroying the block with drops must remove the seat and free the rider in the same
            // call, as the next assertions run at once.
            h.getLevel().destroyBlock(h.absolutePos(COUCH), true);
            h.assertTrue(!player.isPassenger(), "the player is up");
            h.assertTrue(seat.isRemoved(), "the seat is gone");
            // The player must not be put down inside the floor.
            h.assertTrue(player.getY() >= h.absolutePos(COUCH).getY(), "not put down in the floor: " + player.getY());
        } finally {
            logOut(h, player);
        }
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void anEmptySeatGoesAway(GameTestHelper h) {
        couch(h, COUCH, Direction.NORTH);

        // One seat on the couch with nobody on it, one where there is no couch.
        SeatEntity empty = SeatEntity.at(h.getLevel(), h.absolutePos(COUCH), Direction.NORTH);
        h.getLevel().addFreshEntity(empty);
        SeatEntity stray = SeatEntity.at(h.getLevel(), h.absolutePos(new BlockPos(2, 0, 2)), Direction.NORTH);
        h.getLevel().addFreshEntity(stray);

        // Entity.save returns whether anything was written, so false means the seat never reaches
        // the chunk data.
        h.assertFalse(empty.save(new CompoundTag()), "a seat writes nothing to its chunk");
        h.assertFalse(empty.shouldBeSaved() && empty.getType().canSerialize(), "never saved");
        // succeedWhen retries these checks on later ticks, so the seats may go after some delay
        // rather than at once.
        h.succeedWhen(() -> {
            h.assertTrue(empty.isRemoved(), "the empty seat went");
            h.assertTrue(stray.isRemoved(), "the seat without a couch went");
        });
    }

    private static final BlockPos TABLE = new BlockPos(1, 1, 1);
    /**
     * The mug block sits directly on top of the stone table.
     */
    private static final BlockPos MUG = TABLE.above();

    private static boolean useOn(GameTestHelper h, Player player, BlockPos rel) {
        BlockPos abs = h.absolutePos(rel);
        // The click hits the top face, at a point 0.2 above the block's centre, on the block at
        // rel.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.2, 0), Direction.UP, abs, false);
        // Returns true only when the item use consumed the action, which is how each test tells a
        // placement from a refusal.
        return player.getMainHandItem()
            .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit))
            .consumesAction();
    }

    @GameTest(template = "empty_3x3")
    public static void mugsStackToThree(GameTestHelper h) {
        h.setBlock(TABLE, Blocks.STONE);
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), MUG_PLAYER);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComfortRegistry.COFFEE_MUG_ITEM.get(), 4));

        // Clicking the stone places the first mug in the block above it, at MUG.
        h.assertTrue(useOn(h, player, TABLE), "the first mug goes on the stone");
        h.assertTrue(h.getBlockState(MUG).getValue(CoffeeMugBlock.MUGS) == 1, "one mug");
        // Onto the mugs themselves.
        h.assertTrue(useOn(h, player, MUG) && useOn(h, player, MUG), "two more on the same block");
        h.assertTrue(h.getBlockState(MUG).getValue(CoffeeMugBlock.MUGS) == 3, "three mugs: " + h.getBlockState(MUG));
        // At three mugs the stack is full, so the fourth use must not consume the action.
        h.assertFalse(useOn(h, player, MUG), "the 4th is refused");
        h.assertTrue(h.getBlockState(MUG).getValue(CoffeeMugBlock.MUGS) == 3, "still three");
        h.assertTrue(h.getBlockState(MUG.above()).isAir(), "and it didn't go on top of them");
        // The 4th mug stays in hand — useOn must not have eaten it.
        h.assertTrue(player.getMainHandItem().getCount() == 1, "the 4th mug is still in hand: " + player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void mugsDropTheirCount(GameTestHelper h) {
        BlockState three = ComfortRegistry.COFFEE_MUG.get().defaultBlockState().setValue(CoffeeMugBlock.MUGS, 3);
        h.setBlock(TABLE, Blocks.STONE);
        h.setBlock(MUG, three);
        // Breaking with drops on a block holding three mugs must yield three mug items, one per
        // mug.
        h.getLevel().destroyBlock(h.absolutePos(MUG), true);

        int broken = GameTestSupport.countDrops(h, MUG, ComfortRegistry.COFFEE_MUG_ITEM.get());
        h.assertTrue(broken == 3, "3 mugs drop: " + broken);

        // Without the table the mugs drop too.
        GameTestSupport.itemsAround(h, MUG).forEach(Entity::discard);
        h.setBlock(MUG, three.setValue(CoffeeMugBlock.MUGS, 2));
        // Removing the table must break the mug block; the drops must then match its count of 2.
        h.setBlock(TABLE, Blocks.AIR);
        h.assertTrue(h.getBlockState(MUG).isAir(), "without a table the mugs fall off");
        int fell = GameTestSupport.countDrops(h, MUG, ComfortRegistry.COFFEE_MUG_ITEM.get());
        h.assertTrue(fell == 2, "2 mugs drop: " + fell);
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void mugSteamsForTwoMinutes(GameTestHelper h) {
        h.setBlock(TABLE, Blocks.STONE);
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), MUG_PLAYER);
        // Two mugs are given so that one is left for stacking onto the first, later in this test.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComfortRegistry.COFFEE_MUG_ITEM.get(), 2));
        useOn(h, player, TABLE);

        CoffeeMugBlockEntity mug = (CoffeeMugBlockEntity) h.getBlockEntity(MUG);
        long now = h.getLevel().getGameTime();
        // Placing the mug records the level's game time at that tick.
        h.assertTrue(mug.placedAt() == now, "the time it was put down: " + mug.placedAt() + " at " + now);
        // The window is 2400 ticks, which is two minutes at 20 ticks a second.
        h.assertTrue(CoffeeMugBlockEntity.window() == 2400L, "2 minutes by default: " + CoffeeMugBlockEntity.window());
        // Steam follows the level's clock.
        h.assertTrue(CoffeeMugBlock.puffs(h.getBlockState(MUG), h.getLevel(), h.absolutePos(MUG)) == 3, "steams");

        // How much it steams depends on how long ago it was put down. A minute on, less smoke...
        long placed = mug.placedAt();
        // puffs with an explicit time: 1200 ticks after placement, halfway through the window, the
        // test expects 2 puffs, down from 3.
        int puffs = CoffeeMugBlock.puffs(h.getBlockState(MUG), h.getLevel(), h.absolutePos(MUG), placed + 1200L);
        h.assertTrue(puffs == 2, "a minute on, less: " + puffs);
        // ...and two minutes on, it has gone cold.
        h.assertFalse(mug.steaming(placed + 2400L), "2 minutes later it is cold");
        h.assertTrue(CoffeeMugBlock.puffs(h.getBlockState(MUG), h.getLevel(), h.absolutePos(MUG), placed + 2400L) == 0,
            "no steam");

        // A mug whose put-down time is unknown reads as cold; a second mug placed on it
        // restarts the steam.
        mug.placed(Steam.UNKNOWN);
        h.assertFalse(mug.steaming(h.getLevel().getGameTime()), "a mug of unknown age never steams");
        // Stacking a second mug must make the same block entity steam again at the current time.
        useOn(h, player, MUG);
        h.assertTrue(mug.steaming(h.getLevel().getGameTime()), "a second mug starts the steam again");

        // No steam under water.
        h.setBlock(MUG, h.getBlockState(MUG).setValue(CoffeeMugBlock.WATERLOGGED, true));
        h.assertTrue(CoffeeMugBlock.puffs(h.getBlockState(MUG), h.getLevel(), h.absolutePos(MUG)) == 0, "no steam under water");
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void mugsWaterlogLikeCandles(GameTestHelper h) {
        // A stone table with water above it: the mug is placed on the stone, into the water.
        h.setBlock(TABLE, Blocks.STONE);
        // The water block takes the spot where the mug will go, so placement has to happen into
        // the water.
        h.setBlock(MUG, Blocks.WATER);
        FakePlayer player = FakePlayerFactory.get(h.getLevel(), MUG_PLAYER);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComfortRegistry.COFFEE_MUG_ITEM.get()));
        // The mug is placed by clicking the stone beneath the water and must keep the water as
        // WATERLOGGED, as a candle would.
        h.assertTrue(useOn(h, player, TABLE), "placed in the water");
        h.assertTrue(h.getBlockState(MUG).getValue(CoffeeMugBlock.WATERLOGGED), "waterlogged: " + h.getBlockState(MUG));
        // Any item entities within two blocks of the mug are discarded before the test succeeds.
        h.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(h.absolutePos(MUG)).inflate(2.0))
            .forEach(Entity::discard);
        h.succeed();
    }
}
