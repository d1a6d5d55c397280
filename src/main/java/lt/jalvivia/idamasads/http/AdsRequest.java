/*
 * Holds what an ad request needs, a URL, a parameter map and two timeouts, all gathered by the
 * nested Builder and copied into the request when build() is called.
 */
package lt.jalvivia.idamasads.http;

import java.util.HashMap;

public class AdsRequest {

    private HashMap<String,String> params;
    private String url;
    private int connectionTimeout = 0;
    private int readTimeout = 0;

    private AdsRequest(AdsRequest.Builder builder) {
        this.url = builder.url;
        this.params = builder.params;
        this.readTimeout = builder.readTimeout;
        this.connectionTimeout = builder.connectionTimeout;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }



    /**
     * This entity's builder
     */
    public static class Builder {

        private HashMap<String,String> params;
        private final String url;
        private int connectionTimeout;
        private int readTimeout;

        public Builder(String url) {
            this.url = url;
            params = new HashMap<String, String>();
        }

        /**
         * Replaces the builder's map with the caller's map instead of merging into it; only the
         * reference is stored, so later changes the caller makes to that map show up in the built
         * request.
         */
        public AdsRequest.Builder addParams(HashMap<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * A negative value is ignored and the previous value (0 unless set) is kept;
         * setReadTimeout follows the same rule.
         */
        public AdsRequest.Builder setConnectionTimeout (int ms) {
            if (ms >=0) {
                connectionTimeout = ms;
            }
            return this;
        }

        public AdsRequest.Builder setReadTimeout (int ms) {
            if (ms >=0) {
                readTimeout = ms;
            }
            return this;
        }

        public AdsRequest build() {
            return new AdsRequest(this);
        }
    }
}
