/*
 * Shows one mail message fetched by id from the mail service, and handles its delete, reply,
 * forward and attachment actions. Message loading and deletion go out through JSONPoster, and both
 * replies come back to handlingDone, which reads the shared requestedAction field to tell them
 * apart. Tapping an attachment loads it into the cache directory and opens it in a viewer through
 * FileProvider. A download saves it to the public Downloads folder with a progress notification,
 * and mDownloadQueue holds the downloads not yet started; each finished or failed download starts
 * the next. Cached copies are tracked in files and deleted in onDestroy.
 */
package lt.jalvivia.manodienynas.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import lt.jalvivia.manodienynas.MessageLayout;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.ReplyMessageActivity;
import lt.jalvivia.manodienynas.WriteMessageActivity;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.FileHelper;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.MessageLayoutListener;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.OnConfirmDialogClick;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.MailAttachment;
import lt.jalvivia.manodienynas.utils.entities.MessageBound;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.ConfirmDialog;
import lt.jalvivia.manodienynas.utils.parser.MessageParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

public class ViewMessageFragment extends DiaryiumActivityFragment implements IDiaryActivity, MessageLayoutListener, OnConfirmDialogClick {
    public final static String MESSAGE_ID = "message_id";
    public final static String SUBJECT = "subject";
    public final static String SHOW_DELETE = "show_delete";

    /**
     * Records which request is in flight, because content and delete replies both arrive at the
     * same handlingDone callback.
     */
    private enum RequestedAction {
        GET_MESSAGE_CONTENT,
        DELETE_MESSAGE
    }

    private final String LOG_TAG = "VIEW_MESSAGE_ACTIVITY";
    /**
     * Zero means no id was supplied, and onResume treats it as missing data.
     */
    private long messageId = 0;
    private boolean mShowDelete = true;
    /**
     * Maps an attachment id to the path of its copy in the cache directory, so a second tap can
     * reopen it without fetching it again. Only these paths are deleted in onDestroy.
     */
    private HashMap<Long, String> files;
    /**
     * Set just before each request is posted. If a second request starts before the first reply
     * arrives, the first reply is handled as the second kind.
     */
    private RequestedAction requestedAction;
    private LinearLayout messageLayout;
    //    variables for downloading
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    /**
     * Pre-incremented in downloadAttachment, so the first download's notification id is 1 and each
     * later one gets a new id.
     */
    private int mNotificationId = 0;
    /**
     * Holds attachments waiting to download; the one currently downloading has already been
     * removed from it.
     */
    private ArrayList<MailAttachment> mDownloadQueue;

    @Override
    public void onActiveAccountChange() {

    }

