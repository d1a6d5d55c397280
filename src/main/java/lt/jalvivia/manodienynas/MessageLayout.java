package lt.jalvivia.manodienynas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.MessageLayoutListener;
import lt.jalvivia.manodienynas.utils.entities.MailAttachment;
import lt.jalvivia.manodienynas.utils.entities.MessageBound;

/**
 * Shows one message of a thread: header, text, attachments with their buttons, reply and forward,
 * and below it its replies, each in its own MessageLayout. A tap on the header shows or hides the
 * message's body.
 */
public class MessageLayout extends LinearLayout {

    private MessageLayoutListener layoutListener;

    public MessageLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.message_layout, this);
    }

    public void setLayoutListener(MessageLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    /**
     * @param expanded whether the body shows at first; replies are given their unread flag
     */
    public void loadMessage(final MessageBound message, boolean expanded) {
        String lang = Globals.getInstance().getUserLanguage();
        ((TextView) findViewById(R.id.message_subject)).setText(message.getLabel());
        ((TextView) findViewById(R.id.message_sender)).setText(getResources().getString(R.string.mail_label_sender) + ": " + message.getSender().getFullName());
        ((TextView) findViewById(R.id.message_date)).setText(getResources().getString(R.string.mail_date) + ": " + Globals.makeDateShort(message.getCreated(), true, lang));
        ((TextView) findViewById(R.id.message_recipients)).setText(getResources().getString(R.string.activity_send_message_receiver) + ": " + message.recipientsToString());
        ((WebView) findViewById(R.id.message_text)).loadDataWithBaseURL(Globals.SERVICE_URL, Globals.wrapHtmlString(message.getText()), "text/html", "UTF-8", null);

        final View body = findViewById(R.id.message_body);
        body.setVisibility(expanded ? VISIBLE : GONE);
        findViewById(R.id.message_header).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                body.setVisibility(body.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });

        LinearLayout attachments = (LinearLayout) findViewById(R.id.message_attachments);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final MailAttachment a : message.getAttachments()) {
            View row = inflater.inflate(R.layout.message_attachment_row, attachments, false);
            TextView name = (TextView) row.findViewById(R.id.attachment_name);
            name.setText(a.getName() + " (" + a.getSize() + ")");
            name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutListener != null) layoutListener.onAttachmentSelect(a);
                }
            });
            row.findViewById(R.id.attachment_download).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layoutListener != null) layoutListener.onAttachmentDownloadClick(a);
                }
            });
            attachments.addView(row);
        }

        Button downloadAll = (Button) findViewById(R.id.message_download_all);
        downloadAll.setVisibility(message.getAttachments().isEmpty() ? GONE : VISIBLE);
        downloadAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutListener != null) layoutListener.onDownloadAllClick(message.getAttachments());
            }
        });

        Button reply = (Button) findViewById(R.id.message_reply);
        // an advert has no one to answer
        reply.setVisibility(message.isAdvert() ? GONE : VISIBLE);
        reply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutListener != null) layoutListener.onReplyClick(message);
            }
        });
        findViewById(R.id.message_forward).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutListener != null) layoutListener.onForwardClick(message);
            }
        });

        LinearLayout subMails = (LinearLayout) findViewById(R.id.message_sub_mails);
        for (MessageBound sub : message.getSubMails()) {
            MessageLayout ml = new MessageLayout(getContext());
            ml.setLayoutListener(layoutListener);
            ml.loadMessage(sub, sub.isUnread());
            subMails.addView(ml);
        }
    }
}
