package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Divider between the rows of a vertical list, drawn by the support library's
 * DividerItemDecoration with the drawable given to setDivider.
 */
public class SimpleItemDecoration extends DividerItemDecoration {
    private Context context;

    public SimpleItemDecoration(Context context) {
        super(context, VERTICAL);
        this.context = context;
    }

    public void setDivider(int drawableRes) {
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
