/*
 * Shows the members of one group, named by a key argument, and lets the user tick them as message
 * receivers. The group is fetched once in onCreate from get_group_data. A type 1 reply fills the
 * list directly, while type 2 and 3 replies fill a class spinner whose selection puts that class's
 * users into the list. Ticks are stored in the host ReceiversListActivity's map of id to label.
 * Each user's flag is copied from that map when data arrives and when the fragment becomes
 * menu-visible while resumed.
 */
package lt.jalvivia.manodienynas.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.ReceiversListActivity;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.ReceiversListAdapter;
import lt.jalvivia.manodienynas.utils.UserGroupListAdapter;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.GroupClass;
import lt.jalvivia.manodienynas.utils.entities.GroupUser;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserGroupData;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.UserGroupDataParser;

public class ReceiversListFragment extends ListFragment implements IDiaryActivity {

    private final String LOG_TAG = "RECEIVERS_FRAGMENT";

    /**
     * Group key from the arguments, sent as group_key.
     */
    private String key;

    private ArrayList<GroupUser> users;
    private ArrayList<GroupClass> groups;
    private ReceiversListAdapter adapter;
    private UserGroupListAdapter groupAdapter;
    private ListView listView;
    private Spinner spinner;
    /**
     * Reply type from the last processed data; -1 means none has arrived, which keeps the spinner
     * hidden.
     */
    private int type = -1;

    /**
     * False while resumed and true from onPause on; setMenuVisibility refreshes ticks only while
     * it is false.
     */
    private boolean willReloadData = true;

    public ReceiversListFragment() {
    }

