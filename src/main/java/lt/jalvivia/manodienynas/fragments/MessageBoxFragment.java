/*
 * Shows one mailbox as a paged list with swipe-to-refresh, and sends list, delete and importance
 * requests to the mail service. requestMessageList advances mPage and posts the request. The reply
 * comes back through handlingDone, and SRParseInBackground checks the response envelope off the UI
 * thread. It then routes by mRequestedAction: to MBParseInBackground, which appends the page to
 * mMessages, or to refreshMailList after a delete. The fragment and MBoxAdapter share the same
 * mMessages list and the selected flags on its items. A long press turns on selection mode, and
 * the mShowDelete and mShowCancel flags decide which menu items onPrepareOptionsMenu shows. A
 * receiver registered in onAttach reloads the inbox when new mail is announced.
 */
package lt.jalvivia.manodienynas.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lt.jalvivia.manodienynas.DiaryiumActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.WriteMessageActivity;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.MailImportanceToggleListener;
import lt.jalvivia.manodienynas.utils.OnConfirmDialogClick;
import lt.jalvivia.manodienynas.utils.SimpleItemDecoration;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.MessageBox;
import lt.jalvivia.manodienynas.utils.entities.MessageBoxItem;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.ConfirmDialog;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.DiaryDialog;
import lt.jalvivia.manodienynas.utils.parser.MessageBoxParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

/**
 * Serves as the reply callback for list and delete requests and as the listener of the delete
 * confirmation dialog.
 */
public class MessageBoxFragment extends DiaryiumActivityFragment implements IDiaryActivity, OnConfirmDialogClick {

    /*
     * UI Components
     */
    private FloatingActionButton mCreate;
    private RecyclerView mBoxView;
    /**
     * Anchor view for the undo snackbar shown after a row is swiped away.
     */
    private FrameLayout mContentView;

    /**
     * Created and registered in registerBroadcastReceiver from onAttach, and unregistered in
     * onDetach.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * When an intent with this action arrives while the fragment shows the inbox, the list is
     * cleared and page 1 is fetched again.
     */
    public static final String ACTION = "lt.jalvivia.manodienynas.broadcast.new_mail";

    /**
     * Request states
     */
    private RequestedAction mRequestedAction;
    /**
     * Besides running refreshes, its refreshing state decides whether requestMessageList also
     * shows the progress dialog.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Tells SRParseInBackground what a successful reply belongs to. Only the most recently started
     * request is remembered.
     */
    private enum RequestedAction {
        GET_BOX,
        DELETE_MESSAGES,
        IMPORTANCE_TOGGLE
    }

    /**
     * Box Key
     */
    public static final String BOX          = "mBox";

    /**
     * Box Title
     */
    public static final String TITLE        = "mTitle";

    /**
     * Key value of initial fragment
     */
    public static final String INITIAL_FRAGMENT = "initial_fragment";

    /**
     * Use context menu
     */
    public static final String USE_CONTEXT_MENU = "use_context_menu";

    /*
     * Box names
     */
    public static final String KEY_INBOX    = "inbox";
    /**
     * These keys go out as the type parameter of list requests and serve as fragment tags when
     * switching boxes. Only KEY_INBOX reacts to the new-mail broadcast.
     */
    public static final String KEY_SENT     = "sent";
    public static final String KEY_IMPORTANT= "starred";
    /**
     * The deleted box is listed in mMailBoxMenu with the context menu turned off, and openMessage
     * passes false for messages opened from it.
     */
    public static final String KEY_DELETED  = "deleted";

    /**
     * Page size sent in the list URL. A page that comes back full is also what lets the scroll
     * listener ask for the next one.
     */
    private final int MESSAGES_BY_PAGE      = 10;

    /**
     * All requests are posted to box with this
     * type
     */
    private String mBox                     = KEY_INBOX;

    /**
     * Title of this box
     */
    private String mTitle;

    /**
     * Box adapter
     */
    private MBoxAdapter mBoxAdapter;

