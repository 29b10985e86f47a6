/*
 * Draws a row of tabs that share the width equally and reports taps to one listener. The Item
 * models and their inflated views sit in two parallel lists that stay index-aligned. setItems
 * rebuilds both lists; tapping a tab and setBadgeCount change state, and all three end in refresh,
 * which redraws the selection and the badges of every tab. An id that matches no tab leaves every
 * tab unselected.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of tabs along the bottom of a screen, each with an icon, a label and an optional badge
 * count.
 */
public class BottomNavigationView extends LinearLayout
{
    /**
     * A tab of the bar.
     */
    public static class Item
    {
        private final int id;
        private final Drawable icon;
        private final String title;
        /**
         * Not final, unlike the other fields, because setBadgeCount changes it after the tab is
         * shown.
         */
        private int badgeCount;

        /**
         * @param id         The tab's id, reported on selection.
         * @param icon       The tab's icon.
         * @param title      The tab's label.
         * @param badgeCount The count shown on the tab; 0 shows none.
         */
        public Item(int id, Drawable icon, String title, int badgeCount)
        {
            this.id = id;
            this.icon = icon;
            this.title = title;
            this.badgeCount = badgeCount;
        }
    }

    /**
     * items and itemViews are filled together in setItems, so index i of one matches index i of
     * the other; refresh relies on this.
     */
    private final List<Item> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private BottomNavigationListener listener;
    /**
     * May hold an id that matches no tab; refresh then draws every tab as unselected.
     */
    private int selectedId;

    public BottomNavigationView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Sets the listener told of the selections.
     */
    public void setListener(BottomNavigationListener listener)
    {
        this.listener = listener;
    }

    /**
     * Shows the given tabs, with one of them selected.
     *
     * @param newItems   The tabs, in order.
     * @param selectedId The id of the selected tab.
     */
    public void setItems(List<Item> newItems, int selectedId)
    {
        // Clears the child views and both lists before rebuilding, so calling setItems again
        // replaces the tabs instead of adding to them.
        removeAllViews();
        items.clear();
        itemViews.clear();
        this.selectedId = selectedId;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final Item item : newItems)
        {
            // Inflated without attaching, so the layout params can be replaced before addView.
            View view = inflater.inflate(R.layout.wp_bottom_navigation_item, this, false);
            // Width 0 and weight 1 give each tab an equal share: four tabs each take a quarter of
            // the bar.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            view.setLayoutParams(params);
            ((ImageView) view.findViewById(R.id.wp_bottom_navigation_item_icon)).setImageDrawable(item.icon);
            ((TextView) view.findViewById(R.id.wp_bottom_navigation_item_title)).setText(item.title);
            // The label doubles as the accessibility description of the whole tab.
            view.setContentDescription(item.title);
            view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Selects first, then calls the listener, so the listener already sees the new
                    // selection; tapping the current tab still calls the listener.
                    select(item.id);
                    if (listener != null)
                    {
                        listener.onItemSelected(item.id);
                    }
                }
            });
            items.add(item);
            itemViews.add(view);
            addView(view);
        }

        // Draws the selection and the badges once the whole row is built.
        refresh();
    }

    /**
     * Shows a count on a tab; 0 or less hides it.
     *
     * @param itemId The tab's id.
     * @param count  The count.
     */
    public void setBadgeCount(int itemId, int count)
    {
        // Every tab with a matching id is updated; an id that matches no tab changes nothing, but
        // the row is still redrawn.
        for (Item item : items)
        {
            if (item.id == itemId)
            {
                item.badgeCount = count;
            }
        }
        refresh();
    }

    /**
     * Private: a selection from code goes through setItems, while a tap goes through the click
     * listener.
     */
    private void select(int itemId)
    {
        selectedId = itemId;
        refresh();
    }

    private void refresh()
    {
        for (int i = 0; i < items.size(); i++)
        {
            Item item = items.get(i);
            View view = itemViews.get(i);
            view.setSelected(item.id == selectedId);
            // The selected tab is drawn fully opaque and the others at 0.6 alpha.
            view.setAlpha(item.id == selectedId ? 1f : 0.6f);
            TextView badge = view.findViewById(R.id.wp_bottom_navigation_item_badge);
            // Counts of 0 or less hide the badge: 3 shows "3", while 0 and -2 show nothing.
            if (item.badgeCount > 0)
            {
                badge.setText(String.valueOf(item.badgeCount));
                badge.setVisibility(VISIBLE);
            }
            else
            {
                badge.setVisibility(GONE);
            }
        }
    }
}
