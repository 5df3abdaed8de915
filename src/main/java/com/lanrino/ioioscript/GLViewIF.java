package com.lanrino.ioioscript;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 surface for a script, with a renderer that fits the viewport to the surface and
 * clears each frame.
 */
public class GLViewIF extends GLSurfaceView {
    public IOIOScript script;
    public String options;

    /** Sets the viewport to the surface's size and clears every frame to opaque black. */
    public static class ClearRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }
    }

    public GLViewIF(Context context, IOIOScript script, String options) {
        super(context);
        this.script = script;
        this.options = options;
        setEGLContextClientVersion(2);
        setRenderer(new ClearRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
