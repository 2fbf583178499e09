// Stand-in for JEI's JeiPlugin, which is not served here: marks a JEI plug-in class.
package mezz.jei.api;

public @interface JeiPlugin {
}
