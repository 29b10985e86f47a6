package com.brivitra.patientengagement.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.TestSession;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.brivitra.patientengagement.todo.adapter.DateLabelItem;
import com.brivitra.patientengagement.todo.adapter.LinkItem;
import com.brivitra.patientengagement.todo.adapter.TaskProgressItem;
import com.brivitra.patientengagement.todo.adapter.TodoAdapter;
import com.brivitra.patientengagement.todo.models.Appointment2;
import com.brivitra.patientengagement.todo.models.BindOptions;
import com.brivitra.patientengagement.todo.models.FutureItem;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.ReminderSchedule;
import com.brivitra.patientengagement.todo.models.ServiceResponses;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneOption;
import com.brivitra.patientengagement.todo.models.ToDoItem2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/**
 * The to-do list rows as the adapters ask for them, and the rules the list screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class ToDoListTest {

    private PatientContext patientContext;

    @Before
    public void setUp() {
        // The session points at a loopback base URL; the list data in these tests comes from JSON
        // strings parsed in the test itself.
        patientContext = new TestSession("http://127.0.0.1:1/api").patientContext();
    }

    @After
    public void tearDown() {
        // ContextProvider.get() returns state that outlives a single test, so clearing it here
        // keeps one test's session from reaching the next.
        ContextProvider.get().clearContext();
    }

    /**
     * Returns a time near noon local time, the given number of days from today. Fixing the hour at
     * 12 keeps the instant well inside its calendar day, so adding -1 or 3 days cannot slip across
     * midnight. For example, daysFromNow(-1) is yesterday around 12:00 and daysFromNow(0) is today
     * around 12:00. Seconds and milliseconds keep the clock's current values.
     */
    private static long daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTimeInMillis();
    }

    /**
     * Builds one task instance as JSON: the instant ID, IsActionable fixed to true,
     * TaskStatus.Number set from status, and DueTime in epoch milliseconds; load() passes 0 for
     * open and 1 for done.
     */
    private static String instance(String instant, long due, int status) {
        return "{\"TaskInstant\":\"" + instant + "\",\"IsActionable\":true,\"TaskStatus\":{\"Number\":" + status + "},\"DueTime\":" + due + "}";
    }

    /**
     * One generic task due yesterday (open), today (done) and on two later days.
     */
    private BindOptions load() {
        // Four instances of task T1: I0 due yesterday with status 0, I1 today with status 1, and
        // I2 and I3 both three days out with status 0, so the last two fall under one day.
        String json = "{\"Tasks\":[{\"TaskID\":\"T1\",\"DocType\":{\"Number\":0},\"Title\":\"Walk\",\"TaskInstances\":["
                + instance("I0", daysFromNow(-1), 0) + "," + instance("I1", daysFromNow(0), 1) + ","
                + instance("I2", daysFromNow(3), 0) + "," + instance("I3", daysFromNow(3), 0) + "]}]}";
        // Parses the payload into the event list type the service response uses; only Tasks
        // appears in the JSON.
        ServiceResponses.ToDoEventList events = GsonUtil.getGson().fromJson(json, ServiceResponses.ToDoEventList.class);
        BindOptions list = new BindOptions();
        // Two of load's arguments are passed as null; the list is built in this one call and
        // nothing is added to it later.
        list.load(patientContext, events.getAppointments(), events.getHealthAdvisories(), events.getUpcomingOrders(),
                events.getTasks(), null, null, events.getTimeZoneSettings());
        return list;
    }

    @Test
    public void collapsedListShowsTodayWithLinksAndProgress() {
        BindOptions list = load();
        // I0 is the single overdue instance, and I2 and I3 are the two future ones; I1 is today's
        // and counts in neither.
        assertEquals(1, list.getOverdueCount());
        assertEquals(2, list.getFutureCount());
        assertTrue(list.isCollapsible());
        // Filters from the current date with the today-to-overdue link type; the row counts below
        // assume this filter.
        list.applyFilter(new Date(), new BindOptions.DateFilter(LinkItem.LinkType.TODAY_TO_OVERDUE));
        assertTrue(list.hasAlternateFilter());

        // The main list's alternate filter: finished shown, links on.
        assertEquals(4, list.countRows(true, false, false, false, true));
        assertEquals(LinkItem.LinkType.TODAY_TO_OVERDUE, ((LinkItem) list.getRowAt(true, false, false, false, true, 0)).getType());
        TaskProgressItem progress = (TaskProgressItem) list.getRowAt(true, false, false, false, true, 1);
        // Today has one instance, I1, and it is done, so total and completed are both 1.
        assertEquals(1, progress.getTotalCount());
        assertEquals(1, progress.getCompletedCount());
        assertEquals("I1", ((TaskInstance) list.getRowAt(true, false, false, false, true, 2)).getInstant());
        assertEquals(LinkItem.LinkType.TODAY_TO_FUTURE, ((LinkItem) list.getRowAt(true, false, false, false, true, 3)).getType());

        // With finished items hidden the done task leaves the list, but the progress row stays.
        assertEquals(3, list.countRows(false, false, false, false, true));
        // Today's task is done, so none is left due today.
        assertEquals(0, (int) list.getCategoryCounts().get(Task.TaskCategory.OVERALL));
    }

    @Test
    public void laterDaysAreCollapsedUntilExpanded() {
        BindOptions list = load();
        // The future page: upcoming days with day headers.
        ToDoItem2 collapsed = list.getRowAt(true, false, true, true, false, 1);
        // Row 0 is a date label for the day three days out; row 1 folds that day's two instances,
        // I2 and I3, into one FutureItem.
        assertTrue(list.getRowAt(true, false, true, true, false, 0) instanceof DateLabelItem);
        assertTrue(collapsed instanceof FutureItem);
        assertEquals(2, ((FutureItem) collapsed).getCount());

        // Expanding returns the number of rows put back, 2; the page then has the label plus I2
        // and I3, which is 3 rows, in place of the label plus the FutureItem.
        assertEquals(2, list.removeFutureItems((FutureItem) collapsed));
        assertEquals(3, list.countRows(true, false, true, true, false));
        // Expanding the same day twice changes nothing.
        assertEquals(-1, list.removeFutureItems((FutureItem) collapsed));
    }

    @Test
    public void statusChangeIsAppliedAndHidesTheRowWhenFinishedAreHidden() {
        BindOptions list = load();
        // Under these flags row 1 is I0, yesterday's open instance.
        TaskInstance overdue = (TaskInstance) list.getRowAt(false, true, false, true, false, 1);
        assertEquals("I0", overdue.getInstant());

        // Completing I0 with false as the second argument returns true and sets the status on the
        // instance itself. It also takes I0 out of this row set, so its index becomes -1 and the
        // overdue count drops from 1 to 0.
        assertTrue(list.isStatusChangeVisible(overdue, false, Task.TaskCompletionStatus.COMPLETED));
        assertEquals(Task.TaskCompletionStatus.COMPLETED, overdue.getStatus());
        assertEquals(-1, list.getIndexOfTask(false, true, false, true, false, overdue));
        assertEquals(0, list.getOverdueCount());

        // Undo with finished items shown: the row stays.
        assertFalse(list.isStatusChangeVisible(overdue, true, Task.TaskCompletionStatus.INCOMPLETE));
        // With true passed, setting it back to incomplete returns false, and I0 is again at row 1.
        assertEquals(1, list.getIndexOfTask(false, true, false, true, false, overdue));
    }

    @Test
    public void doneOnAPastDayOfTheOverdueListReportsItsRowsRemoved() {
        BindOptions list = load();
        // The overdue page's adapter as the app makes it, finished shown: yesterday's label and I0.
        TodoAdapter adapter = new TodoAdapter(null, new Fragment(), patientContext, true, true, false, true, false);
        // The adapter reads its rows from the list built by load(); its item count is 2 before any
        // action.
        adapter.setDataSource(list);
        // A one-element array lets the anonymous observer change the count. It starts at the
        // adapter's count and subtracts every reported removal, so it follows what a RecyclerView
        // would show.
        final int[] reported = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Only removals are tallied; inserts and changes leave the count alone, and the
                // check below needs only removals.
                reported[0] -= itemCount;
            }
        });
        assertEquals(2, reported[0]);

        // Done leaves no overdue row on that day, so the rows go whatever showFinished says.
        adapter.onFirstActionClick(1);
        // The label and I0 are both gone, and the reported removals add up to 2, matching the drop
        // from 2 rows to 0.
        assertEquals(0, adapter.getItemCount());
        assertEquals(adapter.getItemCount(), reported[0]);
    }

    @Test
    public void dayLabelsUseTheHeaderCellAndFootersTheFooterCell() {
        BindOptions list = load();
        // No fragment is passed here, and the flags differ from the overdue adapter's; row 0 is
        // still a date label.
        TodoAdapter adapter = new TodoAdapter(null, null, patientContext, true, false, true, true, false);
        adapter.setDataSource(list);
        assertTrue(adapter.getItem(0) instanceof DateLabelItem);
        // A date label maps to the header cell type.
        assertEquals(TodoAdapter.CellType.CELL_HEADER.getIntegerValue(), adapter.getItemViewType(0));
    }

    @Test
    public void timeZoneOptionsCompareByTitleAndGiveOffsets() {
        // Builds the option at a fixed instant, so the offset does not depend on when the test
        // runs.
        TimeZoneOption chicago = new TimeZoneOption("America/Chicago", new Date(1765800000000L));
        // The expected offset is in milliseconds: -6 * 3600 * 1000 = -21,600,000.
        assertEquals(-6 * 3600 * 1000, chicago.getOffset());
        // The option made without a date equals the dated one, so the instant takes no part in
        // equality.
        assertEquals(new TimeZoneOption("America/Chicago"), chicago);
        assertFalse(chicago.equals(new TimeZoneOption("America/Denver")));
    }

    @Test
    public void editingACopyLeavesThePatientCreatedTaskUnchanged() {
        PatientCreatedTask task = new PatientCreatedTask(new ReminderSchedule());
        task.setTitle("Stretch");
        // setRepetition writes the schedule's interval days; getIntervalDays below reads it back
        // as 3.
        task.setRepetition(3);
        // copy() returns a separate task, and the edits below go to the copy only.
        PatientCreatedTask copy = task.copy();
        copy.setTitle("Run");
        copy.setRepetition(7);

        assertNotSame(task, copy);
        assertEquals("Stretch", task.getTitle());
        // The original schedule still reads 3 after the copy's became 7, so the two tasks do not
        // share one schedule object.
        assertEquals(3, task.getSchedule().getIntervalDays());
        assertEquals(7, copy.getSchedule().getIntervalDays());
    }

    @Test
    public void aReminderGroupIsPastOnlyFromTheNextDay() {
        Calendar calendar = Calendar.getInstance();
        // The time is set to 00:05 today, five minutes past midnight; that is still today, so the
        // group is not past.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 5);
        TaskGroup group = new TaskGroup();
        group.setDate(calendar.getTime());
        assertFalse(group.isPast());
        // One day back is 00:05 yesterday, which counts as past.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        group.setDate(calendar.getTime());
        assertTrue(group.isPast());
    }

    @Test
    public void aParcelledAppointmentKeepsItsVisitTypeAndDepartment() {
        // VisitType and PrimaryDepartment are nested objects in the JSON; after the round trip
        // their getters return the Name strings.
        Appointment2 appointment = GsonUtil.getGson().fromJson("{\"CSN\":\"C1\",\"VisitType\":{\"Name\":\"Annual Physical\"},"
                + "\"PrimaryDepartment\":{\"Name\":\"Family Medicine\"}}", Appointment2.class);
        Parcel parcel = Parcel.obtain();
        appointment.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing, so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        Appointment2 copy = Appointment2.CREATOR.createFromParcel(parcel);
        // Returns the parcel to its pool once the copy is built; only the copy is checked
        // afterwards.
        parcel.recycle();

        assertEquals("C1", copy.getCsn());
        assertEquals("Annual Physical", copy.getVisitType());
        assertEquals("Family Medicine", copy.getPrimaryDepartmentName());
    }
}
