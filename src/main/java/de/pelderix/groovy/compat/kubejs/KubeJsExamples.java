package de.pelderix.groovy.compat.kubejs;

import dev.latvian.mods.kubejs.script.ConsoleLine;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads KubeJS's server console.
 */
public final class KubeJsExamples {
    private KubeJsExamples() {
    }

    /** The server console's errors plus its warnings that mention groovy, as JSON text. */
    public static List<String> serverProblems() {
        List<String> out = new ArrayList<>();
        // Errors always come first, then warnings.
        for (ConsoleLine line : ScriptType.SERVER.console.errors) {
            out.add(line.toJson().toString());
        }
        for (ConsoleLine line : ScriptType.SERVER.console.warnings) {
            String text = line.toJson().toString();
            // This matches "groovy" case-sensitively anywhere in the whole JSON text, so a match
            // in any field keeps the warning.
            if (text.contains("groovy")) {
                out.add(text);
            }
        }
        return out;
    }
}
