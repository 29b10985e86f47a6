package epic.mychart.android.library.shared.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Class holding the date, time, and time zone strings for a given date.
 */
public class DateStrings {
  @Nullable
  private String longDate;
  @Nullable
  private String shortDate;
  @Nullable
  private String time;
  @Nullable
  private String zoneName;

  /**
   * Creates a DateStrings object based on a date and a time zone
   *
   * @param date     The {@link Date} to get the strings for.
   * @param timeZone The {@link TimeZone} to get the strings for.
   */
  public DateStrings(@NonNull Date date, @Nullable TimeZone timeZone) {
    // All four strings are fixed here from the same date and zone. The getters never reformat, so
    // showing another date or zone needs a new instance.
    longDate = DateFormatUtils.formatLongDate(date, timeZone);
    shortDate = DateFormatUtils.formatShortDate(date, timeZone);
    time = DateFormatUtils.formatTime(date, timeZone);
    zoneName = DateFormatUtils.formatTimeZone(date, timeZone);
  }

  @Nullable
  public String getLongDate() {
    return longDate;
  }

  @Nullable
  public String getShortDate() {
    return shortDate;
  }

  @Nullable
  public String getTime() {
    return time;
  }

  @Nullable
  public String getZoneName() {
    return zoneName;
  }
}
