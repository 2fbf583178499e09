package de.pelderix.groovy.client.broadcast;

import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.audio.BroadcastKey;
import de.pelderix.groovy.client.audio.BroadcastSource;
import de.pelderix.groovy.client.song.ClientSongs;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.net.StationStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Glue from received station state to the audio layer; called on the client thread. */
public final class ClientBroadcasts {

	private ClientBroadcasts() {}

	/** The last state heard per radio (and for the pocket radio) that is currently audible. */
	private static final Map<BroadcastKey, StationStatePayload> CURRENT = new HashMap<>();

	public static void onState(StationStatePayload p) {
		// All pocket states share one key; each radio is keyed by its position.
		BroadcastKey key = p.pocket() ? BroadcastKey.POCKET : BroadcastKey.radio(p.radio());
		BroadcastSource source = p.pocket() ? BroadcastSource.LISTENER : new BroadcastSource.At(Vec3.atCenterOf(p.radio()));

		// A pocket radio that stops playing also stops the live pocket audio
		if (p.pocket() && !p.playing()) {
			// This runs before the static check, so live pocket audio stops even when static
			// follows.
			BroadcastAudio.get().stop(BroadcastKey.LIVE_POCKET);
		}

		// Static carries no song: just remember the state and hiss
		if (p.hearsStatic()) {
			// Static states are remembered so that at() and pocket() still report them.
			CURRENT.put(key, p);
			BroadcastAudio.get().hiss(key, source);
			return;
		}

		// Stopped, paused or without a song: go quiet
		Optional<SongId> song = p.song();
		if (!p.playing() || p.paused() || song.isEmpty()) {
			CURRENT.remove(key);
			BroadcastAudio.get().stop(key);
			return;
		}

		// Stored before the request so the callback can tell whether this state is still current.
		CURRENT.put(key, p);
		SongId id = song.get();
		ClientSongs.request(id, s -> {
			// The fetch may complete later. If the key was replaced by an unequal state or
			// removed, nothing plays; an equal repeated state still plays.
			if (!p.equals(CURRENT.get(key))) {
				return; // a newer state arrived while the song was fetching
			}
			BroadcastAudio.get().play(key, id, s, p.startTick(), source, p.signal());
		});
	}

	/** What the radio at {@code pos} currently plays. */
	public static Optional<StationStatePayload> at(BlockPos pos) {
		// Only radio keys are looked up here; the pocket state is read through pocket().
		return Optional.ofNullable(CURRENT.get(BroadcastKey.radio(pos)));
	}

	/** What the pocket radio currently plays. */
	public static Optional<StationStatePayload> pocket() {
		return Optional.ofNullable(CURRENT.get(BroadcastKey.POCKET));
	}

	/** Forget all remembered states. */
	public static void clear() {
		CURRENT.clear();
	}
}
