package epic.mychart.android.library.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DatePeriod;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.CompatUtils;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

/**
 * Fragment that contains a TabLayout and a TextView, designed to help present a
 * date period picker.
 */
public class DayWeekMonthYearFragment extends MyChartFragment {
	/**
	 * The argument key used to store the position of the period used as the default
	 * choice.
	 */
    private static final String ARG_DEFAULT_WHICH = "epic.mychart.android.library.fragments.DayWeekMonthYearFragment#ARG_DEFAULT_WHICH";

	/**
	 * The tab layout holding the options for choosing the period of the timescale.
	 */
    private TabLayout tabLayout;

	/**
	 * The TextView that displays the date range that
	 * corresponds to the period selected.
	 */
    private TextView dateText;

	/**
	 * The date period currently selected on the fragment.
	 */
    private DatePeriod period;

	/**
	 * The selection changed listener.
	 */
    private TabLayout.OnTabSelectedListener tabSelectedListener;

	/**
	 * The selected Date for viewing.
	 */
	private Date selectedDate;

	/**
	 * The class that will host this fragment. Will be asked when certain events occur on the fragment.
	 */
    private PeriodListener listener;

    /**
     * Creates and returns a new instance of the DayWeekMonthYearFragment.
     *
     * @param period The default period to display in the fragment.
     * @return An instance of the DayWeekMonthYearFragment.
     */
    public static DayWeekMonthYearFragment newInstance(final @NonNull DatePeriod period) {
        // Stores the period's position, which onCreate turns back into a period with
        // DatePeriod.get.
        DayWeekMonthYearFragment fragment = new DayWeekMonthYearFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DEFAULT_WHICH, period.getPosition());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement PeriodListener. notifyPeriodSelected calls it without a null
        // check.
        if (context instanceof PeriodListener) {
            listener = (PeriodListener) context;
        }
        else {
            throw new ClassCastException(context.toString() + " must implement " + PeriodListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so this runs once across rotations, and period and selectedDate persist.
        // onCreateView still runs again and builds a new TabLayout.
        setRetainInstance(true);

        // Initialize the display.
        Bundle arguments = getArguments();
        if (arguments != null) {
            // period is set only when the fragment was built with newInstance. setupTabs reads its
            // position.
            this.period = DatePeriod.get(arguments.getInt(ARG_DEFAULT_WHICH));
        }

        // Every range shown ends at this moment, fixed when the fragment is first created.
        this.selectedDate = new Date();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    	// Inflate the view
        View view = inflater.inflate(R.layout.wp_day_week_month_year, container, false);

        // Locate basic views.
        this.dateText = (TextView) view.findViewById(R.id.wp_day_week_month_year_text);
        // The text starts with the current period's range. Selecting another tab in setupTabs replaces it.
        this.dateText.setTextColor(getAccentColor());

        // Set the view to display the given date.
        updateDateText(this.period);

        // Locate the TabLayout
        this.tabLayout = (TabLayout) view.findViewById(R.id.wp_day_week_month_year_tablayout);

        // Setup the tabs.
        setupTabs();

        return view;
    }

    /**
     * The retained fragment outlives its TabLayout, so the listener is unregistered from the old
     * one before a new view builds another.
     */
    @Override
    public void onDestroyView() {
        // Unregister the listener.
        tabLayout.removeOnTabSelectedListener(tabSelectedListener);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /**
     * Chooses which timescale period to display.
     *
     * @param position The value representing which tab to select.
     */
    public void selectTab(int position) {
        // Does nothing before the view exists. The position must be within the tab count, because
        // getTabAt returns null outside it.
        if (this.tabLayout != null) {
            this.tabLayout.getTabAt(position).select();
        }
    }

    /**
     * Notify the containing activity that a period has been selected.
     *
     * @param period The new selected period.
     */
    private void notifyPeriodSelected(DatePeriod period) {
        listener.onPeriodSelected(period);
    }

    /**
     * Refreshes the date text of this view.
     *
     * @param period The DatePeriod for which the new range of dates will be displayed.
     */
    private void updateDateText(DatePeriod period) {
        // Day shows only the selected date. Week, month and year show a range from the period's
        // start to selectedDate.
        String dateStr = "";
        DateFormatUtils.DateStyle dateStyle;

        switch (period) {
            case DAY:
                dateStr = DateFormatUtils.formatDate(getContext(), this.selectedDate, DateFormatUtils.DateStyle.LONG_WITHOUT_YEAR);
                break;
            case WEEK:
                dateStyle = DateFormatUtils.DateStyle.LONG_WITHOUT_YEAR;
                Date weekStart = DateFormatUtils.getWeekStartDate();

                // If the date falls outside the current year, include the year in the display.
                if (!DateFormatUtils.isInCurrentYear(weekStart)) {
                    // Example: a week that began in December of the previous year shows the year
                    // on both ends of the range.
                    dateStyle = DateFormatUtils.DateStyle.LONG;
                }

                String startDate = DateFormatUtils.formatDate(getContext(), weekStart, dateStyle);
                String endDate = DateFormatUtils.formatDate(getContext(), this.selectedDate, dateStyle);

                dateStr = getString(R.string.wp_day_week_month_year_from_to, startDate, endDate);
                break;
            case MONTH:
                dateStyle = DateFormatUtils.DateStyle.LONG_WITHOUT_YEAR;
                Date monthStart = DateFormatUtils.getMonthStartDate();

                // If the date falls outside the current year, include the year in the display.
                if (!DateFormatUtils.isInCurrentYear(monthStart)) {
                    dateStyle = DateFormatUtils.DateStyle.LONG;
                }

                startDate = DateFormatUtils.formatDate(getContext(), monthStart, dateStyle);
                endDate = DateFormatUtils.formatDate(getContext(), this.selectedDate, dateStyle);

                dateStr = getString(R.string.wp_day_week_month_year_from_to, startDate, endDate);
                break;
            default:
                // Any other period counts as the year range and always includes the year.
                startDate = DateFormatUtils.formatDate(getContext(), DateFormatUtils.getYearStartDate(), DateFormatUtils.DateStyle.LONG);
                endDate = DateFormatUtils.formatDate(getContext(), this.selectedDate, DateFormatUtils.DateStyle.LONG);

                dateStr = getString(R.string.wp_day_week_month_year_from_to, startDate, endDate);
                break;
        }

        this.dateText.setText(dateStr);
        this.dateText.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the tabs with the correct colors and the selection listener.
     */
    private void setupTabs() {
        // Set up TabLayout color scheme.
        this.tabLayout.setBackground(ViewUtil.getTabBackgroundDrawable(getContext()));
        this.tabLayout.setSelectedTabIndicatorColor(getAccentColor());

        int normalTextColor = CompatUtils.getContextColor(getContext(), R.color.wp_button_disable);
        int selectedTextColor = getAccentColor();

        this.tabLayout.setTabTextColors(normalTextColor, selectedTextColor);

        // Add the initial tabs with the default selection.
        for (int tabId : getTabTitles()) {
            // The first tab added is selected automatically, before the listener below exists.
            this.tabLayout.addTab(this.tabLayout.newTab().setText(tabId));
        }

        // Register a listener that will tell the parent when a new tab is selected.
        this.tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The period is taken from the tab position, mapped to the DatePeriod position.
                DatePeriod period = DatePeriod.get(mapTabPosition(DayWeekMonthYearFragment.this.tabLayout.getSelectedTabPosition()));

                DayWeekMonthYearFragment.this.period = period;
                updateDateText(period);
                notifyPeriodSelected(period);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        // Registered before the default tab is chosen. Selecting position 0 is then a reselect,
        // which only onTabReselected sees, so neither the text nor the host changes. Any other
        // position updates the text and notifies the host.
        this.tabLayout.addOnTabSelectedListener(this.tabSelectedListener);

        // Set the default selected tab, announce it if not the first tab.  This will update the date.
        selectTab(mapTabPosition(this.period.getPosition()));
    }

    /**
     * Converts between a tab position and a DatePeriod position; the mapping is its own inverse.
     * @param position The position to convert.
     * @return The converted position.
     */
    private int mapTabPosition(int position) {
        return MyChartManager.isRightToLeft() ? getTabTitles().length - 1 - position : position;
    }

    /**
     * Retrieves the string resource IDs of the tab titles.
     * @return An array of IDs representing tab text.
     */
    private int[] getTabTitles() {
        // In right-to-left layouts the titles are listed in reverse order. Positions are mapped
        // with mapTabPosition before going to DatePeriod.get.
        if (MyChartManager.isRightToLeft()) {
            return new int[] {
                    R.string.wp_day_week_month_year_tab_year,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_day
            };
        }
        else {
            return new int[] {
                    R.string.wp_day_week_month_year_tab_day,
                    R.string.wp_day_week_month_year_tab_week,
                    R.string.wp_day_week_month_year_tab_month,
                    R.string.wp_day_week_month_year_tab_year
            };
        }
    }

    /**
     * Retrieves the accent color.
     * @return The accent color.
     */
    private int getAccentColor() {
        return SessionStore.getAccentColor();
    }

    /**
     * Listener interface to be used by a parent class to fill in behavior when user actions take place.
     */
    public interface PeriodListener {
        /**
         * Receive the selected period.
         *
         * @param period The selected period.
         */
        void onPeriodSelected(final DatePeriod period);
    }
}
