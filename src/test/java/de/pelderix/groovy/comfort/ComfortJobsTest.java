/*
 * Checks the couch, coffee mugs, lamps and foam on a fresh server, which is started in a temporary
 * world before each test and stopped after it. Blocks are set straight into the overworld; use
 * follows the game's click order, the held item first and then the block, and placeOn uses the
 * held item on a block's top face. Any CommonConfig switch a test turns off is turned back on in a
 * finally block, so the tests after it see it on.
 */
package de.pelderix.groovy.comfort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.walls.DeskLampBlock;
import de.pelderix.groovy.walls.FloorLampBlock;
import de.pelderix.groovy.walls.WallsRegistry;

import host.GameHost;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The couch, coffee mugs, lamps and foam. */
class ComfortJobsTest {
    @TempDir
    Path dir;
    private GameHost host;
    private ServerLevel level;
    private ServerPlayer player;

    /**
     * Each test gets its own world and server, so placed blocks and seats never carry over.
     */
    @BeforeEach
    void start() throws Exception {
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
        player = player("Sitter");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void aPlayerSitsOnTheCouchAndGetsUpInFront() {
        BlockPos pos = new BlockPos(0, 1, 0);
        level.setBlockAndUpdate(pos, ComfortRegistry.STUDIO_COUCH.get().defaultBlockState());
        // On a free couch with room above it, the use consumes the click and seats the player on a
        // SeatEntity at the couch's position.
        assertEquals(InteractionResult.CONSUME, use(pos, player));
        SeatEntity seat = assertInstanceOf(SeatEntity.class, player.getVehicle());
        assertEquals(pos, seat.blockPosition());
        host.server.tickServer();
        assertFalse(seat.isRemoved(), "a taken seat stays");

        player.stopRiding();
        // Dismounting puts the player at the bottom centre of the block north of the couch, which
        // is the front of the couch in its default state.
        assertEquals(Vec3.atBottomCenterOf(pos.north()), player.position(), "up in front of the couch");
        // The empty seat is removed on the next tick, and no seat is left at the couch.
        host.server.tickServer();
        assertTrue(seat.isRemoved() && SeatEntity.in(level, pos).isEmpty(), "the empty seat goes");
    }

    @Test
    void coffeeMugsStackToThreeAndSteamForTheirWindow() {
        // The stone gives the first mug a top face to be placed on.
        level.setBlockAndUpdate(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        BlockPos mug = BlockPos.ZERO.above();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ComfortRegistry.COFFEE_MUG_ITEM.get(), 5));
        // Placing on the stone puts the first mug at ZERO.above(); the next two placements target
        // the mug block itself and add to its count.
        placeOn(BlockPos.ZERO);
        // Game time at the first pour, from which the cold check below measures the steam window.
        long poured = level.getGameTime();
        placeOn(mug);
        placeOn(mug);
        assertEquals(3, level.getBlockState(mug).getValue(CoffeeMugBlock.MUGS));
        assertEquals(InteractionResult.FAIL, placeOn(mug), "a fourth doesn't fit, nor stands on the mugs");
        // Five held and three placed; the failed fourth uses none, so two remain.
        assertEquals(2, player.getMainHandItem().getCount());

        BlockState state = level.getBlockState(mug);
        assertTrue(CoffeeMugBlock.puffs(state, level, mug) > 0, "fresh coffee steams");
        // One tick past the window after the pour, puffs gives zero.
        assertEquals(0, CoffeeMugBlock.puffs(state, level, mug, poured + CoffeeMugBlockEntity.window() + 1),
                "cold after its window");
        CommonConfig.COFFEE_MUG.set(false);
        try {
            assertEquals(0, CoffeeMugBlock.puffs(state, level, mug), "switched off, no steam");
        } finally {
            CommonConfig.COFFEE_MUG.set(true);
        }
    }

    /** A player breaking a block of three mugs gets three; the floor lamp drops once, from its lower half. */
    @Test
    void brokenBlocksDropWhatTheirLootTablesRoll() {
        level.setBlockAndUpdate(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        BlockPos mug = BlockPos.ZERO.above();
        level.setBlockAndUpdate(mug, ComfortRegistry.COFFEE_MUG.get().defaultBlockState().setValue(CoffeeMugBlock.MUGS, 3));
        // destroyBlock breaks the block as the player would, so the loot table rolls with the
        // player as the breaker.
        assertTrue(player.gameMode.destroyBlock(mug));
        assertEquals(3, dropped(mug, ComfortRegistry.COFFEE_MUG_ITEM.get()));

        BlockPos pole = new BlockPos(4, 1, 0);
        level.setBlockAndUpdate(pole.below(), Blocks.STONE.defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WallsRegistry.FLOOR_LAMP_ITEM.get()));
        // The lamp item puts its lower half on the stone, at pole, and its upper half above that.
        placeOn(pole.below());
        // Breaking the upper half must also remove the lower half and drop a single lamp.
        assertTrue(player.gameMode.destroyBlock(pole.above()));
        assertTrue(level.getBlockState(pole).isAir(), "the pole goes with the shade");
        assertEquals(1, dropped(pole, WallsRegistry.FLOOR_LAMP_ITEM.get()));
    }

