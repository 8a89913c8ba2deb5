/*
 * Checks that the settings screen and Database agree. The screen has the expected preference keys
 * and the default text size, and choices made by tapping it are read back by a fresh Database.
 */
package com.dalsalin.sortchinese.ccimep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CCIMEPSettingsTest
{
	@Test
	public void settingsChangedOnTheScreenAreWhatDatabaseReads()
	{
		CCIMEPSettings settings = Robolectric.setupActivity(CCIMEPSettings.class);
		for (String key : new String[] { "datafile", "tradchinese", "autophrase", "commonchar", "commonphrase", "hongkong" })
			assertNotNull(key, settings.findPreference(key));
		ListPreference sizes = (ListPreference) settings.findPreference("candtextsize");
		assertEquals("20", sizes.getValue());

		// Taps: "Traditional Chinese" off, then "Keyboard" and "Simple" in its list
		settings.getListView().performItemClick(null, 1, 1);
		settings.getListView().performItemClick(null, 6, 6);
		ShadowLooper.idleMainLooper();
		AlertDialog kbtypes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Simple", kbtypes.getListView().getAdapter().getItem(2).toString());
		// Position 2 of the dialog list is the third keyboard type.
		kbtypes.getListView().performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();

		// A Database set up as the service sets one up reads the taps back. Traditional off gives
		// mSimpPad "s", Simple gives type 2, and the untouched size stays 20.
		Database database = new Database();
		database.setContext(RuntimeEnvironment.getApplication());
		database.reloadPreferences();
		assertEquals("s", database.mSimpPad);
		assertEquals(2, database.getHCodeKeyboardType());
		assertEquals(20, database.mCandTextSize);
	}
}
