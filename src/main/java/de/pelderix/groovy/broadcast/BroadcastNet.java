package de.pelderix.groovy.broadcast;

import de.pelderix.groovy.advancement.GroovyTriggers;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.net.StationSettingsPayload;
import de.pelderix.groovy.net.StationStatePayload;
import de.pelderix.groovy.net.TunePocketRadioPayload;
import de.pelderix.groovy.net.TuneRadioPayload;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Station + radio networking: client sync out, settings / tune requests in. */
public final class BroadcastNet {

    /** Container-reach margin in blocks. */
    private static final double REACH_BUFFER = 4.0;

    /** Set from the client side; a no-op until then. */
    private static volatile Consumer<StationStatePayload> clientHandler = p -> {};

    private BroadcastNet() {
    }

    /**
     * volatile so a handler installed during client setup is seen by the thread that later runs
     * payload handlers.
     */
    public static void setClientHandler(Consumer<StationStatePayload> handler) {
        clientHandler = handler;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "2". NeoForge refuses a connection where the two sides register these
        // payloads under different version strings, so change it whenever a payload codec changes.
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToClient(StationStatePayload.TYPE,
                StationStatePayload.STREAM_CODEC,
                (p, ctx) -> clientHandler.accept(p));
        registrar.playToServer(StationSettingsPayload.TYPE,
                StationSettingsPayload.STREAM_CODEC,
                BroadcastNet::onStationSettings);
        registrar.playToServer(TuneRadioPayload.TYPE,
                TuneRadioPayload.STREAM_CODEC,
                BroadcastNet::onTuneRadio);
        registrar.playToServer(TunePocketRadioPayload.TYPE,
                TunePocketRadioPayload.STREAM_CODEC,
                BroadcastNet::onTunePocketRadio);
    }

    /**
     * Server-bound payloads act only for a ServerPlayer; anything else is dropped.
     */
    private static void onStationSettings(StationSettingsPayload p,
            IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            applyStationSettings(player, p);
        }
    }

    private static void onTuneRadio(TuneRadioPayload p, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            tuneRadio(player, p);
        }
    }

    /** Apply a settings payload if the player is allowed to; true when it stuck. */
    public static boolean applyStationSettings(ServerPlayer player,
            StationSettingsPayload p) {
        // Fake players may not change station settings.
        if (player instanceof FakePlayer
                || !player.level().isLoaded(p.pos())
                || !player.canInteractWithBlock(p.pos(), REACH_BUFFER)) {
            return false;
        }
        // Only reached once the position is loaded and within block reach plus REACH_BUFFER, so a
        // request for a far-off block never gets this far.
        if (!(player.level().getBlockEntity(p.pos()) instanceof StationBlockEntity station)
                || !station.canChange(player)) {
            return false;
        }
        // The ordinal comes from the client. It must lie in 0 to values().length - 1 before
        // byOrdinal sees it, otherwise the request is refused.
        if (p.redstone() < 0 || p.redstone() >= RedstoneMode.values().length) {
            return false;
        }
        // Whatever apply reports is passed through as the result.
        return station.apply(p.frequency(), p.name(),
                RedstoneMode.byOrdinal(p.redstone()), p.enabled(), p.automation());
    }

    /** Tune a radio if the player is in reach; true when the request was handled. */
    public static boolean tuneRadio(ServerPlayer player, TuneRadioPayload p) {
        // Unlike station settings, this path has no FakePlayer check, so fake players may tune
        // radios.
        if (!player.level().isLoaded(p.pos())
                || !player.canInteractWithBlock(p.pos(), REACH_BUFFER)) {
            return false;
        }
        if (!(player.level().getBlockEntity(p.pos()) instanceof RadioBlockEntity radio)) {
            return false;
        }
        // The packet is the trust boundary: validate, never trust the client.
        if (!Frequency.valid(p.frequency())) {
            return false;
        }
        // Compared before tune() so it sees the old state. A repeated identical request still
        // tunes but sends no status message.
        boolean changed = p.frequency() != radio.frequency() || p.on() != radio.on();
        radio.tune(p.frequency(), p.on());
        if (changed) {
            // Feedback to the tuner only.
            player.displayClientMessage(radio.statusLine(), true);
        }
        // Fires only when a broadcast is actually received.
        if (p.on() && radio.reception().isPresent()) {
            GroovyTriggers.fire(GroovyTriggers.TUNED_RADIO, player);
        }
        return true;
    }

    private static void onTunePocketRadio(TunePocketRadioPayload p,
            IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            tunePocketRadio(player, p);
        }
    }

    /** Tune a held pocket radio; true when the request was handled. */
    public static boolean tunePocketRadio(ServerPlayer player,
            TunePocketRadioPayload p) {
        // Both a disabled pocket radio and a missing hand are refused before the hand is read.
        if (!CommonConfig.POCKET_RADIO.get() || p.hand() == null) {
            return false;
        }
        ItemStack stack = player.getItemInHand(p.hand());
        // The stack is read on the server from the named hand. If the item has been swapped since
        // the screen opened, the request fails. No reach check is needed for a held item.
        if (!PocketRadioItem.is(stack) || !Frequency.valid(p.frequency())) {
            return false;
        }
        PocketRadioItem.set(player, stack,
                PocketRadioItem.state(stack).tuned(p.frequency(), p.on()));
        // As with the placed radio, the trigger fires only when a station
        // is actually received.
        if (p.on() && StationIndex.of(player.serverLevel())
                .strongest(player.serverLevel(), p.frequency(), player.position())
                .isPresent()) {
            GroovyTriggers.fire(GroovyTriggers.TUNED_RADIO, player);
        }
        return true;
    }
}
