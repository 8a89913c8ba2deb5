/*
 * Turns key presses into Chinese text. Letter and slash keys grow the code in mCode, and each
 * change rebuilds the candidate list from the Database look-ups and redraws the strip. Picking a
 * candidate commits its text and clears the code. onCreate must give the Database its context
 * before onStartInput reloads the preferences, and onStartInputView then picks the layout from
 * them. mInputView is set only in onCreateInputView, and onStartInputView and onKey both use it.
 */
package com.dalsalin.sortchinese.ccimep;

import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import java.util.ArrayList;

/**
 * The input method. Keys 'A'..'Z' and '/' build an H-code, the Database look-ups for it fill the
 * candidate strip, and a tapped candidate (or space for the first) is committed to the editor.
 */
public class CCIMEPService extends InputMethodService implements KeyboardView.OnKeyboardActionListener
{
	// Indexed by Database.getHCodeKeyboardType(): standard, learning, simple
	private static final int[] HCODE_KEYBOARDS = { R.xml.hcode, R.xml.hcode_learn, R.xml.hcode_simplify };
	/**
	 * One Database for the service's whole life; its preferences are re-read at every
	 * onStartInput, so settings changed in between take effect with the next editor.
	 */
	private final Database mDatabase = new Database();
	private LatinKeyboardView mInputView;
	LinearLayout mCandidateStrip;
	private Keyboard mHCodeKeyboard;
	private Keyboard mSymbolsKeyboard;
	/**
	 * Set by the one-key punctuation key; the next key that onKey handles clears it and brings
	 * back the H-code keyboard.
	 */
	private boolean mTempPunct = false;
	/**
	 * Only 'A'..'Z' and '/' are ever appended. It is emptied on commit, on cancel and when an
	 * input view starts.
	 */
	final StringBuilder mCode = new StringBuilder();
	/**
	 * Kept parallel to the strip's children: the TextView at position i commits
	 * mCandidates.get(i), so the list and the strip are always rebuilt together.
	 */
	private final ArrayList<Database.Candidate> mCandidates = new ArrayList<Database.Candidate>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		mDatabase.setContext(this);
	}

	@Override
	public View onCreateInputView()
	{
		mInputView = (LatinKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
		mInputView.setOnKeyboardActionListener(this);
		mSymbolsKeyboard = new Keyboard(this, R.xml.symbols);
		// The candidate strip sits above the keyboard in the input view
		mCandidateStrip = new LinearLayout(this);
		HorizontalScrollView strip = new HorizontalScrollView(this);
		strip.setBackgroundColor(getResources().getColor(R.color.candidate_background));
		strip.addView(mCandidateStrip);
		LinearLayout input = new LinearLayout(this);
		input.setOrientation(LinearLayout.VERTICAL);
		input.addView(strip);
		input.addView(mInputView);
		return input;
	}

	@Override
	public void onStartInput(EditorInfo attribute, boolean restarting)
	{
		super.onStartInput(attribute, restarting);
		mDatabase.reloadPreferences();
	}

	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting)
	{
		super.onStartInputView(attribute, restarting);
		// getHCodeKeyboardType must return 0, 1 or 2, the array's indices. The layout is rebuilt
		// on each start so a changed setting shows, while the symbols keyboard is built once.
		mHCodeKeyboard = new Keyboard(this, HCODE_KEYBOARDS[mDatabase.getHCodeKeyboardType()]);
		mInputView.setKeyboard(mHCodeKeyboard);
		// Clearing the code and refreshing leaves the strip empty, so nothing from a previous
		// editor stays visible.
		mCode.setLength(0);
		updateCandidates();
	}

	private void updateCandidates()
	{
		mCandidates.clear();
		// With an empty code no look-up runs and the strip ends up with no views.
		if (mCode.length() > 0)
		{
			String code = mCode.toString();
			// The look-ups run in strip order: common characters, main characters, common phrases,
			// phrases. Duplicates are kept, so for code Z, 子 appears both first and second.
			if (mDatabase.isFreq())
				mCandidates.addAll(mDatabase.getFCandidates(code));
			mCandidates.addAll(mDatabase.getCandidates(code));
			if (mDatabase.isFreqPhrase())
				mCandidates.addAll(mDatabase.getZCandidates(code));
			if (mDatabase.isAutoPhrase())
				mCandidates.addAll(mDatabase.getWCandidates(code));
		}
		mCandidateStrip.removeAllViews();
		for (int i = 0; i < mCandidates.size(); i++)
		{
			char flag = mCandidates.get(i).getFlag();
			TextView tv = new TextView(this);
			tv.setText(mCandidates.get(i).getData());
			tv.setTextSize(mDatabase.mCandTextSize);
			// Flag 'R' gets the recommended colour and 'F' or 'G' the other colour. Any other
			// flag, including none, gets the normal colour.
			tv.setTextColor(getResources().getColor(flag == 'R' ? R.color.candidate_recommended
				: (flag == 'F' || flag == 'G') ? R.color.candidate_other : R.color.candidate_normal));
			tv.setPadding(12, 4, 12, 4);
			// Copied into a final local so each listener commits the candidate at its own
			// position.
			final int index = i;
			tv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					pickCandidate(index);
				}
			});
			mCandidateStrip.addView(tv);
		}
	}

	private void pickCandidate(int index)
	{
		// The index refers to the list from the last refresh. The strip is rebuilt on every
		// change, so a visible view's index always matches.
		getCurrentInputConnection().commitText(mCandidates.get(index).getData(), 1);
		mCode.setLength(0);
		updateCandidates();
	}

	public void onKey(int primaryCode, int[] keyCodes)
	{
		// Only upper-case letters and '/' extend the code; keys that no branch handles reach the
		// editor as characters.
		if ((primaryCode >= 'A' && primaryCode <= 'Z') || primaryCode == '/')
		{
			mCode.append((char) primaryCode);
			updateCandidates();
		}
		else if (primaryCode == Keyboard.KEYCODE_DELETE && mCode.length() > 0)
		{
			// Delete shortens the code first; only with an empty code does it reach the editor as
			// a real delete key.
			mCode.setLength(mCode.length() - 1);
			updateCandidates();
		}
		else if (primaryCode == Keyboard.KEYCODE_DELETE)
		{
			sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
		}
		else if (primaryCode == Keyboard.KEYCODE_CANCEL)
		{
			mCode.setLength(0);
			updateCandidates();
		}
		else if (primaryCode == ' ' && mCode.length() > 0)
		{
			// With no candidates, space does nothing and the code is kept. With an empty code,
			// space falls through to the last branch and is typed.
			if (mCandidates.size() > 0)
				pickCandidate(0);
		}
		else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE)
		{
			// Toggles against the H-code keyboard chosen at the last onStartInputView.
			mInputView.setKeyboard(mInputView.getKeyboard() == mSymbolsKeyboard ? mHCodeKeyboard : mSymbolsKeyboard);
		}
		else if (primaryCode == LatinKeyboardView.KEYCODE_OPTIONS)
		{
			// The activity is started from a service, so it needs a new task.
			startActivity(new Intent(this, CCIMEPSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		else if (primaryCode == LatinKeyboardView.KEYCODE_TEMPPUNCT)
		{
			// The symbols stay for one key only
			mInputView.setKeyboard(mSymbolsKeyboard);
			mTempPunct = true;
			// Returning skips the reset below, so the flag survives until the following key,
			// whatever that key is.
			return;
		}
		else
		{
			sendKeyChar((char) primaryCode);
		}
		// Runs after every other key, so one key typed on the temporary symbols keyboard brings
		// back the H-code keyboard.
		if (mTempPunct)
		{
			mTempPunct = false;
			mInputView.setKeyboard(mHCodeKeyboard);
		}
	}

	/**
	 * These callbacks are required by the listener interface and do nothing; all input comes
	 * through onKey.
	 */
	public void onPress(int primaryCode)
	{
	}

	public void onRelease(int primaryCode)
	{
	}

	public void onText(CharSequence text)
	{
	}

	public void swipeLeft()
	{
	}

	public void swipeRight()
	{
	}

	public void swipeDown()
	{
	}

	public void swipeUp()
	{
	}
}
