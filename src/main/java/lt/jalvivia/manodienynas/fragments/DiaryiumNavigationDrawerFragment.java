/*
 * Builds the main menu for the signed-in user, shows it in a drawer list, and reports each
 * selection to the hosting activity through OnFragmentInteractionListener. onAttach stores the
 * activity as the listener. onCreate then builds the shared menu list and restores the last
 * remembered index from per-user preferences. onActivityCreated wires DrawerAdapter to the same
 * list object, and the activity must call setUp before any open or close call works. Adapter
 * position 0 is always an account header. Positions after it show either the menu items or the
 * account list, and switching accounts rebuilds the menu list in place.
 */
package lt.jalvivia.manodienynas.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.AccountsListBuilder;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.MainMenuBuilder;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.entities.MainMenuItem;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.interfaces.Account;

/**
 * A {@link android.support.v4.app.Fragment} subclass that implements the application navigation drawer
 * menu. Activities that present the navigation drawer must implement the
 * {@link DiaryiumNavigationDrawerFragment.OnFragmentInteractionListener} interface to
 * handle interaction events.
 *
 */
public class DiaryiumNavigationDrawerFragment extends Fragment {

    /**
     * Public key of a per-user boolean preference. When it is true at drawer open, updateCounters
     * re-binds the whole list once and resets it to false.
     */
    public final static String FORCE_RELOAD = "force_reload";

    private final String LOG_TAG = "NAVIGATION_DRAWER";
    /**
     * Preference key under which the last remembered menu index is stored with commit().
     */
    private final String SELECTED_POSITION = "selected_position";

    /**
     * Built in onCreate and handed by reference to DrawerAdapter, so the adapter's
     * clear-and-refill on account switch also changes what this fragment indexes.
     */
    private ArrayList<MainMenuItem> mMenuItems;

    /**
     * Index into mMenuItems, not an adapter position; the adapter adds 1 for the header row.
     */
    private int mSelectedPosition = 0;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    private OnFragmentInteractionListener mListener;
    private RecyclerView mDraverRecyclerView;
    private DrawerAdapter mDrawerAdapter;

    /**
     * Set when the user picks another account in the drawer; handed to onDriverClose on the next
     * close and then cleared.
     */
    private boolean mActivityContentReloadRequired = false;

