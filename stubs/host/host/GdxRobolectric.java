// Stands in for GLSurfaceView's GL thread under Robolectric: calls the real AndroidGraphics renderer callbacks
// (onSurfaceCreated / onSurfaceChanged / onDrawFrame) on the calling thread, so create/resize/render,
// Gdx.app.postRunnable and the backend's input queue run as on a device, but synchronously.
package host;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric's GLSurfaceView still starts its real GLThread; it never gets a surface, so it never renders, but it
 * runs events queued with GLSurfaceView.queueEvent (AndroidGraphics.pause() uses that). Needs the EGLImpl and
 * EGLContextImpl stand-ins, GdxShadowGLES20 (robolectric.properties) and gdx-platform:natives-desktop.
 */
public final class GdxRobolectric {
    private final AndroidApplication app;
    private final AndroidGraphics graphics;
    private final View view;
    private final GL10 gl = StubGL10.INSTANCE;

    private GdxRobolectric(AndroidApplication app) {
        this.app = app;
        this.graphics = (AndroidGraphics) app.getGraphics();
        this.view = graphics.getView();
    }

    /** onSurfaceCreated + onSurfaceChanged at the GL view's laid-out size: create() and resize(). After setup(). */
    public static GdxRobolectric startGl(AndroidApplication app) {
        GdxRobolectric driver = new GdxRobolectric(app);
        int w = driver.view.getWidth(), h = driver.view.getHeight();
        if (w == 0 || h == 0) throw new IllegalStateException("GL view not laid out; use buildActivity(..).setup()");
        driver.graphics.onSurfaceCreated(driver.gl, null);
        driver.graphics.onSurfaceChanged(driver.gl, w, h);
        return driver;
    }

    /** Idles the main looper, then one onDrawFrame: posted runnables, input events, render(). */
    public GdxRobolectric frame() {
        ShadowLooper.idleMainLooper();
        // Draws only when called: GLSurfaceView's own thread renders continuously by default, but
        // here no frame runs between calls.
        graphics.onDrawFrame(gl);
        return this;
    }

    /** One frame whose Gdx.graphics.getDeltaTime() is the given one (backdates AndroidGraphics.lastFrameTime). */
    public GdxRobolectric frame(float deltaSeconds) {
        ShadowLooper.idleMainLooper();
        try {
            Field lastFrameTime = AndroidGraphics.class.getDeclaredField("lastFrameTime");
            lastFrameTime.setAccessible(true);
            // lastFrameTime is set deltaSeconds back, so frame(0.5f) reports a delta of about 0.5
            // s rather than the real time since the last frame.
            lastFrameTime.setLong(graphics, System.nanoTime() - (long) (deltaSeconds * 1e9));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        graphics.onDrawFrame(gl);
        return this;
    }

    public GdxRobolectric frames(int n) {
        for (int i = 0; i < n; i++) frame();
        return this;
    }

    /**
     * A finger tap at GL-view coordinates (origin top-left): DOWN and UP through the activity's window to the GL view's
     * OnTouchListener (DefaultAndroidInput), then one frame so that processEvents() hands them to the InputProcessor.
     */
    public GdxRobolectric tap(float x, float y) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, origin[0] + x, origin[1] + y, 0);
        app.dispatchTouchEvent(down);
        app.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        return frame();
    }

    /**
     * Waits until the real GLThread has run everything queued with GLSurfaceView.queueEvent. Needed after pause():
     * AndroidGraphics.pause() returns once the GL thread took the flag, before ApplicationListener.pause() has run.
     */
    public GdxRobolectric awaitGlThread() {
        CountDownLatch latch = new CountDownLatch(1);
        ((GLSurfaceView) view).queueEvent(latch::countDown);
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("GLThread ran no queued event in 10 s");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
        return this;
    }

    /**
     * finish() + pause/stop/destroy, ending with dispose() done. When finishing, AndroidApplication.onPause() calls
     * AndroidGraphics.destroy(), which waits with no timeout for the GL thread's next onDrawFrame; a watcher queues
     * that frame on the GLThread once the calling thread blocks there (pause() itself uses wait(4000)).
     */
    public void finish(ActivityController<? extends AndroidApplication> controller) {
        Thread caller = Thread.currentThread();
        AtomicBoolean done = new AtomicBoolean();
        AtomicBoolean frameQueued = new AtomicBoolean();
        CountDownLatch frameRan = new CountDownLatch(1);
        Thread watcher = new Thread(() -> {
            while (!done.get()) {
                // A device's GL thread would reach its next onDrawFrame by itself; here a frame is
                // queued to it only while the caller is WAITING, and at most one at a time.
                if (caller.getState() == Thread.State.WAITING && frameQueued.compareAndSet(false, true)) {
                    ((GLSurfaceView) view).queueEvent(() -> {
                        graphics.onDrawFrame(gl);
                        frameRan.countDown();
                        frameQueued.set(false);
                    });
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "gdx-destroy-watcher");
        watcher.setDaemon(true);
        if (!app.isFinishing()) app.finish();
        watcher.start();
        try {
            controller.pause().stop().destroy();
            if (!frameRan.await(10, TimeUnit.SECONDS)) throw new AssertionError("no destroy frame ran");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        } finally {
            done.set(true);
        }
    }
}
