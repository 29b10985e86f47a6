/*
 * Turns touches on RecyclerView rows into click, long-click and show-press callbacks, passing the
 * child view under the touch and its adapter position. Events reaching onInterceptTouchEvent feed
 * a GestureDetector; when it reports the event handled, as after the lifting of a tap, onItemClick
 * fires, while long-press and show-press are delivered from inside the detector's callbacks. The
 * RecyclerView keeps handling every touch itself.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.custominterfaces.OnRecyclerItemClickListener;

/**
 * An OnItemTouchListener that fires short click and long click events on tap and
 * long press.
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private OnRecyclerItemClickListener listener;
    private GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, final OnRecyclerItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the lifting of a tap as handled, which
                // onInterceptTouchEvent turns into onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is found from the press coordinates; a press between rows produces no
                // callback.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    if (listener != null) {
                        // getChildAdapterPosition can return RecyclerView.NO_POSITION for a view
                        // not bound to an adapter position.
                        listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // Fires after a short hold before the finger moves or lifts, for pressed-state
                // feedback.
                View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    if (listener != null) {
                        listener.onItemShowPress(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the && order, the detector only sees events that land on a child while a
        // listener is set.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Returning false never claims the touch stream, so scrolling and child views work as
        // usual.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
