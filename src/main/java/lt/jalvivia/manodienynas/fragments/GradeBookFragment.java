/*
 * Loads one child's grades for one selected day and shows them in an expandable list, with a line
 * date picker above whose highlighted days are the dates that have grades. requestGrades posts
 * credentials, school, child and date; the reply passes through ReplyHandler to
 * SRParseInBackground, which checks the envelope and, by the request's action, hands the data to
 * GradesParserTask (filling mGrades, which the adapter shares) or GradbookDatesParserTask (adding
 * highlighted picker days). Dates are fetched after the first grade load, and again when the
 * picker prepends an earlier range. New grades are tracked through the ID_SET and DATE_SET string
 * sets in user-specific SharedPreferences, together with the static mNewGrades counter, as rows
 * are bound and clicked. onActivityCreated must run before any requestGrades call, because it
 * creates mGrades and the adapter that requestGrades clears.
 */
package lt.jalvivia.manodienynas.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import lt.jalvivia.manodienynas.DiaryiumActivity;
import lt.jalvivia.manodienynas.OrderPlusActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.LineDatePicker;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.ChildEntity;
import lt.jalvivia.manodienynas.utils.entities.DatePickerDay;
import lt.jalvivia.manodienynas.utils.entities.SchoolEntity;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONArray;
import org.json.JSONException;

