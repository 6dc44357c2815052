/*
 * Drives two MultiPlayerService clients, Ann and Bob, against the in-process Firebase database
 * under Robolectric. Each client is connected to a proxy listener that logs every callback's name
 * and first argument; Bob's also keeps the raw arguments, so a test can read rooms, statuses and
 * round boards. The @Before empties the database, has Ann create a room, and has Bob find it and
 * ask to join. Each test then goes on from that pending request. Callbacks arrive through the main
 * looper, so every step is followed by idle() before anything is asserted.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus;
import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.multiplayer.data.db.Move;
import com.veldenix.shared.multiplayer.data.db.Room;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.model.Cell;
import app.model.GameBoard;
import multiplayer.MultiPlayerNetListener;

/** Two players on the in-process server: a room, a join request, the game's moves and rounds. */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerServiceTest {
    private static final GameBoard BOARD = GameBoard.BOARD_10x12;
    private final List<String> annHears = new ArrayList<>();
    private final List<String> bobHears = new ArrayList<>();
    /**
     * Raw arguments of Bob's callbacks, kept at the same index as their entry in bobHears, which
     * is how bobHeard pairs them.
     */
    private final List<Object[]> bobArgs = new ArrayList<>();
    private MultiPlayerService ann;
    private MultiPlayerService bob;

    private MultiPlayerService player(String name, List<String> hears, List<Object[]> args) {
        MultiPlayerService s = new MultiPlayerService();
        s.setUserId(name.toLowerCase());
        s.setUserName(name);
        s.connect((MultiPlayerNetListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MultiPlayerNetListener.class}, (p, m, a) -> {
                    // An entry is the method name plus its first argument, e.g. "onMyRoomCreated
                    // true"; Ann passes null for args and keeps only these strings.
                    hears.add(m.getName() + (a == null ? "" : " " + a[0]));
                    if (args != null) args.add(a);
                    return null;
                }));
        return s;
    }

    /** What Bob last heard through this listener method. */
    private Object[] bobHeard(String method) {
        // Searches from the newest entry, so the latest matching callback wins; the name is
        // matched as a prefix.
        for (int i = bobHears.size() - 1; i >= 0; i--) if (bobHears.get(i).startsWith(method)) return bobArgs.get(i);
        throw new AssertionError("Bob heard no " + method + " in " + bobHears);
    }

    private static void idle() {
        // Runs whatever is due on the main looper, where these tests receive the clients'
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ann's room on the board, with Bob's join request in it. */
    @Before
    public void bobAsksToJoinAnnsRoom() {
        // Empties the shared database so that no room left by an earlier test is the one Bob
        // finds.
        FirebaseDatabase.getInstance().getReference().removeValue();
        ann = player("Ann", annHears, null);
        bob = player("Bob", bobHears, bobArgs);
        ann.startGame(BOARD, 12, 10, Seed.CROSS);
        bob.updateRooms(Collections.singletonList(BOARD), ObserveRoomsStatus.ONLY_STORE);
        idle();
        assertTrue(annHears.contains("onMyRoomCreated true"));
        @SuppressWarnings("unchecked")
        Map<GameBoard, Map<String, Room>> rooms = (Map<GameBoard, Map<String, Room>>) bobHeard("onRoomsResult")[0];
        // Takes the first room on the board, which is Ann's, since the database was emptied before
        // she made it.
        Room room = rooms.get(BOARD).values().iterator().next();
        bob.joinRoom(BOARD, room.key);
        idle();
        assertTrue(bobHears.contains("onMyJoinRequestWaitingConfirmation Ann"));
        assertTrue(annHears.contains("onUserRequestJoinToMyRoom Bob"));
        assertTrue(bobHears.contains("onRoomStatusChanged " + BOARD));
    }

    @Test
    public void declinedRequestOpensTheRoomAgain() {
        ann.declineInvitation();
        idle();
        assertTrue(bobHears.contains("onMyJoinRequestDeclined Ann"));
        // The second argument of Bob's latest status change is the room itself, now back to OPEN.
        assertEquals(Room.OPEN, ((Room) bobHeard("onRoomStatusChanged")[1]).status);
    }

    /** A board with cells in rows 10 and 11 reaches the joining side whole; moves and leaving reach the other side. */
    @Test
    public void acceptedGameCarriesRoundsMovesAndLeaving() {
        ann.acceptInvitation();
        idle();
        assertTrue(annHears.contains("onUserJoinedMyRoom Bob"));
        assertTrue(bobHears.contains("onMyJoinToUserRoom true"));

        ann.resumeGame(BOARD);
        bob.startGame(BOARD);
        idle();
        // 12 rows of 10 columns, matching the 12 and 10 that Ann's room was started with; the
        // cells set in rows 10 and 11 are the ones checked on Bob's side.
        Cell[][] cells = new Cell[12][10];
        for (int r = 0; r < 12; r++) for (int c = 0; c < 10; c++) cells[r][c] = new Cell(r, c, Seed.EMPTY);
        cells[11][9].seed = Seed.BLOCK;
        cells[10][2].seed = Seed.BONUS_BOMB;
        ann.createRound(BOARD, 1, cells);
        idle();
        Object[] round = bobHeard("onNewRoundDataReceived");
        Cell[][] received = (Cell[][]) round[2];
        assertEquals(1, round[1]);
        assertEquals(Seed.BLOCK, received[11][9].seed);
        assertEquals(Seed.BONUS_BOMB, received[10][2].seed);

        // Row 11, column 3, in round 1, as move number 1, in the argument order that Start's peer
        // command also uses for Move.
        bob.sendMove(new Move(11, 3, 1, 1));
        idle();
        assertTrue(bobHears.contains("onMyTurnSent true"));
        assertTrue(annHears.stream().anyMatch(h -> h.startsWith("onOpponentTurnReceived")));

        bob.leaveGame(false);
        idle();
        assertTrue(annHears.contains("onUserLeftRoom"));
    }
}
