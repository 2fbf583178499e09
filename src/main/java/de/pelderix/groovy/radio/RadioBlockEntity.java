package de.pelderix.groovy.radio;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.Timelines;
import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Timeline;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.station.StationIndex;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Die Radio-Logik: Frequenz, an/aus und der Empfang dort.
 *
 * <p>Ausgang ist der Komparator: der Lautstärkepegel des laufenden Tracks,
 * 0 bei Pause/Stille/Aus.</p>
 */
public class RadioBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Default frequency; loadAdditional falls back to the same one when the tag is missing.
     */
    private int frequency = Frequency.DEFAULT;
    private boolean on = true;

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(BroadcastRegistry.RADIO_ENTITY.get(), pos, state);
    }

    public int frequency() {
        return this.frequency;
    }

    public boolean on() {
        return this.on;
    }

    /** Zuletzt gemeldeter Komparator-Pegel. */
    public int output() {
        return this.output;
    }

    /** Setzt Frequenz und an/aus; gleicht den Block-Zustand "lit" an. */
    public void tune(int newFrequency, boolean newOn) {
        // Clamp before comparing, so an out-of-range request that clamps to the current value is a
        // no-op.
        newFrequency = Frequency.clamp(newFrequency);
        // Unchanged settings return early: no block update, no dirty mark, no client packet, no
        // comparator restart.
        if (newFrequency == this.frequency && newOn == this.on) {
            return;
        }
        this.frequency = newFrequency;
        this.on = newOn;
        // Order: the fields are set first, so syncLit, the client packet and the comparator all
        // see the new state. Switching off drops the output to 0 through kickComparator.
        syncLit();
        changed();
        kickComparator();
    }

    /** LIT-Zustand = an/aus – nur geändert, wenn er abweicht. */
    void syncLit() {
        // Only the server changes the block state; clients get it through the block update.
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        BlockState state = this.getBlockState();
        // hasProperty guards against a state without LIT. Flag 3 notifies neighbours and sends the
        // change to clients.
        if (state.hasProperty(RadioBlock.LIT) && state.getValue(RadioBlock.LIT) != this.on) {
            this.level.setBlock(this.worldPosition, state.setValue(RadioBlock.LIT, this.on), Block.UPDATE_ALL);
        }
    }

    public Vec3 center() {
        return Vec3.atCenterOf(this.worldPosition);
    }

    /** Der stärkste Sender auf der eingestellten Frequenz an dieser Position; leer, wenn aus. */
    public Optional<Reception.Heard<StationIndex.Candidate>> reception() {
        // A client level always gets an empty result, as does a radio that is off.
        if (!this.on || !(this.level instanceof ServerLevel level)) {
            return Optional.empty();
        }
        return StationIndex.of(level).strongest(level, this.frequency, this.center());
    }

    /** Statuszeile: was auf der Frequenz läuft, oder "aus". */
    public Component statusLine() {
        if (!this.on || !(this.level instanceof ServerLevel level)) {
            return Component.translatable("message.groovy.radio.off");
        }
        return NowPlaying.line(level, this.frequency, this.reception());
    }

    /**
     * Die <b>Lautstärke</b> des gerade laufenden Tracks, 0 bei Pause/Stille/Aus oder
     * ohne Empfang. Ein Live-Pegel des Senders geht vor.
     */
    public int loudness(long gameTime) {
        // Client side always reports 0.
        if (!(this.level instanceof ServerLevel level)) {
            return 0;
        }
        Optional<Reception.Heard<StationIndex.Candidate>> heard = this.reception();
        if (heard.isEmpty()) {
            return 0;
        }

        // 1) Live-Sender: Pegel der laufenden Session.
        OptionalInt live = LiveSessions.levelAt(level, heard.get().station().entry().pos(), gameTime);
        // A running live session wins over the station's recording.
        if (live.isPresent()) {
            return live.getAsInt();
        }

        // 2) Aufnahme: Lautstärke des gerade laufenden Tracks.
        return heard.flatMap(h -> h.station().entry().playing(gameTime))
                .filter(p -> !p.paused())
                .map(p -> {
                    Optional<Song> song = SongLibrary.of(level.getServer()).get(p.track().song());
                    // An unknown song id yields 0 instead of failing.
                    if (song.isEmpty()) {
                        return 0;
                    }
                    Timeline timeline = Timelines.of(p.track().song(), song.get());
                    // Loudness is sampled at the song position derived from gameTime and the
                    // track's startTick.
                    return timeline.loudnessAt(Timeline.songSeconds(gameTime, p.startTick(), 0f));
                })
                .orElse(0);
    }

    // ------------------------------------------------------------------
    // Komparator: liest auch durch einen leitenden Block hindurch
    // ------------------------------------------------------------------

    /** Abstand der Komparator-Ticks in Game-Ticks. */
    public static final int COMPARATOR_PERIOD = 2;

    /** Zuletzt gemeldeter Pegel. */
    private int output;

    /**
     * Plant einen Komparator-Tick, wenn das Radio an ist, ein Komparator liest und noch
     * keiner ansteht; sonst fällt der Ausgang auf 0.
     */
    public void kickComparator() {
        if (!(this.level instanceof ServerLevel level)) {
            return;
        }
        if (!this.on || !this.comparatorCanRead()) {
            this.setOutput(0);
            return;
        }
        Block block = this.getBlockState().getBlock();
        // Only one tick is queued at a time, so repeated calls never stack ticks; the first fires
        // after 1 game tick.
        if (!level.getBlockTicks().hasScheduledTick(this.worldPosition, block)) {
            level.scheduleTick(this.worldPosition, block, 1);
        }
    }

    /**
     * Liest den Pegel und plant den nächsten Tick nach {@link #COMPARATOR_PERIOD}.
     * Liest kein Komparator mehr, geht der Ausgang auf 0 und es wird kein Tick neu geplant.
     */
    void comparatorTick(ServerLevel level) {
        // Returning without rescheduling stops the tick loop; only kickComparator starts it again.
        if (!this.on || !this.comparatorCanRead()) {
            // Stumm: kein Tick neu anstoßen – die Uhr schaltet sich damit selbst ab.
            this.setOutput(0);
            return;
        }
        this.setOutput(this.loudness(level.getGameTime()));
        // At 20 game ticks per second, a period of 2 re-reads the level 10 times a second.
        level.scheduleTick(this.worldPosition, this.getBlockState().getBlock(), COMPARATOR_PERIOD);
    }

    /** Ob ein Komparator seitlich direkt oder durch einen leitenden Block hindurch von diesem Radio liest. */
    public boolean comparatorCanRead() {
        if (this.level == null) {
            return false;
        }
        // Only the four horizontal neighbours are checked, plus one block further through a
        // conductor.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos next = this.worldPosition.relative(d);
            // Unloaded positions are skipped rather than read.
            if (!this.level.isLoaded(next)) {
                continue;
            }
            BlockState state = this.level.getBlockState(next);
            if (readsFrom(state, d)) {
                return true;
            }
            // A redstone conductor between the radio and the comparator still lets it read, like a
            // comparator reading through a solid block.
            if (state.isRedstoneConductor(this.level, next)) {
                BlockPos far = next.relative(d);
                if (this.level.isLoaded(far) && readsFrom(this.level.getBlockState(far), d)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean readsFrom(BlockState state, Direction side) {
        // The comparator must face back toward the radio, so its FACING is the opposite of the
        // search direction.
        return state.getBlock() instanceof ComparatorBlock && state.getValue(ComparatorBlock.FACING) == side.getOpposite();
    }

    private void setOutput(int value) {
        // An equal value sends no neighbour update, so a steady level costs nothing per tick.
        if (value == this.output || this.level == null) {
            return;
        }
        this.output = value;
        // Tells neighbouring comparators to re-read the signal.
        this.level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registration happens on the server only. kickComparator restarts the clock after
        // loading; an already scheduled tick is not duplicated.
        if (this.level instanceof ServerLevel level) {
            RadioIndex.add(level, this);
            syncLit();
            kickComparator();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (this.level instanceof ServerLevel level) {
            // Leaves the index even when the block entity is only unloaded.
            RadioIndex.remove(level, this);
        }
    }

    // ------------------------------------------------------------------
    // Container-Provider
    // ------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.groovy.radio");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new RadioMenu(id, inventory, this.worldPosition, this);
    }

    // ------------------------------------------------------------------
    // Persistenz & Sync
    // ------------------------------------------------------------------

    /** Marks dirty + pushes a block entity data packet for rendering clients. */
    public void changed() {
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("frequency", this.frequency);
        tag.putBoolean("on", this.on);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing values fall back to 917, and stored values are clamped again on load.
        this.frequency = tag.contains("frequency") ? Frequency.clamp(tag.getInt("frequency")) : Frequency.DEFAULT;
        // A missing "on" key means on, matching the field default.
        this.on = !tag.contains("on") || tag.getBoolean("on");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only this entity's custom data, that is frequency and on.
        return this.saveCustomOnly(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