    /**
     * Use context menu
     */
    private boolean mUseContextMenu         = true;

    /*
     * Messages
     */
    private ArrayList<MessageBoxItem> mMessages = new ArrayList<>();

    /**
     * Count of pages requested so far. It is incremented before each list request, so after a
     * reset to 0 the next request asks for page 1.
     */
    private int mPage                       = 0;
    /**
     * Set when a list request starts and cleared only when a page with items arrives. The scroll
     * listener does not fetch while it is set.
     */
    private boolean mLoading                = false;
    /**
     * Set by selectAll and cleared by deselectAll. It makes the select-all menu item a toggle and
     * lets delete proceed without scanning items.
     */
    private boolean mAllSelected            = false;

    /**
     * Menu item visibility flags
     */
    private boolean mShowCancel             = false;
    /**
     * Read in onPrepareOptionsMenu. It is changed through setDeleteVisible, which also invalidates
     * the menu.
     */
    private boolean mShowDelete             = false;

    /**
     * Maps each box menu item id to its box key and its context-menu flag. It is filled in
     * onActivityCreated.
     */
    private HashMap<Integer, MailBox> mMailBoxMenu = null;

    private static final String LOG_TAG = "MESSAGE_BOX_FRAGMENT";

    /**
     * Factory method to create this fragment
     *
     * @param box Mail box one of inbox, sent, deleted or etc.
     * @param title Mailbox title
     * @param isInitialFragment Flag indicating if this is initial fragment
     * @param allowContextMenu Flag indicating if selection, swipe and importance actions are enabled
     * @return instantiated fragment
     */
    public static MessageBoxFragment newInstance(String box, String title, boolean isInitialFragment, boolean allowContextMenu) {
        MessageBoxFragment fragment = new MessageBoxFragment();

        Bundle args = new Bundle();

        args.putString(BOX, box);
        args.putBoolean(INITIAL_FRAGMENT, isInitialFragment);
        args.putString(TITLE, title);
        args.putBoolean(USE_CONTEXT_MENU, allowContextMenu);

        // These arguments are read back in onCreate. Without them the fragment keeps the inbox
        // defaults.
        fragment.setArguments(args);

        return fragment;
    }

    public MessageBoxFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the options menu callbacks below would not be invoked for this
        // fragment.
        setHasOptionsMenu(true);
        // Default title, used only when no arguments were given.
        mTitle = getString(R.string.activity_messages_inbox_string);

