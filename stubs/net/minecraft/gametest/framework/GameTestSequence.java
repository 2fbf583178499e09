// Stand-in for Minecraft's GameTestSequence, which is not served here: steps of a game test, one a tick;
// a waiting step is retried each tick until it passes.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private final GameTestHelper helper;
    private final List<Runnable> steps = new ArrayList<>();
    private final List<Boolean> waits = new ArrayList<>();
    private int next;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenExecute(Runnable task) {
        return add(task, false);
    }

    public GameTestSequence thenIdle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            add(() -> { }, false);
        }
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        return add(check, true);
    }

    public void thenSucceed() {
        add(helper::succeed, false);
    }

    private GameTestSequence add(Runnable step, boolean retried) {
        steps.add(step);
        waits.add(retried);
        return this;
    }

    /** Runs this tick's step; a waiting step that throws stays for the next tick, any other throw fails. */
    void tick() {
        if (next >= steps.size()) {
            return;
        }
        try {
            steps.get(next).run();
            next++;
        } catch (GameTestAssertException e) {
            if (!waits.get(next)) {
                throw e;
            }
            helper.lastWait = e;
        }
    }
}
