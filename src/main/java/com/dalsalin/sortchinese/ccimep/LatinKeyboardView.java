/*
 * Puts itself between KeyboardView and the caller's action listener: it registers itself with the
 * superclass and forwards callbacks to the caller's listener, held in okal. A long press on the
 * cancel or mode-change key reports KEYCODE_OPTIONS, and a long press on '.' or code -10 reports
 * KEYCODE_TEMPPUNCT. Pressing a key with a code from -20 to -29 opens a popup row of fast keys
 * near the touch. onTouchEvent shifts later touches into the popup's coordinates and dispatches
 * them to it, and each popup button sends its character code to okal when released. onKey then
 * swallows the triggering key and closes the popup.
 */
package com.dalsalin.sortchinese.ccimep;

import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.dalsalin.sortchinese.ccimep_lite.R;

import java.util.ArrayList;

public class LatinKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener
{
	private final String LOGTAG = "CCIMEP-KV";
	static final int KEYCODE_OPTIONS = -100;
	static final int KEYCODE_TEMPPUNCT = -101;
	/**
	 * The caller's listener, which receives every forwarded callback; it must be set through
	 * setOnKeyboardActionListener before any key event arrives.
	 */
	private KeyboardView.OnKeyboardActionListener okal = null;
	private PopupWindow pw = null;
	/**
	 * The popup's origin in this view's coordinates, subtracted from touches to get popup-local
	 * positions.
	 */
	private float pwX;
	private float pwY;
	/**
	 * The latest touch position, recorded in onTouchEvent and used by onPress to centre the popup.
	 */
	private float currentX;
	private float currentY;
	private boolean pwDown = false;
	/**
	 * Id of the highlighted popup button, or -1 for none; ids are the buttons' 0-based positions.
	 */
	private int lastButton = -1;
	private ArrayList<FastKeyMap> fastKeys;
	
	/**
	 * Pairs a popup button's drawable resource with the character code it sends when released.
	 */
	private static class FastKeyMap
	{
		private int resourceId;
		private char hCode;
		
		public FastKeyMap(int r, char h)
		{
			resourceId = r;
			hCode = h;
		}
		
		public int getResourceId()
		{
			return resourceId;
		}
		
		public char getHCode()
		{
			return hCode;
		}
	}
	
	public LatinKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected boolean onLongPress(Keyboard.Key popupKey)
	{
		// Cancel and mode-change both open options on a long press; returning true below marks the
		// press as handled, so the superclass does nothing more with it.
		if (popupKey.codes[0] == Keyboard.KEYCODE_CANCEL)
		{
			getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
		}
		else if (popupKey.codes[0] == Keyboard.KEYCODE_MODE_CHANGE)
		{
			getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
		}
		else if (popupKey.codes[0] == '.' || popupKey.codes[0] == -10)
		{
			getOnKeyboardActionListener().onKey(KEYCODE_TEMPPUNCT, null);
		}
		else
		{
			Log.i(LOGTAG, "onLongPress: " + popupKey.toString());
			return super.onLongPress(popupKey);
		}
		return true;
	}

	@Override
	public void setOnKeyboardActionListener(OnKeyboardActionListener listener)
	{
		okal = listener;
		// The superclass calls this view, so every event passes through the overrides below before
		// reaching okal.
		super.setOnKeyboardActionListener(this);
	}

	public void swipeRight()
	{
		okal.swipeRight();
	}
	
	public void swipeLeft()
	{
		okal.swipeLeft();
	}
	
	public void swipeDown()
	{
		okal.swipeDown();
	}
	
	public void swipeUp()
	{
		okal.swipeUp();
	}
	
