/*
 * Deprecated holder of an enum naming eight top-level app screens.
 */
package com.normetia.viewranger.android.appbase;

@Deprecated
public class VRScreens
{
	public enum Screen
	{
		Map, Organizer, Routes, Trip, Shop, Friends, Profile, Settings
	}
}
