package lt.jalvivia.calendardatepicker;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One calendar day. Months are 1-based (March is 3). A day is clickable unless made otherwise;
 * active and highlighted start false. toString gives "yyyy-MM-dd", zero padded.
 */
public class Day implements Parcelable {
	private int year;
	private int month;
	private int day;
	private boolean active = false;
	private boolean clickable = true;
	private boolean highlighted = false;

	public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
		@Override
		public Day createFromParcel(Parcel in) {
			return new Day(in);
		}

		@Override
		public Day[] newArray(int size) {
			return new Day[size];
		}
	};

	public Day() {

	}

	public Day(int year, int month, int day) {
		this(year, month, day, true);
	}

	public Day(int year, int month, int day, boolean clickable) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.clickable = clickable;
	}

	/**
	 * Reads what writeToParcel wrote: the date, then the flags.
	 */
	protected Day(Parcel in) {
		year = in.readInt();
		month = in.readInt();
		day = in.readInt();
		active = in.readInt() == 1;
		clickable = in.readInt() == 1;
		highlighted = in.readInt() == 1;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Same year, month and day; the flags are not compared. False for null.
	 */
	public boolean isEqualsToDate(Day other) {
		return other != null && year == other.year && month == other.month && day == other.day;
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(year);
		out.writeInt(month);
		out.writeInt(day);
		out.writeInt(active ? 1 : 0);
		out.writeInt(clickable ? 1 : 0);
		out.writeInt(highlighted ? 1 : 0);
	}
}
