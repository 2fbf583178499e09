package de.pelderix.groovy.gametest;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.SaveSongPayload;
import de.pelderix.groovy.net.SongDataPayload;
import de.pelderix.groovy.net.SongMissingPayload;
import de.pelderix.groovy.net.SongNetwork;
import de.pelderix.groovy.net.SongSavedPayload;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.SongSaveReceiver;
import de.pelderix.groovy.song.TapeContents;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The song library from the server's side, and the tape as an item: saving a song onto a tape at
 * a block that asks for one, the limits around a save, the index and the file behind it, the
 * answer to somebody who asks for a song, and the tape-to-tape copy in a crafting grid.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class SongLibraryGameTests {
    private SongLibraryGameTests() {}

    /**
     * This is relative to the test structure. Every use goes through absolutePos, so the player,
     * the routing and the block agree wherever the test is placed.
     */
    private static final BlockPos AT = new BlockPos(1, 1, 1);

    /** Records what it is handed; the save goes to it instead of to a block in the level. */
    private static final class TestReceiver implements SongSaveReceiver {
        /**
         * True by default. Set it to false to make canSave refuse, which the save must answer with
         * not_now.
         */
        boolean allowed = true;
        final List<TapeContents> saved = new ArrayList<>();

        @Override
        public boolean canSave(ServerPlayer player) {
            return allowed;
        }

        @Override
        public void onSongSaved(ServerPlayer player, TapeContents tape) {
            saved.add(tape);
        }
    }

    private static ServerPlayer player(GameTestHelper h) {
        // A fresh random UUID makes every call a separate player, which the cooldown test relies
        // on. The name is fixed, and it is what the author checks expect.
        ServerPlayer player = FakePlayerFactory.get(h.getLevel(), new GameProfile(UUID.randomUUID(), "groovy_test"));
        // One block east of the block's centre. aSaveFromAfarIsRefused moves the player nine
        // blocks out to be too far.
        Vec3 at = Vec3.atCenterOf(h.absolutePos(AT)).add(1, 0, 0);
        player.moveTo(at.x, at.y, at.z, 0, 0);
        return player;
    }

    /** Routes the payload to the receiver; anything else is a block with nothing to save on. */
    private static SongNetwork.Receivers only(GameTestHelper h, SongSaveReceiver receiver) {
        BlockPos abs = h.absolutePos(AT);
        // Compared against the absolute position, because that is what the payload carries; every
        // other position gets null.
        return (level, pos) -> pos.equals(abs) ? receiver : null;
    }

    private static Song song() {
        // A random 20-hex-character suffix gives every song a different title and so a different
        // id. Without it, repeated saves would all be the same, already-stored song, and the cap
        // and cooldown tests would not count new songs.
        String title = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        Track keys = new Track(TrackKind.PITCH, "groovy:keys", 80,
                List.of(new Pattern(List.of(new Note(0, 4, 80, List.of(60))))), List.of(1));
        return new Song(title, "", 120, 4, 0, 1, List.of(keys));
    }

    private static SaveSongPayload payload(GameTestHelper h, Song song) {
        return new SaveSongPayload(h.absolutePos(AT), SongBinary.encode(song));
    }

    /**
     * These config values are global to the server, so they are read first and always written
     * back.
     */
    private static void withConfig(int maxPerPlayer, int cooldown, Runnable body) {
        int max = ServerConfig.SONGS_MAX_PER_PLAYER.get();
        int ticks = ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.get();
        try {
            ServerConfig.SONGS_MAX_PER_PLAYER.set(maxPerPlayer);
            ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.set(cooldown);
            body.run();
        } finally {
            // Put the old values back even when an assertion in the body throws.
            ServerConfig.SONGS_MAX_PER_PLAYER.set(max);
            ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.set(ticks);
        }
    }

    // ---- a valid save lands in the library and on a tape ----

    /**
     * The answer names the song, the receiver puts that id on the tape, and the author is the
     * server's word for who made it, not the client's.
     */
    @GameTest(template = "empty_3x3")
    public static void aSaveStoresTheSongAndWritesTheTape(GameTestHelper h) {
        ServerPlayer player = player(h);
        TestReceiver receiver = new TestReceiver();
        Song song = song();

        // The payload's position is absolute, and only() answers the receiver for exactly that
        // position.
        SongSavedPayload answer = SongNetwork.save(player, payload(h, song), only(h, receiver));
        h.assertTrue(answer.ok() && "groovy.save.saved".equals(answer.message()), "saved: " + answer);

        h.assertTrue(receiver.saved.size() == 1, "the receiver recorded one tape: " + receiver.saved);
        TapeContents tape = receiver.saved.getFirst();
        h.assertTrue(tape.id().hex().equals(answer.songId()), "the tape names the song the answer names");
        h.assertTrue(tape.author().equals("groovy_test") && tape.title().equals(song.title()), "the label: " + tape);

        // The library is looked up by the id on the tape, not by an id computed from the client's
        // song.
        Song stored = SongLibrary.of(h.getLevel().getServer()).get(tape.id()).orElse(null);
        h.assertTrue(stored != null, "the library has it");
        // The client's song named no author and the server set one; so the stored song hashes
        // to the id the tape names and not to the one the client computed.
        h.assertTrue(stored.author().equals("groovy_test"), "the server set the author to the player's name: "
                + stored.author());
        h.assertTrue(SongId.of(stored).equals(tape.id()), "the id is that of the song as stored");
        h.assertFalse(tape.id().equals(SongId.of(song)), "a different author makes a different song");
        h.succeed();
    }

    // ---- nothing sent for the song is believed ---------------------------------------------------

    /** Bytes that don't decode as a song are refused, and no tape is written. */
    @GameTest(template = "empty_3x3")
    public static void malformedBytesAreRefused(GameTestHelper h) {
        ServerPlayer player = player(h);
        TestReceiver receiver = new TestReceiver();

        // With the cooldown off, each save is judged by its bytes alone.
        withConfig(256, 0, () -> {
            byte[] good = SongBinary.encode(song());
            List<byte[]> bad = List.of(
                    new byte[0],
                    "GRV".getBytes(),
                    Arrays.copyOf(good, good.length - 1),
                    Arrays.copyOf(good, good.length + 1),
                    // "GRV" followed by a version byte of 9.
                    new byte[] {71, 82, 86, 9, 0, 0});
            for (byte[] bytes : bad) {
                SongSavedPayload answer = SongNetwork.save(
                        player, new SaveSongPayload(h.absolutePos(AT), bytes), only(h, receiver));
                h.assertTrue(!answer.ok() && "groovy.save.invalid".equals(answer.message()),
                        bytes.length + " bytes: " + answer);
            }
        });

        // Checked after withConfig, so the config is back in place whether or not this passes.
        h.assertTrue(receiver.saved.isEmpty(), "no tape was written");
        h.succeed();
    }

    // ---- the save cooldown is per player, config-sized --------------------------------------------

    /** The cooldown is per player; a second player saving at once is no slower for it. */
    @GameTest(template = "empty_3x3")
    public static void aSecondSaveWithinTheCooldownIsRefused(GameTestHelper h) {
        ServerPlayer player = player(h);
        TestReceiver receiver = new TestReceiver();

        // A roomy cap, so only the cooldown can refuse.
        withConfig(256, 20, () -> {
            h.assertTrue(SongNetwork.save(player, payload(h, song()), only(h, receiver)).ok(), "the first save goes through");

            SongSavedPayload second = SongNetwork.save(player, payload(h, song()), only(h, receiver));
            h.assertTrue(!second.ok() && "groovy.save.too_fast".equals(second.message()), "the second is too fast: " + second);

            // A different player is not held up by somebody else's cooldown.
            SongSavedPayload other = SongNetwork.save(player(h), payload(h, song()), only(h, receiver));
            h.assertTrue(other.ok(), "another player isn't held up: " + other);
        });

        // The first save and the other player's save; the refused one wrote nothing.
        h.assertTrue(receiver.saved.size() == 2, "two tapes: " + receiver.saved.size());
        h.succeed();
    }

    /** A player too far from the block can't save there. */
    @GameTest(template = "empty_3x3")
    public static void aSaveFromAfarIsRefused(GameTestHelper h) {
        ServerPlayer player = player(h);
        // Nine blocks east of the centre, against one block in player().
        Vec3 far = Vec3.atCenterOf(h.absolutePos(AT)).add(9, 0, 0);
        player.moveTo(far.x, far.y, far.z, 0, 0);
        TestReceiver receiver = new TestReceiver();

        SongSavedPayload answer = SongNetwork.save(player, payload(h, song()), only(h, receiver));
        h.assertTrue(!answer.ok() && "groovy.save.too_far".equals(answer.message()), "too far: " + answer);
        h.assertTrue(receiver.saved.isEmpty(), "no tape was written");
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void aSaveAtTheWrongBlockIsRefused(GameTestHelper h) {
        // Cooldown off, so only the block can be the reason.
        withConfig(256, 0, () -> {
            ServerPlayer player = player(h);
            // A real chest in the level. BLOCK_ENTITIES finds what is at the position, and a chest
            // is nothing to save on.
            h.setBlock(AT, Blocks.CHEST);

            SongSavedPayload chest = SongNetwork.save(player, payload(h, song()), SongNetwork.BLOCK_ENTITIES);
            h.assertTrue(!chest.ok() && "groovy.save.nothing_to_save_on".equals(chest.message()), "a chest takes no songs: " + chest);

            // And a receiver that declines writes nothing.
            TestReceiver busy = new TestReceiver();
            busy.allowed = false;
            SongSavedPayload refused = SongNetwork.save(player, payload(h, song()), only(h, busy));
            h.assertTrue(!refused.ok() && "groovy.save.not_now".equals(refused.message()), "canSave false: " + refused);
            h.assertTrue(busy.saved.isEmpty(), "no tape was written");
        });
        h.succeed();
    }

    // ---- a player has a song limit, and 0 set through the config is unlimited ---------------------

    /** The per-player cap refuses new songs only; a song already stored and the server's own songs pass. */
    @GameTest(template = "empty_3x3")
    public static void theCapRefusesNewSongsOnly(GameTestHelper h) {
        SongLibrary library = SongLibrary.of(h.getLevel().getServer());
        ServerPlayer player = player(h);
        TestReceiver receiver = new TestReceiver();

        // A cap of 2 with no cooldown, so several saves in one tick are judged by the cap alone.
        withConfig(2, 0, () -> {
            Song first = song();
            SongSavedPayload one = SongNetwork.save(player, payload(h, first), only(h, receiver));
            h.assertTrue(one.ok() && SongNetwork.save(player, payload(h, song()), only(h, receiver)).ok(), "two songs fit");
            h.assertTrue(library.isFull(player.getUUID()), "2 of 2: full");

            SongSavedPayload third = SongNetwork.save(player, payload(h, song()), only(h, receiver));
            h.assertTrue(!third.ok() && "groovy.save.library_full".equals(third.message()), "the third is refused: " + third);

            // Re-saving one that is already in the library writes a new tape; it adds nothing.
            SongSavedPayload again = SongNetwork.save(player, payload(h, first), only(h, receiver));
            h.assertTrue(again.ok() && again.songId().equals(one.songId()), "the first again: stored already, it doesn't count: " + again);
            h.assertTrue(library.songsOf(player.getUUID()).size() == 2, "still 2 songs: " + library.songsOf(player.getUUID()));

            h.assertTrue(!library.store(player, song()).ok(), "store() keeps the cap too");
            // With no player there is nobody to count against, so the cap does not apply.
            h.assertTrue(library.store(null, song()).ok(), "the server's own songs are uncapped");
        });

        // A cap of 0 means no cap.
        withConfig(0, 0, () -> h.assertTrue(SongNetwork.save(player, payload(h, song()), only(h, receiver)).ok(), "0 is no cap"));
        h.succeed();
    }

    // ---- the index and the files survive the memory cache getting cleared ------------------------

    /** Clearing the cache empties memory only; the song and the index are read back from disk. */
    @GameTest(template = "empty_3x3")
    public static void aSongSurvivesClearingTheCache(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        SongLibrary library = SongLibrary.of(server);
        ServerPlayer player = player(h);

        SongLibrary.StoreResult stored = library.store(player, song());
        h.assertTrue(stored.ok(), "stored: " + stored.error());
        SongId id = stored.id().get();
        // The layout is folder/<first two hex chars of the id>/<full hex>.grv. An id starting "ab"
        // lands in ab/ab….grv.
        Path file = SongLibrary.folder(server).resolve(id.hex().substring(0, 2)).resolve(id.hex() + ".grv");
        h.assertTrue(Files.isRegularFile(file), "the file is at " + file);

        // The file is checked before this point, so whatever is read back afterwards can only come
        // from disk.
        library.clearCache();

        h.assertTrue(library.get(id).equals(stored.song()), "the same song, read from disk");
        h.assertTrue(library.songsOf(player.getUUID()).equals(List.of(id)), "the index too: " + library.songsOf(player.getUUID()));
        h.succeed();
    }

    // ---- somebody asks, the server answers from the library --------------------------------------

    /** A request gets the song's bytes, an unknown song is missing, and past the per-tick limit the answer is busy. */
    @GameTest(template = "empty_3x3")
    public static void requestsAreAnsweredFromTheLibrary(GameTestHelper h) {
        SongLibrary library = SongLibrary.of(h.getLevel().getServer());
        ServerPlayer player = player(h);
        // Stored as a server song so that the cap config cannot refuse it.
        SongId id = library.store(null, song()).id().orElseThrow();

        CustomPacketPayload answer = SongNetwork.answer(player, id);
        h.assertTrue(answer instanceof SongDataPayload data && SongId.of(data.song()).equals(id), "the song's bytes: " + answer);

        // The id of a freshly made song that is never stored, so the library cannot have it.
        SongId unknown = SongId.of(SongBinary.encode(song()));
        h.assertTrue(SongNetwork.answer(player, unknown) instanceof SongMissingPayload m && !m.busy(), "an unknown song is missing");

        List<CustomPacketPayload> burst = new ArrayList<>();
        // With the two answers above, this makes 22 in the same tick. Only the last one is
        // checked, so the test holds whether or not a missing answer counts toward the limit.
        for (int i = 0; i < 20; i++) {
            burst.add(SongNetwork.answer(player, id));
        }
        h.assertTrue(burst.getLast() instanceof SongMissingPayload m && m.busy(), "past 20 in one tick: busy");
        h.succeed();
    }

    /**
     * A tape and a blank make a tape: the original keeps its label (its remainder is itself and
     * so survives), the blank is gone, and anything it is not asked to copy from does not match.
     */
    @GameTest(template = "empty_3x3")
    public static void aTapeAndABlankMakeTwoTapes(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        Song song = song();
        ItemStack tape = new ItemStack(SongRegistry.TAPE.get());
        tape.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(SongId.of(song), song));
        ItemStack blank = new ItemStack(SongRegistry.BLANK_TAPE.get());
        // Slot 1 is left empty, so the match does not need the tape and the blank side by side.
        CraftingInput grid = grid(tape, ItemStack.EMPTY, blank);

        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, grid, level);
        h.assertTrue(recipe.isPresent() && recipe.get().id().equals(Groovy.id("tape_copy")), "groovy:tape_copy matches: " + recipe);

        ItemStack copy = recipe.get().value().assemble(grid, level.registryAccess());
        // Same item and same components means the copy carries the same label and song id.
        h.assertTrue(ItemStack.isSameItemSameComponents(copy, tape) && copy.getCount() == 1, "the copy is the same tape: " + copy);

        NonNullList<ItemStack> remaining = recipe.get().value().getRemainingItems(grid);
        // Remainders line up with the input slots: index 0 is where the tape was, and index 2 is
        // the blank.
        h.assertTrue(ItemStack.isSameItemSameComponents(remaining.get(0), tape), "the original stays in its slot: " + remaining);
        h.assertTrue(remaining.get(2).isEmpty(), "the blank is used up");

        ItemStack unlabeled = new ItemStack(SongRegistry.TAPE.get());
        for (CraftingInput wrong : List.of(
                grid(tape),                                       //  one tape and nothing to write on
                grid(blank, blank),                               //  blanks make no tape
                grid(tape, blank, blank),                         //  two blanks and one tape
                grid(tape, tape.copy(), blank),                   //  two tapes and one blank
                grid(unlabeled, blank),                           //  an unlabeled tape has no song to copy
                grid(tape, new ItemStack(Items.PAPER)))) {        //  nothing else goes near the tape
            Optional<RecipeHolder<CraftingRecipe>> match = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, wrong, level);
            // Another recipe may match some of these grids; only tape_copy must not.
            h.assertTrue(match.isEmpty() || !match.get().id().equals(Groovy.id("tape_copy")),
                    "no copy from " + wrong.items());
        }
        h.succeed();
    }

    /**
     * The stacks fill the 3x3 grid from the first slot on, and the rest stays empty. More than
     * nine stacks would throw.
     */
    private static CraftingInput grid(ItemStack... stacks) {
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) {
            // Copied, so that nothing the recipe does to the grid can change a stack that later
            // grids reuse.
            items.set(i, stacks[i].copy());
        }
        return CraftingInput.of(3, 3, items);
    }
}
