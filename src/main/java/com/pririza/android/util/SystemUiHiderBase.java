/*
 * Hides and shows the system UI on older platforms through window flags, and records the state
 * itself because the window gives no query for it. setup can let the layout extend under the
 * status bar, and hide and show toggle FLAG_FULLSCREEN only when the caller asked for it in
 * mFlags. Both always notify mOnVisibilityChangeListener, so the listener hears every change even
 * when no flag is touched.
 */
package com.pririza.android.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * The SystemUiHider for platforms before Honeycomb: hides the status bar through the window's
 * fullscreen flag when FLAG_FULLSCREEN is set.
 */
public class SystemUiHiderBase extends SystemUiHider {

    /**
     * Whether the system UI is shown, as this class last set it.
     */
    private boolean mVisible = true;

    protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);
    }

    @Override
    public void setup() {
        // The mask equals the value, so only the two layout bits are set and all other window
        // flags stay as they were.
        if ((mFlags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) != 0) {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    protected boolean isVisible() {
        return mVisible;
    }

    @Override
    protected void hide() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            // Without FLAG_FULLSCREEN in mFlags, hide only notifies the listener and records the
            // state.
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The listener runs before mVisible changes, so a listener that calls isVisible still sees
        // true.
        mOnVisibilityChangeListener.onVisibilityChange(false);
        mVisible = false;
    }

    @Override
    protected void show() {
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            // A value of 0 with FLAG_FULLSCREEN as the mask clears that one bit and leaves the
            // other window flags alone.
            mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // As in hide, the listener sees the old state, false, if it calls isVisible.
        mOnVisibilityChangeListener.onVisibilityChange(true);
        mVisible = true;
    }
}
