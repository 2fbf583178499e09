/*
 * A plain full block whose breaking speed is five times higher while the player's main hand holds
 * shears, and whose item tooltip gains one gray, italic translated line. getDestroyProgress starts
 * from the block's usual progress, so hardness, tool and effects still count, and then scales that
 * value. appendHoverText only appends, so lines already in the list stay in place.
 */
package de.pelderix.groovy.walls;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Acoustic foam: a soft full block. It stays out of {@code #minecraft:wool}, so shears get their
 * speed-up here instead.
 */
public class FoamBlock extends Block {

    /**
     * Translation key looked up through Component.translatable; without an entry in the language
     * files the raw key shows as the tooltip text.
     */
    public static final String TOOLTIP = "tooltip.groovy.acoustic_foam";

    public FoamBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float progress = super.getDestroyProgress(state, player, level, pos);
        // Only the main hand counts, so shears in the off hand leave progress unchanged. For
        // example, a usual progress of 0.02 per tick becomes 0.1, and a 50-tick break takes 10
        // ticks; the comfort test expects exactly five times the bare-hand value.
        return player.getMainHandItem().is(Items.SHEARS) ? progress * 5F : progress;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
