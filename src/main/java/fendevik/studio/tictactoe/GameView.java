/*
 * Runs one tic-tac-toe screen. It reads the saved preferences, builds a computer opponent unless
 * two people share the device, and sizes a 3x3 board from the display. It turns touches into
 * moves, answers with the computer's move, scores each finished round and draws the board, buttons
 * and scores. The game object, the user1Turn and userTouchHold flags and the round flags in Game
 * are shared by the touch path (onTouchEvent, doTurn, userTurn, compTurn, finishRound) and by
 * onDraw. The constructor's order matters: seeds must be set before the AI gets its seed, the
 * board bounds before images are sized, and the buttons before any computer move, since compTurn
 * touches btnNewGame.
 */
package fendevik.studio.tictactoe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Debug;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.text.DecimalFormat;

import fendevik.studio.libs.Button;
import fendevik.studio.libs.Log;
import fendevik.studio.libs.Settings;

public class GameView extends View {

    /**
     * Read once from the default display in the constructor; every size and position on the screen
     * is a fraction of these two values.
     */
    private int winWidth, winHeight;

    private Context mContext;

    /**
     * Only a starting value; loadSettings replaces it before the AI opponent is created.
     */
    private Game.DiffLvl lvl = Game.DiffLvl.MEDIUM;

    // Game Object
    private Game game;
    // Draw and Animation
    private static Paint scorePaint;
    private Rect backgroundRect;
    /**
     * Assigned only in single-player mode, so it stays null in multiplayer and is read only on
     * single-player paths.
     */
    private AIComp comp;
    /**
     * userTouchHold blocks board touches while true. It is set after the user's single-player move
     * and when a round ends, and cleared by compTurn and newGame.
     */
    private boolean userTouchHold, user1Won;
    /**
     * Static, so all instances share them; Destroy recycles them and sets them to null, and onDraw
     * reloads star and sun if it finds them null.
     */
    private static Bitmap bmpStar, bmpSun, bmpWin;
    /**
     * Destinations for the small star and sun icons drawn beside the score counters under the
     * board.
     */
    private Rect smallStarRect, smallSunRect;
    private Button btnNewGame, btnStats, btnBack;

    private ReloadStats reloadStats;

    /**
     * Indexed [row][col]; onDraw uses these to place seed images and drawMarkedWin uses their
     * centres to place the win line.
     */
    private static Rect[][] cellRect = new Rect[3][3]; // graphics cell rects
    /**
     * Hit areas for taps, also indexed [row][col]; userTurn searches them to map a touch to a
     * cell.
     */
    private static Rect[][] touchRect = new Rect[3][3]; // graphics touch area rects

    private ImageManager imgManager;

    // Game Settings
    private boolean InterchangeTurn, firstTurnX, isChosenCross, multiplayer;
    /**
     * Each drawn cell is inset by this many pixels per side.
     */
    private static final int CELL_MARGIN = 10; // margin between cell's borders
    /**
     * stBoardY and finBoardY are the top and bottom y of the square board; the board's side is
     * their difference. btnBottomMargin is passed to the buttons as their margin from the bottom
     * edge.
     */
    private int btnBottomMargin, stBoardY, finBoardY;
    /**
     * Selects the image set: 0, 1 or 2. With any other value loadImages leaves bmpStar and bmpSun
     * unchanged.
     */
    private int set;
    /**
     * user1First records who opened the last round so that alternating starts can flip it;
     * user1Turn says whose move is next.
     */
    private boolean user1First, user1Turn;

    private static SharedPreferences settings;

    /**
     * Coordinates of the last ACTION_DOWN, stored so userTurn can read them without getting the
     * event.
     */
    private float touchX, touchY;

    /**
     * Used only in multiplayer messages; a missing preference gives an empty name.
     */
    private String user1Name, user2Name;


