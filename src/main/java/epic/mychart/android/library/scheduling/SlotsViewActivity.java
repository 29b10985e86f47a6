/*
 * Lists the open times for one day and books the one tapped. setupViews reads the intent extras,
 * builds a SlotSelection for today and a SlotsLoader, and starts the first load. The Previous and
 * Next buttons call moveDay, which cancels the running request, swaps in a new SlotSelection and
 * loads again, and onSlotsLoaded fills the list only if its selection is still the current one.
 * book sends a ScheduleRequest XML body and, on success, opens ScheduleStartActivity's complete
 * intent.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.SlotsListener;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResponse;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateFormatUtils;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Shows the open appointment times of the chosen provider and departments, one day at a time,
 * loaded with {@link SlotsLoader} ("scheduling/slots"); a picked time is booked
 * ("scheduling/schedule") and scheduling ends at ScheduleStartActivity's complete screen.
 */
public class SlotsViewActivity extends TitledMyChartActivity implements SlotsListener
{
    /**
     * Extra keys are prefixed with the full class name so they cannot clash with other extras in
     * the same intent.
     */
    private static final String EXTRA_PROVIDERS = "epic.mychart.android.library.scheduling.SlotsViewActivity#providers";
    private static final String EXTRA_VISIT_TYPES = "epic.mychart.android.library.scheduling.SlotsViewActivity#visitTypes";
    private static final String EXTRA_CENTERS = "epic.mychart.android.library.scheduling.SlotsViewActivity#centers";
    private static final String EXTRA_SERVICE = "epic.mychart.android.library.scheduling.SlotsViewActivity#service";
    private static final String EXTRA_PROVIDER = "epic.mychart.android.library.scheduling.SlotsViewActivity#provider";
    private static final String EXTRA_ORIGIN = "epic.mychart.android.library.scheduling.SlotsViewActivity#origin";

    /**
     * Null until setupViews runs; moveDay and onDestroy check for that.
     */
    private SlotsLoader loader;
    /**
     * The day shown now. It is replaced, not changed, on every move, and onSlotsLoaded compares it
     * by identity.
     */
    private SlotSelection selection;
    private TextView dateLabel;
    private TextView emptyLabel;
    private View loadingView;
    /**
     * Holds one text row per slot of the current selection, in the same order, which the position
     * lookup in the item click depends on.
     */
    private ArrayAdapter<String> timesAdapter;

