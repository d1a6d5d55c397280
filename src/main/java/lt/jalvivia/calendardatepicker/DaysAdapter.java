package lt.jalvivia.calendardatepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Styles each cell in a fixed order: active, then non-clickable, then highlighted. A later
 * matching state overrides an earlier state's colour or background.
 */
public class DaysAdapter extends ArrayAdapter<Day> {

	/**
	 * A 0 means unset and keeps the inflated style, so a colour value of 0 can never be applied.
	 */
	private int activeColor = 0;
	private int nonclickableColor = 0;
	private int activeBackground = 0;
	private int nonclickableBackground = 0;
	private int highlightedColor = 0;
	private int highlightedBackground = 0;

	private int layoutResource;

	public DaysAdapter(Context context, int layoutResource,
			ArrayList<Day> days) {
		super(context, layoutResource, days);
		this.layoutResource = layoutResource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Day day = getItem(position);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A fresh view is inflated for every position, so no earlier cell's styling carries over.
		View v = inflater.inflate(layoutResource, parent, false);
		TextView textView = (TextView) v.findViewById(R.id.calendar_item);
		textView.setText(String.valueOf(getItem(position).getDay()));

		if (day.isActive()) {
			if (activeColor != 0) {
				textView.setTextColor(activeColor);
			}

			if (activeBackground != 0) {
				textView.setBackgroundResource(activeBackground);
			}
		}

		if (!day.isClickable()) {
			if (nonclickableColor != 0) {
				textView.setTextColor(nonclickableColor);
			}

			if (nonclickableBackground != 0) {
				textView.setBackgroundResource(nonclickableBackground);
			}
		}

		if (day.isHighlighted()) {
			if (highlightedColor != 0) {
				textView.setTextColor(highlightedColor);
			}

			if (highlightedBackground != 0) {
				textView.setBackgroundResource(highlightedBackground);
			}
		}

		return v;
	}

	public void setActiveColor(int activeColor) {
		this.activeColor = activeColor;
	}

	public void setNonclickableColor(int nonclickableColor) {
		this.nonclickableColor = nonclickableColor;
	}

	public void setActiveBackground(int activeBackground) {
		this.activeBackground = activeBackground;
	}

	public void setNonclickableBackground(int nonclickableBackground) {
		this.nonclickableBackground = nonclickableBackground;
	}
	
	public void setHighlightedBackground(int highlightedBackground) {
		this.highlightedBackground = highlightedBackground;
	}
	
	public void setHighlightedColor(int highlightedColor){
		this.highlightedColor = highlightedColor;
	}
}
