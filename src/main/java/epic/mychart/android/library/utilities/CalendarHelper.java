package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.sharedmodel.Department;

import java.util.Date;

/**
 * Adds an appointment to the device's calendar.
 */
public final class CalendarHelper
{
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALENDAR};

    /**
     * Told whether the calendar may be read.
     */
    public interface PermissionListener
    {
        /** The request ended without an answer. */
        void onCancel();

        /** @param granted True if the calendar may be read. */
        void onResult(boolean granted);
    }

    private CalendarHelper() {
    }

    /**
     * Asks for permission to read the calendar, so an appointment already in it is found instead
     * of added twice. Without a MyChartActivity to ask from, the answer is false.
     */
    public static void requestPermission(Activity activity, final PermissionListener listener) {
        if (PermissionHelper.hasPermission(activity, PERMISSIONS[0])) {
            listener.onResult(true);
            return;
        }
        if (!(activity instanceof MyChartActivity)) {
            listener.onResult(false);
            return;
        }
        ((MyChartActivity) activity).requestPermissions(PERMISSIONS, new PermissionHelper.PermissionRationaleCallback() {
            @Override
            public void onGranted() {
                listener.onResult(true);
            }

            @Override
            public void onDenied() {
                listener.onResult(false);
            }

            @Override
            public void onPermanentlyDenied() {
                listener.onResult(false);
            }

            @Override
            public void onNoResult() {
                listener.onCancel();
            }
        });
    }

    /**
     * @param canReadCalendar True if the calendar may be read: an event already there for the
     *                        appointment is opened instead of adding another.
     * @return An intent that opens the calendar's new event screen filled from the appointment,
     * or the existing event; null for an appointment without a time.
     */
    public static Intent createIntent(Activity activity, Appointment appointment, boolean canReadCalendar) {
        Date start = appointment.getDateTime();
        if (start == null) {
            return null;
        }
        long begin = start.getTime();
        Integer duration = appointment.getDuration();
        long end = begin + 60000L * (duration == null || duration <= 0 ? 60 : duration);
        String title = appointment.getTypeLabel(activity);

        if (canReadCalendar) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                        new String[]{CalendarContract.Events._ID},
                        CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.TITLE + " = ?",
                        new String[]{String.valueOf(begin), title}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return new Intent(Intent.ACTION_VIEW,
                            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, cursor.getLong(0)));
                }
            } catch (SecurityException e) {
                Logger.getInstance().logError("Calendar not readable: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        Department department = appointment.getPrimaryDepartment();
        String location = appointment.getLocationName();
        if (department != null && !TextUtil.isEmpty(department.getName())) {
            location = department.getName();
        }
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        if (appointment.getTimeZone() != null) {
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, appointment.getTimeZone().getID());
        }
        return intent;
    }
}
