package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

/**
 * Utility functions for Android Accessibility
 */
public final class AccessibilityUtil {
    private AccessibilityUtil() {
        //make it impossible to construct
    }

    /**
     * Checks to see if a passed in context has TalkBack enabled
     * @param context the context to check
     * @return whether or not the context has TalkBack enabled
     */
    public static boolean isTalkBackEnabled(@NonNull final Context context) {
        // getSystemService can return null, and isEnabled is true when any accessibility service
        // is on, so this also returns true for services other than TalkBack.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null && accessibilityManager.isEnabled();
    }

    /**
     * Wrapper around announceWithTalkBack that enables passing in an int resource id
     * @param context the context which will be used to announce the String
     * @param stringId the resource id for the String to be announced
     */
    public static void announceWithTalkBack(@NonNull final Context context, @StringRes final int stringId) {
        // getString throws Resources.NotFoundException if the id has no string resource.
        announceWithTalkBack(context, context.getString(stringId));
    }

    /**
     * Announces a String via TalkBack if it is active
     * @param context the context which will be used to announce the String
     * @param announcement the String to be announced
     */
    public static void announceWithTalkBack(@NonNull final Context context, final String announcement) {
        // A null announcement or disabled accessibility does nothing. The manager fetched below is
        // non-null because isTalkBackEnabled has already checked it.
        if (isTalkBackEnabled(context) && announcement != null) {
            //Send an Accessibility event to announce the String
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.getText().add(announcement);
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityManager.sendAccessibilityEvent(accessibilityEvent);
        }
    }
}
