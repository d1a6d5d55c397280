/*
 * Turns a JSON response text into a SimpleResponse holding an integer status, a message and the
 * raw JSON text of the data field. parse builds a new Gson instance on each call with the nested
 * Deserializer registered for SimpleResponse, reads the text through a JsonReader, and turns the
 * caught parse failures into null.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;

public class SimpleResponseJSONParser {

	/**
	 * Returns null for null input, malformed JSON, an object without a "status" key, or one with
	 * no "message" or "data" or a null "message", so callers must check for null before reading
	 * the response.
	 */
	public static SimpleResponse parse(String jsonResponse) {
		SimpleResponse r;
		if (jsonResponse == null) {
			r = null;
		} else {

			try {
				// The string is encoded to UTF-8 bytes and read back as a character stream, which
				// the JsonReader then wraps.
				InputStreamReader inputReader =  new InputStreamReader(new ByteArrayInputStream(jsonResponse.getBytes(Charset.forName("UTF-8"))));
				JsonReader reader = new JsonReader(inputReader);
				GsonBuilder gsonBuilder = new GsonBuilder(); 
				// With this adapter registered, Gson does not map fields by reflection, so a
				// SimpleResponse is built only through the constructor call in Deserializer.
				gsonBuilder.registerTypeAdapter(SimpleResponse.class, new Deserializer());
				Gson gson = gsonBuilder.create();
				r = gson.fromJson(reader, SimpleResponse.class);
			} catch (JsonSyntaxException | NullPointerException | UnsupportedOperationException e) {
				e.printStackTrace();
				r = null;
			} 

		}
		return r;
	}

	private static class Deserializer implements JsonDeserializer<SimpleResponse> {
		@Override
		public SimpleResponse deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			JsonObject jsonObject = json.getAsJsonObject();
			// The other keys are read only after the status check, so a reply without "status"
			// makes fromJson return null. "data" is kept as JSON text: an object {"a":1} becomes
			// the string {"a":1}, and a string value keeps its quotes.
			return ( !jsonObject.has("status") ? null : new SimpleResponse(
						jsonObject.get("status").getAsInt(), 
						jsonObject.get("message").getAsString(), 
						jsonObject.get("data").toString()
			) );
		}
	}

}
