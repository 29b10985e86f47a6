/*
 * Puts the pager's touch and keyboard paging behind one flag. While locked, it neither intercepts
 * nor consumes touches and refuses arrow-key scrolling, so the current page stays put.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager whose swiping can be locked, so the page shown stays put.
 */
public class LockingViewPager extends ViewPager
{
    private boolean locked;

    public LockingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Locks or unlocks swiping between pages.
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // While locked, touches pass to the page's children instead of starting a swipe.
        return !locked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return !locked && super.onTouchEvent(event);
    }

    @Override
    public boolean arrowScroll(int direction)
    {
        // Keyboard paging is blocked too; setCurrentItem is not overridden here.
        return !locked && super.arrowScroll(direction);
    }
}
