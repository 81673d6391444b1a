/*
 * Stores analytics sessions in a local SQLite file through cupboard, one row per session with a
 * unique sessionID. Callers save and delete sessions and fetch one open (closed = 0) or one closed
 * (closed = 1) session. Each fetch can block on the caller's thread or run as an Observable on the
 * database scheduler. The open helper is created lazily with the application context on first use.
 */
package com.normetia.viewranger.analytics.veanalytics;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.DatabaseCompartment;

import rx.Observable;
import rx.Subscriber;

public class VEAnalyticsDB {

	DatabaseOpenHelper mDatabaseOpenHelper = null;

	/**
	 * Counts every stored session, open or closed, and closes the cursor even if the query throws.
	 */
	public int getCount() {
		Cursor c = null;
		int count = 0;
		try {
			c = cupboard().withDatabase(getDatabase()).query(VEAnalyticsSession.class).getCursor();
			count = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return count;
	}

	public void save(VEAnalyticsSession session) {
		try {
			// The unique index on sessionID can make put throw SQLiteConstraintException.
			cupboard().withDatabase(getDatabase()).put(session);
		} catch (SQLiteConstraintException e) {
			e.printStackTrace();
			// Handle case when same session with different details are saved
			cupboard().withDatabase(getDatabase()).delete(VEAnalyticsSession.class);
		}
	}

	// This method will (and should) be run on the database thread. DO NOT run
	// it on main thread.
	public VEAnalyticsSession getOpenSessionBlocking() {
		DatabaseCompartment.QueryBuilder<VEAnalyticsSession> queryBuilder = cupboard()
				.withDatabase(getDatabase())
				.query(VEAnalyticsSession.class);

		// cupboard stores the boolean closed as an integer, so open sessions match "0". With
		// limit(1), get() returns the first match, or null when there is none.
		queryBuilder = queryBuilder.withSelection("closed=?", new String[] { "0" });
		queryBuilder = queryBuilder.limit(1);

		VEAnalyticsSession session = queryBuilder.get();

		return session;
	}

	public Observable<VEAnalyticsSession> getOpenSession() {
		return Observable.create(new Observable.OnSubscribe<VEAnalyticsSession>() {
			@Override
			public void call(Subscriber<? super VEAnalyticsSession> subscriber) {
				VEAnalyticsSession session = getOpenSessionBlocking();
				// Emits the session even when it is null.
				subscriber.onNext(session);
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	// This method will (and should) be run on the database thread. DO NOT run
	// it on main thread.
	public VEAnalyticsSession getClosedSessionBlocking() {
		DatabaseCompartment.QueryBuilder<VEAnalyticsSession> queryBuilder = cupboard()
				.withDatabase(getDatabase())
				.query(VEAnalyticsSession.class);

		// Same query as for the open session but with "1"; the order among several closed rows is
		// not specified.
		queryBuilder = queryBuilder.withSelection("closed=?", new String[] { "1" });
		queryBuilder = queryBuilder.limit(1);

		VEAnalyticsSession session = queryBuilder.get();

		return session;
	}

	public Observable<VEAnalyticsSession> getClosedSession() {
		return Observable.create(new Observable.OnSubscribe<VEAnalyticsSession>() {
			@Override
			public void call(Subscriber<? super VEAnalyticsSession> subscriber) {
				VEAnalyticsSession session = getClosedSessionBlocking();
				// A null emitted here reaches sendSession, which ignores it, so the chain of
				// closed-session posts ends.
				subscriber.onNext(session);
				subscriber.onCompleted();
			}
		}).subscribeOn(VRSchedulers.database());
	}

	public void delete(VEAnalyticsSession session) {
		cupboard().withDatabase(getDatabase()).delete(session);
	}

	private SQLiteDatabase getDatabase() {
		if (mDatabaseOpenHelper == null) {
			mDatabaseOpenHelper = new DatabaseOpenHelper(VRApplication.getAppContext());
		}
		// getWritableDatabase opens or creates the file, running onCreate or onUpgrade as needed.
		return mDatabaseOpenHelper.getWritableDatabase();
	}

	private static class DatabaseOpenHelper extends SQLiteOpenHelper {
		static {
			// Registers the entity before any table is created or queried.
			cupboard().register(VEAnalyticsSession.class);
		}

		public DatabaseOpenHelper(Context context) {
			// Database version 2; raising this number makes SQLite call onUpgrade on existing
			// installs.
			super(context, "ve_analytics.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			CupboardBuilder builder = new CupboardBuilder(cupboard());
			// Annotation support makes the @Index on sessionID part of the created table.
			builder.useAnnotations();

			Cupboard cupboard = builder.build();
			cupboard.withDatabase(db).createTables();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Adjusts the existing tables to the registered entity's fields.
			cupboard().withDatabase(db).upgradeTables();
		}
	}
}
