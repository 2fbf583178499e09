// Stand-in for Patchouli's PatchouliAPI, which is not served here: while Patchouli is in the host's mod list, a
// book is found where Patchouli reads books (data/<namespace>/patchouli_books/<path>/book.json on the classpath).
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class PatchouliAPI {
    /** Patchouli's guide book item, which the stand-in game does not register. */
    private static final Item GUIDE_BOOK = new Item(new Item.Properties().stacksTo(1));

    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() {
        // Unlike Patchouli's, the stack names no book, so every found book gives the same item.
        return book -> ModList.get().isLoaded("patchouli") && PatchouliAPI.class.getClassLoader().getResource(
                "data/" + book.getNamespace() + "/patchouli_books/" + book.getPath() + "/book.json") != null
                ? new ItemStack(GUIDE_BOOK) : ItemStack.EMPTY;
    }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
