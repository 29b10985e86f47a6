package com.pririza.android.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * A utility class that helps with showing and hiding system UI such as the
 * status bar and navigation/system bar.
 * <p>
 * Use {@link #getInstance} to get an instance of this class corresponding to the platform version running your app.
 * </p>
 */
public abstract class SystemUiHider {

    /**
     * Listener interface for when system UI is shown and hidden.
     */
    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }


    /**
     * These are bit masks. FLAG_HIDE_NAVIGATION is 0x2 | 0x4 = 0x6, so it includes the
     * FLAG_FULLSCREEN bit, and a test for FLAG_FULLSCREEN also matches FLAG_HIDE_NAVIGATION.
     */
    static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;
    static final int FLAG_FULLSCREEN = 0x2;
    static final int FLAG_HIDE_NAVIGATION = FLAG_FULLSCREEN | 0x4;

    /**
     * A no-op listener keeps mOnVisibilityChangeListener from ever being null, so callers never
     * need a null check.
     */
    private static final OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        public void onVisibilityChange( boolean visible) {
        }
    };

    /**
     * A static factory method that returns a SystemUiHider instance 
     * appropriate for this device's platform version.
     *
     * @param activity The current Activity.
     * @param anchorView A View whose {@link android.view.View#setSystemUiVisibility(int) systemUiVisibility}
     *            property can be used to set system UI visibility.
     * @param flags Bit flags used to configure how the {@link SystemUiHider} implementation
     *            behaves on certain older Android platform versions. Flags are
     *            <ul>
     *              <li>{@link #FLAG_FULLSCREEN}</li>
     *              <li>{@link #FLAG_HIDE_NAVIGATION}</li>
     *              <li>{@link #FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES}</li>
     *            </ul>
     *
     */
    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        // API level 11 is Honeycomb. Older platforms get the base implementation.
        if (Build.VERSION.SDK_INT >= 11) {
            return new SystemUiHiderHoneycomb(activity, anchorView, flags);
        } else {
            return new SystemUiHiderBase(activity, anchorView, flags);
        }
    }

    final Activity mActivity;

    final View mAnchorView;

    final int mFlags;

    OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    /**
     * Constructor not intended to be called by clients. Use
     * {@link SystemUiHider#getInstance} to obtain an instance.
     */
    SystemUiHider(Activity activity, View anchorView, int flags) {
        this.mActivity = activity;
        this.mAnchorView = anchorView;
        this.mFlags = flags;
    }


    public abstract void setup();


    protected abstract boolean isVisible();


    protected abstract void hide();


    protected abstract void show();


    /**
     * The choice depends on the current isVisible result, so repeated calls alternate between
     * hiding and showing.
     */
    public void toggle() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }


    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Passing null restores the no-op listener instead of storing null.
        mOnVisibilityChangeListener = (listener == null) ? sDummyListener : listener;
    }
}
