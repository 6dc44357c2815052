/*
 * Plays one online match through AndroidLauncher against a second player driven by Start's peer
 * commands on an in-process server. Helpers read the online scene's board by reflection, turn a
 * cell into a screen tap, and plan ten moves: five for Ann in one row and five scattered for Bob.
 * The until helper keeps rendering frames while real time passes, because the countdown and
 * messages run on libGDX's Timer. The test walks through lobby, join, round, departure and a
 * repeated question dialog, in that order.
 */
package fendevik.studio.tictactoe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.google.firebase.database.FirebaseDatabase;
import com.veldenix.shared.multiplayer.data.Seed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ai.minimax.AbstractGameLogic;
import app.game.GameScene;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.model.Cell;
import host.Start;

/**
 * Online play through AndroidLauncher, with the start's second player (Bob) on the in-process
 * server: Ann signs in, creates a room, Bob joins, a round is played to its result, Bob leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    /**
     * Set at the start of the test; the helpers send their commands through it.
     */
    private Start s;

    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Frames while real time passes (libGDX's Timer counts it), until the condition holds. */
    private String until(java.util.function.Predicate<String> shows, int seconds) {
        String shown = s.run("frames 1");
        // Ten checks a second: with seconds 3, the loop sleeps at most 30 times for 100 ms before
        // the last frame is judged.
        for (int i = 0; i < seconds * 10 && !shows.test(shown); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shown = s.run("frames 1");
        }
        // The final frame's text serves as the failure message.
        assertTrue(shown, shows.test(shown));
        return shown;
    }

    private static Cell[][] cells() {
        GameScene scene = SceneManager.getInstance().getOnlineGameScene();
        return getField(getField((AbstractGameLogic) getField(scene, "gameMode"), "board"), "cells");
    }

    /** A tap on the board cell, where the screen shows it. */
    private String tapCell(int row, int col) {
        Actor tile = SceneManager.getInstance().getOnlineGameScene().tiles[row][col];
        // The tile's centre goes from its own coordinates to stage and then screen coordinates,
        // the same point a finger would touch.
        Vector2 p = tile.localToStageCoordinates(new Vector2(tile.getWidth() / 2, tile.getHeight() / 2));
        tile.getStage().stageToScreenCoordinates(p);
        return s.run("tap " + Math.round(p.x) + "," + Math.round(p.y));
    }

    /** An empty cell with no clone next to it (a clone would turn a neighbour). */
    private static boolean free(Cell[][] cells, int r, int c) {
        if (cells[r][c].seed != Seed.EMPTY) return false;
        // The neighbour scan is clamped to the board edges, so a corner cell checks only its three
        // neighbours.
        for (int rr = Math.max(0, r - 1); rr <= Math.min(cells.length - 1, r + 1); rr++)
            for (int cc = Math.max(0, c - 1); cc <= Math.min(cells[0].length - 1, c + 1); cc++)
                if (cells[rr][cc].seed == Seed.BONUS_CLONE) return false;
        return true;
    }

    /**
     * Ann's five cells in a row, then Bob's five, none next to another of Bob's (so Bob makes no
     * line). Ann's row is not the top one, under the turn label.
     */
    private static int[][] plan(Cell[][] cells) {
        // Row 0 is skipped, and c stops where five cells still fit in the row.
        for (int r = 1; r < cells.length; r++)
            for (int c = 0; c + 5 <= cells[r].length; c++) {
                int[][] plan = new int[10][];
                int n = 0;
                // Stops at the first cell that is not free; fewer than five means this start does
                // not work.
                for (int i = 0; i < 5 && free(cells, r, c + i); i++) plan[n++] = new int[]{r, c + i};
                if (n < 5) continue;
                for (int rr = 0; rr < cells.length && n < 10; rr++)
                    for (int cc = 0; cc < cells[rr].length && n < 10; cc++) {
                        // Bob's cells stay at least two rows away from Ann's row.
                        boolean ok = Math.abs(rr - r) > 1 && free(cells, rr, cc);
                        // They also keep more than one row or column away from each Bob cell
                        // already picked.
                        for (int k = 5; k < n && ok; k++) ok = Math.abs(plan[k][0] - rr) > 1 || Math.abs(plan[k][1] - cc) > 1;
                        if (ok) plan[n++] = new int[]{rr, cc};
                    }
                if (n == 10) return plan;
            }
        throw new AssertionError("no free row on this board");
    }


    @Test
    public void roomCreatedJoinedRoundWonOpponentLeaves() {
        // Clears the database and signs out, so no earlier room or account is left over.
        FirebaseDatabase.getInstance().getReference().removeValue();
        gameservices.GameServices.getInstance().signOut();
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        s = Start.launch(AndroidLauncher.class);
        // Signs in as ann and walks to the online lobby.
        s.run("account ann Ann; tap Two players; wait 1; tap Online; wait 1; tap Continue; wait 1");
        String lobby = s.run("tap Create; tap Create");
        assertTrue(lobby, lobby.contains("scene OnlineMultiplayerScene\n  <ic_navigate_back>\n  Online\n  Waiting\n  8 x 10\n  ann X\n  Waiting"));
        // the server answers that a join failed: Ann stays in the lobby
        ServiceManager.getInstance().multiPlayerNetListener.onMyJoinToUserRoom(false, "Bob");
        lobby = s.run("frames 1");
        assertTrue(lobby, lobby.contains("scene OnlineMultiplayerScene") && lobby.contains("Please try again."));

        assertTrue(s.run("peer join").contains("Bob wants to join your game."));
        String game = s.run("tap Accept");
        assertTrue(game, game.contains("scene OnlineGameScene") && game.contains("peer hears: onMyJoinToUserRoom[true, ann]"));

        // After the countdown Bob (O) opens round 1 on the board Ann's side made.
        until(shown -> shown.contains("1/3"), 10);
        until(shown -> !shown.contains("goes first"), 3); // the round's message covers the board's middle
        int[][] plan = plan(cells());
        for (int i = 0; i < 5; i++) {
            int[] ann = plan[i], bob = plan[5 + i];
            // Bob moves first each time, and each wait holds until the move shows on the board, so
            // Ann never taps out of turn.
            s.run("peer move " + bob[0] + "," + bob[1]);
            until(shown -> cells()[bob[0]][bob[1]].seed == Seed.NOUGHT, 3);
            tapCell(ann[0], ann[1]);
            until(shown -> cells()[ann[0]][ann[1]].seed == Seed.CROSS, 3);
        }
        // Ann's five crosses in one row win the round.
        until(shown -> shown.contains("X won"), 2);

        String left = s.run("peer leave; frames 2");
        assertTrue(left, left.contains("Your opponent has left the game."));
        // The scene's one dialog, closed (as its buttons close it) and shown again: one set of rows and buttons.
        app.game.OnlineGameScene scene = SceneManager.getInstance().getOnlineGameScene();
        ((Actor) getField(scene, "confirmDialog")).remove();
        scene.onOpponentLeft();
        left = s.run("frames 1");
        // First and last index match, so the text and the Menu row each appear only once after the
        // dialog is shown again.
        assertEquals(left, left.indexOf("has left the game"), left.lastIndexOf("has left the game"));
        assertEquals(left, left.indexOf("\n  Menu\n"), left.lastIndexOf("\n  Menu\n"));
        lobby = s.run("tap Continue");
        // Continue leads back to the lobby, where Ann's room waits again.
        assertTrue(lobby, lobby.contains("scene OnlineMultiplayerScene") && lobby.contains("ann X\n  Waiting"));

        // a question asked again answers only its own caller
        int[] answers = new int[2];
        // The first question is answered No and counts in the first slot only.
        ResourcesManager.getInstance().showQuestionDialog(SceneManager.getInstance().getStage(), true, "Leave?", ok -> answers[0]++);
        s.run("tap No");
        ResourcesManager.getInstance().showQuestionDialog(SceneManager.getInstance().getStage(), true, "Leave?", ok -> answers[1]++);
        s.run("tap Yes");
        // Each callback ran once: the Yes for the second question did not reach the first
        // question's callback.
        assertArrayEquals(new int[]{1, 1}, answers);
    }
}
