/*
 * A horizontal RecyclerView that shows a run of days ending today and grows to the left as the
 * user scrolls to its start or selects an earlier date. The outer mDays list is the same instance
 * the adapter reads, so prepended days appear after notifyDataSetChanged. The selection,
 * highlighted dates, attention dates and highlighted-only flag live in the outer view and are read
 * during each bind. Binding colours each row and marks the day matching mDaySelected as active.
 * Listeners are told when a day is tapped and when earlier days are prepended.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.DatePickerDay;

public class LineDatePicker extends RecyclerView {

    public interface OnDaySelectListener {
        void onDaySelect(DatePickerDay day);
    }

    public interface OnPrependListener {
        void onPrependListener(String to);
    }

    final private String LOG_TAG = "LINEAR_DATE_PICKER";
    /**
     * The first load adds 7 days, today and the six before it. Each later prepend adds 6, because
     * addDays skips the start day, which is already in the list.
     */
    final private int DAYS_INTERVAL = 7;
    final private int DIRECTION_LEFT = 1;
    final private int DIRECTION_RIGHT = 2;

    private DatePickerAdapter mDatePickerAdapter;
    private OnDaySelectListener mOnDaySelectListener;
    private OnPrependListener mPrependListener;
    private DatePickerDay mDaySelected;
    private LinearLayoutManager mLayoutManager;
    private ArrayList<DatePickerDay> mDays;
    private ArrayList<String> mHighlighted;
    private Set<String> mDatesWithAttention;
    private boolean mHiglightedOnly = false;

    public LineDatePicker(Context context) {
        super(context);

        if (!isInEditMode()) {
            init();
        }
    }

    public LineDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init();
        }
    }

    public LineDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            init();
        }
    }

    public void setHiglightedOnly(boolean state) {
        mHiglightedOnly = state;
    }

    public void setOnPrependListener(OnPrependListener listener) {
        mPrependListener = listener;
    }

    public void init() {
        mDays = new ArrayList<>();
        mHighlighted = new ArrayList<>();
        // Runs before the adapter is created, so the adapter first binds to seven days already in
        // place.
        addDays(null, DIRECTION_LEFT);

        mDatePickerAdapter = new DatePickerAdapter(getContext(), mDays);
        setAdapter(mDatePickerAdapter);

        this.mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLayoutManager.setStackFromEnd(false);
        setLayoutManager(mLayoutManager);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The list is extended only when the scroll has settled with index 0 fully
                // visible, not while the scroll is still moving.
                if (mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0 && newState == SCROLL_STATE_IDLE) {
                    addDays(mDays.get(0), DIRECTION_LEFT);
                    mDatePickerAdapter.notifyDataSetChanged();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            // After six days are prepended, the old first day sits at index 6
                            // (DAYS_INTERVAL - 1). Scrolling there keeps it in view instead of
                            // jumping to the new start. The scroll is posted so it runs after the
                            // data change is laid out.
                            mLayoutManager.scrollToPosition(DAYS_INTERVAL - 1);
                        }
                    });

                    if (mPrependListener != null) {
                        // Reports the new earliest day in DatePickerDay.toString() form.
                        mPrependListener.onPrependListener(mDays.get(0).toString());
                    }
                }
            }
        });
    }

    public String getRangeStart() {
        if (mDays == null || mDays.isEmpty()) {
            return null;
        }

        return mDays.get(0).toString();
    }

    public void setDatesWithAttention(Set<String> days) {
        // A null set is replaced with an empty one. Otherwise the caller's set is kept by
        // reference, so later changes to it show on the next bind.
        mDatesWithAttention = (days == null) ? new HashSet<String>() : days;

        if (mDatePickerAdapter != null) {
            mDatePickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Matched by DatePickerDay.toString(). Duplicates are kept; only clearHighlightedDates empties the list.
     */
    public void addHighlightedDates(ArrayList<String> dates) {
        mHighlighted.addAll(dates);
        mDatePickerAdapter.notifyDataSetChanged();
    }

    public void clearHighlightedDates() {
        mHighlighted.clear();
        mDatePickerAdapter.notifyDataSetChanged();
    }

    public void addHighlightedDate(String date) {
        mHighlighted.add(date);
        mDatePickerAdapter.notifyDataSetChanged();
    }

    public void setDaySelected(String date) {
        if (null == date) {
            return;
        }

        // The previous day is set inactive before the future-date check below, so a rejected date
        // still clears the old active flag.
        if (mDaySelected != null) {
            mDaySelected.setActive(false);
        }

        // A fresh instance, not the one in mDays. onBindViewHolder swaps mDaySelected for the
        // matching list instance when that row is bound.
        final DatePickerDay day = new DatePickerDay(date);

        if (day.toDate().after(new Date())) {
            return;
        }

        // Extends the list back to the date so that getDayPosition can find it.
        fixDays(day);

        mDaySelected = day;
        mDaySelected.setActive(true);
        mDatePickerAdapter.notifyDataSetChanged();

        // Posted so the scroll runs after the notified data has been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                getLayoutManager().scrollToPosition(getDayPosition(day));
            }
        });
    }

    /**
     * A linear search by date. An empty list gives 0, and a date that is not found gives the last
     * index, which is the newest day.
     */
    private int getDayPosition(DatePickerDay day) {
        int position = 0;
        int size = mDays.size();

        if (size == 0) {
            return position;
        }

        for(int i = 0; i < size; i++) {
            if (mDays.get(i).isEqualsToDate(day)) {
                return i;
            }
        }

        if (size > 0) {
            position = size - 1;
        }

        return position;
    }

    /**
     * Prepends days to the left of the range until it covers the given day.
     */
    private void fixDays(DatePickerDay day) {
        // Each pass prepends 6 days. A date 20 days before the current first day takes four passes
        // (6, 12, 18, 24).
        while(day.toDate().before(mDays.get(0).toDate())) {
            addDays(mDays.get(0), DIRECTION_LEFT);
        }
    }

    public void setOnDaySelectListener(OnDaySelectListener onDaySelectListener) {
        this.mOnDaySelectListener = onDaySelectListener;
    }

    /*
    * Only prepending to the left is supported.
    * */
    private void addDays(DatePickerDay startDate, int appendTo) {
        // Only leftward growth exists; any other direction value is treated as left.
        if (appendTo == DIRECTION_RIGHT) {
            throw new UnsupportedOperationException();
        }

        int from = 0;

        Calendar cal;

        // With no start date the range is anchored on today and includes it (from = 0); otherwise
        // the start day is already listed, so from = 1 skips it.
        if (null == startDate) {
            cal = Calendar.getInstance();
        } else {
            from = 1;
            // DatePickerDay months are 1-based, while Calendar months are 0-based.
            cal = new GregorianCalendar(startDate.getYear(), startDate.getMonth() - 1,
                    startDate.getDay());
        }

        for (int i = from; i < DAYS_INTERVAL; i++) {
            // The day number may go to zero or below, and the lenient GregorianCalendar rolls it
            // into the previous month. For example, 3 March with i = 5 gives day -2, which becomes
            // 26 February in a non-leap year.
            final int dayOffset = cal.get(Calendar.DAY_OF_MONTH) - i;
            final Calendar newDate = new GregorianCalendar(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH), dayOffset);
            final DatePickerDay day = new DatePickerDay(newDate.get(Calendar.YEAR),
                    newDate.get(Calendar.MONTH) + 1,
                    newDate.get(Calendar.DAY_OF_MONTH),
                    newDate.get(Calendar.DAY_OF_WEEK));

            // Days are generated newest first and each is inserted at index 0, so mDays stays in
            // ascending date order.
            mDays.add(0, day);
        }
    }

    private class DatePickerAdapter extends RecyclerView.Adapter<DayViewHolder> {

        /**
         * The same list object as the outer mDays, so prepends made by the outer class are visible
         * here.
         */
        private ArrayList<DatePickerDay> mDays;
        private Context mContext;
        /**
         * Position of the active row, updated when that row is bound or tapped.
         */
        private int mActivePosition = 0;

        public DatePickerAdapter(Context context, ArrayList<DatePickerDay> days) {
            this.mDays = days;
            this.mContext = context;
        }

        public int getActivePosition() {
            return mActivePosition;
        }

        @Override
        public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.grade_book_date_picker_item, parent, false);
            return new DayViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DayViewHolder holder, final int position) {
            final DatePickerDay day = mDays.get(position);

            holder.dateLabel.setText(String.valueOf(day.getDay()));
            holder.dayLabel.setText(day.getWeekDayRome());

            // Indexed by month - 1, so the array needs twelve entries. The label shows the month
            // name on one line and the year on the next.
            final String[] months = getResources().getStringArray(R.array.months);
            holder.monthLabel.setText(
                    String.format("%s\n%d", months[day.getMonth() - 1], day.getYear()));

            // Makes the list's own instance the selected one, so that a later setActive(false)
            // reaches the day actually shown.
            if (day.isEqualsToDate(mDaySelected)) {
                day.setActive(true);
                mDaySelected = day;
                mActivePosition = position;
            }

            boolean highlight = mHighlighted.contains(day.toString());

            day.setHighlighted(highlight);

            // In highlighted-only mode, only highlighted days can be tapped; otherwise this bind
            // leaves clickability as it is.
            if (mHiglightedOnly) {
                day.setClickable(highlight);
            }

            // Recycled views keep old colours, so defaults are reset on every bind. The later
            // blocks then override in order: highlighted, active, disabled, and finally the
            // attention colour on the day label.
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.date_picker_bg));
            holder.dateLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date));
            holder.dayLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date));
            holder.monthLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date));

            if (day.isHighlighted()) {
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.date_picker_bg_h));
                holder.dateLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_h));
                holder.dayLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date));
                holder.monthLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date));
            }

            if (day.isActive()) {
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.date_picker_bg_a));
                holder.dayLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_a));
                holder.monthLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_a));
                holder.dateLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_h));
            }

            // In highlighted-only mode, untappable days keep their normal colours instead of being
            // greyed.
            if (!day.isClickable() && !mHiglightedOnly) {
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.date_picker_bg_d));
                holder.dateLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_d));
                holder.dayLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_d));
                holder.monthLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_date_d));
            }

            if (mDatesWithAttention != null && mDatesWithAttention.contains(day.toString())) {
                holder.dayLabel.setTextColor(mContext.getResources().getColor(R.color.date_picker_day_attention));
            }

            // The position is the one captured at bind time. Any later data change triggers
            // notifyDataSetChanged, which rebinds and refreshes it.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (day.isClickable()) {
                        if (mDaySelected != null) {
                            mDaySelected.setActive(false);
                        }
                        day.setActive(true);
                        mDaySelected = day;
                        mActivePosition = position;
                        // The whole list is rebound so that the old active row loses its colours
                        // and the new one gains them.
                        notifyDataSetChanged();

                        if (mOnDaySelectListener != null) {
                            mOnDaySelectListener.onDaySelect(day);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDays.size();
        }
    }

    public static class DayViewHolder extends RecyclerView.ViewHolder {

        TextView dateLabel, dayLabel, monthLabel;

        public DayViewHolder(View itemView) {
            super(itemView);

            this.dateLabel = (TextView) itemView.findViewById(R.id.date_label);
            this.dayLabel = (TextView) itemView.findViewById(R.id.day_label);
            this.monthLabel = (TextView) itemView.findViewById(R.id.month_label);
        }
    }
}
