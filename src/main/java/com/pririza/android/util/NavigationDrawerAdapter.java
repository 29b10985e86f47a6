/*
 * Drives the navigation drawer's ListView by supplying a header row and six menu rows from
 * parallel static arrays indexed by list position. As the list's click listener, it closes the
 * drawer and opens the activity for the tapped row. Either constructor registers the adapter on
 * the given list, so building it is enough to wire up navigation. Taps on the header are ignored,
 * and taps with no internet connection are blocked with a toast.
 */
package com.pririza.android.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pririza.android.R;
import com.pririza.android.main.AppFeedbackActivity;
import com.pririza.android.main.Constants;
import com.pririza.android.main.FavoritesActivity;
import com.pririza.android.main.PrivacyEULAActivity;
import com.pririza.android.main.SetupLocationActivity;
import com.pririza.android.main.callnovanthealth.CallPririZaActivity;

public class NavigationDrawerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * mNames, mImages, mFragmentIDs and mFragments each hold seven entries, with index 0 as the
     * header placeholder. getCount uses mNames.length, so adding a row means extending every array
     * at the same position.
     */
    private static final String[] mNames = { "", "Favorites", "Call Novant Health", "Change location", "App feedback", "End user license agreement", "Privacy statement"};
    private static final int[] mImages = { 0, R.drawable.nav_drawer_favorites_icon, R.drawable.nav_drawer_call_novant_unselected_icon, R.drawable.nav_drawer_location_prefs_icon, R.drawable.nav_drawer_app_feedback_icon, R.drawable.nav_drawer_eula_icon, R.drawable.nav_drawer_privacy_menu_icon };

    /**
     * The last two values match the IDs passed to PrivacyEULAActivity.newIntent in
     * onItemClick; change both places together.
     */
    private static final int[] mFragmentIDs = { 0,
            Constants.FAVORITES_INTENT,
            Constants.CALL_NOVANT_INTENT,
            Constants.SETUP_LOCATION_INTENT,
            R.id.app_feedback_frame,
            Constants.EULA_INTENT,
            Constants.PRIVACY_INTENT };
    /**
     * onItemClick depends on this order: the last two entries must stay the EULA and privacy rows,
     * because it picks them by position counted from the end rather than by class.
     */
    private static final Class[] mFragments = { null /* HEADER */,
            FavoritesActivity.class,
            CallPririZaActivity.class,
            SetupLocationActivity.class,
            AppFeedbackActivity.class,
            PrivacyEULAActivity.class,
            PrivacyEULAActivity.class};

    private final Activity mContext;
    private int mLayoutResourceId;
    LayoutInflater mInflater;
    private ListView mNavigationList;
    private DrawerLayout mDrawerLayout;

    /**
     * Stays true for the Fragment constructor and is set to false by the Activity constructor.
     */
    private boolean mMenuStartedFromFragment = true;

    public NavigationDrawerAdapter(Activity context, ListView mNavigationList, DrawerLayout mDrawerLayout) {
        mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mNavigationList = mNavigationList;
        this.mNavigationList.setOnItemClickListener(this);
        this.mDrawerLayout = mDrawerLayout;
        mMenuStartedFromFragment = false;
    }


    public NavigationDrawerAdapter(Fragment fragment, ListView mNavigationList, DrawerLayout mDrawerLayout) {
        // The context comes from the fragment's activity, so the fragment must already be attached
        // when this runs.
        mContext = fragment.getActivity();
        this.mInflater = LayoutInflater.from(mContext);
        this.mNavigationList = mNavigationList;
        this.mNavigationList.setOnItemClickListener(this);
        this.mDrawerLayout = mDrawerLayout;
    }

    @Override
    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    /**
     * Two view types stop ListView from handing a recycled header view to a menu row, or the
     * reverse, which getView's ViewHolder cast relies on.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    static class ViewHolder {
        public TextView text;
        public ImageView image;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 is the header, every other position is a menu row
        int isMenuHeader = getItemViewType(position);

        // The header is inflated anew on every call instead of reusing convertView. Menu rows do
        // reuse it, keeping their child views in a ViewHolder tag to avoid repeated findViewById.
        if (isMenuHeader == 0) {
            convertView = mInflater.inflate(R.layout.navigation_drawer_header, null);
        } else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_menu, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.text = (TextView) convertView.findViewById(R.id.menu_row_text);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.menu_row_image);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            String title = mNames[position];
            holder.text.setText(title);

            int imgId = mImages[position];
            holder.image.setImageResource(imgId);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (position == 0) {
            return;
        }

        mDrawerLayout.closeDrawer(mNavigationList);

        // The drawer is closed before this check, so with no connection the user sees the toast
        // over the current screen and nothing is started.
        if (!NetWorkUtil.checkInternetConnection(mContext)) {
            Toast.makeText(mContext, "Please check internet connection." , Toast.LENGTH_LONG).show() ;
            return;
        }

        // With seven entries, positions 1 to 4 start the class in mFragments directly; for
        // example, position 3 starts SetupLocationActivity. Positions 5 and 6 both map to
        // PrivacyEULAActivity and are told apart by passing EULA_INTENT or PRIVACY_INTENT to
        // newIntent.
        if (position < mFragments.length - 2) {
            Intent intent = new Intent(mContext, mFragments[position]);
            mContext.startActivity(intent);
        } else if (position == mFragments.length - 2) {
                new PrivacyEULAActivity();
                Intent intent = PrivacyEULAActivity.newIntent(mContext, Constants.EULA_INTENT);
                mContext.startActivity(intent);
        } else if (position == mFragments.length - 1) {
              new PrivacyEULAActivity();
                Intent intent = PrivacyEULAActivity.newIntent(mContext, Constants.PRIVACY_INTENT);
                mContext.startActivity(intent);

        }
    }
}
