package lt.jalvivia.calendardatepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Month view that rebuilds its day grid from one Calendar. The grid is Monday-first, in whole
 * weeks, padded with days from the neighbouring months.
 */
public class CalendarLayout extends LinearLayout implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ExpandedGridView grid;
	/**
	 * The adapter holds this same list, so clearing and refilling it and then calling
	 * notifyDataSetChanged redraws the grid.
	 */
	private ArrayList<Day> days = new ArrayList<Day>();
	/**
	 * Starts empty so the plain constructors work. It must not be null, because every rebuild
	 * loops over it.
	 */
	private ArrayList<Day> highlighted = new ArrayList<Day>();
	private TextView weekDay;
	private TextView monthName;

	private String[] weekDaysShort;
	private String[] weekDaysLong;
	private String[] monthes;

	private LinearLayout titleLayout;

	private Calendar calendar;

	private DaysAdapter adapter;

	private GridView gridHeader;
	private ImageButton previousMonth;
	private ImageButton nextMonth;

	/**
	 * Colours are resolved values, while backgrounds are resource ids. A 0 tells the adapter to
	 * leave that style untouched.
	 */
	private final int activeColor = getResources().getColor(R.color.white);
	private final int nonclickableColor = getResources().getColor(R.color.dark_gray);
	private final int activeBackground = R.color.black;
	private final int nonclickableBackground = 0;
	private final int highlightedColor = 0;
	private final int highlightedBackground = 0;
	
	private OnDayClickListener onDayClickListener;
	private OnMonthChangedListener onMonthChangedListener;

	public CalendarLayout(Context context) {
		super(context);
		// Skipped in the layout editor, which leaves the view without children.
		if (!this.isInEditMode()) {
			initView(context);
		}
	}

	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			initView(context);
		}
	}

	@SuppressLint("NewApi")
	public CalendarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!this.isInEditMode()) {
			initView(context);
		}
	}

	@SuppressLint("NewApi")
	public CalendarLayout(Context context, AttributeSet attrs, int defStyle,
			ArrayList<Day> highlighted) {
		super(context, attrs, defStyle);
		// Assigned before initView, because initView builds the first grid and that already marks
		// highlighted days.
		this.highlighted = highlighted;
		if (!this.isInEditMode()) {
			initView(context);
		}
	}

	public CalendarLayout(Context context, AttributeSet attrs,
			ArrayList<Day> highlighted) {
		super(context, attrs);
		this.highlighted = highlighted;
		if (!this.isInEditMode()) {
			initView(context);
		}
	}

	public CalendarLayout(Context context, ArrayList<Day> highlighted) {
		super(context);
		this.highlighted = highlighted;
		if (!this.isInEditMode()) {
			initView(context);
		}
	}	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next_month) {
			setCalendarGrid(1, 0, 0);

			// Both the hosting Context and the registered listener are told. An object that is
			// both gets the call twice. The live calendar field is passed, not a copy.
			if(getContext() instanceof OnMonthChangedListener){
				((OnMonthChangedListener)getContext()).onMonthChanged(calendar);
			}
			
			if(onMonthChangedListener != null){
				onMonthChangedListener.onMonthChanged(calendar);
			}

		} else if (v.getId() == R.id.previous_month) {
			setCalendarGrid(-1, 0, 0);

			if(getContext() instanceof OnMonthChangedListener){
				((OnMonthChangedListener)getContext()).onMonthChanged(calendar);
			}
			
			if(onMonthChangedListener != null){
				onMonthChangedListener.onMonthChanged(calendar);
			}
		}
	}

	public void setMonthes(String[] monthes) {
		this.monthes = monthes;
		setCalendarGrid(0, 0, 0);
	}

	public void setWeekDaysShort(String[] weekDaysShort) {
		this.weekDaysShort = weekDaysShort;
		gridHeader.setAdapter(new ArrayAdapter<String>(getContext(),
				R.layout.grid_header_item, weekDaysShort));
		setCalendarGrid(0, 0, 0);
	}

	public void setWeekDaysLong(String[] weekDaysLong) {
		this.weekDaysLong = weekDaysLong;
		setCalendarGrid(0, 0, 0);
	}

	public void setTitleBackground(int titleBackground) {
		this.titleLayout.setBackgroundResource(titleBackground);
	}

	private void initView(Context context) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.calendar_layout, this);

		grid = (ExpandedGridView) findViewById(R.id.calendar_grid);
		gridHeader = (GridView) findViewById(R.id.calendar_grid_header);
		previousMonth = (ImageButton) findViewById(R.id.previous_month);
		nextMonth = (ImageButton) findViewById(R.id.next_month);
		monthName = (TextView) findViewById(R.id.month);
		weekDay = (TextView) findViewById(R.id.week_day);
		titleLayout = (LinearLayout) findViewById(R.id.title_layout);

		previousMonth.setOnClickListener(this);
		nextMonth.setOnClickListener(this);

		calendar = Calendar.getInstance();
		// This changes week numbering only. The DAY_OF_WEEK values read below still run from 1
		// (Sunday) to 7 (Saturday).
		calendar.setFirstDayOfWeek(Calendar.MONDAY);

		weekDaysShort = getResources().getStringArray(R.array.week_days_short);
		ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(context,
				R.layout.grid_header_item, weekDaysShort);
		gridHeader.setAdapter(headerAdapter);

		weekDaysLong = getResources().getStringArray(R.array.week_days_long);
		monthes = getResources().getStringArray(R.array.months);

		adapter = new DaysAdapter(context, R.layout.grid_item, days);
		adapter.setActiveColor(activeColor);
		adapter.setActiveBackground(activeBackground);
		adapter.setNonclickableColor(nonclickableColor);
		adapter.setNonclickableBackground(nonclickableBackground);
		adapter.setHighlightedBackground(highlightedBackground);
		adapter.setHighlightedColor(highlightedColor);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

		setCalendarGrid(0, 0, 0);
	}

	public void setCalendarActiveColor(int color) {
		adapter.setActiveColor(color);
		adapter.notifyDataSetChanged();
	}

	public void setCalendarActiveBackground(int resource) {
		adapter.setActiveBackground(resource);
		adapter.notifyDataSetChanged();
	}
	
	public void setCalendarHighlightedColor(int color) {
		adapter.setHighlightedColor(color);
		adapter.notifyDataSetChanged();
	}

	public void setCalendarHighlightedBackground(int resource) {
		adapter.setHighlightedBackground(resource);
		adapter.notifyDataSetChanged();
	}

	public void setCalendarNonclickableColor(int color) {
		adapter.setNonclickableColor(color);
		adapter.notifyDataSetChanged();
	}

	public void setCalendarNonclickableBackground(int resource) {
		adapter.setNonclickableBackground(resource);
		adapter.notifyDataSetChanged();
	}
	
	public void setCalendarHighlighted(ArrayList<Day> days){
		this.highlighted = days;
		setCalendarGrid(0, 0, 0);
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public ExpandedGridView getGrid() {
		return grid;
	}

	public ImageButton getPreviousMonthButton() {
		return previousMonth;
	}

	public ImageButton getNextMonthButton() {
		return nextMonth;
	}

	/**
	 * month is zero-based like Calendar.MONTH. A month of -1 keeps the month, and 0 keeps the day
	 * or the year. Values are only set, so out-of-range ones roll over under the default lenient
	 * Calendar.
	 */
	public void setCalendarDate(int year, int month, int day) {
		if (month != -1) {
			calendar.set(Calendar.MONTH, month);
		}

		if (day != 0) {
			calendar.set(Calendar.DAY_OF_MONTH, day);
		}

		if (year != 0) {
			calendar.set(Calendar.YEAR, year);
		}

		setCalendarGrid(0, 0, 0);
	}

	public void setCalendarDate(Day day) {
		// Day months are one-based, so 3 becomes Calendar month 2. A Day month of 0 becomes -1 and
		// leaves the month unchanged.
		setCalendarDate(day.getYear(), day.getMonth() - 1, day.getDay());
	}
	
	public void setOnDayClickListener(OnDayClickListener onDayClickListener){
		this.onDayClickListener = onDayClickListener;
	}
	
	public void setOnMonthChangedListener(OnMonthChangedListener onMonthChangedListener){
		this.onMonthChangedListener = onMonthChangedListener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Padding days from the neighbouring months are reported too.
		Day day = (Day) parent.getAdapter().getItem(position);
		
		if(getContext() instanceof OnDayClickListener){
			((OnDayClickListener)getContext()).onDayClick(day);
		}
		
		if(onDayClickListener != null){
			onDayClickListener.onDayClick(day);
		}
	}
	
	/**
	 * Arguments are offsets added to the calendar, not values, and all zeros just rebuild the
	 * grid. Adding a month to 31 January lands on the last day of February.
	 */
	private void setCalendarGrid(int month, int day_of_month, int year) {

		if (month != 0) {
			calendar.add(Calendar.MONTH, month);
		}

		if (day_of_month != 0) {
			calendar.add(Calendar.DAY_OF_MONTH, day_of_month);
		}

		if (year != 0) {
			calendar.add(Calendar.YEAR, year);
		}

		final int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
		final int todayMonth = calendar.get(Calendar.MONTH);
		final int todayYear = calendar.get(Calendar.YEAR);

		final Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.MONTH, todayMonth);
		c1.set(Calendar.YEAR, todayYear);
		c1.set(Calendar.DAY_OF_MONTH, 1);
		// Monday-first column of the 1st: Monday gives 1, and Sunday (DAY_OF_WEEK 1) gives 7.
		int tailLength = (c1.get(Calendar.DAY_OF_WEEK) - 1) == 0 ? 7 : c1
				.get(Calendar.DAY_OF_WEEK) - 1;

		final Calendar c2 = Calendar.getInstance();
		c2.set(Calendar.DAY_OF_MONTH, 1);
		c2.set(Calendar.MONTH, todayMonth);
		c2.set(Calendar.YEAR, todayYear);
		// Day 1 is set before stepping back, so the step never rolls over a shorter month.
		c2.add(Calendar.MONTH, -1);

		days.clear();

		// This yields tailLength - 1 leading days ending on the previous month's last day. For a
		// month starting on Wednesday, tailLength is 3, which gives days 29 and 30 of a 30-day
		// month. For a Monday start, the first day exceeds the last and nothing is added.
		int previousMonthFirstDay = c2.getActualMaximum(Calendar.DAY_OF_MONTH)
				- (tailLength - 2);
		int previousMonthLastDay = c2.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = previousMonthFirstDay; i < previousMonthLastDay + 1; i++) {
			Day day = new Day(c2.get(Calendar.YEAR),
					c2.get(Calendar.MONTH) + 1, i, false);
			day.setHighlighted(isInHighlighted(day));
			days.add(day);
		}

		for (int i = 1; i <= c1.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
			Day day = new Day(todayYear, todayMonth + 1, i);
			// Only the calendar's own day of month is active.
			day.setActive(i == todayDay);
			day.setHighlighted(isInHighlighted(day));
			days.add(day);
		}

		c2.set(Calendar.MONTH, todayMonth);
		c2.set(Calendar.YEAR, todayYear);
		c2.add(Calendar.MONTH, 1);
		c2.set(Calendar.DAY_OF_MONTH, 1);
		// Same Monday-first column for the next month's 1st. A value of 1 means the shown month
		// ended on Sunday, so no trailing days are added.
		int fillLength = (c2.get(Calendar.DAY_OF_WEEK) - 1) != 0 ? c2
				.get(Calendar.DAY_OF_WEEK) - 1 : 7;

		if (fillLength > 1) {
			// Adds 8 - fillLength days to finish the last week. A next month starting on Wednesday
			// (3) adds 5 days, and one starting on Sunday (7) adds 1.
			for (int i = 0; i < 7 - fillLength + 1; i++) {
				Day day = new Day(c2.get(Calendar.YEAR),
						c2.get(Calendar.MONTH) + 1, i + 1, false);
				day.setHighlighted(isInHighlighted(day));
				days.add(day);
			}
		}

		monthName.setText(todayYear + " - " + getMonthString(todayMonth));
		weekDay.setText(getWeekDayString(calendar.get(Calendar.DAY_OF_WEEK)));

		adapter.notifyDataSetChanged();
	}

	private String getMonthString(int month) {
		// Calendar months run from 0 to 11, and an array shorter than that yields an empty name.
		if (month < monthes.length) {
			return monthes[month];
		} else {
			return "";
		}
	}

	private String getWeekDayString(int weekDay) {
		// DAY_OF_WEEK is 1 for Sunday, so the long names are read Sunday-first, unlike the
		// Monday-first grid.
		if ((weekDay - 1) < weekDaysLong.length) {
			return weekDaysLong[weekDay - 1];
		} else {
			return "";
		}
	}

	/**
	 * Matches by isEqualsToDate, scanning the whole list once per grid cell.
	 */
	private boolean isInHighlighted(Day day){
		
		for(Day d : highlighted){
			if(d.isEqualsToDate(day)){
				return true;
			}
		}
		
		return false;
	}
}
