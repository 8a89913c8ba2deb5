package com.dalsalin.sortchinese.ccimep;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, run by the README's start command (mvn -q test -Dtest=Start). Robolectric is
 * the host here, and this class does only the host's part. As on a new device, another package's
 * input method is the default; the manifest's launcher activity is launched and its message and
 * button are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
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
	}
}
