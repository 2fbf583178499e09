package de.pelderix.groovy.client.song;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.DecodeResult;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.net.SongDataPayload;
import de.pelderix.groovy.net.SongMissingPayload;
import de.pelderix.groovy.net.SongRequestPayload;
import de.pelderix.groovy.net.SongSavedPayload;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Song exchange for the client. Songs are requested from the server by id,
 * verified and decoded on arrival, and cached. {@link #request} answers a
 * cache hit immediately and everything else once the server has replied.
 */
public final class ClientSongs {
  /** A song the server reported as gone, or that arrived broken, is not asked for again within this window. */
  static final long MISSING_MILLIS = 30_000;
  /** When the server answers by retrying, the client tries again a second later — far below {@link #MISSING_MILLIS}. */
  static final long RETRY_MILLIS = 1_000;
  /** When the server answers by neither data nor gone nor busy, the request is lost — try again after this window. */
  static final long IN_FLIGHT_MILLIS = 10_000;

  private ClientSongs() {}

  /**
   * Songs only enter through put, so every entry here has passed the id check and decoding in
   * onData, or was put directly.
   */
  private static final Map<SongId, Song> CACHE = new ConcurrentHashMap<>();
  /**
   * Several callers of one id share a single request; all their callbacks run when it arrives, and
   * none run if it goes missing.
   */
  private static final Map<SongId, List<Consumer<Song>>> WAITING = new ConcurrentHashMap<>();
  /**
   * The time each request was sent. A request older than IN_FLIGHT_MILLIS counts as lost.
   */
  private static final Map<SongId, Long> IN_FLIGHT = new ConcurrentHashMap<>();
  /**
   * Each value is the time a missing id may be asked for again, not the time it went missing.
   */
  private static final Map<SongId, Long> MISSING = new ConcurrentHashMap<>();
  private static final Map<SongId, Long> RETRY = new ConcurrentHashMap<>();
  private static final List<Consumer<SongSavedPayload>> SAVE_LISTENERS = new CopyOnWriteArrayList<>();

  /** How packets reach the server. A seam, so tests can swap the connection. */
  static Consumer<CustomPacketPayload> sender = payload -> PacketDistributor.sendToServer(payload);
  /** The clock, so tests can turn time. */
  static LongSupplier clock = System::currentTimeMillis;

  /** What's already here — no network involved. */
  public static Optional<Song> cached(SongId id) {
    return Optional.ofNullable(CACHE.get(id));
  }

  /**
   * Get a song. Cache hits answer immediately; otherwise {@code then} fires
   * once the song has arrived. A song currently known as missing is not
   * requested.
   */
  public static void request(SongId id, Consumer<Song> then) {
    var have = CACHE.get(id);
    if (have != null) {
      then.accept(have);
    } else if (isMissing(id)) {
      // not asked again while the missing window lasts
    } else {
      WAITING.computeIfAbsent(id, __ -> new CopyOnWriteArrayList<>()).add(then);
      send(id);
    }
  }

  /** Ask for a song without being called back — a prefetch. */
  public static void fetch(SongId id) {
    // A prefetch registers no waiter, and tick only walks WAITING, so a lost prefetch is not
    // resent until someone asks again.
    if (!CACHE.containsKey(id) && !isMissing(id)) {
      send(id);
    }
  }

  public static boolean isMissing(SongId id) {
    var until = MISSING.get(id);
    if (until == null) return false;
    if (clock.getAsLong() < until) return true;
    // Missing entries expire only when checked here.
    MISSING.remove(id); // the window ran out — try again
    return false;
  }

  /** Whether a request for this song has been sent and not yet answered. */
  public static boolean inFlight(SongId id) {
    return IN_FLIGHT.containsKey(id);
  }

  private static void send(SongId id) {
    var now = clock.getAsLong();
    var inFlight = IN_FLIGHT.get(id);
    // Sent at 0 and asked again at 9,999, nothing goes out. At 10,000 the old request counts as
    // lost and a new one is sent.
    if (inFlight != null && now - inFlight < IN_FLIGHT_MILLIS) return; // already asking
    var retry = RETRY.get(id);
    if (retry != null && now < retry) return; // asked recently enough
    // A retry that has come due is used up here, so tick falls back to in-flight timing for this
    // id.
    RETRY.remove(id);
    IN_FLIGHT.put(id, now);
    sender.accept(new SongRequestPayload(id));
  }

  /** Cache a decoded song and wake its waiters. */
  public static void put(SongId id, Song song) {
    // The cache is filled before the waiters run, so a waiter that calls request again is answered
    // from the cache.
    CACHE.put(id, song);
    IN_FLIGHT.remove(id);
    MISSING.remove(id);
    RETRY.remove(id);
    var waiting = WAITING.remove(id);
    if (waiting != null) {
      waiting.forEach(c -> c.accept(song));
    }
  }

  // == server answers ==

  public static void onData(SongDataPayload payload) {
    var id = payload.id();
    // Cleared first, so a rejected or broken answer also ends the request.
    IN_FLIGHT.remove(id);
    // The id is worked out again from the received bytes and must match the id that was asked for.
    if (!SongId.of(payload.song()).equals(id)) {
      // A faulty server answering foreign bytes under a desired id must not taint
      // the cache.
      Groovy.LOGGER.warn("The server sent song {} with bytes of another song; ignoring it", id);
      markMissing(id);
      return;
    }
    DecodeResult decoded = SongBinary.decode(payload.song());
    if (decoded instanceof DecodeResult.Success success) {
      put(id, success.song());
      return;
    }
    Groovy.LOGGER.warn("The server sent song {}, which doesn't decode: {}", id, decoded.error());
    markMissing(id);
  }

  public static void onMissing(SongMissingPayload payload) {
    var id = payload.id();
    IN_FLIGHT.remove(id);
    if (payload.busy()) {
      // The server is answering by retrying — but that answer must not, in turn, be
      // the big thirty-second wait: the song will be there in a second.
      RETRY.put(id, clock.getAsLong() + RETRY_MILLIS);
    } else {
      markMissing(id);
    }
  }

  private static void markMissing(SongId id) {
    MISSING.put(id, clock.getAsLong() + MISSING_MILLIS);
    RETRY.remove(id);
    // The dropped callbacks are never called, not even with an empty result.
    WAITING.remove(id); // no one gets a song with this
  }

  /** Press due {@link #RETRY retries} and resend lost requests — drive from the client tick. */
  public static void tick() {
    // Only ids someone is waiting for are resent. Prefetches are not resent from here.
    if (WAITING.isEmpty()) return;
    var now = clock.getAsLong();
    for (var id : WAITING.keySet()) {
      var retry = RETRY.get(id);
      var inFlight = IN_FLIGHT.get(id);
      // While a retry is set, its due time alone decides, even if no request is in flight.
      if (retry != null ? now >= retry : inFlight != null && now - inFlight >= IN_FLIGHT_MILLIS) {
        send(id);
      }
    }
  }

  // == saving ==

  public static void addSaveListener(Consumer<SongSavedPayload> listener) {
    SAVE_LISTENERS.add(listener);
  }

  public static void removeSaveListener(Consumer<SongSavedPayload> listener) {
    SAVE_LISTENERS.remove(listener);
  }

  public static void onSaved(SongSavedPayload payload) {
    if (payload.ok()) {
      // What we wrote to the server is known now: a waiting player may get the song.
      SongId.parse(payload.songId()).ifPresent(MISSING::remove);
    }
    SAVE_LISTENERS.forEach(l -> l.accept(payload));
  }

  /** Forget everything. */
  public static void clear() {
    // Save listeners are kept, so screens that registered them stay subscribed.
    CACHE.clear();
    WAITING.clear();
    IN_FLIGHT.clear();
    MISSING.clear();
    RETRY.clear();
  }
}
