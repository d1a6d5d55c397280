/*
 * Fetches a recommendations text from a language-specific service URL and shows it as HTML in a
 * WebView. The progress bar spans two phases on a scale of 200. The first half covers the request,
 * which handlingDone marks done at 100. The second half covers page rendering, which
 * WebViewChromeClient reports by adding the WebView's own progress to 100. Links inside the page
 * open in an external app instead of the WebView.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.loopj.android.http.RequestParams;

import java.util.Locale;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class WeRecommendActivity extends MyAppCompatActivity implements IDiaryActivity {

    private final String LOG_TAG = "WE_RECOMMEND";
    private WebView mContentWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_recommend);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // A maximum of 200 splits the bar into two halves: request (0 to 100) and page load (100
        // to 200).
        mProgressBar.setMax(200);
        mContentWebView = (WebView) findViewById(R.id.content_web_view);
        // Every clicked link is handed to an ACTION_VIEW intent. Returning true stops the WebView
        // from navigating itself.
        mContentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            }
        });
        mContentWebView.setWebChromeClient(new WebViewChromeClient(mProgressBar));

        requestRecommendations();
    }

    @Override
    public void handlingDone(Object obj) {
        SimpleResponse sresp = SimpleResponseJSONParser.parse(obj.toString());
        // A missing response, or a failure status with no message, falls back to the generic error
        // text. A failure that has a message shows that message instead, and both cases close the
        // screen.
        if(sresp == null || (sresp.getStatus() != 200 && sresp.getMessage() == null) ){
            handlingError(getString(R.string.error));
            finish();
            return;
        }

        if(sresp.getStatus() != 200){
            handlingError(sresp.getMessage());
            finish();
            return;
        }

        mProgressBar.setProgress(100);
        String result = RecommendationParser.parse(sresp.getData(), getString(R.string.errNoData));
        // The service URL is the base, so relative links and resources in the returned HTML
        // resolve against it.
        mContentWebView.loadDataWithBaseURL(Globals.SERVICE_URL, result, "text/html", "UTF-8", null);
    }

    @Override
    public void handlingError(String errorMessage) {
        if(errorMessage != null) {
            Notification.show(this, errorMessage);
        }
    }

    private void requestRecommendations(){
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setProgress(0);

        // Formatting with Locale.ENGLISH keeps the URL independent of the device locale while the
        // user's language is inserted into the pattern.
        String url = String.format(Locale.ENGLISH, Globals.WE_RECOMMENDED_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage());

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        JSONResponseHandler handler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(handler);
        poster.post(this, "get_recommendations_text", params, url);
    }

    public static class RecommendationParser{
        public static final String TEXT = "text";

        /**
         * Returns defVal when data is null, is not valid JSON, or has no "text" key, because
         * optString falls back to the default for a missing key.
         */
        public static String parse(String data, String defVal){
            String text = defVal;

            if(data != null){
                try{
                    JSONObject jobj = new JSONObject(data);
                    text = jobj.optString(RecommendationParser.TEXT, defVal);
                }catch (JSONException e){ }
            }

            return text;
        }
    }

    public class WebViewChromeClient extends WebChromeClient{
        private ProgressBar mProgressBar;

        public WebViewChromeClient(ProgressBar progressBar){
            mProgressBar = progressBar;
        }

        @Override
        public void onProgressChanged (WebView view, int newProgress){
            super.onProgressChanged(view, newProgress);

            if(mProgressBar != null){
                // Shifts page progress into the upper half of the bar, e.g. a page 40% loaded
                // shows 140 of 200. At 100 the page is complete and the bar is hidden.
                mProgressBar.setProgress(newProgress + 100);

                if( newProgress == 100){
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }
}
