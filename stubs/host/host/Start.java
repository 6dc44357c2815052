// Stands in for the device and its user (the README start): starts an activity under Robolectric with the real
// classes and obeys typed commands, printing after each what the screen shows. It adds no logic of the game.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import app.game.GameScene;
import app.view.TileActor;

/**
 * {@code mvn -q -B test -Dtest=host.Start -Dactivity=MainActivity -Dcmd="tap 136,202; back"} (-Dextra.KEY=VALUE puts a
 * string extra on the start intent). Commands, separated by ';': {@code tap TEXT} (a text, or the region NAME of an
 * image shown as {@code <NAME>}), {@code tap X,Y} (screen pixels), {@code cell R,C} (a board tile), {@code back},
 * {@code type [ID=]TEXT} (into that EditText, else the focused or first one; on a libGDX screen the keyboard replaces
 * the text of the focused or first text field), {@code answer} (a parent's answer to the shown sum), {@code frames N}
 * (libGDX), {@code wait S} (seconds of the main looper clock), {@code video watched} (the next rewarded video is
 * watched to its end). As on a device, an activity started by the current one becomes current, and a finishing one is
 * destroyed, its result goes to its caller, and the caller resumes.
 * Tests use {@link #launch} and {@link #run}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the start opens without -Dactivity: the launcher activity. */
    static final String DEFAULT = "fendevik.studio.tictactoe.AndroidLauncher";

    private static final class Screen {
        final ActivityController<? extends Activity> ctl;
        final Intent request; // the intent it was started with for a result, or null
        GdxRobolectric gdx;

        Screen(ActivityController<? extends Activity> ctl, Intent request) {
            this.ctl = ctl;
            this.request = request;
        }
    }

    /**
     * One stack for the whole app, whose head is the current screen: an intent that would open a
     * new task on a device is pushed here all the same.
     */
    private final ArrayDeque<Screen> stack = new ArrayDeque<>();
    private File shots; // PNG folder of the start; tests write none
    private int count, toasts;
    private final StringBuilder notes = new StringBuilder();

    @Test
    public void start() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String name = System.getProperty("activity", DEFAULT);
        Intent intent = new Intent().setClassName(pkg, name.contains(".") ? name : pkg + "." + name);
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("extra."))
            .forEach(k -> intent.putExtra(k.substring(6), System.getProperty(k)));
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("pref."))
            .forEach(k -> store(k.substring(5, k.indexOf('.', 5)), k.substring(k.indexOf('.', 5) + 1), System.getProperty(k)));
        shots = new File("target/screens");
        shots.mkdirs();
        for (File f : shots.listFiles()) f.delete();
        System.out.println(open(intent));
        for (String c : System.getProperty("cmd", "").split(";")) {
            if (c.isBlank()) continue;
            System.out.println("> " + c.trim());
            try {
                System.out.println(run(c));
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    /** Starts an activity as the launcher would (for tests). */
    public static Start launch(Class<? extends Activity> cls) {
        Start s = new Start();
        s.open(new Intent(RuntimeEnvironment.getApplication(), cls));
        return s;
    }
    /** Starts the activity an intent names, as the launcher would (for tests). */
    public String open(Intent intent) {
        inProcess(() -> {
            push(intent, null);
            settle();
        });
        return screen();
    }

    /** A value the app stored on the device before (SharedPreferences file, key, int/boolean/text). */
    public static void store(String file, String key, String value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(file, 0).edit();
        // Any text of digits, with an optional minus, is stored as an int, so "007" becomes 7 and
        // a number too large for an int throws; a long, or a string of digits, cannot be stored
        // this way.
        if (value.matches("-?\\d+")) e.putInt(key, Integer.parseInt(value));
        else if (value.matches("true|false")) e.putBoolean(key, Boolean.parseBoolean(value));
        else e.putString(key, value);
        e.commit();
    }

    /** Thrown in place of System.exit: the app's process ends. */
    private static final class ProcessEnd extends SecurityException {
    }

    /**
     * Runs app code as its process: System.exit ends the process, not the start. As on a device, the app's activities
     * are then gone, and an activity it started just before (its error screen, in a task of its own) comes up.
     */
    private void inProcess(Runnable r) {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkPermission(java.security.Permission p, Object context) { }
            // Only exit is refused; every other permission check passes. The manager is installed
            // only while r runs, so an exit outside run or open still ends the JVM.
            @Override public void checkExit(int status) { throw new ProcessEnd(); }
        });
        try {
            r.run();
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t != null && !(t instanceof ProcessEnd)) t = t.getCause();
            if (t == null) throw e;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Every screen is dropped with no pause, stop or destroy, as a killed process gets
            // none.
            stack.clear();
            notes.append("  (the app's process has ended)\n");
            if (next != null && next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()) != null) {
                push(next, null);
                settle();
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Obeys one or more ';'-separated commands; returns what the screen then shows. */
    public String run(String commands) {
        inProcess(() -> commands(commands));
        return screen();
    }

    private void commands(String commands) {
        for (String c : commands.split(";")) {
            if (c.isBlank()) continue;
            if (stack.isEmpty()) throw new IllegalStateException("the app has closed");
            String[] w = c.trim().split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "tap":
                    if (arg.matches("\\d+\\s*,\\s*\\d+")) {
                        String[] xy = arg.split("\\s*,\\s*");
                        tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    } else {
                        tapText(arg);
                    }
                    break;
                case "cell": { // the tile at row R, column C of the shown board
                    if (!(current() instanceof GameScene)) throw new IllegalStateException("no board on the screen");
                    String[] rc = arg.split("\\s*,\\s*");
                    TileActor t = ((GameScene) current()).tiles[Integer.parseInt(rc[0])][Integer.parseInt(rc[1])];
                    tap(t.getParent(), t.centerX, t.centerY);
                    break;
                }
                case "back": back(); break;
                case "type": type(arg); break;
                case "frames": gdx().frames(Integer.parseInt(arg)); break;
                case "wait":
                    for (int i = 0, n = Math.round(Float.parseFloat(arg) * 30); i < n; i++) {
                        // Time passes in 33 ms steps, each followed by one libGDX frame that
                        // reports 1/30 s, so "wait 0.5" gives 15 steps; a device's clock and
                        // frames run continuously instead.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
                        if (top().gdx != null) top().gdx.frame(1 / 30f);
                    }
                    break;
                case "account": account(arg); break;
                case "answer": { // a parent works out the product that the shown dialog asks for and types it
                    if (dialog() == null) throw new IllegalStateException("no question on the screen");
                    StringBuilder question = new StringBuilder();
                    texts(root(dialog()), "", question);
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(question);
                    long product = 1;
                    while (m.find()) product *= Long.parseLong(m.group());
                    type(String.valueOf(product));
                    break;
                }
                case "video": // the user watches the next rewarded video to its end
                    if (!arg.equals("watched")) throw new IllegalArgumentException("video watched");
                    ((fendevik.studio.tictactoe.AndroidLauncher) activity()).adManager.setRewardEarned(true);
                    break;
                case "peer": peer(arg); break;
                case "config": { // a value on the Remote Config "server", fetched by the app's next fetch
                    String[] kv = arg.split("\\s+", 2);
                    com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setRemoteValue(kv[0], kv[1]);
                    break;
                }
                case "sleep": // real time, which libGDX's Timer counts (its countdowns), with a frame every 0.1 s
                    // Real time passes here, 100 ms at a time, so "sleep 1.5" takes 15 sleeps and
                    // 15 frames.
                    for (int i = 0, n = Math.round(Float.parseFloat(arg) * 10); i < n; i++) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        if (top().gdx != null) top().gdx.frame();
                    }
                    break;
                case "network":
                    networkOn = arg.trim().equals("on");
                    toldNetwork.clear();
                    break;
                default: throw new IllegalArgumentException("unknown command: " + c);
            }
            settle();
        }
    }

    /** The current activity. */
    public Activity activity() { return top().ctl.get(); }

    private Screen top() { return stack.peek(); }

    private GdxRobolectric gdx() {
        if (top().gdx == null) throw new IllegalStateException("not a libGDX screen");
        return top().gdx;
    }

    private void push(Intent intent, Intent request) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Screen s = new Screen(Robolectric.buildActivity(cls, intent).setup(), request);
            stack.push(s);
            if (s.ctl.get() instanceof AndroidApplication) {
                try {
                    s.gdx = GdxRobolectric.startGl((AndroidApplication) s.ctl.get());
                } catch (RuntimeException e) { // on a device the GL thread dies of it: its uncaught handler has it
                    Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
                    if (h == null) throw e;
                    h.uncaughtException(Thread.currentThread(), e);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows starts and finishes until the current activity is settled, as the device's activity manager would. */
    private void settle() {
        reportNetwork();
        // At most 20 starts, finishes or frames are followed per call; a longer chain is left
        // where it stands.
        for (int guard = 0; guard < 20 && !stack.isEmpty(); guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            Screen top = top();
            Activity a = top.ctl.get();
            IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            if (next != null) {
                shadowOf(a).getNextStartedActivity(); // the same start, from the plain list
                if (next.intent.resolveActivity(a.getPackageManager()) == null) {
                    // An intent that the package manager resolves to no activity opens nothing
                    // here; it only shows up in the next printout.
                    notes.append("  outside the app: ").append(next.intent.getAction()).append(' ')
                        .append(next.intent.getData()).append('\n');
                } else {
                    top.ctl.pause();
                    // A requestCode of 0 or more marks a start for a result. The intent is kept so
                    // that the result can be delivered to the caller with it once this screen
                    // finishes.
                    push(next.intent, next.requestCode >= 0 ? next.intent : null);
                    top.ctl.stop();
                }
            } else if (a.isFinishing()) {
                stack.pop();
                if (top.gdx != null) top.gdx.finish((ActivityController<? extends AndroidApplication>) top.ctl);
                else top.ctl.pause();
                Screen caller = top();
                if (caller != null) {
                    caller.ctl.restart();
                    if (top.request != null)
                        shadowOf(caller.ctl.get()).receiveResult(top.request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                    caller.ctl.resume();
                }
                if (top.gdx == null) top.ctl.stop().destroy();
            } else {
                if (top.gdx == null) return;
                top.gdx.frame(); // what the frame did (a finish, a start) is followed too
                shadowOf(Looper.getMainLooper()).idle();
                if (!a.isFinishing() && shadowOf(a).peekNextStartedActivity() == null) return;
            }
        }
    }

    /** The dialog shown over the current activity, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // Only a dialog whose context unwraps to the current activity counts, so a dialog left
            // from an earlier screen is ignored.
            if (d.isShowing() && c == activity()) return d;
        }
        return null;
    }

    /** The focused window: the dialog over the activity, or the activity. */
    private Window.Callback window() {
        Dialog d = dialog();
        return d != null ? d : activity();
    }

    private static View root(Window.Callback w) {
        return (w instanceof Dialog ? ((Dialog) w).getWindow() : ((Activity) w).getWindow()).getDecorView();
    }

    /** A finger at screen pixel x,y: DOWN and UP through the focused window. */
    private void tap(int x, int y) {
        Window.Callback w = window();
        int[] at = new int[2];
        root(w).getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0);
        w.dispatchTouchEvent(down);
        w.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A finger at a point of a libGDX actor (its own coordinates). */
    private void tap(Actor actor, float x, float y) {
        Vector2 p = actor.localToScreenCoordinates(new Vector2(x, y));
        top().gdx.tap(p.x, p.y);
    }

    /** Taps the middle of the shown view (or libGDX actor) with this text, its surrounding spaces aside, or image. */
    private void tapText(String text) {
        Window.Callback w = window();
        if (w == activity() && top().gdx != null) {
            for (Actor actor : actors()) {
                String t = text(actor);
                if ((t != null && text.equals(t.trim())) || text.equals(icon(actor))) {
                    tap(actor, actor.getWidth() / 2, actor.getHeight() / 2);
                    return;
                }
            }
        }
        for (View v : views(root(w), new ArrayList<>())) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
                v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolls to it
                shadowOf(Looper.getMainLooper()).idle();
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                tap(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
                return;
            }
        }
        throw new IllegalArgumentException("no text \"" + text + "\" on the screen");
    }

    /** The back key, down and up, through the focused window. */
    private void back() {
        Window.Callback w = window();
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Types into the EditText with that id name, else the focused one, else the first shown. On a libGDX screen it taps
     * the keyboard-focused text field, else the first shown one, at its end; the soft keyboard then deletes what it
     * holds and commits the text, as key events through the activity's window.
     */
    private void type(String arg) {
        if (window() == activity() && top().gdx != null) {
            TextField f = null;
            for (Actor a : actors()) if (a instanceof TextField && (f == null || a.hasKeyboardFocus())) f = (TextField) a;
            if (f == null) throw new IllegalArgumentException("no text field on the screen");
            tap(f, f.getWidth() - 4, f.getHeight() / 2);
            for (int i = f.getText().length(); i > 0; i--) {
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            // After one DEL for each character already there, the whole text arrives as one
            // ACTION_MULTIPLE key event, the way a soft keyboard may commit it.
            activity().dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), arg, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
            return;
        }
        View root = root(window());
        int eq = arg.indexOf('=');
        int id = eq < 0 ? 0 : activity().getResources().getIdentifier(arg.substring(0, eq), "id", activity().getPackageName());
        View v = id != 0 ? root.findViewById(id) : root.findFocus();
        if (id != 0) arg = arg.substring(eq + 1);
        if (!(v instanceof EditText))
            for (View e : views(root, new ArrayList<>())) if (e instanceof EditText) { v = e; break; }
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no text field on the screen");
        v.requestFocus();
        ((EditText) v).setText(arg);
    }

    private static List<View> views(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Texts of a window's shown views, one line each. */
    private static void texts(View root, String prefix, StringBuilder out) {
        for (View v : views(root, new ArrayList<>())) {
            if (!(v instanceof TextView) || (((TextView) v).getText().length() == 0 && !(v instanceof EditText))) continue;
            String t = ((TextView) v).getText().toString();
            if (v instanceof EditText) t = (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + "=\"" + t + "\"";
            else if (v instanceof CompoundButton) t = (((CompoundButton) v).isChecked() ? "(x) " : "( ) ") + t;
            else if (v.isClickable()) t = "[" + t + "]";
            out.append(prefix).append(t).append('\n');
        }
    }

    /** The current screen: activity (or libGDX scene), texts, dialog, toasts since the last command, PNG. */
    private String screen() {
        StringBuilder out = new StringBuilder(notes);
        notes.setLength(0);
        if (stack.isEmpty()) return out.append("(the app has closed: home screen)").toString();
        Activity a = activity();
        out.insert(0, "== " + a.getClass().getSimpleName() + (top().gdx != null ? " / scene " + scene() : "") + "\n");
        if (top().gdx != null) {
            for (Actor t : actors()) {
                String icon = icon(t);
                if (t instanceof TextField) out.append("  =\"").append(((TextField) t).getText()).append("\"\n");
                else if (icon != null) out.append("  <").append(icon).append(">\n");
                else if (text(t) != null) out.append(t instanceof TextButton ? "  [" + text(t) + "]\n" : "  " + text(t) + "\n");
            }
            if (current() instanceof GameScene) { // the board, row 0 first
                TileActor[][] tiles = ((GameScene) current()).tiles;
                for (int r = 0; tiles != null && r < tiles.length; r++) {
                    out.append(String.format("  %2d ", r));
                    for (TileActor tile : tiles[r]) out.append(mark(tile));
                    out.append('\n');
                }
            }
        } else {
            texts(a.getWindow().getDecorView(), "  ", out);
            File png = render(a);
            if (png != null) out.insert(out.indexOf("\n"), "  " + png);
        }
        Dialog d = dialog();
        if (d != null) texts(d.getWindow().getDecorView(), "  dialog: ", out);
        List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            out.append("  toast: ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
        return out.toString();
    }

    /** Draws the screen as the display would (this also runs the views' onDraw); writes a PNG for the start. */
    private File render(Activity a) {
        View decor = a.getWindow().getDecorView();
        // At least 1 by 1, so a decor that is not laid out still gives a picture.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centred over a dim layer; its window's own gravity and offsets
            // are not applied.
            canvas.drawColor(0x99000000);
            canvas.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        if (shots == null) return null;
        File f = new File(shots, String.format("%02d-%s.png", ++count, a.getClass().getSimpleName()));
        try (FileOutputStream o = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }

    // libGDX screens: the scene is the Game's current Screen, its texts those of the Stage that takes the input.

    private String scene() {
        return current().getClass().getName().replaceAll(".*[.$]", "");
    }

    /** The Game's current Screen, else the application listener. */
    private Object current() {
        Object listener = ((AndroidApplication) activity()).getApplicationListener();
        Object screen = listener instanceof Game ? ((Game) listener).getScreen() : null;
        return screen != null ? screen : listener;
    }

    private static List<Actor> actors() {
        List<Actor> out = new ArrayList<>();
        InputProcessor p = Gdx.input.getInputProcessor();
        List<InputProcessor> ps = new ArrayList<>();
        if (p instanceof InputMultiplexer) for (InputProcessor q : ((InputMultiplexer) p).getProcessors()) ps.add(q);
        else if (p != null) ps.add(p);
        for (InputProcessor q : ps) if (q instanceof Stage) actors(((Stage) q).getRoot(), out);
        return out;
    }

    private static void actors(Actor a, List<Actor> out) {
        if (!a.isVisible()) return;
        if (onScreen(a)) out.add(a);
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) actors(c, out);
    }

    /** Whether any of an actor's box lies inside the screen. */
    private static boolean onScreen(Actor a) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vector2 p = a.localToScreenCoordinates(new Vector2(i % 2 * a.getWidth(), i / 2 * a.getHeight()));
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        return maxX > 0 && minX < Gdx.graphics.getWidth() && maxY > 0 && minY < Gdx.graphics.getHeight();
    }

    /**
     * The atlas region (else the image file) that an image taking touches draws: an Image or ImageButton with a
     * listener, touchable, in no untouchable group. Null for any other actor.
     */
    private static String icon(Actor a) {
        Drawable d = a instanceof ImageButton ? ((ImageButton) a).getImage().getDrawable() : a instanceof Image ? ((Image) a).getDrawable() : null;
        if (a instanceof ImageButton && d == null) d = ((ImageButton) a).getBackground();
        if (!(d instanceof TextureRegionDrawable) || a.getListeners().isEmpty() || !a.isTouchable()) return null;
        for (Actor p = a.getParent(); p != null; p = p.getParent()) if (p.getTouchable() == Touchable.disabled) return null;
        TextureRegion r = ((TextureRegionDrawable) d).getRegion();
        if (r instanceof TextureAtlas.AtlasRegion) return ((TextureAtlas.AtlasRegion) r).name;
        TextureData data = r.getTexture().getTextureData();
        return data instanceof FileTextureData ? ((FileTextureData) data).getFileHandle().nameWithoutExtension() : "image";
    }

    /** A board tile as the screen shows it: X, O, # block, c clone, b bomb, . empty. */
    private static char mark(TileActor tile) {
        Object s = tile.isVisible() ? ReflectionHelpers.getField(tile, "sprite") : null;
        app.layout.ThemeSelection set = app.settings.GameSettings.getInstance().getSelectedSet();
        app.manager.ResourcesManager res = app.manager.ResourcesManager.getInstance();
        return s == null ? '.' : s == set.crossRegion ? 'X' : s == set.noughtRegion ? 'O' : s == res.themeRegion ? '#'
            : s == res.addGreenRegion ? 'c' : s == res.radioactivityRegion ? 'b' : '?';
    }

    private static String text(Actor a) {
        if (a instanceof Label && !(a.getParent() instanceof TextButton)) return ((Label) a).getText().toString();
        if (a instanceof TextButton) return ((TextButton) a).getText().toString();
        return null;
    }

    // The device's Google account and the second player of an online game (the README start).

    /** {@code account ID NAME}: the device has this Google account, so Play Games sign-in goes through. */
    private static void account(String arg) {
        String[] w = arg.trim().split("\\s+", 2);
        gameservices.GameServices.getInstance().allowSignIn(w[0], w.length > 1 ? w[1] : w[0]);
    }

    private network.MultiPlayerService peer;
    private app.model.GameBoard peerBoard = app.model.GameBoard.BOARD_8x10;
    private int peerMoves;
    private int peerRound;

    /**
     * The second player, on another "device" of the same in-process server: {@code peer create [BOARD] [X|O]},
     * {@code peer join [BOARD]} (the first open room there), {@code peer accept}, {@code peer decline}, {@code peer round [N]} (the board of round N, or the next, in a room Bob made),
     * {@code peer move R,C[,ROUND]} (by default in the round of the current board), {@code peer leave}, {@code peer version N}
     * (the server's latest app version). What the peer hears is printed. It does nothing by itself.
     */
    private void peer(String arg) {
        String[] w = arg.trim().split("\\s+");
        if (peer == null) {
            peer = new network.MultiPlayerService();
            peer.setUserId("peer");
            peer.setUserName("Bob");
            peer.connect((multiplayer.MultiPlayerNetListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{multiplayer.MultiPlayerNetListener.class}, (p, m, a) -> {
                    notes.append("  peer hears: ").append(m.getName())
                        .append(a == null ? "" : java.util.Arrays.deepToString(a).replaceAll("@[0-9a-f]+", "")).append('\n');
                    return null;
                }));
        }
        if (w.length > 1 && w[1].startsWith("BOARD_")) peerBoard = app.model.GameBoard.valueOf(w[1]);
        com.google.firebase.database.DatabaseReference db = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
        switch (w[0]) {
            case "create":
                // Only an argument ending in " O" makes the peer play noughts; anything else,
                // including no seed, gives crosses.
                com.veldenix.shared.multiplayer.data.Seed seed = arg.trim().endsWith(" O")
                    ? com.veldenix.shared.multiplayer.data.Seed.NOUGHT : com.veldenix.shared.multiplayer.data.Seed.CROSS;
                peer.startGame(peerBoard, peerBoard.getHeight(), peerBoard.getWidth(), seed);
                break;
            case "join":
                Object rooms = read(db.child(app.firebase.DbPaths.roomsPath(peerBoard.name())));
                String key = null;
                if (rooms instanceof java.util.Map)
                    for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) rooms).entrySet())
                        if ("open".equals(((java.util.Map<?, ?>) e.getValue()).get("status")) && key == null) key = (String) e.getKey();
                if (key == null) throw new IllegalStateException("no open room on " + peerBoard);
                peer.joinRoom(peerBoard, key);
                break;
            case "accept":
                peer.acceptInvitation();
                break;
            case "decline": peer.declineInvitation(); break;
            case "move":
                String[] rc = w[1].split(",");
                Object round = rc.length > 2 ? Long.valueOf(rc[2].trim())
                    : read(db.child(app.firebase.DbPaths.preFilledRoundPath() + "/round"));
                peer.sendMove(new com.veldenix.shared.multiplayer.data.db.Move(Integer.parseInt(rc[0].trim()),
                    Integer.parseInt(rc[1].trim()), round == null ? 1 : ((Number) round).intValue(), ++peerMoves));
                break;
            case "round": // the board of a round in its room, made as the creator's game makes it
                app.model.Cell[][] cells = new app.model.Cell[peerBoard.getHeight()][peerBoard.getWidth()];
                for (int r = 0; r < cells.length; r++)
                    for (int c = 0; c < cells[r].length; c++) cells[r][c] = new app.model.Cell(r, c);
                app.ai.minimax.BoardGenerator.INSTANCE.generate(cells);
                new observer.NewRoundPreFilledDataObserver().createRoundWithPreFilledBoard(peerBoard,
                    w.length > 1 ? Integer.parseInt(w[1]) : ++peerRound, cells);
                break;
            case "leave": peer.leaveGame(false); break;
            case "version": db.child(app.firebase.DbPaths.LATEST_VERSION).setValue(Long.parseLong(w[1])); break;
            default: throw new IllegalArgumentException("peer create|join|accept|decline|round [N]|move R,C[,ROUND]|leave|version N");
        }
    }

    /** A value of the server, as a client reads it. */
    private static Object read(com.google.firebase.database.DatabaseReference ref) {
        Object[] value = {null};
        boolean[] done = {false};
        ref.addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
                done[0] = true;
            }
        });
        while (!done[0]) shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    // The device's network: on unless `network off`. As on a device, the platform reports the default network to
    // each callback registered for it, and again to all when it changes.

    private boolean networkOn = true;
    private final java.util.Set<Object> toldNetwork = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private void reportNetwork() {
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        // Every callback gets this same network, Wi-Fi with validated internet, and is told only
        // once. The network command clears toldNetwork, so all callbacks are told again, and get
        // onLost when the network is off.
        android.net.Network net = org.robolectric.shadows.ShadowNetwork.newInstance(1);
        for (android.net.ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            if (!toldNetwork.add(cb)) continue;
            if (!networkOn) {
                cb.onLost(net);
                continue;
            }
            android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            cb.onAvailable(net);
            cb.onCapabilitiesChanged(net, caps);
        }
    }
}
