/*
 * Lets the user choose a date range and, if wanted, one lesson, then opens the control works
 * overview with those choices as extras. The date buttons start at the first and last day of the
 * current month and are changed through a calendar picker that is started for a result. The
 * spinner shows an "all lessons" entry followed by the active child's lessons, which are fetched
 * from the backend. requestLessonsList empties mLessonsList, and handlingDone refills it when the
 * reply arrives. mReloadLessons stops onResume from fetching the lessons again after the user
 * returns from the picker.
 */
package lt.jalvivia.manodienynas.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lt.jalvivia.calendardatepicker.Day;
import lt.jalvivia.manodienynas.CalendarDatePickerActivity;
import lt.jalvivia.manodienynas.ControllWorksOverviewActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.LessonEntity;
import lt.jalvivia.manodienynas.utils.parser.ChildLessonsParser;

/**
 * Controll works filter option fragment.
 */
public class ControllWorksFragment extends DiaryiumActivityFragment implements View.OnClickListener, IDiaryActivity {
    /**
     * Keys for the extras that filter() passes to the overview activity.
     */
    public static final String DATE_FROM_FILTER = "dateFrom";
    public static final String DATE_TO_FILTER = "dateTo";
    public static final String LESSON_FILTER = "lesson";
    /**
     * Request codes for the picker; onActivityResult uses them to tell the two date buttons apart.
     */
    public static final int DATE_FROM_REQUEST = 1;
    public static final int DATE_TO_REQUEST = 2;
    /**
     * Button for date from.
     */
    private Button mDateFromButton;

    /**
     * Button for date to.
     */
    private Button mDateToButton;

    /**
     * Filter button.
     */
    private Button mFilterButton;

    /**
     * Lessons spinner.
     */
    private Spinner mLessonsSpinner;

    /**
     * Loaded child lessons.
     */
    private List<LessonEntity> mLessonsList = new ArrayList<>();

    /**
     * Reload lessons after return from calendar activity?
     */
    private boolean mReloadLessons = true;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActiveAccountChange() {
        // Fetches the lessons again for the newly active account; the spinner is rebuilt when the
        // reply arrives.
        requestLessonsList();
    }

    /**
     * Processes result from other activities.
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the button text unchanged. On OK, the text form of the chosen
        // Day replaces the date shown.
        if (resultCode == Activity.RESULT_OK) {
            Day date = data.getParcelableExtra("selectedDate");
            switch (requestCode) {
                case DATE_FROM_REQUEST:
                    mDateFromButton.setText(date.toString());
                    // Cleared so that the onResume after the picker returns keeps the loaded
                    // lessons and the current spinner choice. Nothing in this class sets it back
                    // to true.
                    mReloadLessons = false;
                    break;
                case DATE_TO_REQUEST:
                    mDateToButton.setText(date.toString());
                    mReloadLessons = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_works, container, false);

        mFilterButton = (Button) view.findViewById(R.id.filter_button);
        mDateFromButton = (Button) view.findViewById(R.id.date_from_button);
        mDateToButton = (Button) view.findViewById(R.id.date_to_button);
        mLessonsSpinner = (Spinner) view.findViewById(R.id.lessons_spiner);

        return view;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFilterButton.setOnClickListener(this);
        mDateFromButton.setOnClickListener(this);
        mDateToButton.setOnClickListener(this);

        // The button text is the value that filter() sends, so the default dates are written in
        // the yyyy-MM-dd form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("lt"));
        Calendar currentCalendar = Calendar.getInstance();
        // For example, in February of a non-leap year the from button shows day 1, and after
        // DAY_OF_MONTH is set to getActualMaximum the to button shows day 28 of the same month.
        currentCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mDateFromButton.setText(simpleDateFormat.format(currentCalendar.getTime()));
        currentCalendar.set(Calendar.DAY_OF_MONTH, currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        mDateToButton.setText(simpleDateFormat.format(currentCalendar.getTime()));
        // Until lessons arrive, the spinner holds only the "all lessons" entry.
        updateLessonsList();

    }

    /**
     * Invoking after activity is shown and goes to front.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lessons are fetched only for a logged-in user, because the request needs the login,
        // password, school and child from Globals.
        if (Globals.getInstance().isLoggedIn() && mReloadLessons) {
            requestLessonsList();
        }
    }

    /**
     * Updates spinner lessons list.
     */
    private void updateLessonsList() {
        // One slot more than the number of lessons, for the leading "all lessons" entry. With 3
        // lessons the array has 4 items, and the lesson at list index i goes to index i + 1.
        String[] spinnerArray = new String[mLessonsList.size() + 1];
        spinnerArray[0] = getResources().getString(R.string.all_lessons);
        for (LessonEntity entity : mLessonsList) {
            // indexOf returns the first equal element, so each label's position relies on no two
            // entries being equal.
            spinnerArray[mLessonsList.indexOf(entity) + 1] = entity.getLabel();
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(
                getActivity(),
                R.layout.spinner_item,
                spinnerArray
        );
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLessonsSpinner.setAdapter(spinnerAdapter);
        // Each rebuild resets the choice to "all lessons".
        mLessonsSpinner.setSelection(0);
    }

    /**
     * Request for lesson list.
     */
    private void requestLessonsList() {
        // Emptied first because handlingDone appends to the list instead of replacing it.
        mLessonsList.clear();
        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        // The reply reaches handlingDone or handlingError through the JSONResponseHandler that is
        // bound to this fragment.
        poster.post(getActivity(), "child_lessons", params);

    }

    /**
     * Called when a view has been clicked.
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.date_from_button:
                selectDate(DATE_FROM_REQUEST);
                break;
            case R.id.date_to_button:
                selectDate(DATE_TO_REQUEST);
                break;
            case R.id.filter_button:
                filter();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the calendar date picker.
     * @param requestResult Request code for the result.
     */
    private void selectDate(int requestResult) {
        Intent intent = new Intent(getActivity(), CalendarDatePickerActivity.class);
        // The result returns to onActivityResult with this request code, which decides which
        // button is updated.
        startActivityForResult(intent, requestResult);
    }

    /**
     * Called when user clicks filter button.
     */
    private void filter() {
        Intent intent = new Intent(getActivity(), ControllWorksOverviewActivity.class);
        // The dates are sent as the text the buttons show.
        intent.putExtra(DATE_FROM_FILTER, mDateFromButton.getText().toString());
        intent.putExtra(DATE_TO_FILTER, mDateToButton.getText().toString());
        int pos = mLessonsSpinner.getSelectedItemPosition();
        // Spinner position 0 is "all lessons", so lessons are shifted by one.
        if (pos > 0 && pos <= mLessonsList.size()) {
            intent.putExtra(LESSON_FILTER, mLessonsList.get(pos - 1).getLesson_id());
        }
        startActivity(intent);
    }

    /**
     * Invoking when HTTP block success.
     * @param data Result data.
     */
    @Override
    public void handlingDone(Object data) {
        ChildLessonsParser parser = new ChildLessonsParser();
        Object result = parser.parse(data.toString());
        // A result that is not a List leaves both the list and the spinner unchanged.
        if (result instanceof List) {
            List<LessonEntity> list = (List<LessonEntity>) result;
            for (LessonEntity entity : list) {
                mLessonsList.add(entity);
            }
            updateLessonsList();
        }
    }

    /**
     * Invoking when HTTP block completes with error.
     * @param data Result data.
     */
    @Override
    public void handlingError(String data) {
        // An error is shown only while the fragment is visible and a message is present.
        if (isVisible() && data != null) {
            Notification.show(getActivity(), data);
        }
    }
}
