/*
 * Lets the user pick a work type, a date range and a lesson, then opens SchoolWorkActivity with
 * those choices as intent extras. Lessons come from the server's child_lessons action for the
 * active school and child. The reply is parsed into lessonsList and shown in lessonSpinner behind
 * an extra "all lessons" entry at position 0. The date buttons open CalendarDatePickerActivity,
 * and their yyyy-MM-dd text is what is sent as the date filters. The reloadLessons flag links
 * onActivityResult and onResume, so returning from the date picker does not fetch the lessons
 * again.
 */
package lt.jalvivia.manodienynas.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.SchoolWorkActivity;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.LessonEntity;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.DiaryDialog;
import lt.jalvivia.manodienynas.utils.parser.ChildLessonsParser;

public class SchoolWorksFragment extends DiaryiumActivityFragment
    implements View.OnClickListener, IDiaryActivity {
  /**
   * Intent extra keys that filter() writes for SchoolWorkActivity.
   */
  public static final String LESSON_FILTER = "lesson";
  public static final String TYPE_FILTER = "type";
  public static final String DATE_FROM_FILTER = "dateFrom";
  public static final String DATE_TO_FILTER = "dateTo";
  /**
   * Request codes given to startActivityForResult in selectDate and matched again in
   * onActivityResult.
   */
  public static final int DATE_FROM_REQUEST = 1;
  public static final int DATE_TO_REQUEST = 2;
  /**
   * Work type values sent as TYPE_FILTER; filter() derives them as spinner position plus one.
   */
  public static final int CLASS_WORK = 1;
  public static final int HOME_WORK = 2;
  private final String LOG_TAG = "SCHOOL_WORKS_ACTIVITY";
  private Spinner lessonSpinner, workTypeSpinner;
  private Button dateFromButton, dateToButton, filterButton;
  /**
   * Starts true so the first onResume fetches lessons; onActivityResult sets it to false, and no
   * method here sets it back to true.
   */
  private boolean reloadLessons = true;
  /**
   * Lessons in server order; lessonSpinner position p shows the entry at index p - 1, because
   * position 0 is "all lessons".
   */
  private List<LessonEntity> lessonsList = new ArrayList<>();

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(LOG_TAG, "@@@@@@@@");
    // A cancelled picker leaves both the button text and reloadLessons unchanged.
    if (resultCode == Activity.RESULT_OK) {
      Day day = data.getParcelableExtra("selectedDate");
      switch (requestCode) {
        case DATE_FROM_REQUEST:
          dateFromButton.setText(day.toString());
          // On return, onActivityResult runs before onResume, so clearing the flag here keeps
          // onResume from refetching and resetting the lesson spinner to position 0.
          reloadLessons = false;
          break;
        case DATE_TO_REQUEST:
          dateToButton.setText(day.toString());
          reloadLessons = false;
          break;
      }
    }
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_school_works, container, false);
    lessonSpinner = (Spinner) v.findViewById(R.id.lessons_list);
    workTypeSpinner = (Spinner) v.findViewById(R.id.work_types);
    dateFromButton = (Button) v.findViewById(R.id.date_from);
    dateToButton = (Button) v.findViewById(R.id.date_to);
    filterButton = (Button) v.findViewById(R.id.filter);
    return v;
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setTitle(getString(R.string.title_activity_school_works));
    final ArrayAdapter<String> workTypesAdapter =
        new ArrayAdapter<>(getActivity(), R.layout.spinner_item,
            getResources().getStringArray(R.array.class_n_home_works));
    workTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    workTypeSpinner.setAdapter(workTypesAdapter);
    workTypeSpinner.setSelection(0);
    updateLessonsList();
    dateFromButton.setOnClickListener(this);
    dateToButton.setOnClickListener(this);
    filterButton.setOnClickListener(this);

    // The default range is the whole current month: in a 30-day month the buttons show day 01 and
    // day 30, because getActualMaximum gives that month's last day.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", new Locale("lt"));
    final Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DATE, 1);
    dateFromButton.setText(dateFormat.format(calendar.getTime()));
    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
    dateToButton.setText(dateFormat.format(calendar.getTime()));
  }

  @Override public void onResume() {
    super.onResume();
    // Lessons are only requested for a logged-in user, since the request sends the stored login,
    // password, school and child.
    if (Globals.getInstance().isLoggedIn() && reloadLessons) {
      requestLessonsList();
    }
  }

  private void requestLessonsList() {
    DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
    // The list is emptied before the request so that handlingDone appends to an empty list; the
    // spinner keeps its old entries until the reply arrives.
    lessonsList.clear();
    final RequestParams params = new RequestParams();
    params.put("username", Globals.getInstance().login());
    params.put("password", Globals.getInstance().password());
    params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
    params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
    // The fragment itself is passed in, and it takes the reply through its IDiaryActivity methods
    // handlingDone and handlingError.
    final JSONResponseHandler handler = new JSONResponseHandler(this, true);
    final JSONPoster poster = new JSONPoster(handler);
    poster.post(getActivity(), "child_lessons", params);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.date_from:
        selectDate(DATE_FROM_REQUEST);
        break;
      case R.id.date_to:
        selectDate(DATE_TO_REQUEST);
        break;
      case R.id.filter:
        filter();
        break;
    }
  }

  private void selectDate(int requestCode) {
    final Intent intent = new Intent(getActivity(), CalendarDatePickerActivity.class);
    startActivityForResult(intent, requestCode);
  }

  private void filter() {
    final Intent intent = new Intent(getActivity(), SchoolWorkActivity.class);
    // Position 0 gives 1, matching CLASS_WORK, and position 1 gives 2, matching HOME_WORK.
    intent.putExtra(TYPE_FILTER, workTypeSpinner.getSelectedItemPosition() + 1);
    intent.putExtra(DATE_FROM_FILTER, dateFromButton.getText().toString());
    intent.putExtra(DATE_TO_FILTER, dateToButton.getText().toString());
    // Position 0 ("all lessons") gives -1, so no LESSON_FILTER extra is added and no lesson is
    // filtered out.
    final int lessonIndex = lessonSpinner.getSelectedItemPosition() - 1;
    // The upper bound check covers a spinner that still shows old entries after requestLessonsList
    // has cleared the list.
    if (lessonIndex >= 0 && lessonIndex < lessonsList.size()) {
      intent.putExtra(LESSON_FILTER, lessonsList.get(lessonIndex).getLesson_id());
    }
    startActivity(intent);
  }

  @Override public void handlingDone(Object body) {
    final ChildLessonsParser parser = new ChildLessonsParser();
    final Object parsed = parser.parse(body.toString());
    // A result that is not a List leaves lessonsList as it was and the spinner unchanged.
    if (parsed instanceof List<?>) {
      for (Object lesson : (List<?>) parsed) {
        lessonsList.add((LessonEntity) lesson);
      }
      updateLessonsList();
    }
  }

  @Override public void handlingError(String error) {
    // The dialog is shown only while the fragment is visible; the error is always logged.
    if (isVisible()) DiaryDialog.showErrorDialog(getActivity(), error);
    Log.e(LOG_TAG, error);
  }

  private void updateLessonsList() {
    // Slot 0 is the "all lessons" label, and each lesson label goes at its list index plus one, so
    // three lessons give an array of four.
    final String[] lessons = new String[lessonsList.size() + 1];
    lessons[0] = getResources().getString(R.string.all_lessons);
    for (LessonEntity e : lessonsList) {
      lessons[lessonsList.indexOf(e) + 1] = e.getLabel();
    }
    final ArrayAdapter<String> lessonsAdapter =
        new ArrayAdapter<>(getActivity(), R.layout.spinner_item, lessons);
    lessonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    lessonSpinner.setAdapter(lessonsAdapter);
    // Each rebuild resets the selection to "all lessons".
    lessonSpinner.setSelection(0);
  }

  @Override public void onActiveAccountChange() {
    // A new account or child means another lesson set, so the list is always fetched again,
    // whatever reloadLessons holds.
    requestLessonsList();
  }
}
