/*
 * A horizontal strip of flag buttons that shows only the selected language and expands to show
 * every language when tapped. Each button's tag holds its language value. The layout's own tag
 * holds an int state that toggleSwitcher flips between 0 and 1. Buttons added with addItem start
 * hidden, and on attach the first one becomes the selection if none was set. Tapping a button
 * records it as selected, toggles the strip, and notifies the listener only when the value
 * changed.
 */
package lt.jalvivia.manodienynas.utils;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.R;

public class LanguageSelector extends LinearLayout {

    final private String LOG_TAG = "LANGUAGE_SWITCHER";
    /**
     * Passed straight to setMargins, so it is in pixels, not dp.
     */
    final private int LEFT_MARGIN = 40;

    private Context mContext;
    private ArrayList<ImageButton> mLanguages;
    private OnSelectListener mListener;
    private String mSelected;

    public LanguageSelector(Context context) {
        super(context);

        // In the layout editor init is skipped and mLanguages stays null; onAttachedToWindow
        // checks isInEditMode first, so it never reaches the list there.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public LanguageSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    @SuppressLint("NewApi")
    public LanguageSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init(context);
        }
    }

    @SuppressLint("NewApi")
    public LanguageSelector(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public void init(Context context) {
        setBackgroundResource(R.drawable.language_selector_bg);
        setOrientation(LinearLayout.HORIZONTAL);

        if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.HONEYCOMB) {
            LayoutTransition transition = new LayoutTransition();
            setLayoutTransition(transition);
        }

        mContext = context;

        // State 0 means collapsed, so the next toggle expands. toggleSwitcher casts this tag to
        // int, so it must stay an Integer.
        setTag(0);
        mLanguages = new ArrayList<>();
    }

    /**
     * Shows only the button whose tag equals value and hides the rest; if no tag matches, every
     * button is hidden. It neither calls the listener nor changes the toggle state.
     */
    public void setSelected(String value) {
        if (value == null) {
            return;
        }

        mSelected = value;

        for(ImageButton l : mLanguages) {
            if (value.equals(l.getTag().toString())) {
                l.setVisibility(VISIBLE);
            } else {
                l.setVisibility(GONE);
            }
        }
    }

    public void addItem(Language language) {
        ImageButton l = new ImageButton(mContext);
        l.setBackgroundResource(0);
        l.setImageDrawable(language.getImage());
        l.setTag(language.getValue());
        l.setPadding(0, 0, 0, 0);
        // Stays hidden until setSelected or toggleSwitcher makes it visible.
        l.setVisibility(GONE);
        l.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = v.getTag().toString();
                // Compared before mSelected is overwritten; tapping the current language just
                // opens or closes the strip without a callback.
                boolean changed = !value.equals(mSelected);
                mSelected = value;

                // The strip is re-laid out before the listener runs, so the listener sees the
                // collapsed or expanded view.
                toggleSwitcher();

                if (mListener != null && changed) {
                    mListener.onSelect(value);
                }
            }
        });

        mLanguages.add(l);
        addView(l);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Defaults to the first added item, but only if items were added before the view was
        // attached.
        if (!isInEditMode() && mSelected == null && !mLanguages.isEmpty()) {
            String value = mLanguages.get(0).getTag().toString();
            setSelected(value);
        }
    }

    public void toggleSwitcher() {
        int state = (int) getTag();

        for (int i = 0; i < mLanguages.size(); i++) {
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            ImageButton l = mLanguages.get(i);

            // While expanding (state 0), every button after the first gets a 40px left gap; with
            // three buttons the margins are 0, 40 and 40. When collapsing, all margins are 0.
            int margin = (state == 0 && i != 0) ? LEFT_MARGIN : 0;
            // Expanding shows all buttons; collapsing keeps only the button whose tag equals
            // mSelected.
            int visibility = (state == 0 || l.getTag().toString().equals(mSelected)) ? VISIBLE : GONE;

            params.setMargins(margin, 0, 0, 0);
            l.setLayoutParams(params);
            l.setVisibility(visibility);
        }

        // XOR with 1 flips 0 to 1 and 1 to 0, so the next call does the opposite.
        setTag(state ^ 1);
    }

    public void setListener(OnSelectListener listener) {
        mListener = listener;
    }

    public interface OnSelectListener {
        void onSelect(String value);
    }

    /**
     * Pairs a flag drawable with the value string that addItem stores as the button tag and later
     * passes to OnSelectListener.
     */
    public static class Language {
        private Drawable mImage;
        private String mValue;

        public Language(Drawable image, String value) {
            mImage = image;
            mValue = value;
        }

        public Drawable getImage() {
            return mImage;
        }

        public String getValue() {
            return mValue;
        }
    }
}
