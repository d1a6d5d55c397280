/*
 * Shows the active child's remarks in a list that is fetched from the "remarks" endpoint using the
 * stored login and the active school and child ids. requestData posts through JSONPoster, and the
 * JSONResponseHandler calls back handlingDone or handlingError on this fragment. A status-200
 * payload goes to the Parser AsyncTask, which builds Remark objects through RemarksParser and
 * RemarkParser and refills the adapter. The adapter is built on the same mRemarks list that the
 * fragment clears on an account change or a push broadcast, and it adds one extra loader or "no
 * data" row. Unread remarks come from a per-user shared-preferences id set and are shown in bold.
 */
package lt.jalvivia.manodienynas.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.RemarkActivity;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pastabu fragmentas
 *
 */

public class RemarksFragment extends DiaryiumActivityFragment implements IDiaryActivity
{
    // klases pavadinimas, reikalingas debug log'e
    private static final String LOG_TAG             = "REMARKS";

    // requests kodai, naudojami response'am
    private static final int REQ_CODE               = 1;

    // Utils klase. Siuo pavadinimu issaugojamos pastabos, kurios dar nerodytos
    public static final String ID_SET               = "id_set_remarks";
    // Broadcast receiver intent filtras gavus push
    public static final String PUSH_RECEIVED        = "lt.jalvivia.manodienynas.gotNewRemark";

    // View
    private ListView            mRemarksList;
    private RemarksAdapter      mAdapter;
    private TextView            mNoDataLabel;
    private LinearLayout        mLoadLabel;

    // pastabu saraso kintamasis
    private ArrayList<Remark>   mRemarks;

    // broadcast reiceiver naujienu pushams
    private BroadcastReceiver   mBroadcastReceiver;

