/*
 * A preference activity that inflates R.xml.prefs. Its changes reach the keyboard only when the
 * service next starts input and re-reads them.
 */
package com.dalsalin.sortchinese.ccimep;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalsalin.sortchinese.ccimep_lite.R;

/**
 * The settings screen. Its keys and values are the ones Database.reloadPreferences reads from the
 * default shared preferences.
 */
public class CCIMEPSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
