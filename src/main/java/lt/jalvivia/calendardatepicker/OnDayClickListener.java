package lt.jalvivia.calendardatepicker;

/**
 * Called for every tapped cell, padding days included, on the Context and the registered listener.
 */
public interface OnDayClickListener {
	public void onDayClick(Day day);
}