    public GameView(Context context) {
        super(context);
        this.mContext = context;

        // To enable keys
        setFocusable(true);
        setFocusableInTouchMode(true);

        imgManager = new ImageManager(mContext);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        winHeight = display.getHeight();
        winWidth = display.getWidth();

        // Must exist before loadSettings, which writes both players' seeds into it.
        game = new Game();

        loadSettings();
        // Must follow loadSettings, because it picks the AI class from lvl and gives the AI the
        // seed user 1 did not choose.
        initGameLogic();
        initGameBoard(); // the board's bounds size the images
        Log.d("GameView - constructor before load star and sun");

        loadImages();
        Log.d("GameView - constructor before gameFOnt");
        // Buttons must exist before doFirstTurn, since a computer opening runs compTurn, which
        // calls btnNewGame.
        initManageMenu();

        // Initialize paint brush for drawing the scores
        scorePaint = new Paint();
        scorePaint.setTextSize(40);
        scorePaint.setTypeface(Typeface.SANS_SERIF);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setStyle(Paint.Style.FILL);
        scorePaint.setAntiAlias(true); // smooth the text

        reloadStats = new ReloadStats(context);

        // May place the computer's first move right away, so the board can already hold a seed on
        // the first draw.
        doFirstTurn();
        Log.d("GameView - constructor finish");



    }

    /**
     * Maps the difficulty to an AI class: MEDIUM and HARD have their own classes and any other
     * value gets the easy one. Nothing happens in multiplayer.
     */
    private void initGameLogic() {
        if (!multiplayer) {
            if (lvl == Game.DiffLvl.MEDIUM) { // create an AI player for difficulty medium
                comp = new AICompMedium(game);
                Log.d("chosen MEDIUM lvl");
            } else if (lvl == Game.DiffLvl.HARD) { // create an AI player for difficulty hard
                comp = new AICompMinimax(game);
                Log.d("chosen HARD lvl");
            } else { // create an AI player for difficulty easy
                comp = new AICompEasy(game);
                Log.d("chosen EASY lvl");
            }
            if (isChosenCross == true) {
                comp.setSeed(Game.Seed.NOUGHT);
            } else {
                comp.setSeed(Game.Seed.CROSS);
            }
        }
    }

    /**
     * Picks who opens the first round under three rules, checked in this order. With first_turn_x,
     * cross always opens. With alternating turns, user 1 opens the first round. Otherwise nought
     * opens. Example: single player, both flags off and the user on cross, so the computer
     * (nought) moves at once.
     */
    private void doFirstTurn() {
        if (!multiplayer) {
            if (firstTurnX) {
                if (game.user1Seed == Game.Seed.NOUGHT) {
                    compTurn();
                } else {
                    user1Turn = true;
                    // Only these single-player branches and the multiplayer alternating branch set
                    // user1First; when the computer opens it stays false.
                    user1First = true;
                }
            } else if (InterchangeTurn) {
                user1Turn = true;
                user1First = true;
            } else {
                if (game.user1Seed != Game.Seed.NOUGHT) {
                    compTurn();
                } else {
                    user1Turn = true;
                    user1First = true;
                }
            }
        } else {
            // Same rules for two players, but no move is made here; only user1Turn is set and the
            // opener is announced.
            if (firstTurnX) {
                user1Turn = false;
                if (game.user1Seed == Game.Seed.CROSS) {
                    showMessage(user1Name + " goes first!");
                    user1Turn = true;
                } else {
                    showMessage(user2Name + " goes first!");
                }
            } else if (InterchangeTurn) {
                user1Turn = true;
                user1First = true;
                showMessage(user1Name + " goes first!");
            } else {
                user1Turn = false;
                if (game.user1Seed == Game.Seed.NOUGHT) {
                    showMessage(user1Name + " goes first!");
                    user1Turn = true;
                } else {
                    showMessage(user2Name + " goes first!");
                }
            }
        }
        // Only in single player; in multiplayer the named messages above stand in for it.
        if (user1First && !multiplayer) {
            showMessage("You go first!");
        }
    }

