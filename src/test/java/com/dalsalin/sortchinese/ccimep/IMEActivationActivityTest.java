/*
 * Walks the setup guide through its four steps, each shown as an info text and a button label.
 * Between steps the host's state is faked: another default input method, this one enabled through
 * the input method manager's shadow, and the default changed in secure settings. The guide
 * re-reads that state on resume and, at step 2, by a check scheduled on the main looper. The tests
 * therefore advance the looper's clock to let the check run.
 */
package com.dalsalin.sortchinese.ccimep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IMEActivationActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void anotherInputMethodIsTheDefault()
	{
		// Every test starts as a new device would, with a different input method as the default.
		setDefaultInputMethod("com.android.inputmethod.latin/.LatinIME");
	}

	private void setDefaultInputMethod(String id)
	{
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
	}

	private void assertStep(IMEActivationActivity guide, int info, int button)
	{
		// The info strings take the input method's name as their format argument.
		assertEquals(app.getString(info, app.getString(R.string.ime_name)),
			((TextView) guide.findViewById(R.id.infoTextView)).getText().toString());
		assertEquals(app.getString(button), ((TextView) guide.findViewById(R.id.proceedButton)).getText().toString());
	}

	/** The user enables the input method that the manifest declares, with the settings as its own */
	private InputMethodInfo enableInputMethod() throws Exception
	{
		// Builds the info from the service that the manifest declares for the input method intent,
		// so its settings activity is the one the manifest names.
		InputMethodInfo ime = new InputMethodInfo(app, app.getPackageManager().queryIntentServices(
			new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0));
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
			.setEnabledInputMethodInfoList(Collections.singletonList(ime));
		return ime;
	}

	@Test
	public void guideFollowsTheSetupStepByStep() throws Exception
	{
		ActivityController<IMEActivationActivity> controller = Robolectric.buildActivity(IMEActivationActivity.class).setup();
		IMEActivationActivity guide = controller.get();
		assertStep(guide, R.string.aa_0_info, R.string.aa_0_button);
		guide.findViewById(R.id.proceedButton).performClick();
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.LanguageSettings"),
			shadowOf(guide).getNextStartedActivity().getComponent());

		InputMethodInfo ime = enableInputMethod();
		assertEquals(CCIMEPSettings.class.getName(), ime.getSettingsActivity());
		// Pausing and resuming makes the guide recompute its step from the enabled list and the
		// stored state1 flag.
		controller.pause().resume();
		assertStep(guide, R.string.aa_1_info, R.string.aa_1_button);
		guide.findViewById(R.id.proceedButton).performClick();
		// Step 1's button records state1 in the activity's own preferences, and the next resume
		// then shows step 2.
		assertTrue(guide.getPreferences(Context.MODE_PRIVATE).getBoolean("state1", false));
		assertEquals(CCIMEPSettings.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		controller.pause().resume();
		assertStep(guide, R.string.aa_2_info, R.string.aa_2_button);
		guide.findViewById(R.id.proceedButton).performClick();
		// Three seconds of checks with the default unchanged leave the guide on step 2.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertStep(guide, R.string.aa_2_info, R.string.aa_2_button);
		// Chosen in the picker: the next check shows the last step
		setDefaultInputMethod(ime.getId());
		// Within one more second a check sees the new default and moves on.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertStep(guide, R.string.aa_3_info, R.string.aa_3_button);
		guide.findViewById(R.id.proceedButton).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void pickerCheckRunsOnceAndEndsWithTheGuide() throws Exception
	{
		enableInputMethod();
		// With state1 stored ahead and the input method enabled, the guide opens directly at step
		// 2.
		app.getSharedPreferences(IMEActivationActivity.class.getName(), Context.MODE_PRIVATE)
			.edit().putBoolean("state1", true).commit();
		ActivityController<IMEActivationActivity> controller = Robolectric.buildActivity(IMEActivationActivity.class).setup();
		IMEActivationActivity guide = controller.get();
		assertStep(guide, R.string.aa_2_info, R.string.aa_2_button);
		guide.findViewById(R.id.proceedButton).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		// A second press replaces the check that the first one started
		guide.findViewById(R.id.proceedButton).performClick();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Only one check is queued, due a second after the second press, so the first press's
		// check was removed rather than left to run.
		assertEquals(SystemClock.uptimeMillis() + 1000, looper.getNextScheduledTaskTime().toMillis());
		// The user picks another input method and leaves the guide
		controller.pause().stop().destroy();
		looper.idle();
		// Destroying the guide must leave no check queued.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void menuRunsTheChosenStep()
	{
		IMEActivationActivity guide = Robolectric.setupActivity(IMEActivationActivity.class);
		Menu menu = new RoboMenu(guide);
		guide.onCreateOptionsMenu(menu);
		// The menu holds one item per step, titled like the step buttons.
		assertEquals(4, menu.size());
		assertEquals(app.getString(R.string.aa_2_button), menu.getItem(2).getTitle().toString());

		// Step 1 runs although the guide shows step 0
		guide.onOptionsItemSelected(menu.getItem(1));
		assertTrue(guide.getPreferences(Context.MODE_PRIVATE).getBoolean("state1", false));
		assertEquals(CCIMEPSettings.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		// Item 3 finishes the guide, as the last step's button does.
		guide.onOptionsItemSelected(menu.getItem(3));
		assertTrue(guide.isFinishing());
	}
}
