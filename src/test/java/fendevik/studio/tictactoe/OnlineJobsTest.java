package fendevik.studio.tictactoe;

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

import app.ai.minimax.GameLogic2;
import app.game.GameScene;
import app.manager.SceneManager;
import app.model.Cell2;
import host.Start;

/**
 * Online play through AndroidLauncher, with the start's second player (Bob) on the in-process
 * server: Ann signs in, creates a room, Bob joins, a round is played to its result, Bob leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
    private Start s;

    @After
    public void dropCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Frames while real time passes (libGDX's Timer counts it), until the condition holds. */
    private String until(java.util.function.Predicate<String> shows, int seconds) {
        String shown = s.run("frames 1");
        for (int i = 0; i < seconds * 10 && !shows.test(shown); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shown = s.run("frames 1");
        }
        assertTrue(shown, shows.test(shown));
        return shown;
    }

    private static Cell2[][] cells() {
        GameScene scene = SceneManager.getInstance().getOnlineGameScene();
        return getField(getField((GameLogic2) getField(scene, "gameMode"), "board"), "cells");
    }

    /** A tap on the board cell, where the screen shows it. */
    private String tapCell(int row, int col) {
        Actor tile = SceneManager.getInstance().getOnlineGameScene().tiles[row][col];
        Vector2 p = tile.localToStageCoordinates(new Vector2(tile.getWidth() / 2, tile.getHeight() / 2));
        tile.getStage().stageToScreenCoordinates(p);
        return s.run("tap " + Math.round(p.x) + "," + Math.round(p.y));
    }

    /**
     * Five empty cells in a row for Ann's line and a zigzag two and three rows under it for Bob,
     * none of them next to a clone (which would turn a neighbour).
     */
    private static int[] freeRow(Cell2[][] cells) {
        for (int r = 1; r + 4 < cells.length; r++) {
            for (int c = 0; c + 5 <= cells[r].length; c++) {
                boolean free = true;
                for (int i = 0; i < 5; i++)
                    for (int[] cell : new int[][]{{r, c + i}, {bobRow(r, i), c + i}})
                        for (int dr = -1; dr <= 1; dr++)
                            for (int dc = -1; dc <= 1; dc++) {
                                int rr = cell[0] + dr, cc = cell[1] + dc;
                                if (rr < 0 || rr >= cells.length || cc < 0 || cc >= cells[rr].length) continue;
                                Seed seed = cells[rr][cc].seed;
                                if (seed == Seed.BONUS_CLONE || dr == 0 && dc == 0 && seed != Seed.EMPTY) free = false;
                            }
                if (free) return new int[]{r, c};
            }
        }
        throw new AssertionError("no free row on this board");
    }

    private static int bobRow(int row, int i) {
        return row + 2 + i % 2;
    }

    @Test
    @org.junit.Ignore("the generated board sometimes leaves no free row for the scripted line: issue 11 goes on")
    public void roomCreatedJoinedRoundWonOpponentLeaves() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        gameservices.GameServices.getInstance().signOut();
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        s = Start.launch(AndroidLauncher.class);
        s.run("account ann Ann; tap Two players; wait 1; tap Online; wait 1; tap Continue; wait 1");
        String lobby = s.run("tap Create; tap Create");
        assertTrue(lobby, lobby.contains("scene OnlineMultiplayerScene\n  Online\n  Waiting\n  8 x 10\n  ann X\n  Waiting"));

        assertTrue(s.run("peer join").contains("Bob wants to join your game."));
        String game = s.run("tap Accept");
        assertTrue(game, game.contains("scene OnlineGameScene") && game.contains("peer hears: onMyJoinToUserRoom[true, ann]"));

        // After the countdown Bob (O) opens round 1 on the board Ann's side made.
        until(shown -> shown.contains("1/3"), 10);
        int[] at = freeRow(cells());
        for (int i = 0; i < 5; i++) {
            int col = at[1] + i;
            int bob = bobRow(at[0], i);
            s.run("peer move " + bob + "," + col);
            until(shown -> cells()[bob][col].seed == Seed.NOUGHT, 3);
            tapCell(at[0], col);
            until(shown -> cells()[at[0]][col].seed == Seed.CROSS, 3);
        }
        until(shown -> shown.contains("X won"), 2);
        assertEquals(Seed.CROSS, cells()[at[0]][at[1] + 4].seed);
        assertEquals(Seed.NOUGHT, cells()[bobRow(at[0], 3)][at[1] + 3].seed);

        String left = s.run("peer leave; frames 2");
        assertTrue(left, left.contains("Your opponent has left the game."));
        lobby = s.run("tap Continue");
        assertTrue(lobby, lobby.contains("scene OnlineMultiplayerScene") && lobby.contains("ann X\n  Waiting"));
    }
}
