/*
 * Pins the result of every Database look-up on the sample data. Each test uses a Database built
 * the way the service builds one: store settings, set the context, reload preferences. show
 * flattens a list into one string, so the order, texts and flags of a whole result are compared at
 * once.
 */
package com.dalsalin.sortchinese.ccimep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The look-ups on the shipped sample data, through a Database set up as the service sets it up. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Stores the settings (key, value pairs) in the default shared preferences, as the settings screen does. */
	static void store(Object... settings)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < settings.length; i += 2)
		{
			if (settings[i + 1] instanceof Boolean)
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else
				editor.putString((String) settings[i], (String) settings[i + 1]);
		}
		// commit writes synchronously, so a Database created right afterwards sees the values.
		editor.commit();
	}

	/**
	 * Settings stored by an earlier call in the same test stay in place unless a later call
	 * overwrites them.
	 */
	private Database database(Object... settings)
	{
		store(settings);
		Database database = new Database();
		database.setContext(app);
		database.reloadPreferences();
		return database;
	}

	/** Each candidate's text, followed by its flag where it has one. */
	private static String show(List<Database.Candidate> candidates)
	{
		StringBuilder shown = new StringBuilder();
		for (Database.Candidate candidate : candidates)
		{
			shown.append(shown.length() > 0 ? " " : "").append(candidate.getData());
			// A flag of 0 means no flag, so nothing is appended.
			if (candidate.getFlag() != 0)
				shown.append(candidate.getFlag());
		}
		return shown.toString();
	}

	@Test
	public void mainCharactersWithTheirTypeFlags()
	{
		Database traditional = database();
		// Type 3 flagged always, type 2 in traditional; type 4 (佢) skipped
		assertEquals("人 個R 个 入R 他 你 們R 们 來R 来 作 使 休 仁", show(traditional.getCandidates("A")));
		assertEquals("大 天", show(traditional.getCandidates("B")));
		assertEquals("子 字 學R 学", show(traditional.getCandidates("Z")));
		// A "/" code is scanned from the top; the other look-ups have nothing for it
		assertEquals("〇", show(traditional.getCandidates("/A")));
		assertEquals("", show(traditional.getFCandidates("/A")) + show(traditional.getZCandidates("/A"))
			+ show(traditional.getWCandidates("/A")));

		// subList(1, 4) takes positions 1 to 3. In simplified script the R flag moves from 個 to 个,
		// while 入 keeps it.
		assertEquals("個 个R 入R", show(database("tradchinese", false).getCandidates("A").subList(1, 4)));
	}

	@Test
	public void datafileSettingPicksTheIICoreFiles()
	{
		Database iicore = database("datafile", "hdatau");
		assertEquals("人 個R 个 入R", show(iicore.getCandidates("A")));
		// With the IICore data file, A gives four main characters and 仁 as its only related
		// character.
		assertEquals("仁", show(iicore.getRCandidates("A")));
	}

	@Test
	public void relatedCharactersByTypeScriptAndHongKong()
	{
		// Type 4 (佢, 孖) only with the Hong Kong setting
		Database traditional = database();
		assertEquals("仁 個R 个 箇", show(traditional.getRCandidates("A")));
		assertEquals("斈", show(traditional.getRCandidates("Z")));
		assertEquals("個R 个 箇", show(traditional.getRCandidates("AB")));
		// The first related candidate of AB carries "9" as its aux value.
		assertEquals("9", traditional.getRCandidates("AB").get(0).getAux());

		assertEquals("仁 個R 个 箇 佢G", show(database("hongkong", true).getRCandidates("A")));
		Database simplified = database("hongkong", true, "tradchinese", false);
		// Simplified script with Hong Kong shows 孖 unflagged and gives 斈 the R flag.
		assertEquals("孖 斈R", show(simplified.getRCandidates("Z")));
		assertEquals("個 个R 箇", show(simplified.getRCandidates("AB")));
	}

	@Test
	public void commonCharactersAtMostTen()
	{
		// Code A has exactly ten common characters, each flagged F.
		assertEquals("人F 個F 入F 他F 你F 們F 來F 作F 使F 休F", show(database().getFCandidates("A")));
		assertEquals("子F", show(database().getFCandidates("Z")));
		assertEquals("个F", show(database("tradchinese", false).getFCandidates("AB")));
	}

	@Test
	public void phrasesWithTheBacktickRule()
	{
		Database traditional = database();
		assertEquals("們大 人大 人天 人中", show(traditional.getWCandidates("A")));
		// Nothing after the backtick: one phrase for each first letter of the next code
		assertEquals("人大 人中", show(traditional.getWCandidates("A`")));
		// A letter after the backtick keeps 人大 and 人天 but drops 人中.
		assertEquals("人大 人天", show(traditional.getWCandidates("A`B")));
		assertEquals("大人 大学", show(database("tradchinese", false).getWCandidates("B")));
	}

	@Test
	public void xAndYPhrases()
	{
		Database traditional = database();
		assertEquals("個人R 個個", show(traditional.getXCandidates("AB")));
		assertEquals("大學", show(traditional.getXCandidates("BZ")));
		assertEquals("人們 來人", show(traditional.getYCandidates("A")));
		assertEquals("字母", show(traditional.getYCandidates("Z")));
		assertEquals("个人R 个个", show(database("tradchinese", false).getXCandidates("AB")));
	}

	@Test
	public void commonPhrasesForTheExactCode()
	{
		Database traditional = database();
		assertEquals("人們F 人家F 人生F", show(traditional.getZCandidates("A")));
		assertEquals("字典F", show(traditional.getZCandidates("ZA")));
		// Common phrases need the exact code: Z alone gives none, though ZA gives 字典.
		assertEquals("", show(traditional.getZCandidates("Z")));
		assertEquals("人们F 人家F 人生F", show(database("tradchinese", false).getZCandidates("A")));
	}

	@Test
	public void sCandidatesAndAData()
	{
		Database traditional = database();
		assertEquals("人士 個體 入口", show(traditional.getSCandidates("A")));
		assertEquals("子女", show(traditional.getSCandidates("Z")));
		assertEquals("人：部首人，二畫", traditional.getAData("A"));
		assertEquals("個：部首人，十畫", traditional.getAData("AB"));
		// A code with no entry gives null rather than an empty string.
		assertNull(traditional.getAData("Q"));
		Database simplified = database("tradchinese", false);
		assertEquals("人士 个体 入口", show(simplified.getSCandidates("A")));
		assertEquals("个：部首人，三画", simplified.getAData("AB"));
	}

	@Test
	public void reloadPreferencesRemovesStaleLocalCopies() throws Exception
	{
		// These local copies exist before the first reload, and reloadPreferences must delete
		// every one.
		String[] names = { "wdatau", "xdatau", "ydatau", "swdatau", "sxdatau", "sydatau" };
		for (String name : names)
			assertTrue(new File(app.getFilesDir(), name).createNewFile());
		database();
		for (String name : names)
			assertFalse(name, new File(app.getFilesDir(), name).exists());
	}
}
