/*
 * Lists the signed-in user's groups fetched from the mail service. It opens a group, or a new one
 * from the add button, in GroupActivity, and deletes chosen groups after a confirmation dialog.
 * The Select and Select all items of the long-press menu switch on select mode: rows show
 * checkboxes, taps toggle entries in the selected list, and the options menu shows Delete and
 * Cancel. Both server calls report back through handlingDone, which uses the requestedAction set
 * by the latest request. A list reply is shown; a delete reply triggers a fresh fetch.
 */
package lt.jalvivia.manodienynas.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lt.jalvivia.manodienynas.GroupActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.OnConfirmDialogClick;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserGroup;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.ConfirmDialog;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.UserGroupParser;

public class ManageGroupsFragment extends DiaryiumActivityFragment implements IDiaryActivity, OnConfirmDialogClick {

    final private String LOG_TAG = "MANAGE_GROUP_FR";

    private FloatingActionButton mAddNew;
    private ListView groupList;

    private GroupListAdapter adapter;
    private ArrayList<UserGroup> groups;

    /**
     * Row position recorded when the context menu is built; only the Open item reads it, while the
     * other items take the position from the menu item's own info.
     */
    private int mSelectedPosition;

    /**
     * Set just before each post and read by handlingDone to decide how to parse the reply, so a
     * later request replaces the earlier one's meaning.
     */
    private RequestedAction requestedAction;

    /**
     * Visibility flags for the Delete and Cancel options items; menuUpdate copies selectMode into
     * both and onPrepareOptionsMenu applies them.
     */
    private boolean showDelete = false;
    private boolean showCancel = false;
    /**
     * While true, rows show checkboxes, taps toggle selection instead of opening a group, and no
     * context menu is built.
     */
    private boolean selectMode = false;
    /**
     * Groups picked for deletion; recreated empty on every resume and emptied by deleteSelected,
     * skipSelectMode and a cancelled single delete.
     */
    private ArrayList<UserGroup> selected;

    @Override
    public void onActiveAccountChange() {
        // Reloads the list so it shows the groups of the newly active account.
        requestGroupList();
    }

    private enum RequestedAction {
        GRUOP_LIST, DELETE_GROUPS
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_manage_group, container, false);

        mAddNew = (FloatingActionButton) v.findViewById(R.id.add_btn);
        groupList = (ListView) v.findViewById(R.id.groups);

