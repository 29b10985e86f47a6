/*
 * Holds the event list deserialized from the response and splits it into day sections for display.
 * buildSections puts each event that has a start time into one of four buckets: yesterday, earlier
 * today, later today or tomorrow. It sorts each bucket by start time and wraps the non-empty ones
 * in HappeningSoonGroup objects in that fixed order. Events starting on any other day are dropped.
 */
package com.brivitra.patientengagement.happeningsoon.model;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.model2.HappeningSoonGroup;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/*
Model class for the Happening Soon event list.
 */
public class EventList {

    /**
     * Filled by Gson from the "Events" key; nothing in this class assigns it.
     */
    @SuppressWarnings("unused")
    @SerializedName("Events")
    private ArrayList<HappeningSoonEvent> events;

    /**
     * Helper method. Sorts a list of events by StartInstant.
     */
    private void sortByDate(ArrayList<HappeningSoonEvent> events) {
        // The raw Comparator casts each element to HappeningSoonEvent and sorts ascending by start
        // instant. Buckets only ever hold events with a non-null start, so compareTo has a value
        // on both sides.
        Collections.sort(events, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareEvents((HappeningSoonEvent)lhs, (HappeningSoonEvent)rhs);
            }

            public int compareEvents(HappeningSoonEvent lhs, HappeningSoonEvent rhs) {
                return lhs.getStartInstant().compareTo(rhs.getStartInstant());
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        });
    }

    /**
     * Sorts events into the proper groups. (Yesterday, Earlier today, etc.) Events outside of
     * yesterday, today and tomorrow are left out.
     * @return The sectioned event list.
     */
    public ArrayList<HappeningSoonGroup> buildSections(Context context) {
        // Without a context no section titles can be resolved, so an empty list is returned.
        if (context == null) {
            return new ArrayList<>();
        }

        final ArrayList<HappeningSoonEvent> yestEvents = new ArrayList<>();
        final ArrayList<HappeningSoonEvent> todayBeforeEvents = new ArrayList<>();
        final ArrayList<HappeningSoonEvent> todayAfterEvents = new ArrayList<>();
        final ArrayList<HappeningSoonEvent> tomEvents = new ArrayList<>();

        // "Now" is captured once before the loop, so every event from today is compared against
        // the same instant.
        Date now = new Date();
        for (final HappeningSoonEvent event : events) {
            if (event.getStartInstant() == null) {
                continue; //skips an event without a start date
            }

            // The day checks run in order, so each event lands in at most one bucket.
            if (DateUtil.isDateYesterday(event.getStartInstant())) {
                yestEvents.add(event);
            } else if (DateUtil.isDateToday(event.getStartInstant())){
                // Events from today are split on their end time, falling back to the start time.
                // Checked at 10:30, an event from 9:00 to 11:00 ends after now and goes to later
                // today. An event starting at 10:00 with no end goes to earlier today.
                Date endTime = event.getEndInstant() != null ? event.getEndInstant() : event.getStartInstant();
                if (endTime.before(now)) {
                    todayBeforeEvents.add(event);
                } else {
                    todayAfterEvents.add(event);
                }
            } else if (DateUtil.isDateTomorrow(event.getStartInstant())) {
                tomEvents.add(event);
            }
        }

        ArrayList<HappeningSoonGroup> sections = new ArrayList<>();
        if (yestEvents.size() > 0) {
            String sectionHeader =  context.getString(R.string.wp_happening_soon_section_name_yesterday);
            sortByDate(yestEvents);
            // The flag passed to each group is true for yesterday and earlier today, and false for
            // later today and tomorrow.
            sections.add(
                    new HappeningSoonGroup(yestEvents, sectionHeader, true)
            );
        }
        if (todayBeforeEvents.size() > 0) {
            sortByDate(todayBeforeEvents);
            String sectionHeader = context.getString(R.string.wp_happening_soon_section_name_earlier_today);
            sections.add(
                    new HappeningSoonGroup(todayBeforeEvents, sectionHeader, true)
            );
        }
        if (todayAfterEvents.size() > 0) {
            sortByDate(todayAfterEvents);
            String sectionHeader = context.getString(R.string.wp_happening_soon_section_name_later_today);
            sections.add(
                    new HappeningSoonGroup(todayAfterEvents, sectionHeader, false)
            );
        }
        if (tomEvents.size() > 0) {
            sortByDate(tomEvents);
            String sectionHeader = context.getString(R.string.wp_happening_soon_section_name_tomorrow);
            sections.add(
                    new HappeningSoonGroup(tomEvents, sectionHeader, false)
            );
        }
        // Sections come back in chronological order, yesterday first. Empty buckets add no
        // section, so a list holding only tomorrow's events yields a single section.
        return sections;
    }
}
