/*
 * Callbacks from a message view to its host: download or select one attachment, download a list of
 * attachments, or reply to or forward a MessageBound message.
 */
package lt.jalvivia.manodienynas.utils;

import java.util.ArrayList;

import lt.jalvivia.manodienynas.utils.entities.MailAttachment;
import lt.jalvivia.manodienynas.utils.entities.MessageBound;

public interface MessageLayoutListener {
    void onAttachmentDownloadClick(MailAttachment attachment);
    void onAttachmentSelect(MailAttachment attachment);
    void onDownloadAllClick(ArrayList<MailAttachment> attachments);
    void onReplyClick(MessageBound message);
    void onForwardClick(MessageBound message);
}
