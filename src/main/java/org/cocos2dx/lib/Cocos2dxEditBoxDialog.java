/*
 * Builds the game's text-input dialog: an EditText set up from the mode, flag, return key and
 * length limit the game passes, with a confirm button below it. The inputType helper turns mode
 * and flag into Android input-type bits. Both the keyboard's editor action and the button lead to
 * confirm. Confirm hands the text to Cocos2dxHelper.do_editbox_callback, which passes it to the
 * game on the GL thread, and then closes the dialog.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The game's text input: its title, its text, the kind of input (mode and flag), the return key
 * and the most characters allowed. The text the user confirms goes to the game.
 */
public class Cocos2dxEditBoxDialog extends Dialog {
	// input modes the game passes
	private static final int INPUT_MODE_ANY = 0;
	private static final int INPUT_MODE_EMAIL = 1;
	private static final int INPUT_MODE_NUMERIC = 2;
	private static final int INPUT_MODE_PHONE = 3;
	private static final int INPUT_MODE_URL = 4;
	private static final int INPUT_MODE_DECIMAL = 5;
	private static final int INPUT_MODE_SINGLE_LINE = 6;
	// input flags the game passes
	private static final int INPUT_FLAG_PASSWORD = 0;
	private static final int INPUT_FLAG_SENSITIVE = 1;
	private static final int INPUT_FLAG_CAPS_WORD = 2;
	private static final int INPUT_FLAG_CAPS_SENTENCE = 3;
	private static final int INPUT_FLAG_CAPS_ALL = 4;
	// return keys the game passes, as the keyboard's actions
	private static final int[] IME_ACTIONS = { EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_DONE,
			EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO };

	private final EditText mInputEditText;

	public Cocos2dxEditBoxDialog(final Context context, final String pTitle, final String pContent,
			final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
		super(context);
		this.setTitle(pTitle);

		this.mInputEditText = new EditText(context);
		this.mInputEditText.setText(pContent);
		this.mInputEditText.setInputType(inputType(pInputMode, pInputFlag));
		// pReturnType indexes IME_ACTIONS, so 1 gives IME_ACTION_DONE. A value outside 0 to 4
		// leaves the EditText's default options. NO_EXTRACT_UI stops the keyboard from replacing
		// the screen with its own full-screen text field.
		if (pReturnType >= 0 && pReturnType < IME_ACTIONS.length)
			this.mInputEditText.setImeOptions(IME_ACTIONS[pReturnType] | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Zero or less means no limit. A limit of 5 cuts "Alexander" to "Alexa" as the text is
		// set, before it can be confirmed.
		if (pMaxLength > 0)
			this.mInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(pMaxLength) });
		// Any editor action confirms, whatever its actionId, including the Enter key of a
		// multi-line field. Returning true stops further handling.
		this.mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Cocos2dxEditBoxDialog.this.confirm();
				return true;
			}
		});

		Button okButton = new Button(context);
		okButton.setText("确定");
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Cocos2dxEditBoxDialog.this.confirm();
			}
		});

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(this.mInputEditText);
		layout.addView(okButton);
		this.setContentView(layout);
	}

	private void confirm() {
		// The text is read before dismiss. The game receives it later, on the GL thread, not
		// during this call.
		Cocos2dxHelper.do_editbox_callback(this.mInputEditText.getText().toString());
		this.dismiss();
	}

	/**
	 * The mode picks the class and variation. An unknown mode falls through to multi-line text,
	 * like INPUT_MODE_ANY.
	 */
	private static int inputType(final int pInputMode, final int pInputFlag) {
		int type;
		switch (pInputMode) {
		case INPUT_MODE_EMAIL:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case INPUT_MODE_NUMERIC:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case INPUT_MODE_PHONE:
			type = InputType.TYPE_CLASS_PHONE;
			break;
		case INPUT_MODE_URL:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case INPUT_MODE_DECIMAL:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case INPUT_MODE_SINGLE_LINE:
			type = InputType.TYPE_CLASS_TEXT;
			break;
		case INPUT_MODE_ANY:
		default:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		}
		// The flag then adjusts the mode's bits. A flag of 0 means password, not "no flag", and a
		// negative or unknown flag keeps the mode's type unchanged. For example, mode 6 with flag
		// 1 gives TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS.
		switch (pInputFlag) {
		case INPUT_FLAG_PASSWORD:
			// a password hides its digits or its text, whatever else the mode asked for
			if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
			// The password case throws away the mode's variation. Email, URL, phone and multi-line
			// all become a plain text password. Mode 2 or 5 still keeps a number class, giving a
			// numeric password.
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		case INPUT_FLAG_SENSITIVE:
			// The text flags are ORed onto whatever class the mode chose, numeric and phone
			// included.
			return type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		case INPUT_FLAG_CAPS_WORD:
			return type | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		case INPUT_FLAG_CAPS_SENTENCE:
			return type | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		case INPUT_FLAG_CAPS_ALL:
			return type | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		default:
			return type;
		}
	}
}
