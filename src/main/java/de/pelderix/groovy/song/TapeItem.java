package de.pelderix.groovy.song;

import de.pelderix.groovy.client.song.ClientSongs;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A recorded cassette. The title, author and length it carries live in its {@link TapeContents} and are shown in its tooltip.
 */
public final class TapeItem extends Item {

    /** Flavor text shown under every recorded tape. */
    public static final String TOOLTIP = "tooltip.groovy.tape";

    /** Flavor text shown under a blank tape. */
    public static final String TOOLTIP_BLANK = "tooltip.groovy.blank_tape";

    /**
     * The properties decide stack size and other item settings; this class adds only the tooltip.
     */
    public TapeItem(final Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final List<Component> tooltip, final TooltipFlag flag) {
        // A stack without tape contents counts as unrecorded, whichever tape item it is.
        final TapeContents tape = stack.get(SongRegistry.TAPE_CONTENTS.get());
        if (tape == null) {
            tooltip.add(Component.translatable("item.groovy.tape.nothing").withStyle(ChatFormatting.GRAY));
            // Only the blank tape item gets the blank flavor line; a recorded-tape item that lost
            // its contents shows just the "nothing" line.
            if (stack.is(SongRegistry.BLANK_TAPE.get()))
                tooltip.add(flavor(TOOLTIP_BLANK));
            return;
        }

        // An empty title shows a translated "untitled" line instead of an empty one.
        tooltip.add(tape.title().isEmpty()
                ? Component.translatable("item.groovy.tape.untitled").withStyle(ChatFormatting.ITALIC, ChatFormatting.GRAY)
                : Component.literal(tape.title()).withStyle(ChatFormatting.WHITE));

        if (!tape.author().isEmpty())
            tooltip.add(Component.translatable("item.groovy.tape.by", tape.author()).withStyle(ChatFormatting.GRAY));

        tooltip.add(Component.translatable("item.groovy.tape.length", tape.bars(), tape.tempo()).withStyle(ChatFormatting.GRAY));

        // The level can be null when the tooltip is built outside a world, and the song lookup
        // runs only on the client side.
        final Level level = context.level();
        if (level != null && level.isClientSide() && blankHere(tape))
            tooltip.add(Component.translatable("item.groovy.tape.blank_here").withStyle(ChatFormatting.DARK_RED));

        tooltip.add(flavor(TOOLTIP));
        // The raw song id in hex appears only with advanced tooltips on.
        if (flag.isAdvanced())
            tooltip.add(Component.literal(tape.id().hex()).withStyle(ChatFormatting.DARK_GRAY));
    }

    private static Component flavor(final String key) {
        return Component.translatable(key).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
    }

    /**
     * Whether the server does not know the tape's song, so the tape is blank here.
     * Requests the song from the server before asking.
     */
    private static boolean blankHere(final TapeContents tape) {
        // The fetch runs before the check, so the server is asked each time the tooltip is built.
        ClientSongs.fetch(tape.id());
        return ClientSongs.isMissing(tape.id());
    }
}