    private void loadSettings() {

        // Mode 0 opens a private preference file; the other methods read the same "xo_settings"
        // file.
        settings = mContext.getSharedPreferences("xo_settings", 0);
        InterchangeTurn = settings.getBoolean("first_turn_xo", false);
        multiplayer = settings.getBoolean("multiplayer", false);
        // A missing key gives the MEDIUM default and matches the first test. So the HARD default
        // in the second call is never used, and any stored string other than MEDIUM or HARD
        // becomes EASY.
        if (settings.getString("chosen_diff_lvl",
                Game.DiffLvl.MEDIUM.toString()).equals(
                Game.DiffLvl.MEDIUM.toString())) {
            lvl = Game.DiffLvl.MEDIUM;
        } else if (settings.getString("chosen_diff_lvl", Game.DiffLvl.HARD.toString()).equals(Game.DiffLvl.HARD.toString())) {
            lvl = Game.DiffLvl.HARD;
        } else {
            lvl = Game.DiffLvl.EASY;
        }
        set = settings.getInt("choosedSetImages", 0); // Default First set
        // images
        firstTurnX = settings.getBoolean("first_turn_x", true);
        user1Name = settings.getString("user1Name", "");
        user2Name = settings.getString("user2Name", "");
        // Defaults to true: user 1 takes CROSS (drawn as the star) and the other side NOUGHT
        // (drawn as the sun).
        isChosenCross = settings.getBoolean("chosen_cross_side", true);
        if (isChosenCross == true) {
            game.user1Seed = Game.Seed.CROSS;
            game.user2Seed = Game.Seed.NOUGHT;
        } else {
            game.user1Seed = Game.Seed.NOUGHT;
            game.user2Seed = Game.Seed.CROSS;
        }
    }

