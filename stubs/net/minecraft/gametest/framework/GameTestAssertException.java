// Stand-in for Minecraft's GameTestAssertException, which is not served here: the failure a game test's
// assertion throws, with its message.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
