/*
 * EditText that fires IME_ACTION_DONE through its own editor-action handling when editing ends.
 * This happens when the back key is released before the input method sees it, and when composing
 * finishes while the input method manager reports itself inactive. Its input connection edits the
 * field's own text, and the system-service lookup needs ActivityMain.instance to be set.
 */
package com.tencent.qqnbg;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MyEditText extends EditText {

	private class MyInputConnection extends BaseInputConnection {

		private MyEditText m_editText;
		private boolean m_finished;

		public MyInputConnection(View targetView, boolean fullEditor,
				MyEditText editText) {
			super(targetView, fullEditor);
			m_editText = editText;
			m_finished = false;
		}

		// typed text lands in the field itself
		public Editable getEditable() {
			return m_editText.getEditableText();
		}

		public boolean finishComposingText() {
			boolean ret = super.finishComposingText();

			InputMethodManager imm = (InputMethodManager) ActivityMain.instance
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// The done action is sent only when the manager is inactive, so ordinary composing
			// does not end editing.
			if (!imm.isActive()) {
				m_editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
			return ret;
		}
	};

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// The base call still fills outAttrs; its connection is discarded in favour of one in
		// full-editor mode.
		super.onCreateInputConnection(outAttrs);
		return new MyInputConnection(this, true, this);
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				this.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		}
		// The event is still passed on, so the back key keeps its usual effect on the input
		// method.
		return super.dispatchKeyEventPreIme(event);
	}

}
