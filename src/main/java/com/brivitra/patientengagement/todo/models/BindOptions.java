/*
 * Holds every loaded to-do entry in one sorted list and derives the list rows from it on demand.
 * load, or buildDisplayItems, fills orderDetails and clears loading; until then buildRows yields
 * no rows. Each row query (countRows, getRowAt and the index lookups) rebuilds the rows from the
 * flags it is given, so an adapter must pass the same five flags to all of them for positions to
 * agree. Footers, link filters and expanded days are kept beside the list and are reset by load.
 * Status and task updates change entries in place, and refresh re-sorts afterwards.
 */
package com.brivitra.patientengagement.todo.models;

import android.content.Context;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.adapter.DateHeaderItem;
import com.brivitra.patientengagement.todo.adapter.DateLabelItem;
import com.brivitra.patientengagement.todo.adapter.LinkItem;
import com.brivitra.patientengagement.todo.adapter.TaskProgressItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The data source of the to-do lists: every loaded item (appointments, health reminders, upcoming
 * orders, task instances and medication buckets and groups) with its display date, and the rows
 * that a list shows for a given set of flags.
 *
 * The five flags the adapters pass, in order, select the rows:
 * showFinished - completed and skipped items are shown;
 * showPast - the days before today (overdue items) are shown;
 * showUpcoming - the days after today are shown; today is shown when both or neither of
 * showPast and showUpcoming are set;
 * showHeaders - each day starts with a day label row;
 * showLinks - hidden overdue and upcoming days are replaced by link rows, and today starts with
 * the day's progress row.
 * Items given directly as task instances and medication groups (the contents of one medication
 * bucket) are always shown, whatever their day.
 */
public class BindOptions {

    /**
     * One entry of the list: an item with the date it is listed under.
     */
    public abstract static class OrderDetail {
        public abstract boolean isHeader();

        public abstract Date getDate();

        /**
         * Among entries of the same day, the lower sort order is listed first; see sort.
         */
        public abstract int getSortOrder();

        public abstract boolean isCompleted();

        public abstract boolean isSkipped();

        public abstract boolean isOverdue();

        public abstract boolean isActionable();

        public abstract ToDoItem2 getToDoItem();

        /**
         * The listed item itself.
         */
        public Object getItem() {
            // Defaults to the to-do item, so callers asking for a plain object get the same
            // reference as getToDoItem.
            return getToDoItem();
        }
    }

    /**
     * Collapses one side of today into a link row: the overdue days or the upcoming days.
     */
    public static class DateFilter {
        /**
         * Only the link type is kept; applyFilter records it and hasAlternateFilter reports
         * whether any type was recorded.
         */
        private final LinkItem.LinkType type;

        public DateFilter(LinkItem.LinkType type) {
            this.type = type;
        }

        public LinkItem.LinkType getType() {
            return type;
        }
    }

    /**
     * The entry of a loaded item.
     */
    private static class ItemDetail extends OrderDetail {
        private final ToDoItem2 item;
        /**
         * The values are 0 for appointments, 1 for health advisories, 2 for upcoming orders and 3
         * for tasks and medication. It breaks ties between entries of the same day.
         */
        private final int sortOrder;
        /**
         * Pinned entries are the task instances and medication groups passed to load directly.
         * buildRows shows them on any day, and isStatusChangeVisible never treats them as leaving
         * with a past day.
         */
        private final boolean pinned;

        ItemDetail(ToDoItem2 item, int sortOrder, boolean pinned) {
            this.item = item;
            this.sortOrder = sortOrder;
            this.pinned = pinned;
        }

        @Override
        public boolean isHeader() {
            return false;
        }

        @Override
        public Date getDate() {
            // The fallback is the current moment, read afresh on each call, so an undated entry
            // sorts after today's earlier-timed entries of the same sort order.
            Date date = null;
            // The type checks run in this order, so an item that matches more than one of them
            // takes the date of the first match.
            if (item instanceof TaskGroup) {
                date = ((TaskGroup) item).getDisplayDate();
            } else if (item instanceof TaskInstance) {
                date = ((TaskInstance) item).getDueDate();
            } else if (item instanceof Appointment2) {
                date = ((Appointment2) item).getDateTime();
            } else if (item instanceof ToDoItem) {
                date = ((ToDoItem) item).getEffectiveDueDate();
            }
            // Items without a date are listed under today.
            return date != null ? date : new Date();
        }

