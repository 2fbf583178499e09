// Stand-in for Minecraft's CriterionTrigger, which is not served here: the members this mod calls.
package net.minecraft.advancements;

public interface CriterionTrigger<T> {
    default Criterion<T> createCriterion(T instance) {
        return new Criterion<>();
    }
}
