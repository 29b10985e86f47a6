/*
 * Gets the ID the server knows the device by from the user context, and builds a readable device
 * name from the build's maker and model.
 */
package com.brivitra.patientengagement.core.utilities;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Utility class for information about this device.
 */
public class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Gets the ID by which the server knows this device for the user.
     *
     * @param userContext Context of the user.
     * @return The device ID, or null if there is no user.
     */
    @Nullable
    public static String getID(@Nullable UserContext userContext) {
        // A missing context or a missing user returns null instead of failing.
        if (userContext == null || userContext.getUser() == null) {
            return null;
        }
        return userContext.getUser().getDeviceID();
    }

    /**
     * Gets a readable name of the device, its maker and model, for example "Google Pixel 7".
     *
     * @return The device name.
     */
    @NonNull
    public static String getName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = getModel();
        // A model that already starts with the maker, ignoring case, is returned alone: maker
        // samsung with model Samsung SM-G991 gives Samsung SM-G991, not the maker twice. An empty
        // maker also takes this path.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        if (manufacturer.length() > 0) {
            // Only the first letter is raised: google with Pixel 7 gives Google Pixel 7.
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }
        // Trimming drops the trailing space when the model is empty, so just the maker is
        // returned.
        return (manufacturer + " " + model).trim();
    }

    /**
     * Gets the model of the device, for example "Pixel 7".
     *
     * @return The device model.
     */
    @NonNull
    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
