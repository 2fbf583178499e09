/*
 * Pocket radio item whose tuning and power live in a data component on the stack. Using it toggles
 * the power, and sneaking opens the radio menu for that hand instead. Both act only on the server
 * and only while the config allows the radio. set stores a new state, shows the status line in the
 * action bar and pushes a broadcast sync. playing lets other code find the radio a player has
 * switched on.
 */
package de.pelderix.groovy.radio;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.BroadcastSync;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.station.StationIndex;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.util.FakePlayer;

public class PocketRadioItem extends Item {

    public PocketRadioItem(Properties properties) {
        super(properties);
    }

    public static PocketRadioState state(ItemStack stack) {
        // Stacks without the component read as the default state, which is switched off.
        return stack.getOrDefault(BroadcastRegistry.POCKET_RADIO_STATE.get(), PocketRadioState.DEFAULT);
    }

    public static boolean is(ItemStack stack) {
        return stack.getItem() instanceof PocketRadioItem;
    }

    /** The state of the first switched-on radio the player carries, if any. */
    public static Optional<PocketRadioState> playing(Player player) {
        // With the radio disabled, no carried radio counts as playing.
        if (!CommonConfig.POCKET_RADIO.get()) {
            return Optional.empty();
        }

        // hands are checked before the rest of the inventory
        Inventory inv = player.getInventory();
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (is(stack) && state(stack).on()) {
                return Optional.of(state(stack));
            }
        }
        // inv.items holds the main inventory without the offhand, which is why the offhand is
        // checked above.
        for (ItemStack stack : inv.items) {
            if (is(stack) && state(stack).on()) {
                return Optional.of(state(stack));
            }
        }
        return Optional.empty();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // fake players never open the dial; they only toggle the power
        boolean dial = player.isSecondaryUseActive() && !(player instanceof FakePlayer);
        // The client only answers with a result: consume for the dial, and success otherwise,
        // which plays the hand swing.
        if (level.isClientSide) {
            return dial ? InteractionResultHolder.consume(stack) : InteractionResultHolder.success(stack);
        }

        if (!CommonConfig.POCKET_RADIO.get()) {
            player.displayClientMessage(Component.translatable("message.groovy.pocket_radio.disabled"), true);
            return InteractionResultHolder.fail(stack);
        }

        if (dial) {
            // The hand is written into the menu's extra data next to the server menu built for
            // that same hand.
            if (player instanceof ServerPlayer sp) {
                sp.openMenu(new SimpleMenuProvider(
                        (id, inv, p) -> RadioMenu.pocket(id, inv, hand),
                        stack.getHoverName()),
                        buf -> RadioMenu.writePocket(buf, hand));
            }
            return InteractionResultHolder.consume(stack);
        }

        set(player, stack, state(stack).withOn(!state(stack).on()));
        // The toggle above flips only the power flag and keeps the tuned frequency.
        return InteractionResultHolder.consume(stack);
    }

    /** Stores a new state on the stack, shows the status line and syncs the player. */
    public static void set(Player player, ItemStack stack, PocketRadioState state) {
        stack.set(BroadcastRegistry.POCKET_RADIO_STATE.get(), state);
        player.displayClientMessage(statusLine(player, state), true);
        // Fake players still get the message but no sync push.
        if (player instanceof ServerPlayer sp && !(player instanceof FakePlayer)) {
            BroadcastSync.pushNow(sp);
        }
    }

    /** The now-playing line for the tuned frequency, or the off message when the radio is off. */
    public static Component statusLine(Player player, PocketRadioState state) {
        // Station lookup needs a ServerLevel. The strongest station on this frequency at the
        // player's position is passed on, so an empty result shows as static.
        if (state.on() && player.level() instanceof ServerLevel level) {
            return NowPlaying.line(level, state.frequency(),
                    StationIndex.of(level).strongest(level, state.frequency(), player.position()));
        }
        return Component.translatable("message.groovy.pocket_radio.off");
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // state changes alone don't re-equip; only a slot change or a different item does
        return slotChanged || !newStack.is(oldStack.getItem());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The first line shows on or off with the frequency; the second is a fixed italic
        // description.
        PocketRadioState s = state(stack);
        lines.add(Component.translatable(s.on() ? "tooltip.groovy.pocket_radio.on" : "tooltip.groovy.pocket_radio.off",
                        Frequency.format(s.frequency()))
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.groovy.pocket_radio")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
