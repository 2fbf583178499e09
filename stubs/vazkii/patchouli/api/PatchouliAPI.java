// Stand-in for Patchouli's PatchouliAPI, which is not served here: without Patchouli no book is loaded.
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class PatchouliAPI {
    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() {
        return book -> ItemStack.EMPTY;
    }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
