/*
 * Runs CalendarUtils' own self-check, checks that BusinessCalendar steps over weekends, and checks
 * that joining a date and a time gives the same instant under several default locales.
 */
package com.nortetix.shared;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CalendarUtilsTest {
    @Test
    void selfCheckPassesAndBusinessDaysSkipWeekends() {
        // main runs the class's self-check, and the test passes as long as it returns without
        // throwing.
        CalendarUtils.main(new String[0]);

        BusinessCalendar friday = new BusinessCalendar();
        friday.setTime(CalendarUtils.date(2024, 5, 3));
        // Adding one day of the week to a Friday lands on the following Monday, three calendar
        // days later, because the weekend is skipped.
        friday.add(Calendar.DAY_OF_WEEK, 1);
        assertEquals(CalendarUtils.date(2024, 5, 6), friday.getTime());
    }

    @Test
    void dateFromIndividualPartsJoinsDateAndTimeInEachLocale() {
        Locale before = Locale.getDefault();
        try {
            for (Locale locale : new Locale[]{Locale.US, Locale.GERMANY, Locale.UK, Locale.FRANCE}) {
                // The default locale is switched for each case and restored in finally, so the
                // join is shown not to depend on locale-specific formats.
                Locale.setDefault(locale);
                Date result = CalendarUtils.dateFromIndividualParts(CalendarUtils.date(2021, 3, 14), CalendarUtils.time(13, 45, 30), null);
                assertEquals(CalendarUtils.dateTime(2021, 3, 14, 13, 45, 30), result, locale.toString());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
