/*
 * Shows a month calendar in which days with marks are highlighted, and opens the grades for a
 * highlighted day when it is tapped. Each time a month is shown or changed, the highlight list is
 * emptied and the marked days for that month are requested. handlingDone turns the returned day
 * numbers into Days of the month held in mCalendar. The shown month and year are saved to private
 * preferences on each month change, read back when the view is set up, and cleared on detach.
 * fixNavi hides the month buttons at fixed months and at the current month.
 */
package lt.jalvivia.manodienynas.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import lt.jalvivia.calendardatepicker.CalendarLayout;
import lt.jalvivia.calendardatepicker.Day;
import lt.jalvivia.calendardatepicker.OnDayClickListener;
import lt.jalvivia.calendardatepicker.OnMonthChangedListener;
import lt.jalvivia.manodienynas.GradesActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.parser.MarkedDaysParser;
import lt.jalvivia.manodienynas.utils.parser.ResponseParser;

/**
 * Fragment sub-class for calendar activity.
 */
public class GradesDatePickerFragment extends DiaryiumActivityFragment implements IDiaryActivity, OnMonthChangedListener, OnDayClickListener {

    /**
     * Calendar date holder layout
     */
    private LinearLayout mCalendarHolder;

    /**
     * CalendarLayout widget.
     */
    private CalendarLayout mCalendarLayout;

    /**
     * Highlighted days in calendar.
     */
    private ArrayList<Day> mHighlighted = new ArrayList<>();

    /**
     * Lib calendar object.
     */
    private Calendar mCalendar;

    /**
     * Preferences storage.
     */
    private SharedPreferences mPreferences;