    /**
     * The key travels in the arguments bundle, which the platform keeps when the fragment is
     * recreated.
     */
    public static ReceiversListFragment newInstance(String key) {
        ReceiversListFragment f = new ReceiversListFragment();
        Bundle args = new Bundle();
        args.putString("key", key);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        users = new ArrayList<GroupUser>();
        groups = new ArrayList<GroupClass>();

        if(getArguments() != null) {
            key = getArguments().getString("key");
        }

        // Data is requested once per fragment instance, here rather than on resume, and only for a
        // signed-in user.
        if(Globals.getInstance().isLoggedIn()) {
            getGroupData(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        willReloadData = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        willReloadData = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_view, container, false);
        spinner = (Spinner) v.findViewById(R.id.class_spinner);
        listView = (ListView) v.findViewById(android.R.id.list);
        return v;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Being shown while resumed re-reads every tick from the activity's map, so the checkboxes
        // follow the shared selection.
        if(visible && !willReloadData) {
            updateSelected();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is created after a reply has set type, the new spinner gets the matching
        // visibility.
        if(type != -1) {
            toggleSpinner();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both adapters wrap the fragment's own lists, so filling users or groups and notifying
        // the adapter updates the views.
        adapter = new ReceiversListAdapter(getActivity(), R.layout.list_item_checked_text_view, users);
        listView.setAdapter(adapter);

        groupAdapter = new UserGroupListAdapter(getActivity(), R.layout.language_spinner_row, groups);

        spinner.setAdapter(groupAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a class replaces the list contents with that class's users, whose flags
                // were already set from the map when the data arrived or in updateSelected.
                GroupClass c = (GroupClass) parent.getItemAtPosition(position);
                users.clear();
                adapter.notifyDataSetChanged();
                users.addAll(c.getUsers());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The flag on the user object is flipped and the row's checkbox set to match directly,
        // without redrawing the list.
        GroupUser u = (GroupUser) l.getItemAtPosition(position);
        u.setSelected(!u.isSelected());
        CheckBox chBx = (CheckBox) v.findViewById(R.id.checkBox1);
        chBx.setChecked(u.isSelected());

        // The activity's map is keyed by user id; a tick stores the label and an untick removes
        // the entry, so ticking then unticking user 7 leaves no key 7.
        if(u.isSelected()) {
            getReceiversActivity().getSelected().put(u.getId(), u.getLabel());
        } else {
            getReceiversActivity().getSelected().remove(u.getId());
        }

        // The activity is told after every tick change.
        getReceiversActivity().updateShowGroupVisibility();
    }

    @Override
    public void handlingDone(Object o) {

        // A null parse shows the generic error and a status other than 200 the server's message;
        // data that does not parse changes nothing.
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());

        if(response == null) {
            handlingError(getResources().getString(R.string.error));
        } else if(response.getStatus() != 200) {
            handlingError(response.getMessage());
        } else {
            UserGroupData gd = UserGroupDataParser.parse(response.getData());
            if(gd != null) {
                processUserGroupData(gd);
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // A null message falls back to the generic error text before the toast.
        String s = error != null ? error : getResources().getString(R.string.error);
        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the account fields and the group key; child_id is added only for non-teacher accounts,
     * and the reply comes back through handlingDone or handlingError.
     */
    private void getGroupData(String key) {
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("group_key", key);
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        if(Globals.getInstance().getUserType() != UserType.TEACHER) {
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        }

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), "get_group_data", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    private void processUserGroupData(UserGroupData data) {

        // type is set before toggleSpinner so the spinner matches this reply.
        this.type = data.getType();
        // The list is emptied for every type, so a class reply starts with no users until the
        // spinner selection fills them.
        this.users.clear();
        adapter.notifyDataSetChanged();

        toggleSpinner();

        // The element class depends on the type, so the iterator is untyped and each case casts
        // its own elements.
        Iterator<?> i = data.getData().iterator();

        // type 1 holds plain users, types 2 and 3 hold users grouped by class
        switch (data.getType()) {
            case 1:
                ArrayList<GroupUser> gu = new ArrayList<GroupUser>();
                while(i.hasNext()) {
                    GroupUser u = (GroupUser) i.next();
                    // Each user is ticked if the activity's map already holds its id, keeping
                    // earlier choices across reloads.
                    u.setSelected(getReceiversActivity().getSelected().containsKey(u.getId()));
                    gu.add(u);
                }
                users.addAll(gu);
                adapter.notifyDataSetChanged();
                break;
            case 2:
            case 3:
                // Old classes are dropped before the new ones are added, so the spinner holds only
                // this reply's classes.
                groups.clear();
                groupAdapter.notifyDataSetChanged();
                ArrayList<GroupClass> gc = new ArrayList<GroupClass>();
                while (i.hasNext()) {
                    GroupClass c = (GroupClass) i.next();
                    for(GroupUser u : c.getUsers()) {
                        u.setSelected(getReceiversActivity().getSelected().containsKey(u.getId()));
                    }
                    gc.add(c);
                }
                groups.addAll(gc);
                groupAdapter.notifyDataSetChanged();
                break;
        }

        // Also reached for any other type, which leaves users empty and the spinner hidden.
        getReceiversActivity().updateShowGroupVisibility();
    }

    private void toggleSpinner() {
        // Only class replies show the spinner; type 1 and the initial -1 hide it.
        if(type == 3 || type == 2) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private ReceiversListActivity getReceiversActivity() {
        // The host must be a ReceiversListActivity; any other activity makes this cast throw
        // ClassCastException.
        return (ReceiversListActivity) getActivity();
    }

    private void updateSelected() {
        // Re-reads the tick of every user shown in the list from the shared map.
        for(GroupUser u : users) {
            u.setSelected(getReceiversActivity().getSelected().containsKey(u.getId()));
        }
        // the other classes' users come back when picked in the spinner, so they follow the map too
        for(GroupClass c : groups) {
            for(GroupUser u : c.getUsers()) {
                u.setSelected(getReceiversActivity().getSelected().containsKey(u.getId()));
            }
        }
        // Only the list adapter is notified, since the spinner shows classes, not users.
        adapter.notifyDataSetChanged();
    }
}
