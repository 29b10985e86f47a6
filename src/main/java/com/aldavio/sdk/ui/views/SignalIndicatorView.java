/*
 * Shows an indicator drawable and flashes it with a fade-in-and-out animation whenever either of
 * two SDK broadcast actions arrives while the view is attached to a window. The receiver is
 * registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so the two calls must
 * pair. mAnimation also serves as the flashing flag: flash starts an animation only when none is
 * running, and the animation listener clears it when the animation ends.
 */
package com.aldavio.sdk.ui.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.ui.anim.IndicatorAnimation;
import com.aldavio.sdk.ui.internal.SignalResources;
import com.aldavio.sdk.ui.internal.SignalUIInternal;

public class SignalIndicatorView extends ImageView {

	private static final String TAG = "SignalIndicatorView";

	private static final String DRAWABLE_INDICATOR_ON = "signal_indicator_on";
	private static final String DRAWABLE_INDICATOR_OFF = "signal_indicator_off";
	private static final String DRAWABLE_INDICATOR_PRESSED = "signal_indicator_pressed";

	private Context mContext;
	private Drawable mDrawableOn = null;

	private Animation mAnimation = null;

	public SignalIndicatorView(Context context) {
		super(context);
		mContext = context;
		configure();
	}

	public SignalIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		configure();
	}

	public SignalIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		configure();
	}

	/**
	 * Runs from every constructor, and returns early once mDrawableOn is loaded. Three drawable
	 * names are checked, but only the on drawable is shown.
	 */
	protected void configure() {
		Log.d(TAG, "configure() ");
		if (mDrawableOn != null) {
			return;
		}

		SignalResources res = SignalUIInternal.getInternal().getResources();
		res.confirmResourcesExist(DRAWABLE_INDICATOR_OFF, DRAWABLE_INDICATOR_ON, DRAWABLE_INDICATOR_PRESSED);

		mDrawableOn = getResources().getDrawable(res.getResourceDrawable(DRAWABLE_INDICATOR_ON));

		setImageDrawable(mDrawableOn);

	}

	/**
	 * Overlapping triggers merge into one flash: a broadcast that arrives mid-animation is logged
	 * and dropped.
	 */
	public void flash() {
		if (mAnimation != null) {
			Log.v(TAG, "Already flashing");
			return;
		}

		mAnimation = IndicatorAnimation.fadeInAndOut();
		mAnimation.setAnimationListener(mFlashListener);
		startAnimation(mAnimation);
	}

	public boolean isFlashing() {
		return mAnimation != null;
	}

	private BroadcastReceiver mSignalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			flash();
		}
	};

	private Animation.AnimationListener mFlashListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			Log.v(TAG, "Animation ended");
			// Clearing the field here lets the next broadcast start a new flash.
			mAnimation = null;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.aldavio.sdk.ACTION_SIGNAL_HEARD_INTENT");
		intentFilter.addAction("com.aldavio.sdk.ACTION_CUSTOM_PAYLOAD_RECEIVED");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mSignalReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mSignalReceiver, intentFilter);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregistering depends on the matching registration in onAttachedToWindow; unregistering
		// a receiver that is not registered throws IllegalArgumentException.
		mContext.unregisterReceiver(mSignalReceiver);
	}

}
