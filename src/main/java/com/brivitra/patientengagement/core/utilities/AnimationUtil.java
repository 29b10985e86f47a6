/*
 * Fades views in and out with the view's property animator, and builds color animations for
 * ColorDrawables. Both fade methods first cancel the view's running animation, so a fade-in
 * started during a fade-out, or the reverse, takes over from the current alpha instead of running
 * alongside it. Durations go through getDuration, where a negative value means the system's short
 * animation time.
 */
package com.brivitra.patientengagement.core.utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Utility class for the small animations of components.
 */
public class AnimationUtil {

    private AnimationUtil() {
    }

    /**
     * Makes a view visible and fades it in.
     *
     * @param context  Context for the default duration.
     * @param view     View to fade in.
     * @param duration Duration in milliseconds, or a negative value for the system's short
     *                 animation time.
     */
    public static void doFadeIn(Context context, @Nullable final View view, long duration) {
        if (view == null) {
            return;
        }
        // Cancelling while an earlier fade-out listener is still attached makes that listener see
        // onAnimationCancel, so it won't hide the view once this fade-in is under way.
        view.animate().cancel();
        // A view that is already visible keeps its current alpha, so a half-faded view resumes
        // from where it is; only a hidden view starts from fully transparent.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        // Clearing the listener removes a fade-out listener left on the view's shared animator,
        // which would otherwise hide the view when this fade-in ends.
        view.animate().alpha(1f).setDuration(getDuration(context, duration)).setListener(null);
    }

    /**
     * Fades a view out and then makes it invisible.
     *
     * @param context  Context for the default duration.
     * @param view     View to fade out.
     * @param duration Duration in milliseconds, or a negative value for the system's short
     *                 animation time.
     */
    public static void doFadeOut(Context context, @Nullable final View view, long duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        // A view that is already invisible or gone is left as it is, and no animation runs.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.animate().alpha(0f).setDuration(getDuration(context, duration)).setListener(new AnimatorListenerAdapter() {
            // Set on cancel, because an animator still reports onAnimationEnd after it has been
            // cancelled.
            private boolean _cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                _cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!_cancelled) {
                    // INVISIBLE rather than GONE keeps the view's space in the layout.
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Makes an animation of a color drawable from its current color to another. A running earlier
     * animation of the drawable is cancelled, so the new one starts where it stopped.
     *
     * @param drawable Drawable to animate.
     * @param previous The earlier animation of the drawable, or null.
     * @param toColor  Color to end at.
     * @param duration Duration in milliseconds.
     * @return The animation, not yet started.
     */
    @NonNull
    public static ObjectAnimator animateDrawable(@NonNull ColorDrawable drawable, @Nullable ObjectAnimator previous,
                                                 @ColorInt int toColor, long duration) {
        if (previous != null) {
            previous.cancel();
        }
        // Starting from drawable.getColor() rather than the earlier target lets a new animation
        // pick up the color a cancelled one reached; cancelling halfway from white to black starts
        // the next one from that grey.
        ObjectAnimator animator = ObjectAnimator.ofArgb(drawable, "color", drawable.getColor(), toColor);
        animator.setDuration(duration);
        return animator;
    }

    private static long getDuration(Context context, long duration) {
        // A null context can't supply the system default, so a negative duration then becomes 0;
        // -1 with no context gives 0, while 250 gives 250 with or without a context.
        if (duration >= 0 || context == null) {
            return Math.max(duration, 0);
        }
        return context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }
}
