package com.normetia.viewranger.android.settings;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;

public class VRUsernameFilter implements InputFilter
{
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		//source - what user is writing
		String str =  dest.toString();
		str = str.substring(0, dstart) + source.subSequence(start, end) + str.substring(dend);
		
//		Allowed format: 
//		A-Za-z0-9 _
//		Special characters allowed - _-'~`=.{}!@#$%^&*|.?+
		
		
		String regex = "[[A-Z][a-z][0-9][_\\-'~`=\\{\\}%\\&@\\!#\\*\\.\\$\\+\\^\\|\\?]]*";
				
		
		//User cannot put invalid character, puts there empty string
		if (str.matches(regex))
			return null;
		else if (source instanceof Spanned) 
			return new SpannableString(""); 
		else 
			return "";
	}
	
	
	
}
