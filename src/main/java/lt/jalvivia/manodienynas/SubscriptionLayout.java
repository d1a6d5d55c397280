package lt.jalvivia.manodienynas;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One subscription row of the banner: title, price and the order button. BannerLayout tells the
 * order button by its id, R.id.order_btn.
 */
public class SubscriptionLayout extends LinearLayout {
    private TextView titleLabel;
    private TextView priceLabel;
    private Button orderButton;

    public SubscriptionLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.subscription_layout, this);
        titleLabel = (TextView) findViewById(R.id.subscription_title);
        priceLabel = (TextView) findViewById(R.id.subscription_price);
        orderButton = (Button) findViewById(R.id.order_btn);
    }

    public TextView getTitleLabel() {
        return titleLabel;
    }

    public TextView getPriceLabel() {
        return priceLabel;
    }

    public Button getOrderButton() {
        return orderButton;
    }
}
