/*
 * On every resume, asks the hosting activity to reload its drawer, then to change the user type.
 */
package lt.jalvivia.manodienynas.fragments;

public class UserTypeFragment extends DiaryiumActivityFragment {

    @Override
    public void onActiveAccountChange() {

    }

    @Override
    public void onResume() {
        super.onResume();

        getDiaryiumActivity().forceDrawerReload();
        getDiaryiumActivity().changeUserType();
    }
}
