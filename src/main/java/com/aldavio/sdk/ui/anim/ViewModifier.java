/*
 * Thin wrappers over View property calls, letting the swipe code move and fade views through one
 * object.
 */
package com.aldavio.sdk.ui.anim;

import android.view.View;

/**
 * Moves and fades views for the swipe gestures.
 */
public class ViewModifier {

	/**
	 * Animates the view to the horizontal offset and alpha.
	 */
	public void animate(View view, float translationX, float alpha, long duration) {
		// Clearing the listener drops any listener an earlier animation left on the view's shared
		// animator.
		view.animate().translationX(translationX).alpha(alpha).setDuration(duration).setListener(null);
	}

	public void setTranslationX(View view, float translationX) {
		view.setTranslationX(translationX);
	}

	public void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}
}
