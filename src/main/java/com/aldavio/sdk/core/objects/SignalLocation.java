/*
 * ORMLite-mapped geofence rows plus static helpers that read and rewrite the whole table. Every
 * database step takes the shared helper through DatabaseHelper.get and hands it back with
 * DatabaseHelper.release in a finally block, so each get is paired with a release even on an
 * exception or on the early return when there is no helper. Errors are logged and swallowed: reads
 * fall back to an empty list, writes just stop. The inside flag is the only field changed after
 * loading; a caller tests contains, calls setInside and then update to persist the new state.
 */
package com.aldavio.sdk.core.objects;

import android.location.Location;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * A geofence of a program: a circle of radius metres around a point. The row remembers whether the
 * device was last seen inside it, so crossing the edge can be told apart from staying put.
 */
@DatabaseTable(tableName = SignalLocation.TABLE_NAME)
public class SignalLocation {

	static final String TABLE_NAME = "location";
	private static final String TAG = "SonicLocation";

	/**
	 * allowGeneratedIdInsert lets create keep the id a geofence arrives with instead of generating
	 * a new one, which replaceAll relies on to match new rows to stored ones by id.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	private long id;
	@DatabaseField
	private long programId;
	@DatabaseField
	private double latitude;
	@DatabaseField
	private double longitude;
	@DatabaseField
	private float radius;
	/**
	 * Not set by the four-argument constructor, so a new geofence starts outside until replaceAll
	 * copies the stored state or setInside changes it.
	 */
	@DatabaseField
	private boolean inside;

	/**
	 * ORMLite builds the rows it reads back through this constructor.
	 */
	public SignalLocation() {
	}

	public SignalLocation(long programId, double latitude, double longitude, float radius) {
		this.programId = programId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	/**
	 * All stored geofences; never null.
	 */
	public static List<SignalLocation> getAllLocations() {
		List<SignalLocation> locations = null;
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return Collections.emptyList();
			}
			locations = helper.getLocationDao().queryForAll();
		} catch (Exception e) {
			Log.d(TAG, "Failed to get locations", e);
		} finally {
			DatabaseHelper.release();
		}
		// Covers both a query that threw, leaving locations null, and the null-helper case already
		// handled above.
		return locations != null ? locations : Collections.<SignalLocation>emptyList();
	}

	/**
	 * Replaces the stored geofences with these, under the ids they come with; a geofence already
	 * stored keeps its inside/outside state.
	 */
	public static void replaceAll(List<SignalLocation> locations) {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return;
			}
			Dao<SignalLocation, Long> dao = helper.getLocationDao();
			for (SignalLocation sl : locations) {
				// Every old state is read before the delete below, since afterwards there would be
				// nothing to copy from; an id that is not in the table gives false.
				SignalLocation stored = dao.queryForId(sl.id);
				sl.inside = stored != null && stored.inside;
			}
			// Clears the whole table, so any geofence missing from the new list is dropped rather
			// than kept.
			dao.deleteBuilder().delete();
			for (SignalLocation sl : locations) {
				dao.create(sl);
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to store locations", e);
		} finally {
			DatabaseHelper.release();
		}
	}

	/**
	 * True when the location lies within the radius of this geofence.
	 */
	public boolean contains(Location location) {
		float[] distance = new float[1];
		// distanceBetween writes the distance in metres into distance[0]; a point exactly on the
		// edge counts as inside, e.g. 100 m from the centre with a radius of 100.
		Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
		return distance[0] <= radius;
	}

	/**
	 * Stores the inside/outside state.
	 */
	public void update() {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return;
			}
			// Writes every column of the row with this id, not just the inside flag.
			helper.getLocationDao().update(this);
		} catch (Exception e) {
			Log.d(TAG, "Failed to update location", e);
		} finally {
			DatabaseHelper.release();
		}
	}

	public long getId() {
		return id;
	}

	public long getProgramId() {
		return programId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public boolean isInside() {
		return inside;
	}

	public void setInside(boolean inside) {
		this.inside = inside;
	}
}
