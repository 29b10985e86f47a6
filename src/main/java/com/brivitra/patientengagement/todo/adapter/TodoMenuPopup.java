/*
 * Builds and shows the to-do filter popup: a completed-tasks checkbox plus optional Manage
 * Reminders and Create Task entries, each reporting to a MenuListener. create inflates and
 * measures the layout, sizes the window to it, stores the two show flags and wires the views; the
 * caller then calls show with an anchor. Dismissals from outside touches and entry clicks go
 * through the overridden dismiss, which notifies the listener before closing.
 */
package com.brivitra.patientengagement.todo.adapter;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.widget.PopupWindowCompat;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.todo.R;

public class TodoMenuPopup extends PopupWindow implements View.OnClickListener {

    /**
     * May be null, in which case clicks and dismissal notify nobody.
     */
    private final MenuListener listener;

    interface MenuListener {
        void onFinishedChanged(boolean isChecked);
        boolean isFinished();
        void onManageReminders();
        void onCreateTask();
        void onDismiss();
    }

    /**
     * Static, so create must set them before setUpViews reads them, and each new popup overwrites
     * the previous values.
     */
    private static boolean showManageReminders = false;
    private static boolean showCreateTask = false;

    private TodoMenuPopup(View contentView, MenuListener listener, int width, int height) {
        super(contentView, width, height);
        this.listener = listener;
        // Touchable, focusable and outside-touchable so outside touches reach the interceptor;
        // overlapAnchor lets the popup cover its anchor instead of sitting below it.
        setTouchable(true);
        setOutsideTouchable(true);
        setElevation(20.0f);
        setFocusable(true);
        PopupWindowCompat.setOverlapAnchor(this, true);
    }

    /**
     * Creates the popup menu
     * @param inflater to inflate the layout
     * @param root parent used when inflating the popup menu
     * @param listener for the popup menu
     * @param showManageReminders to specify if link to Manage Reminder should be presented or not
     * @param showCreateTask to specify if link to Create Task should be presented or not
     * @return the popup menu
     */
    public static TodoMenuPopup create(LayoutInflater inflater, ViewGroup root, MenuListener listener,
                                         boolean showManageReminders, boolean showCreateTask) {
        View contentView = inflater.inflate(R.layout.wp_todo_menu_popup, root, false);
        // UNSPECIFIED specs give the content's natural size, which becomes the window's fixed
        // width and height.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        TodoMenuPopup window = new TodoMenuPopup(contentView, listener, contentView.getMeasuredWidth(),
                contentView.getMeasuredHeight());

        TodoMenuPopup.showManageReminders = showManageReminders;
        TodoMenuPopup.showCreateTask = showCreateTask;
        window.setUpViews();
        return window;
    }

    private void setUpViews() {
        View contentView = getContentView();
        CheckBox checkBox = contentView.findViewById(R.id.wp_menu_todo_filter_item_finished);
        checkBox.setOnClickListener(this);
        View reminderView = contentView.findViewById(R.id.wp_menu_todo_filter_item_manage_reminders);
        // Hidden entries get no click listener, so onClick only sees ids of entries that are
        // shown.
        if (showManageReminders) {
            reminderView.setOnClickListener(this);
        } else {
            reminderView.setVisibility(View.GONE);
        }
        View createTaskView = contentView.findViewById(R.id.wp_menu_todo_filter_item_create_task);
        if (showCreateTask) {
            createTaskView.setOnClickListener(this);
            // The create-task icon takes the organization theme's tint only when the session
            // provides a context, organization and theme.
            if(ContextProvider.get().getContext() != null && ContextProvider.get().getContext().getOrganization() != null
                    && ContextProvider.get().getContext().getOrganization().getTheme() != null) {
                ((ImageView) contentView.findViewById(R.id.imageView_create_task)).setColorFilter(ContextProvider.get().getContext().getOrganization().getTheme().getTintColor());
            }
        } else {
            createTaskView.setVisibility(View.GONE);
        }
        if (listener != null) {
            checkBox.setChecked(listener.isFinished());
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(contentView.getContext().getResources().getColor(R.color.wp_Black));
        background.setAlpha(254); //254 is ~ 99% opaque
        setBackgroundDrawable(background);
        // ACTION_OUTSIDE touches close the popup through the overridden dismiss so the listener
        // hears of it; other touches pass through.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private boolean isFinishedChecked(View view) {
        // True only for a checked CheckBox; read inside the click, it gives the state after the
        // toggle.
        return view instanceof CheckBox && ((CheckBox) view).isChecked();
    }

    public void show(View anchor) {
        // Drops from the anchor 20 px down, placed by gravity TOP | END.
        PopupWindowCompat.showAsDropDown(this, anchor, 0, 20, Gravity.TOP | Gravity.END);
    }

    @Override
    public void dismiss() {
        // The listener is notified before the window closes.
        if (listener != null) {
            listener.onDismiss();
        }
        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Manage Reminders and Create Task close the popup after notifying; a checkbox change
            // leaves it open.
            if (v.getId() == R.id.wp_menu_todo_filter_item_finished) {
                listener.onFinishedChanged(isFinishedChecked(v));
            } else if (v.getId() == R.id.wp_menu_todo_filter_item_manage_reminders) {
                // Prevent users from clicking on Manage Reminders multiple times.
                v.setEnabled(false);
                listener.onManageReminders();
                dismiss();
            } else if (v.getId() == R.id.wp_menu_todo_filter_item_create_task) {
                listener.onCreateTask();
                dismiss();
            }
        }
    }

}
