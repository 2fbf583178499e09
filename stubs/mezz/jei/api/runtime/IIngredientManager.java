// Stand-in for JEI's IIngredientManager, which is not served here: the member this mod calls.
package mezz.jei.api.runtime;

import java.util.Collection;
import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;

public interface IIngredientManager {
    <V> void removeIngredientsAtRuntime(IIngredientTypeWithSubtypes<?, V> type, Collection<V> ingredients);
}
