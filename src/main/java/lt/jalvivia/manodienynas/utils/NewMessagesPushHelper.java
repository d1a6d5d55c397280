/*
 * Turns a push response about new mail into notification text, stored counters and a broadcast.
 * processResponse parses the response with NewMessagesParser. Only a non-null result with at least
 * one message fills the inherited Notification, updates the user's preference counters, sets
 * force_reload for MainMenuBuilder and records that new data arrived. makeBroadcast sends a fixed
 * action with no extras.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Locale;

import lt.jalvivia.manodienynas.DiaryiumActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.entities.MessageShortItem;
import lt.jalvivia.manodienynas.utils.entities.NewMessagesPushData;
import lt.jalvivia.manodienynas.utils.entities.UserData;
import lt.jalvivia.manodienynas.utils.parser.NewMessagesParser;

public class NewMessagesPushHelper extends NewPushHelper {

    private final String LOG_TAG = "NEW_MESSAGES_PH";

    /**
     * Becomes true only inside processResponse when at least one message was parsed. No method
     * here sets it back to false.
     */
    private boolean     mHasNewData;

    public NewMessagesPushHelper(Context context) {
        super(context);
        mHasNewData = false;
    }

    @Override
    public void processResponse(String response) {
        NewMessagesPushData data = NewMessagesParser.parse(response);
        if (data != null && data.getMessages().size() != 0) {
            mHasNewData = true;

            String title, message, bigText = null;
            int count = data.getMessages().size();

            MessageShortItem first = data.getMessages().get(0);

            // With several messages, the title gets a count, for example "<new messages text>
            // (3)". The message shows the first sender and text, and the big text holds one
            // "sender: text" line per message. A single message uses its sender as the title and
            // leaves the big text null.
            if (count > 1) {
                title   = String.format(Locale.ENGLISH, "%s (%d)", mContext.getString(R.string.new_messages_received), count);
                message = String.format(Locale.ENGLISH, "%s: %s", first.getSender(), first.getShortMessage());

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < count; i++) {
                    MessageShortItem m = data.getMessages().get(i);
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append(m.getSender());
                    sb.append(": ");
                    sb.append(m.getShortMessage());
                }

                bigText = sb.toString();
            } else {
                title       = first.getSender();
                message     = first.getShortMessage();
            }

            mNotification.setBigText(bigText);
            mNotification.setTitle(title);
            mNotification.setMessage(message);

            SharedPreferences preferences        = mContext.getSharedPreferences(UserData.load(mContext).getUserSpecificPreferencesName(), Context.MODE_PRIVATE);
            int               total              = preferences.getInt(MainMenuBuilder.NEW_EVENTS_TOTAL, 0);
            int               mails              = preferences.getInt(MainMenuBuilder.ACTIVITY_MESSAGES, 0);
            // The counter uses the total reported in the parsed data, not the number of listed
            // messages. For example, a stored total of 6 with 1 stored mail and a reported total
            // of 4 gives 9 and 4.
            total = total - mails + data.getTotal();
            mails = data.getTotal();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt   (MainMenuBuilder.ACTIVITY_MESSAGES, mails).commit();
            editor.putInt   (MainMenuBuilder.NEW_EVENTS_TOTAL, total).commit();
            editor.putBoolean("force_reload", true).commit();

            Intent intent = new Intent(mContext, DiaryiumActivity.class);
            intent.putExtra("from_push", true);
            intent.putExtra("fragment_to_show", MainMenuBuilder.ACTIVITY_MESSAGES);
            // A message id is added only when exactly one message arrived, so the opened screen
            // can target it.
            if (count == 1) {
                intent.putExtra("message_id", first.getId());
            }
            mNotification.setIntent(intent);
        }
    }

    @Override
    public void makeBroadcast() {
        Intent intent2send = new Intent();
        intent2send.setAction("lt.jalvivia.manodienynas.broadcast.new_mail");
        mContext.sendBroadcast(intent2send);
    }

    public boolean isHasNewData() {
        return mHasNewData;
    }
}
