/*
 * Describes one entry of a menu that can nest entries under it through its sub-item list, so a
 * menu is held as a tree of these objects. The title and icon are kept as resource names and
 * turned into a string and a Drawable only on request, through Globals and a Context. Each entry
 * also carries a target fragment name, an integer visibility mask, a weight, an arguments string
 * and several navigation flags. The constructors form a chain that each add one more field;
 * anything they leave out keeps the defaults declared on the fields.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.Globals;

public class MainMenuItem{
    private final String LOG_TAG = "MAIN_MENU_ITEM";
   
    private String mTitle;
    private String mTargetFragment;
    private int mVisibleMask;
    /**
     * Null until a constructor or setter provides it; nothing in this class reads or parses the
     * string.
     */
    private String mFragmentJsonedArguments = null;
    private int mWeight = 0;
    /**
     * Holds a drawable resource name rather than an id; getIconDrawable resolves it.
     */
    private String mIcon = null;
    private boolean mPlus = false;

    /**
     * Left null until sub-items are supplied or the first addSubItem call, so callers should test
     * with hasSubItems instead of reading the list directly.
     */
    private ArrayList<MainMenuItem> mMainMenuSubItems = null;
    private boolean mAddToBackStack = false;
    /**
     * Defaults to true, while every other navigation flag in this class defaults to false.
     */
    private boolean mRememberPosition = true;

    private boolean mStartAsActivity = false;
    private boolean mNew = false;
    
    public MainMenuItem(){

    }

    /**
     * Weight stays 0, and the arguments, icon and sub-items stay null, unless a longer constructor
     * or a setter sets them.
     */
    public MainMenuItem(String title, String targetFragment,  int visibleMask){
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
    }

    public MainMenuItem(String title, String targetFragment,  int visibleMask, int weight){
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
        this.mWeight = weight;
    }

    public MainMenuItem(String title, String targetFragment,  int visibleMask, int weight, String fragmentJsonedArguments){
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
        this.mWeight = weight;
        this.mFragmentJsonedArguments = fragmentJsonedArguments;
    }

    public MainMenuItem(String title, String targetFragment,  int visibleMask, int weight, String fragmentJsonedArguments, String icon) {
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
        this.mWeight = weight;
        this.mFragmentJsonedArguments = fragmentJsonedArguments;
        this.mIcon = icon;
    }

    public MainMenuItem(String title, String targetFragment, int visibleMask, int weight, String fragmentJsonedArguments, String icon, boolean plus) {
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
        this.mWeight = weight;
        this.mFragmentJsonedArguments = fragmentJsonedArguments;
        this.mIcon = icon;
        this.mPlus = plus;
    }

    /**
     * The sub-item list is stored as passed, so later changes the caller makes to that list also
     * change this entry's children.
     */
    public MainMenuItem(String title, String targetFragment, int visibleMask, int weight, String fragmentJsonedArguments, String icon, boolean plus, ArrayList<MainMenuItem> mainMenuSubItems) {
        this.mTitle = title;
        this.mTargetFragment = targetFragment;
        this.mVisibleMask = visibleMask;
        this.mWeight = weight;
        this.mFragmentJsonedArguments = fragmentJsonedArguments;
        this.mIcon = icon;
        this.mPlus = plus;
        this.mMainMenuSubItems = mainMenuSubItems;
    }

    public String getTitle(){ return this.mTitle; }
    public void setTitle(String title){ this.mTitle = title; }
    
    public String getTargetFragment(){ return this.mTargetFragment; }
    public void setTargetFragment(String targetFragment){ this.mTargetFragment = targetFragment; }
    
    public int getVisibleMask() { return this.mVisibleMask; }
    public void setVisibleMask(int visibleMask){ this.mVisibleMask = visibleMask;    }

    public int getWeight() { return this.mWeight; }
    public void setWeight(int weight) { this.mWeight = weight; }

    public String getFragmentJsonedArguments() { return this.mFragmentJsonedArguments; }
    public void setFragmentJsonedArguments(String fragmentJsonedArguments) { this.mFragmentJsonedArguments = fragmentJsonedArguments; }

    public void setIcon(String icon) { this.mIcon = icon; }
    public String getIcon() { return this.mIcon; }

    public void setPlus(boolean plus) { this.mPlus = plus;  }
    public boolean isPlus() { return this.mPlus; }

    /**
     * mTitle is treated as a string resource name; the text comes from Globals looking that name
     * up against the given Context.
     */
    public String getTitleString(Context c) { return Globals.getStringResourceByName(c, mTitle);    }
    /**
     * Returns null when no icon can be resolved. Globals maps the icon name to a drawable id, and
     * the value 0 is taken to mean no match, so ContextCompat is only asked for a Drawable when a
     * real id came back.
     */
    public Drawable getIconDrawable(Context c) {
        Drawable d = null;
        int drawableId = Globals.getDrawableIdByName(c, this.mIcon, null);
        if (drawableId != 0) d = ContextCompat.getDrawable(c, drawableId);

        return d;
    }

    public ArrayList<MainMenuItem> getMainMenuSubItems() { return this.mMainMenuSubItems; }
    public void setMainMenuSubItems(ArrayList<MainMenuItem> mainMenuSubItems) { this.mMainMenuSubItems = mainMenuSubItems; }
    /**
     * Creates the list on first use, so the first subitem added to an entry built without children
     * still works.
     */
    public void addSubItem(MainMenuItem subitem) {
        if (this.mMainMenuSubItems == null) this.mMainMenuSubItems = new ArrayList<>();
        this.mMainMenuSubItems.add(subitem);
    }
    /**
     * Treats a null list and an empty list the same way, returning false for both.
     */
    public boolean hasSubItems() { return this.mMainMenuSubItems != null && this.mMainMenuSubItems.size() > 0;   }

    public boolean isAddToBackStack() {
        return mAddToBackStack;
    }

    public void setAddToBackStack(boolean addToBackStack) {
        mAddToBackStack = addToBackStack;
    }

    public boolean isRememberPosition() {
        return mRememberPosition;
    }

    public void setRememberPosition(boolean rememberPosition) {
        mRememberPosition = rememberPosition;
    }

    public void setStartAsActivity(boolean startAsActivity) {
        this.mStartAsActivity = startAsActivity;
    }

    public boolean isStartAsActivity() {
        return mStartAsActivity;
    }

    public void setNew(boolean aNew) {
        mNew = aNew;
    }

    public boolean isNew() {
        return mNew;
    }
}