        @Override
        public int getSortOrder() {
            return sortOrder;
        }

        @Override
        public boolean isCompleted() {
            if (item instanceof TaskGroup) {
                return ((TaskGroup) item).getStatus() == Task.TaskCompletionStatus.COMPLETED;
            } else if (item instanceof TaskInstance) {
                return ((TaskInstance) item).getStatus() == Task.TaskCompletionStatus.COMPLETED;
            } else if (item instanceof Appointment2) {
                return ((Appointment2) item).getStatus() == Appointment2.AppointmentStatus.COMPLETED;
            } else if (item instanceof ToDoItem) {
                // ADDRESSED counts as completed too, so such items are hidden along with finished
                // ones and are never overdue.
                ToDoItem.ToDoStatus status = ((ToDoItem) item).getStatus();
                return status == ToDoItem.ToDoStatus.COMPLETED || status == ToDoItem.ToDoStatus.ADDRESSED;
            }
            return false;
        }

        @Override
        public boolean isSkipped() {
            // Only task instances and groups can be skipped; every other item reports false.
            if (item instanceof TaskGroup) {
                return ((TaskGroup) item).isSkipped();
            } else if (item instanceof TaskInstance) {
                return ((TaskInstance) item).isSkipped();
            }
            return false;
        }

        @Override
        public boolean isOverdue() {
            // An open item dated yesterday at 23:00 is overdue, while the same item dated today at
            // 00:00 is not, because the bound is the start of today.
            return !isCompleted() && !isSkipped() && getDate().before(DateUtil.getBeginningOfDay(new Date()));
        }

        @Override
        public boolean isActionable() {
            if (item instanceof TaskGroup) {
                return ((TaskGroup) item).isActionable();
            } else if (item instanceof TaskInstance) {
                return ((TaskInstance) item).isActionableNow();
            } else if (item instanceof ToDoItem) {
                return ((ToDoItem) item).isDue();
            }
            return false;
        }

        @Override
        public ToDoItem2 getToDoItem() {
            return item;
        }
    }

    /**
     * Set by load and again by buildDisplayItems, and handed to every task instance so that each
     * one carries the patient.
     */
    private PatientContext patientContext;
    /**
     * Kept in order by sort(); every count and row query walks this list.
     */
    private final List<OrderDetail> orderDetails = new ArrayList<>();
    /**
     * Keyed by start of day, so buildRows appends each footer after that day's rows. A later
     * footer for the same day replaces the earlier one.
     */
    private final Map<Date, DateHeaderItem> footers = new TreeMap<>();
    private final Set<LinkItem.LinkType> filters = new HashSet<>();
    /**
     * Start-of-day dates whose collapsed row was expanded through removeFutureItems; buildRows
     * lists the items of these days one by one.
     */
    private final Set<Date> expandedDays = new HashSet<>();
    /**
     * True until the first load or buildDisplayItems; while it is true, buildRows returns no rows
     * and hasData is false.
     */
    private boolean loading = true;

