/*
 * Builds the app's navigation menu as a list of MainMenuItem objects and caches it in one static
 * builder shared by all callers. build creates and fills the list once, then refills it only when
 * the user's preferences hold a true "force_reload" flag, which the push helpers set. rebuild
 * always refills. Both return a new list filtered through getItems(int) by the user type that
 * Globals reports. Item targets are fully qualified class names built from the app package, and
 * some items are added only when Globals holds matching school or account data at fill time.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.MainMenuItem;
import lt.jalvivia.manodienynas.utils.entities.UserData;

public class MainMenuBuilder {
    /**
     * Used to read localized strings for the message sub-items. The builder lives in a static
     * field, so this context is kept for as long as the cached menu exists.
     */
    private Context mContext;
    /**
     * Full, unfiltered item list in menu order. fillUpMenu only appends to it, so it has to be
     * cleared before each refill or every item would appear twice.
     */
    private ArrayList<MainMenuItem> mItems;
    private String mPackage;
    /**
     * Package prefix for fragment classes: a package "a.b" gives "a.b.fragments", so the remarks
     * target becomes "a.b.fragments.RemarksFragment".
     */
    private String mBaseUrl;

    /**
     * These keys serve as item titles here. The push helpers also use ACTIVITY_GRADES,
     * ACTIVITY_MESSAGES and NEW_EVENTS_TOTAL as preference counter keys and as the
     * "fragment_to_show" intent extra.
     */
    public static final String ACTIVITY_MESSAGES = "activity_messages_inbox_string";
    public static final String ACTIVITY_REMARKS = "title_activity_remarks";
    public static final String ACTIVITY_GRADES = "title_activity_grades";
    public static final String ACTIVITY_SCHOOL_WORKS = "title_activity_school_works";
    public static final String ACTIVITY_CONTROLL_WORKS = "title_activity_controll_works";
    public static final String ACTIVITY_SCHEDULE = "title_activity_schedule";
    public static final String ACTIVITY_TRIMESTERS_SEMESTERS = "title_activity_trimesters_semesters";
    public static final String ACTIVITY_RATING = "title_activity_rating";
    public static final String ACTIVITY_HELPDESK = "title_activity_helpdesk";
    public static final String ACTIVITY_WE_RECOMMEND = "activity_we_recommend";
    public static final String ACTIVITY_CHECKIN = "activity_checkin";
    public static final String LOGOUT = "logoutbutton";
    public static final String USER_TYPE = "user_type";
    public static final String MENU_SETTINGS = "menu_settings";
    public static final String CHILD_LOCATION = "child_location";
    public static final String NEW_EVENTS_TOTAL = "new_events_total";

    public MainMenuBuilder(Context context) {
        super();
        mContext = context;
        mItems = new ArrayList<>();
        mPackage = mContext.getApplicationContext().getPackageName();
        mBaseUrl = mPackage + ".fragments";
    }

    /**
     * Shared cached builder. It is null until the first build or rebuild, and again after reset.
     */
    private static MainMenuBuilder mInstance = null;

    /** Drops the cached menu, so that the next build fills a new one. */
    public static void reset() {
        mInstance = null;
    }

    /**
     * The first call creates and fills the builder. Later calls reuse the cached list unless the
     * force_reload flag in the current user's preferences is true.
     */
    public static ArrayList<MainMenuItem> build(Context context) {
        boolean forceReload;
        if (mInstance == null) {
            mInstance = new MainMenuBuilder(context);
            mInstance.fillUpMenu();
        }
        // The flag is read from the per-user preferences file named by UserData, so one user's
        // push updates do not force a reload for another user.
        forceReload = context.getSharedPreferences(UserData.load(context).getUserSpecificPreferencesName(), Context.MODE_PRIVATE).getBoolean("force_reload", false);
        if (forceReload) {
            // The list is cleared before refilling. This avoids duplicates when a builder created
            // just above was already filled in this same call.
            mInstance.mItems.clear();
            mInstance.fillUpMenu();
        }
        // Filtering happens on every call, so a change of user type in Globals takes effect
        // without refilling the list.
        return mInstance.getItems(Globals.getInstance().getUserType().getType());
    }

    /**
     * Unlike build, this refills unconditionally and ignores force_reload. Use it after Globals
     * data read by fillUpMenu has changed.
     */
    public static ArrayList<MainMenuItem> rebuild(Context context) {
        if (mInstance == null) {
            mInstance = new MainMenuBuilder(context);
        } else {
            mInstance.mItems.clear();
        }
        mInstance.fillUpMenu();
        return mInstance.getItems(Globals.getInstance().getUserType().getType());
    }

    /**
     * Returns the builder's own list rather than a copy, so changes made by the caller alter the
     * cached menu.
     */
    public ArrayList<MainMenuItem> getItems() {
        return mItems;
    }

    /**
     * Keeps the items whose visible mask shares at least one bit with the given mask. For example,
     * an item with mask 3 is kept for 2 because 3 & 2 = 2, and one with mask 4 is dropped because
     * 4 & 2 = 0. A mask of 0 returns an empty list.
     */
    public ArrayList<MainMenuItem> getItems(int visibilityMask) {
        ArrayList<MainMenuItem> items = new ArrayList<>();

        for (MainMenuItem mmi : mItems) {
            if ((mmi.getVisibleMask() & visibilityMask) != 0) {
                items.add(mmi);
            }
        }

        return items;
    }

    /**
     * Appends the items in display order, starting with the message box and its sub-items.
     * Check-in and user-type items depend on Globals state read at this moment, so later Globals
     * changes need rebuild or force_reload before they show.
     */
    private void fillUpMenu() {
        // messages
        MainMenuItem messages = makeMessageBoxItem();
        mItems.add(messages);
        // remarks
        MainMenuItem remarks = new MainMenuItem(ACTIVITY_REMARKS, mBaseUrl + ".RemarksFragment", 3);
        remarks.setIcon("ic_remarks_icon_new");
        mItems.add(remarks);
        // grades
        MainMenuItem grades = new MainMenuItem(ACTIVITY_GRADES, mBaseUrl + ".GradeBookFragment", 3);
        grades.setIcon("ic_grade_book_icon_new");
        mItems.add(grades);

        // schedule
        MainMenuItem scheduler = new MainMenuItem(ACTIVITY_SCHEDULE, mBaseUrl + ".ScheduleFragment", 3);
        scheduler.setIcon("ic_schedule_icon_new");
        mItems.add(scheduler);
        // school works
        MainMenuItem schoolWork = new MainMenuItem(ACTIVITY_SCHOOL_WORKS, mBaseUrl + ".SchoolWorksFragment", 3);
        schoolWork.setIcon("ic_school_works_icon_new");
        mItems.add(schoolWork);

        // controll works
        MainMenuItem tests = new MainMenuItem(ACTIVITY_CONTROLL_WORKS, mBaseUrl + ".ControllWorksFragment", 3,
                0, null, "ic_controls_icon_new");
        mItems.add(tests);
        // trimesters / semesters
        MainMenuItem trimesters = new MainMenuItem(ACTIVITY_TRIMESTERS_SEMESTERS, mBaseUrl + ".TrimestersSemestersFragment", 3,
                0, null, "ic_trimesters_icon_new");
        mItems.add(trimesters);
        // rating
        MainMenuItem ratio = new MainMenuItem(ACTIVITY_RATING, "lt.jalvivia.manodienynas.ratio.RatingFragment", 3,
                0, null, "ic_rating_icon_new");
        mItems.add(ratio);
        // helpdesk
        MainMenuItem help = new MainMenuItem(ACTIVITY_HELPDESK, "lt.jalvivia.manodienynas.helpdesk.HelpdeskFragment", 3,
                0, null, "ic_help_desk");
        mItems.add(help);
        // checkin
        MainMenuItem checkin = new MainMenuItem(ACTIVITY_CHECKIN, mPackage + ".CheckInActivity", 4, 0, null,
                "ic_checkin_icon");
        checkin.setStartAsActivity(true);
        checkin.setRememberPosition(false);
        // Check-in is included only when an active school exists and that school reports
        // isHasNfType. A null school leaves it out.
        if (Globals.getInstance().getActiveSchool() != null) {
            if (Globals.getInstance().getActiveSchool().isHasNfType())
                mItems.add(checkin);
        }
        // location
        MainMenuItem geo = new MainMenuItem(CHILD_LOCATION, mBaseUrl + ".GeoFragment", 2, 0, null,
                "ic_child_location_icon", !Globals.getInstance().isDiaryiumPlus());
        mItems.add(geo);

        // settings
        MainMenuItem settings = new MainMenuItem(MENU_SETTINGS, mBaseUrl + ".SettingsFragment", 7);
        settings.setIcon("ic_action_settings_applications");
        mItems.add(settings);

        // we recommend
        MainMenuItem weRecommend = new MainMenuItem(ACTIVITY_WE_RECOMMEND, mPackage + ".WeRecommendActivity",
                7);
        weRecommend.setRememberPosition(false);
        weRecommend.setIcon("ic_action_thumb_up");
        weRecommend.setStartAsActivity(true);
        weRecommend.setNew(true);
        mItems.add(weRecommend);

        // parent - child
        MainMenuItem userType = new MainMenuItem(USER_TYPE, mBaseUrl + ".UserTypeFragment", 7);
        userType.setRememberPosition(false);
        userType.setIcon("ic_action_change_type");
        // The user-type switch item is added only when Globals lists at least one user type. An
        // empty list leaves it out.
        if (Globals.getInstance().getUserTypes().size() > 0) {
            mItems.add(userType);
        }

        // logout
        MainMenuItem logout = new MainMenuItem(LOGOUT, mBaseUrl + ".LogoutFragment", 7);
        logout.setIcon("ic_action_lock");
        logout.setRememberPosition(false);
        mItems.add(logout);
    }

    /**
     * Builds the messages entry with five sub-items. Sent, important and deleted all reuse
     * MessageBoxFragment and differ only in their fragment arguments. Write opens an activity
     * instead.
     */
    private MainMenuItem makeMessageBoxItem() {
        MainMenuItem messages = new MainMenuItem(ACTIVITY_MESSAGES, mBaseUrl + ".MessageBoxFragment", 7);
        messages.setIcon("ic_communication_email");

        MainMenuItem write = new MainMenuItem();                           // write
        write.setTitle("title_activity_write_message");
        write.setIcon("ic_write_mail");
        write.setTargetFragment(mPackage + ".WriteMessageActivity");
        write.setStartAsActivity(true);
        messages.addSubItem(write);

        MainMenuItem sent = new MainMenuItem();                            // sent
        sent.setTitle("activity_messages_sent_string");
        sent.setIcon("ic_mail_out");
        sent.setTargetFragment(mBaseUrl + ".MessageBoxFragment");
        // Produces a single-quoted JSON-like string such as "{'mBox':'sent', 'mTitle': '<localized
        // title>'}", which selects the box and its title for the shared fragment.
        sent.setFragmentJsonedArguments(String.format("{'%s':'%s', '%s': '%s'}", "mBox", "sent", "mTitle", mContext.getString(R.string.activity_messages_sent_string)));
        messages.addSubItem(sent);

        MainMenuItem important = new MainMenuItem();                       // important
        important.setTitle("mailbox_important");
        important.setIcon("ic_mail_important");
        important.setTargetFragment(mBaseUrl + ".MessageBoxFragment");
        // The important folder is requested with the box value "starred", not "important".
        important.setFragmentJsonedArguments(String.format("{'%s':'%s', '%s': '%s'}", "mBox", "starred", "mTitle", mContext.getString(R.string.mailbox_important)));
        messages.addSubItem(important);

        MainMenuItem deleted = new MainMenuItem();                         // deleted
        deleted.setTitle("mailbox_deleted");
        deleted.setIcon("ic_mail_deleted");
        deleted.setTargetFragment(mBaseUrl + ".MessageBoxFragment");
        deleted.setFragmentJsonedArguments(String.format("{'%s':'%s', '%s': '%s'}", "mBox", "deleted", "mTitle", mContext.getString(R.string.mailbox_deleted)));
        messages.addSubItem(deleted);

        MainMenuItem groups = new MainMenuItem();                          // groups
        groups.setTitle("manage_groups");
        groups.setIcon("ic_manage_groups");
        groups.setTargetFragment(mBaseUrl + ".ManageGroupsFragment");
        groups.setAddToBackStack(false);
        messages.addSubItem(groups);

        return messages;
    }
}