    /**
     * Logs native and Java heap figures in megabytes with two decimals, for debugging only. The
     * Java heap values are divided as longs before formatting, so they print as whole megabytes.
     */
    @SuppressWarnings("unused")
    private void checkMemory() {
        Double nativeHeapAllocatedSize = (new Double(Debug.getNativeHeapAllocatedSize())) / (1048576d);
        Double nativeHeapSize = (new Double(Debug.getNativeHeapSize())) / (1048576d);
        Double nativeHeapFreeSize = (new Double(Debug.getNativeHeapFreeSize())) / (1048576d);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        Log.d("debug.heap native: allocated " + df.format(nativeHeapAllocatedSize) + "MB of " + df.format(nativeHeapSize)
                + "MB (" + df.format(nativeHeapFreeSize) + "MB free)");
        Log.d("debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576)) + "MB of ");
        Log.d(df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576)) + "MB free)");
    }

    private void loadImages() {
        // One cell's side minus one strip width. At 720x1280: (816-96)/3 - 45 = 195 pixels, asked
        // for in both directions.
        int reqWidth = (int) ((finBoardY - stBoardY) / 3 - winWidth * 0.0625);
        Log.d("GameView - loadImages start");
        // At 720x1280 the star icon spans x 204 to 268 and y 904 to 968, which is 64 pixels
        // square. The sun icon below uses 0.05625 instead of 0.05 for its size, so it spans 444 to
        // 516 and is 72 pixels square.
        smallStarRect = new Rect((int) (winWidth / 3 - winHeight * 0.05625 / 2), (int) (winHeight - winHeight * 0.29375),
                (int) (winWidth / 3 - winHeight * 0.05625 / 2 + winHeight * 0.05), (int) (winHeight - winHeight * 0.29375 + winHeight * 0.05));
        smallSunRect = new Rect((int) (winWidth - winWidth / 3 - winHeight * 0.05625 / 2),
                (int) (winHeight - winHeight * 0.29375), (int) (winWidth - winWidth / 3 - winHeight * 0.05625
                / 2 + winHeight * 0.05625), (int) (winHeight - winHeight * 0.29375 + winHeight
                * 0.05625));

        switch (set) {
            case 0:
                bmpStar = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.star, reqWidth, reqWidth);
                bmpSun = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.sun, reqWidth, reqWidth);
                break;
            case 1:
                bmpStar = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.star2, reqWidth, reqWidth);
                bmpSun = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.sun2, reqWidth, reqWidth);
                break;
            case 2:
                bmpStar = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.star3, reqWidth, reqWidth);
                bmpSun = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.sun3, reqWidth, reqWidth);
                break;
        }

        Log.d("GameView - loadImages before bmpWin");
        // The win strip is asked for at strip width (45 at 720 wide) by board side (720);
        // drawMarkedWin resizes it again for each use.
        bmpWin = imgManager.decodeSampledBitmapFromResource(getResources(), R.drawable.marked_win, (int) (winWidth * 0.0625), finBoardY - stBoardY);
    }

    private void initManageMenu() {

        backgroundRect = new Rect(0, 0, winWidth, winHeight);
        // 12.5% of the height, 160 pixels at 1280 tall.
        btnBottomMargin = (int) (winHeight * 0.125);
        Log.d("banner height = " + btnBottomMargin);

        // New Game Button
        btnNewGame = new Button(mContext, this, R.drawable.new_game, R.drawable.new_game_pressed, 2);
        // New Game and Back each take a third of the width; height is 7.5% of the screen minus 10,
        // so 86 pixels at 1280 tall.
        btnNewGame.Resize(winWidth / 3, (int) (winHeight * 0.075) - 10);

        // Back Button
        btnBack = new Button(mContext, this, R.drawable.back, R.drawable.back_pressed, 2);
        btnBack.Resize(winWidth / 3, (int) (winHeight * 0.075) - 10);

        // Stats Button
        btnStats = new Button(mContext, this, R.drawable.stats_bar, R.drawable.stats_bar, 2);
        // Square, one eighth of the width: 90 pixels at 720 wide.
        btnStats.Resize(winWidth / 8, winWidth / 8);
    }

    /**
     * Example for 720x1280: stBoardY = 96, finBoardY = 816, board side 720, cellLength 240,
     * elapsedWidth 0. The touch column x ranges are the cells': 0-240, 240-480 and 480-720.
     */
    private void initGameBoard() {

        // The board starts 7.5% down and is 56.25% of the height tall. On a 9:16 screen that
        // equals the full width; on other shapes elapsedWidth centres it.
        stBoardY = (int) (winHeight * 0.075); // Position to draw the
        // board
        finBoardY = (int) (winHeight * 0.5625 + stBoardY); // Position to
        // draw
        // the
        // board
        int padding = 7; //padding of cell img
        // Compute the cell's width and height
        int cellLength = (finBoardY - stBoardY) / 3;
        // Example for 480x800: stBoardY 60, finBoardY 510, side 450, cellLength 150, so
        // elapsedWidth is (480-450)/2 = 15.
        int elapsedWidth = (winWidth - (finBoardY - stBoardY)) / 2;
        int fromX, toX, fromY, toY;

        for (byte row = 0; row < 3; ++row) {
            for (byte col = 0; col < 3; ++col) {
                // 2D cell rects
                fromX = elapsedWidth + col * cellLength;
                toX = elapsedWidth + (col + 1) * cellLength;
                fromY = stBoardY + row * cellLength;
                toY = stBoardY + (row + 1) * cellLength;
                // Drawn cells are inset by CELL_MARGIN on all sides: a 0-240 cell is drawn over
                // 10-230, which leaves room for the grid lines in the background.
                cellRect[row][col] = new Rect(fromX + CELL_MARGIN, fromY + CELL_MARGIN, toX - CELL_MARGIN, toY - CELL_MARGIN);
                // Touch columns are the columns of the drawn cells.
                fromX = elapsedWidth + col * cellLength;
                toX = elapsedWidth + (col + 1) * cellLength;
                fromY = stBoardY + row * cellLength;
                toY = stBoardY + (row + 1) * cellLength;
                // Touch rects are shrunk vertically by padding.
                touchRect[row][col] = new Rect(fromX, fromY + padding, toX, toY
                        - padding);
            }
        }
    }

    // Player choosing finished round of game. Perform cleaning actions
    // here and upgrade confident (score) of user
    private void finishRound() {
        // Holding touches blocks board input until newGame releases it, so a finished board cannot
        // take more moves.
        userTouchHold = true;
        // Scores are kept by seed, not by player: starScore counts CROSS wins and sunScore counts
        // NOUGHT wins. A tie adds to tieScore only.
        if (game.tie == true) {
            showMessage("This round tied!");
            game.tieScore++;
        } else if (!multiplayer) {
            user1Won = game.hasWon(game.user1Seed);
            if (user1Won) {
                showMessage("You won this round!");
                if (game.user1Seed == Game.Seed.CROSS) {
                    game.starScore++;
                } else {
                    game.sunScore++;
                }
            } else {
                // When user 1 did not win a decided round, the computer did, so its seed gets the
                // point.
                if (comp.mySeed == Game.Seed.CROSS) {
                    game.starScore++;
                } else {
                    game.sunScore++;
                }
                showMessage("Computer won this round!");
            }
        } else {
            user1Won = game.hasWon(game.user1Seed);
            if (user1Won) {
                if (game.user1Seed == Game.Seed.CROSS) {
                    game.starScore++;
                } else {
                    game.sunScore++;
                }
                showMessage(user1Name + " won this round!");
            } else {
                // In multiplayer a decided round user 1 did not win goes to user 2's seed.
                if (game.user2Seed == Game.Seed.CROSS) {
                    game.starScore++;
                } else {
                    game.sunScore++;
                }
                showMessage(user2Name + " won this round!");
            }
        }
        invalidate();

    }

    /**
     * Rotates about the origin first and then translates, so the bitmap's top-left corner moves to
     * (x, y) and the image turns around that corner.
     */
    public Matrix rotateOptions(int degree, int x, int y) {
        Matrix mtx = new Matrix();
        mtx.postRotate(degree);
        mtx.postTranslate(x, y);
        return mtx;
    }

    /**
     * markWinID picks the strip's placement. 1-3 are vertical strips through the centres of
     * columns 0-2, starting at the board's top. 4-6 are turned -90 degrees from the board's left
     * edge: 4 is row 2, 5 row 1 and 6 row 0. 7 and 8 are diagonals, and any other ID draws
     * unrotated at the board's top-left.
     */
    private void drawMarkedWin(Canvas canvas) {
        if (game.roundOver && !game.tie) {
            int degree, fromX, fromY;
            if (game.markWinID == 1 || game.markWinID == 2 || game.markWinID == 3) {
                degree = 0;
                fromX = cellRect[0][game.markWinID - 1].centerX() - (int) (winWidth * 0.0625 / 2);
                fromY = (int) (stBoardY);
            } else if (game.markWinID == 4 || game.markWinID == 5 || game.markWinID == 6) {
                degree = -90;
                fromX = (winWidth - (finBoardY - stBoardY)) / 2;
                fromY = cellRect[6 - game.markWinID][0].centerY() + 10;
            } else if (game.markWinID == 7) {
                degree = -45;
                // Shifts the start from the corner cell's centre by half the strip width over root
                // 2. With a 45 pixel strip: 22 squared is 484, halved is 242, root is about 15.6.
                fromX = (int) (cellRect[0][0].centerX() - Math.sqrt(Math.pow(((int) (winWidth * 0.0625)) / 2, 2) / 2));
                fromY = (int) (cellRect[0][0].centerY() + Math.sqrt(Math.pow(((int) (winWidth * 0.0625)) / 2, 2) / 2));
            } else if (game.markWinID == 8) {
                degree = 45;
                fromX = (int) (cellRect[0][2].centerX() - Math.sqrt(Math.pow(((int) (winWidth * 0.0625)) / 2, 2) / 2));
                fromY = (int) (cellRect[0][2].centerY() - Math.sqrt(Math.pow(((int) (winWidth * 0.0625)) / 2, 2) / 2));
            } else {
                degree = 0;
                fromX = (winWidth - (finBoardY - stBoardY)) / 2;
                fromY = stBoardY;
            }
            Bitmap bmp;
            if (game.markWinID == 7 || game.markWinID == 8) {
                // The diagonal runs from the centre of one corner cell to the centre of the
                // opposite one. For side 720 that is root 2 times 480, about 678 pixels.
                int length = (int) Math.sqrt(2 * Math.pow(finBoardY - stBoardY - (finBoardY - stBoardY) / 3, 2));
                bmp = imgManager.getResizedBitmap(bmpWin, length, (int) (winWidth * 0.0625));
            } else
                bmp = imgManager.getResizedBitmap(bmpWin, finBoardY - stBoardY, (int) (winWidth * 0.0625));
            canvas.drawBitmap(bmp, rotateOptions(degree, fromX, fromY), null);
            bmp.recycle();
        }
    }


    private void userTurn() {
        Log.d("userTurn before determine which cell is selected");
        // 8 means no cell matched. Touches outside every touch rect, including the padding gaps,
        // leave it unchanged and are ignored.
        int rowSelected = 8, colSelected = 8;
        for (byte row = 0; row < 3; ++row) {
            for (byte col = 0; col < 3; ++col) {
                if (touchRect[row][col].contains((int) touchX, (int) touchY)) {
                    rowSelected = row;
                    colSelected = col;
                }
            }
        }
        Log.d("userTurn, rowCell=" + rowSelected + ", colCell=" + colSelected);
        // Only empty cells are accepted; tapping an occupied cell changes nothing and keeps the
        // same player's turn.
        if (rowSelected != 8 && colSelected != 8 && game.cells[rowSelected][colSelected].content == Game.Seed.EMPTY) {
            if (multiplayer) {
                // In multiplayer each accepted tap places the current player's seed and passes the
                // turn to the other player.
                if (user1Turn) {
                    game.cells[rowSelected][colSelected].content = game.user1Seed; // perform
                    // selected
                    // action
                    user1Turn = false;
                } else {
                    game.cells[rowSelected][colSelected].content = game.user2Seed; // perform
                    // selected
                    // action
                    user1Turn = true;
                }
            } else {
                if (user1Turn) {
                    game.cells[rowSelected][colSelected].content = game.user1Seed; // perform
                    // selected
                    // action
                    user1Turn = false;
                    // In single player the board is locked after the user's move until compTurn
                    // hands it back.
                    userTouchHold = true;
                }
            }
            invalidate(); // Update graphics
        }
    }

    private void compTurn() {
        Log.d("comp turn");
        btnNewGame.SetButtonPressed(false);
        // A row or column of -1 means the AI found no move; the win and tie checks below still
        // run.
        int[] rowCell = comp.move(); // compute player (comp) move
        if (rowCell[0] != -1 && rowCell[1] != -1) {
            Log.d("comp found move cell");
            game.cells[rowCell[0]][rowCell[1]].content = comp.mySeed; // perform chosen action
        }
        if (game.hasWon(comp.mySeed)) {
            game.roundOver = true;
            game.setMarkedWinLineID();
        } else if (game.isTie()) {
            game.tie = true;
            game.roundOver = true;
        }
        // Always returns the turn to the user and unlocks the board, even when the round has just
        // ended; finishRound locks it again.
        user1Turn = true;
        userTouchHold = false;
        invalidate();
    }

    private void doTurn() {
        Log.d("doTurn");
        btnNewGame.SetButtonPressed(false);
        userTurn();
        invalidate();
        // User 1's win is checked first in both modes, and it is the only win that sets the shared
        // Settings flag.
        if (game.hasWon(game.user1Seed)) {
            game.roundOver = true;
            game.setMarkedWinLineID();
            user1Won = true;
            Settings.GetInstance().isUserWon = true;
        } else {
            if (!multiplayer) {
                if (game.isTie()) {
                    game.tie = true;
                    game.roundOver = true;
                } else {
                    // user1Turn is false only if userTurn placed a seed, so a tap on an occupied
                    // cell does not trigger a computer move.
                    if (!user1Turn) {
                        // compTurn sets roundOver or tie if the computer wins or fills the board,
                        // which the check below then picks up.
                        compTurn();
                        invalidate();
                    }
                }
            } else {
                if (game.hasWon(game.user1Seed) || game.hasWon(game.user2Seed)) {
                    game.roundOver = true;
                    game.setMarkedWinLineID();
                } else if (game.isTie()) {
                    game.tie = true;
                    game.roundOver = true;
                }
            }
        }
        // Reached once per round: after finishRound locks the board, and with roundOver set,
        // onTouchEvent does not call doTurn again.
        if (game.roundOver || game.tie) {
            Log.d("doTurn round finished");
            finishRound();
            invalidate();
        }
    }


    private void newGame() {
        user1Won = false;
        userTouchHold = false;
        /** reset the game-board contents prepare for a new round **/
        game.reset();
        if (!multiplayer) {
            // the user's turn unless the computer opens below
            user1Turn = true;
            if (firstTurnX) {
                if (game.user1Seed == Game.Seed.NOUGHT) {
                    compTurn();
                }
            } else if (InterchangeTurn) {
                // Flips the opener each round. doFirstTurn set user1First true, so round 2 gives
                // user1Turn false and the computer opens, and round 3 goes back to the user.
                user1Turn = !user1First;
                user1First = user1Turn;
                if (!user1Turn) {
                    compTurn();
                }
            } else {
                if (game.user1Seed != Game.Seed.NOUGHT) {
                    compTurn();
                }
            }
        } else {
            if (firstTurnX) {
                user1Turn = false;
                if (game.user1Seed == Game.Seed.CROSS) {
                    showMessage(user1Name + " goes first!");
                    user1Turn = true;
                } else {
                    showMessage(user2Name + " goes first!");
                }
            } else if (InterchangeTurn) {
                user1Turn = !user1First;
                user1First = user1Turn;
                if (user1Turn) {
                    showMessage(user1Name + " goes first!");
                } else {
                    showMessage(user2Name + " goes first!");
                }
            } else {
                user1Turn = false;
                if (game.user1Seed == Game.Seed.NOUGHT) {
                    showMessage(user1Name + " goes first!");
                    user1Turn = true;
                } else {
                    showMessage(user2Name + " goes first!");
                }
            }
        }
        invalidate();
    }

    private void showMessage(final String msg) {
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        // Centred, then raised by 15.625% of the height: 200 pixels on a 1280-tall screen.
        toast.setGravity(Gravity.CENTER, 0, (int) (-winHeight * 0.15625));
        toast.show();
    }

    // Handler for user input.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN does anything; returning true for every action keeps the rest of the
        // gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d("onTouchEvent");

            touchX = event.getX();
            touchY = event.getY();
            // Check if user touched in to the game board while the round is not over
            if (touchY > stBoardY && touchY < finBoardY && !game.roundOver) {
                Log.d("onTouchEvent - kasanie v pole");
                if (!userTouchHold) {
                    doTurn();
                }
            }
            // The buttons are tested on every touch, apart from the board check, so one tap can
            // reach more than one of these blocks.
            if (btnNewGame.OnTouchButton((int) event.getX(), (int) event.getY())) {
                if (game.roundOver || game.tie) {
                    Log.d("Touched new game");
                    newGame();
                } else {
                    showMessage("Finish round before chosing new game!");
                }
            }
            if (btnBack.OnTouchButton((int) event.getX(), (int) event.getY())) {
                // Here scores are saved in both modes; the hardware back key in onKeyDown saves
                // them only in single player.
                reloadStats.saveScores(game, lvl, multiplayer, user1Name, user2Name);
                this.setFocusable(false);
                this.clearFocus();
                ((GameActivity) getContext()).finish();
            }

            // Select Table
            if (btnStats.OnTouchButton((int) event.getX(), (int) event.getY())) {

                // The stats screen is tied to the AI difficulty, so the button does nothing in
                // multiplayer, and onDraw does not draw it there.
                if (!multiplayer) {
                    invokeStats();
                    invalidate();
                }
            }
        }
        return true;
    }

    private void invokeStats() {
        Log.d("GameView - invokeStats() before saveScores");
        // Saved before starting the stats activity, so its tables include the current session.
        reloadStats.saveScores(game, lvl, multiplayer, user1Name, user2Name);
        Log.d("GameView - invokeStats() after saveScores");
        Intent intent = new Intent();
        intent.setClass(mContext, StatsActivity.class);
        int table;
        // Table numbers follow difficulty: 1 for EASY, 2 for MEDIUM, 3 for HARD.
        if (lvl == Game.DiffLvl.MEDIUM) {
            table = 2;
        } else if (lvl == Game.DiffLvl.HARD) {
            table = 3;
        } else {
            table = 1;
        }

        intent.putExtra("table", table); // stats table of the current level

        mContext.startActivity(intent);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background is stretched to the full screen on every frame.
        canvas.drawBitmap(imgManager.getBitmap(R.drawable.game_font, winWidth, winHeight), null,
                backgroundRect, null);
        Log.d("GameView - ondDraw start");
        // A failure while drawing the board skips the marked win line as well
        try {
            for (byte row = 0; row < 3; ++row) // Draw the Seed Table of the game
            {
                for (byte col = 0; col < 3; ++col) {
                    if (game.cells[row][col].content == Game.Seed.CROSS) {
                        canvas.drawBitmap(bmpStar, null, cellRect[row][col], null);
                    }
                    if (game.cells[row][col].content == Game.Seed.NOUGHT) {
                        canvas.drawBitmap(bmpSun, null, cellRect[row][col], null);
                    }
                }
            }
            Log.d("GameView - ondDraw before MarkedWin");
            drawMarkedWin(canvas); // Draw the marked win line
        } catch (NullPointerException ex) {
            Log.d("Game, ondRaw drw board " + ex.getMessage());
            // A null board image, such as after Destroy, is reloaded and another frame is
            // requested so the board appears on the next pass.
            if (bmpStar == null || bmpSun == null) {
                loadImages();
            }
            invalidate();
        }
        Log.d("GameView - ondDraw buttons");
        try {
            // Button positions and bounds are set again on every frame; the stats button is
            // centred using its own width.
            btnNewGame.SetPosition(0, (int) (winHeight - winHeight * 0.075));
            btnNewGame.MarginScreenBound(Button.side.BOTTOM, btnBottomMargin);
            btnNewGame.SetButtonBounds();
            btnNewGame.DrawButton(canvas); // Draw NewGame Button
            btnBack.SetPosition((winWidth / 3) * 2, (int) (winHeight - winHeight * 0.075));
            btnBack.MarginScreenBound(Button.side.BOTTOM, btnBottomMargin);
            btnBack.SetButtonBounds();
            btnBack.DrawButton(canvas); // Draw Back Button
            if (!multiplayer) {
                btnStats.SetPosition(winWidth / 2 - btnStats.OBJECT_WIDTH / 2, (int) (winHeight - winHeight * 0.075));
                btnStats.MarginScreenBound(Button.side.BOTTOM, btnBottomMargin);
                btnStats.SetButtonBounds();
                btnStats.DrawButton(canvas);// Draw Stats Button
            }
        } catch (NullPointerException ex) {
            Log.e("Game, onDraw buttons: " + ex.getMessage());
            initManageMenu();
            invalidate();
        }

        Log.d("GameView - little icons");
        try {
            canvas.drawBitmap(bmpStar, null, smallStarRect, null);
            canvas.drawBitmap(bmpSun, null, smallSunRect, null);

        } catch (NullPointerException ex) {
            Log.d("Game, ondRaw drw board " + ex.getMessage());
            if (bmpStar == null || bmpSun == null) {
                loadImages();
            }
            invalidate();
        }


        Log.d("GameView - ondDrawscores");
        // A set "reset_stats" flag clears the scores once; it is written back as false right away
        // so later frames keep the new scores.
        if (mContext.getSharedPreferences("xo_settings", 0).getBoolean("reset_stats", false)) {
            game.resetScore();
            invalidate();
            mContext.getSharedPreferences("xo_settings", 0).edit().putBoolean("reset_stats", false).commit();
        }
        scorePaint.setColor(getResources().getColor(R.color.light_green));
        // At 720 wide the star score is centred at x 150 and the sun score at x 570. Both sit at y
        // 936 on a 1280-tall screen; the tie count is centred at y 1008.
        canvas.drawText("" + game.starScore, (float) (winWidth * 0.20834), (float) (winHeight - winHeight * 0.26875), scorePaint);
        scorePaint.setColor(getResources().getColor(R.color.orange_medium));
        canvas.drawText("" + game.sunScore, (float) (winWidth - winWidth * 0.20834), (float) (winHeight - winHeight * 0.26875), scorePaint);
        scorePaint.setColor(Color.LTGRAY);
        canvas.drawText("" + game.tieScore, winWidth / 2.0F, (float) (winHeight - winHeight * 0.21250), scorePaint);

        Log.d("GameView - ondDraw finish");
    }

    /**
     * Frees every bitmap this view owns and clears the static images so a later instance loads its
     * own. The game reference is dropped as well.
     */
    public void Destroy() {
        imgManager.recycleBitmaps();
        btnNewGame.deleteImages();
        btnBack.deleteImages();
        btnStats.deleteImages();
        if (bmpStar != null) {
            bmpStar.recycle();
            bmpStar = null;
        }
        if (bmpSun != null) {
            bmpSun.recycle();
            bmpSun = null;
        }
        if (bmpWin != null) {
            bmpWin.recycle();
            bmpWin = null;
        }
        if (game != null) {
            game = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Acts only on the first press of the back key and not on its repeats; scores are saved
        // only in single player before the activity closes.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!multiplayer) {
                reloadStats.saveScores(game, lvl, multiplayer, user1Name, user2Name);
            }
            this.setFocusable(false);
            this.clearFocus();
            ((GameActivity) getContext()).finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void invalidate() {
        Log.d("invalidate");
        super.invalidate();
    }


}
