// Stand-in for JEI's IIngredientTypeWithSubtypes, which is not served here: names a kind of ingredient.
package mezz.jei.api.ingredients;

public interface IIngredientTypeWithSubtypes<B, I> {
}
