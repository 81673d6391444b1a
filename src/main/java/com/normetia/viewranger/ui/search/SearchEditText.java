/*
 * A search text field that logs a keyboard-dismiss event when Back is released while the keyboard
 * is taken to be open. Any touch counts as reopening the keyboard.
 */
package com.normetia.viewranger.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.normetia.viewranger.analytics.Analytics;

public class SearchEditText extends AppCompatEditText
{
	private boolean keyboardOpen = true;
	public SearchEditText( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	@Override
	public boolean onKeyPreIme( int keyCode, KeyEvent event )
	{
		// Logs only once per open, since only a touch sets keyboardOpen back to true. The key
		// event is always passed on through dispatchKeyEvent.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && keyboardOpen )
		{
			Analytics.logEvent( Analytics.Category.Search, Analytics.Action.Press, "Keyboard Search Dismiss" );
			keyboardOpen = false;
		}

		return super.dispatchKeyEvent( event );
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		keyboardOpen = true;
		return super.onTouchEvent( event );
	}
}
