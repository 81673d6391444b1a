/*
 * Static ARGB getters grouped by view element. All colours are fully opaque except the unpassed
 * waypoint background, which has a low alpha so it only tints what is behind it.
 */
package com.normetia.viewranger.android.overlay.schedule;

/*
 * Colour definitions used by the schedule views.
 */
public class Style 
{	
	static int NavigationBarImageNormal() 			{ return 0xff000000;}
	
	static int pointsExpectedViewNoPassed()	{ return 0xff2C961E;}
	
	static int OverlowImageWaypoint()  	  	 		{ return 0xff000000; }
	
	static int OverlowImageAlarmActivated() 		{ return 0xff2C961E; }
	static int OverlowImageAlarmDesactivated()    	{ return 0xff000000; }
	
	static int TextColorWaypoints() 			{ return 0xff000000; }
	public static int TextColorWaypointsPassed()		{ return 0xff7E7E7E; }
	
	static int WPViewBackNoPassed()				{ return 0x12000000; }
	
	public static int TextColorNotOnTime()		{ return 0xffffa500; }
	public static int TextColorOnTime()	{ return 0xff2C961E; }
}
