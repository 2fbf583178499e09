// Stand-in for KubeJS's ConsoleJS, which is not served here: a script console's error and warning lines.
package dev.latvian.mods.kubejs.util;

import dev.latvian.mods.kubejs.script.ConsoleLine;
import java.util.ArrayList;
import java.util.List;

public class ConsoleJS {
    public final List<ConsoleLine> errors = new ArrayList<>();
    public final List<ConsoleLine> warnings = new ArrayList<>();
}
