/*
 * Lets the user swipe a view sideways to dismiss it. A down event starts a VelocityTracker. Move
 * events past the touch slop cancel the view's own handling and drag it horizontally while fading
 * it. The up event then either reports a left or right swipe through SwipeCallbacks or animates
 * the view back. A touch outside the view is reported as OUTSIDE, and the scroll listener from
 * makeScrollListener pauses new gestures while a list is touch-scrolled.
 */
package com.aldavio.sdk.ui.views;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.aldavio.sdk.ui.anim.ViewModifier;

public class ProximityDialogTouchListener implements View.OnTouchListener {

	public enum Direction {
		DIRECTION_LEFT, DIRECTION_RIGHT, DIRECTION_UP, DIRECTION_DOWN, OUTSIDE
	};

	private ViewModifier mViewModifier;

	public interface SwipeCallbacks {
		void onSwipe(Direction direction);
	}

	private long mAnimationTime;

	private static final String TAG = "SwipeViewTouchListener";

	/**
	 * Starts at 1 so that onTouch reads the view's real width on first use; any width under 2 is
	 * read again on the next touch.
	 */
	private int mViewWidth = 1;
	private float mDownX;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private boolean mPaused;
	private boolean mSwiping;
	private View mView;
	private SwipeCallbacks mCallbacks;

	/**
	 * Constructs a new swipe touch listener for the given view.
	 * 
	 * @param view
	 *            The view whose swipes should be tracked.
	 * @param callbacks
	 *            The callback to trigger when the user has swiped the view or touched outside it.
	 */
	public ProximityDialogTouchListener(View view, SwipeCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		// The system fling limits are multiplied by 16, so a fling must be that much faster than
		// the platform minimum to count.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity() * 16;
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.mView = view;
		this.mCallbacks = callbacks;
		mViewModifier = new ViewModifier();
	}

	/**
	 * Returns an {@link AbsListView.OnScrollListener} that pauses this listener while a list is
	 * being scrolled by touch.
	 */
	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Only active finger scrolling pauses the listener; the idle and fling states
				// enable it again.
				setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		};
	}

	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (mViewWidth < 2) {
			mViewWidth = mView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			if (mPaused) {
				return false;
			}

			mDownX = motionEvent.getRawX();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(motionEvent);
			// The down event is also passed to the view so its own press handling starts;
			// returning true keeps the rest of the gesture coming here.
			view.onTouchEvent(motionEvent);
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null) {
				return false;
			}

			float deltaX = motionEvent.getRawX() - mDownX;
			mVelocityTracker.addMovement(motionEvent);
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// A drag past half the width dismisses toward the side of the drag regardless of
			// speed; for example, a 300 px view dragged -160 px gives a left swipe.
			if (Math.abs(deltaX) > mViewWidth / 2) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX) {
				dismiss = (velocityX < 0) == (deltaX < 0);
				dismissRight = mVelocityTracker.getXVelocity() > 0;
			}
			if (dismiss) {
				mCallbacks.onSwipe(dismissRight ? Direction.DIRECTION_RIGHT : Direction.DIRECTION_LEFT);

			} else {
				// When not dismissed, the view is animated back through ViewModifier over the
				// system short animation time.
				mViewModifier.animate(view, 0f, 1, mAnimationTime);

			}
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
			}

			break;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null || mPaused) {
				return false;
			}
			mVelocityTracker.addMovement(motionEvent);
			float deltaX = motionEvent.getRawX() - mDownX;
			if (Math.abs(deltaX) > mSlop) {
				mSwiping = true;

				// Cancel the view's own touch handling
				MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
				// The cancel keeps the original pointer index bits, so the view receives a cancel
				// for the same pointer.
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				view.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}

			if (mSwiping) {
				mViewModifier.setTranslationX(view, deltaX);
				float starterAlpha = 1;
				if (deltaX < 0) {
					// Fades only on leftward drags: alpha falls by twice the dragged fraction of
					// the width, with a floor of 0.15. For example, -75 px on a 300 px view gives
					// 1 - 0.5 = 0.5.
					starterAlpha = Math.max(0.15f, Math.min(1f, 1f - 2 * Math.abs(deltaX) / mViewWidth));
				}
				mViewModifier.setAlpha(view, starterAlpha);
			}
			return true;
		}
		case MotionEvent.ACTION_OUTSIDE:
			mCallbacks.onSwipe(Direction.OUTSIDE);
			return true;

		case MotionEvent.ACTION_CANCEL: {
			if (mVelocityTracker == null) {
				return false;
			}

			mViewModifier.animate(view, 0f, 1, mAnimationTime);
			mVelocityTracker.recycle();
			break;

		}
		default:
			return false;
		}
		// Reached only after an up or a cancel; clearing the gesture state here lets the next down
		// start fresh.
		mVelocityTracker = null;
		mDownX = 0;
		mSwiping = false;
		return false;
	}

	/**
	 * Pausing blocks only down and move events; an up or cancel for a gesture already under way
	 * still completes.
	 */
	public void setEnabled(boolean b) {
		mPaused = !b;
	}
}
