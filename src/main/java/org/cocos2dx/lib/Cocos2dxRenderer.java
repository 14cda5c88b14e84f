/*
 * Forwards the GL thread's surface and frame events to the game's native code.
 */
package org.cocos2dx.lib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLSurfaceView;

/**
 * Hands the GL surface and each frame to the game.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
	}

	@Override
	public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
		// This runs on every size change, not only once, so the game receives the current width
		// and height each time the surface is resized or recreated.
		Cocos2dxHelper.nativeinit(pWidth, pHeight);
	}

	@Override
	public void onDrawFrame(final GL10 pGL10) {
		// Called once per frame on the GL thread; the game draws the whole frame in native code.
		Cocos2dxHelper.nativerender();
	}
}
