// Stand-in for JEI's IJeiRuntime, which is not served here: the member this mod calls.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
