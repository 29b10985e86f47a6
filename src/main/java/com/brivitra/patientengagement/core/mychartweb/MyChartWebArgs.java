package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable holding the contexts, mode and parameters used to open a MyChart web page
 */
public class MyChartWebArgs implements Parcelable {

	/**
	 * Required by Parcelable to rebuild instances from a Parcel.
	 */
	public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
		@Override
		public MyChartWebArgs createFromParcel(Parcel source) {
			return new MyChartWebArgs(source);
		}

		@Override
		public MyChartWebArgs[] newArray(int size) {
			return new MyChartWebArgs[size];
		}
	};

	@NonNull
	private final UserContext _userContext;
	@Nullable
	private final PatientContext _patientContext;
	@NonNull
	private final String _mode;
	@Nullable
	private final List<Parameter> _parameters;

	/**
	 * Constructor for creating an instance of MyChartWebArgs
	 *
	 * @param userContext    The UserContext to launch MyChart as
	 * @param patientContext The PatientContext to launch MyChart as. Optional, pass null to have no PatientContext
	 * @param mode           The MyChart mode to launch
	 * @param parameters     List of non-required parameters
	 */
	@SuppressWarnings("WeakerAccess")
	public MyChartWebArgs(@NonNull UserContext userContext, @Nullable PatientContext patientContext, @NonNull String mode, @Nullable List<Parameter> parameters) {
		_userContext = userContext;
		_patientContext = patientContext;
		_mode = mode;
		// The list is stored as passed, not copied, so later changes by the caller are visible
		// here.
		_parameters = parameters;
	}

	/**
	 * Get the userContext
	 *
	 * @return The UserContext
	 */
	@NonNull
	public UserContext getUserContext() {
		return _userContext;
	}

	/**
	 * Get the patientContext
	 *
	 * @return The PatientContext, or null if none was specified
	 */
	@Nullable
	public PatientContext getPatientContext() {
		return _patientContext;
	}

	/**
	 * Get the mode
	 *
	 * @return The mode
	 */
	@NonNull
	public String getMode() {
		return _mode;
	}

	/**
	 * Get the parameters
	 *
	 * @return The parameters or null if no non-required parameters were specified
	 */
	@Nullable
	public List<Parameter> getParameters() {
		return _parameters;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them: user, patient, mode,
	 * parameters.
	 */
	private MyChartWebArgs(Parcel in) {
		_userContext = in.readParcelable(UserContext.class.getClassLoader());
		_patientContext = in.readParcelable(PatientContext.class.getClassLoader());
		_mode = in.readString();
		List<Parameter> parameters = new ArrayList<>();
		in.readTypedList(parameters, Parameter.CREATOR);
		// An empty list comes back as null, so null and empty parameter lists both round-trip to
		// null.
		if (!parameters.isEmpty()) {
			_parameters = parameters;
		} else {
			_parameters = null;
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_userContext, flags);
		dest.writeParcelable(_patientContext, flags);
		dest.writeString(_mode);
		dest.writeTypedList(_parameters);
	}

}
