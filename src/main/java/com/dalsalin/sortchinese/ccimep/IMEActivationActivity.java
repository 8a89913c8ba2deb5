/*
 * Walks the user through making this package's input method the default, one step at a time.
 * onResume works out which step applies, stores it in _state (0 to 3) and shows that step's prompt
 * and button label. buttonClick then performs the action for the stored step. The options menu can
 * also set the step directly. Step 2 opens the system input method picker and checks the
 * default-input-method setting every second, rerunning onResume once this package is chosen;
 * onDestroy removes any check still pending.
 */
package com.dalsalin.sortchinese.ccimep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.dalsalin.sortchinese.ccimep_lite.R;

import java.util.Iterator;
import java.util.List;

public class IMEActivationActivity extends Activity {
	private final static String LOGTAG = "CCIMEP-IAA";
	/**
	 * The current step: 0 means no enabled input method from this package, 1 means enabled but the
	 * state1 flag is not yet saved, 2 means enabled with the flag saved, and 3 means already the
	 * default.
	 */
	private int _state = 0;
	/**
	 * Holds the check posted in step 2, so that a later click or onDestroy can remove it.
	 */
	private Runnable _poll;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imeactivation);
    }
    
    @Override
    protected void onResume() {
    	// Reset first, so that if no enabled input method belongs to this package, step 0 is
    	// shown.
    	_state = 0;
    	super.onResume();

    	String ime = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		// The setting holds a "package/class" component name, and only the part before the slash
		// is compared with this package.
		if (!(ime.split("/")[0].equals(getPackageName()))) {
    		Log.i(LOGTAG, "ime=" + ime);
    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        	List<InputMethodInfo> ims = imm.getEnabledInputMethodList();
        	Iterator<InputMethodInfo> iter = ims.iterator();
        	while (iter.hasNext()) {
        		InputMethodInfo im = iter.next();
        		if (im.getPackageName().equals(getPackageName())) {
        			// Step 1's button writes the state1 flag, so once it exists an enabled input
        			// method moves on to step 2.
        			if (getPreferences(MODE_PRIVATE).contains("state1")) {
        				_state = 2;
        				break;
        			} else {
        				_state = 1;
        				break;
        			}
        		}
        	}
    	} else {
    		_state = 3;
    	}
		// Info and button strings alternate per step, so step s reads ids[2s] and ids[2s+1]; for
		// example, step 2 reads indices 4 and 5. The info string takes the IME name as a format
		// argument.
		int[] ids = { R.string.aa_0_info, R.string.aa_0_button,
					  R.string.aa_1_info, R.string.aa_1_button,
					  R.string.aa_2_info, R.string.aa_2_button,
					  R.string.aa_3_info, R.string.aa_3_button };
    	TextView tv = (TextView)findViewById(R.id.infoTextView);
    	tv.setText(getString(ids[_state*2], getString(R.string.ime_name)));
    	Button b = (Button)findViewById(R.id.proceedButton);
    	b.setText(ids[_state*2+1]);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids match step numbers, so onOptionsItemSelected can store the id straight into
    	// _state.
    	menu.add(Menu.NONE, 0, Menu.NONE, R.string.aa_0_button);
    	menu.add(Menu.NONE, 1, Menu.NONE, R.string.aa_1_button);
    	menu.add(Menu.NONE, 2, Menu.NONE, R.string.aa_2_button);
    	menu.add(Menu.NONE, 3, Menu.NONE, R.string.aa_3_button);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	_state = item.getItemId();
    	// Runs the chosen step's action as if its button had been pressed; buttonClick ignores its
    	// view argument.
    	buttonClick(null);
        return super.onOptionsItemSelected(item);
    }   
    
    public void buttonClick(View v) {
    	switch(_state) {
    	case 0:
    	    Intent it = new Intent(Intent.ACTION_MAIN);
    	    it.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
    	    startActivity(it);
    	    break;
    	case 1:
    		getPreferences(MODE_PRIVATE).edit().putBoolean("state1", true).commit();
    		startActivity(new Intent(this, CCIMEPSettings.class));
    		break;
    	case 2:
    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    		imm.showInputMethodPicker();
    		// Poll until this IME has become the default input method; a new click replaces the
    		// running poll
    		getWindow().getDecorView().removeCallbacks(_poll);
    		getWindow().getDecorView().postDelayed(_poll = new Runnable() {
    			public void run() {
            		String ime = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            		if (!ime.split("/")[0].equals(getPackageName())) {
            			getWindow().getDecorView().postDelayed(this, 1000);
            		} else {
            			// Refreshes the prompt, which now resolves to step 3 because this package
            			// is the default.
            			IMEActivationActivity.this.onResume();
            		}
    			}
    		}, 1000);
    		break;
    	case 3:
    		finish();
    		break;
    	}
    }    

    @Override
    protected void onDestroy() {
    	// Stops a pending check so it cannot run after the activity is gone.
    	getWindow().getDecorView().removeCallbacks(_poll);
    	super.onDestroy();
    }
}
