/*
 * Turns a mailbox JSON response into a MessageBox that holds five folder counters and a list of
 * message items. parse builds a Gson instance with the private Deserializer registered for
 * MessageBox. The Deserializer reads the counters by fixed key and passes each entry of the
 * messages array, turned back into JSON text, to MessageBoxItemParser. A null input, the exact
 * text "[]" or malformed JSON gives null instead of a MessageBox.
 */
package lt.jalvivia.manodienynas.utils.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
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

import lt.jalvivia.manodienynas.utils.entities.MessageBox;
import lt.jalvivia.manodienynas.utils.entities.MessageBoxItem;

public class MessageBoxParser {
	private static final String LOG_TAG = "MESSAGE_BOX_PARSER";
	/**
	 * The Deserializer reads these keys in the order declared here, and the order matters: reading
	 * stops at the first key that is absent.
	 */
	private static final String UNREAD = "total_unread";
	private static final String INBOX = "total_received_parent";
	private static final String IMPORTANT = "starred_parent";
	private static final String SENT = "total_sent";
	private static final String DELETED = "deleted_parent";
	private static final String MESSAGES = "messages";
	
	public static MessageBox parse(String jsonResponse){
		MessageBox result = null;
		// A null input returns null, not an empty MessageBox.
		if ( jsonResponse == null ) return result;
		// Only the exact text "[]" is matched here, and it returns null without being parsed.
		if ( jsonResponse.equals("[]") ) return result;
		try {
			InputStreamReader inputReader = new InputStreamReader(new 
			ByteArrayInputStream(jsonResponse.getBytes(Charset.forName("UTF-8"))));
			JsonReader reader = new JsonReader(inputReader);
			GsonBuilder gsonBuilder = new GsonBuilder();
			// With this adapter registered, fromJson hands every MessageBox it builds to the
			// Deserializer instead of mapping fields by reflection.
			gsonBuilder.registerTypeAdapter(MessageBox.class, new Deserializer());
			Gson gson = gsonBuilder.create();
					
			result = gson.fromJson(reader, MessageBox.class);
		} catch (JsonSyntaxException e){
			// Malformed JSON is only printed, so result stays null and is returned.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Builds a MessageBox from a JSON object. The counters start at 0 and the message list starts
	 * empty, so a partial object still yields a usable MessageBox.
	 */
	private static class Deserializer implements JsonDeserializer<MessageBox> {
		@Override
		public MessageBox deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			
			JsonObject jsonObject = json.getAsJsonObject();			
			MessageBox messageBox = new MessageBox();
			
			int unread = 0;
			int inbox = 0;
			int important = 0;
			int sent = 0;
			int deleted = 0;
			
			JsonArray messages = new JsonArray();
			
			try {
				// get returns null for an absent key, so getAsInt throws NullPointerException. For
				// example, if total_sent is missing, unread, inbox and important are kept, while
				// sent, deleted and messages stay at their defaults even when deleted is present.
				unread = jsonObject.get(UNREAD).getAsInt();
				inbox = jsonObject.get(INBOX).getAsInt();
				important = jsonObject.get(IMPORTANT).getAsInt();
				sent = jsonObject.get(SENT).getAsInt();
				deleted = jsonObject.get(DELETED).getAsInt();
				messages = jsonObject.get(MESSAGES).getAsJsonArray();
			} catch (NullPointerException e){
				// missing fields keep the values read so far
			}
			
			// The setters run after the try, so defaults and partial values are stored in either
			// case.
			messageBox.setUnread(unread);
			messageBox.setInbox(inbox);
			messageBox.setImportant(important);
			messageBox.setSent(sent);
			messageBox.setDeleted(deleted);
			
			// Each item goes back to JSON text and is parsed on its own by MessageBoxItemParser,
			// and whatever that returns is added without a check.
			for ( int i = 0; i < messages.size(); i++ ){
				MessageBoxItem mbi = MessageBoxItemParser.parse(messages.get(i).toString());
				messageBox.addItem(mbi);
			}
			
			return messageBox;
		}
		
	}
}