        // A long press on a row then calls onCreateContextMenu with that row's adapter info.
        registerForContextMenu(groupList);
        return v;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGroupActivity(null);
            }
        });

        // The adapter is built over this same list, so handlingDone only has to change groups and
        // notify the adapter.
        groups = new ArrayList<UserGroup>();
        adapter = new GroupListAdapter(getActivity(), R.layout.manage_groups_list_item, groups);
        groupList.setAdapter(adapter);

        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getDiaryiumActivity().setTitle(R.string.manage_groups);
        // Any selection from before a pause is dropped here.
        selected = new ArrayList<>();
        // The list is fetched on every resume, but only for a signed-in user, since the request
        // sends the stored login and school.
        if(Globals.getInstance().isLoggedIn()) {
            requestGroupList();
        }
        Globals.growAnimation(getActivity(), mAddNew, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_manage_groups, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.delete:
                // Delete asks for confirmation only when at least one group is selected.
                if(selected.size() > 0) {
                    confirmDeletion();
                }
                break;
            case R.id.select_cancel:
                skipSelectMode();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after supportInvalidateOptionsMenu in menuUpdate, so both items appear only while
        // select mode is on.
        menu.findItem(R.id.delete).setVisible(showDelete);
        menu.findItem(R.id.select_cancel).setVisible(showCancel);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // In select mode a long press builds no menu, so the list stays in checkbox mode.
        if(!selectMode) {
            getActivity().getMenuInflater().inflate(R.menu.manage_groups_context_menu, menu);

            AdapterView.AdapterContextMenuInfo i  = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(groups.get(i.position).getLabel());
            // Kept for the Open item, which reads it in onContextItemSelected.
            mSelectedPosition = i.position;

            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo i  = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed group, taken from the item's own menu info.
        UserGroup pointedElement = groups.get(i.position);

        switch(item.getItemId()) {
            case R.id.open:
                startGroupActivity(groups.get(mSelectedPosition));
                break;
            case R.id.delete:
                // A single delete reuses the selected list: the group is added here, and onCancel
                // removes it again if the dialog is dismissed outside select mode.
                selected.add(pointedElement);
                confirmDeletion();
                break;
            case R.id.select:
                // Enters select mode with the pressed row already ticked; invalidateViews makes
                // getView redraw every row with its checkbox.
                selectMode = true;
                selected.add(pointedElement);
                groupList.invalidateViews();
                menuUpdate();
                break;
            case R.id.cancel:
                if(selectMode) {
                    skipSelectMode();
                }
                break;
            case R.id.select_all:
                selectMode = true;
                // Clearing first keeps each group in the list once, e.g. two already ticked out of
                // five gives five entries, not seven.
                selected.clear();
                selected.addAll(groups);
                groupList.invalidateViews();
                menuUpdate();
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Leaves select mode: empties the selection, redraws rows without checkboxes and hides the
     * Delete and Cancel items.
     */
    private void skipSelectMode() {
        selectMode = false;
        selected.clear();
        groupList.invalidateViews();
        menuUpdate();
    }

    /**
     * Called after each change of selectMode so the options menu is rebuilt with matching items.
     */
    private void menuUpdate() {
        showDelete = selectMode;
        showCancel = selectMode;
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Shows the confirm dialog as a child fragment with this fragment as listener; onConfirm or
     * onCancel carries on from there.
     */
    private void confirmDeletion() {
        ConfirmDialog cd = ConfirmDialog.newInstance(getResources().getString(R.string.confirm_delete_dialog));
        cd.setOnConfirmDialogClick(this);
        cd.show(getChildFragmentManager(), "confirm_group_deletion");
    }

    /**
     * Turns the selected groups into string ids for the request and empties the selection through
     * the iterator, e.g. groups with ids 4 and 9 become "4" and "9" and selected ends empty.
     */
    private void deleteSelected() {
        ArrayList<String> ids = new ArrayList<>();
        Iterator<UserGroup> i = selected.iterator();
        while(i.hasNext()) {
            UserGroup g = i.next();
            ids.add(String.valueOf(g.getId()));
            i.remove();
        }
        // Rows are not redrawn here; they lose their checkboxes once a list reply notifies the
        // adapter.
        selectMode = false;
        menuUpdate();
        requestGroupsDelete(ids);
    }

    /**
     * Outside select mode a tap opens the group; inside it the tap flips the row's checkbox and
     * its entry in selected, and unticking the last one leaves select mode, e.g. with one group
     * ticked a tap on it empties selected and hides all checkboxes.
     */
    private void setupListView() {

        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                UserGroup item = groups.get(position);
                if(selectMode) {
                    // The holder was attached as the row's tag by GroupListAdapter.getView.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // The checkbox state decides add or remove, which matches selected because
                    // getView ticks it from that list.
                    boolean checked = holder.checkbox.isChecked();
                    if (checked) {
                        selected.remove(item);
                    } else {
                        selected.add(item);
                    }
                    holder.checkbox.setChecked(!checked);

                    if(selected.isEmpty()) {
                        selectMode = false;
                        groupList.invalidateViews();
                        menuUpdate();
                    }
                } else {
                    startGroupActivity(item);
                }
            }
        });
    }

    /**
     * Row views found once in getView and kept in the row's tag, so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public TextView label;
        public CheckBox checkbox;
    }

    @Override
    public void handlingDone(Object o) {

        // Both replies share one envelope: a null parse gives the generic error text, and a status
        // other than 200 shows the server's message.
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());

        if(response == null) {
            handlingError(getResources().getString(R.string.error));
        } else if(response.getStatus() != 200) {
            handlingError(response.getMessage());
        } else {
            switch (requestedAction) {
                case GRUOP_LIST:
                    groups.clear();
                    // A null or empty parse result leaves the list empty, since it was cleared
                    // just before.
                    ArrayList<UserGroup> g = UserGroupParser.parse(response.getData());
                    if(g != null && g.size() > 0) {
                        groups.addAll(g);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case DELETE_GROUPS:
                    // After a delete the list is fetched again, so the rows reflect the server
                    // rather than being removed locally. The list's dialog stays until the list arrives.
                    DiaryProgressDialog.dismiss();
                    requestGroupList();
                    return;
            }
            // Reached only by the list case; the delete case returned above.
            DiaryProgressDialog.dismiss();
        }
    }

    @Override
    public void handlingError(String error) {
        // The progress dialog is closed on every error; a message is shown only while the fragment
        // is visible and only when one was given.
        DiaryProgressDialog.dismiss();
        if(isVisible()) {
            if(error != null) {
                Notification.show(getActivity(), error);
            }
        }
    }

    /**
     * Posts the signed-in credentials and active school to get_user_specific_groups at the mail
     * service URL formatted with the user's language; the reply arrives in handlingDone or
     * handlingError.
     */
    private void requestGroupList() {
        // Set before posting so handlingDone treats the reply as a list.
        requestedAction = RequestedAction.GRUOP_LIST;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        // Non-teacher accounts also send the active child's id.
        if(Globals.getInstance().getUserType() != UserType.TEACHER) {
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        }
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, false);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), "get_user_specific_groups", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    /**
     * Sends the same account fields as requestGroupList plus the list of group ids, to
     * delete_groups.
     */
    private void requestGroupsDelete(ArrayList<String> ids) {
        requestedAction = RequestedAction.DELETE_GROUPS;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        if(Globals.getInstance().getUserType() != UserType.TEACHER) {
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        }
        params.put("ids", ids);
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, false);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), "delete_groups", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        // Deletion starts only after the dialog is confirmed.
        dialog.dismiss();
        deleteSelected();
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        dialog.dismiss();
        // a group added by the context menu's Delete leaves the selection; select mode keeps its own
        if(!selectMode) {
            selected.clear();
        }
    }

    /**
     * Inner class, so getView can read the fragment's selectMode and selected to draw each row's
     * checkbox.
     */
    private class GroupListAdapter extends ArrayAdapter<UserGroup> {

        private Context context;
        private int resource;

        public GroupListAdapter(Context context, int resource, List<UserGroup> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row is inflated and its holder cached only when there is no recycled view to
            // reuse.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.group_label);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.selection_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UserGroup item = getItem(position);
            holder.label.setText(item.getLabel());
            // Both branches set the checkbox visibility on each bind, so a recycled row never
            // keeps the other mode's look.
            if(selectMode) {
                holder.checkbox.setVisibility(View.VISIBLE);
                // The tick comes from selected, matched by UserGroup equality through contains.
                holder.checkbox.setChecked(selected.contains(item));
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Passes the group's key to GroupActivity; a null group sends no extra, which the add button
     * uses.
     */
    private void startGroupActivity(UserGroup group) {
        Intent i = new Intent(getActivity(), GroupActivity.class);
        if(group != null) {
            i.putExtra("key", group.getKey());
        }
        startActivity(i);
    }
}
