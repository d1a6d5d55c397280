/*
 * Lets a teacher take attendance for a group by scanning children's NFC cards. After the user-type
 * and NFC checks in onCreate, the groups are fetched into the spinner. Picking a group loads its
 * child list, which is cached per group id in mGroups. Each tag scanned while a group is selected
 * becomes a card number and is posted as a check-in, and the reply updates the matching child's
 * times. The send button posts the global ids of children with no check-in time. Each request goes
 * through a RequestHandler that restores the request's action and group before handlingDone parses
 * the reply and hands its data to an AsyncTask parser, whose onPostExecute updates the lists on
 * the UI thread.
 */
package lt.jalvivia.manodienynas;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IDiaryActivity so it can be the final target of handlingDone and handlingError,
 * although each reply first passes through a RequestHandler.
 */
public class CheckInActivity extends MyAppCompatActivity implements IDiaryActivity {

    private final String LOG_TAG = "CHECK_IN";

    /**
     * The four server calls; handlingDone switches on this value to choose the parser for a
     * successful reply.
     */
    private enum RequestedAction {GET_GROUPS, GET_GROUP_LIST, CHECKIN, SEND_APSENT}

    private GroupsAdapter mSpinnerAdapter;
    private ChildrenAdapter mChildrenAdapter;
    /**
     * Spinner position last selected: -1 before the first callback, 0 for the hint row, and p > 0
     * for mGroupsData entry p - 1. Every lookup of the selected group goes through this offset.
     */
    private int mSpinnerSelected = -1;

