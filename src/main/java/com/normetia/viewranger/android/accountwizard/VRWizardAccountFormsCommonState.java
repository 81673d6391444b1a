/*
 * Static account details shared by the account wizard forms for the life of the process.
 */
package com.normetia.viewranger.android.accountwizard;

//
// User information storage 
// 
public class VRWizardAccountFormsCommonState
{
	public static String EmailAddress = null;
	public static String Password = null;
	public static String OldAccountUserName = null;
	public static String DeviceName = null;

	/**
	 * Sets all four fields back to null.
	 */
	public static void
	ClearAll()
	{
		EmailAddress = null;
		Password = null;
		OldAccountUserName = null;
		DeviceName = null;
	}
}
