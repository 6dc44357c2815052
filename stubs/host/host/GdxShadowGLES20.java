// Stands in for the GPU's answers to libGDX's GLES20 queries under Robolectric (registered in robolectric.properties):
// every native GLES20 method is a no-op there, and the stock ShadowGLES20 answers only the int[] overloads, while
// libGDX's AndroidGL20 asks the IntBuffer ones (else "Error compiling shader") and GL_EXTENSIONS (else an NPE).
package host;

import android.opengl.GLES20;
import java.nio.IntBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GdxShadowGLES20 extends ShadowGLES20 {
    private static int bufferCount;

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        // Every shader compiles; other pnames leave params untouched, where a GPU fills them.
        if (pname == GLES20.GL_COMPILE_STATUS) params.put(params.position(), GLES20.GL_TRUE);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        if (pname == GLES20.GL_LINK_STATUS) params.put(params.position(), GLES20.GL_TRUE);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        // Buffer names count up from 1 over the whole run and are never reused.
        for (int i = 0; i < n; i++) buffers[offset + i] = ++bufferCount;
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 Robolectric-stub";
            case GLES20.GL_VENDOR: return "Robolectric";
            case GLES20.GL_RENDERER: return "no-op";
            case GLES20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS: return "";
            default: return null;
        }
    }
}
