// Stand-in for KubeJS's ConsoleLine, which is not served here: the member this mod calls.
package dev.latvian.mods.kubejs.script;

import com.google.gson.JsonObject;

public class ConsoleLine {
    public JsonObject toJson() {
        // Always an empty object here, while KubeJS fills it with the line's details.
        return new JsonObject();
    }
}
