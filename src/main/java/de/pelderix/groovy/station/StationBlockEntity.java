package de.pelderix.groovy.station;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.Timelines;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.reception.Playlist;
import de.pelderix.groovy.logic.song.SongText;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.StationIndex.Entry;
import de.pelderix.groovy.station.StationIndex.Playing;
import de.pelderix.groovy.station.StationIndex.Track;
import de.pelderix.groovy.util.Codecs;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * <b>A station owns its actual state</b>: the tapes it is loaded with, the frequency it transmits on and whether it does so at all.
 * <p>
 * Its index entry in the world table is a derived value. This BlockEntity keeps it in sync when something changes by {@link #publish}.
 * </p>
 */
public class StationBlockEntity extends BlockEntity implements MenuProvider {

    public static final int SLOTS = 6;

    /** Longest station and owner name kept. */
    public static final int MAX_NAME = 16;

    /**
     * One tape per slot, and only recorded tapes; every change rebuilds the playlist.
     */
    private final ItemStackHandler tapes = new ItemStackHandler(SLOTS) {
        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            return isTape(stack);
        }

        @Override
        public int getSlotLimit(final int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(final int slot) {
            tapesChanged();
        }
    };

    /**
     * Zero or less means no id assigned yet; join assigns one, and publish does nothing until
     * then.
     */
    private long stationId;

    private @Nullable UUID owner;
    private String ownerName = "";
    /**
     * 917 is also the default used when a save has no frequency.
     */
    private int frequency = Frequency.DEFAULT;
    private String name = "";
    private RedstoneMode mode = RedstoneMode.IGNORE;

    /*
     * Stored state rather than events: the power is read again on join once all neighbours are loaded.
     */
    private boolean enabled = true;
    /**
     * Kept from the save until join can read the neighbours again.
     */
    private boolean powered;

    /** Whether automation may access the station; changing it invalidates capabilities. Off by default. */
    private boolean automation;

    /**
     * Null until the server joins the station to the index or a save supplies one.
     */
    private @Nullable Playlist.Clock clock;
    private List<Track> tracks = List.of();
    private int segments;
    private int performers;
    /**
     * The live state last announced through StationLive, so the event fires only on a change.
     */
    private boolean toldLive;

    public StationBlockEntity(final BlockPos pos, final BlockState state) {
        super(BroadcastRegistry.STATION_ENTITY.get(), pos, state);
    }

    /** Only a tape item that carries recorded contents fits. */
    public static boolean isTape(final ItemStack stack) {
        return stack.is(SongRegistry.TAPE.get()) && stack.has(SongRegistry.TAPE_CONTENTS.get());
    }

    /** Whether the player may change this station: operators and the owner, never fake players. */
    public boolean canChange(final Player player) {
        // Permission level 2 is the usual operator level.
        if (player == null || player instanceof FakePlayer)
            return false;
        if (player.hasPermissions(2))
            return true;
        return owner != null && owner.equals(player.getUUID());
    }

    /** The first real player to claim an unowned station becomes its owner. */
    public void claim(final Player player) {
        if (owner != null || player == null || player instanceof FakePlayer)
            return;
        setOwner(player.getUUID(), player.getGameProfile().getName());
    }

    /** Transfers or removes the owner, and republishes so the index carries who is behind the name. */
    public void setOwner(final @Nullable UUID uuid, final String name) {
        this.owner = uuid;
        // A null name is stored as empty; others are cleaned and capped at MAX_NAME.
        this.ownerName = name == null ? "" : SongText.clean(name, MAX_NAME);
        changed();
        publish();
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public ItemStackHandler tapes() {
        return tapes;
    }

    public long stationId() {
        return stationId;
    }

    public int frequency() {
        return frequency;
    }

    public String name() {
        return name;
    }

    public RedstoneMode mode() {
        return mode;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean powered() {
        return powered;
    }

    public boolean automation() {
        return automation;
    }

    public int segments() {
        return segments;
    }

    public List<Track> tracks() {
        return tracks;
    }

    public @Nullable Playlist.Clock clock() {
        return clock;
    }

    /** Whether the switch is on and the redstone mode allows it. */
    public boolean broadcasting() {
        return enabled && mode.allows(powered);
    }

    /** Whether the station is broadcasting and has at least one playable track. */
    public boolean onAir() {
        return broadcasting() && !tracks.isEmpty();
    }

    /** Whether a performer is on the air right now. */
    public boolean live() {
        return performers > 0 && broadcasting();
    }

    public int performers() {
        return performers;
    }

    /**
     * Sets the number of live performers; the playlist clock pauses while any are present.
     */
    public void setPerformers(final int count) {
        // Negative counts become 0. An unchanged count does not republish.
        final int clamped = Math.max(0, count);
        if (clamped == performers)
            return;
        performers = clamped;
        settingsChanged();
    }

    /** Whether the playlist clock runs: broadcasting and nobody performing live. */
    private boolean playlistRuns() {
        return broadcasting() && performers == 0;
    }

    /**
     * Validates and stores a complete set of settings and republishes once.
     */
    public boolean apply(final int newFrequency, final String newName, final RedstoneMode newMode, final boolean newEnabled, final boolean newAutomation) {
        // An invalid frequency or a null mode refuses the whole set, and nothing changes.
        if (!Frequency.valid(newFrequency) || newMode == null)
            return false;
        this.frequency = newFrequency;
        this.name = SongText.clean(newName, MAX_NAME);
        this.mode = newMode;
        this.enabled = newEnabled;
        // Capabilities are invalidated only when automation actually flips.
        if (automation != newAutomation) {
            this.automation = newAutomation;
            invalidateCapabilities();
        }
        settingsChanged();
        return true;
    }

    public void setFrequency(final int frequency) {
        // The frequency is clamped first, so this call is never refused for its frequency.
        apply(Frequency.clamp(frequency), name, mode, enabled, automation);
    }

    public void setMode(final RedstoneMode mode) {
        apply(frequency, name, mode, enabled, automation); // Null is refused over there.
    }

    public void setEnabled(final boolean enabled) {
        apply(frequency, name, mode, enabled, automation);
    }

    /** The station's name, or its formatted frequency when unnamed. */
    public Component displayName() {
        return name.isEmpty() ? Component.literal(Frequency.format(frequency)) : Component.literal(name);
    }

    /** Republishes only when the power state changed. */
    void updatePower(final boolean powered) {
        // Equal power skips the clock update, save and republish.
        if (powered == this.powered)
            return;
        this.powered = powered;
        settingsChanged();
    }

    /** Counts the mast blocks stacked directly above the station, up to 64. */
    void refreshMast() {
        if (level == null)
            return;
        int count = 0;
        final BlockPos.MutableBlockPos at = worldPosition.mutable();
        // move() shifts the position before it is read, so the first block checked is the one
        // above the station.
        while (count < 64 && level.getBlockState(at.move(0, 1, 0)).is(BroadcastRegistry.ANTENNA_MAST.get()))
            count++;
        if (count == segments)
            return;
        segments = count;
        setChanged();
        publish();
    }

    /**
     * Joins the station index on the server. A station whose id is already taken at another position gets a new one.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof final ServerLevel server)
            join(server);
    }

    void join(final ServerLevel server) {
        final StationIndex index = StationIndex.of(server);
        // Also replaces an id that the index holds for another position, so two stations never
        // share one.
        if (stationId <= 0 || index.idTakenElsewhere(stationId, worldPosition)) {
            stationId = index.newId();
            setChanged();
        }

        // A clock restored from the save is kept, so the playlist continues where it stopped.
        if (clock == null)
            clock = startClock(server.getGameTime());

        // Only read the power once all neighbours are loaded.
        if (neighborsLoaded(server))
            powered = server.hasNeighborSignal(worldPosition);
        // Power is settled before the clock is matched to it. refreshMast publishes only if the
        // mast height changed, so publish follows anyway.
        applyClock();
        refreshMast();
        publish();
    }

    private boolean neighborsLoaded(final ServerLevel server) {
        for (final Direction direction : Direction.values())
            if (!server.isLoaded(worldPosition.relative(direction)))
                return false;
        return true;
    }

    // #region Publishing

    /** A setting changed: update the clock, save, and carry it into the world table and the clients. */
    private void settingsChanged() {
        applyClock();
        changed();
        publish();
    }

    /**
     * A tape left or arrived in the station: the playlist is rebuilt.
     */
    private void tapesChanged() {
        // Only the server rebuilds the playlist; clients get the tapes through the sync tag.
        if (level instanceof final ServerLevel server) {
            tracks = buildTracks(server);
            clock = startClock(server.getGameTime()); // The playlist restarts from its beginning.
        }
        changed();
        publish();
    }

    /** A fresh clock, paused right away unless the playlist runs. */
    private Playlist.Clock startClock(final long now) {
        final Playlist.Clock fresh = Playlist.Clock.startingAt(now);
        // A clock that starts paused at now begins at the first track once it runs.
        return playlistRuns() ? fresh : fresh.pause(now);
    }

    /** Pauses or resumes the clock to match whether the playlist runs. */
    private void applyClock() {
        if (clock == null || level == null)
            return;
        final long now = level.getGameTime();
        clock = clock.runningIf(playlistRuns(), now);
    }

    /** Builds the playlist from the loaded tapes; tapes whose song this server does not know are skipped. */
    private List<Track> buildTracks(final ServerLevel server) {
        final List<Track> out = new ArrayList<>();
        final SongLibrary library = SongLibrary.of(server.getServer());
        for (int slot = 0; slot < SLOTS; slot++) {
            final TapeContents tape = tapes.getStackInSlot(slot).get(SongRegistry.TAPE_CONTENTS.get());
            if (tape == null)
                continue;
            final int s = slot;
            // Unknown songs leave no track, so track slots can have gaps; each track keeps its
            // real slot number.
            library.get(tape.id()).ifPresent(song -> out.add(new Track(s, tape.id(), Playlist.durationTicks(Timelines.of(tape.id(), song).durationSeconds()))));
        }
        return List.copyOf(out);
    }

    public Entry entry() {
        // Before the clock exists, the entry uses one started at tick 0.
        final Playlist.Clock c = clock != null ? clock : Playlist.Clock.startingAt(0);
        // On the air when broadcasting tapes or when a performer is live.
        return new Entry(stationId, worldPosition.immutable(), frequency, name, segments, onAir() || live(), c, tracks, Optional.ofNullable(owner));
    }

    /** Writes this station into the world table, updates the lit state and schedules its next change. */
    public void publish() {
        // Nothing is published on the client, before an id is assigned, or after removal.
        if (!(level instanceof final ServerLevel server) || stationId <= 0 || isRemoved())
            return;
        showOnAir(server);
        StationIndex.of(server).put(entry());
        // Let neighbouring comparators read the new output.
        server.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        scheduleNextChange(server);
        // Fire only when the live state actually changes.
        final boolean live = live();
        if (live != toldLive) {
            toldLive = live;
            StationLive.fire(server, worldPosition, live);
        }
    }

    /** Reflects the on-air state onto the block's LIT property, only when it differs. */
    private void showOnAir(final ServerLevel server) {
        final BlockState state = server.getBlockState(worldPosition);
        if (!state.hasProperty(StationBlock.LIT) || state.getValue(StationBlock.LIT) == onAir())
            return;
        // Flag 2 sends the new state to clients without updating neighbours.
        server.setBlock(worldPosition, state.setValue(StationBlock.LIT, onAir()), Block.UPDATE_CLIENTS);
    }

    /**
     * Replaces any pending block tick with one at the playlist's next change, so comparators update without a block update.
     */
    private void scheduleNextChange(final ServerLevel server) {
        // Clearing the one-block box drops any earlier tick here, so only one scheduled tick is
        // ever pending.
        server.getBlockTicks().clearArea(new BoundingBox(worldPosition));

        final long now = server.getGameTime();
        entry().playing(now).ifPresent(playing -> {
            // Long.MAX_VALUE means nothing changes again, so no tick is scheduled.
            if (playing.nextChangeTick() == Long.MAX_VALUE)
                return;
            // A change at tick 1200 seen at 1000 waits 200 ticks. An overdue change waits 1, and
            // huge delays are capped to fit in an int.
            final long delay = Math.max(1, Math.min(Integer.MAX_VALUE, playing.nextChangeTick() - now));
            server.scheduleTick(worldPosition, getBlockState().getBlock(), (int) delay);
        });
    }

    /** The scheduled change is due: the signal is updated and the next change is scheduled. */
    /*package*/ void onScheduledTick(final ServerLevel server) {
        server.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        scheduleNextChange(server);
    }

    /** Programme slot as a signal: off is 0, the tape in slot 0 is 1 and slot 5 is 6. */
    public int comparatorOutput() {
        // The tape in slot 2 gives signal 3; nothing playing gives 0.
        return level == null ? 0 : entry().playing(level.getGameTime()).map(playing -> playing.track().slot() + 1).orElse(0);
    }

    // #endregion

    // #region What it plays now

    /**
     * The track this station broadcasts right now, computed from its clock.
     */
    public Optional<Playing> playing() {
        return level == null ? Optional.empty() : entry().playing(level.getGameTime());
    }

    // #endregion

    // #region Container and sync

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.groovy.broadcast_station");
    }

    @Override
    public AbstractContainerMenu createMenu(final int id, final Inventory inventory, final Player player) {
        return new StationMenu(id, inventory, this);
    }

    /** Stored and sent to everyone who can see this station. */
    public void changed() {
        setChanged();

        // Only the server sends the block update; on a client this just marks the entity changed.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    /**
     * Drops all loaded tapes into the world.
     */
    void spill() {
        if (level == null || level.isClientSide())
            return;
        for (int slot = 0; slot < SLOTS; slot++) {
            final ItemStack stack = tapes.getStackInSlot(slot);
            if (stack.isEmpty())
                continue;
            // Each slot is emptied before its drop, so the stack cannot be dropped twice. Every
            // cleared slot rebuilds and republishes the playlist.
            tapes.setStackInSlot(slot, ItemStack.EMPTY);
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("tapes", tapes.serializeNBT(registries));
        saveSettings(tag);
        tag.putLong("station_id", stationId);
        // Without a clock no ticks are saved; on load the clock stays null and join starts a fresh
        // one.
        if (clock != null) {
            tag.putLong("start_tick", clock.startTick());
            tag.putLong("paused_at", clock.pausedAt());
        }
        // Tracks that fail to encode leave the key out.
        Codecs.lenientList(Track.CODEC).encodeStart(NbtOps.INSTANCE, tracks).result().ifPresent(t -> tag.put("tracks", t));
    }

    private void saveSettings(final CompoundTag tag) {
        if (owner != null)
            tag.putUUID("owner", owner);
        tag.putString("owner_name", ownerName);
        tag.putInt("frequency", frequency);
        tag.putString("name", name);
        tag.putString("redstone", mode.id());
        tag.putBoolean("enabled", enabled);
        tag.putBoolean("powered", powered);
        tag.putBoolean("automation", automation);
        tag.putInt("segments", segments);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("tapes"))
            tapes.deserializeNBT(registries, tag.getCompound("tapes"));
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        ownerName = tag.getString("owner_name");
        // A missing frequency gives 917, and stored values are clamped into range.
        frequency = tag.contains("frequency") ? Frequency.clamp(tag.getInt("frequency")) : Frequency.DEFAULT;
        name = SongText.clean(tag.getString("name"), MAX_NAME);
        mode = RedstoneMode.byId(tag.getString("redstone"));
        // A save without the key counts as enabled.
        enabled = !tag.contains("enabled") || tag.getBoolean("enabled");
        powered = tag.getBoolean("powered");
        final boolean wasOpen = automation;
        automation = tag.getBoolean("automation");
        // The level is still null while a save is read during chunk load, so nothing is
        // invalidated then.
        if (wasOpen != automation && level != null) // Only once placed in a level.
            invalidateCapabilities();
        segments = tag.getInt("segments");
        if (tag.contains("station_id"))
            stationId = tag.getLong("station_id");
        // Only the sync tag writes performers, so this reads it on clients and skips it on a save.
        if (tag.contains("performers"))
            performers = Math.max(0, tag.getInt("performers"));
        if (tag.contains("start_tick"))
            clock = new Playlist.Clock(tag.getLong("start_tick"), tag.contains("paused_at") ? tag.getLong("paused_at") : Playlist.Clock.RUNNING);
        if (tag.contains("tracks"))
            tracks = Codecs.lenientList(Track.CODEC).parse(NbtOps.INSTANCE, tag.get("tracks")).resultOrPartial(e -> Groovy.LOGGER.warn("Station at {}: unreadable playlist: {}", worldPosition, e)).map(List::copyOf).orElse(List.of());
    }

    /** Sync tag for clients: tapes, settings and the performer count. */
    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // The station id, clock and tracks are left out of the sync tag; clients get only the
        // tapes, settings and performer count.
        final CompoundTag tag = new CompoundTag();
        tag.put("tapes", tapes.serializeNBT(registries));
        saveSettings(tag);
        tag.putInt("performers", performers);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // #endregion
}
