/*
 * Turns one JSON message entry into a MessageBoxItem through Gson, using a custom deserializer
 * that reads each field by key. parse returns null for null input or malformed JSON. The nested
 * Deserializer sets the required fields directly and guards only the subject, the sender name
 * parts, is_advert and null recipients.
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

import lt.jalvivia.manodienynas.utils.entities.MessageBoxItem;

public class MessageBoxItemParser {

    /**
     * JSON key names read by the Deserializer.
     */
    private static final String ID = "id";
    private static final String DIRECTION = "sent_received";
    private static final String CHAIN_LENGTH = "childs_count";
    private static final String IS_ADVERT = "is_advert";
    private static final String DATE = "last_datetime";
    private static final String IMPORTANT = "starred";
    private static final String UNREAD = "read_unread";
    private static final String SUBJECT = "label";
    private static final String SENDER_NAME = "sender_name";
    private static final String SENDER_SURNAME = "sender_surname";
    private static final String SENDER_GLID = "sender_glid";
    private static final String SENDER_TYPE = "sender_type";
    private static final String SCHOOL = "schid";
    private static final String ATTACHEMENTS = "files";
    private static final String RECIPIENTS = "recipients";
    private static final String LOG_TAG = "MESSAGE_BOX_ITEM_PARSER";


    public static MessageBoxItem parse(String jsonResponse) {

        if (jsonResponse == null)
            return null;

        MessageBoxItem item;
        try {
            InputStreamReader inputReader = new InputStreamReader(new ByteArrayInputStream(jsonResponse.getBytes(Charset.forName("UTF-8"))));
            JsonReader reader = new JsonReader(inputReader);
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Registering the deserializer makes Gson build MessageBoxItem only through it, not by
            // reflecting over its fields.
            gsonBuilder.registerTypeAdapter(MessageBoxItem.class, new Deserializer());
            Gson gson = gsonBuilder.create();
            item = gson.fromJson(reader, MessageBoxItem.class);


        } catch (JsonSyntaxException e) {
            // Only JsonSyntaxException is turned into null; a missing required key makes get
            // return null, so the next call throws NullPointerException, which reaches the caller.
            e.printStackTrace();
            item =  null;
        }

        return item;
    }

    private static
    class Deserializer implements JsonDeserializer<MessageBoxItem>{

        @Override
        public MessageBoxItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Expects a JSON object in which every unguarded key is present, since get returns
            // null for an absent key.
            JsonObject jsonObject = json.getAsJsonObject();

            MessageBoxItem item = new MessageBoxItem();

            item.setId(jsonObject.get(ID).getAsLong());
            item.setDirection(jsonObject.get(DIRECTION).getAsInt());
            item.setChainLength(jsonObject.get(CHAIN_LENGTH).getAsInt());
            item.setDate(jsonObject.get(DATE).getAsString());
            // starred counts only when it equals 1, while read_unread is stored as the raw
            // integer.
            item.setImportant(jsonObject.get(IMPORTANT).getAsInt() == 1);
            item.setUnread(jsonObject.get(UNREAD).getAsInt());
            JsonElement subject = jsonObject.get(SUBJECT);
            // A JSON null subject leaves the item's subject unset.
            if (!subject.isJsonNull()) {
                item.setSubject(subject.getAsString());
            }

            JsonElement name = jsonObject.get(SENDER_NAME);
            JsonElement lastName = jsonObject.get(SENDER_SURNAME);

            // Joins name and surname with a space and trims the result, so name A with a null
            // surname gives "A", a null name with surname B gives "B", and both null leave the
            // sender empty.
            String sender = "";

            if (!name.isJsonNull()) {
                sender += name.getAsString();
            }
            if (!lastName.isJsonNull()) {
                sender += " " + lastName.getAsString();
            }
            item.setSender(sender.trim());
            item.setSenderGlid(jsonObject.get(SENDER_GLID).getAsLong());
            item.setSenderType(jsonObject.get(SENDER_TYPE).getAsString());
            item.setSchoolId(jsonObject.get(SCHOOL).getAsInt());
            // Only whether files has any element matters; the files themselves are not read.
            item.setHasAttachments(jsonObject.get(ATTACHEMENTS).getAsJsonArray().size() > 0);
            // is_advert is optional; when it is absent, the advert flag is not set here.
            if (jsonObject.has(IS_ADVERT)) {
                item.setAdvert(jsonObject.get(IS_ADVERT).getAsBoolean());
            }

            JsonArray recipients = jsonObject.get(RECIPIENTS).getAsJsonArray();
            // JSON null entries are skipped, and the rest are added as strings in array order.
            for (JsonElement recipient : recipients) {
                if (!recipient.isJsonNull()) {
                    item.addRecipient(recipient.getAsString());
                }
            }
            return item;
        }


    }


}