    /**
     * Loads the items of a reply, replacing any loaded before. Tasks are split into their
     * instances; medication instances that share a reminder time on one day are gathered into a
     * medication bucket, and within it instances that share a group id into a medication group.
     * Task instances and medication groups given directly are listed as they are.
     */
    public void load(PatientContext patientContext,
                     List<Appointment2> appointments,
                     List<ToDoItem> healthAdvisories,
                     List<ToDoItem> upcomingOrders,
                     List<Task> tasks,
                     List<TaskInstance> taskInstances,
                     List<MedicationGroup> medicationGroups,
                     TimeZoneSettings timeZoneSettings) {
        this.patientContext = patientContext;
        // Everything from an earlier reply is dropped, including footers, link filters and
        // expanded days, so callers must add footers and filters again after each load.
        orderDetails.clear();
        footers.clear();
        filters.clear();
        expandedDays.clear();

        // Appointments take the notification time zone when the settings have one; otherwise they
        // keep their own.
        TimeZoneOption notificationZone = timeZoneSettings != null ? timeZoneSettings.getNotificationTimeZone() : null;
        if (appointments != null) {
            for (Appointment2 appointment : appointments) {
                if (notificationZone != null) {
                    appointment.setTimeZoneSource(notificationZone);
                }
                orderDetails.add(new ItemDetail(appointment, 0, false));
            }
        }
        if (healthAdvisories != null) {
            for (ToDoItem item : healthAdvisories) {
                orderDetails.add(new ItemDetail(item, 1, false));
            }
        }
        if (upcomingOrders != null) {
            for (ToDoItem item : upcomingOrders) {
                orderDetails.add(new ItemDetail(item, 2, false));
            }
        }
        if (tasks != null) {
            loadTasks(tasks, timeZoneSettings);
        }
        if (taskInstances != null) {
            for (TaskInstance instance : taskInstances) {
                if (patientContext != null) {
                    instance.setPatientContext(patientContext);
                }
                // Pinned, so the instance is shown on any day, though it is still hidden when
                // finished items are hidden.
                orderDetails.add(new ItemDetail(instance, 3, true));
            }
        }
        if (medicationGroups != null) {
            for (MedicationGroup group : medicationGroups) {
                orderDetails.add(new ItemDetail(group, 3, true));
            }
        }
        // Sorted once here so that row queries can walk orderDetails in display order.
        sort();
        loading = false;
    }

    private void loadTasks(List<Task> tasks, TimeZoneSettings timeZoneSettings) {
        // Buckets are keyed by day and reminder time; groups by bucket and group id.
        Map<String, MedicationBucket> buckets = new LinkedHashMap<>();
        Map<String, MedicationGroup> groups = new LinkedHashMap<>();
        for (Task task : tasks) {
            for (TaskInstance instance : task.getTaskInstances()) {
                // Each instance gets its task's details, and also the patient and time bounds when
                // known, before it is classified below.
                instance.setDetails(task.getTaskDetails());
                if (patientContext != null) {
                    instance.setPatientContext(patientContext);
                }
                if (timeZoneSettings != null) {
                    instance.setTimeBounds(timeZoneSettings);
                }

                // Only medication instances with a nonzero bucket number and a due date go into
                // buckets. Every other instance is listed on its own and is not pinned, so the day
                // rules of buildRows apply to it.
                if (instance.getCategory() == Task.TaskCategory.MAR && instance.getBucket() != null
                        && instance.getBucket().getNumber() != 0 && instance.getDueDate() != null) {
                    // The key joins the start of the due day, in milliseconds, with the bucket
                    // number. For example, a day start of 86400000 with bucket 2 gives 86400000#2,
                    // so the same reminder slot on two days gives two buckets.
                    String bucketKey = DateUtil.getBeginningOfDay(instance.getDueDate()).getTime() + "#" + instance.getBucket().getNumber();
                    MedicationBucket bucket = buckets.get(bucketKey);
                    if (bucket == null) {
                        // The first instance of a day and slot makes the bucket; later instances
                        // in the same slot reuse it.
                        bucket = new MedicationBucket(instance);
                        buckets.put(bucketKey, bucket);
                    }
                    String groupId = instance.getGroupId();
                    if (groupId == null || groupId.isEmpty()) {
                        // The contains check keeps an instance that is already in the bucket from
                        // being added a second time.
                        if (!bucket.getTasks().contains(instance)) {
                            bucket.addTask(instance);
                        }
                    } else {
                        // Group keys extend the bucket key, so equal group ids in different slots
                        // make different groups. A new group is attached to its bucket only once,
                        // when it is made.
                        String groupKey = bucketKey + "#" + groupId;
                        MedicationGroup group = groups.get(groupKey);
                        if (group == null) {
                            group = new MedicationGroup(instance);
                            groups.put(groupKey, group);
                            bucket.addGroup(group);
                        } else {
                            group.addTask(instance);
                        }
                        // The bucket was seeded with its first instance; a grouped one moves to
                        // its group.
                        bucket.getTasks().remove(instance);
                    }
                } else {
                    orderDetails.add(new ItemDetail(instance, 3, false));
                }
            }
        }
        // Buckets are listed only after every task is read, in the order their slots were first
        // met; sort then places them by day.
        for (MedicationBucket bucket : buckets.values()) {
            orderDetails.add(new ItemDetail(bucket, 3, false));
        }
    }

