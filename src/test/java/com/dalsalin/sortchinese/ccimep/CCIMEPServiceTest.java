/*
 * Drives the input method end to end. Each test stores settings and binds a fresh editor through
 * Start. It then presses keys on the real keyboard view and checks the code, the strip's texts,
 * colours and size, the keyboard shown, and the editor's text. The helpers find keys by their
 * first code in the current keyboard and read candidates as the strip's children in order.
 */
package com.dalsalin.sortchinese.ccimep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The input method bound to an editor as the host binds it, with keys pressed on its keyboard view. */
@RunWith(RobolectricTestRunner.class)
public class CCIMEPServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private EditText editor;
	private CCIMEPService ims;
	private LatinKeyboardView keyboard;

	private void bind(Object... settings)
	{
		// Settings are stored before binding because the service reads them at onStartInput, which
		// the bind triggers.
		DatabaseTest.store(settings);
		editor = Start.editor();
		ims = Start.bind(editor);
		keyboard = (LatinKeyboardView) ims.getWindow().findViewById(R.id.keyboard);
	}

	private void press(int... codes)
	{
		for (int code : codes)
			Start.press(keyboard, code);
	}

	private Keyboard.Key key(int code)
	{
		// Returns null when the current keyboard has no key with that code; the tests use this to
		// tell layouts apart.
		for (Keyboard.Key key : keyboard.getKeyboard().getKeys())
			if (key.codes[0] == code)
				return key;
		return null;
	}

	private TextView candidate(int index)
	{
		return (TextView) ims.mCandidateStrip.getChildAt(index);
	}

	@Test
	public void typedCodeShowsTheLookUpsAndCommitsTheChosenCandidate()
	{
		bind();
		assertNotNull(key('Q'));
		press('Z');
		// Common characters, main characters, common phrases, then phrases
		assertEquals("子 子 字 學 学 學人", Start.strip(ims));
		assertTrue(ims.mCandidateStrip.isShown());
		// Candidate 0 comes from the common look-up with flag F and candidate 1 from the main
		// look-up with no flag. Candidate 3 is 學 with flag R, as DatabaseTest shows for code Z.
		assertEquals(app.getColor(R.color.candidate_other), candidate(0).getCurrentTextColor());
		assertEquals(app.getColor(R.color.candidate_normal), candidate(1).getCurrentTextColor());
		assertEquals(app.getColor(R.color.candidate_recommended), candidate(3).getCurrentTextColor());
		// 20 is the default candtextsize, which CCIMEPSettingsTest also asserts.
		assertEquals(20f, candidate(0).getTextSize(), 0f);
		press('B');
		assertEquals("學 学 學人", Start.strip(ims));
		// 学 sits at position 1 for ZB, so the tap commits it and empties both the code and the
		// strip.
		candidate(1).performClick();
		assertEquals("学", editor.getText().toString());
		assertEquals("", ims.mCode.toString());
		assertEquals("", Start.strip(ims));

		// Space with code AB commits the first candidate, 個.
		press('A', 'B', ' ');
		assertEquals("学個", editor.getText().toString());
		// Delete with code AB removes only the last letter and leaves the editor's text alone.
		press('A', 'B', Keyboard.KEYCODE_DELETE);
		assertEquals("A", ims.mCode.toString());
		press(Keyboard.KEYCODE_CANCEL);
		assertEquals("", ims.mCode.toString() + Start.strip(ims));
		// With no code, delete, space and enter act in the editor
		press(Keyboard.KEYCODE_DELETE, ' ', '\n');
		assertEquals("学 \n", editor.getText().toString());
	}

	@Test
	public void settingsChangeWhatIsShown()
	{
		// Turning off common characters and both phrase look-ups leaves only the main characters.
		// kbtype 2 picks the third layout, which has a key coded -24.
		bind("commonchar", false, "commonphrase", false, "autophrase", false, "kbtype", "2", "candtextsize", "28");
		press('A');
		assertEquals("人 個 个 入 他 你 們 们 來 来 作 使 休 仁", Start.strip(ims));
		assertEquals(28f, candidate(0).getTextSize(), 0f);
		assertNotNull(key(-24));
	}

	@Test
	public void fastKeyPopupTypesTheLetterReleasedOn()
	{
		// The layout for kbtype 2 has the key coded -20 whose popup this test uses.
		bind("kbtype", "2");
		Keyboard.Key def = key(-20);
		float x = def.x + def.width / 2f;
		float y = def.y + def.height / 2f;
		long t = SystemClock.uptimeMillis();
		keyboard.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling runs the view's posted work, so the popup is showing before the finger moves.
		ShadowLooper.idleMainLooper();
		// D, E and F side by side: one to the right of where the finger went down is E
		keyboard.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 60, y, 0));
		keyboard.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 60, y, 0));
		// After the release the popup must be closed, and only the letter under the finger is in
		// the code.
		ShadowLooper.idleMainLooper();
		assertEquals("E", ims.mCode.toString());
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void longPressOpensSettingsOrPunctuationForOneKey()
	{
		bind();
		// A long press on cancel and a long press on mode change both open the settings screen.
		keyboard.onLongPress(key(Keyboard.KEYCODE_CANCEL));
		assertEquals(CCIMEPSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		keyboard.onLongPress(key(Keyboard.KEYCODE_MODE_CHANGE));
		assertEquals(CCIMEPSettings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Keyboard hcode = keyboard.getKeyboard();
		// A long press on '.' shows symbols for one key; afterwards the very same H-code keyboard
		// instance is back.
		keyboard.onLongPress(key('.'));
		assertNotNull(key('，'));
		press('，');
		assertEquals("，", editor.getText().toString());
		assertSame(hcode, keyboard.getKeyboard());
	}

	@Test
	public void modeChangeSwitchesToSymbolsAndBack()
	{
		bind();
		Keyboard hcode = keyboard.getKeyboard();
		// Mode change keeps the symbols up for any number of keys until it is pressed again.
		press(Keyboard.KEYCODE_MODE_CHANGE, '。', '！');
		assertNotNull(key('，'));
		assertEquals("。！", editor.getText().toString());
		press(Keyboard.KEYCODE_MODE_CHANGE, 'A', ' ');
		assertSame(hcode, keyboard.getKeyboard());
		assertEquals("。！人", editor.getText().toString());
	}
}
