package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.ArrayList;

/**
 * Provides navigation between web servers in a ViewPager. Each page corresponds to a different, configured
 * server.
 */
public class LoginPagerAdapter extends PagerAdapter  {
    //region Fields
    private final LoginActivity activity;
    /**
     * A null list is treated as zero pages by getCount.
     */
    private final ArrayList<WebServer> servers;
    private final LayoutInflater inflater;
    /**
     * Holds views only for pages currently instantiated, keyed by position. For any other
     * position, get returns null.
     */
    private final SparseArray<View> pageViews;
    private final LoginItemHelper itemHelper;
    //endregion

    /**
     * Creates a new LoginPagerAdapter.
     * @param activity The containing Activity
     * @param servers a list of servers that will have pages in the adapter.
     */
    public LoginPagerAdapter(LoginActivity activity, ArrayList<WebServer> servers){
        super();

        this.activity = activity;
        this.servers = servers;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemHelper = new LoginItemHelper(activity);
        pageViews = new SparseArray<>();
    }

    //region Pager Adapter implementation

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // Just return the number of servers we have bound to this adapter.
        return servers != null ? servers.size() : 0;
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged, so
     * pageViews is rebuilt against the new server list.
     */
    @Override
    public int getItemPosition(Object object) {
        // Always return POSITION_NONE so the view pager does a full reset on the data.
        return POSITION_NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object.
        return view.equals(object);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final WebServer s = servers.get(position);
        View view = inflater.inflate(R.layout.wp_login_item, container, false);

        // We bind things as necessary within our LoginItemHelper...
        itemHelper.bindItem(view, s, position);

        container.addView(view);
        // Recording the view is what lets the position-based methods below reach this page.
        pageViews.put(position, view);

        // Onboarding logic for switching orgs is bound to the login item. Only show it if it hasn't been shown
        // before and we're not in a branded app.
        if (!SwitchOrganizationOnboardingView.hasBeenShown() &&
                !MyChartManager.isBrandedApp()) {
            // Requested on every page instantiation for as long as hasBeenShown() returns false.
            activity.showOrgSwitchOnboarding();

        }

        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getServerTitle(position);
    }

    public String getServerTitle(int position) {
        return servers.get(position).getDisplayName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Remove the view at the position that's specified and release it.
        View view = (View)object;

        container.removeView(view);

        itemHelper.unbindItem(view);

        // Dropping the key makes isValidPosition report false for pages that are no longer
        // attached.
        pageViews.remove(position);
    }
    //endregion

    //region Item Exposure

    /**
     * Resets the item at the specified position in the adapter
     * @param position The index of the item to reset.
     */
    public void resetItemState(int position) {
        final View v = pageViews.get(position);
        // There is no position check here: for a page not currently instantiated, v is null and is
        // passed on as is.
        itemHelper.resetItem(v);
    }

    /**
     * Sets the enabled state of a view.
     * @param position The index of the view to enable.
     * @param enabled true if the view should be enabled. Otherwise false.
     */
    public void setItemEnabled(int position, boolean enabled) {
        final View v = pageViews.get(position);
        itemHelper.setEnabled(v, enabled);
    }

    /**
     * Explicitly sets the visibility of the page.
     * @param position The index of the item to set.
     * @param visible true if the item should be shown, otherwise false.
     */
    public void setItemVisible(int position, boolean visible){
        final View v = pageViews.get(position);
        itemHelper.setVisible(v, visible);
    }

    /**
     * Sets the loading status of an item in the pager.
     * @param position The position of the item to set.
     * @param loading a boolean indicating whether the item should be displaying that it's loading or not. True for
     *                loading, otherwise false.
     */
    public void setItemLoading(int position, boolean loading) {
        final View v = pageViews.get(position);
        itemHelper.setLoading(v, loading);
    }

    /**
     * Binds a server to an item view.
     * @param position the index of the server to bind.
     * @param server a web server that will be bound to the item.
     */
    public void bindServer(int position, WebServer server) {
        itemHelper.bindServer(pageViews.get(position), server);
    }