    /**
     * Clears the list shared with the adapter before reloading, so rows from the previous account
     * are not shown while the new request is pending.
     */
    @Override
    public void onActiveAccountChange()
    {
        mRemarks.clear();

        requestData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created in onCreate so the list exists before onActivityCreated wraps it in the adapter.
        mRemarks = new ArrayList<>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // sukuriame adapteri ir uzdedame jo View ant listo
        mAdapter = new RemarksAdapter(getActivity(), R.layout.list_view_item_remarks, mRemarks);
        // mRemarksList was found in onCreateView, which runs before onActivityCreated.
        mRemarksList.setAdapter(mAdapter);

        // pridedame click listenerį
        mRemarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loader or "no data" row holds no remark.
                if (position >= mRemarks.size())
                    return;

                // paimame pastabą iš postiono
                final Remark r = (Remark) parent.getItemAtPosition(position);

                // The extras carry only display fields and the id. The date is formatted the same
                // way as in the list row.
                Intent i = new Intent(getActivity(), RemarkActivity.class);

                // pridedame parametrus
                i.putExtra("fid", r.getFid());
                i.putExtra("remark", r.getText());
                i.putExtra("teacher", r.getTeacher());
                i.putExtra("date", Globals.makeDateShort(r.getDate(), true, Globals.getInstance().getUserLanguage()));
                i.putExtra("subject", r.getSubject());

                // Unseen remarks are started for a result with REQ_CODE so onActivityResult can
                // redraw the row. mSeen only changes in bindViewHolder on Honeycomb and later, so
                // on older devices every remark takes the plain startActivity path.
                if (r.isSeen())
                    getActivity().startActivity(i);
                else
                   getActivity().startActivityFromFragment(RemarksFragment.this, i, REQ_CODE);
                // iskvieciame RemarkActivity
            }
        });

        // uzkraunam pastabas
        requestData();
    }

    @Override
    public void onAttach(Activity activity)
    {
        // The receiver's lifetime follows attachment: it is registered here and unregistered in
        // onDetach on the activity.
        super.onAttach(activity);

        // registruojame BroadcastReceiver'i
        registerBroadcastReceiver(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // i ta pati vieta panaikiname jo registracija
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
        catch (IllegalArgumentException e) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is only logged.
            Log.d(LOG_TAG, "receiver is not registered");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a redraw is needed, because bindViewHolder re-reads the not-seen id set from
        // preferences for every visible row.
        if(requestCode == REQ_CODE && resultCode == Activity.RESULT_OK && mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registruoja BroadcastReceiver za gautu naujienu pusa
     */
    private void registerBroadcastReceiver(Activity activity)
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PUSH_RECEIVED);

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A matching push discards the current rows and fetches the full list again.
                if (intent.getAction().equals(PUSH_RECEIVED))
                {
                    mRemarks.clear();
                    requestData();
                }
            }
        };

        // Registered on the activity context, which is the same object onDetach unregisters from.
        activity.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * JSON kreipimasis
     */
    private void requestData()
    {
        // parodome ListView kraunimo View
        toggleLoadState(true);

        // The credentials and both ids are read from Globals at call time, so after an account
        // switch the request uses the new account.
        final RequestParams params = new RequestParams();

        // priedame parametrus prie posto
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));

        // sukuriam JSONResponseHandleri
        final JSONResponseHandler responseHandler = new JSONResponseHandler(this, true);
        final JSONPoster poster = new JSONPoster(responseHandler);

        // ir atsiunciame
        poster.post(getActivity(), "remarks", params);
    }

    /**
     * Parodo loading View
     *
     * @param load true parodo kraunimo View, jeigu false, tai rodo duomenis
     */
    private void toggleLoadState(boolean load)
    {
        // This does nothing until onActivityCreated has built the adapter. setLoading changes
        // getCount, so the notify is needed for the extra row to appear or go away.
        if(mAdapter != null)
        {
            mAdapter.setLoading(load);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.diaryium_list_fragment, container, false);

        mRemarksList = (ListView) v.findViewById(android.R.id.list);
        mNoDataLabel = (TextView) v.findViewById(R.id.empty_label);
        mLoadLabel = (LinearLayout) v.findViewById(R.id.load_data_label);

        return v;
    }

    @Override
    public void handlingDone(Object o)
    {
        final SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());

        // There are three outcomes. A null response, or a non-200 status without a message, shows
        // the generic R.string.error. A non-200 status with a message shows that message. Status
        // 200 parses the data. For example, status 500 with no message shows R.string.error.
        if (response == null || (response.getStatus() != 200 && response.getMessage() == null))
        {
            handlingError(getString(R.string.error));
        }
        else
        {
            if (response.getStatus() == 200)
                // after response, start parsing
                new Parser().execute(response.getData());
            else
                handlingError(response.getMessage());
        }
    }

    @Override
    public void handlingError(String error)
    {
        // The notification needs a live activity. The loader row is turned off only while the
        // fragment is visible.
        if(error != null && getActivity() != null)
            Notification.show(getActivity(), error);

        if(isVisible())
            toggleLoadState(false);
    }

    /**
     * Maps one remark JSON object to a Remark, returning null when remark_id is missing or 0 or
     * when the remark text is missing.
     */
    public static class RemarkParser
    {
        public static final String FID         = "remark_id";
        public static final String SUBJECT     = "subject";
        public static final String REMARK      = "remark";
        public static final String DATE        = "remark_date";
        public static final String TYPE        = "remark_type";
        public static final String TEACHER_NAME = "teacher_name";
        public static final String TEACHER_SURNAME = "teacher_surname";

        private RemarkParser() {  }

        /**
         * Apdorojame pastabos json objekta
         *
         * @param jo json
         * @return pastabos objektas arba null jeigu blogi duomenys
         * @throws JSONException
         */
        public static Remark parse(JSONObject jo) throws JSONException
        {
            if (jo == null)
                return null;

            final Remark r = new Remark();

            // <mokytojo vardas> <mokytojo pavarde>
            final String teacher = String.format(Locale.ENGLISH, "%s %s",
                    jo.optString(TEACHER_NAME, ""),
                    jo.optString(TEACHER_SURNAME, "")
            ).trim();
            // priedame mokytoja prie pastabos
            r.setTeacher(teacher);

            // priedame data prie pastabos
            r.setDate(jo.optString(DATE, ""));

            // optInt yields 0 for a missing or non-numeric id. Zero is treated as invalid and the
            // partly filled object is discarded.
            final int fid = jo.optInt(FID, 0);

            if (fid == 0)
                // blogi duomenys
                return null;

            // priedame id
            r.setFid(fid);

            // priedame dalyki
            r.setSubject(jo.optString(SUBJECT, ""));

            // pastabos tekstas, jeigu blogi duomenys, tai objekta skeliame siuksliu kauban
            final String remark = jo.optString(REMARK, null);

            // Only a missing remark key rejects the object; an empty text is kept.
            if (remark == null)
                return null;

            // priedame
            r.setText(remark);

            // pastabos tipa
            r.setType(jo.optString(TYPE, ""));

            return r;
        }
    }

    /**
     * Turns the response's JSON array text into a list of Remarks using RemarkParser for each
     * element.
     */
    public static class RemarksParser
    {

        private RemarksParser()
        {
        }

        /**
         * Apdorojam gauta json masyva
         *
         * @param json json kodas kaip stringas
         * @return pastabu ArrayListas arba null jeigu json yra null
         */
        public static ArrayList<Remark> parse(String json)
        {
            // Returns null only for null input; any other input gives a list, which may be empty.
            if (json == null)
                return null;

            // sukuriam nauja pastabu kintamaji
            ArrayList<Remark> remarks =  new ArrayList<>();

            // Invalid objects are skipped silently. A JSONException, from malformed text or a
            // non-object element, stops the loop and keeps what was already parsed. For example,
            // with three objects where the second lacks remark_id, two remarks are returned.
            try
            {
                // paverciam i JSON array
                JSONArray rs = new JSONArray(json);

                // ir ji apdorojam
                for (int i = 0; i < rs.length(); i++)
                {
                    // sukuriam nauja pastaba
                    final Remark remark = RemarkParser.parse(rs.getJSONObject(i));

                    if (remark != null)
                        // pridedame pastabas i sarasa
                        remarks.add(remark);
                }
            }
            catch (JSONException e)
            {
                // grazinam tai, ka spejome apdoroti
            }

            return remarks;
        }
    }

    // klase, apimanti viena pastaba
    public static class Remark
    {
        private int         mFid;
        private String      mType;
        private String      mText;
        private String      mSubject;
        private String      mDate;
        private String      mTeacher;
        /**
         * Starts as true and is updated only in bindViewHolder, from the preference id set.
         */
        private boolean     mSeen = true;

        public String getTeacher() { return mTeacher; }
        public void setTeacher(String teacher) { mTeacher = teacher; }

        public int getFid() { return mFid; }
        public void setFid(int fid) { this.mFid = fid; }

        public String getType() { return mType; }
        public void setType(String type) { this.mType = type; }

        public String getText() { return mText; }
        public void setText(String text) { this.mText = text; }

        public String getSubject() { return mSubject; }
        public void setSubject(String subject) { this.mSubject = subject; }

        public String getDate() { return mDate; }
        public void setDate(String date) { this.mDate = date; }

        public boolean isSeen() { return mSeen; }
        public void setSeen(boolean seen) { this.mSeen = seen; }
    }

    /**
     * Apdoroja gautus duomenis fone
     */
    public class Parser extends AsyncTask<String, Void, ArrayList<Remark>>
    {
        @Override
        protected ArrayList<Remark> doInBackground(String... params)
        {
            // With no argument the task produces null, and onPostExecute then only clears the
            // adapter.
            if (params.length == 0)
                return null;

            return RemarksParser.parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Remark> remarks)
        {
            // Runs on the main thread after parsing. The adapter is cleared first because clearing
            // it also empties mRemarks, which is its backing list.
            super.onPostExecute(remarks);

            // isvalom adapteri
            mAdapter.clear();

            // When the fragment is detached, getActivity is null and nothing is added after the
            // clear.
            if (remarks != null && getActivity() != null)
            {
                // uzpildome adapteri
                for(Remark r : remarks)
                {
                    // ArrayAdapter.add writes into the shared mRemarks list.
                    mAdapter.add(r);
                }

                // ir pranesame
                getActivity().runOnUiThread(new Runnable() {
                    // onPostExecute is already on the main thread, so runOnUiThread runs the
                    // Runnable immediately.
                    @Override
                    public void run() {
                        // parodome sarasa
                        toggleLoadState(false);
                    }
                });
            }
        }
    }

    // klase, kuri apdoroja pastabas ir sutankina jos duomenis i View elementus
    private class RemarksAdapter extends ArrayAdapter<Remark>
    {
        private Context         mContext;
        private int             mResource;
        private List<Remark>    mRemarks;
        private boolean         mLoading = false;

        /**
         * Keeps its own reference to the list passed to ArrayAdapter, so getCount and getView see
         * the same items the fragment clears and the parser fills.
         */
        public RemarksAdapter(Context context, int resource, ArrayList<Remark> remarks)
        {
            super(context, resource, remarks);

            this.mContext = context;
            this.mResource = resource;
            this.mRemarks = remarks == null ? new ArrayList<Remark>() : remarks;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // An empty list always gets the status row, showing the loader or "no data" depending
            // on mLoading. While loading with items, the index after the last item is the loader.
            // For example, 3 remarks while loading gives position 3 as the loader row.
            if(mRemarks.size() == 0 || (mLoading && position >= mRemarks.size()))
                return bindViewHolderDataLoad(convertView, parent, mLoading);
            else
                return bindViewHolder(position, convertView, parent);
        }

        @Override
        public int getCount() {
            // At least one row is always reported, so an empty list still shows the status row.
            // With n items the count is n+1 while loading and n otherwise.
            if (mRemarks.size() == 0)
                return 1;

            return (mLoading ? mRemarks.size() + 1 : mRemarks.size());
        }

        public void setLoading(boolean load) {
            mLoading = load;
        }

        public boolean isLoading() { return mLoading; }

        /**
         * Uzpildome view elementus naujais duomenimis ir jeigu reikia, sukuriame nauja view
         *
         * @param position esama pozicija (pastabos indeksas)
         * @param convertView design'as, jeigu nenurodoma, sukuria naujas
         * @param parent tevas, kuriam norime pridet sukurta designa
         * @return
         */
        private View bindViewHolder(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // The adapter reports one view type, so the ListView may pass back a recycled status
            // row. The tag check makes such a row be inflated fresh instead of cast to the wrong
            // holder.
            if(convertView == null || !(convertView.getTag() instanceof ViewHolder))
            {
                // "spauda" xml ir grazina view
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(mResource, parent, false);

                // sukuriam holder objekta
                holder = new ViewHolder();
                holder.teacher = (TextView) convertView.findViewById(R.id.teacher);
                holder.subject = (TextView) convertView.findViewById(R.id.subject);
                holder.date = (TextView) convertView.findViewById(R.id.date);

                convertView.setTag(holder);
            }
            else
            {
                // issitraukiam holderi
                holder = (ViewHolder) convertView.getTag();
            }

            // getView sends only positions below mRemarks.size here.
            Remark r = mRemarks.get(position);
            holder.teacher.setText(r.getTeacher());
            holder.subject.setText(r.getSubject());
            holder.date.setText(Globals.makeDateShort(r.getDate(), true, Globals.getInstance().getUserLanguage()));

            // tikriname ar rodyta pastaba
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // The preferences file name is specific to the user from UserData. The set holds
                // ids of remarks not yet shown, and a missing set means all remarks are seen.
                final Set<String> not_seen = getActivity()
                        .getSharedPreferences(UserData.load(mContext).getUserSpecificPreferencesName(), Context.MODE_PRIVATE)
                        .getStringSet(ID_SET, null);

                // Ids are compared as strings. For example, a set containing "12" makes the remark
                // with fid 12 unseen.
                final boolean seen = !(not_seen != null && not_seen.contains(String.valueOf(r.getFid())));

                r.setSeen(seen);

                // The typeface is set in both branches because a recycled row may still be bold
                // from an earlier remark.
                if (!r.isSeen())
                    holder.teacher.setTypeface(null, Typeface.BOLD);
                else
                    holder.teacher.setTypeface(null, Typeface.NORMAL);
            }

            return convertView;
        }

        /**
         * Rodo kraunimo View kai kraunamos latesnes pastabos
         *
         * @param convertView
         * @param parent
         * @param loading
         * @return
         */
        private View bindViewHolderDataLoad(View convertView, ViewGroup parent, boolean loading)
        {
            ViewHolderDataLoad holder;

            if(convertView == null || !(convertView.getTag() instanceof ViewHolderDataLoad))
            {
                final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_view_loader_labels, parent, false);

                holder = new ViewHolderDataLoad();
                holder.loadingLayout = (LinearLayout) convertView.findViewById(R.id.load_data_label);
                holder.noDataLabel = (TextView) convertView.findViewById(R.id.empty_label);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolderDataLoad) convertView.getTag();
            }

            // Exactly one of the two is visible: the loading layout while loading, otherwise the
            // "no data" label.
            holder.loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
            holder.noDataLabel.setVisibility(!loading ? View.VISIBLE : View.GONE);

            // The row is disabled because it holds no remark; the click listener also ignores it
            // by position.
            convertView.setEnabled(false);

            return convertView;
        }
    }

    /**
     * Caches a remark row's TextViews, looked up once per inflated row and stored as the row's
     * tag.
     */
    private static class ViewHolder
    {
        TextView    teacher;
        TextView    subject;
        TextView    date;
        TextView    type;
    }

    /**
     * Caches the status row's loader layout and "no data" label, stored as its tag so
     * bindViewHolderDataLoad can tell it apart from a remark row.
     */
    private static class ViewHolderDataLoad
    {
        LinearLayout    loadingLayout;
        TextView        noDataLabel;
    }
}
