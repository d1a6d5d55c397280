package lt.jalvivia.manodienynas.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lt.jalvivia.manodienynas.DiaryiumActivity;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.interfaces.FragmentActivityBackPressedListener;
import lt.jalvivia.manodienynas.utils.interfaces.OnActiveAccountChangeListener;

public abstract class DiaryiumActivityFragment extends Fragment implements
    OnActiveAccountChangeListener,
    FragmentActivityBackPressedListener {
    /**
     * For custom log purpose.
     */
    private static final String LOG_TAG = "DIARYIUM ACTIVITY_F";

    /**
     * Arguments key string.
     */
    public static final String ARGS_KEY = "jsonedArgs";

    /**
     * Hold fragment title.
     */
    protected String mTitle = null;

    /**
     * Ad banner visiblity setting.
     */
    private int mBannerVisibility;

    /**
     * Attaches parent activity listener for changing current user.
     * Note this class will not detect changes from this fragment.
     * For this you should react by yourself.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            DiaryiumActivity activity = (DiaryiumActivity) context ;
            activity.setOnActiveAccountChangeListener(this);
            activity.setFragmentActivityBackPressedListener(this);
        }
    }

    /**
     * Change banner visibility (if the case).
     */
    @Override
    public void onResume() {
        super.onResume();
        if (shouldHideBanner()) {
            mBannerVisibility = getDiaryiumActivity().getBannerVisibility();
            if (mBannerVisibility == View.VISIBLE) {
                getDiaryiumActivity().setBannerVisibility(View.GONE);
            }
        }
        Tracker tracker = Globals.getInstance().getDefaultTracker();
        tracker.setScreenName(this.getClass().getSimpleName());
        tracker.enableAdvertisingIdCollection(true);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Reset banner visibility (if the case).
     */
    @Override
    public void onPause() {
        super.onPause();
        if (shouldHideBanner() && mBannerVisibility == View.VISIBLE) {
            getDiaryiumActivity().setBannerVisibility(mBannerVisibility);
        }
    }

    /**
     * Hands the listeners to the fragment the container shows now (it may have attached before
     * this one detaches, or stayed attached beneath it), or clears them when there is none.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        DiaryiumActivity activity = getDiaryiumActivity();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(activity.getContentHolder());
        DiaryiumActivityFragment next = shown instanceof DiaryiumActivityFragment && shown != this ? (DiaryiumActivityFragment) shown : null;
        activity.setOnActiveAccountChangeListener(next);
        activity.setFragmentActivityBackPressedListener(next);
    }

    /**
     * Shortcut for get casted parent.
     * @return DiaryiumActivity
     */
    public DiaryiumActivity getDiaryiumActivity() {
        return (DiaryiumActivity) getActivity();
    }

    /**
     * Defines whatever this activity should hide banners or not.
     * @return boolean.
     */
    public boolean shouldHideBanner() {
        return false;
    }

    /**
     * Invoking when back button is pushed. Has no effect.
     * @return true.
     */
    @Override
    public boolean onBackPressed() {
        return true;
    }
}
