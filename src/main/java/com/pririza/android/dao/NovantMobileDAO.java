/*
 * Stores the user's favorite doctors and facilities in a local SQLite database and keeps its
 * schema current across versions. A Doctor goes to one table keyed by doctorId, and any other
 * Entity is treated as a Facility keyed by locationID; adding, checking, updating, loading and
 * removing all branch on that type. The first constructed instance becomes a process-wide
 * singleton and keeps the context. That context lets addLocationdIds start a DataManager fetch,
 * whose completion callback, detailsOfDoctorsFetched, writes the location ids back into the stored
 * doctor rows.
 */
package com.pririza.android.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pririza.android.listener.DetailsOfDoctorsListener;
import com.pririza.android.main.AsyncProgressDialog;
import com.pririza.android.model.Doctor;
import com.pririza.android.model.Entity;
import com.pririza.android.model.Facility;
import com.pririza.android.web.DataManager;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate or onUpgrade the first time a database
 * is opened, and implements the listener so it can receive the doctor-details callback itself.
 */
public class NovantMobileDAO extends SQLiteOpenHelper implements DetailsOfDoctorsListener {
	
	static final String TAG = "NovantMobileDAO";
	//database
	private static final String DATABASE_NAME = "NovantMobileDb";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version, and onUpgrade
	 * handles only old versions 1 and 2.
	 */
	private static final int DATABASE_VERSION = 3;
	//tables of favorite doctors and facilities
	private static final String FAVORITE_DOCTORS_TABLE = "FavoriteDoctors";
	private static final String FAVORITE_FACILITIES_TABLE = "FavoriteFacilities";
	private static final String EMERGENCY_CONTACTS_TABLE = "EmergencyContacts";
	
	/**
	 * Set by the first constructor call or by setInstance, so getInstance returns null before any
	 * instance exists.
	 */
	private static NovantMobileDAO sInstance = null;
	private Context mContext; // used to fetch doctor details
	
	/**
	 * Set when addLocationdIds starts a fetch and read back in detailsOfDoctorsFetched to get the
	 * fetched doctors.
	 */
	private DataManager						mDataManager;
	/**
	 * Progress dialog shown while the fetch runs.
	 */
	private AsyncProgressDialog				mDialog;
		
	// singleton routines
	public NovantMobileDAO(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Only the first instance becomes the singleton and stores the context; later instances
		// leave mContext null, so addLocationdIds needs the singleton.
		if(sInstance == null) {
			sInstance = this;
			mContext = context;
		}
	}
	
	public static NovantMobileDAO getInstance() {
		return sInstance;
	}
	
	/**
	 * Replaces the singleton without touching mContext, so an instance passed here that was not
	 * the first one constructed has no context.
	 */
	public static void setInstance(NovantMobileDAO instance) {
		sInstance = instance;
	}

	/**
	 * Add a favorite to the database, will call updateFavorite if already
	 * in database
	 * 
	 * @param data Entity
	 * @return database id or 0
	 */
	public int addFavorite(final Entity data) {
		final SQLiteDatabase db = getWritableDatabase();
		ContentValues values = data.asContentValues();
		// The lookup is by doctorId or locationID, not by row id, so adding the same doctor again
		// updates its row instead of inserting a duplicate.
		int id = favoriteExists(data);
		if(0 == id) {
			if(data instanceof Doctor) {
				// insertOrThrow returns the new row id as a long, which is cast to int here, and
				// throws SQLException on failure instead of returning -1.
				id = (int)db.insertOrThrow(FAVORITE_DOCTORS_TABLE, null, values);
			} else{
				id = (int)db.insertOrThrow(FAVORITE_FACILITIES_TABLE, null, values);
			}
			data.setId(id);
		} else {
			// updateFavorite matches on _id and skips ids of 0 or less, so the id must be set
			// before the call.
			data.setId(id);
			// On this path the returned value is the count of updated rows, normally 1, not the
			// row id.
			id = updateFavorite(data);
		}
		
		return id;
	}
	
	/**
	 * Does the favorite exist in the favorites
	 * @param data
	 * @return database id or 0
	 */
	public int favoriteExists(final Entity data) {
		int id = 0;
		
		final SQLiteDatabase db = getReadableDatabase();
		
		Cursor locationsCursor;
		// Any Entity that is not a Doctor is cast to Facility.
		if(data instanceof  Doctor) {
			locationsCursor = db.query(FAVORITE_DOCTORS_TABLE,
				new String[]{ "_id" },
				"doctorId=?",
				new String[]{((Doctor) data).getDoctorId()},
				null, null, null);
			
			// On an empty result moveToFirst leaves the cursor after the last row, so id stays 0;
			// when several rows match, only the first row's _id is returned.
			locationsCursor.moveToFirst();
			
			if(false == locationsCursor.isAfterLast()) {
				id = locationsCursor.getInt(0);
			}
			
			locationsCursor.close();
		} else { // facility
			locationsCursor = db.query(FAVORITE_FACILITIES_TABLE,
				new String[]{ "_id" },
				"locationID=?",
				new String[]{((Facility) data).getLocationID()},
				null, null, null);
			
			locationsCursor.moveToFirst();
			
			if(false == locationsCursor.isAfterLast()) {
				id = locationsCursor.getInt(0);
			}
			
			locationsCursor.close();
		}
		 
		return (id);

	}
	
