package lt.jalvivia.idamasads.http;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking form POST (run it off the main thread): setUrl, setParams, then post, which returns the
 * response body, or null when the server does not answer 200 OK.
 */
public class DataPoster {
    private String url;
    private HashMap<String, String> params = new HashMap<String, String>();

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public String post() throws IOException {
        Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String query = builder.build().getEncodedQuery();

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = connection.getOutputStream();
            os.write((query == null ? "" : query).getBytes("UTF-8"));
            os.close();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.append(buffer, 0, n);
            }
            in.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