    /**
     * @param context      The launching context.
     * @param providers    The departments to search, by provider ID.
     * @param visitTypeIds The visit types of the chosen reason.
     * @param centerIds    The centers that offer them.
     * @param serviceId    The reason's service, sent as the reason for the visit.
     * @param provider     The chosen provider.
     * @param origin       Where scheduling was started from.
     * @return The intent opening the open times.
     */
    public static Intent createIntent(@NonNull Context context, @NonNull HashMap<String, ArrayList<String>> providers,
                                      ArrayList<String> visitTypeIds, ArrayList<String> centerIds, String serviceId,
                                      Provider provider, ScheduleStartActivity.ScheduleOrigin origin)
    {
        Intent intent = new Intent(context, SlotsViewActivity.class);
        // The map goes in as a Serializable and is read back with an unchecked cast in setupViews.
        intent.putExtra(EXTRA_PROVIDERS, providers);
        intent.putStringArrayListExtra(EXTRA_VISIT_TYPES, visitTypeIds);
        intent.putStringArrayListExtra(EXTRA_CENTERS, centerIds);
        intent.putExtra(EXTRA_SERVICE, serviceId);
        // Put as a Parcelable and read with getParcelableExtra both for the title and when
        // booking.
        intent.putExtra(EXTRA_PROVIDER, provider);
        intent.putExtra(EXTRA_ORIGIN, origin);
        return intent;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_sch_slots_view;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setupViews()
    {
        Provider provider = getIntent().getParcelableExtra(EXTRA_PROVIDER);
        if (provider != null)
        {
            setTitle(provider.getName());
        }
        dateLabel = findViewById(R.id.SlotsView_Date);
        emptyLabel = findViewById(R.id.SlotsView_Empty);
        loadingView = findViewById(R.id.SlotsView_Loading);
        ListView timesList = findViewById(R.id.SlotsView_Times);
        // Backed by a new ArrayList, so clear and add work on it.
        timesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        timesList.setAdapter(timesAdapter);
        timesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position is used as an index into the current selection's slots. This
                // holds because rows are added only for the current selection, in slot order, and
                // are cleared whenever a new day loads.
                book(selection.getSlots().get(position));
            }
        });
        findViewById(R.id.SlotsView_Previous).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveDay(-1);
            }
        });
        findViewById(R.id.SlotsView_Next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveDay(1);
            }
        });

        // A missing map is replaced with an empty one, so SlotsLoader always gets a map.
        HashMap<String, ArrayList<String>> providers =
                (HashMap<String, ArrayList<String>>) getIntent().getSerializableExtra(EXTRA_PROVIDERS);
        // The first day searched is today, truncated to midnight so that later day moves and the
        // today comparison in moveDay line up.
        selection = new SlotSelection(startOfDay(new Date()));
        // The search is for the chosen provider, not for the provider's team.
        loader = new SlotsLoader(getIntent().getStringExtra(EXTRA_SERVICE), selection, false,
                providers == null ? new HashMap<String, ArrayList<String>>() : providers);
        load();
    }

    private void moveDay(int days)
    {
        // Guards against a button press before the loader exists.
        if (loader == null)
        {
            return;
        }
        // Cancels the old day's request first; any reply that still arrives is dropped by the
        // identity check in onSlotsLoaded.
        loader.cancelRequest();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selection.getDate());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        Date today = startOfDay(new Date());
        // Days before today are clamped to today. For example, on today, Previous gives yesterday,
        // which is before today, so the same day is loaded again.
        selection = new SlotSelection(calendar.getTime().before(today) ? today : calendar.getTime());
        // The loader must get the new selection before load, so the reply fills this day's
        // SlotSelection.
        loader.setSelection(selection);
        load();
    }

    private void load()
    {
        dateLabel.setText(DateFormatUtils.formatDate(this, selection.getDate(), DateFormatUtils.DateStyle.FULL));
        // Old rows are cleared at once, so stale times cannot be tapped while the new day loads.
        timesAdapter.clear();
        emptyLabel.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        // Marked Loading before the request; setSlots sets Loaded when the times arrive.
        selection.setStatus(SlotSelection.SlotStatus.Loading);
        loader.loadSlots(this, this);
    }

    @Override
    public void onSlotsLoaded(SlotSelection loaded)
    {
        // A reply for a day the user has already moved away from is ignored.
        if (loaded != selection)
        {
            return;
        }
        loadingView.setVisibility(View.GONE);
        timesAdapter.clear();
        for (Slot slot : loaded.getSlots())
        {
            String time = DateFormatUtils.formatDate(this, slot.getStartTime(), DateFormatUtils.DateStyle.TIME);
            // Each row is the formatted time, followed by two spaces and the department name when
            // there is one.
            timesAdapter.add(slot.getDepartmentName() == null ? time : time + "  " + slot.getDepartmentName());
        }
        // The empty label shows only once a load has finished with no times.
        emptyLabel.setVisibility(loaded.getSlots().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Books the open time for the current patient with the chosen provider, reason and visit types,
     * and opens the complete screen with the new visit's CSN from the reply.
     */
    private void book(Slot slot)
    {
        Provider provider = getIntent().getParcelableExtra(EXTRA_PROVIDER);
        // Builds the XML request body as a string: service, provider, department, server-format
        // start time and the visit type IDs.
        StringBuilder rec = new StringBuilder();
        rec.append(XmlUtils.openRootTag("ScheduleRequest", ServiceRequest.ServiceVersion.MyChart_2011_Service));
        // The reason's service ID goes into the ReasonForVisitIndex element.
        rec.append(XmlUtils.element("ReasonForVisitIndex", getIntent().getStringExtra(EXTRA_SERVICE)));
        rec.append(XmlUtils.element("ProviderID", provider.getId()));
        rec.append(XmlUtils.element("DepartmentID", slot.getDepartmentId()));
        // Formatted with the SERVER style and no context.
        rec.append(XmlUtils.element("StartTime", DateFormatUtils.formatDate(null, slot.getStartTime(), DateFormatUtils.DateStyle.SERVER)));
        rec.append(XmlUtils.openTag("VisitTypeIDs"));
        for (String visitTypeId : getIntent().getStringArrayListExtra(EXTRA_VISIT_TYPES))
        {
            // Each visit type ID is its own "string" element inside VisitTypeIDs.
            rec.append(XmlUtils.element("string", visitTypeId));
        }
        rec.append(XmlUtils.closeTag("VisitTypeIDs"));
        rec.append(XmlUtils.closeTag("ScheduleRequest"));

        ServiceRequest<String> request = new ServiceRequest<>(new ResponseCallback<String>()
        {
            @Override
            public void onSuccess(String response)
            {
                // The new visit's CSN is read from the reply's CSN node and passed, with the
                // origin from the intent, to the complete screen.
                Intent intent = ScheduleStartActivity.createCompleteIntent(SlotsViewActivity.this, XmlUtils.getNodeValue(response, "CSN"),
                        (ScheduleStartActivity.ScheduleOrigin) getIntent().getSerializableExtra(EXTRA_ORIGIN));
                // Back to the running schedule screen, which ends scheduling as the origin wants.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            @Override
            public void onError(ServiceResponse response)
            {
                handleError(response, false);
            }
        });
        // Uses the same service version as the body's root tag.
        request.setServiceVersion(ServiceRequest.ServiceVersion.MyChart_2011_Service);
        // Sent for the current local user index from SessionStore.
        request.sendRequest("scheduling/schedule", rec.toString(), SessionStore.getLocalUserIndex());
    }

    private static Date startOfDay(Date date)
    {
        // Uses the default calendar and time zone. For example, 14:37:12.500 on a day becomes
        // 00:00:00.000 on that same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    protected void onDestroy()
    {
        if (loader != null)
        {
            // Cancels any running slots request as the screen goes away.
            loader.cancelRequest();
        }
        super.onDestroy();
    }

    @Override
    protected boolean hasMenu()
    {
        return false;
    }
}
