/*
 * Applies text colours as a ColorStateList that setMyColors rebuilds after each setter, so the
 * default black takes effect only once a setter is called.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.TextView;

@Deprecated
public class VRTextView extends TextView {

	private int _textColorNormal = 0xFF000000;
	/**
	 * The value -1, which is also opaque white, means unset.
	 */
	private int _textColorFocused = -1;
	private int _textColorPressed = -1;
	
	//---------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------
	public VRTextView(Context context) {
		super(context);
	}
	
	//---------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------
	public void setTextNormalColor(int color) {
		_textColorNormal = color;
		setMyColors();
	}

	public void setFocusedTextColor(int color) {
		_textColorFocused = color;
		setMyColors();
	}

	public void setPressedTextColor(int color) {
		_textColorPressed = color;
		setMyColors();
	}
	
	private void setMyColors() {
		int normalTC = _textColorNormal, focusedTC = _textColorFocused, pressedTC = _textColorPressed;
		// An unset focused colour falls back to normal, and an unset pressed colour falls back to
		// focused, so setting only normal and focused makes pressed use the focused colour.
		if (focusedTC == -1)
			focusedTC = normalTC;
		if (pressedTC == -1)
			pressedTC = focusedTC;
		// The first matching state set wins, so pressed is listed before focused and the empty set
		// comes last as the default.
		ColorStateList csl = new ColorStateList(
	    		new int[][] {
	    			new int[] { android.R.attr.state_pressed },
	    			new int[] { android.R.attr.state_focused },
	    			new int[0]
	    		},
	    		new int[] { pressedTC, focusedTC, normalTC }
	    	);
		setTextColor(csl);
	}

}
