/*
 * Shows a child's rating summary and per-lesson ratings in an expandable list, with a filter panel
 * for term, class level and pupil-only level. On resume (when logged in) or an account change,
 * resetTermsSpinner fills the term choices and sets mCheckTerm to -1, then requestRatings posts
 * the filter values. The response comes back through handlingDone. The first response after a
 * reset also picks the term shown in the spinner. Each response replaces mRatioRecords, which
 * ExpAdapter reads directly, so the list and the adapter share that one collection.
 */
package lt.jalvivia.manodienynas.ratio;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.LinkedList;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.fragments.DiaryiumActivityFragment;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.entities.ClassEntity;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;

public class RatingFragment extends DiaryiumActivityFragment implements IDiaryActivity {

    private final String LOG_TAG = "RATING_ACTIVITY";
    private static final int[] EMPTY_STATE_SET = new int[]{};
    /**
     * Passed to the indicator drawable so that it can draw its expanded look.
     */
    private static final int[] GROUP_EXPANDED_STATE_SET = new int[]{android.R.attr.state_expanded};
    /**
     * Indexed by isExpanded ? 1 : 0 in getGroupView, so the order of the two entries matters.
     */
    private static final int[][] GROUP_STATE_SETS = new int[][]{
            EMPTY_STATE_SET, // 0
            GROUP_EXPANDED_STATE_SET // 1
    };

    private ExpandableListView mExpList;
    private ExpAdapter mAdapter;
    /**
     * Element 0 is the summary record and the lesson records follow, in the order RatioListParser
     * builds them.
     */
    private LinkedList<RatioRecord> mRatioRecords = new LinkedList<>();

    private LinearLayout mFilter;
    private CheckedTextView mChildLevelSwitcher;
    private Spinner mTermSpinner;
    private Spinner mClassSpinner;