        Bundle extras = getArguments();
        // With no arguments, mBox stays KEY_INBOX and mUseContextMenu stays true.
        if (extras != null) {
            mBox = extras.getString(BOX);
            mTitle = extras.getString(TITLE);
            // Bundle.getBoolean gives false when the key is absent, so arguments built elsewhere
            // without it disable selection and swipe.
            mUseContextMenu = extras.getBoolean(USE_CONTEXT_MENU);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.inbox, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Selection actions stay hidden while the navigation drawer is open, even in selection
        // mode.
        boolean drawerOpen = getDiaryiumActivity().isDrawerOpen();

        menu.findItem(R.id.delete).setVisible(!drawerOpen && mShowDelete);
        menu.findItem(R.id.mail_select_cancel).setVisible(!drawerOpen && mShowCancel);
        // Select-all shares the cancel flag, so both appear together only during selection mode.
        menu.findItem(R.id.mail_select_all).setVisible(!drawerOpen && mShowCancel);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DiaryiumActivity act = getDiaryiumActivity();
        // The transaction is committed only in the box-switch and manage-groups branches.
        FragmentTransaction tx = act.getSupportFragmentManager().beginTransaction();

        int id = item.getItemId();

        switch (id) {
            case R.id.delete:
                // Opens the confirmation dialog. The actual request is sent from onConfirm.
                if (mAllSelected || mBoxAdapter.isHasSelected())
                    deleteMessages();
                break;
            case R.id.mail_select_all:
                if (!mAllSelected)
                    selectAll();
                else
                    deselectAll();

                // The adapter reads the same item objects, so a full rebind redraws every checkbox
                // with its new state.
                mBoxAdapter.notifyDataSetChanged();
                break;
            case R.id.mail_select_cancel:
                cancel();
                // Pull-to-refresh is turned off while selecting, and each path that leaves
                // selection turns it back on.
                mSwipeRefreshLayout.setEnabled(true);
                break;
            case R.id.inbox:
            case R.id.important:
            case R.id.sent:
            case R.id.deleted:
                // Choosing a different box replaces this fragment with a new one tagged by the box
                // key, without adding it to the back stack. Choosing the current box does nothing.
                // For example, Sent tapped in the inbox builds newInstance("sent", title, false,
                // true).
                if (mMailBoxMenu.containsKey(id)) {
                    MailBox mb = mMailBoxMenu.get(id);

                    if (!mBox.equals(mb.key)) {
                        act.setTitle(item.getTitle());
                        mTitle = item.getTitle().toString();

                        MessageBoxFragment fragment = newInstance(mb.key, item.getTitle().toString(), false, mb.useContextMenu);
                        tx.replace(act.getContentHolder(), fragment, mb.key).commit();
                    }
                }
                break;
            case R.id.manage_groups:
                // Unlike a box switch, the groups screen is pushed on the back stack, so Back
                // returns to this box.
                Fragment f = Fragment.instantiate(getActivity(), ManageGroupsFragment.class.getName(), null);
                tx.replace(act.getContentHolder(), f).addToBackStack(null).commit();

                break;
        }

        // Returning false in every case leaves the item unconsumed for other menu handlers.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_box, container, false);

        mCreate         = (FloatingActionButton)v.findViewById(R.id.new_msg_btn);
        mBoxView        = (RecyclerView)v.findViewById(R.id.mbox_recycler_view);
        mContentView    = (FrameLayout)v.findViewById(R.id.main_content);
        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh empties the list and page counter, then fetches page 1. Nothing is
                // requested while logged out.
                if (Globals.getInstance().isLoggedIn()) {
                    mMessages.clear();
                    mBoxAdapter.notifyDataSetChanged();
                    mPage = 0;

                    requestMessageList();
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is made once per fragment instance and reused when the view is rebuilt, so
        // the loaded pages reappear after coming back from a message.
        if (mBoxAdapter == null) {
            initMBoxAdapter();
        }

        mBoxView.setAdapter(mBoxAdapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());

        SimpleItemDecoration simpleItemDecoration = new SimpleItemDecoration(getActivity());
        simpleItemDecoration.setDivider(R.drawable.list_line_divider);

        mBoxView.addItemDecoration(simpleItemDecoration);
        mBoxView.setLayoutManager(layoutManager);

        setScrollDownListener();

        // Swipe-to-delete is attached only to boxes that allow the context menu.
        if (mUseContextMenu)
            setItemTouchListener();

        /*
         * Attach listeners to actions of compose button
         */
        mCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent composeIntent = new Intent(getDiaryiumActivity(), WriteMessageActivity.class);
                startActivity(composeIntent);
            }
        });

        // Built here, so the box-switch branch of onOptionsItemSelected depends on the activity
        // having been created first.
        mMailBoxMenu = new HashMap<>();

        mMailBoxMenu.put(R.id.inbox, new MailBox(KEY_INBOX, true));
        mMailBoxMenu.put(R.id.sent, new MailBox(KEY_SENT, true));
        mMailBoxMenu.put(R.id.important, new MailBox(KEY_IMPORTANT, true));
        mMailBoxMenu.put(R.id.deleted, new MailBox(KEY_DELETED, false));
    }

    public void initMBoxAdapter() {
        // The adapter holds the very same list object, so any change to mMessages must be followed
        // by notifyDataSetChanged.
        mBoxAdapter = new MBoxAdapter(getActivity(), mMessages);
        mBoxAdapter.setItemClilckListener(new OnItemClickListener() {
            @Override
            public void onItemClick(MessageBoxItem item) {
                openMessage(item);
            }
        });

        // Without the context menu there is no long-press selection and no importance listener, so
        // the adapter makes the star checkbox unclickable.
        if (mUseContextMenu) {
            mBoxAdapter.setItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public void onItemLongClick(MessageBoxItem item, boolean onSelection) {
                    // onSelection is true when selection mode has just started and false when it
                    // has just ended.
                    setDeleteVisible(onSelection);
                    setCancelVisible(onSelection);

                    if (!onSelection) {
                        // Ending selection by long press also clears every selected flag, so no
                        // earlier picks linger into a later delete.
                        deselectAll();
                    }

                    mSwipeRefreshLayout.setEnabled(!onSelection);
                }
            });

            mBoxAdapter.setImportanceToggleListener(new MailImportanceToggleListener() {
                @Override
                public void onImportanceToggle(Long id, boolean isImportant) {
                    requestImportanceToggle(id, isImportant);
                }
            });
        }
    }

    /**
     * Fetches the next page when the user scrolls down onto the last loaded row.
     */
    private void setScrollDownListener() {
        mBoxView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int totalItemCount = mMessages.size();

                // More pages are assumed only while the list holds exactly mPage full pages. For
                // example, with mPage 2 and 20 items, reaching index 19 requests page 3. With 17
                // items the last page was short, so no request is made.
                if (dy > 0 && totalItemCount == mPage * MESSAGES_BY_PAGE  && totalItemCount != 0) {
                    if (lastVisibleItem + 1 == totalItemCount && !mLoading) {
                        requestMessageList();
                    }
                }
            }
        });
    }

    private void setItemTouchListener() {
        // Rows can be swiped left or right. Up and down are declared, but onMove returns false and
        // long-press drag is off, so rows are not reordered.
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row leaves the local list at once and the server is told only when the
                // snackbar goes without an undo.
                final int position = viewHolder.getAdapterPosition();
                // The position is kept so that undo can put the row back at the same index.
                final MessageBoxItem item = mMessages.get(position);

                mMessages.remove(position);
                mBoxAdapter.notifyDataSetChanged();

                Snackbar snackbar = Snackbar.make(mContentView, getString(R.string.message_deleted), Snackbar.LENGTH_SHORT)
                        .setAction(getString(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    // Undo only restores the row locally. With the action
                                    // dismissal, no delete request is sent.
                                    mMessages.add(position, item);
                                    mBoxAdapter.notifyDataSetChanged();
                            }
                        })
                        .setCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                // the deletion is sent once the undo snackbar timed out or was swiped
                                // away, or a newer row's snackbar replaced it (which keeps the list)
                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION && event != Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                                    // On timeout or swipe the list is emptied at once, and the
                                    // reload triggered by the delete reply fills it again. On a
                                    // consecutive dismissal the list is kept, because the newer
                                    // swipe already removed its own row.
                                    if (event != Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE) {
                                        mMessages.clear();
                                        mBoxAdapter.notifyDataSetChanged();
                                        mPage = 0;
                                    }

                                    // Only this one id is sent, and no progress dialog is shown
                                    // for it.
                                    requestMessageDelete(item.getId());
                                }
                            }
                        });
                // White action text makes the undo action stand out on the snackbar.
                snackbar.setActionTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                snackbar.show();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });

        itemTouchHelper.attachToRecyclerView(mBoxView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores this box's title, for example after returning from a message.
        getDiaryiumActivity().setTitle(mTitle);

        // Loads page 1 only when nothing is loaded yet, so coming back from a message keeps the
        // pages already fetched.
        if (Globals.getInstance().isLoggedIn() && mMessages.size() == 0) {
            Log.d(LOG_TAG, "requesting on resume");
            requestMessageList();
        }

        // Animates the compose button in each time the fragment resumes.
        Globals.growAnimation(getActivity(), mCreate, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActiveAccountChange() {
        // Another account shows different mail, so the list is reloaded from page 1.
        refreshMailList();
    }

    @Override
    public void handlingDone(Object response) {
        // mRequestedAction holds only the most recently started list or delete action, and the
        // response is routed by it. Importance toggle replies go to their own handler and are not
        // parsed, so the checkbox state already set in the adapter stands.
        if (mRequestedAction != RequestedAction.IMPORTANCE_TOGGLE)
            new SRParseInBackground().execute(response.toString());
    }

    /**
     * Resets pager and refreshes list
     */
    private void refreshMailList() {
        // The adapter is not notified here. The empty list is redrawn when the new page arrives in
        // MBParseInBackground.
        mMessages.clear();
        mPage = 0;
        requestMessageList();
    }

    @Override
    public void handlingError(String error) {
        // The progress dialog is dismissed even when the fragment is hidden. The error dialog, the
        // page reset and the refresh indicator are handled only while it is visible.
        DiaryProgressDialog.dismiss();
        if (isVisible()) {
            DiaryDialog.showErrorDialog(getActivity(), error);

            mPage = 0;

            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Leaves selection mode: hides the delete and cancel items, clears every selected flag,
     * switches the adapter back to normal rows and redraws them.
     */
    private void cancel() {
        setDeleteVisible(false);
        setCancelVisible(false);

        deselectAll();
        mBoxAdapter.setOnSelection(false);
        mBoxAdapter.notifyDataSetChanged();


    }

    private void deselectAll() {
        // These are the same item objects the adapter binds, so the flags change what the
        // checkboxes show after the next rebind.
        for (MessageBoxItem m : mMessages) {
            if (m.isSelected())
                m.setSelected(false);
        }

        mAllSelected = false;
    }

    private void selectAll() {
        for (MessageBoxItem m : mMessages) {
            m.setSelected(true);
        }

        mAllSelected = true;
    }

    private void deleteMessages() {
        // The tag is the key onConfirm checks before deleting.
        final String confirmDeletion = "confirm_deletion";
        ConfirmDialog cd = ConfirmDialog.newInstance(getResources().getString(R.string.fragment_delete_dialog_text2));
        cd.setOnConfirmDialogClick(this);
        cd.show(getFragmentManager(), confirmDeletion);
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        dialog.dismiss();
        // The tag must match the one given in deleteMessages, or confirming does nothing.
        if (dialog.getTag().equals("confirm_deletion")) {
            // The request has to be built before cancel, because cancel clears the selected flags
            // that requestMessageDelete reads.
            requestMessageDelete();
            cancel();
            mSwipeRefreshLayout.setEnabled(true);
        }
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        dialog.dismiss();
    }

    public void setDeleteVisible(boolean visible ) {
        mShowDelete = visible;
        // Invalidation makes onPrepareOptionsMenu run again and read the new flag.
        getActivity().supportInvalidateOptionsMenu();
    }

    public void setCancelVisible(boolean visible) {
        mShowCancel = visible;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Activity activity = null;

        // The receiver is registered only when the context is an Activity.
        if (context instanceof Activity)
            activity = (Activity) context;

        if (activity != null) {
            registerBroadcastReceiver(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // When no receiver was registered, unregisterReceiver throws IllegalArgumentException. It
        // is only logged here.
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(LOG_TAG, "receiver is not registered");
        }
    }

    private void registerBroadcastReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the inbox reloads on new mail. Other boxes ignore the broadcast.
                if (intent.getAction().equals(ACTION) && KEY_INBOX.equals(mBox)) {
                    mMessages.clear();
                    mPage = 0;

                    requestMessageList();
                }
            }
        };

        activity.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void requestMessageList() {
        // The route is set before posting, so SRParseInBackground treats the reply as a page.
        mRequestedAction = RequestedAction.GET_BOX;

        // The page number grows before the URL is built. After a reset the first call therefore
        // asks for page 1.
        mPage ++;
        mLoading = true;

        // While the swipe indicator is spinning, it already shows progress, so no dialog is added.
        if (!mSwipeRefreshLayout.isRefreshing()) {
            DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        }

        // For example, mPage 3 gives "get_message_list/page/3/limit/10".
        String url = String.format(Locale.ENGLISH, "get_message_list/page/%d/limit/%d", mPage, MESSAGES_BY_PAGE);

        RequestParams params = new RequestParams();

        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("type", mBox);
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));

        // Non-teacher users also send the active child's id.
        if (Globals.getInstance().getUserType() != UserType.TEACHER)
            params.put("child_id", String.valueOf(Globals.getInstance().ActiveChild().getId()));

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, false);
        JSONPoster poster = new JSONPoster(jsonHandler);

        // The service base URL is formatted with the user's language before posting.
        poster.post(getActivity(), url, params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    private void requestMessageDelete() {
        mRequestedAction = RequestedAction.DELETE_MESSAGES;
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);

        RequestParams params = new RequestParams();

        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        // Each selected item gets the next index in list order. For example, if the second and
        // fifth rows are selected, messages[0] is the second row's id and messages[1] the fifth's.
        int c = 0;
        for (MessageBoxItem item : mMessages)
            if (item.isSelected()) {
                params.put(String.format("messages[%d]", c++), String.valueOf(item.getId()));
            }

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(getActivity(), "delete_messages", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    /**
     * The single-id variant used by swipe-to-delete. It does not show a progress dialog.
     */
    private void requestMessageDelete(long id) {
        mRequestedAction = RequestedAction.DELETE_MESSAGES;

        RequestParams params = new RequestParams();

        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("messages[0]", String.valueOf(id));

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(getActivity(), "delete_messages", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    private void requestImportanceToggle(Long id, boolean isImportant) {
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        RequestParams params = new RequestParams();

        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("message_id", String.valueOf(id));
        // The importance state goes out as 1 for important and 0 otherwise.
        params.put("important", String.valueOf(isImportant ? 1 : 0));

        // The reply has a handler of its own, so a list or delete reply in flight keeps its route.
        JSONResponseHandler jsonHandler = new JSONResponseHandler(new IDiaryActivity() {
            @Override
            public void handlingDone(Object result) {
            }

            @Override
            public void handlingError(String errorMessage) {
                MessageBoxFragment.this.handlingError(errorMessage);
            }
        }, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(getActivity(), "toggle_message_importance", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    private void openMessage(MessageBoxItem message) {
        // The counter drops by the message's unread count before that count is zeroed. For
        // example, unread 1 gives an update of -1.
        getDiaryiumActivity().updateCounters("activity_messages_inbox_string", -message.getUnread());
        message.setUnread(0);

        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(getDiaryiumActivity().getContentHolder(),
                        ViewMessageFragment.newInstance(message.getId(), message.getSubject(), !mBox.equals(KEY_DELETED)))
                .addToBackStack(ViewMessageFragment.class.getName())
                .commit();

    }

    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        // In selection mode, Back ends the selection instead of being passed to the parent.
        if (mBoxAdapter.isOnSelection()) {
            cancel();
            mSwipeRefreshLayout.setEnabled(true);
        } else
            handled = super.onBackPressed();

        return handled;
    }

    /**
     * Binds the shared message list to rows. It reports clicks, long presses and star toggles
     * through listeners set by the fragment.
     */
    public class MBoxAdapter extends RecyclerView.Adapter<MBoxAdapter.RViewHolder> {
        private ArrayList<MessageBoxItem> mMessages;
        private Context mContext;

        private OnItemClickListener mItemClilckListener;
        private OnItemLongClickListener mItemLongClickListener;
        private MailImportanceToggleListener mImportanceToggleListener;

        /**
         * Selection mode. It is toggled by a long press inside the adapter and turned off by the
         * fragment's cancel through setOnSelection.
         */
        private boolean onSelection = false;

        public MBoxAdapter(Context context, ArrayList<MessageBoxItem> messages) {
            mContext = context;
            mMessages = messages;
        }

        @Override
        public RViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.list_item_received_message, parent, false);

            return new RViewHolder(v);
        }

        public void setImportanceToggleListener(MailImportanceToggleListener lsn) {
            mImportanceToggleListener = lsn;
        }

        public void setItemClilckListener(OnItemClickListener lsn) {
            mItemClilckListener = lsn;
        }

        public void setItemLongClickListener(OnItemLongClickListener lsn) {
            mItemLongClickListener = lsn;
        }

        public void setOnSelection(boolean onSelection) {
            this.onSelection = onSelection;
        }

        public boolean isOnSelection() {
            return onSelection;
        }

        /**
         * Stops at the first item whose selected flag is set.
         */
        public boolean isHasSelected() {
            boolean hasSelected = false;

            for (MessageBoxItem item : mMessages) {
                if (item.isSelected()) {
                    hasSelected = true;
                    break;
                }
            }

            return hasSelected;
        }

        @Override
        public void onBindViewHolder(RViewHolder holder, int position) {
            final MessageBoxItem item = mMessages.get(position);

            String date = Globals.makeDateShort(item.getDate(), true, Globals.getInstance().getUserLanguage());
            // Only the first character is upper-cased, so "mon 5" becomes "Mon 5".
            holder.date.setText(date.substring(0, 1).toUpperCase() + date.substring(1));

            // Both branches set the drawable, because a recycled view may still carry the previous
            // row's attachment icon.
            if (item.isHasAttachments())
                holder.date.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_content_attachment_small, 0, 0, 0);
            else
                holder.date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // Checkboxes appear only in selection mode and then mirror each item's selected flag.
            if (onSelection) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(item.isSelected());
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap writes straight into the item, and isHasSelected and
                    // requestMessageDelete read it from there.
                    item.setSelected (((CheckBox)v).isChecked());
                }
            });

            holder.info.setText(item.getSenderType());
            // Adverts hide the sender-type line.
            if (item.isAdvert())
                holder.info.setVisibility(View.GONE);
            else
                holder.info.setVisibility(View.VISIBLE);

            // Messages whose sender global id equals the current user's show the "me" string. A
            // positive chain length is appended, for example "Name, ... 3".
            String sender = item.getSenderGlid() == Globals.getInstance().getGlobalId() ? mContext.getString(R.string.me) : item.getSender();
            if (item.getChainLength() > 0) {
                sender += ", ... " + item.getChainLength();
            }

            holder.sender.setText(sender);
            // Unread rows get a grey background and bold text. The else branch resets both for
            // recycled views.
            if (item.getUnread() > 0) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_gray));
                holder.theme.setTypeface(null, Typeface.BOLD);
                holder.sender.setTypeface(null, Typeface.BOLD);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                holder.theme.setTypeface(null, Typeface.NORMAL);
                holder.sender.setTypeface(null, Typeface.NORMAL);
            }
            holder.theme.setText(item.getSubject());
            holder.importance.setChecked(item.isImportant());

            // The star can be clicked only when a listener was set, which happens only with the
            // context menu enabled.
            if (mImportanceToggleListener == null) {
                holder.importance.setClickable(false);
            } else {
                holder.importance.setClickable(true);
                holder.importance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is updated before the listener fires, so the star keeps its new
                        // state whatever the server replies.
                        item.setImportant(((CheckBox)v).isChecked());
                        mImportanceToggleListener.onImportanceToggle(item.getId(), ((CheckBox)v).isChecked());
                    }
                });
            }

            holder.clickableZone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClilckListener != null)
                        mItemClilckListener.onItemClick(item);
                }
            });

            holder.clickableZone.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Without a long-click listener the press is not consumed. With one, selection
                    // mode flips and the pressed item gets the new mode as its selected flag, so
                    // entering selects it and leaving deselects it.
                    boolean res = false;
                    if (mItemLongClickListener != null) {
                        onSelection = !onSelection;
                        item.setSelected(onSelection);

                        // A full rebind is needed because every row's checkbox visibility depends
                        // on onSelection.
                        notifyDataSetChanged();
                        mItemLongClickListener.onItemLongClick(item, onSelection);

                        // Returning true consumes the long press, so the click handler does not
                        // also open the message.
                        res = true;
                    }

                    return res;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

        /**
         * Caches row views looked up once per inflated row.
         */
        public class RViewHolder extends RecyclerView.ViewHolder {
            View itemView;

            TextView date,
                        info;
            TextView sender;
            TextView theme;

            CheckBox importance;
            CheckBox checkBox;

            View clickableZone;

            public RViewHolder(View itemView) {
                super(itemView);

                checkBox            = (CheckBox)itemView.findViewById(R.id.inbox_list_checkbox);

                date                = (TextView) itemView.findViewById(R.id.activity_messages_received_list_item_date);
                sender              = (TextView) itemView.findViewById(R.id.activity_messages_received_list_item_sender);
                theme               = (TextView) itemView.findViewById(R.id.activity_messages_received_list_item_theme);

                importance          = (CheckBox)itemView.findViewById(R.id.importance);
                info                = (TextView)itemView.findViewById(R.id.info);
                // Found as a LinearLayout but kept as a plain View. It receives both the click and
                // the long-click listeners.
                clickableZone       = (LinearLayout)itemView.findViewById(R.id.item_clickable);

                this.itemView = itemView;
            }
        }
    }

    /** Async tasks **/


    private class MBParseInBackground extends AsyncTask<String, Void, MessageBox> {
        @Override
        protected MessageBox doInBackground(String... params) {
            // Parses the data part of a list reply into a MessageBox on a background thread.
            return params.length == 0 ? null : MessageBoxParser.parse(params[0]);
        }

        @Override
        protected void onPostExecute(MessageBox result) {
            super.onPostExecute(result);

            // Only a page with items is appended and clears mLoading. An empty or unparsable page
            // adds nothing.
            if (result != null && result.getItems().size() > 0){
                mLoading = false;
                mMessages.addAll(result.getItems());
            } else if (mMessages.size() == 0) {
            }

            // Redrawing is skipped once the fragment has no activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBoxAdapter.notifyDataSetChanged();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            // Closes the dialog shown by requestMessageList, or does nothing if none was shown.
            DiaryProgressDialog.dismiss();
        }
    }

    private class SRParseInBackground extends AsyncTask<String, Void, SimpleResponse> {

        @Override
        protected SimpleResponse doInBackground(String... params) {
            // Parses the response envelope off the UI thread. Its data is handed on only for list
            // replies.
            return params.length == 0 ? null : SimpleResponseJSONParser.parse(params[0]);
        }

        @Override
        protected void onPostExecute(SimpleResponse response) {
            super.onPostExecute(response);

            // An unparsable reply becomes the generic error string.
            if (response == null) {
                handlingError(getResources().getString(R.string.error));
                return;
            }

            // Any status other than 200 counts as a failure, and the server's message is shown.
            if (response.getStatus() != 200) {
                handlingError(response.getMessage());
                return;
            }

            switch (mRequestedAction) {
                case GET_BOX:
                    // The page data needs a second parse, done in MBParseInBackground.
                    new MBParseInBackground().execute(response.getData());
                    break;
                case DELETE_MESSAGES:
                    DiaryProgressDialog.dismiss();
                    // After a successful delete the list is reloaded from page 1, which redraws it
                    // without the removed messages.
                    refreshMailList();
                    break;
                default:
                    DiaryProgressDialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Reports a tap on a row's clickable zone.
     */
    interface OnItemClickListener {
        void onItemClick(MessageBoxItem item);
    }

    /**
     * Reports a long press together with the new selection mode.
     */
    interface OnItemLongClickListener {
        void onItemLongClick(MessageBoxItem item, boolean onSelection);
    }

    /**
     * One entry of mMailBoxMenu: the box key to request and whether its fragment allows selection,
     * swipe and importance actions.
     */
    private class MailBox {
        public String key;
        public boolean useContextMenu;

        public MailBox(String key, boolean useContextMenu) {
            this.key = key;
            this.useContextMenu = useContextMenu;
        }
    }
}
