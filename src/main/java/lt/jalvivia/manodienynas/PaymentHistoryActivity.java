/*
 * Screen that fetches the user's payment history from the store service once, on creation, and
 * lists it. requestPayments clears the list, shows the loading label and posts the credentials.
 * The JSON reply goes to handlingDone, which parses it with SimpleResponseJSONParser and
 * PaymentListParser and then either fills the adapter or shows the empty label. Errors hide the
 * loading label and show a notification.
 */
package lt.jalvivia.manodienynas;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.Payment;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.PaymentListParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

public class PaymentHistoryActivity extends MyAppCompatActivity
		implements IDiaryActivity {
	private Adapter adapter;
	private ListView listView;
	private LinearLayout loading;
	private TextView noData;
	/**
	 * Backing list owned by this activity and shared with the adapter, so every change is followed
	 * by notifyDataSetChanged.
	 */
	private ArrayList<Payment> payments = new ArrayList<Payment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_history);

		adapter = new Adapter(this, R.layout.list_item_payment_history,
				payments);
		listView = (ListView) findViewById(R.id.payments_list);
		listView.setAdapter(adapter);

		loading = (LinearLayout) findViewById(R.id.load_data_label);
		noData = (TextView) findViewById(R.id.empty_label);

		// Views and adapter must be set up first, because requestPayments uses both the adapter
		// and the loading label.
		requestPayments();
		// Registers the holder where the base class may show the standard AdView.
		setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
	}

	@Override
	public void handlingDone(Object data) {
		SimpleResponse response = SimpleResponseJSONParser.parse(data
				.toString());
		if (null == response) {
			handlingError(getResources().getString(R.string.error));
		} else {
			// A non-200 reply shows the server message and leaves the list empty.
			if (response.getStatus() != 200) {
				handlingError(response.getMessage());
			} else {
				ArrayList<Payment> pl =
						PaymentListParser.parse(response.getData());
				// The loading label hides on any 200 reply. A null parse result shows the empty
				// label, while an empty non-null list shows neither rows nor that label.
				loading.setVisibility(View.GONE);
				if (pl != null) {
					payments.addAll(pl);
					adapter.notifyDataSetChanged();
				} else {
					noData.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void handlingError(String error) {
		// Every error path hides the loading label; a null message only does that.
		loading.setVisibility(View.GONE);
		if (error != null) {
			Notification.show(getBaseContext(), error);
		}
	}

	private void requestPayments() {
		// Clearing first means a repeated call never duplicates rows.
		payments.clear();
		adapter.notifyDataSetChanged();
		loading.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		params.put("username", Globals.getInstance().login());
		params.put("password", Globals.getInstance().password());

		JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
		JSONPoster poster = new JSONPoster(jsonHandler);
		// The endpoint name is posted to the store URL formatted with the user's language.
		poster.post(this, "get_payment_history", params,
				String.format(Locale.ENGLISH, Globals.STORE_SERVICE_URL_LNG,
						Globals.getInstance().getUserLanguage()));
	}

	private class Adapter extends ArrayAdapter<Payment> {
		private int itemLayout;
		private Context context;

		public Adapter(Context context, int textViewResourceId,
				List<Payment> objects) {
			super(context, textViewResourceId, objects);
			this.itemLayout = textViewResourceId;
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(itemLayout, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.payment_date);
				viewHolder.typeView = (TextView) convertView
						.findViewById(R.id.payment_type);
				viewHolder.amountView = (TextView) convertView
						.findViewById(R.id.payment_amount);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Payment payment = getItem(position);
			// Dates are formatted through Globals.makeDateShort in the user's language.
			viewHolder.dateView.setText(
					Globals.makeDateShort(
							payment.getDate(),
							true,
							Globals.getInstance().getUserLanguage()));
			viewHolder.typeView.setText(payment.getType());
			// Amounts use the default locale here, so the decimal separator follows the device;
			// e.g. 12.5 EUR may show as 12,50 EUR.
			viewHolder.amountView.setText(
					String.format("%.2f %s",
							payment.getAmount(),
							payment.getCurrency()));

			return convertView;
		}
	}

	private class ViewHolder {
		public TextView dateView;
		public TextView typeView;
		public TextView amountView;
	}
}
