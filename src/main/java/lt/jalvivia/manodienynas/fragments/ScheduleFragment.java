/*
 * Shows the active child's timetable as an expandable list, with one group per day and that day's
 * lessons as children. On every resume while logged in, and on an account change, requestScheduler
 * shows a progress dialog and posts the credentials and the school and child ids to
 * "child_schedule". handlingDone runs ScheduleParser on the response and, when it gets a List,
 * replaces mItems and redraws. ExpAdapter reads mItems directly for group and child counts. Group
 * titles come from R.array.days by position.
 */
package lt.jalvivia.manodienynas.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.LessonEntity;
import lt.jalvivia.manodienynas.utils.entities.ScheduleDayEntity;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.DiaryDialog;
import lt.jalvivia.manodienynas.utils.parser.ResponseParser;
import lt.jalvivia.manodienynas.utils.parser.ScheduleParser;

/**
 * Tvarkarascio fragmentas
 *
 */

public class ScheduleFragment extends DiaryiumActivityFragment implements IDiaryActivity
{
    // view
    private ExpAdapter                              mAdapter;
    /**
     * Kept so getGroupView can expand the group when only one day is present.
     */
    private ExpandableListView                      mExpList;

    private final String                            LOG_TAG = "SCHEDULE_ACTIVITY";

    /**
     * Initialized here so the adapter reports zero groups before the first response arrives.
     */
    private List<ScheduleDayEntity>                 mItems = new ArrayList<>();

    /**
     * These are the state sets applied to the group indicator drawable: index 0 means collapsed
     * and index 1 means expanded.
     */
    private static final int[] EMPTY_STATE_SET               = {};
    private static final int[] GROUP_EXPANDED_STATE_SET      = { android.R.attr.state_expanded };
    private static final int[][] GROUP_STATE_SETS            = { EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.expandable_list_fragment, container, false);

        mExpList = (ExpandableListView) v.findViewById(R.id.expandable_list);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // pakeiciame fragmento pavadinima
        getActivity().setTitle(getString(R.string.title_activity_schedule));

        // sukuriame adapteri
        mAdapter = new ExpAdapter();
        mExpList.setAdapter(mAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Requests are sent only when logged in, because the request reads the credentials from
        // Globals. The timetable is fetched again each time the fragment resumes.
        if(Globals.getInstance().isLoggedIn())
            requestScheduler();
    }

    /**
     * Fromina JSON krietimasi tvarkarascio informacijos
     */
    private void requestScheduler()
    {
        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());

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
        poster.post(getActivity(), "child_schedule", params);
    }

    @Override
    public void handlingDone(Object o)
    {
        final ResponseParser parser = new ScheduleParser();

        final Object parsed = parser.parse(o.toString());

        // A parse result that is not a List leaves the current items untouched. Each element is
        // cast to ScheduleDayEntity.
        if (parsed instanceof List)
        {
            mItems.clear();

            List<?> items = (List<?>) parsed;

            for(Object e : items)
                mItems.add((ScheduleDayEntity) e);

            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handlingError(String error)
    {
        // The error dialog is shown only while the fragment is visible.
        if(isVisible())
            DiaryDialog.showErrorDialog(getActivity(), error);
    }

    @Override
    public void onActiveAccountChange()
    {
        requestScheduler();
    }

    // adapteris valdantis ecpandable lista

    public class ExpAdapter extends BaseExpandableListAdapter
    {

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return ((ScheduleDayEntity) getGroup(groupPosition)).Lessons().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Every child reports id 0. hasStableIds returns false, so the list does not depend on
            // these ids.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.expandable_list_child_schedule, null);
            }

            final LessonEntity lesson = (LessonEntity) getChild(groupPosition, childPosition);

            final TextView number = (TextView) convertView.findViewById(R.id.lesson_no);
            number.setText(lesson.Number());

            final TextView text = (TextView) convertView.findViewById(R.id.lesson_name);
            text.setText(lesson.Label());

            final TextView time = (TextView) convertView.findViewById(R.id.lesson_time);
            // Displayed as "from - to" using the lesson's two time strings.
            time.setText(lesson.TimeFrom() + " - " + lesson.TimeTo());

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return ((ScheduleDayEntity) getGroup(groupPosition)).Lessons().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mItems.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.expandable_list_group, null);
            }

            final TextView tvGroupName = (TextView) convertView.findViewById(R.id.lesson_name);
            // The day name is chosen by group index, so the days array needs at least as many
            // entries as there are groups. For example, group 0 takes the first entry.
            tvGroupName.setText(getResources().getStringArray(R.array.days)[groupPosition]);

            final View ind = convertView.findViewById(R.id.group_indicator);
            // When there is a single day, it is expanded automatically and its indicator is
            // hidden, because there is nothing to choose between.
            if(getGroupCount() == 1)
            {
                mExpList.expandGroup(groupPosition);
                ind.setVisibility(View.INVISIBLE);
            }
            else if (ind != null)
            {
                final ImageView indicator = (ImageView) ind;
                // A day with no lessons hides the indicator. Otherwise the drawable's state is set
                // to index 1 when the group is expanded and to index 0 when it is collapsed.
                if (getChildrenCount(groupPosition) == 0)
                {
                    indicator.setVisibility(View.INVISIBLE);
                }
                else
                {
                    indicator.setVisibility(View.VISIBLE);
                    final int stateSetIndex = (isExpanded ? 1 : 0);
                    final Drawable d = indicator.getDrawable();
                    d.setState(GROUP_STATE_SETS[stateSetIndex]);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Lessons are display-only, so child rows cannot be selected.
            return false;
        }
    }
}
