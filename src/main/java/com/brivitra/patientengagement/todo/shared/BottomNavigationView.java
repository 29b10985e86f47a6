/*
 * Builds a horizontal row of equally wide tabs and keeps their look in step with three pieces of
 * shared state: the selected id, the tint colour and each tab's badge count. setTabs rebuilds the
 * child views and two parallel lists. Every later change, whether a badge count, the tint or a
 * tap, goes through updateTabs, which repaints all tabs from that state. Only a tap on an
 * unselected tab reaches the listener; setTabs and the setters never call it.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The to-do tab bar: one tab per TabItem with an icon, a title and a count badge. The selected
 * tab is drawn in the tint colour, the others in grey.
 */
public class BottomNavigationView extends LinearLayout implements View.OnClickListener {

    /**
     * One tab: its id, icon, title and badge count.
     */
    public static class TabItem {
        private final int id;
        private final Drawable icon;
        private final String title;
        /**
         * Not final so that setBadgeCount can change it in place.
         */
        private int badgeCount;

        public TabItem(int id, Drawable icon, String title, int badgeCount) {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.badgeCount = badgeCount;
        }
    }

    private static final int UNSELECTED_COLOR = Color.GRAY;

    /**
     * tabs and tabViews are parallel: index i of one belongs to index i of the other, which
     * updateTabs relies on. Only setTabs fills them, together and in the same order.
     */
    private final List<TabItem> tabs = new ArrayList<>();
    private final List<View> tabViews = new ArrayList<>();
    private ToDoNavigationListener listener;
    private int tintColor = Color.BLACK;
    /**
     * May match no tab, in which case every tab is drawn grey; if several tabs share the id, all
     * of them are drawn selected.
     */
    private int selectedId;

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Converts density-independent pixels to pixels, truncating toward zero: dp(6) at density 2.0
     * gives 12, at density 1.5 gives 9.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Replaces the tabs and selects the one with the given id.
     */
    public void setTabs(List<TabItem> items, int selectedTabId) {
        removeAllViews();
        tabs.clear();
        tabViews.clear();
        selectedId = selectedTabId;
        for (TabItem item : items) {
            tabs.add(item);
            View tabView = createTabView(item);
            // Zero width with weight 1 makes every tab take an equal share of the row's width.
            addView(tabView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            tabViews.add(tabView);
        }
        // Paints the new tabs in their selected or grey colour and fills their badges, which
        // createTabView leaves blank.
        updateTabs();
    }

    private View createTabView(TabItem item) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, dp(6), 0, dp(6));
        tab.setTag(item.id);
        tab.setOnClickListener(this);
        tab.setContentDescription(item.title);

        FrameLayout iconFrame = new FrameLayout(getContext());
        ImageView icon = new ImageView(getContext());
        if (item.icon != null) {
            // mutate gives this tab its own drawable state, so the tint that updateTabs applies
            // does not spill onto other users of the same drawable.
            icon.setImageDrawable(item.icon.mutate());
        }
        iconFrame.addView(icon, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(3), 0, dp(3), 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setColor(Color.RED);
        badgeBackground.setCornerRadius(dp(8));
        badge.setBackground(badgeBackground);
        // The badge sits over the icon in the frame's top end corner. Its child index 1 in the
        // frame is where updateTabs looks for it.
        iconFrame.addView(badge, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END));
        tab.addView(iconFrame, new LayoutParams(dp(44), dp(32)));

        TextView title = new TextView(getContext());
        title.setText(item.title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setGravity(Gravity.CENTER);
        tab.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tab;
    }

    /**
     * Shows the count on the badge of the tab with the given id; zero hides the badge.
     */
    public void setBadgeCount(int tabId, int count) {
        // Every tab with the id is updated; an unknown id changes nothing but still repaints all
        // tabs.
        for (TabItem item : tabs) {
            if (item.id == tabId) {
                item.badgeCount = count;
            }
        }
        updateTabs();
    }

    public void setTintColor(int color) {
        tintColor = color;
        updateTabs();
    }

    public void setListener(ToDoNavigationListener listener) {
        this.listener = listener;
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            TabItem item = tabs.get(i);
            LinearLayout tab = (LinearLayout) tabViews.get(i);
            int color = item.id == selectedId ? tintColor : UNSELECTED_COLOR;
            // The casts and child indexes mirror the tree built in createTabView: the frame is at
            // 0 and the title at 1 in the tab, and the icon is at 0 and the badge at 1 in the
            // frame. Changing one requires changing the other.
            FrameLayout iconFrame = (FrameLayout) tab.getChildAt(0);
            ImageView icon = (ImageView) iconFrame.getChildAt(0);
            TextView badge = (TextView) iconFrame.getChildAt(1);
            TextView title = (TextView) tab.getChildAt(1);
            if (icon.getDrawable() != null) {
                icon.getDrawable().setTint(color);
            }
            title.setTextColor(color);
            tab.setSelected(item.id == selectedId);
            badge.setText(String.valueOf(item.badgeCount));
            // A count of 3 shows "3"; zero or a negative count hides the badge with GONE so it
            // takes no space.
            badge.setVisibility(item.badgeCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int tabId = (Integer) v.getTag();
        // Tapping the tab that is already selected does nothing, so the listener hears only of
        // real changes.
        if (tabId != selectedId) {
            selectedId = tabId;
            updateTabs();
            if (listener != null) {
                listener.onTabSelected(tabId);
            }
        }
    }
}
