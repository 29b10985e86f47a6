/*
 * Keeps one process-wide OrmLite helper over a SQLite file with four entity tables and hands out
 * cached DAOs for them. Callers get it with get(), which builds it on first use from the SDK's
 * activity or, failing that, its plain context, and records the calling thread; each get() must be
 * matched by release() on the same thread. close() blocks until every recorded thread has
 * released, then clears the shared instance so the next get() builds a fresh one.
 */
package com.aldavio.sdk.core.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalActivation;
import com.aldavio.sdk.core.objects.SignalActivationRule;
import com.aldavio.sdk.core.objects.SignalEvent;
import com.aldavio.sdk.core.objects.SignalLocation;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private Dao<SignalLocation, Long> mSNLocationDao;
	private Dao<SignalActivation, Long> mActivationDao;
	private Dao<SignalActivationRule, Long> mActivationRuleDao;
	private Dao<SignalEvent, Long> mEventDao;

	private final static String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "sonic.db.";
	private static final int DATABASE_VERSION = 11;

	/**
	 * Threads that currently hold the helper, one entry per get(); duplicates are kept, so a
	 * thread that calls get() twice must release twice.
	 */
	private static List<Thread> mThreadHoldingOpenDB = new LinkedList<Thread>();

	private static DatabaseHelper mDbHelper = null;

	public DatabaseHelper(Context context) {
		// The file name joins the app package name, the fixed name and the SDK version, so each
		// SDK version opens its own database file.
		super(context, context.getPackageName() + "." + DATABASE_NAME
				+ SignalInternal.get().getSdkVersion(), null, DATABASE_VERSION);
		// Assigning here means a direct construction also replaces the shared instance.
		mDbHelper = this;
	}

	public synchronized static void createDatabaseHelper(Context context) {
		if (mDbHelper != null)
			return;

		mDbHelper = new DatabaseHelper(context);
	}

	public static synchronized final DatabaseHelper get() {
		if (mDbHelper == null && Signal.get().getActivity() != null) {
			DatabaseHelper.createDatabaseHelper(Signal.get().getActivity());
		}

		if (mDbHelper == null && Signal.get().getContext() != null) {
			Log.v(TAG, "having to use fallback context to get a dbhelper");
			DatabaseHelper.createDatabaseHelper(Signal.get().getContext());
		}

		if (mDbHelper != null) {
			mThreadHoldingOpenDB.add(Thread.currentThread());
		}

		return mDbHelper;
	}

	public static synchronized final void release() {
		// Waking waiters before the removal does no harm: close() rechecks the list in its loop
		// and cannot resume until this synchronized method returns, since both use the class
		// monitor.
		DatabaseHelper.class.notifyAll();
		// Releasing on a thread with no matching get() throws, unless the shared helper has
		// already been cleared.
		if (!mThreadHoldingOpenDB.remove(Thread.currentThread())
				&& mDbHelper != null) {
			throw new IllegalStateException(
					"Release was called from a thread that didn't have it locked");
		}
	}

	@Override
	public void close() {
		if (mDbHelper == this) {
			synchronized (DatabaseHelper.class) {
				// wait for a notify and then check again
				while (!mThreadHoldingOpenDB.isEmpty()) {
					try {
						// wait() gives up the class monitor, which lets release() run on other
						// threads.
						DatabaseHelper.class.wait();
					} catch (InterruptedException e) {
						// An interrupt ends the wait early, so the helper is cleared and closed
						// even if holders remain.
						break;
					}
				}
				mDbHelper = null;
			}
		}
		super.close();
	}

	public Dao<SignalActivation, Long> getActivationDao() throws SQLException {
		// Built on first request and reused after that; the other three DAO getters follow the
		// same pattern.
		if (mActivationDao == null) {
			mActivationDao = getDao(SignalActivation.class);
		}
		return mActivationDao;

	}

	public Dao<SignalActivationRule, Long> getActivationRuleDao() throws SQLException {
		if (mActivationRuleDao == null) {
			mActivationRuleDao = getDao(SignalActivationRule.class);
		}
		return mActivationRuleDao;

	}

	public Dao<SignalEvent, Long> getEventDao() throws SQLException {
		if (mEventDao == null) {
			mEventDao = getDao(SignalEvent.class);
		}
		return mEventDao;

	}

	public Dao<SignalLocation, Long> getLocationDao() throws SQLException {
		if (mSNLocationDao == null) {
			mSNLocationDao = getDao(SignalLocation.class);
		}
		return mSNLocationDao;
	}

	@Override
	public void onCreate(SQLiteDatabase arg0, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SignalLocation.class);
			TableUtils.createTable(connectionSource, SignalActivation.class);
			TableUtils.createTable(connectionSource, SignalActivationRule.class);
			TableUtils.createTable(connectionSource, SignalEvent.class);
		} catch (Exception e) {
			Log.d( TAG, "Failed to create tables", e );
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase arg0, ConnectionSource connectionSource, int arg2, int arg3) {
		try {
			// The version numbers are ignored: every upgrade discards all four tables and their
			// rows and then recreates them, and the true flag tolerates a table that is missing.
			TableUtils.dropTable(connectionSource, SignalLocation.class, true);
			TableUtils.dropTable(connectionSource, SignalActivation.class, true);
			TableUtils.dropTable(connectionSource, SignalActivationRule.class, true);
			TableUtils.dropTable(connectionSource, SignalEvent.class, true);

			onCreate(arg0, connectionSource);

		} catch ( Exception e ) {
			Log.d( TAG, "Failed to upgrade tables", e );
			throw new RuntimeException(e);
		}
	}

}