    private void sort() {
        Collections.sort(orderDetails, new Comparator<OrderDetail>() {
            @Override
            public int compare(OrderDetail a, OrderDetail b) {
                // Days are compared first, by start of day, so the time of day matters only within
                // a day.
                int byDay = DateUtil.getBeginningOfDay(a.getDate()).compareTo(DateUtil.getBeginningOfDay(b.getDate()));
                if (byDay != 0) {
                    return byDay;
                }
                if (a.getSortOrder() != b.getSortOrder()) {
                    // Within a day the lower sort order comes first: an appointment at 15:00 (0)
                    // precedes a task at 08:00 (3). Only entries of equal sort order fall back to
                    // their full timestamps.
                    return a.getSortOrder() < b.getSortOrder() ? -1 : 1;
                }
                return a.getDate().compareTo(b.getDate());
            }
        });
    }

    /**
     * Adds a footer row after the items of the given day.
     */
    public void addDateHeader(Date date, DateHeaderItem header) {
        // A null date or header is ignored. The key is the start of the day, so any time on that
        // day addresses the same footer.
        if (date != null && header != null) {
            footers.put(DateUtil.getBeginningOfDay(date), header);
        }
    }

    /**
     * Puts the loaded items in display order with the patient context on every task.
     */
    public void buildDisplayItems(Context context, PatientContext patientContext) {
        // Unlike load, this keeps the loaded entries and only replaces the patient context,
        // handing it to each task instance and to every task of a group.
        this.patientContext = patientContext;
        for (OrderDetail detail : orderDetails) {
            ToDoItem2 item = detail.getToDoItem();
            if (item instanceof TaskInstance && patientContext != null) {
                ((TaskInstance) item).setPatientContext(patientContext);
            } else if (item instanceof TaskGroup && patientContext != null) {
                for (TaskInstance instance : ((TaskGroup) item).getTasks()) {
                    instance.setPatientContext(patientContext);
                }
            }
        }
        // Re-sorting and clearing loading here means this call also makes rows available.
        sort();
        loading = false;
    }

    /**
     * Collapses the overdue or the upcoming days into a link row.
     */
    public void applyFilter(Date start, DateFilter filter) {
        // A null filter is ignored; since filters is a set, adding the same type twice keeps one
        // entry.
        if (filter != null) {
            filters.add(filter.getType());
        }
    }

    /**
     * True when some days are collapsed into link rows, so the list opens on today.
     */
    public boolean hasAlternateFilter() {
        return !filters.isEmpty();
    }

    /**
     * A list can collapse overdue and upcoming days only when it holds assigned tasks.
     */
    public boolean isCollapsible() {
        return hasAssignedTasks();
    }

