package lt.jalvivia.manodienynas.helpdesk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import java.util.Locale;

import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.fragments.DiaryiumActivityFragment;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

/**
 * Help desk: a message box whose text goes to the help-desk service as an express message.
 */
public class HelpdeskFragment extends DiaryiumActivityFragment implements IDiaryActivity, View.OnClickListener {
    private EditText mMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_helpdesk, container, false);
        mMessage = (EditText) v.findViewById(R.id.helpdesk_message);
        v.findViewById(R.id.helpdesk_send_btn).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        String message = mMessage.getText().toString().trim();
        if (message.isEmpty())
            return;

        DiaryProgressDialog.show(getString(R.string.progressText), getActivity());
        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());
        params.put("school_id", String.valueOf(Globals.getInstance().getActiveSchool().getId()));
        params.put("message", message);

        JSONPoster poster = new JSONPoster(new JSONResponseHandler(this, true));
        poster.post(getActivity(), Globals.HELP_DESK_EXPRESS_MESSAGE_URL, params,
                String.format(Locale.ENGLISH, Globals.HELPDESK_SERVICE_URL_LNG, Globals.getInstance().getUserLanguage()));
    }

    @Override
    public void handlingDone(Object o) {
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());
        if (response == null) {
            handlingError(getString(R.string.error));
        } else if (response.getStatus() != 200) {
            handlingError(response.getMessage());
        } else if (isVisible()) {
            mMessage.setText("");
            Notification.show(getActivity(), getString(R.string.helpdesk_message_sent));
        }
    }

    @Override
    public void handlingError(String error) {
        if (isVisible() && error != null) Notification.show(getActivity(), error);
    }

    @Override
    public void onActiveAccountChange() {
    }
}
