package com.aldavio.sdk.core.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.aldavio.sdk.core.internal.db.DatabaseHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content handed to the app because a heard code matched an activation rule. Stored in the
 * "activation" table while it is active, so the content navigator can list it again.
 */
@DatabaseTable(tableName = SignalActivation.TABLE_NAME)
public class SignalActivation implements Parcelable {

	static final String TABLE_NAME = "activation";
	private static final String TAG = "SonicActivation";
	private static final String FIELD_DELAY = "DELAY";

	@DatabaseField(generatedId = true)
	private Integer id;
	@DatabaseField
	private long programId;
	@DatabaseField
	private long contentId;
	@DatabaseField
	private String contentType;
	@DatabaseField
	private String fieldsString;
	@DatabaseField(index = true)
	private long beaconCode;
	@DatabaseField
	private long startDate;
	@DatabaseField(index = true)
	private long endDate;
	@DatabaseField
	private boolean deactivated;
	@DatabaseField
	private boolean engaged;

	/**
	 * Parsed from fieldsString on first use; not a column.
	 */
	private JSONObject fieldsDictionary;

	/**
	 * ORMLite builds the rows it reads back through this constructor.
	 */
	public SignalActivation() {
	}

	/**
	 * An activation of the rule's content, active from now until the rule's TTL (seconds) has
	 * passed, or until the rule's end date when it has no TTL.
	 */
	public SignalActivation(SignalActivationRule rule) {
		long now = System.currentTimeMillis();
		programId = rule.getProgramId();
		contentId = rule.getContentId();
		contentType = rule.getContentType();
		fieldsString = rule.getFieldsString();
		beaconCode = rule.getBeaconCode();
		startDate = now;
		endDate = rule.getEndDate();
		String ttl = rule.getField(SignalActivationRule.FIELD_TTL);
		if (ttl != null) {
			try {
				endDate = now + Long.parseLong(ttl.trim()) * 1000L;
			} catch (NumberFormatException e) {
				Log.w(TAG, "Ignoring TTL that is not a number: " + ttl);
			}
		}
	}

	protected SignalActivation(Parcel in) {
		id = (Integer) in.readValue(Integer.class.getClassLoader());
		programId = in.readLong();
		contentId = in.readLong();
		contentType = in.readString();
		fieldsString = in.readString();
		beaconCode = in.readLong();
		startDate = in.readLong();
		endDate = in.readLong();
		deactivated = in.readInt() != 0;
		engaged = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeLong(programId);
		dest.writeLong(contentId);
		dest.writeString(contentType);
		dest.writeString(fieldsString);
		dest.writeLong(beaconCode);
		dest.writeLong(startDate);
		dest.writeLong(endDate);
		dest.writeInt(deactivated ? 1 : 0);
		dest.writeInt(engaged ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<SignalActivation> CREATOR = new Creator<SignalActivation>() {
		@Override
		public SignalActivation createFromParcel(Parcel in) {
			return new SignalActivation(in);
		}

		@Override
		public SignalActivation[] newArray(int size) {
			return new SignalActivation[size];
		}
	};

	/**
	 * The stored activation with this id, or null.
	 */
	public static SignalActivation getActivation(long id) {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return null;
			}
			return helper.getActivationDao().queryForId(id);
		} catch (Exception e) {
			Log.d(TAG, "Failed to get activation", e);
			return null;
		} finally {
			DatabaseHelper.release();
		}
	}

	/**
	 * Activations whose window holds the current time and that the app has not deactivated,
	 * newest first. Never null.
	 */
	public static List<SignalActivation> getActiveActivations() {
		List<SignalActivation> activations = null;
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return Collections.emptyList();
			}
			QueryBuilder<SignalActivation, Long> qb = helper.getActivationDao().queryBuilder();
			long time = System.currentTimeMillis();
			Where<SignalActivation, Long> where = qb.where();
			where.and(where.eq("deactivated", false), where.le("startDate", time), where.ge("endDate", time));
			qb.orderBy("startDate", false);
			activations = qb.query();
		} catch (Exception e) {
			Log.d(TAG, "Failed to get activations", e);
		} finally {
			DatabaseHelper.release();
		}
		return activations != null ? activations : Collections.<SignalActivation>emptyList();
	}

	/**
	 * Inserts this activation, or updates its row when it already has one.
	 */
	public void save() {
		DatabaseHelper helper = DatabaseHelper.get();
		try {
			if (helper == null) {
				return;
			}
			helper.getActivationDao().createOrUpdate(this);
		} catch (Exception e) {
			Log.d(TAG, "Failed to save activation", e);
		} finally {
			DatabaseHelper.release();
		}
	}

	/**
	 * Marks the activation as removed by the app so it no longer counts as active.
	 */
	public void deactivate() {
		deactivated = true;
		save();
	}

	/**
	 * Marks the activation as seen by the user.
	 */
	public void engage() {
		engaged = true;
		save();
	}

	/**
	 * A missing key, or a key whose JSON value was null, yields null.
	 */
	public String getField(String key) {
		try {
			return getFieldsDictionary().getString(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Parsed once from fieldsString and cached. Never returns null.
	 */
	public JSONObject getFieldsDictionary() {
		if (fieldsDictionary == null) {
			fieldsDictionary = SignalActivationRule.parseFieldsDictionary(fieldsString);
		}
		return fieldsDictionary;
	}

	/**
	 * Replaces the fields, keeping fieldsString in step so a parcelled copy carries them.
	 */
	public void setFieldsDictionary(JSONObject fields) {
		fieldsDictionary = fields;
		fieldsString = fields.toString();
	}

	/**
	 * The fields a card hands to its page as query parameters.
	 */
	public JSONObject getDisplayDictionary() {
		return getFieldsDictionary();
	}

	/**
	 * A card whose DELAY field holds a positive number of seconds is shown later, through a
	 * scheduled notification.
	 */
	public boolean isDelayed() {
		String delay = getField(FIELD_DELAY);
		if (delay == null) {
			return false;
		}
		try {
			return Long.parseLong(delay.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getProgramId() {
		return programId;
	}

	public long getContentId() {
		return contentId;
	}

	public void setContentId(long contentId) {
		this.contentId = contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFieldsString() {
		return fieldsString;
	}

	public void setFieldsString(String fieldsString) {
		this.fieldsString = fieldsString;
		fieldsDictionary = null;
	}

	public long getBeaconCode() {
		return beaconCode;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	@Override
	public String toString() {
		return "SonicActivation [id: " + id + " beacon: " + beaconCode + " contentId: " + contentId + " programId: " + programId + " type: " + contentType + "]";
	}
}
