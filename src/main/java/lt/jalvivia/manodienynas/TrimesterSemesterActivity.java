/*
 * Shows the active child's term results, one expandable group per entry with a single detail row
 * beneath it. onCreate reads the requested term from the intent and builds the list and adapter.
 * onResume then sends a "pupil_term" request whenever the user is logged in. handlingDone parses
 * the reply into itemsList and refreshes ExpAdapter. The adapter reads itemsList and current_term
 * to choose which grades each detail row shows.
 */
package lt.jalvivia.manodienynas;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import lt.jalvivia.manodienynas.utils.entities.ClassEntity;
import lt.jalvivia.manodienynas.utils.entities.TrimesterSemesterEntity;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.DiaryDialog;
import lt.jalvivia.manodienynas.utils.parser.TrimesterSemesterParser;

public class TrimesterSemesterActivity extends MyAppCompatActivity implements
        IDiaryActivity {
    private final String LOG_TAG = "TRIMESTER_SEMMESTER_ACTIVITY";
    public static final int TERM_1 = 0;
    public static final int TERM_2 = 1;
    public static final int TERM_3 = 2;
    public static final int FINAL = 3;
    private List<TrimesterSemesterEntity> itemsList = new ArrayList<>();
    private ExpandableListView mExpandableList;
    /**
     * Index of the term being shown: TERM_1 to TERM_3 select that position in each entity's term
     * lists, and FINAL switches the rows to yearly results. It stays -1 when the intent has no
     * "term" extra.
     */
    protected int current_term = -1;
    private ExpAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expandable_list);

        current_term = getIntent().getIntExtra("term", -1);
        if (Globals.getInstance().ActiveChild() == null) {
            finish();
            return;
        }
        int type = Globals.getInstance().ActiveChild().getSchoolClass().TypeID();

        // Semester classes have no third term, so a TERM_3 request for them closes the screen
        // rather than reading a term index they lack.
        if (current_term == TERM_3 && type == ClassEntity.SEMESTERS_TYPE) {
            finish();
            return;
        }

        // Starts empty so that an unknown class type leaves no title array, and the bounds check
        // below then skips setTitle.
        String terms[] = new String[0];
        if (type == ClassEntity.TRIMESTERS_TYPE) {
            terms = getResources()
                    .getStringArray(R.array.trimesters);
        } else if (type == ClassEntity.SEMESTERS_TYPE) {
            terms = getResources()
                    .getStringArray(R.array.semesters);
        }

        mExpandableList = (ExpandableListView) findViewById(R.id.expandable_list);
        adapter = new ExpAdapter();
        mExpandableList.setAdapter(adapter);
        // The title is set only when the term index falls inside the chosen array, so FINAL or -1
        // keeps the activity's default title.
        if (current_term != -1 && current_term < terms.length) {
            setTitle(terms[current_term]);
        }

        LinearLayout holder = (LinearLayout) findViewById(R.id.ad_holder);
        setAdHolder(holder);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Globals.getInstance().isLoggedIn()) {
            requestPupilTerm();
        }
    }

    /**
     * Clears the old rows and notifies the adapter before sending the request, because
     * handlingDone appends to itemsList rather than replacing it. Without the clear, each resume
     * would add the same subjects again.
     */
    private void requestPupilTerm() {
        itemsList.clear();
        adapter.notifyDataSetChanged();

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance()
                .getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance()
                .ActiveChild().getId()));
        params.put("class_type_id", String.valueOf(Globals.getInstance()
                .ActiveChild().getSchoolClass().TypeID()));

        post(params, "pupil_term");
    }

    @Override
    public void handlingDone(Object obj) {
        // Adds the parsed entities only when the parser returns a List. Any other result leaves
        // the list empty, as requestPupilTerm left it.
        TrimesterSemesterParser parser = new TrimesterSemesterParser();
        String message = obj.toString();
        Object result = parser.parse(message);
        if (result != null && result instanceof List<?>) {
            for (Object item : (List<?>) result) {
                itemsList.add((TrimesterSemesterEntity) item);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handlingError(String errorMessage) {
        // The error dialog is shown only while the activity is visible.
        if (isVisible) {
            DiaryDialog.showErrorDialog(TrimesterSemesterActivity.this, errorMessage,
                    this);
        }
    }

    /**
     * Drawable state sets for the group arrow: index 0 is collapsed (no state) and index 1 is
     * android's expanded state, chosen in getGroupView from isExpanded.
     */
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private static final int[][] GROUP_STATE_SETS = {
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };

    /**
     * Each group is one TrimesterSemesterEntity from itemsList. Every group has exactly one child,
     * and that child is the same entity rendered as a grade row.
     */
    public class ExpAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {

            // The child has no data of its own, so it returns the group's entity.
            return getGroup(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Joins the two positions as decimal digits. With one child per group the id is
            // groupPosition followed by 0, e.g. group 3 gives "30", which is 30.
            return Integer.parseInt("" + groupPosition + childPosition);
        }

        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition, final boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates the row and caches its views in a ViewHolder only for a new row; recycled
            // rows reuse the holder stored in the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.expandable_list_child_trimester_semester,
                        null);
                holder = new ViewHolder();
                holder.layout1 = (LinearLayout) convertView
                        .findViewById(R.id.layout1);
                holder.layout2 = (LinearLayout) convertView
                        .findViewById(R.id.layout2);
                holder.layout3 = (LinearLayout) convertView
                        .findViewById(R.id.layout3);
                holder.label1 = (TextView) convertView
                        .findViewById(R.id.label1);
                holder.label2 = (TextView) convertView
                        .findViewById(R.id.label2);
                holder.label3 = (TextView) convertView
                        .findViewById(R.id.label3);
                holder.label3.setText(R.string.exp_list_trimester_semester_child_insertion_text);
                holder.grade1 = (TextView) convertView
                        .findViewById(R.id.grade1);
                holder.grade2 = (TextView) convertView
                        .findViewById(R.id.grade2);
                holder.grade3 = (TextView) convertView
                        .findViewById(R.id.grade3);
                holder.line1 = (ImageView) convertView
                        .findViewById(R.id.line1);
                holder.line2 = (ImageView) convertView
                        .findViewById(R.id.line2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TrimesterSemesterEntity component = (TrimesterSemesterEntity) getChild(
                    groupPosition, childPosition);
            // The FINAL branch hides the third column, so the term branch below must set layout3
            // and line2 back to VISIBLE on recycled rows. In the FINAL branch, Final() supplies
            // the yearly grade at index 0 and additional works at index 1. When current_term is
            // -1, neither branch touches the row.
            if (current_term != -1
                    && current_term == TrimesterSemesterActivity.FINAL) {
                holder.layout3.setVisibility(View.GONE);
                holder.line2.setVisibility(View.GONE);
                holder.label1.setText(R.string.exp_list_yearly_child_yearly_text);
                holder.label2.setText(R.string.exp_list_yearly_child_additional_works_text);
                holder.grade1.setText(component.Final().get(0));
                holder.grade2.setText(component.Final().get(1));

            } else {
                if (current_term != -1) {
                    holder.layout3.setVisibility(View.VISIBLE);
                    holder.line2.setVisibility(View.VISIBLE);
                    holder.label1.setText(R.string.exp_list_trimester_semester_child_average_text);
                    holder.label2.setText(R.string.exp_list_trimester_semester_child_derived_text);
                    holder.label3.setText(R.string.exp_list_trimester_semester_child_insertion_text);
                    // All three term lists are indexed by current_term, e.g. TERM_2 reads position
                    // 1 of TermAverage, Term and Term2.
                    holder.grade1.setText(component.TermAverage().get(
                            current_term));
                    holder.grade2.setText(component.Term().get(current_term));
                    holder.grade3.setText(component.Term2().get(
                            current_term));
                }
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // Every group has exactly one child, the detail row.
            return 1;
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
            // Group ids are positions, which hasStableIds below reports as stable.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // Reuses the recycled group view when one is given, inflating a new one only
            // otherwise.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.expandable_list_group, null);
            }
            TrimesterSemesterEntity component = (TrimesterSemesterEntity) getGroup(
                    groupPosition);
            TextView tt = (TextView) v.findViewById(R.id.lesson_name);
            tt.setText(component.toString());

            // Set the correct indicator image based on expanded/collapsed.
            // If there are no children, then no indicator should be visible.
            View indicator = v.findViewById(R.id.group_indicator);
            // The indicator is updated only when the layout contains a group_indicator view.
            if (indicator != null) {
                ImageView indicatorImage = (ImageView) indicator;
                int numberOfChildren = getChildrenCount(groupPosition);
                if (numberOfChildren == 0) {
                    // Vanish the indicator
                    indicatorImage.setVisibility(View.INVISIBLE);
                } else {
                    // If the group is expanded then it needs the expanded
                    // image, otherwise it needs the collapsed image
                    // We call Drawable.setState to change the drawn
                    // Drawable
                    indicatorImage.setVisibility(View.VISIBLE);
                    // A state set on the drawable lets a stateful drawable switch between its
                    // collapsed and expanded images without swapping resources.
                    int stateSetIndex = (isExpanded ? 1 : 0);
                    Drawable drawable = indicatorImage.getDrawable();
                    drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
                }
            }

            // With only one subject the group is expanded automatically, so its grades show
            // without a tap.
            if (getGroupCount() == 1) {
                mExpandableList.expandGroup(groupPosition);
            }

            return v;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Detail rows are display-only and cannot be selected.
            return false;
        }
    }

    /**
     * Caches the row's views once per inflated child layout so getChildView skips repeated
     * findViewById lookups.
     */
    public static class ViewHolder {
        LinearLayout layout1;
        LinearLayout layout2;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView grade1;
        TextView grade2;
        TextView grade3;
        ImageView line1;
        ImageView line2;
        LinearLayout layout3;
    }
}
