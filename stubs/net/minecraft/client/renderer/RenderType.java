// Stand-in for Minecraft's RenderType, which is not served here: the members this mod calls.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType CUTOUT = new RenderType();

    public static RenderType cutout() {
        return CUTOUT;
    }
}
