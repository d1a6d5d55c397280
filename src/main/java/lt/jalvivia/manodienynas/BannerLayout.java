package lt.jalvivia.manodienynas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import lt.jalvivia.manodienynas.utils.OnSubscriptionOrderClick;
import lt.jalvivia.manodienynas.utils.entities.Subscription;
import lt.jalvivia.manodienynas.utils.Globals;

/**
 * Collapsible subscription banner: a short view with an invite text and an order button, plus an
 * expandable scroll area with an HTML description, a progress area and a list of subscription
 * rows. Taps on the root or the short button switch between the two states, and showBanner and
 * hideBanner change content visibility, button text, root clickability and the background
 * transition together. Rows are built by makeSubscriptionLayout and then added separately; a row's
 * order button collapses the banner and passes its Subscription to the registered listener.
 */
public class BannerLayout extends LinearLayout implements View.OnClickListener {

    private final String LOG_TAG = "BANNER_LAYOUT";

    private Button shortViewOrderButton;

    private ScrollView bannerContent;

    private TextView progressText;
    private TextView inviteText;

    /**
     * Text for the short button while collapsed; it starts as the order string and can be replaced
     * through setOrderButtonText.
     */
    private String orderButtonText = getResources().getString(R.string.order);

    private WebView descriptionText;
    private String descriptionString;

    private LinearLayout subscriptionList;

    private LinearLayout progressLayout;

    private OnSubscriptionOrderClick mSubscriptionOrderListener;

    /**
     * Tracks whether showBanner or hideBanner ran last; it starts false, matching the collapsed
     * start state.
     */
    private boolean bannerShown;

    /**
     * Read only when rows are built, so it must be set before makeSubscriptionLayout to affect
     * them.
     */
    private boolean orderAvailable = true;

    public void setSubscriptionOrderListener(OnSubscriptionOrderClick mSubscriptionOrderListener) {
        this.mSubscriptionOrderListener = mSubscriptionOrderListener;
    }

    public BannerLayout(Context context) {
        super(context);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    @SuppressLint("NewApi")
    public BannerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    private void initView(Context context) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.banner_layout, this);

        this.setBackgroundResource(R.drawable.banner_root_bg);

        // setOnClickListener makes the view clickable, so clickability is turned off again right
        // after; the root takes taps only while expanded, where showBanner turns it back on.
        this.setOnClickListener(this);
        this.setClickable(false);

        this.setGravity(Gravity.CENTER_HORIZONTAL);

        descriptionString = getResources().getString(R.string.main_menu_order_view_description);

        
        bannerContent = (ScrollView) findViewById(R.id.banner_content);
        inviteText = (TextView) findViewById(R.id.short_label);

        
        descriptionText = (WebView) findViewById(R.id.description_text);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            descriptionText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        descriptionText.setBackgroundColor(Color.TRANSPARENT); //Background color of WebView will then be the color of its parent

        descriptionText.getSettings().setDefaultTextEncodingName("utf-8");
        // The description stays hidden until its page finishes loading, and the client set below
        // then makes it visible.
        descriptionText.setVisibility(GONE);
        descriptionText.loadDataWithBaseURL(Globals.SERVICE_URL, descriptionString, "text/html", "utf-8", null);
        descriptionText.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                view.setVisibility(VISIBLE);
            }
        });


        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        progressText = (TextView) findViewById(R.id.progress_text);
        
        shortViewOrderButton = (Button) findViewById(R.id.short_baner_order_btn);
        shortViewOrderButton.setOnClickListener(this);

        subscriptionList = (LinearLayout) findViewById(R.id.subscription_list);

    }

    @Override
    public void onClick(View view) {
        // The root view and the short button lack the order_btn id and fall to the default branch;
        // a row's order button collapses the banner and hands over the Subscription in its tag,
        // which is set only when ordering is available.
        switch (view.getId()) {
            case R.id.order_btn:
                toggleBanner();
                if(mSubscriptionOrderListener != null) {
                    mSubscriptionOrderListener.subscriptionOrderClick((Subscription)view.getTag());
                }
                break;
            default:
                toggleBanner();

                break;
        }
    }

    private void toggleBanner() {
        // The content's visibility, not bannerShown, decides which way the banner toggles.
        if (bannerContent.getVisibility() == View.GONE) {
            showBanner();
        } else {
            hideBanner();
        }
    }

    public void showBanner() {
        bannerContent.setVisibility(VISIBLE);
        this.setClickable(true);
        shortViewOrderButton.setText(getResources().getString(R.string.no_thanks));
        // Each reverseTransition call runs the background transition the other way over 500 ms, so
        // show and hide must alternate for the background to match the state; the root background
        // must be a TransitionDrawable or the cast fails.
        reverseTransition(500);
        bannerShown = true;
    }

    public void hideBanner() {
        bannerContent.setVisibility(GONE);
        this.setClickable(false);
        shortViewOrderButton.setText(orderButtonText);
        reverseTransition(500);

        //reset descriptionText
        descriptionText.setVisibility(GONE);
        // Reloading the default description on hide also drops any text given earlier to
        // setDescriptionText.
        descriptionText.loadDataWithBaseURL(Globals.SERVICE_URL, descriptionString, "text/html", "utf-8", null);

        bannerShown = false;
    }

    private void reverseTransition(int duration) {
        TransitionDrawable transitionDrawable = (TransitionDrawable) this.getBackground();
        transitionDrawable.reverseTransition(duration);
    }

    public void setDescriptionText(String description) {
        descriptionText.loadDataWithBaseURL(Globals.SERVICE_URL, description, "text/html", "utf-8", null);
    }
    
    public void setInviteText(String inviteString) {
        inviteText.setText(inviteString);
    }

    public SubscriptionLayout makeSubscriptionLayout (Subscription subscription ) {
        SubscriptionLayout subscriptionLayout = new SubscriptionLayout(getContext());

        // The price uses two decimals in English formatting, e.g. amount 2.5 with currency EUR
        // gives 2.50 EUR.
        subscriptionLayout.getPriceLabel().setText(String.format(Locale.ENGLISH, "%.2f %s", subscription.getAmount(), subscription.getCurrency()));
        subscriptionLayout.getTitleLabel().setText(subscription.getTitle());

        Button orderBtn = subscriptionLayout.getOrderButton();

        // Without ordering the button becomes INVISIBLE rather than GONE, so it still takes up its
        // space in the row.
        if (orderAvailable) {
            orderBtn.setTag(subscription);
            orderBtn.setOnClickListener(this);
        } else {
            orderBtn.setVisibility(View.INVISIBLE);
        }
        return subscriptionLayout;
    }

    public void addSubscriptionLayout(SubscriptionLayout subscriptionLayout) {
        subscriptionList.addView(subscriptionLayout);
    }

    public void setOrderAvailable(boolean orderAvailable) {
        this.orderAvailable = orderAvailable;
    }

    public void setProgressTextVisibility(int visibility) {
        progressText.setVisibility(visibility);
    }

    public void setProgressTextText(String text) {
        progressText.setText(text);
    }

    public void setShortViewOrderButtonText(String buttonText) {
        shortViewOrderButton.setText(buttonText);
    }

    public void setProgressLayoutVisibility(int visibility) {
        progressLayout.setVisibility(visibility);
    }

    public void setSubscriptionListVisibility(int visibility) {
        subscriptionList.setVisibility(visibility);
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    public void setOrderButtonText(String orderButtonText) {
        this.orderButtonText = orderButtonText;
    }

    public String getOrderButtonText() {
        return orderButtonText;
    }
}
