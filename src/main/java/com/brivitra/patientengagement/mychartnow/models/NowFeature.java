package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

/**
 * A card representing a unique Now activity.
 */

public class NowFeature implements Parcelable, ICacheableImageDataSource {

    /**
     * The type of a Now feature.
     */
    public enum FeatureType {
        /**
         * The JSON value "2" maps to EPIC_RELEASED; any other value leaves type null when Gson
         * parses it.
         */
        @SerializedName("2")
        EPIC_RELEASED
    }

    private static final String FEATURE_NAME_KEY = "Name";
    private static final String FEATURE_TYPE_KEY = "Type";
    private static final String FEATURE_ACTIVITY_KEY = "Activity";
    private static final String FEATURE_IMAGE_URL_KEY = "ImageURL";

    @SerializedName(FEATURE_NAME_KEY)
    private String name;

    @SerializedName(FEATURE_TYPE_KEY)
    private FeatureType type;

    @SerializedName(FEATURE_ACTIVITY_KEY)
    private NowActivity activity;

    @SerializedName(FEATURE_IMAGE_URL_KEY)
    private String imageUrl;

    /**
     * Transient keeps the bitmap out of Gson. It is also not written to the parcel, so an
     * unparcelled feature has no cached image and shows the fallback icon.
     */
    @Nullable
    private transient BitmapDrawable cachedImage;

    NowFeature() {
    }

    private NowFeature(Parcel parcel) {
        name = parcel.readString();

        int typeOrdinal = parcel.readInt();
        // -1 marks null for both enums. Ordinals are stored, so constant order must match between
        // writer and reader.
        type = typeOrdinal == -1 ? null : FeatureType.values()[typeOrdinal];

        int activityOrdinal = parcel.readInt();
        activity = activityOrdinal != -1 ? NowActivity.values()[activityOrdinal] : null;

        imageUrl = parcel.readString();
    }

    /**
     * Returns a fallback icon resource id to display when there is no cached image. Uses the activity's icon, or a
     * missing-icon drawable if there is no activity.
     *
     * @return A fallback icon resource id.
     */
    @DrawableRes
    private int getFallbackIconRes() {
        if (activity != null) {
            return activity.getIcon();
        }
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Return the cached BitmapDrawable for this feature's icon. If there is no cached image, returns the fallback icon.
     * @param context The context from which to resolve the fallback drawable.
     * @return The image of the Now feature.
     */
    @Nullable
    public Drawable getDrawable(@Nullable Context context) {
        // A cached image is returned even when context is null; null is returned only when neither
        // is available.
        if (cachedImage != null)
            return cachedImage;
        if (context == null)
            return null;
        return context.getDrawable(getFallbackIconRes());
    }

    /**
     * Get the badge count for this feature.
     *
     * @param encounterContext The encounter context for the encounter being reviewed.
     * @return The badge count for this feature, or 0 if there is no activity or encounter.
     */
    public int getBadgeCount(EncounterContext encounterContext) {
        // Any missing piece yields 0 instead of a lookup.
        if (activity == null || encounterContext == null || encounterContext.getEncounter() == null) {
            return 0;
        }

        return IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(
                encounterContext.getEncounter().getAlerts(encounterContext.getPatient()),
                activity.getEncounterSpecificAlertTypes());
    }

    /**
     * Get the activity for this NowFeature.
     *
     * @return The activity for this NowFeature.
     */
    public NowActivity getActivity() {
        return activity;
    }

    /**
     * Get the display name of this feature. If no name is set, the activity's default name is used, see
     * {@link NowActivity#getDefaultName}.
     *
     * @param context a context that can be used to retrieve string resources
     * @return The display name of this feature.
     */
    public String getDisplayName(@Nullable Context context) {
        // Without a context the default name can't be resolved, so the stored name is returned
        if (context == null) {
            return name;
        }

        if (StringUtils.isNullOrWhiteSpace(name) && activity != null) {
            // The default name is used only for a null or blank name, and only when an activity
            // is set.
            return activity.getDefaultName(context);
        }
        return name;
    }

    /**
     * Set the image cached for this Now feature. If set, it is returned by {@link #getDrawable} instead of the
     * fallback icon.
     *
     * @param image The image to cache for this feature.
     */
    public void setCachedImage(@NonNull BitmapDrawable image) {
        // ImageBatchLoader calls this when the image loads; it replaces any earlier image.
        this.cachedImage = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    public String getImageURL() {
        return imageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the parcel constructor: name, type, activity, image URL.
        dest.writeString(name);
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(activity != null ? activity.ordinal() : -1);
        dest.writeString(imageUrl);
    }

    public static final Parcelable.Creator<NowFeature> CREATOR = new Parcelable.Creator<NowFeature>() {
        @Override
        public NowFeature createFromParcel(Parcel source) {
            return new NowFeature(source);
        }

        @Override
        public NowFeature[] newArray(int size) {
            return new NowFeature[size];
        }
    };
}
