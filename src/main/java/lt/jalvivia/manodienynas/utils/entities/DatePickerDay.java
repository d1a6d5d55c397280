/*
 * Extends the date picker's Day with a weekday number, which is kept through parceling and can be
 * shown as a Roman numeral.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.os.Parcel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import lt.jalvivia.calendardatepicker.Day;

public class DatePickerDay extends Day {
    private int mWeekDay;

    /**
     * Parses "yyyy-MM-dd"; text that does not parse falls back to the current date instead of
     * failing. The month is stored 1-based (Calendar's 0-based MONTH plus 1), so March gives 3.
     * The weekday uses Calendar's numbering, from Sunday 1 to Saturday 7.
     */
    public DatePickerDay(String date) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date d = null;
        try {
            d = sf.parse(date);
        } catch (ParseException e) {
            d = new Date();
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        this.setYear(calendar.get(Calendar.YEAR));
        this.setMonth(calendar.get(Calendar.MONTH) + 1);
        this.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        mWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
    }

    public DatePickerDay(int year, int month, int day, int weekDay) {
        super(year, month, day);
        mWeekDay = weekDay;
    }

    public DatePickerDay(int weekDay) {
        mWeekDay = weekDay;
    }

    public DatePickerDay(int year, int month, int day, boolean clickable, int weekDay) {
        super(year, month, day, clickable);
        mWeekDay = weekDay;
    }

    /**
     * Must read in the order writeToParcel writes: Day's fields first, then the weekday.
     */
    public DatePickerDay(Parcel inl) {
        super(inl);
        mWeekDay = inl.readInt();
    }

    public void setWeekDay(int weekDay) {
        mWeekDay = weekDay;
    }

    public int getWeekDay() {
        return mWeekDay;
    }

    public String getWeekDayRome() {
        String[] days = new String[]{"VII", "I", "II", "III", "IV", "V", "VI"};
        // Expects mWeekDay from 1 to 7 in Calendar numbering: 1 (Sunday) maps to "VII" and 2
        // (Monday) to "I". Any value outside that range throws ArrayIndexOutOfBoundsException.
        return days[mWeekDay - 1];
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        super.writeToParcel(out, flag);
        out.writeInt(mWeekDay);
    }

    public Date toDate() {
        // Subtracts 1 to turn the stored 1-based month back into Calendar's 0-based month. The
        // resulting time is midnight in the default time zone.
        Calendar cal = new GregorianCalendar(this.getYear(), this.getMonth() - 1, this.getDay());
        return cal.getTime();
    }
}
