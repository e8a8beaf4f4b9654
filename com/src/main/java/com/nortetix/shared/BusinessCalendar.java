/*
 * Gregorian calendar whose add keeps results off Saturday and Sunday: DAY_OF_WEEK amounts count
 * weekdays only, while other fields are added normally and a weekend result is then moved in the
 * direction of the amount. roll and the limit getters only delegate, so roll can still land on a
 * weekend.
 */
package com.nortetix.shared;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BusinessCalendar extends GregorianCalendar {

    public int compareTo(Calendar anotherCalendar) {
        return Long.compare(this.getTimeInMillis(), anotherCalendar.getTimeInMillis());
    }

    public void add(int field, int amount) {
        switch (field) {
            case Calendar.DAY_OF_WEEK:
                // Friday plus 2 steps to Saturday, skips to Monday, then reaches Tuesday.
                int increment = amount >= 0 ? 1 : -1;
                while (amount != 0) {
                    super.add(field, increment);
                    while (this.isNonBusinessDay()) {
                        super.add(field, increment);
                    }
                    amount -= increment;
                }

                break;
            default:
                super.add(field, amount);
        }

        // For other fields, Friday plus one DAY_OF_MONTH becomes Monday and Monday minus one
        // becomes Friday; after the DAY_OF_WEEK loop amount is zero, so a weekend start with
        // amount zero moves forward.
        this.adjustToBusinessDay(amount >= 0);
    }

    public void roll(int field, boolean up) {
        super.roll(field, up);
    }

    public int getMinimum(int field) {
        return super.getMinimum(field);
    }

    public int getMaximum(int field) {
        return super.getMaximum(field);
    }

    public int getGreatestMinimum(int field) {
        return super.getGreatestMinimum(field);
    }

    public int getLeastMaximum(int field) {
        return super.getLeastMaximum(field);
    }

    private void adjustToBusinessDay(boolean forward) {
        while(this.isNonBusinessDay()) {
            super.add(Calendar.DAY_OF_MONTH, forward ? 1 : -1);
        }

    }

    private boolean isNonBusinessDay() {
        return this.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || this.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }
}
