/*
 * Shows a student's control works as an expandable list, with one group per ControllWorksEntity
 * and one child row per ControllEntity in its Controlls() list. On each onResume while logged in,
 * it posts a "control_works" request. That request is built from the stored credentials, the
 * active school and child, and the optional date and lesson filters carried by the starting
 * intent. handlingDone parses the reply and, when the result is a List, replaces itemsList and
 * notifies the adapter, which reads itemsList for every group and child. handlingError picks a
 * no-result message according to whether the screen was filtered by lesson.
 */
package lt.jalvivia.manodienynas;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.entities.ControllEntity;
import lt.jalvivia.manodienynas.utils.entities.ControllWorksEntity;
import lt.jalvivia.manodienynas.utils.parser.ControllWorksParser;

public class ControllWorksOverviewActivity extends MyAppCompatActivity implements IDiaryActivity {
    /**
     * Drawable state sets for the group indicator, looked up through GROUP_STATE_SETS: index 0 (no
     * states) is for a collapsed group and index 1 (state_expanded) is for an expanded one.
     */
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private static final int[][] GROUP_STATE_SETS = {
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };
    private ExpandableListAdapter adapter;
    private ExpandableListView expandableList;
    /**
     * Backing data for the adapter. It starts empty and is filled only by handlingDone, so the
     * list shows nothing until the first reply is parsed.
     */
    private List<ControllWorksEntity> itemsList = new ArrayList<ControllWorksEntity>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expandable_list);

        expandableList = (ExpandableListView) findViewById(R.id.expandable_list);
        adapter = new ExpandableListAdapter();
        expandableList.setAdapter(adapter);
        setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is repeated on every resume, so coming back to the screen reloads the list.
        // Without a login nothing is requested and the list keeps its previous content.
        if (Globals.getInstance().isLoggedIn())
            requestControlWorks(getIntent());
    }


    private void requestControlWorks(Intent intent) {

        //post result
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        // getId() is called on both the active school and the active child, so both must be set
        // before a request is built.
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        // Each filter is sent only when the starting intent carries its extra. If the lesson extra
        // is not stored as a long, getLongExtra falls back to 0 and "0" is sent.
        if (intent.hasExtra("dateFrom"))
            params.put("date_from", intent.getStringExtra("dateFrom"));
        if (intent.hasExtra("dateTo"))
            params.put("date_to", intent.getStringExtra("dateTo"));
        if (intent.hasExtra("lesson"))
            params.put("lesson_id", String.valueOf(intent.getLongExtra("lesson", 0)));

        post(params, "control_works");
    }

    @Override
    public void handlingDone(Object o) {
        // parse result
        ControllWorksParser parser = new ControllWorksParser();
        Object obj = parser.parse(o.toString());

        // Any other parse result leaves the old items and the list unchanged. Each element is cast
        // to ControllWorksEntity, so a list of another type throws here.
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            itemsList.clear();

            for (Object controll : list) {
                itemsList.add((ControllWorksEntity) controll);
            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void handlingError(String error) {
        String message;
        // The by-subject message is used only when the error text equals the
        // control_works_error_check string and the screen was opened for one lesson. Every other
        // error, null included, gets the by-period message.
        if (error != null  && error.equals(getResources().getString(R.string.control_works_error_check)) && getIntent().hasExtra("lesson"))
            message = this.getResources().getString(R.string.control_works_no_result_by_subject);
        else
            message = this.getResources().getString(R.string.control_works_no_result_by_period);
        // isVisible comes from the base class. When it is false, the message is dropped and
        // nothing is queued.
        if (isVisible)
            Notification.show(this, message);
    }

    /**
     * Holds a child row's views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public static class ViewHolder {
        TextView date;
        TextView description;
        TextView label;
    }

    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return itemsList.get(groupPosition).Controlls().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.expandable_list_child_control_works, parent, false);
                holder.date = (TextView) convertView.findViewById(R.id.control_works_date);
                holder.description = (TextView) convertView.findViewById(R.id.control_works_description);
                holder.label = (TextView) convertView.findViewById(R.id.control_works_theme);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ControllEntity control = (ControllEntity) getChild(groupPosition, childPosition);
            holder.date.setText(control.Date());
            // Description and label may hold HTML: Html.fromHtml strips the markup and trim
            // removes the outer whitespace, e.g. "<b> Test </b>" is shown as "Test".
            holder.description.setText(Html.fromHtml(control.Description()).toString().trim());
            holder.label.setText(Html.fromHtml(control.Label()).toString().trim());
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return itemsList.get(groupPosition).Controlls().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return itemsList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return itemsList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.expandable_list_group, null);
            }

            // The wrapper's layout params are reset to full width and content height on every
            // bind, for new and recycled views alike.
            LinearLayout llWrapper = (LinearLayout) convertView.findViewById(R.id.groupWrapper);
            llWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final ControllWorksEntity group = (ControllWorksEntity) getGroup(groupPosition);
            final TextView lessonNameView = (TextView) convertView.findViewById(R.id.lesson_name);
            lessonNameView.setText(group.GroupLabel());

            final View ind = convertView.findViewById(R.id.group_indicator);
            // a single group is always expanded; otherwise hide 'group indicator' if group has no children
             if (getGroupCount() == 1) {
                expandableList.expandGroup(groupPosition);
                ind.setVisibility(View.INVISIBLE);
            } else if (ind != null) {
                ImageView indicator = (ImageView) ind;
                if (getChildrenCount(groupPosition) == 0) {
                    indicator.setVisibility(View.INVISIBLE);
                } else {
                    indicator.setVisibility(View.VISIBLE);
                    // The indicator drawable is switched by state. An expanded group uses index 1
                    // (state_expanded), so a state-list drawable shows its expanded image; a
                    // collapsed group uses index 0, the empty set.
                    int stateSetIndex = (isExpanded ? 1 : 0);
                    Drawable drawable = indicator.getDrawable();
                    drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, not from the items, so they are reported as
            // unstable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false; //dont choose nothing
        }
    }
}
