// Stand-in for NeoForge FML's FMLEnvironment, which is not served here: a development run.
package net.neoforged.fml.loading;

public class FMLEnvironment {
    public static boolean production;
}
