package com.tencent.qqnbg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.tencent.qqyujian.ShadowYujianLib;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The text field that the game places over its screen. */
@RunWith(RobolectricTestRunner.class)
public class TextFieldTest
{
	private ActivityMain main;

	@Before
	public void setUp()
	{
		ShadowYujianLib.reset();
		main = Host.main(null);
		Host.clearCalls();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MyEditText placeField()
	{
		MyEditText old = ActivityMain.s_textField;
		ActivityMain.setEditorExtent(100, 200, 300, 40);
		idle();
		assertNotSame(old, ActivityMain.s_textField);
		return ActivityMain.s_textField;
	}

	@Test
	public void extentVisibilityAndKeyboard()
	{
		MyEditText field = placeField();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) field.getLayoutParams();
		assertEquals(Arrays.asList(310, 50, 90, 195), Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
		assertEquals(20f, field.getTextSize(), 0.01f);
		assertSame(main.mYujianView.getParent(), field.getParent());

		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		ActivityMain.setEditorVisibility(true);
		idle();
		assertEquals(View.VISIBLE, field.getVisibility());
		assertTrue(field.isFocused());
		assertTrue(shadowOf(imm).isSoftInputVisible());

		ActivityMain.setEditorVisibility(false);
		idle();
		assertEquals(View.GONE, field.getVisibility());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void inputTypePasswordLengthColourAndText()
	{
		MyEditText field = placeField();
		ActivityMain.setEditorInputMode(1);
		idle();
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		ActivityMain.setEditorInputMode(0);
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());

		ActivityMain.setEditorPassword(true);
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
		assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
		ActivityMain.setEditorPassword(false);
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
		assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);

		ActivityMain.setEditorMaxLength(5);
		ActivityMain.setEditorTextColor(0xFFFF0000);
		ActivityMain.setEditorText("abcdefgh");
		idle();
		assertEquals("abcde", ActivityMain.getEditorText());
		assertEquals(0xFFFF0000, field.getCurrentTextColor());
	}

	@Test
	public void fieldFromLayoutKeepsItsAttributes()
	{
		MyEditText field = new MyEditText(main, Robolectric.buildAttributeSet().addAttribute(android.R.attr.hint, "QQ").build());
		assertEquals("QQ", String.valueOf(field.getHint()));
	}

	@Test
	public void inputModeIsTextOnMatchedModel()
	{
		ShadowBuild.setModel("M9");
		Host.main(null);
		placeField();
		ActivityMain.setEditorInputMode(1);
		idle();
		assertEquals(InputType.TYPE_CLASS_TEXT, ActivityMain.s_textField.getInputType());
	}

	@Test
	public void doneBackKeyAndTapOnGameTellGame()
	{
		MyEditText field = placeField();
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Collections.singletonList("textChanged()"), Host.calls());

		field.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(2, Host.calls().size());

		ActivityMain.setEditorVisibility(true);
		idle();
		main.mYujianView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(Arrays.asList("textChanged()", "textChanged()", "textChanged()"), Host.calls());
	}

	@Test
	public void inputConnectionTypesIntoFieldAndEndsEditWhenImeGone()
	{
		MyEditText field = placeField();
		InputConnection ic = field.onCreateInputConnection(new EditorInfo());
		ic.setComposingText("typ", 1);
		ic.commitText("typed", 1);
		assertEquals("typed", ActivityMain.getEditorText());

		ic.finishComposingText();   // the input method is not active
		assertEquals(Collections.singletonList("textChanged()"), Host.calls());
	}
}