    /**
     * Zero-based term position in the spinner; -1 means that the next response chooses the term.
     */
    private int mCheckTerm = -1;
    /**
     * Counts class spinner selection callbacks, so that the first one can be ignored.
     */
    private int mCheckClass = 0;
    /**
     * True only between a touch on the term spinner and the next selection callback, which
     * separates user picks from setSelection and adapter changes.
     */
    private boolean mUserTouchTermSpinner = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ratio, container, false);
        setupFilter(v);

        mExpList = (ExpandableListView) v.findViewById(R.id.expandable_list);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onCreateView because it needs getActivity() to inflate rows.
        mAdapter = new ExpAdapter();
        mExpList.setAdapter(mAdapter);
    }

    @Override
    public void onActiveAccountChange() {
        resetTermsSpinner();
        requestRatings();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when no one is logged in, because requestRatings and resetTermsSpinner both read
        // the active school and child from Globals.
        if (Globals.getInstance().isLoggedIn()) {
            resetTermsSpinner();
            requestRatings();
        }
    }

    private void requestRatings() {
        // The progress dialog is shown before every request, including each filter change.
        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        params.put("class_type", String.valueOf(Globals.getInstance().ActiveChild().getSchoolClass().TypeID()));
        // Sent one-based: position 1 becomes "2", and right after a reset (-1) "0" is sent, which
        // lets the response choose the term.
        params.put("termInt", String.valueOf(mCheckTerm + 1));
        // Sends the class spinner's index, not its text.
        params.put("all_classes", String.valueOf(mClassSpinner.getSelectedItemPosition()));
        params.put("only_pupil_level", mChildLevelSwitcher.isChecked() ? "1" : "0");
        // The handler reports back to this fragment through handlingDone or handlingError.
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), "child_rating", params);
    }

    @Override
    public void handlingDone(Object o) {
        // Only the first response after resetTermsSpinner sets the term. Later responses keep the
        // user's choice.
        if (mCheckTerm == -1) {
            mCheckTerm = RatioTermParser.parse(o.toString());
            // Turns the server's one-based term into a spinner position: termInterval 2 gives
            // position 1, while 0 (a missing value) stays 0.
            if (mCheckTerm > 0) mCheckTerm--;
            // Cleared before setSelection so that the callback it triggers does not start a second
            // request.
            mUserTouchTermSpinner = false;
            mTermSpinner.setSelection(mCheckTerm);
        }
        ArrayList<RatioRecord> result = RatioListParser.parse(o.toString());
        Log.d(LOG_TAG, result.toString());
        // The contents are replaced rather than the list itself, because the adapter keeps reading
        // this same mRatioRecords object.
        mRatioRecords.clear();
        mRatioRecords.addAll(result);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void handlingError(String error) {
        // Errors are shown only while the fragment is visible and only when a message is present.
        if(isVisible() && error != null){
            Notification.show(getActivity(), error);
        }
    }

    private void setupFilter(View v) {
        mFilter = (LinearLayout) v.findViewById(R.id.filter_layout);

        mChildLevelSwitcher = (CheckedTextView) v.findViewById(R.id.level_switcher);
        mChildLevelSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckedTextView) v).toggle();
                requestRatings();
            }
        });

        mTermSpinner = (Spinner) v.findViewById(R.id.term);
        mTermSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Reloads only for user picks. The flag is cleared after every callback, whether
                // or not it caused a request.
                if (mUserTouchTermSpinner) {
                    mCheckTerm = position;
                    requestRatings();
                }
                mUserTouchTermSpinner = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mTermSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mUserTouchTermSpinner = true;
                }
                // Returning false lets the spinner still handle the touch and open its dropdown.
                return false;
            }
        });

        mClassSpinner = (Spinner) v.findViewById(R.id.class_selector);
        String[] cItems = getResources().getStringArray(R.array.class_level);

        ArrayAdapter<String> classLevelAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, cItems);

        classLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mClassSpinner.setAdapter(classLevelAdapter);
        mClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The first selection callback only raises the count to 1. Each later selection,
                // from 2 on, reloads the ratings.
                mCheckClass++;
                if (mCheckClass > 1) {
                    requestRatings();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button toggleFilter = (Button) v.findViewById(R.id.toggle_filter);
        toggleFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button sender = (Button) view;
                RatingFragment.this.toggleFilter(sender);
            }
        });
    }

    /**
     * Flips the filter panel between GONE and VISIBLE and sets the button text to the opposite
     * action.
     */
    private void toggleFilter(Button sender) {
        if (mFilter.getVisibility() == View.GONE) {
            sender.setText(getResources().getString(R.string.hide_filter));
            mFilter.setVisibility(View.VISIBLE);
        } else {
            mFilter.setVisibility(View.GONE);
            sender.setText(getResources().getString(R.string.show_filter));
        }
    }

    private void resetTermsSpinner() {
        // Resetting both fields makes the next response choose the term, and keeps the adapter
        // change from acting as a user pick.
        mUserTouchTermSpinner = false;
        mCheckTerm = -1;

        int type = Globals.getInstance().ActiveChild().getSchoolClass().TypeID();
        // Any class type other than trimesters or semesters leaves the spinner with no terms.
        String[] terms = new String[]{};
        if (type == ClassEntity.TRIMESTERS_TYPE) {
            terms = getResources().getStringArray(R.array.trimesters);
        } else if (type == ClassEntity.SEMESTERS_TYPE) {
            terms = getResources().getStringArray(R.array.semesters);
        }
        ArrayAdapter<String> termsAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, terms);

        termsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTermSpinner.setAdapter(termsAdapter);
    }

    /**
     * Cached in each child row's tag, so recycled rows skip findViewById.
     */
    public static class ItemViewHolder {
        public TextView label;
        public TextView value;
        public LinearLayout separator;
    }

    public static class GroupViewHolder {
        public TextView title;
        public ImageView indicator;
    }

    /**
     * Groups are mRatioRecords entries and children are each record's data items. It reads the
     * fragment's list directly, so calls to notifyDataSetChanged must follow any change to that
     * list.
     */
    public class ExpAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mRatioRecords.get(groupPosition).getData().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Joins the two positions as decimal digits, for example group 1 and child 2 give id
            // 12.
            return Integer.parseInt("" + groupPosition + childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ratio_list_item, parent, false);
                holder = new ItemViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.item_label);
                holder.value = (TextView) convertView.findViewById(R.id.item_value);
                holder.separator = (LinearLayout) convertView.findViewById(R.id.separator);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            RatioRecord ratioRecord = mRatioRecords.get(groupPosition);
            RatioRecordDataItem ratioRecordDataItem = ratioRecord.getData().get(childPosition);
            holder.label.setText(ratioRecordDataItem.getLabel());
            holder.value.setText(ratioRecordDataItem.getValue());
            // The separator is shown only under items marked as underlined.
            if (ratioRecordDataItem.isUnderlined()) {
                holder.separator.setVisibility(View.VISIBLE);
            } else {
                holder.separator.setVisibility(View.GONE);
            }
            // The colour is set in both branches, so a recycled row never keeps the previous
            // item's highlight.
            if (ratioRecordDataItem.isHighlighted()) {
                holder.label.setTextColor(getResources().getColor(R.color.light_green_d));
            } else {
                holder.label.setTextColor(getResources().getColor(R.color.black));
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int i) {
            return mRatioRecords.get(i).getData().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mRatioRecords.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mRatioRecords.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The position is the id, which hasStableIds reports as stable.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.expandable_list_group, parent, false);
                holder = new GroupViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.lesson_name);
                holder.indicator = (ImageView) convertView.findViewById(R.id.group_indicator);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            RatioRecord ratioRecord = mRatioRecords.get(groupPosition);
            holder.title.setText(ratioRecord.getLabel());
            // A single group, for example only the summary, is always expanded and its indicator
            // is hidden.
            if (getGroupCount() == 1) {
                mExpList.expandGroup(groupPosition);
                holder.indicator.setVisibility(View.INVISIBLE);
            } else {
                holder.indicator.setVisibility(View.VISIBLE);
                int stateSetIndex = (isExpanded ? 1 : 0);
                Drawable d = holder.indicator.getDrawable();
                // Sets the drawable state to match expanded or collapsed, using GROUP_STATE_SETS.
                d.setState(GROUP_STATE_SETS[stateSetIndex]);
            }


            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are display-only.
            return false;
        }
    }
}
