/*
 * Shows a date as separate month, day and year text views, arranged in the order the device's
 * medium date format uses. initViews picks one of three layouts from the first letter of that
 * format's pattern, inflates it into this view and colours the three fields. setViewModel then
 * fills them from a DateStrings.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.shared.display.DateStrings;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.SessionStore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A stylized date Display
 */
public class DateView extends LinearLayout
{
    private TextView monthView;
    private TextView dayView;
    private TextView yearView;

    public DateView(Context context)
    {
        super(context);
        initViews();
    }

    public DateView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public DateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Month-day-year is the default when the format is not a SimpleDateFormat, has a blank
        // pattern, or starts with anything other than y or d.
        int layoutId = R.layout.wp_general_card_date_mdy;

        DateFormat dtFormat = DateFormatUtils.getDateFormat(DateFormatUtils.DateFormatType.MEDIUM_DATE);
        if(dtFormat!=null && dtFormat instanceof SimpleDateFormat) {
            SimpleDateFormat sdtFormat = (SimpleDateFormat) dtFormat;
            String dtPattern = sdtFormat.toPattern();
            if (!StringUtils.isNullOrWhiteSpace(dtPattern)) {
                // Only the first pattern letter, lowercased, decides the order. A pattern such as
                // "d MMM y" gives "d" and the day-month-year layout, "y MMM d" gives
                // year-month-day, and "MMM d, y" gives "m" and keeps the default.
                String firstPatt = dtPattern.substring(0, 1).toLowerCase();
                switch (firstPatt) {
                    case "y":
                        layoutId = R.layout.wp_general_card_date_ymd;
                        break;
                    case "d":
                        layoutId = R.layout.wp_general_card_date_dmy;
                        break;
                    default:
                        break;
                }
            }
        }
        // Inflates with this view as root, so the fields become children of this layout and are
        // found through the returned view.
        View v = inflate(getContext(), layoutId, this);
        monthView = v.findViewById(R.id.wp_date_view_month);
        yearView = v.findViewById(R.id.wp_date_view_year);
        dayView = v.findViewById(R.id.wp_date_view_day);
        // The day field is made visible whatever visibility the chosen layout gives it.
        dayView.setVisibility(VISIBLE);

        monthView.setTextColor(SessionStore.getServerColor8());
        dayView.setTextColor(SessionStore.getServerColor8());
        yearView.setTextColor(SessionStore.getServerColor8());
    }

    /**
     * Updates the date strings
     * @param viewModel The new strings to display
     */
    public void setViewModel(@NonNull DateStrings viewModel)
    {
        monthView.setText(viewModel.getMonth());
        // The month field is read out by accessibility services as the short date rather than the
        // month text alone.
        monthView.setContentDescription(viewModel.getShortDate());
        dayView.setText(viewModel.getDay());
        yearView.setText(viewModel.getYear());
    }
    public String getDayText(){return dayView.getText().toString();}
    public String getMonthText(){return monthView.getText().toString();}
}
