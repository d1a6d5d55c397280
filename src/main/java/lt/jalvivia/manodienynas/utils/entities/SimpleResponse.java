package lt.jalvivia.manodienynas.utils.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {status, message, data} envelope of a service answer. data is the raw JSON text of "data",
 * for the caller's own parser; message may be null.
 */
public class SimpleResponse {
    private final int status;
    private final String message;
    private final String data;

    public SimpleResponse(int status, String message, String data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public JSONObject getDataAsJSONObject() throws JSONException {
        return new JSONObject(data);
    }
}
