// Stand-in for NeoForge's ModelFile, which is not served here: only the types (no model is written).
package net.neoforged.neoforge.client.model.generators;

public class ModelFile {
    public static class ExistingModelFile extends ModelFile {
    }
}
