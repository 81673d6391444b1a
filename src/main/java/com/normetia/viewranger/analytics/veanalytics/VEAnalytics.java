/*
 * Collects app usage into one analytics session kept in memory and mirrored into VEAnalyticsDB,
 * then posts sessions to the server through VEAnalyticsService. Each on... event method first lets
 * checkIfSessionIsClosed expire a session that has been idle for more than three hours. It then
 * loads the open session from the database or starts a new one, stamps its end time, updates a
 * counter and saves it. Expired sessions are marked closed and stored, and sendClosedSessions
 * posts them one per request, deleting each on success and then asking for the next. A failed post
 * pauses all sending for five minutes through errorTimestamp.
 */
package com.normetia.viewranger.analytics.veanalytics;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

public class VEAnalytics {

    /**
     * The session being updated. It is null until first loaded or created, and reset to null when
     * it expires so the next event picks a fresh one.
     */
    private VEAnalyticsSession mCurrentSession;

    /**
     * Created on the first getInstance call.
     */
    private static VEAnalytics sInstance;

    public static VEAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new VEAnalytics();
        }
        return sInstance;
    }

    public VEAnalytics() {
        mCurrentSession = null;
        mDatabase = null;
    }

    /**
     * Closes the current session if it has expired, then sets the end time of the current session to now.
     * @return the current session.
     */
    private VEAnalyticsSession getSessionAndSetEndTimestamp() {
        // The expiry check must run before the end time is stamped, because it measures idleness
        // from the previous end time; stamping first would make every session look active.
        checkIfSessionIsClosed();

        VEAnalyticsSession session = getOrLoadOrCreateSession();
        session.sessionEndTime = System.currentTimeMillis();
        return session;
    }

    private VEAnalyticsSession getOrLoadOrCreateSession() {
        if (mCurrentSession == null) {
            // Reads the database on the calling thread. A stored row with closed = 0 is resumed,
            // for example after a restart, so its counts keep adding up in the same session.
            VEAnalyticsSession session = getDatabaseBlocking().getOpenSessionBlocking();
            if (session != null) {
                mCurrentSession = session;
            } else {
                session = new VEAnalyticsSession();
                // A new session starts with a start time of 0, which marks it as not started until
                // the skyline is entered.
                session.initializeNewSession();
                mCurrentSession = session;
            }
        }
        return mCurrentSession;
    }

    /** Silently send any closed sessions to backend server. */
    public void sendClosedSessions() {
        // Runs the lookup on the database scheduler and posts at most one closed session.
        // sendSession calls this again after a successful delete, so the stored backlog drains one
        // request at a time. Errors are ignored.
        getDatabase()
        .flatMap(new Func1<VEAnalyticsDB, Observable<VEAnalyticsSession>>() {
            @Override
            public Observable<VEAnalyticsSession> call(VEAnalyticsDB db) {
                return db.getClosedSession();
            }
        }).subscribe(new Action1<VEAnalyticsSession>() {
            @Override
            public void call(VEAnalyticsSession session) {
                sendSession(session, true);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                /**
                 * Do nothing!
                 */
            }
        });
    }

    /** Silently send the open session to backend server if it has started. */
    private void sendOpenSession() {
        // A start time of 0 means the skyline was never entered in this session, so there is
        // nothing to report yet.
        if (mCurrentSession == null || mCurrentSession.sessionStartTime == 0) {
            return;
        }

        VEAnalyticsSession session = mCurrentSession;
        // The open session is not deleted after posting, so it keeps collecting events.
        sendSession(session, false);
    }

    /**
     * Time of the last failed post in milliseconds. The value 0 means no failure yet, which makes
     * the gap checked below always exceed five minutes.
     */
    long errorTimestamp=0;

    public void sendSession(final VEAnalyticsSession session, final boolean deleteOnSuccess) {

        if(!MiscUtils.isNetworkConnected()) {
            return;
        }

        // if error occurred in last 5 mins (errorTimestamp == 0 if no error occurred), return
        if(System.currentTimeMillis() - errorTimestamp < 300000) {
            // With a failure at time T, a call at T + 200000 ms returns here, and a call at T +
            // 300000 ms goes on to post.
            return;
        }

        // A null session, such as when no closed row was found, posts nothing.
        if(session != null) {
            VEAnalyticsService.getService().postSession(session)
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer responseCode) {
                            // 1 means the server accepted the session. Open sessions are kept;
                            // closed ones are deleted and the next closed one is requested.
                            if (responseCode == 1) {

                                if(deleteOnSuccess) {
                                    getDatabaseBlocking().delete(session);
                                    sendClosedSessions();
                                }
                            } else if(responseCode == 422) {
                                // A 422 drops the session so it is not sent again, and still
                                // starts the pause.
                                getDatabaseBlocking().delete(session);
                                errorTimestamp = System.currentTimeMillis();

                            } else {
                                // Any other code, such as 0 or 500 from VEAnalyticsService, leaves
                                // the session stored so it can be retried after the pause.
                                errorTimestamp = System.currentTimeMillis();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable error) {

                            /** Do nothing! */
                        }
                    });
        }
    }

    /**
     * Check if the current session should be closed:
     * - if it has been 3 hours from last interaction time
     * If yes, sync with server and start a new session
     * Persists the closed session
     */
    public void checkIfSessionIsClosed() {
        VEAnalyticsSession session = getOrLoadOrCreateSession();
        // 3 * 60 * 60 * 1000 is 10,800,000 ms. A session last touched at 09:00 is still open at
        // 12:00 and expires on the first event after that.
        if (System.currentTimeMillis() - session.sessionEndTime > 3 * 60 * 60 * 1000) {

            // Cleared first so the next event loads or creates a different session instead of
            // reusing this one.
            mCurrentSession = null;

            session.closed = true;

            // A session that never reached the skyline is discarded rather than reported.
            if (session.sessionStartTime == 0) {
                mDatabase.delete(session);
            } else {
                mDatabase.save(session);
            }

            // Posts the backlog, including the session just closed, when sendSession allows.
            sendClosedSessions();
        }
    }

    /** Saves current session data into the database. */
    private void persistCurrentSession() {
        if (mCurrentSession == null) {
            return;
        }

        // Refreshes the end time again before writing, so the stored row reflects this event.
        mCurrentSession.sessionEndTime = System.currentTimeMillis();
        getDatabaseBlocking().save(mCurrentSession);
    }

    private VEAnalyticsDB mDatabase;

    private VEAnalyticsDB getDatabaseBlocking() {
        if (mDatabase == null) mDatabase = new VEAnalyticsDB();
        return mDatabase;
    }

    /**
     * Wraps getDatabaseBlocking so subscribers receive the database on the database scheduler
     * instead of on their own thread.
     */
    private Observable<VEAnalyticsDB> getDatabase() {
        return Observable.create(new Observable.OnSubscribe<VEAnalyticsDB>() {
            @Override
            public void call(Subscriber<? super VEAnalyticsDB> subscriber) {
                subscriber.onNext(getDatabaseBlocking());
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    public void addLocation(VRCoordinate coordinate, String name) {
    }

    public void onSharedToFacebook() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.fBShareCount++;

        persistCurrentSession();
    }

    public void onSharedToTwitter() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.twitterShareCount++;

        persistCurrentSession();
    }

    public void onSharedToOthers() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.otherShareCount++;

        persistCurrentSession();
    }

    public void onEnteredSkyline() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();

        // This is to handle any other event(s) occurring before userEnteredSkyline
        // in this case, we are using sessionEndTime as the sessionStartTime
        if (session.sessionStartTime == 0) {
            // Uses the end time just stamped, so the start becomes the moment of this first
            // skyline entry.
            session.sessionStartTime = session.sessionEndTime;
        }

        session.skylineEntries++;

        // Posted before saving; the object is the same one, so the post already carries the counts
        // incremented above.
        sendOpenSession();

        persistCurrentSession();
    }

    public void onSignupDismissed() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.signupDismissed++;

        persistCurrentSession();
    }

    public void onSignupShown() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.signupShown++;

        persistCurrentSession();
    }

    public void onSignupSuccess() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.signupSuccess = true;

        persistCurrentSession();
    }

    public void onPhotoTaken() {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.photosTaken++;

        persistCurrentSession();
    }

    public void onSessionDuration(long duration) {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        // Durations add up across calls; VEAnalyticsService later sends the total divided by 1000.
        session.activeDuration += duration;

        persistCurrentSession();
    }

    public void onNavigating(String navigationType, String routeFollowedName) {
        VEAnalyticsSession session = getSessionAndSetEndTimestamp();
        session.navigationType = navigationType;

        // navigationType must not be null, because equals is called on it. A route name is
        // recorded only for route navigation; other types keep any route name recorded earlier.
        if (navigationType.equals(VEAnalyticsSession.NAVIGATION_TYPE_ROUTE)
                && routeFollowedName != null) {
            session.routeFollowed = routeFollowedName;
        }

        persistCurrentSession();
    }
}
