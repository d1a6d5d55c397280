package lt.jalvivia.calendardatepicker;

import java.util.Calendar;

/**
 * Receives the widget's own Calendar, so changing it changes the widget.
 */
public interface OnMonthChangedListener {
	public void onMonthChanged(Calendar monthCalendar);
}
