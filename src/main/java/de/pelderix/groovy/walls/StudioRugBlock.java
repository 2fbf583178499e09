/*
 * A carpet block whose item tooltip gains one gray, italic translated line; its shape, support
 * rule and placement all come unchanged from CarpetBlock.
 */
package de.pelderix.groovy.walls;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The studio rug: a carpet, one pixel tall, that needs a block under it. */
public class StudioRugBlock extends CarpetBlock {

    public static final String TOOLTIP = "tooltip.groovy.studio_rug";

    public StudioRugBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Appended after any lines already present, so the entries before it keep their order.
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