public class GradeBookFragment  extends DiaryiumActivityFragment
        implements LineDatePicker.OnDaySelectListener, IDiaryActivity, DiaryiumActivity.OnSharedPreferencesChangeListener,
                    LineDatePicker.OnPrependListener {

    /**
     * Broadcast action watched by the receiver registered in onAttach; a broadcast reloads the
     * list only when its "grade_date" extra equals mSelectedDate.
     */
    public static final String PUSH_RECEIVED = "lt.jalvivia.manodienynas.newgrade_push";

    /**
     * Preference key of the string set of days that hold unseen grades; the picker marks these
     * days with attention, and a click removes the selected day once mNewGrades reaches zero.
     */
    public static final String DATE_SET = "date_set_grades";
    /**
     * Preference key of the string set of grade ids not yet opened; getGroupView paints a row's
     * subject red when its id is in the set, and a click on that row removes the id.
     */
    public static final String ID_SET = "id_set_grades";

    private static final String LOG_TAG                 = "GRADE_BOOK";
    /**
     * Values compared with GradeType.getType(): 2 paints the grade text red in the group row, 5
     * picks the attendance child layout, and every other value gets the normal detail layout.
     */
    private static final int    GRADE_TYPE_SIMPLE       = 1;
    private static final int    GRADE_TYPE_CONTROL      = 2;
    private static final int    GRADE_TYPE_ATTENDANCE   = 5;

    private LineDatePicker              mDatePicker;
    private ExpandableListView          mGradesListView;
    private GradesListAdapter           mGradesListAdapter;
    /**
     * The same list instance is handed to GradesListAdapter, so any change to it must be followed
     * by notifyDataSetChanged on the adapter.
     */
    private ArrayList<GradeBookItem>    mGrades;

    /**
     * The action of the most recently issued request. Each request's reply handler keeps its own
     * action, so each reply is parsed by the parser of the request it answers.
     */
    private RequestedAction mRequestedAction;
    /**
     * Stays true until GradesParserTask has asked for the highlighted dates after a load;
     * onActiveAccountChange sets it back to true so the next load asks again.
     */
    private boolean         mRequestGradesDates = true;
    /**
     * Day in yyyy-MM-dd form, sent as "date", compared with broadcast extras and removed from
     * DATE_SET when its last new row is opened.
     */
    private String          mSelectedDate;
    private BroadcastReceiver mReceiver;
    private String          mPickerStartDate;

    /**
     * This counter is shared by all instances. getGroupView increments it the first time it binds
     * a collapsed row whose id is in ID_SET. requestGrades resets it to 0, and a click on a new row
     * decrements it.
     */
    private static int mNewGrades = 0;



    public static GradeBookFragment newInstance() {
        return new GradeBookFragment();
    }


    /**
     * The value is stored under the "date" argument and onCreate uses it as the selected day
     * unchanged, so it should follow the yyyy-MM-dd form the server and DATE_SET entries use.
     */
    public static GradeBookFragment newInstance(String date) {
        GradeBookFragment fragment = new GradeBookFragment();
        Bundle args = new Bundle();
        args.putString("date", date);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Empties the list and resets the new-grade counter right away, before any reply, so the
     * screen is blank even when no request goes out because the school or child is missing.
     * getGroupView counts new rows again as the reloaded rows are bound.
     */
    public void requestGrades() {
        mRequestedAction = RequestedAction.REQUEST_GRADES;

        mGrades.clear();
        mNewGrades = 0;
        mGradesListAdapter.notifyDataSetChanged();

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        SchoolEntity sE = Globals.getInstance().getActiveSchool();
        ChildEntity chE = Globals.getInstance().ActiveChild();

        // The request, and the progress dialog its reply dismisses, go out only when both an
        // active school and an active child exist.
        if (sE != null && chE != null) {
            // The dialog is closed by handlingError or by the parser task's onPostExecute,
            // whichever ends this request.
            DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
            params.put("school_id", String.valueOf(sE.getId()));
            params.put("child_id", String.valueOf(chE.getId()));
            params.put("date", mSelectedDate);

            JSONResponseHandler jsonHandler = new JSONResponseHandler(new ReplyHandler(mRequestedAction), false);
            JSONPoster poster = new JSONPoster(jsonHandler);

            // Locale.ENGLISH keeps the formatting of the language into the service URL independent
            // of the device locale.
            poster.post(getActivity(), "get_child_grades", params,
                    String.format(Locale.ENGLISH, Globals.SERVICE_URL_WS_PHONE_LNG, Globals.getInstance().getUserLanguage()));
        }
    }


    /**
     * Proceeds only when a start date is given or the picker already has a range start; a given
     * startDate wins. GradesParserTask passes null so the picker's current start is used, while
     * onPrependListener passes the start of the newly added range.
     */
    public void requestGradebookDates(String startDate) {
        if (startDate != null || (mDatePicker != null && mDatePicker.getRangeStart() != null)) {
            mRequestedAction = RequestedAction.REQUEST_GRADEBOOK_DATES;
            String rangeStart = startDate == null ? mDatePicker.getRangeStart() : startDate;

            RequestParams params = new RequestParams();
            params.put("username", Globals.getInstance().login());
            params.put("password", Globals.getInstance().password());
            params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
            params.put("date_from", rangeStart);

            // When a previous range start is known, it becomes the upper bound, and the field then
            // moves back to the start just asked, so the next prepend asks only up to here.
            if (mPickerStartDate != null) {
                params.put("date_to", mPickerStartDate);
                mPickerStartDate = rangeStart;
            }

            JSONResponseHandler jsonHandler = new JSONResponseHandler(new ReplyHandler(mRequestedAction), false);
            JSONPoster poster = new JSONPoster(jsonHandler);

            poster.post(getActivity(), "get_gradebook_dates_in_range", params,
                    String.format(Locale.ENGLISH, Globals.GRADEBOOK_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
        }
    }

    @Override
    public void onActiveAccountChange() {
        // the new child's marked days replace the previous child's, asked again after its grades
        mDatePicker.clearHighlightedDates();
        mRequestGradesDates = true;
        requestGrades();
    }

    /**
     * Only finds the two views; their listeners and adapter are attached in onActivityCreated,
     * after mGrades exists.
     */
    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grade_book, container, false);

        mDatePicker = (LineDatePicker) v.findViewById(R.id.date_picker);
        mGradesListView = (ExpandableListView) v.findViewById(R.id.grades_list);

        return v;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A "date" argument from newInstance(String) chooses the day; without it the day falls
        // back to today.
        Bundle args = getArguments();
        if (args != null && args.containsKey("date")) {
            mSelectedDate = args.getString("date");
        }

        if (mSelectedDate == null) {
            // Locale.ENGLISH keeps the digits ASCII, so the value matches the server's dates and
            // the stored DATE_SET entries.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date today = new Date();
            mSelectedDate = df.format(today);
        }

        // newEvents minusavimas pries requestu
        SharedPreferences preferences = getActivity().getSharedPreferences(
                UserData.load(getActivity()).getUserSpecificPreferencesName(),
                Context.MODE_PRIVATE);
        // getStringSet only exists from API 11, so older devices cannot track single grade ids;
        // opening the screen instead zeroes the grade count, lowers the total by one (3 becomes 2,
        // while 0 stays 0) and sets force_reload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            int gcnt = preferences.getInt("new_events_total", 0);
            if (gcnt > 0) gcnt--;
            preferences.edit().putInt("title_activity_grades", 0)
                    .putInt("new_events_total", gcnt)
                    .putBoolean("force_reload", true).apply();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The adapter is null until onActivityCreated has run. Refreshing makes getGroupView read
        // ID_SET again, so colours follow preference changes made while the fragment was paused.
        if (mGradesListAdapter != null) {
            mGradesListAdapter.notifyDataSetChanged();
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mDatePicker.setOnDaySelectListener(this);
        mDatePicker.setOnPrependListener(this);
        mDatePicker.setHiglightedOnly(true);

        // The list and adapter are created here, which is why requestGrades may only be called
        // after this method.
        mGrades = new ArrayList<>();
        mGradesListAdapter = new GradesListAdapter(getActivity(), mGrades);
        mGradesListView.setAdapter(mGradesListAdapter);

        mGradesListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Only rows that getGroupView has marked new change anything, and only where
                // string sets are available.
                GradeBookItem item = mGrades.get(groupPosition);

                if (item.isNewItem() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    item.setIsNewItem(false);
                    // Keeps the static counter in step with the rows still marked new; reaching
                    // zero means this day has no unopened grades left.
                    mNewGrades--;
                    SharedPreferences preferences = getActivity().getSharedPreferences(
                            UserData.load(getActivity()).getUserSpecificPreferencesName(),
                            Context.MODE_PRIVATE);
                    Set<String> newGradesSet = preferences.getStringSet(ID_SET, null);
                    Set<String> dateSet = preferences.getStringSet(DATE_SET, null);
                    // The stored grade count is taken out of the total and the new set size is
                    // added back. For example, with a total of 5, a count of 3 and three ids,
                    // removing one id gives 5 - 3 + 2 = 4.
                    int total = preferences.getInt("new_events_total", 0);
                    int cnt = preferences.getInt("title_activity_grades", 0);
                    total -= cnt;
                    // DATE_SET is written in its own apply before the ID_SET write, so
                    // onSharedPreferencesChange, which fires on the later title_activity_grades
                    // key, already reads the reduced date set.
                    if (mNewGrades == 0 && dateSet != null) {
                        dateSet.remove(mSelectedDate);
                        preferences.edit().putStringSet(DATE_SET, dateSet).apply();
                    }
                    if (newGradesSet != null) {
                        newGradesSet.remove(item.getGradeItem().getId());
                        total += newGradesSet.size();
                        preferences.edit().putStringSet(ID_SET, newGradesSet)
                                .putInt("title_activity_grades", newGradesSet.size())
                                .putInt("new_events_total", total)
                                .putBoolean("force_reload", true).apply();
                        // The subject is recoloured here because getGroupView does not recompute
                        // colours for an expanded group, and this row expands once the listener
                        // returns.
                        GroupViewHolder holder = (GroupViewHolder) v.getTag();
                        holder.subject.setTextColor(getActivity().getResources().getColor(R.color.black));
                    }
                }

                // Returning false leaves expanding and collapsing to ExpandableListView.
                return false;
            }
        });

        if (mSelectedDate != null) {
            mDatePicker.setDaySelected(mSelectedDate);
        }

        // Days in DATE_SET are shown with attention on the picker; this needs string sets, so it
        // is skipped on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDatePicker.setDatesWithAttention(getActivity()
                    .getSharedPreferences(UserData.load(getActivity()).getUserSpecificPreferencesName(),
                            Context.MODE_PRIVATE)
                    .getStringSet(DATE_SET, null));
        }

        // First load for the selected day; the highlighted dates follow once this reply is parsed.
        requestGrades();
    }


    /**
     * The selected day is always stored, but grades are asked only for highlighted days. Picking
     * an empty day leaves the previous list on screen while mSelectedDate changes.
     */
    @Override
    public void onDaySelect(DatePickerDay datePickerDay) {
        mSelectedDate = datePickerDay.toString();
        if (datePickerDay.isHighlighted()) {
            requestGrades();
        }
    }


    /**
     * requestGrades and requestGradebookDates give a ReplyHandler, not the fragment, to their
     * JSONResponseHandler; this path parses with whatever action was set last.
     */
    @Override
    public void handlingDone(Object o) {
        new SRParseInBackground(mRequestedAction).execute(o.toString());
    }


    /**
     * Closes the dialog in every case, but shows the message only while the fragment is visible.
     */
    @Override
    public void handlingError(String error) {
        DiaryProgressDialog.dismiss();
        if (isVisible()) Notification.show(getActivity(), error);
    }


    /**
     * Hands a reply on with the action of the request it answers.
     */
    private class ReplyHandler implements IDiaryActivity {
        private final RequestedAction mAction;

        ReplyHandler(RequestedAction action) {
            mAction = action;
        }

        @Override
        public void handlingDone(Object o) {
            new SRParseInBackground(mAction).execute(o.toString());
        }

        @Override
        public void handlingError(String error) {
            GradeBookFragment.this.handlingError(error);
        }
    }


    /**
     * First parsing stage: it reads the reply envelope off the main thread. A null result gives
     * the generic error text, a status other than 200 gives the server's message, and a 200 passes
     * the data string to the second-stage task that the action selects.
     */
    private class SRParseInBackground extends AsyncTask<String, Void, SimpleResponse> {
        private final RequestedAction mAction;

        SRParseInBackground(RequestedAction action) {
            mAction = action;
        }

        @Override
        protected SimpleResponse doInBackground(String... strings) {
            return strings.length == 0 ? null : SimpleResponseJSONParser.parse(strings[0]);
        }


        @Override
        protected void onPostExecute(SimpleResponse simpleResponse) {
            super.onPostExecute(simpleResponse);

            if (simpleResponse == null) {
                GradeBookFragment.this.handlingError(
                        getResources().getString(R.string.error));
            } else if (simpleResponse.getStatus() != 200) {
                GradeBookFragment.this.handlingError(simpleResponse.getMessage());
            } else {
                switch (mAction) {
                    case REQUEST_GRADEBOOK_DATES:
                        new GradbookDatesParserTask().execute(new String[]{simpleResponse.getData()});
                        break;

                    case REQUEST_GRADES:
                        new GradesParserTask().execute(new String[]{simpleResponse.getData()});
                        break;
                }
            }
        }
    }


    /**
     * Turns the data string, a JSON array of date strings, into a list. On a JSONException the
     * dates read before the failure are still returned, and the list may be empty.
     */
    private class GradbookDatesParserTask extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... params) {

            if (params.length == 0) {
                return null;
            }

            final ArrayList<String> dates = new ArrayList<>();

            JSONArray array;

            try {
                array = new JSONArray(params[0]);
                for (int i = 0; i < array.length(); i++) {
                    dates.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return dates;
        }


        @Override
        protected void onPostExecute(final ArrayList<String> dates) {
            super.onPostExecute(dates);

            // An empty list or a detached fragment leaves the picker unchanged.
            if (dates != null && dates.size() != 0 && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDatePicker.addHighlightedDates(dates);
                    }
                });
            }

            // Runs on every outcome, so a dialog left open by requestGrades is closed here too.
            DiaryProgressDialog.dismiss();
        }
    }


    /**
     * Second stage for grade replies: the data is parsed with GradeBookParser in the background,
     * and the rows are appended on the main thread.
     */
    private class GradesParserTask extends AsyncTask<String, Void, ArrayList<GradeBookItem>> {
        @Override
        protected ArrayList<GradeBookItem> doInBackground(String... strings) {
            return strings.length == 0 ? null : GradeBookParser.parse(strings[0]);
        }


        @Override
        protected void onPostExecute(final ArrayList<GradeBookItem> gradeBookItems) {
            super.onPostExecute(gradeBookItems);

            // Rows are added only while the fragment is visible; otherwise the parsed rows are
            // dropped and the list stays as requestGrades left it, empty.
            if (gradeBookItems != null && gradeBookItems.size() != 0) {
                if (isVisible()) {
                    mGrades.addAll(gradeBookItems);
                    mGradesListAdapter.notifyDataSetChanged();
                }
            }

            // Highlighted dates are requested only once, after the first grades load (again after
            // an account change), and only while the fragment is visible.
            if (isVisible() && mRequestGradesDates) {
                requestGradebookDates(null);
                mRequestGradesDates = false;
            }

            // Closes the progress dialog on every outcome, including empty or dropped results.
            DiaryProgressDialog.dismiss();
        }
    }


    /**
     * Registers the push receiver on the hosting activity and subscribes to its preference
     * changes; onDetach undoes both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            registerBroadcastReceiver(activity);
            if (activity instanceof DiaryiumActivity) {
                ((DiaryiumActivity) activity).setOnSharedPreferencesChangeListener(this);
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only logged.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, "receiver is not registered");
        }

        getDiaryiumActivity().setOnSharedPreferencesChangeListener(null);
    }


    private void registerBroadcastReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(PUSH_RECEIVED);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other broadcasts, and grades dated on a day other than the shown one, do not
                // trigger a reload.
                if (intent.getAction().equals(PUSH_RECEIVED)) {
                    String date = intent.getStringExtra("grade_date");
                    if (date != null && date.equals(mSelectedDate)) {
                        GradeBookFragment.this.requestGrades();
                    }
                }
            }
        };

        activity.registerReceiver(mReceiver, filter);
    }


    /**
     * Reacts only to the grade count key, which the click listener writes after updating DATE_SET,
     * and then refreshes the attention days from that set.
     */
    @Override
    public void onSharedPreferencesChange(SharedPreferences preferences, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && key.equals("title_activity_grades") && mDatePicker != null) {
            mDatePicker.setDatesWithAttention(
                    preferences.getStringSet(DATE_SET, null));
        }
    }


    /**
     * Called when the picker adds an earlier range; asks for the highlighted dates from that
     * range's start.
     */
    @Override
    public void onPrependListener(String startDate) {
        requestGradebookDates(startDate);
    }

    // --------------===== INTERNALS ==========--------------------------------------

    public static class GradeType {
        private int     mType;
        private String  mLabel;

        public GradeType(int mType, String mLabel) {
            this.mType = mType;
            this.mLabel = mLabel;
        }

        public int getType() {
            return mType;
        }
        public void setType(int type) {
            mType = type;
        }
        public String getLabel() {
            return mLabel;
        }
        public void setLabel(String label) {
            mLabel = label;
        }
    }

    /**
     * Class comparison figures for one grade; the deserializer builds one only when all four
     * values parse, otherwise the row has none.
     */
    public static class RatioItem {
        private double mGroupAverage;
        private int    mStudentsCount;
        private double mStudentsAvarage;
        private String mRatio;

        public RatioItem() {}

        public RatioItem(double mGroupAverage, int mStudentsCount, double mStudentsAvarage, String mRatio) {
            this.mGroupAverage = mGroupAverage;
            this.mStudentsCount = mStudentsCount;
            this.mStudentsAvarage = mStudentsAvarage;
            this.mRatio = mRatio;
        }

        public double getGroupAverage() {
            return mGroupAverage;
        }
        public void setGroupAverage(double groupAverage) {
            mGroupAverage = groupAverage;
        }
        public int getStudentsCount() {
            return mStudentsCount;
        }
        public void setStudentsCount(int studentsCount) {
            mStudentsCount = studentsCount;
        }
        public double getStudentsAvarage() {
            return mStudentsAvarage;
        }
        public void setStudentsAvarage(double studentsAvarage) {
            mStudentsAvarage = studentsAvarage;
        }
        public String getRatio() {
            return mRatio;
        }
        public void setRatio(String ratio) {
            mRatio = ratio;
        }
    }

    /**
     * One grade's values; the id is the key matched against ID_SET, and the theme stays null when
     * the reply has none.
     */
    public static class GradeItem {
        private String      mGrade;
        private String      mTeacher;
        private GradeType   mGradeType;
        private String      mTheme;
        private String      mId;

        public GradeItem() {}

        public GradeItem(String mGrade, String mTeacher, GradeType mGradeType, String mTheme, String id) {
            this.mGrade = mGrade;
            this.mTeacher = mTeacher;
            this.mGradeType = mGradeType;
            this.mTheme = mTheme;
            this.mId = id;
        }

        public String getGrade() {
            return mGrade;
        }

        public void setGrade(String grade) {
            mGrade = grade;
        }

        public String getTeacher() {
            return mTeacher;
        }

        public void setTeacher(String teacher) {
            mTeacher = teacher;
        }

        public GradeType getGradeType() {
            return mGradeType;
        }

        public void setGradeType(GradeType gradeType) {
            mGradeType = gradeType;
        }

        public String getTheme() {
            return mTheme;
        }

        public void setTheme(String theme) {
            mTheme = theme;
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }
    }

    /**
     * One list row: a subject with its grade and optional ratio. Both constructors start with the
     * new flag false; getGroupView sets it and a click clears it.
     */
    public static class GradeBookItem {
        private boolean     mIsNewItem;
        private String      mSubject;
        private GradeItem   mGradeItem;
        private RatioItem   mRatioItem;

        public GradeBookItem() {
            mIsNewItem = false;
        }

        public GradeBookItem(String mSubject, GradeItem mGradeItem, RatioItem mRatioItem) {
            this.mIsNewItem = false;
            this.mSubject = mSubject;
            this.mGradeItem = mGradeItem;
            this.mRatioItem = mRatioItem;
        }

        public void setSubject(String mSubject) {
            this.mSubject = mSubject;
        }

        public void setGradeItem(GradeItem mGradeItem) {
            this.mGradeItem = mGradeItem;
        }

        public void setRatioItem(RatioItem mRatioItem) {
            this.mRatioItem = mRatioItem;
        }

        public boolean isNewItem() {
            return mIsNewItem;
        }

        public void setIsNewItem(boolean isNewItem) {
            this.mIsNewItem = isNewItem;
        }

        public String getSubject() {
            return mSubject;
        }

        public GradeItem getGradeItem() {
            return mGradeItem;
        }

        public RatioItem getRatioItem() {
            return mRatioItem;
        }
    }

    public static class GradeBookParser {
        private GradeBookParser() {
        }

        /**
         * Null input gives null. Registering the deserializer for raw ArrayList makes fromJson
         * with ArrayList.class go through it. Only JsonSyntaxException is caught and turned into
         * null; other exceptions from the deserializer reach the caller.
         */
        public static ArrayList<GradeBookItem> parse(String data) {
            ArrayList<GradeBookItem> items;
            if (data == null) {
                items = null;
            } else {

                Gson gson;

                try {
                    InputStreamReader inputReader = new InputStreamReader(new ByteArrayInputStream(data.getBytes(Charset.forName("UTF-8"))));
                    JsonReader reader = new JsonReader(inputReader);

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(ArrayList.class,
                            new Deserializer());

                    gson = gsonBuilder.create();
                    items = gson.fromJson(reader, ArrayList.class);

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    items = null;
                }
            }

            return items;
        }

        /**
         * Expects an array of objects, each with "subject" and a "grade" object holding "grade",
         * "teacher", "id", a "grade_type" object with "type" and "label", an optional "theme", and
         * an optional "ratio" object. Keys read without a has() check are required: JsonObject.get
         * returns null for a missing one, and the next call throws.
         */
        private static class Deserializer implements JsonDeserializer<ArrayList<GradeBookItem>> {
            private static final String SUBJECT = "subject";
            private static final String GRADE   = "grade";
            private static final String TEACHER = "teacher";
            private static final String GRADE_TYPE = "grade_type";
            private static final String GRADE_TYPE_TYPE = "type";
            private static final String GRADE_TYPE_LABEl = "label";
            private static final String THEME   = "theme";
            private static final String ID      = "id";
            private static final String RATIO   = "ratio";
            private static final String GROUP_AVERAGE = "group_average";
            private static final String STUDENTS_COUNT = "students_count";
            private static final String STUDENTS_AVERAGE = "students_average";

            @Override
            public ArrayList<GradeBookItem> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                ArrayList<GradeBookItem> items = new ArrayList<>();
                JsonArray data = json.getAsJsonArray();

                for (int i=0; i<data.size(); i++) {
                    JsonObject giObject = data.get(i).getAsJsonObject();
                    JsonObject gObject  = giObject.get(GRADE).getAsJsonObject();
                    JsonObject gtObject = gObject.get(GRADE_TYPE).getAsJsonObject();
                    GradeType gradeType = new GradeType (gtObject.get(GRADE_TYPE_TYPE).getAsInt(),
                            gtObject.get(GRADE_TYPE_LABEl).getAsString());
                    GradeItem gi = new GradeItem();
                    gi.setGrade(gObject.get(GRADE).getAsString());
                    gi.setTeacher(gObject.get(TEACHER).getAsString());
                    gi.setGradeType(gradeType);
                    gi.setId(gObject.get(ID).getAsString());

                    if (gObject.has(THEME)) {
                        gi.setTheme(gObject.get(THEME).getAsString());
                    }

                    RatioItem ri = null;
                    if (giObject.has(RATIO)) {
                        JsonObject rObject = giObject.get(RATIO).getAsJsonObject();
                        // A bad ratio value leaves ri null, so the row is shown without ratio
                        // figures. NumberFormatException is an IllegalArgumentException, so
                        // non-numeric strings are caught here as well.
                        try {
                            ri = new RatioItem(rObject.get(GROUP_AVERAGE).getAsDouble(),
                                    rObject.get(STUDENTS_COUNT).getAsInt(),
                                    rObject.get(STUDENTS_AVERAGE).getAsDouble(),
                                    rObject.get(RATIO).getAsString());
                        } catch (ClassCastException e) {
                            Log.e(LOG_TAG, e.getMessage());
                        } catch (IllegalArgumentException e) {
                            Log.e(LOG_TAG, e.getMessage());
                        }
                    }

                    // Rows keep the array's order, one GradeBookItem per array element.
                    items.add(new GradeBookItem(giObject.get(SUBJECT).getAsString(), gi, ri));
                }

                return items;
            }
        }

    }

    private static class ItemViewHolder {
        TextView studentsRatio;
        TextView studentsAverage;
        TextView numberOfStudents;
        TextView groupAverage;
        TextView gradeType;
        TextView theme;
        TextView teacher;
        LinearLayout ratioZone;
        Button getRatio;
    }

    private static class AttendanceViewHolder {
        TextView teacher;
        TextView record;
    }


    /**
     * Also read through the row's tag by the group click listener to recolour the subject.
     */
    private static class GroupViewHolder {
        TextView subject;
        TextView grade;
        LinearLayout groupView;
    }

    /**
     * Each group is one grade, and its single child is the same item shown in detail. Ids are
     * positions and are not stable, so any change to the shared list needs notifyDataSetChanged.
     */
    public static class GradesListAdapter extends BaseExpandableListAdapter {
        private Context                     mContext;
        private ArrayList<GradeBookItem>    mItems;

        public GradesListAdapter(Context context, ArrayList<GradeBookItem> grades) {
            this.mItems = grades;
            this.mContext = context;
        }

        @Override
        public int getGroupCount() {
            return mItems.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mItems.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The child is the group's own item, since the detail view only expands that grade.
            return mItems.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.grades_list_group_item, parent, false);
                holder = new GroupViewHolder();
                holder.subject = (TextView) convertView.findViewById(R.id.subject_label);
                holder.grade = (TextView) convertView.findViewById(R.id.grade);
                holder.groupView = (LinearLayout) convertView.findViewById(R.id.group_view);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            GradeBookItem item = mItems.get(groupPosition);

            holder.subject.setText(item.getSubject());
            holder.grade.setText(item.getGradeItem().getGrade());
            // Grades of type 2 are drawn in red; every other grade is drawn in black, so a
            // recycled row does not keep the previous colour.
            if (item.getGradeItem().getGradeType().getType() == GRADE_TYPE_CONTROL) {
                holder.grade.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                holder.grade.setTextColor(mContext.getResources().getColor(R.color.black));
            }

            // New-grade colouring is recomputed only while the group is collapsed. An expanded row
            // keeps the subject colour it already had. The first matching bind of an item marks it
            // new and raises mNewGrades.
            if (!isExpanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Set<String> idSet = mContext.getSharedPreferences(
                        UserData.load(mContext).getUserSpecificPreferencesName(),
                        Context.MODE_PRIVATE).getStringSet(ID_SET, null);

                if (idSet != null && idSet.contains(item.getGradeItem().getId())) {
                    holder.subject.setTextColor(ContextCompat.getColor(mContext, R.color.red));
                    // The counter rises only on an item's first matching bind, so repeated binds
                    // while scrolling count each item once. For example, three rows whose ids are
                    // in ID_SET make mNewGrades 3 once each has been bound; rows never bound are
                    // not counted.
                    if (!item.isNewItem()) mNewGrades++;
                    item.setIsNewItem(true);
                } else {
                    holder.subject.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                }
            }

            return convertView;
        }

        /**
         * The item's grade type picks the layout: type 5 gets the attendance view and any other
         * type the detail view.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GradeBookItem item = mItems.get(groupPosition);

            View view;

            switch(item.getGradeItem().getGradeType().getType()) {
                case GRADE_TYPE_ATTENDANCE:
                    view = makeAttendanceView(item, isLastChild, convertView, parent);
                    break;

                default:
                    view = makeItemView(item, isLastChild, convertView, parent);
            }

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        private View makeItemView(GradeBookItem item, boolean isLastChild, View convertView, ViewGroup parent) {
            ItemViewHolder holder;

            // The tag check stops a recycled attendance view from being reused as a detail view,
            // since both child layouts share one recycling pool.
            if (convertView == null || !(convertView.getTag() instanceof ItemViewHolder)) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.grades_list_item, parent, false);
                holder = new ItemViewHolder();

                holder.teacher = (TextView) convertView.findViewById(R.id.teacher_value);
                holder.gradeType = (TextView) convertView.findViewById(R.id.grade_type_value);
                holder.theme = (TextView) convertView.findViewById(R.id.theme_value);
                holder.ratioZone = (LinearLayout) convertView.findViewById(R.id.ratio_zone);
                holder.groupAverage = (TextView) convertView.findViewById(R.id.group_average_value);
                holder.numberOfStudents = (TextView) convertView.findViewById(R.id.students_count_value);
                holder.studentsAverage = (TextView) convertView.findViewById(R.id.students_average_value);
                holder.studentsRatio = (TextView) convertView.findViewById(R.id.students_ratio_value);
                holder.getRatio = (Button) convertView.findViewById(R.id.get_ratio);
                // The listener is set once, when the view is inflated; it opens OrderPlusActivity
                // from the adapter's context.
                holder.getRatio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.startActivity(new Intent(mContext, OrderPlusActivity.class));
                    }
                });

                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            holder.teacher.setText(item.getGradeItem().getTeacher());
            holder.gradeType.setText(item.getGradeItem().getGradeType().getLabel());
            holder.theme.setText(item.getGradeItem().getTheme());

            // With ratio data the four figures are shown and the button is hidden; without it the
            // whole ratio zone is hidden.
            if (item.getRatioItem() != null) {
                holder.groupAverage.setText(String.valueOf(item.getRatioItem().getGroupAverage()));
                holder.numberOfStudents.setText(String.valueOf(item.getRatioItem().getStudentsCount()));
                holder.studentsAverage.setText(String.valueOf(item.getRatioItem().getStudentsAvarage()));
                holder.studentsRatio.setText(String.valueOf(item.getRatioItem().getRatio()));
                holder.getRatio.setVisibility(View.GONE);
                holder.ratioZone.setVisibility(View.VISIBLE);
            } else {
                holder.ratioZone.setVisibility(View.GONE);
            }

            return convertView;
        }

        private View makeAttendanceView(GradeBookItem item, boolean isLastChild, View convertView, ViewGroup parent) {
            AttendanceViewHolder holder;

            // Inflates a new view when the recycled one is missing or is a detail view, as in
            // makeItemView.
            if (convertView == null || !(convertView.getTag() instanceof AttendanceViewHolder)) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.gradebook_item_attendance, parent, false);
                holder = new AttendanceViewHolder();
                holder.teacher = (TextView) convertView.findViewById(R.id.teacher_value);
                holder.record = (TextView) convertView.findViewById(R.id.record_value);
                convertView.setTag(holder);
            } else {
                holder = (AttendanceViewHolder) convertView.getTag();
            }
            holder.teacher.setText(item.getGradeItem().getTeacher());
            holder.record.setText(item.getGradeItem().getGradeType().getLabel());

            return convertView;
        }
    }

    /**
     * Tags each request, so its reply picks the parser stage in SRParseInBackground.
     */
    private static enum RequestedAction {
        REQUEST_GRADES,
        REQUEST_GRADEBOOK_DATES
    }

}
