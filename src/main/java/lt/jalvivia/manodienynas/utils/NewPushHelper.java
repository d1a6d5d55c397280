/*
 * Base for push handlers. Each subclass parses a server response in processResponse, writes into
 * the single Notification created by the constructor, and announces the event in makeBroadcast.
 * getNotification returns that same object, so it reflects whatever processResponse last set.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.content.Intent;

public abstract class NewPushHelper {
    protected Context               mContext;
    protected Notification          mNotification;



    public NewPushHelper(Context context) {
        mContext      = context;
        mNotification = new Notification();
    }

    public Notification getNotification() {
        return mNotification;
    }

    public abstract void processResponse(String response);
    public abstract void makeBroadcast();

    /**
     * Inside NewPushHelper and its subclasses, this nested type hides the toast helper named
     * Notification in the same package. Every field stays null until a subclass sets it.
     */
    public static class Notification {
        private Intent       mIntent;
        private String       mTitle;
        private String       mBigText;
        private String       mMessage;

        /**
         * Getters and Setters
         */

        public Intent getIntent() {
            return mIntent;
        }

        public void setIntent(Intent i) {
            mIntent = i;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getBigText() {
            return mBigText;
        }

        public void setBigText(String bigText) {
            mBigText = bigText;
        }

        public void setMessage(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
