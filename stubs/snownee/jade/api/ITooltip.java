// Stand-in for Jade's ITooltip, which is not served here: the member this mod calls.
package snownee.jade.api;

import net.minecraft.network.chat.Component;

public interface ITooltip {
    void add(Component component);
}
