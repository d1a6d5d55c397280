package lt.jalvivia.idamasads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;

import lt.jalvivia.idamasads.http.AdsRequest;
import lt.jalvivia.idamasads.http.DataPoster;

/**
 * Ads layout. Uses WebView to present web page content
 * <p>Features:<br/>
 * Automaticaly receive web page based on {@link lt.jalvivia.idamasads.http.AdsRequest request}<br/>
 * Parent's visibility synchronized with AdLayout's visibility, e.g. FrameLayout<br/>
 * Receive result information of ad-banner loading by implementing {@link lt.jalvivia.idamasads.AdsLayout.BannerLoadListener BannerLoadListener}<br/></p>
 *
 * <p>How to use this layout.</p>
 *
 * <p>First create an instance of {@link lt.jalvivia.idamasads.http.AdsRequest AdsRequest}.</p>
 * <pre>{@code
 * AdsRequest adRequest = new AdsRequest.Builder(ads_url)
 *              .addParams(params)
 *              .build();
 * }
 * </pre>
 * <p>Ads_url is url to resource (e.g. html) to receive and put inside WebView.<br/>
 * params - HashMap<String, String> request parameters</p>
 *
 *
 * <p>Second set {@link lt.jalvivia.idamasads.AdsLayout.BannerLoadListener BannerLoadListener}</p>
 *      <pre>{@code myAdsLayout.setBannerLoadListener(new AdsLayout.BannerLoadListener() {
 *          public void onLoad(AdsLayout adsLayout, boolean isLoaded) {
 *              // custom logic
 *              }
 *          });
 *      }</pre>
 *
 * <p>Eventually call loadContent method passing AdsRequest instance.<br/>
 * loadContent resolves asynchronou task</p>
 * <pre>{@code myAdsLayout.loadContent(adRequest);}</pre>
 */
public class AdsLayout extends LinearLayout {

    private final String LOG_TAG = "ADS_CLIENT";

    public static final int BASIC_BANNER = 70;

    private WebView webView;

    public AdsLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public AdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    @SuppressLint("NewApi")
    public AdsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context) {
        toggleParentVisibility(false);
        this.setVisibility(GONE);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ads_layout, this);

        webView = (WebView) findViewById(R.id.ads_web_view);

        webView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    public void setSize(int height){
        final int inPixels = (int)(height*(getResources().getDisplayMetrics().density));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, inPixels);
        this.setLayoutParams(params);
    }

    public void setSize(int width, int height){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        this.setLayoutParams(params);
    }

    private BannerLoadListener mBannerLoadListener;

    public void loadContent(AdsRequest request) {
        new AdsLoader(request).execute();
    }

    private class AdsLoader extends AsyncTask<Void, Void, String> {

        private final String LOG_TAG = "ADS_LOADER";

        private AdsRequest adRequest;

        public AdsLoader(AdsRequest request) {
            this.adRequest = request;
        }

        @Override
        protected void onPreExecute() {
            toggleParentVisibility(false);
            AdsLayout.this.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            DataPoster dataPoster = new DataPoster ();
            dataPoster.setUrl(adRequest.getUrl());
            dataPoster.setParams(adRequest.getParams());
            String response = null;
            try {
                response = dataPoster.post();
            } catch (IOException ex) {}
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(LOG_TAG, "result: " + result);

            String header = "<html> <header><meta name=\"viewport\" ";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                header += " content=\"width=initial-scale=1.0, width=device-width\">";
            } else {
                header += " content=\"width=device-width\">";
            }
            header += "</header>";
            final String data = header + "<body>" + result + "</body></html>";
            boolean res = false;
            if (!isCancelled() && result != null && result.length() > 0) {
                webView.loadDataWithBaseURL(adRequest.getUrl(), data, "text/html", "UTF-8", null);
                res = true;
            }

            AdsLayout.this.setVisibility(res ? View.VISIBLE : View.GONE);
            toggleParentVisibility(res);
            if (mBannerLoadListener != null) {
                mBannerLoadListener.onLoad(AdsLayout.this, res);
            }
            super.onPostExecute(result);
        }

    }

    /** Method toggles parent visibility.
     *
     * @param visibility if parent should be visible and set to <code>View.VISIBLE</code>, else <code>View.GONE</code>
     */
    private void toggleParentVisibility(boolean visibility) {
        if (this.getParent() instanceof View) {
            final int res = visibility ? View.VISIBLE : View.GONE;
            ((View)this.getParent()).setVisibility(res);
        }
    }

    /**
     * Notify caller when ads-banner was loaded.
     */
    public interface BannerLoadListener {
        /**
         * Notify caller when ads-banner was loaded.
         * @param banner Ads banner instance
         * @param result true if content was received and loaded into the banner, false otherwise.
         */
        public void onLoad(AdsLayout banner, boolean result);
    }

    /**
     *
     * @param listener {@link lt.jalvivia.idamasads.AdsLayout.BannerLoadListener BannerLoadListener}
     * @see {@link lt.jalvivia.idamasads.AdsLayout.BannerLoadListener BannerLoadListener}
     */
    public void setBannerLoadListener(BannerLoadListener listener) {
        mBannerLoadListener = listener;
    }

}
