// Stand-in for JEI's IRecipeRegistration, which is not served here: the member this mod calls.
package mezz.jei.api.registration;

import java.util.List;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import net.minecraft.network.chat.Component;

public interface IRecipeRegistration {
    <T> void addIngredientInfo(List<T> ingredients, IIngredientTypeWithSubtypes<?, T> type, Component... descriptions);
}