	public void onPress(int primaryCode)
	{
		if (primaryCode <= -20 && primaryCode > -30)
		{
			// Preview stays off while the popup is used and is switched back on by the next press
			// of a key outside this range.
			setPreviewEnabled(false);
			
			LinearLayout ll = new LinearLayout(getContext());
			
			fastKeys = new ArrayList<FastKeyMap>();
			
			switch (primaryCode)
			{
			case -20:
				fastKeys.add(new FastKeyMap(R.drawable.key_04_d,'D'));
				fastKeys.add(new FastKeyMap(R.drawable.key_05_e,'E'));
				fastKeys.add(new FastKeyMap(R.drawable.key_06_f,'F'));
				break;
				
			case -21:
				fastKeys.add(new FastKeyMap(R.drawable.key_07_g,'G'));
				fastKeys.add(new FastKeyMap(R.drawable.key_08_h,'H'));
				fastKeys.add(new FastKeyMap(R.drawable.key_17_q,'Q'));
				break;
				
			case -22:
				fastKeys.add(new FastKeyMap(R.drawable.key_09_i,'I'));
				fastKeys.add(new FastKeyMap(R.drawable.key_10_j,'J'));
				fastKeys.add(new FastKeyMap(R.drawable.key_11_k,'K'));
				fastKeys.add(new FastKeyMap(R.drawable.key_12_l,'L'));
				break;
				
			case -23:
				fastKeys.add(new FastKeyMap(R.drawable.key_15_o,'O'));
				fastKeys.add(new FastKeyMap(R.drawable.key_13_m,'M'));
				fastKeys.add(new FastKeyMap(R.drawable.key_14_n,'N'));
				break;
				
			case -24:
				fastKeys.add(new FastKeyMap(R.drawable.key_19_s,'S'));
				fastKeys.add(new FastKeyMap(R.drawable.key_16_p,'P'));
				fastKeys.add(new FastKeyMap(R.drawable.key_20_t,'T'));
				fastKeys.add(new FastKeyMap(R.drawable.key_21_u,'U'));
				break;
			}
			
			// A touch that is not a release highlights the button under it and dims the one
			// highlighted before. A release sends the button's code to okal.
			OnTouchListener otl = new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (((FastKeyMap)v.getTag()).getHCode() < 0)
					{
						Button b = (Button)v;
						Log.i("LKV", "onTouch: action=" + event.getAction() + " id=" + v.getId());
						if (event.getAction() == MotionEvent.ACTION_UP)
						{
							okal.onKey(((FastKeyMap)b.getTag()).getHCode(), null);
						}
						else if (pw != null)
						{
							View cv = pw.getContentView();
							if (b.getId() != lastButton)
							{
								if (lastButton != -1)
								{
									Button delB = (Button)cv.findViewById(lastButton);
									delB.setTextColor(Color.GRAY);
								}
								lastButton = b.getId();
							}
							b.setTextColor(Color.WHITE);
						}
					}
					else
					{
						ImageButton b = (ImageButton)v;
						Log.i("LKV", "onTouch: action=" + event.getAction() + " id=" + v.getId());
						if (event.getAction() == MotionEvent.ACTION_UP)
						{
							okal.onKey(((FastKeyMap)b.getTag()).getHCode(), null);
						}
						else if (pw != null)
						{
							View cv = pw.getContentView();
							if (b.getId() != lastButton)
							{
								if (lastButton != -1)
								{
									ImageButton delB = (ImageButton)cv.findViewById(lastButton);
									delB.setAlpha(100);
								}
								lastButton = b.getId();
							}
							b.setAlpha(255);
						}
					}
					return true;
				}
			};
			// c also serves as each button's id (0, 1, 2, ...), which lets
			// findViewById(lastButton) in the listener find the previous button.
			int c = 0;
			for (FastKeyMap fk : fastKeys)
			{
				
				if (fk.getHCode() < 0)
				{
					Button b = new Button(getContext());
					b.setText(String.valueOf((char)fk.getResourceId()));
					b.setId(c++);
					b.setTag(fk);
					b.setOnTouchListener(otl);
					ll.addView(b, 60, 60);
				}
				else
				{
					ImageButton b = new ImageButton(getContext());
					b.setImageResource(fk.getResourceId());
					b.setAlpha(100);
					b.setId(c++);
					b.setTag(fk);
					b.setOnTouchListener(otl);
					ll.addView(b, 60, 60);
				}
			}
			
