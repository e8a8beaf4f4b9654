/*
 * Static date helpers over java.util Calendar and Date and over java.time. The setTimeTo methods
 * change the Calendar they are given in place, and other methods build on them: the end of a month
 * is the start of the next month minus one second, and date and dateTime zero the clock before
 * setting fields. The rest count whole years or fractional months between dates, find a time zone
 * for a second offset, parse dates and times against lists of patterns, and return adjusters for
 * working days and minute rounding; main runs self-checks on the counting methods.
 */
package com.nortetix.shared;

import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjuster;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CalendarUtils {
  private static final Logger log = Logger.getLogger(CalendarUtils.class.getName());
  // Calendar fields below the year, from most to least significant
  private static final int[] orderedUnitsForYear = new int[]{Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

  /**
   * Gives the year difference, reduced by one when secondDate falls earlier within its year,
   * judged by month, then day of month, then time down to milliseconds. December 20 to the next
   * December 19 gives 1 - 1 = 0; going backwards, March 29 to March 28 a year earlier gives -1 - 1
   * = -2.
   */
  public static int yearsBetweenCalendars(Calendar firstDate, Calendar secondDate) {
    int result = secondDate.get(Calendar.YEAR) - firstDate.get(Calendar.YEAR);

    for(int n = 0; n < orderedUnitsForYear.length; ++n) {
      int difference = secondDate.get(orderedUnitsForYear[n]) - firstDate.get(orderedUnitsForYear[n]);

      if (difference > 0) {
        return result;
      }

      if (difference < 0) {
        return result - 1;
      }
    }

    return result;
  }

  /**
   * Sets hour of day, minute, second and millisecond to zero; the date is unchanged.
   */
  public static void setTimeToFirstSecondOfDay(Calendar c) {
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
  }

  /**
   * clear resets every field, time included, so the result is midnight on day 1 of the saved year
   * and month; the time zone is kept.
   */
  public static void setTimeToFirstSecondOfMonth(Calendar cal) {
    int month = cal.get(Calendar.MONTH);
    int year = cal.get(Calendar.YEAR);

    cal.clear();
    cal.set(year, month, 1);
  }

  /**
   * For February this reaches midnight on March 1, then steps one second back to 23:59:59 on
   * February 28 or 29, with milliseconds zero.
   */
  public static void setTimeToLastSecondOfMonth(Calendar cal) {
    setTimeToFirstSecondOfMonth(cal);
    cal.add(Calendar.MONTH, 1);
    cal.add(Calendar.SECOND, -1);
  }

  /**
   * Milliseconds are set to zero, so the result is the start of the day's last second.
   */
  public static void setTimeToLastSecondOfDay(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 23);
    cal.set(Calendar.MINUTE, 59);
    cal.set(Calendar.SECOND, 59);
    cal.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Both dates are cut to midnight in the default zone; whole months are counted by stepping d1
   * forward one month at a time, and leftover days count as 30ths. January 10 to February 28 steps
   * past to March 10, backs up to February 10, then counts 18 days: 1 + 0.6 = 1.6.
   */
  public static double getDateRangeMonths(Date d1, Date d2) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(d2);
    setTimeToFirstSecondOfDay(cal);
    long d2millis = cal.getTimeInMillis();

    cal.setTime(d1);
    setTimeToFirstSecondOfDay(cal);

    double result = 0.0D;

    while(cal.getTimeInMillis() <= d2millis) {
      cal.add(Calendar.MONTH, 1);
      ++result;
    }

    cal.add(Calendar.MONTH, -1);
    --result;

    // Remaining days count as 30ths of a month
    int daysDifference = 0;
    while(cal.getTimeInMillis() < d2millis) {
      cal.add(Calendar.DAY_OF_YEAR, 1);
      ++daysDifference;
    }

    result += daysDifference / 30.0D;

    return result;
  }

  /**
   * Tries a short list of common IDs before every ID the JVM knows, and returns the first zone
   * whose offset matches; with no match it throws IllegalArgumentException. For -18000 seconds and
   * a null when, US/Eastern matches on its raw -5 hour offset.
   */
  public static TimeZone convertSecondOffsetIntoTimeZone(int secondsOffset, Date when) {
    String[] ids = new String[]{"GMT", "US/Eastern", "US/Central", "US/Mountain", "US/Pacific", "Asia/Tokyo", "Europe/Moscow", "Europe/Helsinki", "Europe/Paris", "Australia/Sydney", "Pacific/Guam"};

    TimeZone result = checkTimeZoneIds(ids, secondsOffset, when);

    if (result == null) {
      ids = TimeZone.getAvailableIDs();

      result = checkTimeZoneIds(ids, secondsOffset, when);
    }

    if (result == null) {
      throw new IllegalArgumentException("No matching time zone for " + secondsOffset + " seconds.");
    } else {
      return result;
    }
  }

  private static TimeZone checkTimeZoneIds(String[] ids, int secondsOffset, Date when) {
    int millis = secondsOffset * 1000;

    for(String id : ids) {
      TimeZone zone = TimeZone.getTimeZone(id);
      // Without an instant only the raw offset counts, ignoring daylight saving; with one, the
      // offset in force at that moment counts, so a summer instant moves a -5 hour match from
      // US/Eastern to US/Central.
      if (when == null) {
        if (zone.getRawOffset() == millis) {
          return zone;
        }
      } else {
        int offset = zone.getOffset(when.getTime());

        if (offset == millis) {
          return zone;
        }
      }
    }

    return null;
  }

  /**
   * GregorianCalendar months are zero-based here, so 11 is December and 2 is March; any false
   * check throws from assertion.
   */
  public static void main(String[] args) {
    System.out.println("Starting test");

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2003, 11, 21)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 21)) == 1);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2003, 11, 20), new GregorianCalendar(2004, 11, 19)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 3, 1)) == 1);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2005, 2, 28)) == 0);

    assertion(yearsBetweenCalendars(new GregorianCalendar(2004, 2, 29), new GregorianCalendar(2003, 2, 28)) == -2);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 0, 10).getTime(), new GregorianCalendar(2005, 1, 28).getTime()) == 1.6D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 1).getTime()) == 1.0D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 2).getTime()) == 1.0333333333333334D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 2, 5).getTime()) == 1.1333333333333333D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 1).getTime()) == 0.0D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 2).getTime()) == 0.03333333333333333D);

    assertion(getDateRangeMonths(new GregorianCalendar(2005, 1, 1).getTime(), new GregorianCalendar(2005, 1, 25).getTime()) == 0.8D);

    System.out.println("Completed test");
  }

  private static void assertion(boolean condition) {
    if (!condition) {
      throw new RuntimeException("Assertion failed");
    }
  }

  /**
   * Setting Sunday may move forward in locales whose week starts on Monday, so the date steps back
   * one week. The time of day is kept.
   */
  public static void setTimeToFirstSundayOfWeek(Calendar cal) {
    long oldMillis = cal.getTimeInMillis();
    cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

    if (cal.getTimeInMillis() > oldMillis) {
      cal.add(Calendar.WEEK_OF_MONTH, -1);
    }
  }

  /**
   * Year of the current instant in the default time zone, read back from a four-digit format.
   */
  public static int currentYear() {
    return Integer.parseInt((new SimpleDateFormat("yyyy")).format(new Date()));
  }

  /**
   * Uses a default-zone Calendar and returns a new Date, leaving dateFrom unchanged; a negative
   * count moves back.
   */
  public static Date addDays(Date dateFrom, int numberOfDays) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(dateFrom);
    cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
    return cal.getTime();
  }

  /**
   * Moves to January first, then the month start clears the rest, giving midnight on January 1 of
   * the same year.
   */
  public static void setTimeToFirstSecondOfYear(Calendar cal) {
    cal.set(Calendar.MONTH, Calendar.JANUARY);
    setTimeToFirstSecondOfMonth(cal);
  }

  @NotNull
  public static Date add(Date from, int unit, int howMany) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(from);
    cal.add(unit, howMany);
    return cal.getTime();
  }

  /**
   * Formats the date in long style and the time in medium style, then parses them together with
   * the two patterns joined by a space. Anything those formats do not print, such as
   * milliseconds, is lost.
   */
  public static Date dateFromIndividualParts(Date date, Time time, TimeZone optionalTimeZone) {
    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    // The casts assume the default locale's formats are SimpleDateFormat; the joined pattern has
    // to match the date text, a space and the time text built below.
    DateFormat dtf = new SimpleDateFormat(((SimpleDateFormat) df).toPattern() + " " + ((SimpleDateFormat) tf).toPattern());

    // One zone for all three keeps the printed parts and the parse consistent; without one, each
    // uses the default zone.
    if (optionalTimeZone != null) {
      df.setTimeZone(optionalTimeZone);
      tf.setTimeZone(optionalTimeZone);
      dtf.setTimeZone(optionalTimeZone);
    }

    String dateString = df.format(date);
    String timeString = tf.format(time);
    try {
      return dtf.parse(dateString + " " + timeString);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  public static Date date(int year, int monthOneBased, int dayOfMonth) {
    return date(year, monthOneBased, dayOfMonth, null);
  }

  public static Date date(int year, int monthOneBased, int dayOfMonth, @Nullable TimeZone timeZone) {
    Calendar instance = Calendar.getInstance();
    if (timeZone != null) {
      instance.setTimeZone(timeZone);
    }

    setTimeToFirstSecondOfDay(instance);

    instance.set(Calendar.YEAR, year);
    // Calendar months are zero-based, so 1 becomes January; the default calendar is lenient, so a
    // month of 13 rolls into January of the next year.
    instance.set(Calendar.MONTH, monthOneBased - 1);
    instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    return instance.getTime();
  }

  /**
   * Starts from epoch zero, so the date part is the epoch's local date in the default zone and
   * milliseconds are zero; only the clock fields are replaced.
   */
  public static Time time(int hours, int minutes, int seconds) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(0L);
    cal.set(Calendar.HOUR_OF_DAY, hours);
    cal.set(Calendar.MINUTE, minutes);
    cal.set(Calendar.SECOND, seconds);

    return new Time(cal.getTime().getTime());
  }

  public static Date dateTime(int year, int monthOneBased, int dayOfMonth, int hour24, int minute, int second) {
    return dateTime(year, monthOneBased, dayOfMonth, hour24, minute, second, null);
  }

  /**
   * Like date, but also sets hour, minute and second; milliseconds stay zero from
   * setTimeToFirstSecondOfDay.
   */
  public static Date dateTime(int year, int monthOneBased, int dayOfMonth, int hour24, int minute, int second, @Nullable TimeZone timeZone) {
    Calendar instance = Calendar.getInstance();
    if (timeZone != null) {
      instance.setTimeZone(timeZone);
    }

    setTimeToFirstSecondOfDay(instance);

    instance.set(Calendar.YEAR, year);
    instance.set(Calendar.MONTH, monthOneBased - 1);
    instance.set(Calendar.DAY_OF_MONTH, dayOfMonth);

    instance.set(Calendar.HOUR_OF_DAY, hour24);
    instance.set(Calendar.MINUTE, minute);
    instance.set(Calendar.SECOND, second);

    return instance.getTime();
  }

  /**
   * An empty input returns null; otherwise the yyyy-MM-dd text is read as midnight in the default
   * zone.
   */
  public static Date dateFrom8601(String date) throws ParseException {
    return StringUtils.isEmpty(date) ? null : (new SimpleDateFormat("yyyy-MM-dd")).parse(date);
  }

  /**
   * Tries each formatter in order and returns the first success, logging failures at FINER; an
   * empty source returns null, and if all fail, a ParseException at offset 0 lists the formatters.
   */
  public static LocalDate parseLocalDateFlexible(String source, DateTimeFormatter... formatters) throws ParseException {
    if (StringUtils.isEmpty(source)) {
      return null;
    } else {
      if (formatters == null || formatters.length == 0) {
        // With these defaults, 3/7/24 fails ISO and M/d/yyyy, which needs four year digits, then
        // matches M/d/yy, whose two-digit years fall in 2000 to 2099.
        formatters = new DateTimeFormatter[]{DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("M/d/yyyy"), DateTimeFormatter.ofPattern("M/d/yy"), DateTimeFormatter.ofPattern("M-d-yyyy")};
      }

      for (DateTimeFormatter eachFormatter : formatters) {
        try {
          return LocalDate.parse(source, eachFormatter);
        } catch (Exception e) {
          log.log(Level.FINER, "Unable to parse " + source + " using " + eachFormatter, e);
        }
      }

      throw new ParseException("Could not parse " + source + " as localDate using " + Arrays.asList(formatters), 0);
    }
  }

  public static LocalTime parseLocalTimeFlexible(String source, DateTimeFormatter... formatters) throws ParseException {
    if (StringUtils.isEmpty(source)) {
      return null;
    } else {
      // Formatters passed in by the caller receive the source unchanged.
      if (formatters == null || formatters.length == 0) {
        // Default patterns expect upper-case AM/PM without spaces
        source = source.toUpperCase().replace(" ", "");

        // 7:30 fails ISO_LOCAL_TIME, which needs a two-digit hour, and each 12-hour pattern for
        // lack of a marker, then matches H:m as 07:30; in a locale whose marker is PM, 7:30 pm
        // becomes 7:30PM and matches h:ma.
        formatters = new DateTimeFormatter[]{DateTimeFormatter.ISO_LOCAL_TIME, DateTimeFormatter.ofPattern("h:m:sa"), DateTimeFormatter.ofPattern("h:ma"), DateTimeFormatter.ofPattern("ha"), DateTimeFormatter.ofPattern("H:m:s"), DateTimeFormatter.ofPattern("H:m"), DateTimeFormatter.ofPattern("H")};
      }

      for (DateTimeFormatter eachFormatter : formatters) {
        try {
          return LocalTime.parse(source, eachFormatter);
        } catch (Exception e) {
          log.log(Level.FINER, "Unable to parse " + source + " using " + eachFormatter, e);
        }
      }

      throw new ParseException("Could not parse " + source + " as LocalTime using " + Arrays.asList(formatters), 0);
    }
  }

  /**
   * A null zone means the system default; ZonedDateTime rules place the local date-time in the
   * zone before it becomes an instant.
   */
  public static Date localDateTimeToDate(LocalDateTime dateTime, ZoneId zone) {
    if (zone == null) {
      zone = ZoneId.systemDefault();
    }

    return Date.from(dateTime.atZone(zone).toInstant());
  }

  /**
   * Counts Saturday and Sunday as non-working: Friday plus 1 and Saturday plus 1 both give Monday,
   * 0 moves a weekend date to Monday, and negative counts move backward.
   */
  public static TemporalAdjuster addWorkingDays(long workingDays) {
    return TemporalAdjusters.ofDateAdjuster(d -> addWorkingDays(d, workingDays));
  }

  /**
   * Zeroes seconds and milliseconds and rounds by the minute alone; with 15, :38 becomes :45, :52
   * becomes :45, :53 becomes the next hour's :00, and 10:07:59 becomes 10:00. The temporal has to
   * support those fields, as LocalTime and LocalDateTime do.
   */
  public static TemporalAdjuster nearestMinuteInterval(int roundingSize) {
    return (temporal) -> {
      int minute = temporal.get(ChronoField.MINUTE_OF_HOUR);
      int nearestMinuteBlock = (int)Math.round((double)minute / roundingSize) * roundingSize;
      int adjustBy = nearestMinuteBlock - minute;
      return temporal.with(ChronoField.SECOND_OF_MINUTE, 0L).with(ChronoField.MILLI_OF_SECOND, 0L).plus(adjustBy, ChronoUnit.MINUTES);
    };
  }

  /**
   * Applies nextWorkingDay once per working day in the sign's direction; only a zero count can
   * leave a weekday start unchanged.
   */
  private static LocalDate addWorkingDays(LocalDate startingDate, long workingDays) {
    if (workingDays == 0L) {
      return nextOrSameWorkingDay(startingDate);
    } else {
      LocalDate result = startingDate;
      int step = Long.signum(workingDays);

      for(long i = 0L; i < Math.abs(workingDays); ++i) {
        result = nextWorkingDay(result, step);
      }

      return result;
    }
  }

  private static LocalDate nextOrSameWorkingDay(LocalDate date) {
    return isWeekEnd(date) ? nextWorkingDay(date, 1) : date;
  }

  /**
   * The do-while always moves at least one day before it skips weekend days.
   */
  private static LocalDate nextWorkingDay(LocalDate date, int step) {
    do {
      date = date.plusDays(step);
    } while(isWeekEnd(date));

    return date;
  }

  private static boolean isWeekEnd(LocalDate date) {
    DayOfWeek dow = date.getDayOfWeek();
    return dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY;
  }
}
