/*
 * Holds a date range as two immutable DateRangeValues. start and end are public and are replaced
 * whole rather than edited. Either one may be null: DateRangePickerDialog creates the model with
 * null, null until newInstance fills it.
 */
package net.telnorel.ggcarry.daterangepicker.date;

/**
 * The range a DateRangePickerDialog holds: a start and an end date (months 0-based, as in
 * Calendar).
 */
public class DatePickerModel {

    public DateRangeValues start;
    public DateRangeValues end;

    public DatePickerModel(DateRangeValues start, DateRangeValues end) {
        this.start = start;
        this.end = end;
    }

    /** One date: year, month (0-based) and day of month. */
    public static class DateRangeValues {
        private final int year;
        private final int month;
        private final int day;

        public DateRangeValues(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        public int getDay() {
            return day;
        }
    }
}
