package de.pelderix.groovy.station;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.logic.reception.Playlist;
import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.util.Codecs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The index of the stations in one level: answers, for a position or frequency, which
 * transmitters are there.
 *
 * <p>Lookups are answered from memory rather than from the world. The entries are kept current
 * through {@link #put} and {@link #remove}.
 */
public final class StationIndex extends SavedData {

    /**
     * The key under which the level's data storage keeps this index; under another name a level
     * starts with an empty index.
     */
    public static final String NAME = "groovy_stations";

    /**
     * One queued item, in the shape the station stores it: the slot it sits in, its song by id,
     * and its duration in ticks.
     */
    public record Track(int slot, SongId song, long ticks) {

        static final Codec<Track> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(Track::slot),
                TapeContents.ID_CODEC.fieldOf("song").forGetter(Track::song),
                Codec.LONG.fieldOf("ticks").forGetter(Track::ticks)
        ).apply(i, Track::new));
    }

    /**
     * A clock written without paused_at reads back with -1L.
     */
    static final Codec<Playlist.Clock> CLOCK_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("start_tick").forGetter(Playlist.Clock::startTick),
            Codec.LONG.optionalFieldOf("paused_at", Playlist.Clock.RUNNING).forGetter(Playlist.Clock::pausedAt)
    ).apply(i, Playlist.Clock::new));

    /** A station as the station stores it: its stable id, where it stands, its name. */
    public record Entry(long id, BlockPos pos, int frequency, String name, int segments,
                        boolean onAir, Playlist.Clock clock, List<Track> tracks,
                        Optional<UUID> owner) {

        /**
         * Compact constructor: {@code tracks} is kept as a private, immutable snapshot, and a
         * {@code null} owner is treated as absent.
         */
        public Entry {
            // Later changes to the caller's list do not reach the entry, so equality in put stays
            // a comparison of contents.
            tracks = List.copyOf(tracks);
            // The codec always supplies an Optional; only direct constructor calls can pass null
            // here.
            owner = owner == null ? Optional.empty() : owner;
        }

        /** Convenience for entries without an owner. */
        public Entry(long id, BlockPos pos, int frequency, String name, int segments,
                     boolean onAir, Playlist.Clock clock, List<Track> tracks) {
            this(id, pos, frequency, name, segments, onAir, clock, tracks, Optional.empty());
        }

        /**
         * Only id, pos, frequency and clock are required; the other fields fall back to their
         * defaults when absent.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("id").forGetter(Entry::id),
                BlockPos.CODEC.fieldOf("pos").forGetter(Entry::pos),
                Codec.INT.fieldOf("frequency").forGetter(Entry::frequency),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name),
                Codec.INT.optionalFieldOf("segments", 0).forGetter(Entry::segments),
                Codec.BOOL.optionalFieldOf("on_air", false).forGetter(Entry::onAir),
                CLOCK_CODEC.fieldOf("clock").forGetter(Entry::clock),
                Codecs.lenientList(Track.CODEC).optionalFieldOf("tracks", List.of())
                        .forGetter(Entry::tracks),
                UUIDUtil.CODEC.optionalFieldOf("owner").forGetter(Entry::owner)
        ).apply(i, Entry::new));

        /** The durations the schedule works on, in queue order. */
        public long[] durations() {
            // Index i here is index i in tracks, which position relies on to map the schedule's
            // index back to a Track.
            final var out = new long[tracks.size()];
            for (var i = 0; i < out.length; i++) {
                out[i] = tracks.get(i).ticks();
            }
            return out;
        }

        /** Where the schedule is right now; {@code empty} means silence. */
        public Optional<Playing> playing(long now) {
            return position(now, 0);
        }

        /** The same question asked 20 ticks early. */
        public Optional<Playing> announced(long now) {
            return position(now, Playlist.LEAD_TICKS);
        }

        /**
         * Off air or an empty queue is silence without consulting the schedule.
         */
        private Optional<Playing> position(long now, int lead) {
            if (!onAir || tracks.isEmpty()) {
                return Optional.empty();
            }
            // p.index() refers to durations(), so it is a valid index into tracks.
            return Playlist.at(durations(), clock, now,
                            Playlist.GAP_TICKS, lead)
                    .map(p -> new Playing(tracks.get(p.index()), p.songStartTick(),
                            p.nextChangeTick(), clock.paused()));
        }

        public Vec3 center() {
            return Vec3.atCenterOf(pos);
        }
    }

    /** What the schedule holds at one instant. */
    public record Playing(Track track, long startTick, long nextChangeTick, boolean paused) {}

    /** A station seen from a candidate listener's perspective. */
    public record Candidate(Entry entry, String dimension, double range)
            implements Reception.Transmitter {

        @Override
        public long id() {
            return entry.id();
        }

        @Override
        public int frequency() {
            return entry.frequency();
        }

        @Override
        public double x() {
            // Block centre, matching Entry.center(): a station at x = 10 reports 10.5.
            return entry.pos().getX() + 0.5;
        }

        @Override
        public double y() {
            return entry.pos().getY() + 0.5;
        }

        @Override
        public double z() {
            return entry.pos().getZ() + 0.5;
        }
    }

    /**
     * Every entry in byPos sits exactly once in the byFrequency list for its frequency; a list may
     * stay behind empty after an entry moves to another frequency.
     */
    private final Map<BlockPos, Entry> byPos = new HashMap<>();
    private final Map<Integer, List<Entry>> byFrequency = new HashMap<>();
    /**
     * Ids start at 1, so 0 is never handed out.
     */
    private long nextId = 1L;

    private StationIndex() {}

    private static StationIndex load(CompoundTag tag, HolderLookup.Provider registries) {
        final var index = new StationIndex();
        // A missing next_id reads as 0 and is raised to 1.
        index.nextId = Math.max(1L, tag.getLong("next_id"));
        // One broken entry must not take every station with it: entries are recoverable by
        // placing the block again, a file that never loads is not.
        Codecs.lenientList(Entry.CODEC)
                .parse(NbtOps.INSTANCE, tag.get("stations"))
                .resultOrPartial(e -> Groovy.LOGGER.warn(
                        "Station index: could not read the stations: {}", e))
                .ifPresent(list -> list.forEach(index::putQuietly));
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong("next_id", nextId);
        final var entries = new ArrayList<>(byPos.values());
        entries.sort(Comparator.comparingLong(Entry::id)); // the file does not depend on HashMap order
        Codecs.lenientList(Entry.CODEC)
                .encodeStart(NbtOps.INSTANCE, entries)
                .result()
                .ifPresent(t -> tag.put("stations", t));
        return tag;
    }

    private static final SavedData.Factory<StationIndex> FACTORY =
            new SavedData.Factory<>(StationIndex::new, StationIndex::load);

    /** The index stored with the given level. */
    public static StationIndex of(ServerLevel level) {
        // The first call for a level creates an empty index there.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** The next unused station id, writing back that the old one has been handed out. */
    public long newId() {
        // Marked dirty so the advanced counter is saved; otherwise a restart would hand out the
        // same id again.
        setDirty();
        return nextId++;
    }

    /** {@code true} when another block already carries this id. */
    public boolean idTakenElsewhere(long id, BlockPos pos) {
        // A linear scan over every station in the level.
        for (Entry e : byPos.values()) {
            if (e.id() == id && !e.pos().equals(pos)) return true;
        }
        return false;
    }

    /** Adds or replaces the entry at {@code entry.pos()}. */
    public void put(Entry entry) {
        // Records compare field by field, tracks by content, so an identical entry leaves the file
        // untouched.
        if (entry.equals(byPos.get(entry.pos()))) return; // nothing changed: not dirty
        putQuietly(entry);
        setDirty();
    }

    private void putQuietly(Entry entry) {
        // Stored under an immutable copy: a mutable key changed later would be lost in the
        // HashMap.
        final Entry old = byPos.put(entry.pos().immutable(), entry);
        if (old != null) {
            // An old frequency with no list removes from a throwaway list; an emptied list is left
            // in place.
            byFrequency.getOrDefault(old.frequency(), new ArrayList<>()).remove(old);
        }
        byFrequency.computeIfAbsent(entry.frequency(), f -> new ArrayList<>()).add(entry);
    }

    public void remove(BlockPos pos) {
        // Nothing at pos: nothing changes and nothing is marked dirty.
        final Entry old = byPos.remove(pos);
        if (old == null) return;
        final List<Entry> list = byFrequency.get(old.frequency());
        if (list != null) {
            list.remove(old);
            if (list.isEmpty()) byFrequency.remove(old.frequency());
        }
        setDirty();
    }

    public Optional<Entry> get(BlockPos pos) {
        return Optional.ofNullable(byPos.get(pos));
    }

    public List<Entry> onFrequency(int frequency) {
        // A copy, so callers may call remove while iterating, as clearFrequency does.
        return List.copyOf(byFrequency.getOrDefault(frequency, List.of()));
    }

    public int size() {
        return byPos.size();
    }

    /**
     * Who a listener at {@code at} hears on this frequency.
     *
     * <p>Stale entries are purged as they are found: a loaded position without a station block
     * no longer transmits.
     */
    public Optional<Reception.Heard<Candidate>> strongest(ServerLevel level, int frequency,
                                                          Vec3 at) {
        final var entries = byFrequency.get(frequency);
        // The list may exist but be empty after putQuietly moved its last entry away.
        if (entries == null || entries.isEmpty()) return Optional.empty();
        final String dimension = level.dimension().location().toString();
        final boolean unloadedToo = BroadcastSettings.broadcastWhenUnloaded();
        final List<Candidate> candidates = new ArrayList<>(entries.size());
        // Purged only after the loop: remove edits the very list being iterated.
        final List<BlockPos> stale = new ArrayList<>();
        for (final Entry e : entries) {
            // Off-air entries are skipped before the block check, so they are never purged here.
            if (!e.onAir()) continue;
            // Only a loaded position can be checked for its block entity; unloaded entries are
            // never purged.
            if (level.isLoaded(e.pos())) {
                if (!(level.getBlockEntity(e.pos()) instanceof StationBlockEntity)) {
                    stale.add(e.pos());
                    continue;
                }
            } else if (!unloadedToo) {
                // Unloaded stations only count when the setting allows it.
                continue;
            }
            candidates.add(new Candidate(e, dimension, BroadcastSettings.range(e.segments())));
        }
        stale.forEach(this::remove);
        return Reception.strongest(candidates,
                new Reception.Listener(dimension, at.x, at.y, at.z, frequency));
    }

    /** Stations whose centre lies within {@code radius} blocks of {@code at}, nearest first. */
    public List<Entry> within(BlockPos at, double radius) {
        final Vec3 c = Vec3.atCenterOf(at);
        final double r2 = radius * radius;
        final List<Entry> out = new ArrayList<>();
        for (Entry e : byPos.values()) {
            // Squared distances spare the square root; comparing against radius squared gives the
            // same result.
            if (e.center().distanceToSqr(c) <= r2) out.add(e);
        }
        // Equal distances are ordered by id, so the result does not depend on HashMap order.
        out.sort(Comparator.comparingDouble((Entry e) -> e.center().distanceToSqr(c))
                .thenComparingLong(Entry::id));
        return out;
    }

    /** How many stations in this level carry {@code owner}'s UUID — see {@code StationLimit}. */
    public int countOwnedBy(UUID owner) {
        int n = 0;
        for (Entry e : byPos.values()) {
            // Entries without an owner never count.
            if (e.owner().filter(owner::equals).isPresent()) n++;
        }
        return n;
    }

    /** Every station, in any level, that {@code owner} has claimed. */
    public static int ownedBy(MinecraftServer server, java.util.UUID owner) {
        int n = 0;
        // Obtains the index of every level, creating an empty one where none was stored.
        for (ServerLevel level : server.getAllLevels()) {
            n += StationIndex.of(level).countOwnedBy(owner);
        }
        return n;
    }

    /** Removes every entry on {@code frequency}. */
    public void clearFrequency(int frequency) {
        // Each removal marks the index dirty; an empty frequency does nothing.
        for (Entry e : onFrequency(frequency)) {
            remove(e.pos());
        }
    }
}