    /**
     * True when any task instance or medication bucket is loaded.
     */
    public boolean hasAssignedTasks() {
        for (OrderDetail detail : orderDetails) {
            // Returns at the first task instance or task group found; a list holding only
            // appointments and to-do items gives false.
            if (detail.getToDoItem() instanceof TaskInstance || detail.getToDoItem() instanceof TaskGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list rather than a copy, so whatever a caller changes here is seen by every
     * row query.
     */
    public List<OrderDetail> getOrderDetails() {
        return orderDetails;
    }

    /**
     * The number of unfinished items on days before today.
     */
    public int getOverdueCount() {
        int count = 0;
        for (OrderDetail detail : orderDetails) {
            // Pinned entries are counted too, since isOverdue ignores pinning. buildRows uses a
            // nonzero count to decide whether to add the overdue link.
            if (detail.isOverdue()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of items on days after today.
     */
    public int getFutureCount() {
        int count = 0;
        // Counts entries from the start of tomorrow on, finished ones included: an item at 00:00
        // tomorrow counts, and one at 23:59 today does not.
        Date tomorrow = startOfTomorrow();
        for (OrderDetail detail : orderDetails) {
            if (!detail.getDate().before(tomorrow)) {
                count++;
            }
        }
        return count;
    }

    /**
     * The number of today's task instances still to do (not finished) per task category, with the
     * total under OVERALL.
     */
    public Hashtable<Task.TaskCategory, Integer> getCategoryCounts() {
        Hashtable<Task.TaskCategory, Integer> counts = new Hashtable<>();
        int total = 0;
        for (TaskInstance instance : todaysTaskInstances()) {
            // Finished instances are left out, so a category whose instances are all done has no
            // key at all rather than a zero.
            if (instance.isFinished()) {
                continue;
            }
            Task.TaskCategory category = instance.getCategory();
            Integer current = counts.get(category);
            counts.put(category, current == null ? 1 : current + 1);
            total++;
        }
        // OVERALL is always present and is 0 when nothing remains; for example, two open MAR
        // instances and nothing else give MAR=2 and OVERALL=2.
        counts.put(Task.TaskCategory.OVERALL, total);
        return counts;
    }

    private List<TaskInstance> todaysTaskInstances() {
        List<TaskInstance> result = new ArrayList<>();
        for (OrderDetail detail : orderDetails) {
            // Only entries listed under today count, whatever row flags a list uses.
            if (!DateUtil.isToday(detail.getDate())) {
                continue;
            }
            ToDoItem2 item = detail.getToDoItem();
            if (item instanceof TaskInstance) {
                result.add((TaskInstance) item);
            } else if (item instanceof TaskGroup) {
                // A group contributes its own tasks, and a medication bucket also contributes the
                // tasks of each of its groups, so grouped instances, which are kept only in their
                // groups, are still counted.
                result.addAll(((TaskGroup) item).getTasks());
                if (item instanceof MedicationBucket) {
                    for (MedicationGroup group : ((MedicationBucket) item).getGroups()) {
                        result.addAll(group.getTasks());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Takes over the tasks of a medication bucket changed on the bucket screen.
     */
    public void updateMedicationBucket(MedicationBucket bucket) {
        for (OrderDetail detail : orderDetails) {
            // Every loaded bucket that is the same task as the given one copies its state. The
            // entry keeps its place until refresh re-sorts the list.
            if (detail.getToDoItem() instanceof MedicationBucket && detail.getToDoItem().isSameTask(bucket)) {
                ((MedicationBucket) detail.getToDoItem()).copyFrom(bucket);
            }
        }
    }

    /**
     * Replaces the loaded instance of the same task with the given one.
     */
    public void updateTask(TaskInstance task) {
        for (int i = 0; i < orderDetails.size(); i++) {
            OrderDetail detail = orderDetails.get(i);
            // The identity check skips an entry that already holds this object. A replaced entry
            // keeps its sort order and pinning, and the list is not re-sorted here; refresh does
            // that.
            if (detail instanceof ItemDetail && detail.getToDoItem() instanceof TaskInstance
                    && detail.getToDoItem() != task && task.isSameTask(detail.getToDoItem())) {
                ItemDetail itemDetail = (ItemDetail) detail;
                orderDetails.set(i, new ItemDetail(task, itemDetail.sortOrder, itemDetail.pinned));
            }
        }
    }

    /**
     * Puts the items back in display order after statuses or times changed.
     */
    public void refresh() {
        sort();
    }

    /**
     * The inverse of loading: true once a load or buildDisplayItems has run.
     */
    public boolean hasData() {
        return !loading;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Sets the new status on the item (every task of a group) and tells whether the item leaves
     * the list because of it, which happens when finished items are hidden, and, for an item of a
     * day before today that is not given directly, when it is no longer overdue (see buildRows).
     */
    public boolean isStatusChangeVisible(ToDoItem2 item, boolean showFinished, Task.TaskCompletionStatus status) {
        // The status is set first so that the overdue check below sees it. Items that are neither
        // task instances nor groups are left unchanged and report false.
        if (item instanceof TaskInstance) {
            ((TaskInstance) item).setStatus(status);
        } else if (item instanceof TaskGroup) {
            for (TaskInstance instance : ((TaskGroup) item).getTasks()) {
                instance.setStatus(status);
            }
            if (item instanceof MedicationBucket) {
                for (MedicationGroup group : ((MedicationBucket) item).getGroups()) {
                    for (TaskInstance instance : group.getTasks()) {
                        instance.setStatus(status);
                    }
                }
            }
        } else {
            return false;
        }
        // Only COMPLETED and SKIPPED count as finished for hiding.
        boolean finished = status == Task.TaskCompletionStatus.COMPLETED || status == Task.TaskCompletionStatus.SKIPPED;
        for (OrderDetail detail : orderDetails) {
            // The first unpinned entry that holds this very item and is dated before today
            // decides. For example, an overdue task from yesterday marked COMPLETED is no longer
            // overdue, so true is returned even when finished items are shown.
            if (detail.getToDoItem() == item && detail instanceof ItemDetail && !((ItemDetail) detail).pinned
                    && detail.getDate().before(DateUtil.getBeginningOfDay(new Date()))) {
                return !detail.isOverdue();
            }
        }
        // Otherwise the item leaves only when it has become finished and finished items are
        // hidden.
        return !showFinished && finished;
    }

    /**
     * Expands the day of a collapsed row.
     *
     * @return the number of rows that now stand in its place, or -1 if it was already expanded.
     */
    public int removeFutureItems(FutureItem item) {
        // Expanded days are remembered until the next load. The returned count is the number of
        // items the collapsed row stood for, so a row for 4 items gives 4.
        if (expandedDays.contains(item.getDay())) {
            return -1;
        }
        expandedDays.add(item.getDay());
        return item.getCount();
    }

    public int countRows(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks) {
        // Builds the full row list on every call, so the cost grows with the number of loaded
        // entries, and an adapter calling this per position rebuilds the rows each time.
        return buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks).size();
    }

    /**
     * @return the row at the index, or null if the index is out of range.
     */
    public ToDoItem2 getRowAt(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, int index) {
        List<ToDoItem2> rows = buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    /**
     * @return the index of the progress row, or -1 when the list has none.
     */
    public int getProgressIndex(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, TaskProgressItem key) {
        return indexOf(buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks), key);
    }

    /**
     * @return the start of the day the item is listed under, or null for rows of no day.
     */
    public Date getDateFor(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, ToDoItem2 item) {
        // Label rows give their own day. Other rows are matched by identity to a loaded entry, so
        // link, progress, collapsed and footer rows give null.
        if (item instanceof DateLabelItem) {
            return DateUtil.getBeginningOfDay(((DateLabelItem) item).getDate());
        }
        for (OrderDetail detail : orderDetails) {
            if (detail.getToDoItem() == item) {
                return DateUtil.getBeginningOfDay(detail.getDate());
            }
        }
        return null;
    }

    /**
     * @return the index of the label row of the day, or -1 when the list has none.
     */
    public int getIndexForDate(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, Date date) {
        if (date == null) {
            return -1;
        }
        List<ToDoItem2> rows = buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks);
        for (int i = 0; i < rows.size(); i++) {
            // Only label rows match, so with showHeaders false the result is always -1.
            if (rows.get(i) instanceof DateLabelItem && DateUtil.isSameDay(((DateLabelItem) rows.get(i)).getDate(), date)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndexOfTask(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, TaskInstance task) {
        return indexOf(buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks), task);
    }

    public int getIndexOfGroup(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks, MedicationGroup group) {
        return indexOf(buildRows(showFinished, showPast, showUpcoming, showHeaders, showLinks), group);
    }

    private static int indexOf(List<ToDoItem2> rows, ToDoItem2 key) {
        for (int i = 0; i < rows.size(); i++) {
            // Identity is tried first, then isSameTask, so a fresh copy of a loaded task still
            // finds its row; with a null key only identity is tried.
            if (rows.get(i) == key || (key != null && key.isSameTask(rows.get(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static Date startOfTomorrow() {
        return daysFromToday(1);
    }

    private static Date daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.getBeginningOfDay(new Date()));
        // Day arithmetic runs on the calendar from today's start, so 1 gives tomorrow's start and
        // 2 the start of the day after, across month ends as well.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    private List<ToDoItem2> buildRows(boolean showFinished, boolean showPast, boolean showUpcoming, boolean showHeaders, boolean showLinks) {
        List<ToDoItem2> rows = new ArrayList<>();
        if (loading) {
            return rows;
        }
        Date today = DateUtil.getBeginningOfDay(new Date());
        boolean showToday = showPast == showUpcoming;
        // A side collapses only when it is hidden and nonempty: with showPast false and 3 overdue
        // entries, a link to them heads the list, and with 0 none is added.
        boolean pastCollapsed = !showPast && getOverdueCount() > 0;
        boolean upcomingCollapsed = !showUpcoming && getFutureCount() > 0;

        if (showLinks && pastCollapsed) {
            rows.add(new LinkItem(LinkItem.LinkType.TODAY_TO_OVERDUE));
        }

        // Items per day, in display order.
        Map<Date, List<OrderDetail>> days = new TreeMap<>();
        for (OrderDetail detail : orderDetails) {
            // Finished entries drop out before the pinned check, so pinning does not keep a
            // finished entry when finished items are hidden.
            if (!showFinished && (detail.isCompleted() || detail.isSkipped())) {
                continue;
            }
            Date day = DateUtil.getBeginningOfDay(detail.getDate());
            boolean pinned = detail instanceof ItemDetail && ((ItemDetail) detail).pinned;
            // Past days keep only overdue entries, so an unfinished past item shows but a finished
            // one does not, even with showFinished set. Today follows showToday and later days
            // follow showUpcoming.
            boolean visible = pinned
                    || (day.before(today) ? showPast && detail.isOverdue() : DateUtil.isSameDay(day, today) ? showToday : showUpcoming);
            if (!visible) {
                continue;
            }
            List<OrderDetail> list = days.get(day);
            if (list == null) {
                list = new ArrayList<>();
                days.put(day, list);
            }
            list.add(detail);
        }
        // With links on, today always gets a day, even an empty one, so its label and progress row
        // still appear.
        if (showLinks && showToday && !days.containsKey(today)) {
            days.put(today, new ArrayList<OrderDetail>());
        }

        // Only days from the day after tomorrow on may collapse; today and tomorrow are always
        // listed in full.
        Date dayAfterTomorrow = daysFromToday(2);
        for (Map.Entry<Date, List<OrderDetail>> entry : days.entrySet()) {
            Date day = entry.getKey();
            List<OrderDetail> items = entry.getValue();
            if (showHeaders) {
                rows.add(DateLabelItem.create(day));
            }
            if (showLinks && DateUtil.isSameDay(day, today)) {
                rows.add(todaysProgress());
            }
            // A later day with more than one entry collapses into one FutureItem unless it was
            // expanded: 3 entries give one row with count 3, while a single entry stays a plain
            // row.
            boolean collapse = showUpcoming && !day.before(dayAfterTomorrow)
                    && !expandedDays.contains(day) && items.size() > 1;
            if (collapse) {
                rows.add(new FutureItem(day, items.size()));
            } else {
                for (OrderDetail detail : items) {
                    rows.add(detail.getToDoItem());
                }
            }
            // A footer appears only when its day has a place in the rows; a footer for a day with
            // no visible entries is dropped.
            DateHeaderItem footer = footers.get(day);
            if (footer != null) {
                rows.add(footer);
            }
        }

        // The upcoming link is appended after every day, at the opposite end from the overdue
        // link.
        if (showLinks && upcomingCollapsed) {
            rows.add(new LinkItem(LinkItem.LinkType.TODAY_TO_FUTURE));
        }
        return rows;
    }

    private TaskProgressItem todaysProgress() {
        List<TaskInstance> tasks = todaysTaskInstances();
        int completed = 0;
        // An instance that is neither finished nor actionable now counts only toward the total.
        // For example, 5 instances with 2 finished and 1 actionable give total 5, completed 2 and
        // remaining 1.
        int remaining = 0;
        for (TaskInstance task : tasks) {
            if (task.isFinished()) {
                completed++;
            } else if (task.isActionableNow()) {
                remaining++;
            }
        }
        return new TaskProgressItem(tasks.size(), completed, remaining);
    }
}
