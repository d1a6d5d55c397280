/*
 * Account settings screen that shows the current login as the email, lets the user change the
 * email or the password, and turns server notifications on or off. Each change posts to the
 * settings service URL built from the user's language. The single requestedAction field records
 * which request was sent last, so handlingDone and handlingError know how to read the reply. The
 * notifications status is requested in onCreate, before onCreateView has set the view fields, so
 * its reply may find the checkbox still null. A successful email or password change logs the user
 * out, and a successful toggle stores the checkbox state in Globals.
 */
package lt.jalvivia.manodienynas.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.Locale;

import lt.jalvivia.manodienynas.MyAppCompatActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.OnConfirmDialogClick;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.ConfirmDialog;
import lt.jalvivia.manodienynas.utils.parser.NotificationsStatusParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

public class SettingsAccountFragment extends Fragment implements IDiaryActivity {
  private final String LOG_TAG = "SETTINGS_ACCOUNT_FRAGMENT";
  private TextView emailString;
  private EditText newEmail, currentPassword, newPassword, repeatNewPassword;
  private Button updateEmail, updatePassword;
  private CheckBox receiveNotifications;
  /**
   * Overwritten by every request method; a reply is read by the value the most recent request set,
   * even if an earlier request is the one being answered.
   */
  private RequestedAction requestedAction;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sent before the view exists; the GET_NOTIFICATIONS_STATUS branch of handlingDone checks the
    // checkbox for null for this reason.
    requestNotificationsStatus();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.fragment_settings_account, container, false);
    emailString = (TextView) v.findViewById(R.id.current_email);
    newEmail = (EditText) v.findViewById(R.id.new_email);
    currentPassword = (EditText) v.findViewById(R.id.current_password);
    newPassword = (EditText) v.findViewById(R.id.new_password);
    repeatNewPassword = (EditText) v.findViewById(R.id.repeat_password);
    updateEmail = (Button) v.findViewById(R.id.update_email_button);
    updatePassword = (Button) v.findViewById(R.id.update_password_button);
    receiveNotifications = (CheckBox) v.findViewById(R.id.enable_notifications);
    return v;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onCreateView, so all view fields used by these setup methods are already
    // assigned.
    setEmailUpdatePart();
    setPasswordChange();
    setNotificationToggle();
  }

  @Override public void handlingDone(Object body) {
    final SimpleResponse response = SimpleResponseJSONParser.parse(body.toString());
    // A reply that cannot be parsed gets the generic error text; any status other than 200 passes
    // on the server's message.
    if (response == null) {
      handlingError(getResources().getString(R.string.error));
    } else if (response.getStatus() != 200) {
      handlingError(response.getMessage());
    } else {
      switch (requestedAction) {
        case UPDATE_EMAIL:
        case UPDATE_PASSWORD:
          // Logout happens only when the host activity is a MyAppCompatActivity; otherwise a
          // successful change leaves the screen as it is.
          if (getActivity() instanceof MyAppCompatActivity) {
            ((MyAppCompatActivity) getActivity()).logout();
          }
          break;
        case TOOGLE_NOTIFICATIONS:
          // By now the click has already flipped the checkbox, so its current state is the one the
          // server just accepted.
          Globals.getInstance().setNotificationsEnabled(receiveNotifications.isChecked());
          break;
        case GET_NOTIFICATIONS_STATUS:
          final boolean enabled = NotificationsStatusParser.parse(response.getData());
          Globals.getInstance().setNotificationsEnabled(enabled);
          // Still null if this reply arrives before onCreateView; Globals is updated either way,
          // and setNotificationToggle reads it later.
          if (receiveNotifications != null) {
            receiveNotifications.setChecked(enabled);
          }
          break;
      }
    }
  }

  @Override public void handlingError(String error) {
    // A null error skips the message but still reaches the revert below.
    if (isVisible() && error != null) Notification.show(getActivity(), error);
    if (requestedAction == RequestedAction.TOOGLE_NOTIFICATIONS) {
      // The click flipped the checkbox before the request went out; flipping it back restores the
      // state the server still holds. This runs for any error while TOOGLE_NOTIFICATIONS is the
      // last action.
      receiveNotifications.setChecked(!receiveNotifications.isChecked());
    }
  }

  private void setEmailUpdatePart() {
    emailString.setText(String.format(getResources().getString(R.string.current_email),
        Globals.getInstance().login()));
    newEmail.addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        // Checked after every edit, so the button is enabled only while the whole text is a valid
        // email address; before the first edit it keeps the state the layout gives it.
        final boolean valid = Patterns.EMAIL_ADDRESS.matcher(s).matches();
        updateEmail.setEnabled(valid);
      }
    });

    updateEmail.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        requestEmailUpdate();
      }
    });
  }

  private void setPasswordChange() {
    // One watcher is shared by all three fields, so an edit to any of them re-checks that all
    // three are non-empty.
    final TextWatcher tw = new TextWatcher() {
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override public void afterTextChanged(Editable s) {
        final String cp = currentPassword.getText().toString();
        final String np = newPassword.getText().toString();
        final String rp = repeatNewPassword.getText().toString();
        final boolean enabled = !cp.isEmpty() && !np.isEmpty() && !rp.isEmpty();
        updatePassword.setEnabled(enabled);
      }
    };
    currentPassword.addTextChangedListener(tw);
    newPassword.addTextChangedListener(tw);
    repeatNewPassword.addTextChangedListener(tw);

    updatePassword.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Checks run in order and stop at the first failure, which marks only that field. For
        // example, a correct current password with a new one shorter than
        // Globals.MIN_PASSWORD_LENGTH marks only the new password field and sends nothing.
        if (!currentPassword.getText().toString().equals(Globals.getInstance().password())) {
          currentPassword.setError(getResources().getString(R.string.wrong_current_password));
        } else if (newPassword.getText().length() < Globals.MIN_PASSWORD_LENGTH) {
          newPassword.setError(getResources().getString(R.string.entered_password_too_short));
        }  else if (!repeatNewPassword.getText().toString().equals(newPassword.getText().toString())) {
          repeatNewPassword.setError(getResources().getString(R.string.entered_passwords_do_not_match));
          newPassword.setError(getResources().getString(R.string.entered_passwords_do_not_match));
        } else {
          // Errors from an earlier failed attempt are cleared only once all three checks pass.
          currentPassword.setError(null);
          repeatNewPassword.setError(null);
          newPassword.setError(null);
          requestPasswordChange();
        }
      }
    });
  }

  private void setNotificationToggle() {
    // Starts from the cached value in Globals, which the status reply may later overwrite.
    receiveNotifications.setChecked(Globals.getInstance().isNotificationsEnabled());
    receiveNotifications.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The click listener runs after CheckBox has toggled itself, so unchecked here means the
        // user is turning notifications off; that direction asks for confirmation first.
        if (!receiveNotifications.isChecked()) {
          final ConfirmDialog dialog = ConfirmDialog
              .newInstance(getResources().getString(R.string.toggle_notification_warning));
          dialog.setOnConfirmDialogClick(new OnConfirmDialogClick() {
            @Override public void onConfirm(ConfirmDialog dialog) {
              dialog.dismiss();
              requestToggleNotifications();
            }

            @Override public void onCancel(ConfirmDialog dialog) {
              // Cancelling undoes the toggle, and no request is sent.
              receiveNotifications.setChecked(true);
              dialog.dismiss();
            }
          });
          dialog.show(getFragmentManager(), "confirmNotificationDisable");
        } else {
          // Turning notifications on needs no confirmation.
          requestToggleNotifications();
        }
      }
    });
  }

  private void requestEmailUpdate() {
    requestedAction = RequestedAction.UPDATE_EMAIL;
    DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
    final RequestParams params = new RequestParams();
    params.put("username", Globals.getInstance().login());
    params.put("password", Globals.getInstance().password());
    params.put("new_email", newEmail.getText().toString());

    final JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
    final JSONPoster poster = new JSONPoster(jsonHandler);
    // Locale.ENGLISH keeps the formatted URL independent of the device locale.
    poster.post(getActivity(), "change_email", params, String
        .format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
            Globals.getInstance().getUserLanguage()));
  }

  /**
   * Sends the new password together with the current credentials; the click handler in
   * setPasswordChange calls it only after its three checks pass.
   */
  private void requestPasswordChange() {
    requestedAction = RequestedAction.UPDATE_EMAIL;
    DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
    final RequestParams params = new RequestParams();
    params.put("username", Globals.getInstance().login());
    params.put("password", Globals.getInstance().password());
    params.put("new_password", newPassword.getText().toString());

    final JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
    final JSONPoster poster = new JSONPoster(jsonHandler);
    poster.post(getActivity(), "change_password", params, String
        .format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
            Globals.getInstance().getUserLanguage()));
  }

  private void requestToggleNotifications() {
    requestedAction = RequestedAction.TOOGLE_NOTIFICATIONS;
    DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
    final RequestParams params = new RequestParams();
    params.put("username", Globals.getInstance().login());
    params.put("password", Globals.getInstance().password());
    // The requested state is read from the checkbox, which already shows the new value: "1" when
    // checked, "0" when not.
    params.put("status", receiveNotifications.isChecked() ? "1" : "0");

    final JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
    final JSONPoster poster = new JSONPoster(jsonHandler);
    poster.post(getActivity(), "toggle_notifications", params, String
        .format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
            Globals.getInstance().getUserLanguage()));
  }

  /**
   * Called from onCreate; the reply's data is read by NotificationsStatusParser in handlingDone.
   */
  private void requestNotificationsStatus() {
    requestedAction = RequestedAction.GET_NOTIFICATIONS_STATUS;
    DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());
    final RequestParams params = new RequestParams();
    params.put("username", Globals.getInstance().login());
    params.put("password", Globals.getInstance().password());

    final JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
    final JSONPoster poster = new JSONPoster(jsonHandler);
    poster.post(getActivity(), "get_notifications_status", params, String
        .format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
            Globals.getInstance().getUserLanguage()));
  }

  /**
   * Which kind of reply handlingDone and handlingError should expect; held in requestedAction.
   */
  private enum RequestedAction {UPDATE_PASSWORD, UPDATE_EMAIL, TOOGLE_NOTIFICATIONS, GET_NOTIFICATIONS_STATUS}
}