	/**
	 * Replaces existing favorite with data in Entity
	 * note: Entity must have it's id set
	 * @param data Entity for updated values
	 * @return records updated should be 1, 0 in event of error
	 */
	private int updateFavorite(final Entity data) {
		int rowsAffected = 0;

		// An id of 0 or below means the entity is not stored, so nothing is written and 0 is
		// returned.
		if(0 < data.getId()) {
			final SQLiteDatabase db = getWritableDatabase();

			final ContentValues values = data.asContentValues();

			if(data instanceof Doctor) {
				rowsAffected = db.update(FAVORITE_DOCTORS_TABLE,
					values,
					"_id=?",
					new String[]{ String.valueOf(data.getId()) });
			} else {
				rowsAffected = db.update(FAVORITE_FACILITIES_TABLE,
					values,
					"_id=?",
					new String[]{ String.valueOf(data.getId()) });
			}
		}
		return rowsAffected;
	}
	
	private void createEmergencyContactsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + EMERGENCY_CONTACTS_TABLE
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, "
				+ "note TEXT, "
				+ "phone1 TEXT, "
				+ "phone2 TEXT "
				+ ")");
	}
	
	//Favorites Doctors
	private void createDoctorsTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " 	+ FAVORITE_DOCTORS_TABLE
				+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "doctorId TEXT, "
				+ "firstName TEXT, "
				+ "middleName TEXT, "
				+ "lastName TEXT, "
				+ "title TEXT, "
				+ "gender TEXT, "
				+ "primaryOfficeGroupName1 TEXT, "
				+ "primaryOfficeAddressLine1 TEXT, "
				+ "city TEXT, "
				+ "state TEXT, "
				+ "zip TEXT, "
				+ "category TEXT, "
				+ "primarySpecialtyDescription TEXT, "
				+ "imageName TEXT, "
				+ "primaryOfficePhone1 TEXT, "
				+ "latitude INTEGER, "
				+ "longitude INTEGER, "
				+ "distance FLOAT, "
				+ "medSchool TEXT, "
				+ "residency TEXT, "
				+ "isNMG TEXT, "
				+ "specialtyExtra1 TEXT, "
				+ "specialtyExtra2 TEXT, "
				+ "locationID TEXT"
				+ ")");
	}
	
	/**
	 * Adds only the column that the version-2 doctors schema gained; createDoctorsTable already
	 * includes it for fresh databases.
	 */
	private void updateDoctorsTableToV2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " 	+ FAVORITE_DOCTORS_TABLE
					+ " ADD COLUMN isNMG TEXT;");
	}
	
	/**
	 * Adds the three columns that version 3 introduced; fresh databases get them from
	 * createDoctorsTable.
	 */
	private void updateDoctorsTableToV3(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " 	+ FAVORITE_DOCTORS_TABLE
				+ " ADD COLUMN specialtyExtra1 TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_DOCTORS_TABLE
				+ " ADD COLUMN specialtyExtra2 TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_DOCTORS_TABLE
				+ " ADD COLUMN locationID TEXT;");
	}
	
	//Favorites Facilities
	private void createFacilitiesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + FAVORITE_FACILITIES_TABLE
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "locationID TEXT, "
				+ "locationType TEXT, "
				+ "name TEXT, "
				+ "primaryOfficeAddressLine1 TEXT, "
				+ "city TEXT, "
				+ "state TEXT, "
				+ "zip TEXT, "
				+ "primaryOfficePhone1 TEXT, "
				+ "latitude INTEGER, "
				+ "longitude INTEGER, "
				+ "distance FLOAT, "
				+ "waitTimeCode TEXT, "
				+ "waitTime TEXT, "
				+ "website TEXT, "
				+ "specialty1 TEXT, "
				+ "specialty2 TEXT, "
				+ "specialty3 TEXT, "
				+ "careNowNumber TEXT, "
				+ "hours TEXT, "
				+ "whoWeAre TEXT, "
				+ "allowHMP TEXT "
				+ ")");
	}

	/**
	 * Brings a version-1 facilities table up to the columns createFacilitiesTable defines.
	 */
	private void updateFacilitiesTableToV2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN specialty1 TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN specialty2 TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN specialty3 TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN careNowNumber TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN hours TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN whoWeAre TEXT;");
		db.execSQL("ALTER TABLE " 	+ FAVORITE_FACILITIES_TABLE
						+ " ADD COLUMN allowHMP TEXT;");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh database gets the full current schema at once, so no upgrade steps run for it.
		Log.v("Creating DB"," .");
		createDoctorsTable(db);
		createFacilitiesTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v("Here","updating database");
		
		// Case 1 has no break and falls through into case 2, so a version-1 database gets the
		// version-2 changes and then the version-3 changes in order. For example, upgrading from 1
		// to 3 adds isNMG, then specialtyExtra1, specialtyExtra2 and locationID.
		switch(oldVersion) {
			case 1: {
				Log.v("Here","update 1");
				createEmergencyContactsTable(db);
				updateFacilitiesTableToV2(db);
				updateDoctorsTableToV2(db);
			}
			case 2: {
				Log.v("Here, "," update case 2");
				updateDoctorsTableToV3(db);
				 break;
			}
			
			// Any old version other than 1 or 2 throws, so each new schema version needs its own
			// case here.
			default: {
				//error
				throw new IllegalStateException("onUpgrade");
			}
		}
	}
	
	public ArrayList<Doctor> loadDoctors() {
		ArrayList<Doctor> favoriteDoctors = new ArrayList<Doctor>();
		
		final SQLiteDatabase db = getReadableDatabase();
		//get name of columns
		final Cursor cursorDoctors = db.query(FAVORITE_DOCTORS_TABLE,
				null, null, null, null, null, null);
		// Reading the names from an unfiltered query picks up every column, including columns
		// added by upgrades, so the second query and loadFromCursor see them all.
		final String[] columnNames = cursorDoctors.getColumnNames();
		cursorDoctors.close();
		
		
		// Rows come back sorted by last name and then first name; an empty table gives an empty
		// list.
		final Cursor doctorsCursor = db.query(FAVORITE_DOCTORS_TABLE,
				columnNames,
				null, null, null, null,
				"lastName ASC, firstName ASC");
		
		doctorsCursor.moveToFirst();

		while(false == doctorsCursor.isAfterLast()) {
			Doctor doctor = new Doctor();
			
			doctor.loadFromCursor(doctorsCursor);
			
			favoriteDoctors.add(doctor);
			
			doctorsCursor.moveToNext();
		}
		
		doctorsCursor.close();
		
		return (favoriteDoctors);
	}
	
	public ArrayList<Facility> loadFacilities() {
		ArrayList<Facility> favoriteFacilities = new ArrayList<Facility>();
		
		final SQLiteDatabase db = getReadableDatabase();
		//get name of columns
		final Cursor cursorFacility = db.query(FAVORITE_FACILITIES_TABLE,
				null, null, null, null, null, null);
		final String[] columnNames = cursorFacility.getColumnNames();
		cursorFacility.close();
		

		// Sorted by facility name; an empty table gives an empty list.
		final Cursor facilitiesCursor = db.query(FAVORITE_FACILITIES_TABLE,
				columnNames,
				null, null, null, null,
				"name ASC");
		
		facilitiesCursor.moveToFirst();

		while(false == facilitiesCursor.isAfterLast()) {
			Facility facility = new Facility();
			
			facility.loadFromCursor(facilitiesCursor);
			
			favoriteFacilities.add(facility);
			
			facilitiesCursor.moveToNext();
		}
		
		facilitiesCursor.close();
		
		return (favoriteFacilities);
	}
	
	public int removeFavorite(Entity data) {
		final SQLiteDatabase db = getWritableDatabase();
		int rowsAffected;
		
		// Deletes by doctorId or locationID rather than _id, so every row with that key is
		// removed, and the count is 0 when nothing matched.
		if(data instanceof Doctor) {
			rowsAffected = db.delete(FAVORITE_DOCTORS_TABLE,
					"doctorId=?", new String[]{((Doctor) data).getDoctorId()});
		} else {
			rowsAffected = db.delete(FAVORITE_FACILITIES_TABLE, 
					"locationID=?", new String[]{((Facility) data).getLocationID()});
		}
		return rowsAffected;
	}
	
	public void addLocationdIds() {
		ArrayList<Doctor> list = loadDoctors();
		// Runs only when at least one favorite doctor is stored; the rows are updated later in
		// detailsOfDoctorsFetched, not before this method returns.
		if(list.size() > 0) {
			Log.v("Doctors "," " + list.size());
			//fetch the details of the doctors
			mDataManager = DataManager.get(mContext);
			// Registering this object before the fetch starts routes the completion callback to
			// detailsOfDoctorsFetched.
			mDataManager.setDetailsOfDoctorsListener(this);
			mDialog = AsyncProgressDialog.show(mContext, "", "");
			mDataManager.fetchDetailsOfDoctors(list);
		} else {
			Log.v("Docstors "," 0");
		}
	}
	
	@Override
	public void detailsOfDoctorsFetched() {
		// The listener is cleared once the fetch completes.
		// Only the locationID column of each stored favorite is written; asContentValues leaves it out.
		final SQLiteDatabase db = getWritableDatabase();
		// Each fetched doctor updates every stored row with its doctorId; a fetched doctor with no
		// stored row changes nothing.
		for(Doctor doctor : mDataManager.getDetailsOfDoctors()) {
			ContentValues values = new ContentValues();
			values.put("locationID", doctor.getLocationId());
			db.update(FAVORITE_DOCTORS_TABLE, values, "doctorId=?", new String[]{doctor.getDoctorId()});
		}
		
		mDataManager.resetDetailsOfDoctorsListener();
		
		// The null and isShowing checks stop dismiss from running when no dialog was created or it
		// is already closed.
		if((null != mDialog) 
		&& (true == mDialog.isShowing())) {
			mDialog.dismiss();
		}
	}

}
