package lt.jalvivia.manodienynas;

import android.content.Intent;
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

import lt.jalvivia.manodienynas.fragments.SchoolWorksFragment;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.entities.ClassHomeWorkEntity;
import lt.jalvivia.manodienynas.utils.entities.ClassHomeWorksEntity;
import lt.jalvivia.manodienynas.utils.parser.ClassHomeWorksParser;

/**
 * Lists the class works or home works (extra "type") of a date range, optionally of one lesson,
 * grouped by lesson. The twin of ControllWorksOverviewActivity; reloaded on every resume.
 */
public class SchoolWorkActivity extends MyAppCompatActivity implements IDiaryActivity {
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private WorksAdapter adapter;
    private List<ClassHomeWorksEntity> itemsList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expandable_list);

        ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.expandable_list);
        adapter = new WorksAdapter();
        expandableList.setAdapter(adapter);
        setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Globals.getInstance().isLoggedIn())
            requestWorks(getIntent());
    }

    private void requestWorks(Intent intent) {
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        if (intent.hasExtra(SchoolWorksFragment.DATE_FROM_FILTER))
            params.put("date_from", intent.getStringExtra(SchoolWorksFragment.DATE_FROM_FILTER));
        if (intent.hasExtra(SchoolWorksFragment.DATE_TO_FILTER))
            params.put("date_to", intent.getStringExtra(SchoolWorksFragment.DATE_TO_FILTER));
        if (intent.hasExtra(SchoolWorksFragment.LESSON_FILTER))
            params.put("lesson_id", String.valueOf(intent.getLongExtra(SchoolWorksFragment.LESSON_FILTER, 0)));

        int type = intent.getIntExtra(SchoolWorksFragment.TYPE_FILTER, SchoolWorksFragment.CLASS_WORK);
        post(params, type == SchoolWorksFragment.HOME_WORK ? "home_works" : "class_works");
    }

    @Override
    public void handlingDone(Object o) {
        List<?> list = (List<?>) new ClassHomeWorksParser().parse(o.toString());
        itemsList.clear();
        for (Object works : list) {
            itemsList.add((ClassHomeWorksEntity) works);
        }
        adapter.notifyDataSetChanged();

        if (itemsList.isEmpty() && isVisible)
            Notification.show(this, getString(R.string.school_works_none));
    }

    @Override
    public void handlingError(String error) {
        if (isVisible)
            Notification.show(this, error != null ? error : getString(R.string.error));
    }

    private class WorksAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return itemsList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return itemsList.get(groupPosition).getItems().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return itemsList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return itemsList.get(groupPosition).getItems().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(SchoolWorkActivity.this)
                        .inflate(R.layout.expandable_list_group, parent, false);

            ClassHomeWorksEntity group = (ClassHomeWorksEntity) getGroup(groupPosition);
            ((TextView) convertView.findViewById(R.id.lesson_name)).setText(group.getLesson().getLabel());
            ImageView indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
            indicator.getDrawable().setState(isExpanded ? GROUP_EXPANDED_STATE_SET : EMPTY_STATE_SET);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(SchoolWorkActivity.this)
                        .inflate(R.layout.expandable_list_child_control_works, parent, false);

            ClassHomeWorkEntity work = (ClassHomeWorkEntity) getChild(groupPosition, childPosition);
            ((TextView) convertView.findViewById(R.id.control_works_date))
                    .setText(work.getAssignDate() + " – " + work.getFinishDate());
            ((TextView) convertView.findViewById(R.id.control_works_description))
                    .setText(Html.fromHtml(work.getDescription()).toString().trim());
            ((TextView) convertView.findViewById(R.id.control_works_theme))
                    .setText(work.getWorktypeLabel() + ", " + work.getTeacher());
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