    /**
     * Builds the fragment with its arguments in a Bundle, which onActivityCreated later reads
     * back.
     */
    public static ViewMessageFragment newInstance(Long messageId, String subject, boolean showDelete) {
        ViewMessageFragment vmf = new ViewMessageFragment();
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, messageId);
        args.putString(SUBJECT, subject);
        args.putBoolean(SHOW_DELETE, showDelete);
        vmf.setArguments(args);
        return vmf;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_message, container, false);
        messageLayout = (LinearLayout) v.findViewById(R.id.message_layout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called and the delete item
        // appears.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // Both defaults apply only when a key is absent: the delete item stays visible, and
            // the id becomes 0, which onResume rejects.
            mShowDelete = args.getBoolean(SHOW_DELETE, true);
            getActivity().setTitle(args.getString(SUBJECT));
            messageId = args.getLong(MESSAGE_ID, 0);
        }
        // Created here rather than at declaration, so onDestroy and the attachment callbacks
        // depend on onActivityCreated having run first.
        files = new HashMap<>();
        mDownloadQueue = new ArrayList<>();

        getDiaryiumActivity().setToolbarShadowVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The content is requested again on every resume, so returning from reply or forward
        // reloads the message. With no id, the fragment removes itself from the back stack.
        if (messageId == 0) {
            Notification.show(getActivity(), getString(R.string.errNoData));
            getActivity().getSupportFragmentManager().popBackStack();
        } else requestMessageContent();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_view_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // The dialog reports back through onConfirm/onCancel. Its tag "confirm_deletion"
                // is what onConfirm checks before deleting.
                ConfirmDialog cd = ConfirmDialog.newInstance(getResources().getString(R.string.fragment_delete_dialog_text2));
                cd.setOnConfirmDialogClick(this);
                cd.show(getChildFragmentManager(), "confirm_deletion");
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem delete = menu.findItem(R.id.delete);
        // The item may be missing if the menu was not inflated from this fragment's resource, so
        // null is checked before hiding it.
        if (delete != null) delete.setVisible(mShowDelete);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Removes only the cached copies recorded in files. Files saved to Downloads are never
        // recorded there, so they stay on disk.
        deleteTempFiles();
        getDiaryiumActivity().setToolbarShadowVisibility(View.VISIBLE);
        super.onDestroy();
    }

    @Override
    public void handlingDone(Object o) {
        Log.d(LOG_TAG, o.toString());
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        if (response == null) {
            handlingError(getResources().getString(R.string.error));
        } else {
            if (response.getStatus() != 200) {
                handlingError(response.getMessage());
            } else {
                switch (requestedAction) {
                    case GET_MESSAGE_CONTENT:
                        // A payload that parses into no message goes to handlingError(null), which
                        // swaps in the generic error text.
                        MessageBound message = MessageParser.parse(response.getData());
                        if (message == null) {
                            handlingError(null);
                            return;
                        }
                        getDiaryiumActivity().setTitle(message.getLabel());
                        // A fresh MessageLayout is built on each load and replaces any earlier
                        // one, so repeated onResume calls do not stack copies. This fragment
                        // listens for its reply, forward and attachment events.
                        MessageLayout ml = new MessageLayout(getActivity());
                        ml.setLayoutListener(this);
                        ml.loadMessage(message, true);
                        messageLayout.removeAllViews();
                        messageLayout.addView(ml);
                        break;
                    case DELETE_MESSAGE:
                        // After a successful delete, the user is sent back to the previous screen
                        // through the activity's back handling.
                        getActivity().onBackPressed();
                        break;
                }
            }
        }
    }

    @Override
    public void handlingError(String error) {
        if (error == null)
            error = getResources().getString(R.string.error);
        // The error is dropped when the fragment is not visible, so no toast shows after the user
        // has left.
        if (isVisible()) Notification.show(getActivity(), error);
    }

    private void requestMessageContent() {
        requestedAction = RequestedAction.GET_MESSAGE_CONTENT;
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        // For id 42 the path is "get_message_content/message/42". Locale.ENGLISH keeps the digits
        // ASCII whatever the device locale. The path is posted against the mail service base URL,
        // formatted with the user's language.
        String url = String.format(Locale.ENGLISH, "get_message_content/message/%d", messageId);
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), url, params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));

    }

    @Override
    public void onReplyClick(MessageBound message) {
        Intent intent = new Intent(getActivity(), ReplyMessageActivity.class);
        Bundle args = new Bundle();
        // These extra keys must match what ReplyMessageActivity reads. The message id lets the
        // reply refer back to this message.
        args.putString("messageText", message.getText());
        args.putString("messageSubject", message.getLabel());
        args.putString("senderName", message.getSender().getFullName());
        args.putLong("messageId", message.getId());
        args.putString("messageDate", Globals.makeDateShort(message.getCreated(), true, Globals.getInstance().getUserLanguage()));
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onForwardClick(MessageBound message) {
        Intent intent = new Intent(getActivity(), WriteMessageActivity.class);
        Bundle args = new Bundle();
        args.putBoolean("fwd", true);
        args.putString("messageText", message.getText());
        args.putString("messageSubject", message.getLabel());
        args.putString("senderName", message.getSender().getFullName());
        args.putString("recipients", message.recipientsToString());
        args.putString("messageDate", Globals.makeDateShort(message.getCreated(), false, Globals.getInstance().getUserLanguage()));
        // Each attachment becomes id → single-entry map {name → size}. For example, id 7 "a.pdf"
        // of size "12 KB" becomes {7: {"a.pdf": "12 KB"}}, passed as a Serializable so the forward
        // screen can list the original files.
        HashMap<Long, HashMap<String, String>> attachments = new HashMap<>();
        for (MailAttachment ma : message.getAttachments()) {
            HashMap<String, String> f = new HashMap<>();
            f.put(ma.getName(), ma.getSize());
            attachments.put(ma.getId(), f);
        }
        args.putSerializable("original_attachments", attachments);

        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onAttachmentSelect(MailAttachment attachment) {
        // Reuses the cached copy only when its id is recorded and fileExists(attachment.getName())
        // also returns true. Otherwise the file is fetched again, and the loader records the new
        // path on success.
        if (files.containsKey(attachment.getId()) && fileExists(attachment.getName())) {
            attachmentLoaderDidFinish(files.get(attachment.getId()), false, 0);
        } else {
            // This dialog is dismissed in AttachmentLoader.onPostExecute on both success and
            // failure.
            DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
            AttachmentLoader loader = new AttachmentLoader(attachment);
            loader.setParam("username", Globals.getInstance().login());
            loader.setParam("password", Globals.getInstance().password());
            loader.execute();
        }
    }

    @Override
    public void onAttachmentDownloadClick(MailAttachment attachment) {
        // An empty queue starts the download at once. Otherwise the attachment waits until a
        // running download finishes and pulls it off the queue.
        if (mDownloadQueue.isEmpty())
            downloadAttachment(attachment);
        else
            mDownloadQueue.add(attachment);
    }

    public void downloadAttachment(MailAttachment attachment) {
        // Each call replaces mNotifyManager and mBuilder, so the completion code in
        // attachmentLoaderDidFinish always updates the builder of the most recent download.
        mNotifyManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getContext());
        mBuilder.setContentTitle(attachment.getName())
                .setContentText(getString(R.string.downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download);
        // Zero max and true makes an indeterminate progress bar, because the loader reports no
        // byte counts.
        mBuilder.setProgress(0, 0, true);
        // Issues the notification
        mNotifyManager.notify(++mNotificationId, mBuilder.build());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name goes through attachmentFileName, so a directory part in the server-supplied
        // name cannot place the file outside Downloads.
        File file = new File(dir, attachmentFileName(attachment));

        AttachmentLoader loader = new AttachmentLoader(attachment);
        loader.setTargetFile(file);
        // The id is carried by the loader so completion or failure updates or cancels this
        // download's own notification, not the latest one.
        loader.setNotificationId(mNotificationId);
        loader.setParam("username", Globals.getInstance().login());
        loader.setParam("password", Globals.getInstance().password());
        loader.execute();
    }

    @Override
    public void onDownloadAllClick(ArrayList<MailAttachment> attachments) {
        // The queue must be non-empty after addAll, or remove(0) throws IndexOutOfBoundsException.
        // The first item starts now, and the rest follow one by one as each finishes.
        mDownloadQueue.addAll(attachments);
        downloadAttachment(mDownloadQueue.remove(0));
    }

    @Override
    public void onConfirm(ConfirmDialog dialog) {
        dialog.dismiss();
        // Only the deletion dialog triggers an action. Any other tag just closes the dialog.
        if (dialog.getTag().equals("confirm_deletion")) {
            requestMessageDelete();
        }
    }

    @Override
    public void onCancel(ConfirmDialog dialog) {
        dialog.dismiss();
    }

    private boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * Keeps only the last path segment. "docs/report.pdf" becomes "report.pdf". An empty name,
     * ".", or a name ending in ".." falls back to the id, so attachment 42 named ".." becomes
     * "42".
     */
    private static String attachmentFileName(MailAttachment attachment) {
        String name = new File(attachment.getName()).getName();
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            name = String.valueOf(attachment.getId());
        return name;
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Fetches one attachment off the main thread and returns the saved file's path. With no target
     * file it writes a temp copy into the cache directory for viewing; with one it writes to that
     * file for a download.
     */
    private class AttachmentLoader extends AsyncTask<Void, Void, String> {
        private MailAttachment attachment;
        /**
         * Form fields for the POST body, filled through setParam before execute(). HashMap gives
         * them no fixed order.
         */
        private HashMap<String, String> requestData;
        private File targetFile;
        private int notificationId;

        public AttachmentLoader(MailAttachment attachment) {
            this.attachment = attachment;
            requestData = new HashMap<>();
        }

        public void setParam(String name, String value) {
            requestData.put(name, value);
        }

        public void setTargetFile(File targetFile) {
            this.targetFile = targetFile;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        protected String doInBackground(Void... params) {
            // For attachment 42 the URL is the language-formatted base followed by
            // "get_attachment_content/file/42".
            String urlString = String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage());
            urlString += String.format(Locale.ENGLISH, "get_attachment_content/file/%d", attachment.getId());
            HttpsURLConnection conn = null;
            OutputStream os = null;
            try {
                URL url;
                url = new URL(urlString);
                conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                Uri.Builder builder = new Uri.Builder();
                Set<String> keySet = requestData.keySet();
                // Uri.Builder percent-encodes each key and value, and getEncodedQuery joins them
                // as key=value pairs with &, which forms the form-encoded body written below.
                for (String key : keySet) {
                    builder.appendQueryParameter(key, requestData.get(key));
                }
                String query = builder.build().getEncodedQuery();

                // The body has to be fully written and closed before the response code is read,
                // because reading it sends the request.
                os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // Any non-200 status returns null, and onPostExecute then skips opening and
                // drops the download's notification.
                if (conn.getResponseCode() != 200)
                    return null;
                InputStream in = new BufferedInputStream(conn.getInputStream());
                // The cache path here is used for the viewer flow, and onPostExecute records it in
                // files for deletion later.
                if (targetFile == null)
                    return FileHelper.inputStreamToTmpFile(in, attachmentFileName(attachment), getActivity().getCacheDir());
                else
                    return FileHelper.inputStreamToFile(in, targetFile);

            } catch (MalformedURLException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {

                    }
                }
                // Runs on every path, including the early returns, so the connection is always
                // released.
                if (conn != null) conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A cancelled task changes no UI, and not even the progress dialog is closed here.
            if (!isCancelled() && result != null) {
                DiaryProgressDialog.dismiss();
                // Only cache files are temporary; downloads must survive deleteTempFiles()
                if (targetFile == null)
                    ViewMessageFragment.this.files.put(attachment.getId(), result);
                // The second argument is true exactly for downloads, which selects the
                // notification branch over opening a viewer.
                attachmentLoaderDidFinish(result, targetFile != null, notificationId);
            } else if (!isCancelled()) {
                // A failure closes the dialog and its download's notification, and the queue goes on.
                DiaryProgressDialog.dismiss();
                if (targetFile != null) {
                    mNotifyManager.cancel(notificationId);
                    if (!mDownloadQueue.isEmpty())
                        downloadAttachment(mDownloadQueue.remove(0));
                }
            }
            // The base AsyncTask implementation does nothing here.
            super.onPostExecute(result);
        }
    }

    private void attachmentLoaderDidFinish(String filename, boolean downloadOnly, int notificationId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is guessed from the file extension, so the viewer is chosen from
        // "report.pdf" → pdf and never from the response headers.
        String mimeType = FileHelper.getMimeType(FileHelper.getFileExt(filename));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (downloadOnly) {
            //Notify
            intent.setDataAndType(Uri.fromFile(new File(filename)), mimeType);
            // mBuilder and mNotifyManager are fields that each downloadAttachment call replaces.
            // This update therefore refers to the most recently started download, so the title is
            // set again from this file: a download tapped while another runs starts at once.
            mBuilder.setContentTitle(new File(filename).getName())
                    .setContentText(getString(R.string.done))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Zero max and false removes the progress bar from the finished notification.
            mBuilder.setProgress(0, 0, false);
            // Lets a tap on the finished notification also dismiss it.
            mBuilder.setAutoCancel(true);
            mNotifyManager.notify(notificationId, mBuilder.build());
            // Finishing one download starts the next queued attachment, so queued downloads run
            // one after another.
            if (!mDownloadQueue.isEmpty())
                downloadAttachment(mDownloadQueue.remove(0));
        } else {
            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException. The content Uri lets another app read
            // a file in this app's cache directory.
            Uri contentUri = FileProvider.getUriForFile(getActivity(), "lt.jalvivia.manodienynas.file",
                    new File(filename));
            intent.setDataAndType(contentUri, mimeType);
            getActivity().grantUriPermission("lt.jalvivia.manodienynas", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // Without an installed app for the MIME type, startActivity throws and a message
                // is shown instead of crashing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Notification.show(getActivity(), "No handler for this type of file.");
            }

        }
    }

    /**
     * Deletes each cached attachment copy and then forgets every path. A delete that fails leaves
     * the file in place but still removes its entry.
     */
    private void deleteTempFiles() {
        Iterator<Map.Entry<Long, String>> iterator = files.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, String> pair = iterator.next();
            String filename = pair.getValue();
            File file = new File(filename);
            file.delete();
        }
        files.clear();
    }

    private void requestMessageDelete() {
        // Set before posting, so handlingDone sends the user back on success instead of rendering
        // content.
        requestedAction = RequestedAction.DELETE_MESSAGE;
        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity(), false);
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        // The delete endpoint takes an indexed list of ids, and this screen always sends a single
        // one at index 0.
        params.put("messages[0]", String.valueOf(messageId));
        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);
        poster.post(getActivity(), "delete_messages", params, String.format(Locale.ENGLISH, Globals.MAIL_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }
}
