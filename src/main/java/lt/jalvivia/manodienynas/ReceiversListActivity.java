/*
 * Lets the user pick mail recipients from groups that appear as action-bar tabs. Each tab is
 * backed by a ViewPager page that holds a ReceiversListFragment for that group's key. On each
 * resume with a logged-in user, the activity fetches the group list from the mail service and
 * drops the excluded group. It then rebuilds pages and tabs in the same order, so tab index and
 * page index stay equal. The selection map of id to name comes in through the intent, is exposed
 * via getSelected, and is returned as the "selected" extra on back or home. A new named group can
 * be saved from the current selection through a prompt dialog.
 */
package lt.jalvivia.manodienynas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import lt.jalvivia.manodienynas.fragments.ReceiversListFragment;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.PromptDialogListener;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserGroup;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.PromptDialog;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;
import lt.jalvivia.manodienynas.utils.parser.UserGroupParser;

public class ReceiversListActivity extends MyAppCompatActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener, IDiaryActivity, PromptDialogListener
{
    private final String LOG_TAG = "RECEIVERS_LIST_ACTIVITY";

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private ArrayList<UserGroup> groups;
    /**
     * Live map exposed through getSelected and sent back in finishWithResultOk; its size decides
     * whether the create-group item may show.
     */
    private HashMap<Long, String> selected; //<id, name>
    private ActionBar actionBar;
    /**
     * Set from the selection size in updateShowGroupVisibility; the menu item shows only when this
     * flag and shouldShowCreateGroupButton are both true.
     */
    private boolean showGreateGroupButton = false;
    private boolean shouldShowCreateGroupButton = false;
    /**
     * Group id left out of the fetched list; it is 0 when the intent carries no excludeGroup
     * extra.
     */
    private long excludeGroup;
    private RequestedAction requestedAction;

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        // Tab positions equal pager positions because tabBarUpdate adds one tab per entry of
        // groups, in list order.
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivers_list);

        groups = new ArrayList<>();
        selected = new HashMap<>();

        if (getIntent().hasExtra("selected"))
        {
            Serializable p = getIntent().getSerializableExtra("selected");

            // Only a HashMap is copied; any other serializable value leaves the selection empty.
            if (p instanceof HashMap)
            {
                // copy the passed entries one by one into our own map
                Iterator keyIterator = ((HashMap) p).keySet().iterator();

                while(keyIterator.hasNext())
                {
                    // This is an unboxing cast, so the passed keys must be Long and the values
                    // String, otherwise a ClassCastException is thrown here.
                    long key = (long) keyIterator.next();
                    String value = (String) ((HashMap) p).get(key);

                    selected.put(key, value);
                }
            }
        }

        shouldShowCreateGroupButton = getIntent().getBooleanExtra("shouldShowCreateGroupButton",
                false);
        excludeGroup = getIntent().getLongExtra("excludeGroup", 0);

        pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Page swipes are reported to onPageSelected, which selects the matching tab.
        pager.setOnPageChangeListener(this);

        actionBar = getSupportActionBar();
        // No tabs exist yet; tabBarUpdate adds them once the groups have arrived.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setAdHolder((LinearLayout) findViewById(R.id.ad_holder));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Home behaves like back: the current selection is returned with RESULT_OK.
                finishWithResultOk();
                retVal = true;
                break;
            case R.id.create_new:
                createGroup();
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Groups are fetched again on every resume, so the tabs follow the server's current list.
        if (Globals.getInstance().isLoggedIn())
        {
            requestGroups();
        }
    }

    @Override
    public void handlingDone(Object body)
    {
        SimpleResponse response = SimpleResponseJSONParser.parse(body.toString());

        if (response != null)
        {
            if (response.getStatus() == 200)
            {
                switch (requestedAction)
                {
                    case GET_GROUP_LIST:
                        // Emptying the list and notifying before parsing leaves the pager with
                        // zero pages while the new list is built.
                        groups.clear();
                        pager.getAdapter().notifyDataSetChanged();

                        ArrayList<UserGroup> list = UserGroupParser.parse(response.getData());

                        if (list != null)
                        {
                            for (UserGroup ug : list)
                            {
                                // Example: with excludeGroup 12 and fetched groups 5, 12 and 30,
                                // only 5 and 30 get pages and tabs.
                                if (ug.getId() != excludeGroup)
                                {
                                    groups.add(ug);
                                }
                            }

                            pager.getAdapter().notifyDataSetChanged();
                            // Tabs are rebuilt only after the adapter reports the new count, which
                            // keeps tab and page indices aligned.
                            tabBarUpdate();
                        }
                        else
                        {
                            // A reply that parses to no list leaves groups empty, so no tabs or
                            // pages remain after the earlier clear.
                            handlingError(getResources().getString(R.string.errNoData));
                        }
                        break;
                    case GETGROUP_DATA:
                        break;
                }
            }
            else
            {
                handlingError(response.getMessage());
            }
        }
        else
        {
            handlingError(getResources().getString(R.string.error));
        }
    }

    private void tabBarUpdate()
    {
        // Old tabs are removed first so that repeated resumes do not stack duplicate tabs.
        actionBar.removeAllTabs();

        for (UserGroup group : groups)
        {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(group.getLabel());
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        if (actionBar.getTabCount() > 0)
        {
            // Selecting tab 0 fires onTabSelected, which moves the pager to page 0.
            actionBar.selectTab(actionBar.getTabAt(0));
        }
    }

    @Override
    public void handlingError(String error)
    {
        if (isVisible)
        {
            // A null message falls back to the generic error string.
            Toast.makeText(this, error == null ? getResources().getString(R.string.error) : error,
                    Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // supportInvalidateOptionsMenu in updateShowGroupVisibility leads here, so the item's
        // visibility follows the selection.
        menu.findItem(R.id.create_new).setVisible(shouldShowCreateGroupButton &&
                showGreateGroupButton);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_receivers_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        finishWithResultOk();
    }

    public ArrayList<UserGroup> getGroups()
    {
        return groups;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
        actionBar.selectTab(actionBar.getTabAt(position));
    }

    private class PagerAdapter extends FragmentPagerAdapter
    {
        public PagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Each page is built from the key of the group at the same position, which is always
            // below getCount because both read the same list.
            return ReceiversListFragment.newInstance(groups.get(position).getKey());
        }

        @Override
        public int getCount()
        {
            return groups.size();
        }
    }

    /**
     * Returns the map itself, not a copy, so changes made by callers are exactly what
     * finishWithResultOk sends back.
     */
    public HashMap<Long, String> getSelected()
    {
        return selected;
    }

    public void updateShowGroupVisibility()
    {
        // Example: one selected receiver sets the flag to true; an empty map sets it to false.
        showGreateGroupButton = selected.size() > 0;

        supportInvalidateOptionsMenu();
    }

    private void finishWithResultOk()
    {
        Intent resultData = new Intent();
        // HashMap is Serializable, so the whole id-to-name map travels as one extra under the same
        // key that onCreate reads.
        resultData.putExtra("selected", selected);
        setResult(RESULT_OK, resultData);
        finish();
    }

    private void requestGroups()
    {
        requestedAction = RequestedAction.GET_GROUP_LIST;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), this, false);

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));

        // Only non-teacher users send a child id, taken from the active child.
        if (!Globals.getInstance().getUserType().equals(UserType.TEACHER))
        {
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));
        }

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(this, "get_group_list", params, String.format(Locale.ENGLISH,
                Globals.MAIL_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()));
    }

    /**
     * Posts the new group's label together with the id of every selected receiver, each converted
     * to a string; the poster gets a null handler, so no reply reaches handlingDone, and
     * requestedAction is left unchanged.
     */
    private void requestGroupSave(String groupName)
    {
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("label", groupName);
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        if (!Globals.getInstance().getUserType().equals(UserType.TEACHER))
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));

        ArrayList<String> ids = new ArrayList<>();

        Iterator keyIterator = selected.keySet().iterator();

        while(keyIterator.hasNext())
        {
            long key = (long) keyIterator.next();

            ids.add(String.valueOf(key));
        }

        params.put("ids", ids);

        JSONPoster poster = new JSONPoster(null);

        poster.post(this, "save_user_specific_group", params,
                String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG,
                Globals.getInstance().getUserLanguage()));
    }

    private void createGroup()
    {
        PromptDialog promptDialog = PromptDialog.newInstance(getResources().getString(
                R.string.input_group_name), getResources().getString(R.string.group_name));

        promptDialog.setPromptDialogListener(this);
        promptDialog.setCancelable(true);
        promptDialog.show(getSupportFragmentManager().beginTransaction(), "inputGroupName");
    }

    @Override
    public void onPositiveClick(PromptDialog dialog)
    {
        requestGroupSave(dialog.getInputFeild().getText().toString());
        // The save is only posted, and the activity finishes right away without waiting for the
        // server, returning the selection with RESULT_OK.
        finishWithResultOk();
    }

    @Override
    public void onNegativeClick(PromptDialog dialog)
    {
        dialog.dismiss();
    }

    @Override
    public boolean isPositiveButtonDisabled(PromptDialog dialog)
    {
        // Names shorter than three characters keep the positive button disabled: "ab" is rejected
        // and "abc" is accepted.
        return dialog.getInputFeild().getText().length() < 3;
    }

    private enum RequestedAction
    {
        GET_GROUP_LIST,
        GETGROUP_DATA,
    }
}
