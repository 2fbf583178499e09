// Stand-in for Minecraft's DiggerItem, which is not served here: a tool that mines the blocks of its tag
// faster; the game's tiers are left out, the speed is given.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mining costs no durability here, unlike the game's tools.
 */
public class DiggerItem extends Item {
    private final TagKey<Block> blocks;
    private final float speed;

    public DiggerItem(TagKey<Block> blocks, float speed, Properties properties) {
        super(properties);
        this.blocks = blocks;
        this.speed = speed;
    }

    /** Its speed on the blocks of its tag, a hand's elsewhere. */
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return state.is(blocks) ? speed : super.getDestroySpeed(stack, state);
    }
}
