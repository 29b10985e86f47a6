/*
 * Shows and hides an activity's system bars by setting visibility flags on one anchor view, and
 * tracks whether they are shown from the changes the platform reports back. The constructor builds
 * three flag sets from the inherited mFlags. hide and show only ask for a change. The listener
 * that setup installs is what updates mVisible and tells mOnVisibilityChangeListener. Until setup
 * has run, no change is tracked and isVisible keeps its initial true.
 */
package com.pririza.android.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * The SystemUiHider for Honeycomb and later: shows and hides the system bars through the anchor
 * view's system UI visibility, and reports the changes the platform makes.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHider {

    /**
     * Flags passed to setSystemUiVisibility to show the system UI.
     */
    private int mShowFlags;

    /**
     * Flags passed to setSystemUiVisibility to hide the system UI.
     */
    private int mHideFlags;

    /**
     * Flags whose presence in a visibility change means the system UI is hidden.
     */
    private int mTestFlags;

    /**
     * Starts true and changes only in the visibility listener, so a call to hide() leaves it true
     * until the platform reports the change.
     */
    private boolean mVisible = true;

    protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
        super(activity, anchorView, flags);

        mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // For example, with FLAG_FULLSCREEN alone, show sends VISIBLE | LAYOUT_FULLSCREEN and hide
        // sends LOW_PROFILE | LAYOUT_FULLSCREEN | FULLSCREEN, while the test flags stay
        // LOW_PROFILE only.
        if ((mFlags & FLAG_FULLSCREEN) != 0) {
            // Lay the content out behind the status bar so that it does not jump.
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
            // Lay the content out behind the navigation bar as well, and hide that bar too.
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // Only HIDE_NAVIGATION joins the test set. The status bar flags are never tested, so a
            // hidden state is recognised by LOW_PROFILE or HIDE_NAVIGATION alone.
            mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void setup() {
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    @Override
    protected boolean isVisible() {
        return mVisible;
    }

    @Override
    protected void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    @Override
    protected void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
    }

    private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
            // Any one test flag counts as hidden. For example, with navigation hiding on, a change
            // that keeps HIDE_NAVIGATION but drops LOW_PROFILE still reports hidden.
            if ((vis & mTestFlags) != 0) {
                // The listener is told before mVisible changes, so a call to isVisible() from
                // inside it still returns the previous state.
                mOnVisibilityChangeListener.onVisibilityChange(false);
                mVisible = false;
            } else {
                // Whether show() or the platform cleared the test flags, the show flags are set
                // again, so the layout flags stay in place and content does not shift.
                mAnchorView.setSystemUiVisibility(mShowFlags);
                mOnVisibilityChangeListener.onVisibilityChange(true);
                mVisible = true;
            }
        }
    };
}
