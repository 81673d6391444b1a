/*
 * Reports whether logging is switched on in the user settings.
 */
package com.normetia.util;

import com.normetia.viewranger.settings.UserSettings;

public class V {
	public static boolean logging()
	{
		return UserSettings.getInstance().isLogActive();
	}
}
