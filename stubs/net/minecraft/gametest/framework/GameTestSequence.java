// Stand-in for Minecraft's GameTestSequence, which is not served here: signatures only, as gametests need
// the game's test server.
package net.minecraft.gametest.framework;

public class GameTestSequence {
    private GameTestSequence() {
    }

    public GameTestSequence thenExecute(Runnable task) {
        throw new UnsupportedOperationException();
    }

    public GameTestSequence thenIdle(int ticks) {
        throw new UnsupportedOperationException();
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        throw new UnsupportedOperationException();
    }

    public void thenSucceed() {
        throw new UnsupportedOperationException();
    }
}
