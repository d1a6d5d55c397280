/*
 * Shows one remark's teacher, text, date and subject. The data comes straight from intent extras,
 * or, when the screen was opened from a push notification, it is fetched from the remark service
 * by its id. On every resume the activity also removes that id from the stored set of unseen
 * remarks and rewrites the new-event counters in the user's preferences. A fetched reply comes
 * back through handlingDone, which fills the same views as the extras path.
 */
package lt.jalvivia.manodienynas;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import lt.jalvivia.manodienynas.fragments.RemarksFragment;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONException;

/**
 * Shows remark details.
 */
public class RemarkActivity extends MyAppCompatActivity implements IDiaryActivity
{
	private static final String LOG_TAG = "REMARK_ACTIVITY";
	/**
	 * Remark subject
	 */
	public static final String SUBJECT = "subject";
	/**
	 * Teacher name
	 */
	public static final String TEACHER = "teacher";
	/**
	 * Remark text
	 */
	public static final String REMARK = "remark";
	/**
	 * Remark date
	 */
	public static final String DATE = "date";
	/**
	 * Remarks ID for loading details from server
	 */
	public static final String FID = "fid";
	
	private TextView mTeacher, mRemark, mDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_remark);
		
		mTeacher = (TextView) findViewById(R.id.teacher);
		mRemark = (TextView) findViewById(R.id.remark);
		mDate = (TextView) findViewById(R.id.date);
		
		setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Intent intent = getIntent();
		
		// Without extras there is no remark to show, so the screen reports an error and closes.
		if (intent.getExtras() == null)
		{
			Notification.show(this, getString(R.string.error));
			
			finish();
		}
		else
		{
			// A missing fid extra reads as 0.
			int fid = intent.getIntExtra(FID, 0);
			
			// String sets in SharedPreferences exist only from API 11, so the counter update is
			// skipped on older devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				refreshCounters(fid);
			}
			
			// Push intents carry only the id, so the details must be fetched; other callers pass
			// every field as an extra.
			if (intent.getBooleanExtra("from_push", false))
			{
				requestData(fid);
			}
			else
			{
				
				String teacher = intent.getStringExtra(TEACHER);
				String remark = intent.getStringExtra(REMARK);
				String subject = intent.getStringExtra(SUBJECT);
				String date = intent.getStringExtra(DATE);
				
				mTeacher.setText(teacher);
				mRemark.setText(remark);
				mDate.setText(date);
				
				setTitle(subject);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void refreshCounters(int fid)
	{
		// The counters live in a per-user preferences file whose name comes from the saved user
		// data.
		SharedPreferences pref = getSharedPreferences(UserData.load(this).getUserSpecificPreferencesName(), MODE_PRIVATE);
		int total = pref.getInt("new_events_total", 0);
		int value = pref.getInt("title_activity_remarks", 0);
		
		Set<String> id_set = pref.getStringSet("id_set_remarks", null);
		
		if (id_set != null)
		{
			// work on a copy, the returned set must not be modified
			id_set = new HashSet<>(id_set);
			
			if (id_set.contains(String.valueOf(fid)))
			{
				id_set.remove(String.valueOf(fid));
				// Example: total 10, remarks counter 3, set {5, 7, 9} and fid 7. The set shrinks
				// to 2 entries, so total becomes 10 - 3 + 2 = 9 and the remarks counter becomes 2.
				// An fid not in the set changes nothing.
				total = total - value + id_set.size();
				value = id_set.size();
			}
		}
		
		SharedPreferences.Editor edit = pref.edit();
		
		// Clamped so the stored total never goes below zero when the stored counters disagree.
		if (total < 0)
		{
			total = 0;
		}
		
		edit.putInt("new_events_total", total);
		edit.putInt("title_activity_remarks", value);
		// force_reload is written on every call, even when no id was removed.
		edit.putBoolean("force_reload", true);
		edit.putStringSet("id_set_remarks", id_set);
		edit.apply();
		
		// RESULT_OK is set whether or not the remark was among the unseen ones.
		this.setResult(RESULT_OK);
	}
	
	private void requestData(int id)
	{
		DiaryProgressDialog.show(getString(R.string.progressText), this);
		
		String url = Globals.REMARK_SERVICE_URL_LNG;
		// The service URL template takes the user's language code.
		url = String.format(Locale.ENGLISH, url, Globals.getInstance().getUserLanguage());
		
		RequestParams params = new RequestParams();
		params.put("username", Globals.getInstance().login());
		params.put("password", Globals.getInstance().password());
		params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
		params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
		params.put("remark_id", String.valueOf(id));
		
		JSONResponseHandler handler = new JSONResponseHandler(this, true);
		JSONPoster poster = new JSONPoster(handler);
		
		poster.post(this, "get_child_remark", params, url);
	}
	
	@Override
	public void handlingDone(Object body)
	{
		SimpleResponse gottenData = SimpleResponseJSONParser.parse(body.toString());
		
		if (gottenData != null && gottenData.getStatus() == 200)
		{
			try
			{
				RemarksFragment.Remark remark = RemarksFragment.RemarkParser.parse(gottenData.getDataAsJSONObject());
				
				setTitle(remark.getSubject());
				mTeacher.setText(remark.getTeacher());
				mRemark.setText(remark.getText());
				// The server's date is shortened for display in the user's language.
				mDate.setText(Globals.makeDateShort(remark.getDate(), true, Globals.getInstance().getUserLanguage()));
			}
			catch (JSONException e)
			{
				// A remark that cannot be parsed shows the generic error; a null or non-200 reply
				// leaves the views unchanged.
				this.handlingError(getString(R.string.error));
			}
		}
	}
	
	@Override
	public void handlingError(String error)
	{
		// A null message is ignored, so nothing is shown.
		if (error != null)
		{
			Notification.show(this, error);
		}
	}
}