			if (pw != null) pw.dismiss();
			// Each key is 60 pixels wide and the row is 60 pixels high.
			pw = new PopupWindow(ll, 60 * fastKeys.size(), 60);			
			pw.setTouchable(true);
			// Centred on the touch, then clamped to the screen; for example, three keys at x=20
			// give 20 - 90 = -70, which is clamped to 0.
			pwX = currentX - (60 * fastKeys.size()) / 2;
			pwY = currentY - 30;
			DisplayMetrics dm = getResources().getDisplayMetrics();
			if (pwX < 0) pwX = 0;
			else if (pwX + 60 * fastKeys.size() > dm.widthPixels)
				pwX = dm.widthPixels - 60 * fastKeys.size();
			if (pwY + 60 > dm.heightPixels)
				pwY = dm.heightPixels - 60;
			pwDown = false;
			lastButton = -1;
			pw.showAtLocation(this, Gravity.TOP | Gravity.LEFT, (int)pwX, (int)pwY + 60);
		}
		else if (!isPreviewEnabled())
		{
			setPreviewEnabled(true);
		}
		// Forwarded for every key, including the keys that open a popup.
		okal.onPress(primaryCode);
	}
	
	public void onRelease(int primaryCode)
	{
		okal.onRelease(primaryCode);
	}
	
	public void onKey(int primaryCode, int[] keyCodes)
	{
		// While the popup is open, the key that opened it arrives here on release. It is dropped
		// and the popup closed, because the popup button has already sent its own code.
		if (pw == null)
		{
			okal.onKey(primaryCode, keyCodes);
		}
		else
		{
			pw.dismiss();
			pw = null;
		}
	}
	
	public void onText(CharSequence text)
	{
		okal.onText(text);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean redistribute = false;
		// Recorded before the superclass handles the event, so onPress, which KeyboardView calls
		// on a down, sees this touch's position.
		currentX = event.getX();
		currentY = event.getY();
		// Position relative to the fast-key popup
		float x = currentX - pwX;
		float y = currentY - pwY;
		if ((event.getAction() == MotionEvent.ACTION_UP) && (pw != null))
		{
			// The hit box is fixed at 240 by 60, the size of a four-key row, whatever the actual
			// key count.
			if (x >= 0 && y >= 0 && x < 240 && y < 60)
			{
				View cv = pw.getContentView();
				Log.i("LKV", "onTouchEvent: ACTION_UP");
				MotionEvent mv = MotionEvent.obtain(event);
				mv.setLocation(x, y);
				// If no move has highlighted a button, a synthetic down goes first, so the button
				// under the finger gets a full down and up.
				if (lastButton == -1)
				{
					mv.setAction(MotionEvent.ACTION_DOWN);
					cv.dispatchTouchEvent(mv);
					mv.setAction(MotionEvent.ACTION_UP);
				}
				cv.dispatchTouchEvent(mv);
			}
			if (fastKeys != null)
			{
				fastKeys.clear();
				fastKeys = null;
			}
			// The superclass releases the key, which calls onKey and so closes the popup.
			redistribute = super.onTouchEvent(event);
		}
		else if (pw != null)
		{
			// While the popup is open, only moves inside it are handled; all other events are kept
			// from the superclass.
			if (event.getAction() == MotionEvent.ACTION_MOVE && x >= 0 && y >= 0 && x < 240 && y < 60)
			{
				View cv = pw.getContentView();
				MotionEvent mv = MotionEvent.obtain(event);
				mv.setLocation(x, y);
				// Each move is sent as a down and then a move, so the touch listener highlights
				// whichever button is under the finger.
				mv.setAction(MotionEvent.ACTION_DOWN);
				cv.dispatchTouchEvent(mv);
				mv.setAction(MotionEvent.ACTION_MOVE);
				pwDown = true;
				cv.dispatchTouchEvent(mv);
			}
		}
		else
		{
			redistribute = super.onTouchEvent(event);
		}
		return redistribute;
	}
}
