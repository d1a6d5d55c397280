/*
 * Receives a server reply as text, can close the shared progress dialog, and routes the reply to
 * the owning IDiaryActivity. Text starting with "{" is parsed with Gson on a background AsyncTask
 * into a private Response holding a result or an error key. That result is delivered in
 * onPostExecute on the UI thread. Any other text, such as a JSON array, goes straight to
 * handlingDone. Error keys are translated through the Globals error table before handlingError is
 * called.
 */
package lt.jalvivia.manodienynas.utils.asyncHttp;

import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.parser.ResponseParser;

public class JSONResponseHandler {
    private final String LOG_TAG = "JSON_RESPONSE_HANDLER";
    protected IDiaryActivity mActivity;
    /**
     * When true, handle closes DiaryProgressDialog before any routing, including for error
     * replies.
     */
    protected boolean mDismissDialog;
    protected ResponseParser mParser;
    protected Handler mHandler;

    public JSONResponseHandler(IDiaryActivity activity, boolean dialogDismiss) {
        mActivity = activity;
        mDismissDialog = dialogDismiss;
    }

    /**
     * Only the first character is checked, so leading whitespace before "{" sends the text down
     * the raw path unparsed.
     */
    public void handle(final String response) {
        if (mDismissDialog)
            DiaryProgressDialog.dismiss();

        if (response.startsWith("{")) {

            // A new AsyncTask is created for each reply, because an AsyncTask instance can execute
            // only once.
            new InitialParser().execute(response);

        } else {
            mActivity.handlingDone(response);
        }
    }

    /**
     * Turns the text into UTF-8 bytes and reads them back through a JsonReader. The registered
     * Deserializer builds the Response instead of Gson's reflective field mapping.
     */
    private Response processResponse(String responseInput) {
        InputStreamReader inputReader = new InputStreamReader(new ByteArrayInputStream(responseInput.getBytes(Charset.forName("UTF-8"))));
        JsonReader reader = new JsonReader(inputReader);
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Response.class, new Deserializer());

        Gson gson = gsonBuilder.create();
        return gson.fromJson(reader, Response.class);
    }

    private class InitialParser extends AsyncTask<String, Void, Response> {

        @Override
        protected Response doInBackground(String... strings) {
            if (strings.length == 0)
                return null;
            return processResponse(strings[0]);
        }

        @Override
        protected void onPostExecute(Response response) {
            // Worked cases: {"response":[1,2]} gives handlingDone("[1,2]");
            // {"error":"errMessageConnect"} gives handlingError with the localized text;
            // {"error":"","a":1} gives handlingDone with the whole object text. When both keys are
            // present, response wins and the error is not reported.
            if (response.response != null)
                mActivity.handlingDone(response.response);
            else if (response.error != null)
                mActivity.handlingError(response.getLocalizedError());
        }
    }

    private class Response {
        String response;
        String error;

        public Response(String response, String error) {
            this.response = response;
            this.error = error;
        }

        /**
         * Falls back to the raw key when the table has no entry, so an unknown code is still shown
         * rather than null.
         */
        public String getLocalizedError() {
            String localizedError = Globals.getInstance().Errors().get(this.error);
            if (localizedError == null) {
                localizedError = this.error;
            }

            return localizedError;
        }
    }

    /**
     * response defaults to the whole object's text, or to null when a non-empty "error" is given,
     * so that error reaches handlingError. When a "response" key exists, it is that value's JSON
     * text, so a string value keeps its quotes. "error" is read with getAsString, so it must be a
     * primitive.
     */
    private class Deserializer implements JsonDeserializer<Response> {

        @Override
        public Response deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonObject jsonObject = json.getAsJsonObject();
            String error = null;
            String response = json.toString();
            if (jsonObject.has("error")) {
                error = jsonObject.get("error").getAsString();
                if (!error.isEmpty()) response = null;
            }
            if (jsonObject.has("response")) {
                response = jsonObject.get("response").toString();
            }
            return new Response(response, error);
        }
    }
}
