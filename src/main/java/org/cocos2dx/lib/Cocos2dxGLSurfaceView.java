/*
 * Wraps GLSurfaceView for the game. The constructor requests an OpenGL ES 2 context, which
 * GLSurfaceView requires before setRenderer. Any later setCocos2dxRenderer call therefore comes
 * after it. The edit text passed in is only stored.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	private Cocos2dxEditText mCocos2dxEditText;

	public Cocos2dxGLSurfaceView(final Context context) {
		super(context);
		this.setEGLContextClientVersion(2);
	}

	public void setCocos2dxRenderer(final Cocos2dxRenderer renderer) {
		this.setRenderer(renderer);
	}

	public void setCocos2dxEditText(final Cocos2dxEditText editText) {
		this.mCocos2dxEditText = editText;
	}
}