    /**
     * Adds up the counts of item entities of this item within 2 blocks of pos, so drops that
     * scatter a little still count. Earlier drops from the same test inside that box would count
     * as well.
     */
    private int dropped(BlockPos pos, Item item) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .filter(e -> e.getItem().is(item)).mapToInt(e -> e.getItem().getCount()).sum();
    }

    @Test
    void lampsSwitchAndLightAndFoamBreaksFasterWithShears() {
        level.setBlockAndUpdate(BlockPos.ZERO, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(2, 0, 0), Blocks.STONE.defaultBlockState());
        BlockPos desk = BlockPos.ZERO.above();
        level.setBlockAndUpdate(desk, WallsRegistry.DESK_LAMP.get().defaultBlockState());
        use(desk, player);
        assertTrue(level.getBlockState(desk).getValue(DeskLampBlock.LIT));
        // When lit, the desk lamp gives block light 12 at its own position; switched off, it gives
        // 0.
        assertEquals(12, level.getBrightness(LightLayer.BLOCK, desk));
        use(desk, player);
        assertEquals(0, level.getBrightness(LightLayer.BLOCK, desk));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WallsRegistry.FLOOR_LAMP_ITEM.get()));
        // Placed on the stone at x 2, the lamp's lower half stands at pole and its upper half at
        // pole.above().
        placeOn(new BlockPos(2, 0, 0));
        BlockPos pole = new BlockPos(2, 1, 0);
        assertEquals(DoubleBlockHalf.UPPER, level.getBlockState(pole.above()).getValue(FloorLampBlock.HALF));
        // Using the lower half switches the lamp, and the light of 14 shows at the upper half.
        use(pole, player);
        assertTrue(level.getBlockState(pole).getValue(FloorLampBlock.LIT), "the pole switched");
        assertEquals(14, level.getBrightness(LightLayer.BLOCK, pole.above()), "and the shade lights");

        BlockPos foam = new BlockPos(4, 0, 0);
        level.setBlockAndUpdate(foam, WallsRegistry.BLUE_ACOUSTIC_FOAM.get().defaultBlockState());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The empty-hand progress is the baseline; with shears it must be exactly five times that,
        // within 1e-6.
        float bare = level.getBlockState(foam).getDestroyProgress(player, level, foam);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
        assertEquals(bare * 5, level.getBlockState(foam).getDestroyProgress(player, level, foam), 1e-6);
    }

    @Test
    void theCouchRefusesInItsOrder() {
        BlockPos pos = new BlockPos(0, 1, 0);
        level.setBlockAndUpdate(pos, ComfortRegistry.STUDIO_COUCH.get().defaultBlockState());
        BlockState couch = level.getBlockState(pos);
        // A fake player is refused first, before room or config are looked at.
        assertEquals(CouchBlock.Sit.FAKE_PLAYER, CouchBlock.sit(couch, level, pos,
                FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "Deployer"))));
        player.setShiftKeyDown(true);
        // A sneaking player gets PASS, so the click is not consumed.
        assertEquals(InteractionResult.PASS, use(pos, player), "sneaking passes");
        player.setShiftKeyDown(false);
        // A block above the couch leaves no room: the use still consumes the click, and the player
        // gets the NO_ROOM message.
        level.setBlockAndUpdate(pos.above(), Blocks.STONE.defaultBlockState());
        assertEquals(InteractionResult.CONSUME, use(pos, player));
        assertEquals(CouchBlock.NO_ROOM, lastMessage(player));
        level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());

        // sit reports each outcome directly: a first sit, the same player sitting again, and
        // another player trying the taken seat.
        assertEquals(CouchBlock.Sit.SAT, CouchBlock.sit(couch, level, pos, player));
        assertEquals(CouchBlock.Sit.ALREADY_HERE, CouchBlock.sit(couch, level, pos, player));
        assertEquals(CouchBlock.Sit.TAKEN, CouchBlock.sit(couch, level, pos, player("Other")));
        // With the couch switched off, a use still consumes the click but only sends a message,
        // and the late player rides nothing.
        CommonConfig.STUDIO_COUCH.set(false);
        try {
            ServerPlayer late = player("Late");
            assertEquals(InteractionResult.CONSUME, use(pos, late));
            assertEquals(CouchBlock.SWITCHED_OFF, lastMessage(late));
            assertNull(late.getVehicle());
        } finally {
            CommonConfig.STUDIO_COUCH.set(true);
        }
        // Replacing the couch with air unseats the player sitting on it.
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        assertNull(player.getVehicle(), "breaking the couch unseats");
    }

    /**
     * Each player gets a fresh random UUID, so two players never share a profile.
     */
    private ServerPlayer player(String name) {
        ServerPlayer p = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        level.addFreshEntity(p);
        return p;
    }

    /** As the game uses a block: the item in hand first, the block's own use when that passes. */
    private InteractionResult use(BlockPos pos, ServerPlayer who) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Only PASS_TO_DEFAULT_BLOCK_INTERACTION falls through to useWithoutItem; every other item
        // result is reported as PASS, so CONSUME can only come from the block's own use.
        return level.getBlockState(pos).useItemOn(who.getMainHandItem(), level, who, InteractionHand.MAIN_HAND, hit)
                == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                ? level.getBlockState(pos).useWithoutItem(level, who, hit) : InteractionResult.PASS;
    }

    /** The player uses the item in hand on the top of the block at pos. */
    private InteractionResult placeOn(BlockPos pos) {
        // The hit point is raised half a block so that it lies on the top face, and placement then
        // puts the item above pos.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
    }

    private static String lastMessage(ServerPlayer who) {
        // Returns the key of the newest message the player received; the cast fails if that
        // message was not translatable.
        return ((TranslatableContents) who.receivedMessages().getLast().getContents()).getKey();
    }
}
