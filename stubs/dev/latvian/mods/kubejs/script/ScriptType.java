// Stand-in for KubeJS's ScriptType, which is not served here: the server scripts and their console.
package dev.latvian.mods.kubejs.script;

import dev.latvian.mods.kubejs.util.ConsoleJS;

public enum ScriptType {
    SERVER;

    public final ConsoleJS console = new ConsoleJS();
}
