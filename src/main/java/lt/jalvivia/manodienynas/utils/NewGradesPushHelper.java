/*
 * Turns a push response listing new grades into notification content, stored counters and a
 * broadcast. processResponse parses the JSON array through ResponseParser and NewGradeParser into
 * NewGrade objects. It then updates the grade and total counters in the user's preferences and
 * sets force_reload so that MainMenuBuilder.build refills the menu. It also fills the inherited
 * Notification with a big text and an Intent that opens DiaryiumActivity on the grades section.
 * makeBroadcast announces the event with the first grade's date and reads mGrades, so
 * processResponse must run first.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import lt.jalvivia.manodienynas.DiaryiumActivity;
import lt.jalvivia.manodienynas.utils.entities.UserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGradesPushHelper extends NewPushHelper {

    private final String LOG_TAG = "NEW_GRADES_PH";

    /**
     * Set by processResponse and read by makeBroadcast. It is null when the response was null or
     * not a valid JSON array.
     */
    private ArrayList<NewGrade> mGrades;

    public NewGradesPushHelper(Context context) {
        super(context);
    }

    @Override
    public Notification getNotification() {
        return mNotification;
    }

    @Override
    public void processResponse(String response) {
        mGrades = ResponseParser.parse(response);

        // A null parse result leaves preferences and the notification unchanged.
        if (mGrades != null) {
            SharedPreferences preferences        = mContext.getSharedPreferences(UserData.load(mContext).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
            int               newGrades          = preferences.getInt(MainMenuBuilder.ACTIVITY_GRADES, 0);
            int               total              = preferences.getInt(MainMenuBuilder.NEW_EVENTS_TOTAL, 0);
            // Replaces this helper's share of the total instead of adding to it. For example, a
            // stored total of 5 with 2 stored grades and 3 grades in the response gives a total of
            // 6 and 3 grades.
            total = total - newGrades + mGrades.size();
            newGrades = mGrades.size();
            ArrayList<String> sets               = new ArrayList<>();
            ArrayList<String> dateSets           = new ArrayList<>();
            StringBuilder     sb                 = new StringBuilder();

            // The id and date sets take every grade. The notification text takes only grades
            // updated today.
            for (int i = 0; i < mGrades.size(); i++) {
                NewGrade grade = mGrades.get(i);
                // optInt yields 0 when the id is missing, so 0 is treated as "no id" and left out
                // of the set.
                if (grade.getId() != 0) {
                    sets.add(String.valueOf(grade.getId()));
                }
                if (grade.getDate() != null) {
                    dateSets.add(grade.getDate());
                }

                // actualy for grades we dont need show updated from yesterday or older
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                try {
                    Date d = dateFormat.parse(grade.getUpdated());
                    if (!DateUtils.isToday(d.getTime())) {
                        continue;
                    }
                } catch (ParseException e) {}

                // Each listed grade becomes one line such as "Math - 2024-01-05", with lines
                // separated by newlines.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                if (grade.getSubject() != null) {
                    sb.append(grade.getSubject());
                    sb.append(" - ");
                }
                if (grade.getDate() != null) {
                    sb.append(grade.getDate());
                }
            }
            // The big text is null instead of empty when no grade from today was listed.
            mNotification.setBigText(sb.length() > 0 ? sb.toString() : null);

            // putStringSet exists only from API level 11, so older devices skip storing the sets.
            // HashSet also removes duplicate ids and dates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                preferences.edit()
                        .putStringSet("id_set_grades", new HashSet<>(sets))
                        .putStringSet("date_set_grades", new HashSet<>(dateSets))
                        .apply();
            }

            // force_reload makes the next MainMenuBuilder.build clear and refill the menu.
            preferences
                    .edit()
                    .putInt(MainMenuBuilder.ACTIVITY_GRADES, newGrades)
                    .putInt(MainMenuBuilder.NEW_EVENTS_TOTAL, total)
                    .putBoolean("force_reload", true)
                    .apply();


            Intent intent = new Intent(mContext, DiaryiumActivity.class);
            intent.putExtra("from_push", true);
            intent.putExtra("fragment_to_show", MainMenuBuilder.ACTIVITY_GRADES);
            // Only the first grade's date is passed on, and only when the list is non-empty.
            if (mGrades.size() > 0 && mGrades.get(0).getDate() != null) {
                intent.putExtra("grade_date", mGrades.get(0).getDate());
            }

            mNotification.setIntent(intent);
        }
    }

    @Override
    public void makeBroadcast() {
        // Sends the grade event with the first grade's date when one exists. mGrades must already
        // be set by processResponse.
        Intent intent2send = new Intent();
        intent2send.setAction("lt.jalvivia.manodienynas.newgrade_push");
        if (mGrades.size() > 0 && mGrades.get(0).getDate() != null) {
            intent2send.putExtra("grade_date", mGrades.get(0).getDate());
        }
        mContext.sendBroadcast(intent2send);
    }

    public static class ResponseParser {

        private ResponseParser() {}

        /**
         * Returns null for null input or for text that is not a JSON array. Otherwise it returns
         * the grades in array order, which may be an empty list.
         */
        public static ArrayList<NewGrade> parse(String json) {
            ArrayList<NewGrade> result;
            if (json == null) {
                result = null;
            } else {
                try {
                    result = new ArrayList<>();
                    JSONArray grades = new JSONArray(json);
                    if (grades != null) {
                        for (int i = 0; i < grades.length(); i++) {
                            // getJSONObject throws when an element is not an object. That lands in
                            // the catch below, so the whole result becomes null rather than
                            // skipping the element.
                            NewGrade grade =  NewGradeParser.parse(grades.getJSONObject(i));
                            if (grade != null) {
                                result.add(grade);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = null;
                }
            }
            return result;
        }
    }

    public static class NewGradeParser {

        public static final String DATE = "date";
        public static final String TEACHER = "teacher";
        public static final String SUBJECT = "subject";
        public static final String ID = "id";
        public static final String UPDATED = "updated";

        private NewGradeParser() {}

        /**
         * Missing string keys become empty strings through optString, and a missing id becomes 0.
         */
        public static NewGrade parse(JSONObject object) {
            NewGrade result;
            if (object == null) {
                result = null;
            } else {
                result = new NewGrade();
                result.setDate(object.optString(DATE));
                result.setTeacher(object.optString(TEACHER));
                result.setSubject(object.optString(SUBJECT));
                result.setId(object.optInt(ID, 0));
                result.setUpdated(object.optString(UPDATED));
            }
            return result;
        }
    }

    /**
     * Plain holder for one parsed grade. "updated" keeps the raw string that processResponse
     * parses as yyyy-MM-dd.
     */
    public static class NewGrade {
        private String mSubject;
        private String mTeacher;
        private String mDate;
        private int mId;
        private String mUpdated;

        public NewGrade() {}

        public String getSubject() {
            return mSubject;
        }

        public void setSubject(String subject) {
            mSubject = subject;
        }

        public String getTeacher() {
            return mTeacher;
        }

        public void setTeacher(String teacher) {
            mTeacher = teacher;
        }

        public String getDate() {
            return mDate;
        }

        public void setDate(String date) {
            mDate = date;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public String getUpdated() {
            return mUpdated;
        }

        public void setUpdated(String mUpdated) {
            this.mUpdated = mUpdated;
        }
    }
}
