/*
 * Subclasses EditText with only the context constructor and adds no behaviour of its own.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.widget.EditText;

public class Cocos2dxEditText extends EditText {
	public Cocos2dxEditText(final Context context) {
		super(context);
	}
}
