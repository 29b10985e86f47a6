package epic.mychart.android.library.shared.display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.utilities.DateFormatUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Class holding the date, time, time zone, month, day and year strings for a given date.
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
  @Nullable
  private String month;
  @Nullable
  private String day;
  @Nullable
  private String year;

  /**
   * Creates a DateStrings object based on a date and a time zone
   *
   * @param date     The {@link Date} to get the strings for.
   * @param timeZone The {@link TimeZone} to get the strings for.
   */
  public DateStrings(@NonNull Date date, @Nullable TimeZone timeZone) {
    // All the strings are fixed here from the same date and zone. The getters never reformat, so
    // showing another date or zone needs a new instance.
    longDate = DateFormatUtils.formatLongDate(date, timeZone);
    shortDate = DateFormatUtils.formatShortDate(date, timeZone);
    time = DateFormatUtils.formatTime(date, timeZone);
    zoneName = DateFormatUtils.formatTimeZone(date, timeZone);
    month = DateFormatUtils.formatDateInTimeZone(null, date, DateFormatUtils.DateStyle.MONTH, timeZone);
    day = DateFormatUtils.formatDateInTimeZone(null, date, DateFormatUtils.DateStyle.DAY, timeZone);
    year = DateFormatUtils.formatDateInTimeZone(null, date, DateFormatUtils.DateStyle.YEAR, timeZone);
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

  @Nullable
  public String getMonth() {
    return month;
  }

  @Nullable
  public String getDay() {
    return day;
  }

  @Nullable
  public String getYear() {
    return year;
  }
}