    /**
     * Intent that the NFC foreground dispatch fires when a tag is read; it is built once in
     * onCreate and reused on every onResume.
     */
    private PendingIntent mPendingIntent;
    /**
     * The device NFC adapter; it stays null below GINGERBREAD_MR1 or without NFC hardware, and in
     * both cases onCreate finishes the activity.
     */
    private NfcAdapter mAdapter;
    /**
     * The action of the response being handled, and for a child list its group: each request's
     * RequestHandler sets both just before handlingDone, so overlapping requests each reach their
     * own parser.
     */
    private RequestedAction mRequestedAction;
    private long mRequestedGroupId;
    /**
     * Child lists already fetched, keyed by group id; selecting a group again reuses its entry
     * instead of sending a new request. The Child objects are shared with mChildren, so check-in
     * updates also reach the cached list.
     */
    private HashMap<Long, ArrayList<Child>> mGroups;
    private Spinner mGroupsSpinner;
    private ListView mChildrenList;
    /**
     * Children of the selected group and the backing list of mChildrenAdapter; it is cleared and
     * refilled in place so the adapter keeps the same reference.
     */
    private ArrayList<Child> mChildren;
    /**
     * Groups in server order, backing mSpinnerAdapter; index i appears at spinner position i + 1.
     */
    private ArrayList<Group> mGroupsData;
    private Button mSendAbsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);

        // Only teachers may use this screen; any other user type sees a notice and the activity
        // closes before any view or NFC setup.
        if (!Globals.getInstance().getUserType().equals(UserType.TEACHER)) {
            Notification.show(this, getString(R.string.teachers_only));
            finish();
        } else {
            // getDefaultAdapter(Context) needs API 10, so on older versions mAdapter stays null
            // and the next check ends the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mAdapter = NfcAdapter.getDefaultAdapter(this);
            }
            if (mAdapter == null) {
                Notification.show(this, getString(R.string.nfc_not_supported));
                finish();
            } else if (mAdapter.isEnabled() == false) {
                Notification.show(this, getString(R.string.nfc_not_enabled));
                finish();
            } else {
                // FLAG_ACTIVITY_SINGLE_TOP makes tag intents reach this running instance through
                // onNewIntent instead of starting a new copy; the request code and flags are 0.
                mPendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, getClass())
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        0
                );

                mGroupsSpinner = (Spinner) findViewById(R.id.groups);
                mGroupsData =  new ArrayList<>();
                mSpinnerAdapter = new GroupsAdapter(this, R.layout.spinner_teacher_group_item, mGroupsData);
                mGroupsSpinner.setAdapter(mSpinnerAdapter);
                mGroupsSpinner.setOnItemSelectedListener(new OnGroupItemSelectedListener());

                mChildrenList = (ListView) findViewById(R.id.children_list);
                mChildren = new ArrayList<>();
                mChildrenAdapter = new ChildrenAdapter(this, R.layout.nf_group_child_list_item, mChildren);
                mChildrenList.setAdapter(mChildrenAdapter);
                // The header row sits above the children in the ListView and is not an entry of
                // mChildren.
                mChildrenList.addHeaderView(getLayoutInflater().inflate(R.layout.list_children_checkin_header, null));

                mGroups = new HashMap<>();

                mSendAbsent = (Button) findViewById(R.id.send_absent_btn);
                mSendAbsent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // No group selected (hint item), nothing to send
                        if (mSpinnerSelected <= 0) {
                            return;
                        }
                        // Collects the global ids of the shown children that have no check-in
                        // time. Example: with three children and one never scanned, the array
                        // holds one id.
                        ArrayList<String> globalIds = new ArrayList<>();
                        for (Child c : mChildren) {
                            if (c.isApsent()) {
                                globalIds.add(String.valueOf(c.getGlid()));
                            }
                        }
                        // When nobody is absent, a notice is shown and the request below still
                        // goes out with an empty array.
                        if (globalIds.size() == 0) {
                            Notification.show(getBaseContext(), getString(R.string.all_present_notification));
                        }
                        // The hint row shifts positions by one, so the selected group is
                        // mGroupsData entry mSpinnerSelected - 1.
                        sendAbsents(Globals.getInstance().getActiveSchool().getId(), mGroupsData.get(mSpinnerSelected - 1).getId(), globalIds.toArray(new String[globalIds.size()]));
                    }
                });
                // Groups are requested only after all views and adapters exist, because the reply
                // fills mGroupsData and notifies mSpinnerAdapter.
                requestGroups();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With SINGLE_TOP dispatch, each scanned tag arrives here while the activity is on top.
        resolveIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // With null filters and tech lists, foreground dispatch delivers every tag to this
            // activity as ACTION_TAG_DISCOVERED while it is resumed. Calling finish in onCreate
            // keeps onResume from running on those paths, so mAdapter is set whenever this runs.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Android requires foreground dispatch to be turned off before the activity leaves the
            // foreground, so this mirrors onResume.
            mAdapter.disableForegroundDispatch(this);
        }
    }

    @SuppressLint("NewApi")
    private void resolveIntent(Intent intent) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                String act = intent.getAction();
                // Only ACTION_TAG_DISCOVERED is handled, which matches what the null-filter
                // dispatch in onResume delivers.
                if (act.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (tag == null) {
                        Notification.show(this, getString(R.string.can_not_read_tag));
                    } else {
                        // A tag read while the hint row is selected is dropped, since no group is
                        // known to check in to.
                        if (mSpinnerSelected > 0) {
                            // The tag's id bytes become the decimal card number sent as cardno.
                            checkinRequest(mGroupsData.get(mSpinnerSelected - 1).getId(), getDec(tag.getId()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the bytes as an unsigned little-endian number: byte i is masked to 0..255 and weighted
     * by 256 to the power i. Example: {0x04, 0x01} gives 4 + 1 * 256 = 260, and an empty array
     * gives 0.
     */
    private long getDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    /**
     * Shows the progress dialog and posts get_teacher_groups; the reply passes through a
     * RequestHandler with group 0 and ends in GroupListParser, which appends to the spinner.
     */
    private void requestGroups() {
        DiaryProgressDialog.show(this.getString(R.string.progressText), this);

        // Request groups available for current teacher
        mRequestedAction = RequestedAction.GET_GROUPS;
        // All four calls use the same service URL filled with the user's language. Locale.ENGLISH
        // keeps the formatting independent of the device locale, and the calls differ only in the
        // method name and parameters passed to post.
        String url = String.format(
                Locale.ENGLISH,
                Globals.NF_GROUP_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()
        );
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("teacher_id", String.valueOf(Globals.getInstance().UserID()));
        // The handler carries its own action, so the reply is dispatched by it even if another
        // request changed mRequestedAction in the meantime.
        JSONResponseHandler jsonHandler = new JSONResponseHandler(new RequestHandler(RequestedAction.GET_GROUPS, 0), true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(this, "get_teacher_groups", params, url);
    }

    /**
     * Posts get_attendance_control_list for one group; the group id travels with the
     * RequestHandler so the parsed list is cached and shown under the right group.
     */
    private void requestGroupList(long groupId) {
        DiaryProgressDialog.show(this.getString(R.string.progressText), this);
        mRequestedAction = RequestedAction.GET_GROUP_LIST;
        String url = String.format(
                Locale.ENGLISH,
                Globals.NF_GROUP_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()
        );
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("group_id", String.valueOf(groupId));
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("teacher_id", String.valueOf(Globals.getInstance().UserID()));
        JSONResponseHandler jsonHandler = new JSONResponseHandler(new RequestHandler(RequestedAction.GET_GROUP_LIST, groupId), true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(this, "get_attendance_control_list", params, url);
    }

    /**
     * Posts create_checkin_record with the group and the decimal card number; CheckinDataParser
     * applies the reply to the matching child's times.
     */
    private void checkinRequest(long groupId, long cardId) {
        DiaryProgressDialog.show(this.getString(R.string.progressText), this);
        mRequestedAction = RequestedAction.CHECKIN;
        String url = String.format(
                Locale.ENGLISH,
                Globals.NF_GROUP_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()
        );
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("group_id", String.valueOf(groupId));
        params.put("cardno", String.valueOf(cardId));
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        JSONResponseHandler jsonHandler = new JSONResponseHandler(new RequestHandler(RequestedAction.CHECKIN, groupId), true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(this, "create_checkin_record", params, url);
    }

    /**
     * Posts push_n_markbook with the global ids of absent children; on success handlingDone shows
     * a notice and hides the send button.
     */
    private void sendAbsents(long schoolId, long groupId, String[] absents) {
        DiaryProgressDialog.show(this.getString(R.string.progressText), this);
        mRequestedAction = RequestedAction.SEND_APSENT;
        String url = String.format(
                Locale.ENGLISH,
                Globals.NF_GROUP_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()
        );
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("group_id", String.valueOf(groupId));
        // The school id is put as a long here, while the other requests send String.valueOf of
        // their ids.
        params.put("school_id", schoolId);
        params.put("pupils_globalids", absents);
        JSONResponseHandler jsonHandler = new JSONResponseHandler(new RequestHandler(RequestedAction.SEND_APSENT, groupId), true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(this, "push_n_markbook", params, url);
    }

    /**
     * Hands a response to handlingDone with the action (and group) of the request it answers.
     */
    private class RequestHandler implements IDiaryActivity {
        private final RequestedAction mAction;
        private final long mGroupId;

        RequestHandler(RequestedAction action, long groupId) {
            mAction = action;
            mGroupId = groupId;
        }

        @Override
        public void handlingDone(Object result) {
            // Restores the request's action and group on the activity just before dispatch,
            // because handlingDone and GroupChildrenListParser read these fields instead of taking
            // them as arguments.
            mRequestedAction = mAction;
            mRequestedGroupId = mGroupId;
            CheckInActivity.this.handlingDone(result);
        }

        @Override
        public void handlingError(String errorMessage) {
            CheckInActivity.this.handlingError(errorMessage);
        }
    }

    @Override
    public void handlingDone(Object data) {
        // Every reply is first parsed as a SimpleResponse. An unparseable reply shows the generic
        // error, and a status other than 200 shows the server's message.
        SimpleResponse r = SimpleResponseJSONParser.parse(data.toString());
        if (r == null) {
            this.handlingError(null);
        } else if (r.getStatus() != 200) {
            this.handlingError(r.getMessage());
        } else {
            // The data string of a successful reply goes to the parser for the action that
            // RequestHandler restored.
            switch (mRequestedAction) {
                case GET_GROUP_LIST:
                    handleGetChildren(r.getData());
                    break;
                case GET_GROUPS:
                    handleGetGroup(r.getData());
                    break;
                case CHECKIN:
                    handleCheckin(r.getData());
                    break;
                case SEND_APSENT:
                    Notification.show(this, getString(R.string.absents_marked));
                    // Hiding the button blocks a second submission until a freshly fetched child
                    // list for the selected group makes it visible again.
                    mSendAbsent.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // A null message, as from an unparseable reply, falls back to the generic error string.
        Notification.show(this, error == null ? getString(R.string.error) : error);
    }

    /**
     * Each handler starts a new AsyncTask, because a task instance runs only once. Parsing happens
     * off the UI thread, and the results are applied in onPostExecute.
     */
    private void handleGetGroup(String data) {
        new GroupListParser().execute(data);
    }

    private void handleGetChildren(String data) {
        new GroupChildrenListParser().execute(data);
    }

    private void handleCheckin(String data) {
        new CheckinDataParser().execute(data);
    }

    /**
     * Spinner entry holding a group id and label from get_teacher_groups.
     */
    private class Group {
        private Long id;
        private String label;

        public Long getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * One child row: name, check-in and check-out times as text (null when missing), card number
     * and global id. The current flag marks a row touched by a scan.
     */
    private class Child {
        private String checkIn;
        private String checkOut;
        private long cardNo;
        private long glid;
        private long groupId;
        private String name;
        private boolean current;

        public Child() {
        }

        public Child(String checkIn, String checkOut, long cardNo, long glid, long groupId, String name) {
            this.checkIn = checkIn;
            this.checkOut = checkOut;
            this.cardNo = cardNo;
            this.glid = glid;
            this.groupId = groupId;
            this.name = name;
        }


        public String getCheckIn() {
            return checkIn;
        }

        public void setCheckIn(String checkIn) {
            // Treats the text "null" in any letter case as no time, because optString renders a
            // JSON null that way; a real null stays null. Example: "NULL" becomes null, while
            // "08:05" is kept.
            this.checkIn = checkIn == null || !checkIn.toLowerCase().equals("null") ? checkIn : null;
        }

        public String getCheckOut() {
            return checkOut;
        }

        public void setCheckOut(String checkOut) {
            this.checkOut = checkOut == null || !checkOut.toLowerCase().equals("null") ? checkOut : null;
        }

        public long getGlid() {
            return glid;
        }

        public void setGlid(long glid) {
            this.glid = glid;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isApsent() {
            // A child counts as absent only when no check-in is set, so any non-null text, even an
            // empty one, counts as present.
            return this.checkIn == null;
        }

        public String optCheckIn(){
            // Supplies an empty string instead of null so the display formatting never receives
            // null.
            return this.checkIn == null ? "" : this.checkIn;
        }

        public String optCheckOut(){
            return this.checkOut == null ? "" : this.checkOut;
        }

        public boolean isCurrent() {
            return current;
        }

        public void setCurrent(boolean current) {
            this.current = current;
        }

        public void setCardNo(long cardNo) {
            this.cardNo = cardNo;
        }

        public long getCardNo(){
            return this.cardNo;
        }
    }

    /**
     * Check-in record parsed from the create_checkin_record reply; only the global id and the date
     * are used when the list is updated.
     */
    private class Checkin {
        private long cardNo;
        private String date;
        private long globalId;
        private long groupId;
        private long schoolId;

        public Checkin() {
        }

        public Checkin(long cardNo, String date, long globalId, long groupId, long schoolId) {
            this.cardNo = cardNo;
            this.date = date;
            this.globalId = globalId;
            this.groupId = groupId;
            this.schoolId = schoolId;
        }

        public long getCardNo() {
            return cardNo;
        }

        public void setCardNo(long cardNo) {
            this.cardNo = cardNo;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public long getGlobalId() {
            return globalId;
        }

        public void setGlobalId(long globalId) {
            this.globalId = globalId;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public long getSchoolId() {
            return schoolId;
        }

        public void setSchoolId(long schoolId) {
            this.schoolId = schoolId;
        }
    }

    /**
     * Caches the label TextView so recycled spinner rows skip findViewById.
     */
    private class GroupViewHolder {
        TextView label;
    }

    private class GroupsAdapter extends ArrayAdapter<Group> {

        private int mResource;
        private Context mContext;

        // One extra row for the "select group" hint at position 0
        @Override
        public int getCount() {
            // Example: with 3 groups the spinner shows 4 rows, with row 0 as the hint. getItem
            // still indexes the plain list, hence position - 1 in getCustomView.
            return super.getCount() + 1;
        }

        public GroupsAdapter(Context context, int resource, ArrayList<Group> objects) {
            super(context, resource, objects);
            mResource = resource;
            mContext = context;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Serves both the closed and the drop-down views, so both show the italic hint at 0 and
         * plain labels after it. Both branches set typeface and color, because a recycled view may
         * carry the other style.
         */
        private View getCustomView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(mResource, parent, false);
                holder = new GroupViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            String lbl;
            if (position == 0) {
                lbl = getString(R.string.select_group);
                holder.label.setTypeface(null, Typeface.ITALIC);
                holder.label.setTextColor(ContextCompat.getColor(mContext, R.color.dropdown_hint));
            } else {
                Group g = this.getItem(position - 1);
                lbl = g.getLabel();
                holder.label.setTypeface(null, Typeface.NORMAL);
                holder.label.setTextColor(ContextCompat.getColor(mContext, R.color.general_text_color));
            }

            holder.label.setText(lbl);
            return convertView;
        }
    }

    /**
     * Parses the groups array on a background thread and appends it to mGroupsData on the UI
     * thread.
     */
    class GroupListParser extends AsyncTask<String, Void, ArrayList<Group>> {

        public final String UID = "id";
        public final String LABEL = "label";

        @Override
        protected ArrayList<Group> doInBackground(String... data) {
            ArrayList<Group> result = null;
            // id and label are read with getLong and getString, so a single malformed element
            // discards the whole list and returns null.
            if (data != null && data.length != 0) {
                try {
                    JSONArray gs = new JSONArray(data[0]);
                    result = new ArrayList<>();
                    for (int i = 0; i < gs.length(); ++i) {
                        Group c = new Group();
                        JSONObject go = gs.getJSONObject(i);
                        c.setId(go.getLong(UID));
                        c.setLabel(go.getString(LABEL));
                        result.add(c);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Group> result) {
            if (result != null) {
                // Groups are appended to whatever mGroupsData already holds rather than replacing
                // it.
                mGroupsData.addAll(result);
                mSpinnerAdapter.notifyDataSetChanged();
            }
        }
    }

    class GroupChildrenListParser extends AsyncTask<String, Void, ArrayList<Child>> {

        /** The group whose list this is, taken when the response is handed over. */
        private final long mGroupId = mRequestedGroupId;

        public static final String NAME = "user_name";
        public static final String SURNAME = "user_surname";
        public static final String CHECKIN = "checkin";
        public static final String CHECKOUT = "checkout";
        public static final String CARDNO = "cardno";
        public static final String GLID = "globalid";



        @Override
        protected ArrayList<Child> doInBackground(String... data) {
            ArrayList<Child> result = null;
            if (data != null && data.length != 0) {
                try {
                    result = new ArrayList<>();
                    JSONArray ch = new JSONArray(data[0]);
                    for (int i = 0; i < ch.length(); ++i) {
                        JSONObject cho = ch.getJSONObject(i);
                        Child c = new Child();
                        // The opt getters turn missing fields into "" or 0 instead of failing;
                        // only a payload that is not an array, or an element that is not an
                        // object, throws.
                        String n = cho.optString(NAME, "");
                        String s = cho.optString(SURNAME, "");
                        // trim drops the joining space when one part is empty: "Ona" with an empty
                        // surname becomes "Ona".
                        n += " " + s;
                        c.setName(n.trim());
                        c.setGlid(cho.optLong(GLID));
                        c.setCardNo(cho.optLong(CARDNO));
                        // A JSON null arrives from optString as "null", which setCheckIn turns
                        // back into null so the child shows as absent.
                        c.setCheckIn(cho.optString(CHECKIN));
                        c.setCheckOut(cho.optString(CHECKOUT));
                        result.add(c);
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    // After a parse error nothing is cached, and if the group is still selected
                    // the list is emptied without showing the send button.
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<Child> result) {
            // The list is cached under the group it was fetched for, and shown only while that
            // group is still selected.
            if (result != null){
                mGroups.put(mGroupId, result);
            }
            if (mSpinnerSelected <= 0 || mGroupsData.get(mSpinnerSelected - 1).getId() != mGroupId){
                return;
            }
            // mChildren is refilled in place because it is the adapter's backing list.
            mChildren.clear();
            if (result != null){
                // The send button reappears only for a freshly fetched list, not when
                // OnGroupItemSelectedListener shows a cached one.
                mSendAbsent.setVisibility(View.VISIBLE);
                mChildren.addAll(result);
            }
            mChildrenAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Parses the check-in reply object and applies it to the displayed child whose global id
     * matches.
     */
    class CheckinDataParser extends AsyncTask<String,Void,Checkin>{

        public static final String CARDNO = "cardno";
        public static final String GLOBAL_ID = "glid";
        public static final String GROUP_ID = "group_id";
        public static final String DATE = "time";
        public static final String SCHOOL_ID = "school_id";

        @Override
        protected Checkin doInBackground(String... data) {
            Checkin result = null;
            if (data != null && data.length != 0){
                try {
                    // cardno, glid and group_id must be present, while time and school_id default
                    // to "" and 0.
                    JSONObject c = new JSONObject(data[0]);
                    result = new Checkin();
                    result.setCardNo(c.getLong(CARDNO));
                    result.setDate(c.optString(DATE));
                    result.setSchoolId(c.optLong(SCHOOL_ID));
                    result.setGlobalId(c.getLong(GLOBAL_ID));
                    result.setGroupId(c.getLong(GROUP_ID));
                } catch (JSONException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Checkin result) {
            if (result != null){
                // The search covers only mChildren, the list now shown, so a scan for a child
                // outside that list changes nothing on screen.
                for (Child c: mChildren) {
                    if (c.getGlid() == result.getGlobalId()){
                        String date = Globals.formateDateString(result.getDate(), "HH:mm", null);
                        // Toggles the child's state. A child checked in but not out gets the time
                        // as check-out; otherwise, on a first scan or after a check-out, the time
                        // becomes a new check-in and the check-out is cleared. Example: in at
                        // 08:00 with no check-out, a scan at 12:30 sets out to 12:30, and a scan
                        // at 13:00 sets in to 13:00 and clears out.
                        if (c.getCheckIn() != null && c.getCheckOut() == null){
                            c.setCheckOut(date);
                        } else {
                            c.setCheckIn(date);
                            c.setCheckOut(null);
                        }
                        // Marks the row for highlighting in ChildrenAdapter; the object is shared
                        // with the cached list in mGroups, so the mark stays after switching
                        // groups and back.
                        c.setCurrent(true);
                        mChildrenAdapter.notifyDataSetChanged();
                        // The loop stops at the first child whose global id matches.
                        break;
                    }
                }
            }

        }
    }

    private class ChildViewHolder{
        TextView label;
        TextView checkin;
        TextView checkOut;
    }


    /**
     * Renders each child with its name, its times formatted as HH:mm, and a highlight when it is
     * current.
     */
    private class ChildrenAdapter extends ArrayAdapter<Child> {

        private Context mContext;
        private int mResource;

        public ChildrenAdapter(Context context, int resource, List<Child> objects) {
            super(context, resource, objects);
            this.mContext = context;
            this.mResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChildViewHolder holder;
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(this.mContext);
                convertView = inflater.inflate(this.mResource, parent, false);
                holder = new ChildViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.checkin = (TextView) convertView.findViewById(R.id.checkin);
                holder.checkOut = (TextView) convertView.findViewById(R.id.checkout);
                convertView.setTag(holder);
            }else{
                holder = (ChildViewHolder) convertView.getTag();
            }
            Child c = this.getItem(position);
            holder.label.setText(c.getName());
            holder.checkin.setText(Globals.formateDateString(c.optCheckIn(), "HH:mm", null));
            holder.checkOut.setText(Globals.formateDateString(c.optCheckOut(), "HH:mm", null));
            // The background is set in both branches because a recycled row could still carry the
            // highlight.
            if(c.isCurrent()){
                convertView.setBackgroundColor(ContextCompat.getColor(this.mContext, R.color.light_gray));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }
    }

    /**
     * Keeps mSpinnerSelected and the shown child list in step with the spinner.
     */
    private class OnGroupItemSelectedListener implements AdapterView.OnItemSelectedListener{

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Selecting the hint row after an earlier selection empties the list; the first
            // callback, while mSpinnerSelected is still -1, skips this.
            if (position == 0 && mSpinnerSelected != -1){
                mChildren.clear();
                mChildrenAdapter.notifyDataSetChanged();
            }
            mSpinnerSelected = position;
            if (position > 0){
                Group g = mGroupsData.get(position - 1);
                mChildren.clear();
                // A cached list is shown at once; otherwise the list stays empty until
                // GroupChildrenListParser fills it, if this group is still selected by then.
                if (mGroups.containsKey(g.getId())){
                    mChildren.addAll(mGroups.get(g.getId()));
                } else {
                    requestGroupList(g.getId());
                }
                mChildrenAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
