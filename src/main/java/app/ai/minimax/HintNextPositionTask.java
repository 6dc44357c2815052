/*
 * Polls lastTouch on the timer thread for the hint search's result. Once both indices are set, it
 * posts HintResultRunnable to the render thread and cancels itself, so the hint is delivered only
 * once.
 */
package app.ai.minimax;

import com.veldenix.shared.sam.CallbackResult;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import java.util.TimerTask;

class HintNextPositionTask extends TimerTask {
    final GameLogic logic;
    final CallbackResult cb;

    HintNextPositionTask(GameLogic logic, CallbackResult cb) {
        this.logic = logic;
        this.cb = cb;
    }

    public void run() {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log("xo", "GameLogic, compTurn getUserHintNextPosition cell: " +
                    logic.lastTouch[0] + ", " + logic.lastTouch[1]);
        if (logic.lastTouch[0] != -1 && logic.lastTouch[1] != -1) {
            // remove timer
            Gdx.app.postRunnable(new HintResultRunnable(this));
            cancel();
        }
    }
}
