package de.pelderix.groovy.gametest;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.editor.SongDraft;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthesizerBlock;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The synthesizer in a world: a block entity with a tape slot, saving the song in the editor into
 * it, a tape that writes with the song's contents and keeps its label, the config turning it off,
 * the keyboard facing the player, and the tape dropping with it.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class SynthesizerGameTests {
	private SynthesizerGameTests() {}

	/**
	 * This position is relative to the test structure. Calls on the level itself need absolutePos.
	 */
	private static final BlockPos POS = new BlockPos(1, 1, 1);
	private static final GameProfile PLAYER = new GameProfile(
			UUID.fromString("6b1c0f0e-7a7e-4c43-9a51-5e3f0a2c9d11"), "groovy-synth-test");

	private static SynthesizerBlockEntity place(GameTestHelper h) {
		h.setBlock(POS, SynthRegistry.SYNTHESIZER.get());
		// The synthesizer block is expected to create this block entity, so the cast fails if it
		// does not.
		return (SynthesizerBlockEntity) h.getBlockEntity(POS);
	}

	/** A player standing {@code blocks} away from the synthesizer, and so: whether it is in reach. */
	private static FakePlayer playerAt(GameTestHelper h, double blocks) {
		// FakePlayerFactory hands back the same player for this level and profile. Each call
		// therefore moves that one player, and any reference taken from an earlier call sees the
		// newest position.
		FakePlayer player = FakePlayerFactory.get(h.getLevel(), PLAYER);
		// The player is offset along x only, at the height of the block's base. The reach limit
		// checked below falls between 8 and 20 blocks.
		Vec3 at = Vec3.atBottomCenterOf(h.absolutePos(POS)).add(blocks, 0, 0);

		player.setPos(at.x, at.y, at.z);
		return player;
	}

	/** Store {@code title} in the library and hand back the contents a tape of it would name. */
	private static TapeContents stored(GameTestHelper h, String title, int pitch) {
		SongDraft draft = SongDraft.blank();

		draft.setTitle(title);
		draft.toggle(0, 0, 0, pitch, 2, 80, null);

		Song song = draft.toSong();
		SongLibrary.StoreResult result = SongLibrary.of(h.getLevel().getServer()).store(null, song);

		h.assertTrue(result.ok(), "the library takes the song: " + result.error());

		SongId id = result.id().orElseThrow();

		return TapeContents.of(id, result.song().orElseThrow());
	}

	private static ItemStack recorded(TapeContents contents) {
		// A tape made directly with contents, skipping the synthesizer, to stand as an already
		// recorded tape.
		ItemStack tape = new ItemStack(SongRegistry.TAPE.get());

		tape.set(SongRegistry.TAPE_CONTENTS.get(), contents);

		return tape;
	}

	/**
	 * Saving with a blank tape in the slot writes the song into the tape: it names the song, and the
	 * label the player gave the blank tape stays on the written one.
	 */
	@GameTest(template = "empty_3x3")
	public static void savingTurnsABlankTapeIntoATape(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);
		ItemStack blank = new ItemStack(SongRegistry.BLANK_TAPE.get());

		// The label is set before saving, so the check later shows it survives the
		// blank-to-written change.
		blank.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, Component.literal("final_2"));
		synth.tapeSlot().setStackInSlot(0, blank);

		TapeContents contents = stored(h, "Rain on Glass", 60);

		synth.onSongSaved(playerAt(h, 2.0), contents);

		ItemStack tape = synth.tape();

		h.assertTrue(tape.is(SongRegistry.TAPE.get()) && tape.getCount() == 1, "the blank tape is a tape now: " + tape);
		h.assertTrue(contents.equals(tape.get(SongRegistry.TAPE_CONTENTS.get())),
				"it names the song: " + tape.get(SongRegistry.TAPE_CONTENTS.get()));
		h.assertTrue("final_2".equals(tape.getHoverName().getString()),
				"the label stays: " + tape.getHoverName().getString());
		h.assertTrue(SongLibrary.of(h.getLevel().getServer()).contains(contents.id()), "the song is in the library");
		h.succeed();
	}

	/** Saving a tape with a song already on it records over it: one tape, the newer song. */
	@GameTest(template = "empty_3x3")
	public static void savingRecordsOverATape(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);
		TapeContents first = stored(h, "First", 60);
		// A different pitch makes the second song differ from the first.
		TapeContents second = stored(h, "Second", 64);

		// Without distinct ids, recording over a tape could not be told apart from leaving it
		// unchanged.
		h.assertFalse(first.id().equals(second.id()), "two songs, two ids");

		synth.tapeSlot().setStackInSlot(0, recorded(first));
		synth.onSongSaved(playerAt(h, 2.0), second);

		ItemStack tape = synth.tape();

		h.assertTrue(tape.is(SongRegistry.TAPE.get()) && tape.getCount() == 1, "still one tape: " + tape);
		h.assertTrue(second.equals(tape.get(SongRegistry.TAPE_CONTENTS.get())),
				"recorded over: " + tape.get(SongRegistry.TAPE_CONTENTS.get()));
		h.succeed();
	}

	/** No tape in the slot, nothing to write: the song waits in the library, no tape appears. */
	@GameTest(template = "empty_3x3")
	public static void savingWithoutATapeWritesNothing(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);

		synth.onSongSaved(playerAt(h, 2.0), stored(h, "Nowhere", 62));

		h.assertTrue(synth.tape().isEmpty(), "no tape made from nothing: " + synth.tape());
		h.succeed();
	}

	/**
	 * Saving needs the tape it writes into and a player in reach.
	 */
	@GameTest(template = "empty_3x3")
	public static void savingNeedsATapeAndReach(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);
		ServerPlayer near = playerAt(h, 2.0);

		h.assertFalse(synth.canSave(near), "no tape in the slot");

		synth.tapeSlot().setStackInSlot(0, new ItemStack(SongRegistry.BLANK_TAPE.get()));

		h.assertTrue(synth.canSave(near), "a blank tape, in reach");

		synth.tapeSlot().setStackInSlot(0, recorded(stored(h, "Again", 60)));

		h.assertTrue(synth.canSave(near), "a tape, in reach");
		// These checks move the shared player, so `near` is no longer 2 blocks away after them.
		h.assertFalse(synth.canSave(playerAt(h, 20.0)), "20 blocks away is out of reach");
		h.assertTrue(synth.canSave(playerAt(h, 8.0)), "8 blocks away still has the menu open: in reach");
		h.succeed();
	}

	/**
	 * Config off means no saving, and the click is still {@code consumesAction}: it tells the player
	 * the synthesizer is off.
	 */
	@GameTest(template = "empty_3x3")
	public static void aSwitchedOffSynthesizerTakesNoSongs(GameTestHelper h) {
		// The config value is global. Restoring it in finally keeps later tests from running with
		// the synthesizer off, even when an assertion throws.
		boolean before = CommonConfig.SYNTHESIZER.get();

		try {
			SynthesizerBlockEntity synth = place(h);

			synth.tapeSlot().setStackInSlot(0, new ItemStack(SongRegistry.BLANK_TAPE.get()));

			FakePlayer player = playerAt(h, 2.0);

			CommonConfig.SYNTHESIZER.set(false);

			h.assertFalse(synth.canSave(player), "off: no saving");
			h.assertTrue(use(h, player).consumesAction(), "off: a click is still taken (it says the synthesizer is off)");
			h.assertBlockPresent(SynthRegistry.SYNTHESIZER.get(), POS);

			CommonConfig.SYNTHESIZER.set(true);
			h.assertTrue(synth.canSave(player), "on again");
			h.assertTrue(use(h, player).consumesAction(), "on: a click opens the menu");
			h.assertTrue(new SynthesizerMenu(0, player.getInventory(), synth).pos().equals(h.absolutePos(POS)),
					"the menu knows the block's position");
		} finally {
			CommonConfig.SYNTHESIZER.set(before);
		}

		h.succeed();
	}

	/** Right-click the placed synthesizer the way a player would: aimed at its top. */
	private static InteractionResult use(GameTestHelper h, FakePlayer player) {
		BlockPos abs = h.absolutePos(POS);

		// This is an empty-hand click on the block's top face.
		return h.getBlockState(POS).useWithoutItem(h.getLevel(), player,
				new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false));
	}

	/**
	 * The tape slot only takes tapes, one at a time: a shift-click moves a single tape of a held stack
	 * in, and another shift-click takes it out again. Out of reach the menu closes.
	 */
	@GameTest(template = "empty_3x3")
	public static void theSlotTakesOneTape(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);

		// insertItem returns what it did not take, so getting the single dirt back means it was
		// refused.
		ItemStack dirt = synth.tapeSlot().insertItem(0, new ItemStack(Items.DIRT), false);

		h.assertTrue(dirt.getCount() == 1 && synth.tape().isEmpty(), "dirt isn't a tape");

		FakePlayer player = playerAt(h, 2.0);

		// The fake player is shared across tests, so leftover items would throw off the counts
		// checked below.
		player.getInventory().clearContent();
		player.getInventory().setItem(9, new ItemStack(SongRegistry.BLANK_TAPE.get(), 3));

		SynthesizerMenu menu = new SynthesizerMenu(0, player.getInventory(), synth);
		int slot = menu.slots.stream()
				.filter(s -> s.container == player.getInventory() && s.getContainerSlot() == 9)
				.findFirst().orElseThrow().index;

		menu.quickMoveStack(player, slot);
		// The second shift-click must move nothing, because the slot holds only one tape. That
		// leaves 2 of the 3 with the player.
		menu.quickMoveStack(player, slot);

		h.assertTrue(synth.tape().getCount() == 1 && synth.tape().is(SongRegistry.BLANK_TAPE.get()),
				"one tape in the slot: " + synth.tape());
		h.assertTrue(player.getInventory().getItem(9).getCount() == 2,
				"two stay with the player: " + player.getInventory().getItem(9));

		// Menu slot index 0 is taken to be the tape slot, and the emptiness check below depends on
		// that.
		menu.quickMoveStack(player, 0);

		h.assertTrue(synth.tape().isEmpty(), "shift-click takes it out again");
		// This must run before the out-of-reach check below, because that call moves this same
		// player 20 blocks away.
		h.assertTrue(menu.stillValid(player), "the menu stays open in reach");
		h.assertFalse(menu.stillValid(playerAt(h, 20.0)), "and closes out of reach");

		player.getInventory().clearContent();
		h.succeed();
	}

	/**
	 * Placed by a player looking in any of the four horizontal directions, the synthesizer's keys face
	 * the player, and its shape turns with it.
	 */
	@GameTest(template = "empty_3x3")
	public static void placingFacesThePlacer(GameTestHelper h) {
		BlockPos abs = h.absolutePos(POS);

		for (Direction looking : Direction.Plane.HORIZONTAL) {
			FakePlayer player = FakePlayerFactory.get(h.getLevel(), PLAYER);
			// The player stands 2 blocks behind the block, against the looking direction, so it
			// looks toward the block. Looking north, for example, puts it 2 blocks south.
			Vec3 at = Vec3.atBottomCenterOf(abs).subtract(Vec3.atLowerCornerOf(looking.getNormal()).scale(2.0));

			// moveTo also sets the yaw, which placement reads to pick the facing. setPos alone
			// would keep whatever rotation the shared player last had.
			player.moveTo(at.x, at.y, at.z, looking.toYRot(), 0.0F);

			ItemStack stack = new ItemStack(SynthRegistry.SYNTHESIZER_ITEM.get());
			BlockPlaceContext context = new BlockPlaceContext(h.getLevel(), player, InteractionHand.MAIN_HAND,
					stack, new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false));
			InteractionResult placed = ((BlockItem) stack.getItem()).place(context);

			h.assertTrue(placed.consumesAction(), "looking " + looking + ": the synthesizer is placed, got " + placed);

			BlockState state = h.getBlockState(POS);
			Direction front = state.getValue(SynthesizerBlock.FACING);

			h.assertTrue(front == looking.getOpposite(),
					"looking " + looking + ": the keys face the player, front " + front);

			// The panel at the back is solid, and above the keys is open.
			VoxelShape shape = state.getShape(h.getLevel(), abs);

			h.assertTrue(inside(shape, front, 8, 14, 11), "looking " + looking + ": the panel stands at the back");
			h.assertFalse(inside(shape, front, 8, 13, 3), "looking " + looking + ": over the keys is open");

			// Clearing to air keeps the target replaceable, so the next placement lands at POS
			// rather than on top of the previous synthesizer.
			h.setBlock(POS, Blocks.AIR);
		}

		h.succeed();
	}

	/** Is the point (x, y, z) inside {@code shape}, with coordinates in sixteenths of a block? */
	private static boolean inside(VoxelShape shape, Direction front, double x, double y, double z) {
		// The point is given for a north-facing block. Rotate x and z around the center by the front.
		double[] p = switch (front) {
		// The point is given for a north-facing block and is turned about the block's center.
		// Taking the panel point (8, 14, 11): east gives x 5, z 8; south gives 8, 5; west gives
		// 11, 8.
		case EAST -> new double[] {16 - z, x};
		case SOUTH -> new double[] {16 - x, 16 - z};
		case WEST -> new double[] {z, 16 - x};
		default -> new double[] {x, z};
		};

		// Shape boxes are in block-local units of 0 to 1, so sixteenths are divided by 16 before
		// testing.
		return shape.toAabbs().stream().anyMatch(b -> b.contains(p[0] / 16.0, y / 16.0, p[1] / 16.0));
	}

	/** Breaking the synthesizer drops it and its tape: the song goes with the block. */
	@GameTest(template = "empty_3x3")
	public static void breakingDropsTheTape(GameTestHelper h) {
		SynthesizerBlockEntity synth = place(h);
		TapeContents contents = stored(h, "Dropped", 67);

		synth.tapeSlot().setStackInSlot(0, recorded(contents));

		// Passing true makes the level spawn the block's drops, which are counted below.
		h.getLevel().destroyBlock(h.absolutePos(POS), true);

		h.assertBlockNotPresent(SynthRegistry.SYNTHESIZER.get(), POS);

		// The block drops itself once; dropping the tape is a second stack, exactly once.
		int synths = GameTestSupport.countDrops(h, POS, SynthRegistry.SYNTHESIZER_ITEM.get());
		int tapes = GameTestSupport.countDrops(h, POS, SongRegistry.TAPE.get());

		h.assertTrue(synths == 1, "one synthesizer drops, got " + synths);
		h.assertTrue(tapes == 1, "the tape drops once, got " + tapes);

		ItemStack tape = GameTestSupport.itemsAround(h, POS).stream().map(ItemEntity::getItem)
				.filter(s -> s.is(SongRegistry.TAPE.get())).findFirst().orElseThrow();

		h.assertTrue(contents.equals(tape.get(SongRegistry.TAPE_CONTENTS.get())), "the song is still on it");
		h.succeed();
	}
}
