/*
 * Static factory only; the private constructor prevents instances.
 */
package com.aldavio.sdk.ui.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animations of the signal indicator.
 */
public final class IndicatorAnimation {
	private static final long FADE_TIME = 300; // msec

	private IndicatorAnimation() {
	}

	/**
	 * One flash: the view fades out and back in.
	 */
	public static Animation fadeInAndOut() {
		// Fades to 20% alpha over 300 ms, then the single reverse repeat fades back, so one flash
		// lasts 600 ms and ends fully opaque.
		Animation animation = new AlphaAnimation(1f, 0.2f);
		animation.setDuration(FADE_TIME);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		return animation;
	}
}