    /**
     * Refreshes the apparent password and fingerprint status of the views.
     * @param useFingerprint true if we're using fingerprint payload, otherwise false.
     * @param currentPosition The position that indicates which server is currently active.
     */
    public void refreshNeighbors(boolean useFingerprint, int currentPosition) {
        // Only refresh the neighbors if the current position is set to a valid server
        if (currentPosition < 0 || currentPosition >= servers.size()) {
            return;
        }

        // Only the current page and its immediate neighbours are refreshed; pages further away
        // keep their previous fingerprint state.
        final View v = pageViews.get(currentPosition);
        // If the view exists, refresh it, plus neighbors.
        if (v != null){
            itemHelper.refreshFingerprintState(v, servers.get(currentPosition), useFingerprint);

            // Neighbours stay within the server list. For example, with 3 servers at position 2,
            // only position 1 is refreshed as a neighbour.
            if (currentPosition > 0) {
                View leftView = pageViews.get(currentPosition - 1);
                if (leftView != null) {
                    itemHelper.refreshFingerprintState(leftView, servers.get(currentPosition - 1), useFingerprint);
                }
            }

            if (currentPosition < servers.size() - 1) {
                View rightView = pageViews.get(currentPosition + 1);
                if (rightView != null) {
                    itemHelper.refreshFingerprintState(rightView, servers.get(currentPosition + 1), useFingerprint);
                }
            }
        }
    }

    /**
     * Returns true if the item at the specified position has the potential of being retried.
     * @param position The position to check.
     * @return true if the item at the specified position has the potential of being retried, otherwise false
     */
    public boolean isRetryable(int position) {
        // isValidPosition runs first, so the helper only sees a live view together with its
        // server.
        return isValidPosition(position) && itemHelper.isRetryable(pageViews.get(position), servers.get(position));
    }

    /**
     * Returns true if the item at the specified position has a selected state.
     * @param position The position to check.
     * @return true if the item at the specified position has a selected state, otherwise false
     */
    public boolean isSelectable(int position) {
        return isValidPosition(position) && itemHelper.isSelectable(pageViews.get(position), servers.get(position));
    }


    /**
     * Clears the server selection from the item at the specified position.
     * @param position The position with the item to clear server selection from.
     */
    public void clearItem(int position) {
        if (isValidPosition(position)) {
            itemHelper.clearSelection(pageViews.get(position));
        }
    }

    /**
     * Returns true if the view at the specified position is marked as active.
     * @param position The position to check.
     * @return true if the view at the specified position is marked as active; otherwise false
     */
    public boolean isActive(int position) {
        if (isValidPosition(position)) {
            return itemHelper.isActive(pageViews.get(position), servers.get(position));
        }
        return false;
    }

    /**
     * If the provided position is valid and the item is active, the item is cleared; otherwise, if it is
     * retryable, its server is selected.
     * @param position The position with the item to toggle.
     */
    public void toggleItem(int position) {
        if (isValidPosition(position)) {
            View v = pageViews.get(position);
            // Active takes precedence: an active item is cleared rather than selected again.
            if (isActive(position)) {
                clearItem(position);
            } else if (isRetryable(position)) {
                itemHelper.selectServer(v, servers.get(position));
            }
        }
    }

    //endregion

    //region Helpers

    /**
     * Checks the ViewPager position against the collections we use to hold items.
     * @param position The position to check.
     * @return true if the position exists in the backing collections.
     */
    private boolean isValidPosition(int position) {
        // Requires both a server and a live view at the position. An in-range server whose page
        // has been destroyed counts as invalid.
        return position >= 0 &&
                pageViews.indexOfKey(position) > -1 &&
                position < servers.size();
    }

    /*
     * Applies the brand background to the server item view
     */
    public void applyBrandBackground(int currentItem) {
        // Loop through all of the views and change the background of each of them
        int numViews = pageViews.size();
        // Only pages alive now get the brand background; pages created later get whatever bindItem
        // gives them.
        for (int i = 0; i < numViews; i++){
            View v = pageViews.valueAt(i);

            ImageView image = v.findViewById(R.id.wp_Loginitem_Background_ImageView);
            image.setImageResource(R.drawable.branding_login_background);
        }

        // The current item is then refreshed, but only if its position is valid.
        refreshItem(currentItem);
    }

    public void refreshItem(int position) {
        if (isValidPosition(position)) {
            View v = pageViews.get(position);
            itemHelper.refresh(v);
        }
    }

    //endregion
}
