package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A patient's encounter in MyChart Now.
 * <p>
 * The encounter's context type and the patient combine to produce the welcome greeting, header and dates shown for
 * the encounter.
 */

public class NowEncounter implements Parcelable, IPEEncounter {

    /**
     * Gson factory for the Features field. It handles only ArrayList<NowFeature> and returns null
     * for any other type, which tells Gson to use its default adapter.
     */
    class FeatureAdapterFactory implements TypeAdapterFactory {

        private TypeAdapter<ArrayList<NowFeature>> createFeatureAdapter(
                final TypeAdapter<NowFeature> adapter) {
            return new TypeAdapter<ArrayList<NowFeature>>() {

                @Override
                public void write(final JsonWriter out, final ArrayList<NowFeature> value) throws IOException {
                    // A null list is written as JSON null, matching what read returns for JSON
                    // null.
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.beginArray();
                        for (NowFeature feature : value) {
                            adapter.write(out, feature);
                        }
                        out.endArray();
                    }
                }

                @Override
                public ArrayList<NowFeature> read(final JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }

                    // Entries whose activity is null are dropped, so the result can be shorter
                    // than the JSON array, and it is empty rather than null for []. Gson maps an
                    // enum value it does not recognise to null, so this removes features with
                    // unknown activities.
                    ArrayList<NowFeature> features = new ArrayList<>();
                    in.beginArray();
                    while (in.hasNext()) {
                        NowFeature feature = adapter.read(in);
                        if (feature != null && feature.getActivity() != null) {
                            // We only care about known activities
                            features.add(feature);
                        }
                    }
                    in.endArray();
                    return features;
                }
            };
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // We're going to make an ArrayList<NowFeature> and filter out NowFeatures without a known activity
            Type realType = type.getType();
            // Matches only when the declared type argument is exactly NowFeature; a raw ArrayList
            // falls through to null.
            if (type.getRawType() == ArrayList.class
                    && realType instanceof ParameterizedType
                    && ((ParameterizedType) realType).getActualTypeArguments()[0]
                    == TypeToken.get(NowFeature.class).getType()) {
                return (TypeAdapter<T>) createFeatureAdapter(gson.getAdapter(NowFeature.class));
            } else {
                return null;
            }
        }
    }

    private static final String ENCOUNTER_LINK_KEY = "EncounterURI";
    private static final String CONTACT_SERIAL_NUM_KEY = "ContactSerialNumber";
    /**
     * Package-visible, unlike the other keys, so other classes in this package can use the same
     * JSON name.
     */
    static final String NOW_CONTEXT_KEY = "NowContextID";
    private static final String START_INSTANT_KEY = "StartInstant";
    private static final String ENCOUNTER_DEPARTMENT_KEY = "DepartmentName";
    private static final String ENCOUNTER_LOCATION_KEY = "LocationName";
    private static final String FEATURES_KEY = "Features";

    private static final String ENCOUNTER_REASONS_KEY = "EncounterReasons";

    private static final String UNIQUE_CONTACTID_KEY = "UniqueContactIdentifier";

    private static final String END_INSTANT_KEY = "EndInstant";

    @SerializedName(CONTACT_SERIAL_NUM_KEY)
    private String contactSerialNumber;

    @SerializedName(NOW_CONTEXT_KEY)
    private NowContextType contextType;

    @SerializedName(START_INSTANT_KEY)
    private Date startInstant;

    @SerializedName(END_INSTANT_KEY)
    private Date endInstant;

    @SerializedName(ENCOUNTER_DEPARTMENT_KEY)
    private String departmentName;

    @SerializedName(ENCOUNTER_LOCATION_KEY)
    private String locationName;

    @JsonAdapter(FeatureAdapterFactory.class)
    @SerializedName(FEATURES_KEY)
    private ArrayList<NowFeature> features;

    @SerializedName(ENCOUNTER_REASONS_KEY)
    private ArrayList<EncounterReason> encounterReasons;

    @SerializedName(UNIQUE_CONTACTID_KEY)
    private String uniqueContactIdentifier;

    @SerializedName(ENCOUNTER_LINK_KEY)
    private String encounterUri;

    /**
     * Used for Gson deserialization; fields stay null until Gson fills them.
     */
    NowEncounter() {
    }

    private NowEncounter(Parcel parcel) {
        // Read order must mirror writeToParcel exactly: context type, serial number, department,
        // location, start, end, reasons, features, URI, unique id.
        int contextTypeOrdinal = parcel.readInt();
        // -1 marks a null context type. The ordinal is stored, so the enum's constant order must
        // be the same where the parcel is written and where it is read.
        contextType = contextTypeOrdinal == -1 ? null : NowContextType.values()[contextTypeOrdinal];

        contactSerialNumber = parcel.readString();
        departmentName = parcel.readString();
        locationName = parcel.readString();

        long startInstantMillis = parcel.readLong();
        // Long.MIN_VALUE marks a null date, so a Date holding exactly that time would come back as
        // null.
        this.startInstant = startInstantMillis == Long.MIN_VALUE ? null : new Date(startInstantMillis);

        long endInstantMillis = parcel.readLong();
        this.endInstant = endInstantMillis == Long.MIN_VALUE ? null : new Date(endInstantMillis);

        encounterReasons = parcel.createTypedArrayList(EncounterReason.CREATOR);
        features = parcel.createTypedArrayList(NowFeature.CREATOR);
        encounterUri = parcel.readString();
        uniqueContactIdentifier = parcel.readString();
    }

    /**
     * Gets the appointment's start date text.
     *
     * @param context The context used for Android string resources.
     * @return The appointment's start date text, or an empty string if it can't be resolved.
     */
    public CharSequence getStartDateText(@Nullable Context context) {
        if (startInstant == null) {
            return "";
        }
        // Without a context type or an Android context the text can't be resolved, so empty text
        // is returned rather than null.
        if (contextType != null && context != null) {
            return contextType.getStartDateString(context, startInstant);
        }
        return "";
    }

    /**
     * Gets the short description for this encounter's context type.
     * @param context A context that can be used to resolve this description's contents.
     * @param patientContext The context of the currently selected patient.
     * @return The short description, or an empty string if there is no context type.
     */
    public CharSequence getShortDescription(Context context, PatientContext patientContext) {
        if (contextType != null) {
            return contextType.getShortDescription(context, patientContext);
        }
        return "";
    }

    /**
     * The Now activities offered for this encounter.
     *
     * @return The Now activities offered for this encounter.
     */
    public ArrayList<NowFeature> getFeatures() {
        return features;
    }

    /**
     * Gets the appropriate icon res for this appointment's context type.
     *
     * @return The appropriate icon res for this appointment's context type.
     */
    @DrawableRes
    public int getIconRes() {
        if (contextType != null) {
            return contextType.getIcon();
        }
        // 0 is not a valid resource id, so callers should treat it as no icon.
        return 0;
    }

    /**
     * Gets the appointment's end date text.
     *
     * @param context The context used for Android string resources.
     * @return The appointment's end date text, or an empty string if it can't be resolved.
     */
    public CharSequence getEndDateText(@Nullable Context context) {
        if (endInstant == null) {
            return "";
        }
        if (contextType != null && context != null) {
            return contextType.getEndDateString(context, endInstant);
        }
        return "";
    }

    /**
     * Text of greeting to be displayed on initial welcome screen for this appointment.
     *
     * @param context        A context to resolve the text.
     * @param patientContext The current patient context, used to resolve text for this encounter.
     * @return Text of greeting to be displayed on initial welcome screen for this appointment.
     */
    public CharSequence getWelcomeGreeting(Context context, @NonNull PatientContext patientContext) {
        if (contextType == null) {
            // Unlike getShortDescription and the date texts, this returns null rather than an
            // empty string when there is no context type.
            return null;
        }
        return contextType.getWelcomeGreeting(context, patientContext, this);
    }

    /**
     * The type of appointment.
     *
     * @return The type of appointment.
     */
    public NowContextType getContextType() {
        return contextType;
    }

    /**
     * Text that indicates the type of encounter.
     *
     * @param context        A context to resolve the text.
     * @param patientContext The current patient context, used to resolve text for this encounter.
     * @return Text that indicates the type of encounter.
     */
    public CharSequence getWelcomeHeader(Context context, @NonNull PatientContext patientContext) {
        if (contextType == null) {
            // Null, not empty, when there is no context type.
            return null;
        }
        return contextType.getWelcomeHeader(context, patientContext, this);
    }

    /**
     * The location where this appointment takes place.
     *
     * @return The location where this appointment takes place.
     */
    public String getLocationName() {
        return locationName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The reasons given for this encounter.
     *
     * @return The reasons given for this encounter.
     */
    public ArrayList<EncounterReason> getEncounterReasons() {
        return encounterReasons;
    }

    @Override
    public String getIdentifier() {
        return contactSerialNumber;
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // The same URI is returned for every urlType.
        return encounterUri;
    }

    @Override
    public List<IPEEncounterAlert> getAlerts(IPEPatient patient) {
        // Returns every encounter alert of the given patient, in the patient's order, without
        // checking which encounter each belongs to. The list is empty when there are none.
        List<IPEEncounterAlert> encounterAlerts = new ArrayList<>();
        for (IPEAlert alert : patient.getAlerts()) {
            if (alert instanceof IPEEncounterAlert) {
                encounterAlerts.add((IPEEncounterAlert) alert);
            }
        }
        return encounterAlerts;
    }

    @Override
    public String getNowContext() {
        // Converts the context type back to its string value; the null case is left to
        // getStringFromValue.
        return NowContextType.getStringFromValue(contextType);
    }

    @Override
    public String getUniversalIdentifier() {
        return uniqueContactIdentifier;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null context type is written as -1 and null dates as Long.MIN_VALUE; the parcel
        // constructor decodes the same sentinels.
        dest.writeInt(contextType == null ? -1 : contextType.ordinal());
        dest.writeString(contactSerialNumber);
        dest.writeString(departmentName);
        dest.writeString(locationName);
        dest.writeLong(this.startInstant == null ? Long.MIN_VALUE : this.startInstant.getTime());
        dest.writeLong(this.endInstant == null ? Long.MIN_VALUE : this.endInstant.getTime());
        dest.writeTypedList(encounterReasons);
        dest.writeTypedList(this.features);
        dest.writeString(encounterUri);
        dest.writeString(uniqueContactIdentifier);
    }

    public static final Parcelable.Creator<NowEncounter> CREATOR = new Parcelable.Creator<NowEncounter>() {
        @Override
        public NowEncounter createFromParcel(Parcel source) {
            return new NowEncounter(source);
        }

        @Override
        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };
}
