/*
 * Converts a JSON array of payments into Payment objects with date, type, amount and currency. A
 * null input or any JSON error returns null instead of a partial list.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.Payment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentListParser {
	public static final String TYPE = "type";
	public static final String AMOUNT = "amount";
	public static final String CURRENCY = "currency";
	public static final String DATE = "date";
	
	public static ArrayList<Payment> parse(String json){
		ArrayList<Payment> result = null;
		if ( json == null ) return result;
		
		try {
			JSONArray a = new JSONArray(json);
			result = new ArrayList<Payment>();
			for ( int i = 0; i < a.length(); i++ ){
				JSONObject o = a.getJSONObject(i);
				Payment p = new Payment();
				p.setDate(o.getString(DATE));
				p.setType(o.getString(TYPE));
				// amount is read as a double, so both 12.5 and "12.5" store 12.5.
				p.setAmount(o.getDouble(AMOUNT));
				p.setCurrency(o.getString(CURRENCY));
				
				result.add(p);
			}
		} catch (JSONException e) {
			result = null;
		}
		
		return result;
	}
}
