/*
 * Holds one analytics session's counters and timestamps. cupboard maps its public fields to table
 * columns, VEAnalytics updates them in place, and VEAnalyticsService serializes them. A start time
 * of 0 marks a session in which the skyline has not yet been entered. The string constants name
 * events and navigation types.
 */
package com.normetia.viewranger.analytics.veanalytics;

import java.util.UUID;

import nl.qbusict.cupboard.annotation.Index;

public class VEAnalyticsSession
{

	public static final String EVENT_NAME_APP_BACKGROUND 					= "appWentIntoBackground";
	public static final String EVENT_NAME_APP_FOREGROUND 					= "appWentIntoForeground";

	public static final String EVENT_NAME_USER_TOOKPHOTO_IN_SKYLINE		= "userTookPhotoInSkyline";
	public static final String EVENT_NAME_USER_SHAREDPHOTO_IN_SKYLINE		= "userSharedPhotoInSkyline";

	public static final String EVENT_NAME_USER_ENTEREDSKYLINE				= "userEnteredSkyline";
	public static final String EVENT_NAME_USER_EXITED_SKYLINE				= "userExitedSkyline";

	public static final String EVENT_NAME_APP_SHOWED_SKYLINE_SIGNUP		= "appShowedSkylineSignup";
	public static final String EVENT_NAME_USER_COMPLETED_SKYLINE_SIGNUP	= "userCompletedSkylineSignup";
	public static final String EVENT_NAME_USER_DISMISSED_SKYLINE_SIGNUP	= "userDismissedSkylineSignup";

	public static final String EVENT_NAME_FIRST_TIME_USER					= "userStartApp";

	/**
	 * Flag to show if the session is closed/done.
	 * A session is expired when more than 3 hours have passed since its last event.
	 */

	public boolean closed;

	public VEAnalyticsSession() {
		// DO NOT USE TIMESTAMP HERE
	}

	/**
	 * Row key that cupboard uses for updates and deletes; null until the row is first stored.
	 */
	protected Long _id = null;

	/**
	 * Unique, so one session ID maps to at most one row.
	 */
	@Index(unique = true)
	public String sessionID = null;

	public Long sessionStartTime = null;
	public Long sessionEndTime = null;
	public long activeDuration = 0;
	public int skylineEntries = 0;
	public int photosTaken = 0;
	public int fBShareCount = 0;
	public int twitterShareCount = 0;
	public int otherShareCount = 0;
	public String navigationType = null;
	public String routeFollowed = null;

	public int signupShown = 0;
	/**
	 * Null until a signup succeeds; VEAnalytics only ever sets it to true.
	 */
	public Boolean signupSuccess = null;
	public int signupDismissed = 0;


	public void initializeNewSession() {
		// Uses 0 rather than null so VEAnalytics can compare it with 0 and leave the real start to
		// the first skyline entry. The end time is set to now, so the three-hour expiry counts
		// from creation.
		sessionStartTime = 0L;
		sessionEndTime = System.currentTimeMillis();
		sessionID = UUID.randomUUID().toString();
	}

	public static final String NAVIGATION_TYPE_POI = "poi";
	public static final String NAVIGATION_TYPE_WPT = "wpt";
	/**
	 * onNavigating records routeFollowed only when the navigation type equals this value.
	 */
	public static final String NAVIGATION_TYPE_ROUTE = "route";
	public static final String NAVIGATION_TYPE_BUDDY = "buddy";
}
