/*
 * Converts a JSON array of subscription offers into a list of Subscription objects, returning null
 * for null input or for any parse failure.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.Subscription;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionListParser {

	public static ArrayList<Subscription> parse(String jsonString) {
		ArrayList<Subscription> list;
		if (jsonString == null) {
			list = null;
		} else {
			try {
				JSONArray data = new JSONArray(jsonString);
				list = new ArrayList<Subscription>();
				// Each element must have all five fields, and one bad element discards the whole
				// list. An empty array gives an empty list.
				for (int i = 0; i < data.length(); i++) {
					JSONObject s = data.getJSONObject(i);
					Subscription subscription = new Subscription();
					subscription.setAmount(s.getDouble("amount"));
					subscription.setCurrency(s.getString("currency"));
					subscription.setDuration(s.getInt("duration"));
					subscription.setProviderId(s.getString("provider_product_id"));
					subscription.setTitle(s.getString("title"));
					list.add(subscription);
				}
			} catch (JSONException e) {
				list = null;
			}
		}
		return list;
	}

	
}
