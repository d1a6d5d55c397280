package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.interfaces.Account;

/**
 * Process-wide cache of the account list for one UserType. The list is rebuilt only when the
 * requested type changes, the user's "force_reload" preference is true, or after a logout.
 */
public class AccountsListBuilder {
    private static AccountsListBuilder mInstance;
    private UserType mCurrentType = UserType.NONE;
    private ArrayList<Account> mAccountArrayList = new ArrayList<>();

    private AccountsListBuilder() {
    }

    /** Drops the cached list, so that the next build makes a new one. */
    public static void reset() {
        mInstance = null;
    }

    public static ArrayList<Account> build(Context context, UserType type) {
        SharedPreferences prefs =
                context.getSharedPreferences(UserData.load(context).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);

        boolean force_reload = prefs.getBoolean("force_reload", false);

        // force_reload replaces the instance, so its type resets to NONE and any other requested
        // type rebuilds the list. Asking for NONE then returns the empty list.
        if (mInstance == null || force_reload) {
            mInstance = new AccountsListBuilder();
        }

        // A repeated type returns the same list object, so all callers share it.
        if (type == mInstance.getCurrentType()) {
            return mInstance.getAccountArrayList();
        }

        // Teachers get the school list and every other type except NONE gets the children list.
        // NONE keeps whatever list is already held.
        if (type == UserType.TEACHER) {
            mInstance.setAccountArrayList(
                    new ArrayList<Account>(Globals.getInstance().getSchoolList().values())
            );
        } else if (type != UserType.NONE) {
            mInstance.setAccountArrayList(
                    new ArrayList<Account>(Globals.getInstance().childrenList())
            );
        }

        mInstance.setCurrentType(type);

        return mInstance.getAccountArrayList();
    }

    public UserType getCurrentType() {
        return mCurrentType;
    }

    public ArrayList<Account> getAccountArrayList() {
        return mAccountArrayList;
    }

    public void setAccountArrayList(ArrayList<Account> accountArrayList) {
        mAccountArrayList = accountArrayList;
    }

    public void setCurrentType(UserType currentType) {
        mCurrentType = currentType;
    }
}
