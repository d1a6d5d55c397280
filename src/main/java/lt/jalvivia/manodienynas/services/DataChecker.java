/*
 * Runs as a background intent service that, for a logged-in user, posts the stored username and
 * password to the mail service and hands the reply to a push helper, which broadcasts when it
 * finds new messages. Each intent is handled on the service's worker thread: onHandleIntent checks
 * the login, then checkForNewMessages builds the URL and drives an inner Poster through setUrl,
 * addParam, post, getResponseString and closeConnection in that order. getResponseData then
 * unwraps the JSON envelope. Poster.post throws PosterException only when no URL was set; its
 * network and I/O errors are logged and turned into a null return instead.
 */
package lt.jalvivia.manodienynas.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import lt.jalvivia.manodienynas.utils.NewGradesPushHelper;
import lt.jalvivia.manodienynas.utils.NewMessagesPushHelper;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.Globals;

public class DataChecker extends IntentService {

    private final String LOG_TAG = "DATA_CHECKER";

    private Context mContext;

    public DataChecker() {
        super("DataChecker");


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set on every intent before any check, because UserData.load and the push helper below
        // read it.
        mContext = getApplicationContext();
        // Nothing is sent when no user is logged in, so the stored credentials are only read after
        // this check passes.
        if (!UserData.load(mContext).isLoggedIn()) {
            return;
        }
        checkForNewMessages();
    }

    private void checkForNewMessages() {
        // The language placeholder is filled with the fixed "lt", and the endpoint name is
        // appended as is, with no separator added here.
        String url = String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, "lt"
        );
        url += "get_new_messages";

        Poster poster = new Poster();
        try {
            // The chain must keep this order, because post needs the URL from setUrl and sends
            // every parameter added before it.
            poster.setUrl(url)
                    .addParam("username", UserData.load(mContext).getUsername())
                    .addParam("password", UserData.load(mContext).getPassword())
                    .post();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // On a bad URL or a missing URL, nothing is read or broadcast for this run.
            return;
        } catch (PosterException e) {
            e.printStackTrace();
            return;
        }

        // Lines are joined without separators, and the body is read before the connection is
        // closed. If post returned null (a non-200 status or an I/O error), no stream was kept and
        // this yields null.
        String response = poster.getResponseString(false);
        poster.closeConnection();

        // processResponse must run before isHasNewData, which reports what processing found; a
        // broadcast is made only after that.
        NewMessagesPushHelper helper = new NewMessagesPushHelper(mContext);
        helper.processResponse(
                getResponseData(response)
        );

        if (helper.isHasNewData()) {
            helper.makeBroadcast();
        }
    }

    @SuppressWarnings("unused")
    private void checkForNewGrades() {
        // Follows the same steps as checkForNewMessages against the gradebook service, but only
        // processes the reply, with no check for new data and no broadcast.
        String url = String.format(Locale.ENGLISH, Globals.GRADEBOOK_SERVICE_URL_LNG, "lt"
        );

        url += "get_new_grades";

        Poster poster = new Poster();
        try {
            poster.setUrl(url)
                    .addParam("username", UserData.load(mContext).getUsername())
                    .addParam("password", UserData.load(mContext).getPassword())
                    .post();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        } catch (PosterException e) {
            e.printStackTrace();
            return;
        }

        String response = poster.getResponseString(false);
        poster.closeConnection();

        NewGradesPushHelper helper = new NewGradesPushHelper(mContext);
        helper.processResponse(
                getResponseData(response)
        );
    }

    private String getResponseData(String response) {
        // The data field is returned only when the reply parses and its status is exactly 200; a
        // parse failure or any other status, such as 401, gives null.
        SimpleResponse resp = SimpleResponseJSONParser.parse(response);
        return resp != null && resp.getStatus() == 200 ? resp.getData() : null;
    }

    /**
     * Non-static inner class, so each instance belongs to a DataChecker.
     */
    public class PosterException extends Exception {
        public PosterException(String detailMessage) {
            super(detailMessage);
        }

        public PosterException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PosterException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * One-shot HTTPS POST client: it collects a URL and form parameters, posts them, then reads
     * the reply once and closes. The request state lives in these fields, so one instance serves
     * one request.
     */
    public class Poster {
        private URL mUrl;
        /**
         * Adding a key twice keeps only the last value, and HashMap iteration decides the order of
         * the pairs in the body.
         */
        private HashMap<String, String> mParams = new HashMap<>();
        private HttpsURLConnection mConnection;
        private InputStream mResponse;

        public Poster setUrl(String url) throws MalformedURLException {
            mUrl = new URL(url);
            return this;
        }

        public Poster setParams(HashMap<String, String> params) {
            mParams.putAll(params);
            return this;
        }

        public Poster addParam(String key, String value) {
            mParams.put(key, value);

            return this;
        }

        /**
         * Reads the stream kept by post line by line. readLine drops line endings, so with
         * isNewLine false "a\r\nb" becomes "ab", and with true it becomes "a\nb\n". Returns null
         * when there is no stream, the body is empty or reading fails, and the stream can be
         * consumed only once.
         */
        public String getResponseString(boolean isNewLine) {
            String stringResponse = null;

            if (mResponse != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(mResponse));
                String inputLine;
                StringBuilder response = new StringBuilder();

                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);

                        if (isNewLine)
                            response.append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return stringResponse;
                }

                if (response.length() != 0) {
                    stringResponse = response.toString();
                }
            }

            return stringResponse;
        }

        /**
         * Sends the parameters as a URL-encoded query-string body. Returns the response stream on
         * HTTP 200 and null otherwise.
         */
        public InputStream post() throws PosterException {
            if (mUrl == null) {
                throw new PosterException("no URL to post");
            }

            OutputStream os = null;
            try {
                // The URL must use https, since the opened connection is cast to
                // HttpsURLConnection.
                mConnection = (HttpsURLConnection) mUrl.openConnection();
                mConnection.setRequestMethod("POST");
                mConnection.setDoInput(true);
                mConnection.setDoOutput(true);


                // Uri.Builder percent-encodes each key and value. For example, username "a b" and
                // password "x&y" become username=a%20b&password=x%26y, with the pair order
                // following the map.
                Uri.Builder builder = new Uri.Builder();
                Set<String> keys = mParams.keySet();
                for (String key : keys) {
                    builder.appendQueryParameter(key, mParams.get(key));
                }

                String query = builder.build().getEncodedQuery();

                // The body is written and its stream closed before the response code is read.
                os = mConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                mConnection.connect();
                // Only status 200 keeps a stream; any other status returns null and leaves
                // mResponse unset on a fresh Poster.
                if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mResponse = mConnection.getInputStream();
                } else {
                    return null;
                }

            } catch (MalformedURLException e) {
                // Errors while opening, writing or reading the status close the connection and
                // return null instead of throwing.
                e.printStackTrace();
                closeConnection();
                return null;

            } catch (IOException e) {
                e.printStackTrace();
                closeConnection();
                return null;

            } finally {
                // Runs on every path, so the output stream also gets closed when a failure happens
                // before the explicit close above.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return mResponse;
        }

        /**
         * Does nothing when post never opened a connection.
         */
        public void closeConnection() {
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }
}
