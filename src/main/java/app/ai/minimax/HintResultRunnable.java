/*
 * Delivers the hinted cell to the callback on the render thread, then resets lastTouch to -1 so
 * later polls see no pending move.
 */
package app.ai.minimax;

import app.model.Cell;

class HintResultRunnable implements Runnable {
    final HintNextPositionTask task;

    HintResultRunnable(HintNextPositionTask hintNextPositionTask) {
        task = hintNextPositionTask;
    }

    @Override
    public void run() {
        task.cb.onResult(new Cell(task.logic.lastTouch[0], task.logic.lastTouch[1]));
        // reset indices

        task.logic.lastTouch[0] = task.logic.lastTouch[1] = -1;
    }
}
