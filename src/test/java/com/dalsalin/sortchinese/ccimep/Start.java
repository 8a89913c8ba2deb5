/*
 * Plays the host's side of an input method session for both the start command and
 * CCIMEPServiceTest. editor builds a focused editor, and bind starts the service, hands it that
 * editor's connection and shows its window. press then feeds keys through the keyboard view, and
 * strip reads back the candidate texts. The calls must come in that order, since the keyboard view
 * exists only once bind has shown the window.
 */
package com.dalsalin.sortchinese.ccimep;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start, run by the README's start command (mvn -q test -Dtest=Start). Robolectric is
 * the host here, and this class does only the host's part. As on a new device, another package's
 * input method is the default; the manifest's launcher activity is launched and its message and
 * button are printed. With -Dkeys=... an editor is bound to the input method, each character of
 * the property is pressed as a key on the keyboard view, the code and the candidate strip are
 * printed after each key, and the editor's text at the end.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	/** An editor in an activity, as an app shows one. */
	static EditText editor()
	{
		// The activity has window focus before the editor is added and asks for focus, as an app
		// on screen does.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
		EditText editor = new EditText(activity);
		activity.setContentView(editor);
		editor.requestFocus();
		return editor;
	}

	/** The host's part: starts the service, binds the editor to it and shows its window. */
	static CCIMEPService bind(EditText editor)
	{
		CCIMEPService ims = Robolectric.setupService(CCIMEPService.class);
		// The window is given a new Binder as its token before showWindow adds it.
		ReflectionHelpers.callInstanceMethod(ims.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
		EditorInfo info = new EditorInfo();
		// The editor fills info and returns the connection that commitText and sendKeyChar later
		// write to.
		InputConnection ic = editor.onCreateInputConnection(info);
		// doStartInput runs before showWindow, so onStartInput has already reloaded the
		// preferences when the window's input view is built and started.
		ReflectionHelpers.callInstanceMethod(ims, "doStartInput", ClassParameter.from(InputConnection.class, ic),
			ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(ims, "showWindow", ClassParameter.from(boolean.class, true));
		// Idling runs whatever the start and show posted before the tests look at the view.
		ShadowLooper.idleMainLooper();
		return ims;
	}

	/** A key pressed and released on the keyboard view, as a tap on it does. */
	static void press(LatinKeyboardView keyboard, int code)
	{
		// The calls follow a tap's order: press, key, release, then the looper runs what they
		// posted.
		keyboard.onPress(code);
		// keyCodes is null; the service's onKey reads only primaryCode.
		keyboard.onKey(code, null);
		keyboard.onRelease(code);
		ShadowLooper.idleMainLooper();
	}

	static String strip(CCIMEPService ims)
	{
		StringBuilder shown = new StringBuilder();
		// Candidates are joined with single spaces, so an empty strip gives an empty string.
		for (int i = 0; i < ims.mCandidateStrip.getChildCount(); i++)
			shown.append(i > 0 ? " " : "").append(((TextView) ims.mCandidateStrip.getChildAt(i)).getText());
		return shown.toString();
	}

	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
			"com.android.inputmethod.latin/.LatinIME");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity guide = Robolectric.buildActivity(
			Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println(((TextView) guide.findViewById(R.id.infoTextView)).getText());
		System.out.println("[" + ((TextView) guide.findViewById(R.id.proceedButton)).getText() + "]");

		String keys = System.getProperty("keys");
		// Without keys, only the guide's first step is printed.
		if (keys == null)
			return;
		EditText editor = editor();
		CCIMEPService ims = bind(editor);
		LatinKeyboardView keyboard = (LatinKeyboardView) ims.getWindow().findViewById(R.id.keyboard);
		// Each character's value is the key code, so 'A' presses the letter A and ' ' presses
		// space.
		for (char key : keys.toCharArray())
		{
			press(keyboard, key);
			System.out.println("'" + key + "' code: " + ims.mCode + " candidates: " + strip(ims));
		}
		System.out.println("editor: " + editor.getText());
	}
}
