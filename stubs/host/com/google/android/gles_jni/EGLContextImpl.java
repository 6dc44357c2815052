// Stands in for the framework's EGLContextImpl on the JVM (test class path only): EGL10's static initializer builds
// EGL_NO_CONTEXT = new EGLContextImpl(0), and the framework constructor creates a JNI-backed GLImpl.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) { mEGLContext = ctx; }

    /**
     * Every context shares one StubGL10, not a GL of its own.
     */
    @Override public GL getGL() { return host.StubGL10.INSTANCE; }

    @Override public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override public int hashCode() { return Long.hashCode(mEGLContext); }
}
