/*
 * Each startup check records runtime version 2 in the map document.
 */
package com.normetia.viewranger.android;

import com.normetia.viewranger.VRMapDocument;

public class VRStartupMaintenanceActions 
{
	public static void checkForActionsAtStartup(VRActivity activity)
	{
		VRMapDocument.getDocument().getLastRuntimeVersion();
		VRMapDocument.getDocument().setLastRuntimeVersion(2);
	}
	
}