    /**
     * Scans the list in order, compares each title with equals, and returns the first match, or
     * null when none matches.
     */
    public MainMenuItem getItemByTitle(String title) {
        for (MainMenuItem item: mMenuItems) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no title matches, which cannot be told apart from a match on the first item.
     */
    public int getPositionByTitle(String title) {
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (mMenuItems.get(i).getTitle().equals(title)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only stores the index; it neither persists it nor refreshes the adapter, so the highlight
     * changes on the next bind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.mSelectedPosition = selectedPosition;
    }

    public DiaryiumNavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With an empty menu, onCreate stops here without reading preferences or notifying the
        // listener; onActivityCreated still builds an adapter that shows only the header.
        mMenuItems = MainMenuBuilder.build(getActivity());
        if (mMenuItems.size() == 0) {
            return;
        }

        // The preferences file is per user, so each account keeps its own remembered index and
        // counters.
        SharedPreferences pref = getActivity().getSharedPreferences(
                UserData.load(getActivity()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
        mSelectedPosition = pref.getInt(SELECTED_POSITION, 0);

        // Restoring and selecting run only on first creation. A stored index that is out of range,
        // or that points at a plus item, falls back to 0; for example, a stored 7 with 5 items
        // selects item 0.
        if (savedInstanceState == null) {
            if ((mSelectedPosition >= mMenuItems.size()) || (mMenuItems.get(mSelectedPosition).isPlus())) {
                mSelectedPosition = 0;
            }
            // onAttach has already run, so the listener is usually set and the activity receives
            // the initial selection.
            selectItem(mSelectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_diaryium_navigation_drawer, container, false);
        mDraverRecyclerView = (RecyclerView) v.findViewById(R.id.drawer_recycler_view);
        return v;
    }

    /**
     * position must be a valid index into mMenuItems, or get throws. Only rememberable items
     * update and persist mSelectedPosition, but the listener is told about every item.
     */
    public void selectItem(int position) {
        final MainMenuItem item = mMenuItems.get(position);

        // if this position is not rememberable do not makr it as last opened position
        if (item.isRememberPosition()) {
            mSelectedPosition = position;
            rememberPosition();
        }

        if (mListener != null) {
            mListener.onMainMenuItemSelected(item);
        }
    }

    /**
     * commit() writes synchronously, so the stored index is on disk before this returns.
     */
    public void rememberPosition() {
        SharedPreferences pref = getActivity().getSharedPreferences(
                UserData.load(getActivity()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
        pref.edit().putInt(SELECTED_POSITION, mSelectedPosition).commit();
    }

    /**
     * indexOf relies on equals, and an item not in the list yields -1, which makes get throw. The
     * adapter must already exist, so call this only after onActivityCreated.
     */
    public void selectItem(MainMenuItem item) {
        selectItem(mMenuItems.indexOf(item));
        mDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // This container view is the drawer that closeDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The isAdded checks in both callbacks skip work when the fragment is detached, where
        // getActivity() could not be used.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.string.description,
                R.string.description
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    if (mListener != null) {
                        mListener.onDriverClose(mActivityContentReloadRequired);
                        // Reset after reporting, so one account switch triggers at most one reload
                        // request.
                        mActivityContentReloadRequired = false;
                    }
                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (isAdded()) {
                    if (mListener != null) {
                        mListener.onDriverOpen();
                    }

                    getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                    // Counters are re-read only on open, and only when the FORCE_RELOAD flag was
                    // set.
                    updateCounters();
                }
            }
        };


        // getActionBar casts the activity to AppCompatActivity, so setUp needs an AppCompat host.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without this registration the toggle's open and close overrides would never run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Counters live in the per-user preferences under each item's title and are re-read during
     * binding. Rebinding is therefore enough to refresh them, after which the flag is cleared.
     */
    private void updateCounters() {
        SharedPreferences preferences = getActivity().getSharedPreferences(
                UserData.load(getActivity()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
        if (preferences.getBoolean(FORCE_RELOAD, false)) {
            mDrawerAdapter.notifyDataSetChanged();
            preferences.edit().putBoolean(FORCE_RELOAD, false).commit();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for hosts that lack the interface, and the rethrow adds the host's
            // name to the message.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener interface");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that callbacks arriving after detach skip the listener, since every call site
        // checks it for null.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home-button press and can hand it to the
        // toggle.
        setHasOptionsMenu(true);

        // The adapter gets the same list object as mMenuItems, not a copy, and builds its account
        // list from the global user type.
        mDrawerAdapter = new DrawerAdapter(getActivity(), mMenuItems,
                Globals.getInstance().getUserType());
        mDrawerAdapter.setOnNavigationItemClickListener(new OnNavigationItemClickListener() {
            @Override
            public void onNavigationItemClick(int position) {
                // position here is already a menu index, because the adapter subtracted the header
                // row.
                final MainMenuItem item = mMenuItems.get(position);

                // Plus items go to their own callback and never become the selection. Tapping the
                // current item again does nothing unless it has sub items; for example, with index
                // 2 selected, tapping index 2 without sub items only closes the drawer.
                if (item.isPlus()) {
                    if (mListener != null)
                        mListener.onMainMenuItemPlusSelected(item);
                } else {
                    if ((position != mSelectedPosition) || (item.hasSubItems())) {
                        selectItem(position);
                    }
                }

                // Every tap closes the drawer, but only once setUp has supplied the layout.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
            }
        });
        mDraverRecyclerView.setAdapter(mDrawerAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mDraverRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mDrawerLayout != null && isDrawerOpen()) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer icon in the action bar, and every other item
        // falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Returns false before setUp, when no layout is known.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Animates the drawer toggle indicator between the given slide offsets.
     */
    @SuppressLint("NewApi")
    public void animateDrawer(int start, final int end) {
        // ValueAnimator needs Honeycomb or later. Older devices skip the motion and only set the
        // indicator's final state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The offset runs from start to end as floats over 300 ms with deceleration and is fed
            // to onDrawerSlide, so the icon morphs without the drawer moving. The indicator is
            // enabled while running and stays enabled at the end only when end is 0; for example,
            // animateDrawer(0, 1) finishes with it disabled.
            ValueAnimator anim = ValueAnimator.ofFloat(start, end);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float slideOffset = (Float) valueAnimator.getAnimatedValue();
                    mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
                }
            });
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // A cancelled animation never reaches this, so the indicator is left enabled.
                    mDrawerToggle.setDrawerIndicatorEnabled(end == 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(300);
            anim.start();
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(end == 0);
        }
    }

    /**
     * Throws ClassCastException when the host is not an AppCompatActivity.
     */
    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * setUp must have run first, or mDrawerLayout is null here.
     */
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Sent from the toggle's onDrawerOpened while the fragment is added.
         */
        public void onDriverOpen();

        /**
         * reloadRequired is true when an account was switched since the last close.
         */
        public void onDriverClose(boolean reloadRequired);

        /**
         * Sent for plus items instead of onMainMenuItemSelected.
         */
        public void onMainMenuItemPlusSelected(MainMenuItem item);

        /**
         * Sent by selectItem and by taps on sub-item icons.
         */
        public void onMainMenuItemSelected(MainMenuItem item);
    }

    /**
     * Maps a view type to its holder class, and any unknown type falls back to an item holder
     * tagged ITEM_TYPE.
     */
    private class ViewHolderFactory {
        private Context mContext;

        public ViewHolderFactory(Context context) {
            mContext = context;
        }

        public HasTypeViewHolder makeViewHolder(View itemView, int type) {
            HasTypeViewHolder holder;

            switch (type) {
                case DrawerAdapter.HEADER_TYPE: {
                    holder = new HeaderViewHolder(itemView, DrawerAdapter.HEADER_TYPE);
                    break;
                }
                case DrawerAdapter.ITEM_TYPE: {
                    holder = new ItemViewHolder(itemView, DrawerAdapter.ITEM_TYPE);
                    break;
                }
                case DrawerAdapter.ACCOUNT_TYPE: {
                    holder = new AccountViewHolder(itemView, DrawerAdapter.ACCOUNT_TYPE);
                    break;
                }
                default: {
                    holder = new ItemViewHolder(itemView, DrawerAdapter.ITEM_TYPE);
                    break;
                }
            }

            return holder;
        }
    }

    /**
     * Position 0 is always the header. In mode 0, position p shows menu item p-1, and in mode 1 it
     * shows account p-1.
     */
    private class DrawerAdapter extends RecyclerView.Adapter<HasTypeViewHolder> {
        static final int HEADER_TYPE = 0;
        static final int ITEM_TYPE = 1;
        static final int ACCOUNT_TYPE = 2;

        private Context mContext;
        private ArrayList<MainMenuItem> mMainMenuItems;
        private OnNavigationItemClickListener mOnNavigationItemClickListener = null;
        /**
         * The holder currently highlighted, so a tap can clear the old highlight without rebinding
         * the list.
         */
        private ItemViewHolder mSelectedItemView = null;
        private ArrayList<Account> mAccounts;
        /**
         * 0 shows menu items and 1 shows accounts; a tap on the header flips it.
         */
        private int mAccountMode = 0;

        public DrawerAdapter(Context context, ArrayList<MainMenuItem> menuItems, UserType userType) {
            mContext = context;
            mMainMenuItems = menuItems;
            mAccounts = AccountsListBuilder.build(mContext, userType);
        }

        @Override
        public HasTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            switch (viewType) {
                case HEADER_TYPE:
                    v = LayoutInflater.from(mContext)
                            .inflate(R.layout.navigation_view_header, parent, false);
                    break;

                case ACCOUNT_TYPE:
                    v = LayoutInflater.from(mContext)
                            .inflate(R.layout.diaryium_drawer_account_type_item, parent, false);
                    break;

                default:
                    v = LayoutInflater.from(mContext)
                            .inflate(R.layout.diarium_navigation_drawer_item, parent, false);
                    break;
            }
            // A new factory is built for every holder; it only picks the holder class.
            return new ViewHolderFactory(mContext).makeViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(HasTypeViewHolder holder, int position) {
            // Dispatches on the type stored in the holder when it was created, which matches
            // getItemViewType for that row.
            switch (holder.getType()) {
                case ITEM_TYPE:
                    onBindItemViewHolder(holder, position);
                    break;

                case HEADER_TYPE:
                    onBindHeaderViewHolder(holder);
                    break;

                case ACCOUNT_TYPE:
                    onBindAccountViewHolder(holder, position);
                    break;
            }
        }

        /**
         * Returns the first account whose isActive is true, or null when none is.
         */
        public Account getActiveAccount() {
            for (Account account : mAccounts) {
                if (account.isActive()) {
                    return account;
                }
            }
            return null;
        }

        /**
         * With no active account nothing is bound, not even the click listener, so the header
         * cannot switch modes.
         */
        private void onBindHeaderViewHolder(HasTypeViewHolder holder) {
            Account account = getActiveAccount();
            if (account != null) {
                final HeaderViewHolder h = (HeaderViewHolder) holder;

                h.accountLabel.setText(account.getAccountLabel());
                String notes = account.getNotes();
                if (notes != null) {
                    h.notes.setText(notes);
                    h.notes.setVisibility(View.VISIBLE);
                } else {
                    h.notes.setVisibility(View.GONE);
                }
                Drawable d = account.getPhoto();
                if (d == null) {
                    d = ContextCompat.getDrawable(mContext, R.drawable.ic_account_image_white);
                }
                h.photo.setImageDrawable(d);

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // XOR flips between 0 and 1; for example, 0 ^ 1 = 1 shows accounts with an
                        // up arrow. A full notify is needed because the row count and every row's
                        // view type change.
                        mAccountMode ^= 1;
                        if (mAccountMode == 1) {
                            h.arrow.setImageDrawable(ContextCompat.getDrawable(mContext,
                                    android.R.drawable.arrow_up_float));
                        } else {
                            h.arrow.setImageDrawable(ContextCompat.getDrawable(mContext,
                                    android.R.drawable.arrow_down_float));
                        }

                        notifyDataSetChanged();
                    }
                });
            }
        }

        private void onBindAccountViewHolder(HasTypeViewHolder holder, int position) {

            // Account rows exist only in mode 1, so adapter position p maps to account p-1, and
            // out-of-range positions are left unbound.
            if ((position >= 1) && (position < (mAccounts.size() + 1))) {
                final AccountViewHolder h = (AccountViewHolder) holder;

                final Account account = mAccounts.get(position - 1);

                final boolean active = account.isActive();

                Drawable d = account.getPhoto();
                if (d == null) {
                    d = ContextCompat.getDrawable(mContext, R.drawable.ic_account_circle);
                }
                h.photo.setImageDrawable(d);

                h.label.setText(account.getAccountLabel());
                if (active) {
                    h.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_check, 0);
                } else {
                    h.label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                h.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the active account does nothing. Otherwise it is activated, the
                        // menu list is refilled in place for the new user, and a reload is flagged
                        // for the next close. The mode stays 1 and mSelectedPosition is left as
                        // is.
                        if (!active) {
                            mActivityContentReloadRequired = true;
                            account.setAsActive();
                            mMainMenuItems.clear();
                            mMainMenuItems.addAll(MainMenuBuilder.rebuild(mContext));
                            DrawerAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        private void onBindItemViewHolder(HasTypeViewHolder holder, final int position) {
            // Adapter position p maps to menu index p-1, and positions outside the list are left
            // unbound.
            if ((position >= 1) && (position < (mMainMenuItems.size() + 1))) {
                final MainMenuItem item = mMainMenuItems.get(position - 1);

                final ItemViewHolder h = (ItemViewHolder) holder;

                h.newLabel.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);

                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The old highlight is cleared, and mSelectedItemView reassigned, only
                        // when the tapped item is rememberable, matching selectItem, which leaves
                        // mSelectedPosition unchanged for other items.
                        if ((mSelectedItemView != null) && (item.isRememberPosition())) {
                            mSelectedItemView.selector.setBackgroundColor(
                                    ContextCompat.getColor(mContext, android.R.color.transparent));
                        }
                        if (item.isRememberPosition()) {
                            mSelectedItemView = h;
                            h.selector.setBackgroundColor(
                                    ContextCompat.getColor(mContext, R.color.drawer_selector));
                        }
                        // Reports the menu index, not the adapter position, to the fragment's
                        // handler.
                        if (mOnNavigationItemClickListener != null) {
                            mOnNavigationItemClickListener.onNavigationItemClick(position - 1);
                        }
                    }
                });

                // Expanding here is local to the view and not stored, so the next bind resets it
                // from mSelectedPosition.
                h.arrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int visibility = h.subHolder.getVisibility();
                        h.subHolder.setVisibility(visibility == View.GONE ? View.VISIBLE : View.GONE);
                        h.arrow.setImageDrawable(visibility == View.GONE ?
                                ContextCompat.getDrawable(mContext, R.drawable.ic_navigation_arrow_drop_up) :
                                ContextCompat.getDrawable(mContext, R.drawable.ic_navigation_arrow_drop_down));
                    }
                });

                // The highlight is rebuilt from mSelectedPosition on every bind, and the
                // highlighted holder is recorded for later taps.
                if ((position - 1) == mSelectedPosition) {
                    mSelectedItemView = h;
                    h.selector.setBackgroundColor(
                            ContextCompat.getColor(mContext, R.color.drawer_selector));
                } else {
                    h.selector.setBackgroundColor(
                            ContextCompat.getColor(mContext, android.R.color.transparent));
                }

                h.label.setText(item.getTitleString(mContext));

                SharedPreferences pref = getActivity().getSharedPreferences(
                        UserData.load(getActivity()).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
                // Counters are read from the same per-user preferences, keyed by the item's title;
                // zero or a missing key hides the badge.
                int counter = pref.getInt(item.getTitle(), 0);
                if (counter > 0) {
                    h.notes.setText(String.valueOf(counter));
                    h.notes.setVisibility(View.VISIBLE);
                } else {
                    h.notes.setVisibility(View.GONE);
                }

                // The icon is cleared when there is none, so a recycled holder does not keep the
                // icon of its previous item.
                Drawable d = item.getIconDrawable(mContext);
                if (d != null) {
                    h.icon.setImageDrawable(d);
                } else {
                    h.icon.setImageDrawable(null);
                }
                h.plusIcon.setVisibility(item.isPlus() ? View.VISIBLE : View.GONE);
                // The arrow shows only for non-plus items with sub items. The sub row starts open
                // only for the selected item with sub items.
                h.arrow.setVisibility((item.hasSubItems() && !item.isPlus()) ? View.VISIBLE : View.GONE);
                h.subHolder.setVisibility(((position - 1) == mSelectedPosition) && item.hasSubItems() ? View.VISIBLE : View.GONE);

                int background = item.hasSubItems() ?
                        R.drawable.drawer_exp_item_bg : R.drawable.drawer_item_bg;
                h.itemView.setBackgroundResource(background);

                if (item.hasSubItems()) {
                    // A new sub adapter and layout manager are attached on each bind of an
                    // expandable item.
                    SubviewAdapter adapter = new SubviewAdapter(mContext, item.getMainMenuSubItems());
                    h.sub.setAdapter(adapter);
                    final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    h.sub.setLayoutManager(layoutManager);

                    h.toRight.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scrolls toward the item after the last visible one; for example,
                            // with items 0 to 2 visible out of 5, it scrolls to 3.
                            int rPosition = layoutManager.findLastVisibleItemPosition();
                            int cnt = h.sub.getAdapter().getItemCount();
                            if (rPosition < cnt) {
                                layoutManager.smoothScrollToPosition(h.sub, null, rPosition + 1);
                            }
                        }
                    });