    /**
     * Clears the stored calendar position.
     */
    @Override
    public void onDetach() {
        // Clearing the preferences means the next time this fragment is set up, the calendar opens
        // at the widget's default month.
        mPreferences.edit().clear().apply();
        super.onDetach();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_calendar_date_picker, container, false);
        mCalendarHolder = (LinearLayout) view.findViewById(R.id.calendar_holder);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_activity_grades));
        // Preferences named after this class keep the saved month position apart from other stored
        // settings.
        mPreferences = getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);

        mCalendarLayout = new CalendarLayout(getActivity());
        mCalendarLayout.setCalendarHighlightedColor(getResources().getColor(R.color.light_green_dark));
        mCalendarLayout.setCalendarActiveBackground(R.color.light_green);
        mCalendarLayout.setTitleBackground(R.drawable.green_gradient_reverse);
        mCalendarLayout.setWeekDaysLong(getResources().getStringArray(R.array.days_for_calendar));
        mCalendarLayout.setOnDayClickListener(this);
        mCalendarLayout.setOnMonthChangedListener(this);
        mCalendarHolder.addView(mCalendarLayout);
        // mCalendar is the source of the month and year used for requests and for building the
        // highlighted Days.
        mCalendar = mCalendarLayout.getCalendar();
        // Calendar.MONTH is zero-based, so 1 is added here; March gives 2 + 1 = 3.
        int month = mCalendar.get(Calendar.MONTH) + 1;
        int year = mCalendar.get(Calendar.YEAR);
        boolean hasDate = false;
        // Each stored value replaces its own default. The calendar is moved only when at least one
        // of the two values was stored.
        if (mPreferences.contains("month")) {
            month = mPreferences.getInt("month", month);
            hasDate = true;
        }
        if (mPreferences.contains("year")) {
            year = mPreferences.getInt("year", year);
            hasDate = true;
        }
        if (hasDate) {
            mCalendarLayout.setCalendarDate(year, month, 0);
        }
    }

    /**
     * Invoking after activity is shown and goes to front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Globals.getInstance().isLoggedIn()) {
            // Marked days are requested only for a logged-in user, because the request needs the
            // credentials and the active school and child.
            reloadCalendar();
        }
    }

    private void reloadCalendar() {
        // mCalendar is null until onActivityCreated has run; before that, nothing is reloaded.
        if (mCalendar != null) {
            fixNavi(mCalendar.get(Calendar.MONTH));
            // Emptied before the request because handlingDone appends the returned days to this
            // list.
            mHighlighted.clear();
            requestHighlightedDays(mCalendar.get(Calendar.MONTH) + 1);
        }
    }

    /**
     * Invoking when HTTP block success.
     * @param data Result data.
     */
    @Override
    public void handlingDone(Object data) {
        ResponseParser parser = new MarkedDaysParser();
        Object result = parser.parse(data.toString());
        if (result instanceof LinkedList) {
            LinkedList<String> list = (LinkedList<String>) result;
            for (String string : list) {
                // Each string is a day number. A returned "14" becomes day 14 of the year and the
                // one-based month held in mCalendar.
                Day day = new Day(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, Integer.parseInt(string));
                mHighlighted.add(day);
            }
            // The whole accumulated list is handed to the widget after each reply.
            mCalendarLayout.setCalendarHighlighted(mHighlighted);
        }
    }

    /**
     * Invoking when HTTP block completes with error.
     * @param data Result data.
     */
    @Override
    public void handlingError(String data) {
        // A toast is shown only while the fragment is visible.
        if (isVisible()) {
            Toast.makeText(
                    getDiaryiumActivity(),
                    data,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests highlighted days in calendar.
     * Shows progress dialog.
     * @param month Month.
     */
    private void requestHighlightedDays(int month) {
        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        // Only the one-based month is sent; no year is included in the request.
        params.put("marks_month", String.valueOf(month));

        JSONResponseHandler handler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(handler);
        poster.post(getDiaryiumActivity(), "get_marks_days", params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMonthChanged(Calendar calendar) {
        // calendar holds the month the widget now shows. MONTH is zero-based, so month + 1 is used
        // for the request.
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        mHighlighted.clear();
        requestHighlightedDays(month + 1);
        fixNavi(month);

        // Saves the zero-based month and the year so onActivityCreated can open this month again.
        mPreferences.edit().putInt("month", month).putInt("year", year).apply();
    }

    /**
     * Helper method for enabling/disabling calendar navi
     * @param month The month.
     */
    private void fixNavi(int month) {
        Calendar current = Calendar.getInstance();
        // month is zero-based, so month + 1 == 6 is June. The next button is hidden when June or
        // the current month is shown, and visible otherwise.
        if ((month + 1 == 6)) {
            mCalendarLayout.getNextMonthButton().setVisibility(View.INVISIBLE);
        } else {
            if (month == current.get(Calendar.MONTH)) {
                mCalendarLayout.getNextMonthButton().setVisibility(View.INVISIBLE);
            } else {
                mCalendarLayout.getNextMonthButton().setVisibility(View.VISIBLE);
            }

        }
        // The previous button is hidden only when September is shown; month 8 gives 8 + 1 = 9.
        if (month + 1 == 9) {
            mCalendarLayout.getPreviousMonthButton().setVisibility(View.INVISIBLE);
        } else {
            mCalendarLayout.getPreviousMonthButton().setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDayClick(Day day) {
        // Taps on days that are not clickable are ignored. A clickable day without marks shows a
        // message instead of opening the grades.
        if (day.isClickable()) {
            if (day.isHighlighted()) {
                Intent intent = new Intent(getDiaryiumActivity(), GradesActivity.class);
                // The month and day are passed to GradesActivity as extras; no year is passed.
                intent.putExtra("month", day.getMonth());
                intent.putExtra("day", day.getDay());
                startActivity(intent);
            } else {
                Toast.makeText(
                        getDiaryiumActivity(),
                        getResources().getString(R.string.errNoMarksThisDay),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActiveAccountChange() {
        // Fetches the new account's marked days for the month currently held in mCalendar.
        reloadCalendar();
    }
}
