/*
 * ViewPager whose touch handling is off unless swipeable is set. It starts off, so the user cannot
 * swipe between pages until setSwipeable(true) is called.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeableToggleViewPager extends ViewPager {

	public SwipeableToggleViewPager(Context context) {
		super(context);
	}

	public SwipeableToggleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false from both touch methods neither consumes nor intercepts the event, so
		// child views still receive it.
		if (isSwipeable()) return super.onTouchEvent(event);
		else return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (isSwipeable()) return super.onInterceptTouchEvent(event);
		else return false;
	}

	private boolean swipeable = false;

	public void setSwipeable(boolean isSwipeable) {
		this.swipeable = isSwipeable;
	}

	public boolean isSwipeable() {
		return swipeable;
	}
}
