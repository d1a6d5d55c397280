/*
 * Each time it resumes, it calls the activity's forceDrawerReload and then logout, so showing this
 * fragment logs the user out.
 */
package lt.jalvivia.manodienynas.fragments;

/**
 * This fragment serves for logout.
 */
public class LogoutFragment extends DiaryiumActivityFragment {
    @Override
    public void onActiveAccountChange() {
    }

    @Override
    public void onResume() {
        super.onResume();
        getDiaryiumActivity().forceDrawerReload();
        getDiaryiumActivity().logout();
    }
}
