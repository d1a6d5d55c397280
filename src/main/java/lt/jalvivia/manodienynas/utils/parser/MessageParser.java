/*
 * Parses a JSON array of message threads into MessageBound objects, each with a sender,
 * recipients, attachments and flags. parseTree reads every element and calls itself on the
 * element's "sub" value, so replies form a tree of sub-mails. parse returns only the first
 * top-level node, or null when none was read. An element with a missing or mistyped required field
 * is skipped, and its siblings are still read.
 */
package lt.jalvivia.manodienynas.utils.parser;

import java.util.ArrayList;
import java.util.Iterator;

import lt.jalvivia.manodienynas.utils.entities.MailAttachment;
import lt.jalvivia.manodienynas.utils.entities.MessageBound;
import lt.jalvivia.manodienynas.utils.entities.MessageSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageParser {
	private static String LOG_TAG = "MESSAGE_PARSER";
	public static MessageBound parse ( String jsonString ){
		ArrayList<MessageBound> tree = parseTree(jsonString);
		// Only the first root is returned, and any further top-level elements are dropped.
		return tree.size() == 0 ? null : tree.get(0);
	}

	private static ArrayList<MessageBound> parseTree ( String jsonString ){
		ArrayList<MessageBound> messages = new ArrayList<MessageBound>();
		// Null and the exact text "[]" give an empty list, which parse turns into null.
		if ( jsonString == null ) return messages;
		if ( jsonString.equals("[]") ) return messages;
		
		try {
			JSONArray messageArray = new JSONArray(jsonString);
			for ( int i = 0; i < messageArray.length(); i++ ){
				try {
					JSONObject object = messageArray.getJSONObject(i);
					JSONObject info = object.getJSONObject("info");
					// sub is taken as text so that it can be passed back into parseTree, which
					// happens only after the rest of this element has succeeded.
					String subJson = object.getString("sub");
					MessageBound message = new MessageBound();
					
					message.setCreated(info.getString("created"));
					message.setId(info.getLong("id"));
					message.setLabel(info.getString("label"));
					String text = info.getString("text");
					// A text equal to "null" is stored as an empty string.
					if ( text.equals("null") ){
						text = "";
					}
					message.setText(text);
					
					String name = info.getString("sender_name");
					String lastName = info.getString("sender_surname");
					long glid = info.getLong("sender_glid");
					
					// Sender first and last names equal to "null" are blanked the same way before
					// the sender is built.
					if ( name == null || name.equals("null") ){
						name = "";
					}
					
					if ( lastName == null || lastName.equals("null") ){
						lastName = "";
					}
					
					MessageSender ms = new MessageSender(glid, name, lastName);
					ms.setType(info.getString("sender_type"));
					
					message.setSender(ms);
					// hasUnread and unread are integers, and only 1 sets the flag, so any other
					// number counts as false.
					message.setHasUnread(info.getInt("hasUnread") == 1);
					message.setUnread(info.getInt("unread") == 1);
					
					// is_advert is optional, and when it is absent the flag keeps the MessageBound
					// default.
					if ( info.has("is_advert") ){
						message.setAdvert( info.getBoolean("is_advert") );
					}
					
					// Any exception from the files object, such as the object being absent or an
					// entry missing a key, stops attachment reading, and attachments added before
					// the failing entry remain.
					try {
					JSONObject files = info.getJSONObject("files");
					// files is an object keyed by arbitrary names; the keys are ignored and only
					// each value is read.
					Iterator<?> itFile = files.keys();
					while (itFile.hasNext()){
						String key = (String)itFile.next();
						JSONObject fileObject = files.getJSONObject(key); 
						MailAttachment a = new MailAttachment();
						a.setId(fileObject.getLong("id"));
						a.setName(fileObject.getString("fileName"));
						a.setSize(fileObject.getString("fileSizeFriendly"));
						a.setType(fileObject.getString("fileExtension"));
						message.addAttachment(a);
					}
					} catch (Exception e){
						// attachments are optional
					}
					
					// Unlike attachments, recipients is required: a missing array throws
					// JSONException and the whole message is skipped.
					JSONArray recipients = info.getJSONArray("recipients");
					for ( int j = 0; j < recipients.length(); j++ ){
						JSONObject ro = recipients.getJSONObject(j);
						MessageSender mr = new MessageSender(); 
						mr.setName(ro.getString("name"));
						mr.setLastName(ro.getString("surname"));
						mr.setFullName(ro.getString("fullname"));
						mr.setId(ro.getLong("glid"));
						message.addRecipient(mr);
					}					
					// The recursive call catches its own errors, so a broken reply never drops its
					// parent message.
					message.setSubMails(parseTree(subJson));				
					messages.add(message);
				} catch (JSONException e) {
					// A bad element is logged and skipped, and the loop goes on with the next
					// index.
					e.printStackTrace();
				}  
			}
		} catch (JSONException e) {
			// Only a top-level text that cannot be parsed as an array ends up here, and it leaves
			// the list empty.
			e.printStackTrace();
		}
		return messages;
	}
}
