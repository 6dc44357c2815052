// Stands in for the GL10 that GLSurfaceView hands to the renderer callbacks: libGDX only calls glGetString (to build
// its GLVersion and log) and glViewport on it; its drawing goes through android.opengl.GLES20 (AndroidGL20).
package host;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;

public final class StubGL10 {
    public static final GL10 INSTANCE = (GL10) Proxy.newProxyInstance(
        GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGetString":
                    switch ((Integer) args[0]) {
                        case GL10.GL_VERSION: return "OpenGL ES 2.0 Robolectric-stub";
                        case GL10.GL_VENDOR: return "Robolectric";
                        case GL10.GL_RENDERER: return "no-op";
                        case GL10.GL_EXTENSIONS: return "";
                        default: return null;
                    }
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "StubGL10";
                // Every other call, glViewport included, does nothing and returns false, 0, 0f or
                // null, unlike a real GL10.
                default:
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == float.class) return 0f;
                    return null;
            }
        });

    private StubGL10() {}
}
