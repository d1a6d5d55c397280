/*
 * Holds a subscription status record whose fields default to empty strings, false or zero, and
 * formats the remaining time for display with localized unit labels.
 */
package lt.jalvivia.manodienynas.utils.entities;

import android.content.Context;

import java.util.Locale;

import lt.jalvivia.manodienynas.R;

public class UserPlusStatus {
    private String paidTill = "";
    private boolean activated = false;
    /**
     * Remaining time in seconds, as getTimeLeftString divides it by 60, 60 and 24.
     */
    private int timeLeft = 0;
    private long globalId = 0;
    private String fullName = "";

    public UserPlusStatus() {

    }

    public UserPlusStatus(String paidTill, boolean activated, int timeLeft, long globalId, String fullName) {
        this.paidTill = paidTill;
        this.activated = activated;
        this.timeLeft = timeLeft;
        this.globalId = globalId;
        this.fullName = fullName;
    }

    public String getPaidTill() {
        return paidTill;
    }

    public void setPaidTill(String paidTill) {
        this.paidTill = paidTill;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTimeLeftString(Context context) {
        // Whole days by integer division; for example, 200000 seconds gives 2 days.
        int dl = this.timeLeft / 60 / 60 / 24;
        // Total hours, not the remainder after days; it is only shown when under a day is left,
        // for example 7200 seconds gives 2.
        int hl = this.timeLeft / 60 / 60;
        // One day or more shows days. Anything less shows hours, so 3599 seconds shows 0 hours and
        // negative values show negative hours.
        if (dl > 0) {
            // Locale.ENGLISH fixes the digit format; only the unit label comes from resources.
            return String.format(Locale.ENGLISH, "%d %s", dl, context.getResources().getString(R.string.days_shortcut));
        } else {
            return String.format(Locale.ENGLISH, "%d %s", hl, context.getResources().getString(R.string.hours_shortcut));
        }
    }
}