                    h.toLeft.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Scrolls toward the item before the first visible one, and does
                            // nothing when item 0 is already first.
                            int lPosition = layoutManager.findFirstVisibleItemPosition();
                            if (lPosition > 0) {
                                layoutManager.smoothScrollToPosition(h.sub, null, lPosition - 1);
                            }
                        }
                    });

                    // Holders are recycled, so old listeners are removed before adding one bound
                    // to this holder; otherwise they would pile up.
                    h.sub.clearOnScrollListeners();
                    h.sub.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        // Makes the first onScrolled call set the buttons once; after that they
                        // are updated only when scrolling comes to rest.
                        private boolean setupDone = false;

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                fixButtonsVisibility(recyclerView);
                            }
                        }

                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            if (!setupDone) {
                                fixButtonsVisibility(recyclerView);
                                setupDone = true;
                            }
                        }

                        // Shows the left button only when item 0 is off-screen, and hides the
                        // right one once the last item is visible. For example, with 5 items and 1
                        // to 3 visible both show, and with 2 to 4 visible the right one hides.
                        private void fixButtonsVisibility(RecyclerView recyclerView) {
                            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                            int rPosition = lm.findLastVisibleItemPosition();
                            int lPosition = lm.findFirstVisibleItemPosition();
                            int cnt = h.sub.getAdapter().getItemCount();
                            h.toLeft.setVisibility(lPosition > 0 ? View.VISIBLE : View.GONE);
                            h.toRight.setVisibility(rPosition >= (cnt - 1) ? View.GONE : View.VISIBLE);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // For example, 6 menu items in mode 0 give 7 rows, and 2 accounts in mode 1 give 3.
            int size = 1; // we have always a header -- position 0
            if (mAccountMode == 0) {
                size += mMainMenuItems.size();
            } else {
                size += mAccounts.size();
            }
            return size;
        }

        @Override
        public int getItemViewType(int position) {
            int type;

            switch (position) {
                case 0:
                    type = HEADER_TYPE;
                    break;

                default:
                    if (mAccountMode == 1) {
                        type = ACCOUNT_TYPE;
                    } else {
                        type = ITEM_TYPE;
                    }
                    break;
            }

            return type;
        }

        public void setOnNavigationItemClickListener(OnNavigationItemClickListener onNavigationItemClickListener) {
            mOnNavigationItemClickListener = onNavigationItemClickListener;
        }
    }

    /**
     * The type is fixed when the holder is made and is read by onBindViewHolder to choose a bind
     * method.
     */
    public static abstract class HasTypeViewHolder extends RecyclerView.ViewHolder {
        protected int type;

        public HasTypeViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    public static class HeaderViewHolder extends HasTypeViewHolder {
        TextView accountLabel;
        TextView notes;
        ImageView photo;
        ImageView arrow;

        public HeaderViewHolder(View itemView, int type) {
            super(itemView, type);
            // Looks up the header's label, notes, arrow and photo views by id in the inflated
            // header layout.
            accountLabel = (TextView) itemView.findViewById(R.id.child_label);
            notes = (TextView) itemView.findViewById(R.id.child_school_label);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            photo = (ImageView) itemView.findViewById(R.id.profile_image);
        }

        @Override
        public int getType() {
            return type;
        }
    }

    public static class ItemViewHolder extends HasTypeViewHolder {
        LinearLayout selector;
        TextView label;
        TextView notes;
        ImageView plusIcon;
        ImageView icon;
        ImageView arrow;
        RecyclerView sub;
        Button toLeft;
        Button toRight;
        LinearLayout subHolder;
        TextView newLabel;

        /**
         * Every child view is looked up once here, so binding only sets their contents.
         */
        public ItemViewHolder(View itemView, int type) {
            super(itemView, type);

            label = (TextView) itemView.findViewById(R.id.label);
            notes = (TextView) itemView.findViewById(R.id.notes);
            plusIcon = (ImageView) itemView.findViewById(R.id.plus_icon);
            selector = (LinearLayout) itemView.findViewById(R.id.selector);
            sub = (RecyclerView) itemView.findViewById(R.id.subview);
            subHolder = (LinearLayout) itemView.findViewById(R.id.subitems_holder);
            toLeft = (Button) itemView.findViewById(R.id.scroll_left);
            toRight = (Button) itemView.findViewById(R.id.scroll_right);
            arrow = (ImageView) itemView.findViewById(R.id.arrow);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            newLabel = (TextView) itemView.findViewById(R.id.new_label);
        }
    }

    public static class AccountViewHolder extends HasTypeViewHolder {
        ImageView photo;
        TextView label;

        /**
         * Looks up the photo and label views by id in the account row layout.
         */
        public AccountViewHolder(View itemView, int type) {
            super(itemView, type);
            photo = (ImageView) itemView.findViewById(R.id.photo);
            label = (TextView)  itemView.findViewById(R.id.label);
        }
    }

    /**
     * Holds only the icon of one sub item in the horizontal sub row.
     */
    public static class SubViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;

        public SubViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
        }
    }

    /**
     * Receives a menu index, meaning the adapter position minus the header row.
     */
    public interface OnNavigationItemClickListener {
        void onNavigationItemClick(int position);
    }

    /**
     * Shows only icons for an item's sub items. A tap sends the sub item straight to the listener
     * and closes the drawer, so it neither goes through selectItem nor changes the remembered
     * index or highlight.
     */
    private class SubviewAdapter extends RecyclerView.Adapter<SubViewHolder> {

        private Context mContext;
        private ArrayList<MainMenuItem> mItems;

        public SubviewAdapter(Context context, ArrayList<MainMenuItem> items) {
            mContext = context;
            mItems = items;
        }

        @Override
        public SubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.draver_item_subview_item, parent, false);
            return new SubViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SubViewHolder holder, int position) {
            final MainMenuItem item = mItems.get(position);
            holder.icon.setImageDrawable(item.getIconDrawable(mContext));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onMainMenuItemSelected(item);
                    }

                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(mFragmentContainerView);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
