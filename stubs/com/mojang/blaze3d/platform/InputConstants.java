// Stand-in for Mojang's blaze3d InputConstants, which is not served here: the members this mod calls.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;

    private InputConstants() {}

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int keyCode) {
            // Makes a new Key on every call, unlike blaze3d, which keeps one per code.
            return new Key();
        }
    }

    public static final class Key {
        public Component getDisplayName() {
            return Component.empty();
        }
    }
}
