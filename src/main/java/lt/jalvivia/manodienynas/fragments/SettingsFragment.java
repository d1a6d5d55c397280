/*
 * Builds the settings screen: logout, version and privacy policy, plus-service status and, for
 * children, a reminder to parents. Teachers get the plus section hidden. Other users get it bound,
 * drawn first from the cached global plus flag and redrawn later when the embedded family table
 * fragment reports the user's own status through statusViewUpdate. The parent reminder is a
 * two-step exchange: the parent list is fetched once and cached, then reminders are posted.
 * requestedAction records which request is outstanding, so that handlingDone knows how to read the
 * response that both requests share.
 */
package lt.jalvivia.manodienynas.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import lt.jalvivia.manodienynas.OrderPlusActivity;
import lt.jalvivia.manodienynas.PaymentHistoryActivity;
import lt.jalvivia.manodienynas.PrivacyPolicyActivity;
import lt.jalvivia.manodienynas.R;
import lt.jalvivia.manodienynas.utils.DiaryProgressDialog;
import lt.jalvivia.manodienynas.utils.Globals;
import lt.jalvivia.manodienynas.utils.IDiaryActivity;
import lt.jalvivia.manodienynas.utils.Notification;
import lt.jalvivia.manodienynas.utils.UserType;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONPoster;
import lt.jalvivia.manodienynas.utils.asyncHttp.JSONResponseHandler;
import lt.jalvivia.manodienynas.utils.entities.ParentEntity;
import lt.jalvivia.manodienynas.utils.entities.SimpleResponse;
import lt.jalvivia.manodienynas.utils.entities.UserPlusStatus;
import lt.jalvivia.manodienynas.utils.fragment_dialogs.SelectDialogFragment;
import lt.jalvivia.manodienynas.utils.parser.ParentsListParser;
import lt.jalvivia.manodienynas.utils.parser.SimpleResponseJSONParser;

public class SettingsFragment extends DiaryiumActivityFragment
        implements IDiaryActivity, SettingsFamilyTableFragment.StatusUpdateListener {
    private final String LOG_TAG = "SETTINGS_ACTIVITY";

    private TextView logoutLabel;
    private TextView versionLabel;
    private LinearLayout privacyPolicyLine;
    private TextView policyAcceptanceDate;
    private TextView daysLeftLabel;
    private Button orderButton;
    private TextView paymentHistory;
    private LinearLayout serviceNotOrderedLayout;
    private LinearLayout serviceOrderedLayout;
    private LinearLayout orderHolder;
    private TextView tellMeMore;
    private Button remindParentsButton;

    /**
     * Filled only by a successful parent-list response and only ever appended to; it is never
     * cleared.
     */
    private ArrayList<ParentEntity> parentsList = new ArrayList<>();

    /**
     * Set by each request method before posting; handlingDone reads it to choose how to parse the
     * response, so it always reflects the most recent request.
     */
    private RequestedAction requestedAction;
    /**
     * Child fragment looked up from this layout; if it is null, status updates never arrive.
     */
    private SettingsFamilyTableFragment mSettingsFamilyTableFragment;

    @Override
    public void onActiveAccountChange() {

    }

    @Override
    public void statusViewUpdate(UserPlusStatus ups) {
        // force update of status
        daysLeftLabel.setText(ups.getTimeLeftString(getActivity()));
        // Example: timeLeft 0 shows the not-ordered layout with the Order label, and any positive
        // value shows the ordered layout with Order more.
        if (ups.getTimeLeft() > 0) {
            setPlusStatusOrderedView();
        } else {
            setPlusStatusNotOrderedView();
        }
    }

    @Override
    public void handlingDone(Object o) {
        SimpleResponse response = SimpleResponseJSONParser.parse(o.toString());

        if (response == null) {
            handlingError(getResources().getString(R.string.error));
        } else {
            if (response.getStatus() != 200) {
                handlingError(response.getMessage());
            } else {
                // Both cases rely on requestedAction having been set by the request that produced
                // this response.
                switch (requestedAction) {
                    case GET_PARENT_LIST: {
                        ArrayList<ParentEntity> list = ParentsListParser.parse(response.getData());

                        if (list == null) {
                            handlingError(getResources().getString(R.string.errNoData));
                        } else {
                            // Appends to the cache, then goes straight on to the reminder step; a
                            // null list stops earlier with a no-data error.
                            parentsList.addAll(list);
                            remindParents();
                        }

                        break;
                    }
                    case REMIND_PARENTS: {
                        Notification.show(getActivity(), getResources().getString(R.string.successfuly_reminded));

                        break;
                    }
                }
            }
        }
    }

    @Override
    public void handlingError(String error) {
        // Errors are shown only while the fragment is visible, and null messages are ignored.
        if (isVisible() && error != null) {
            Notification.show(getActivity(), error);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Looked up by its layout id through the child fragment manager rather than created here,
        // so it can be null.
        mSettingsFamilyTableFragment = (SettingsFamilyTableFragment) getChildFragmentManager()
                .findFragmentById(R.id.family_table);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        getActivity().setTitle(getString(R.string.menu_settings));

        // logout part
        setLogoutPart(v);

        // about part
        setAboutPart(v);

        // Teachers skip initPlusStatusComponents, so the plus fields stay null and no status
        // listener is registered.
        if (Globals.getInstance().getUserType() == UserType.TEACHER) {
            hideFromTeacher(v);
        } else {
            // The components must be bound first, because both status views and statusViewUpdate
            // write to these fields.
            initPlusStatusComponents(v);

            // if user is made plus status services
            if (Globals.getInstance().isDiaryiumPlus()) {
                // The first state comes from the cached global flag; the family table's response
                // may overwrite it later.
                setPlusStatusOrderedView();
            } else {
                setPlusStatusNotOrderedView();
            }

            // set this fragment as a StatusUpdateListener
            if (mSettingsFamilyTableFragment != null) { // just in case
                // Registered only after the views are bound, since statusViewUpdate writes to
                // daysLeftLabel and the status layouts.
                mSettingsFamilyTableFragment.setStatusUpdateListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // update privacy policy acceptance status
        if (Globals.getInstance().isLoggedIn() && policyAcceptanceDate != null) {
            // Refreshed on every resume while logged in, so a date accepted on the privacy policy
            // screen shows on return.
            policyAcceptanceDate.setText(Globals.makeDateShort(
                    Globals.getInstance().getPrivacyPolicyAcceptanceDate(), true,
                    Globals.getInstance().getUserLanguage()));
        }
    }

    @Override
    public boolean shouldHideBanner() {
        return true;
    }

    private void setLogoutPart(View v) {
        logoutLabel = (TextView) v.findViewById(R.id.logot_label);
        logoutLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Logging out is left to the hosting activity.
                getDiaryiumActivity().logout();
            }
        });
    }

    private void setAboutPart(View v) {
        // version
        versionLabel = (TextView) v.findViewById(R.id.version_label);
        // The version label template receives the version string and then the code version.
        String version = String.format(
                getResources().getString(R.string.version_label),
                Globals.getVersionString(getActivity()),
                Globals.getCodeVersion(getActivity())
        );
        versionLabel.setText(version);

        // privacy policy
        privacyPolicyLine = (LinearLayout) v.findViewById(R.id.privacy_policy_holder);
        privacyPolicyLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
            }
        });

        // Bound here but filled in onResume.
        policyAcceptanceDate = (TextView) v.findViewById(R.id.acceptance_date);
    }

    private void initPlusStatusComponents(View v) {
        // plus status
        serviceNotOrderedLayout = (LinearLayout) v.findViewById(R.id.plus_not_ordered);
        serviceOrderedLayout = (LinearLayout) v.findViewById(R.id.plus_ordered);
        orderHolder = (LinearLayout) v.findViewById(R.id.order_holder);

        // if parent -- show order button
        if (Globals.getInstance().getUserType() == UserType.PARENT) {
            // Only parents get the order holder made visible; for other users it keeps its layout
            // visibility.
            orderHolder.setVisibility(View.VISIBLE);
        }

        daysLeftLabel = (TextView) v.findViewById(R.id.days_left);

        orderButton = (Button) v.findViewById(R.id.order_btn);
        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OrderPlusActivity.class));
            }
        });

        paymentHistory = (TextView) v.findViewById(R.id.payment_history);
        paymentHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PaymentHistoryActivity.class));
            }
        });

        tellMeMore = (TextView) v.findViewById(R.id.tell_me_more);
        tellMeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open link in the browser
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                // The info page URL is formatted with the user's language and opened in a
                // browsable viewer.
                String url = String.format(Globals.TELL_ME_MORE_URL,
                        Globals.getInstance().getUserLanguage());

                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // remind parents part
        remindParentsButton = (Button) v.findViewById(R.id.remind_parent_button);
        remindParentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap fetches the parent list and later taps reuse the cache. If the
                // fetched list was empty, every tap fetches again.
                if (parentsList.size() == 0) {
                    requestParentsList();
                } else {
                    remindParents();
                }
            }
        });

        if (Globals.getInstance().getUserType() == UserType.CHILD) {
            // The reminder button is shown only to children.
            remindParentsButton.setVisibility(View.VISIBLE);
        }
    }

    private void setPlusStatusNotOrderedView() {
        serviceNotOrderedLayout.setVisibility(View.VISIBLE);
        serviceOrderedLayout.setVisibility(View.GONE);

        // The button label follows the status: Order when nothing is ordered, Order more when the
        // service is active.
        orderButton.setText(getResources().getString(R.string.order));
    }

    private void setPlusStatusOrderedView() {
        serviceOrderedLayout.setVisibility(View.VISIBLE);
        serviceNotOrderedLayout.setVisibility(View.GONE);

        orderButton.setText(getResources().getString(R.string.order_more));
    }

    private void remindParents() {
        // With exactly one parent, that parent is reminded at once by email, with no dialog.
        // Otherwise a dialog keyed by email lists full names, and parents sharing an email
        // collapse into one entry.
        if (parentsList.size() == 1) {
            ArrayList<String> parents = new ArrayList<>();
            parents.add(parentsList.get(0).getEmail());

            requestParentRemind(parents);
        } else {
            // An empty list also lands here and opens a dialog with no entries.
            HashMap<String, String> parents = new HashMap<>();
            for (ParentEntity p: parentsList) {
                parents.put(p.getEmail(), p.getFullName());
            }

            // Every email starts selected, so confirming without changes reminds all listed
            // parents.
            ArrayList<String> selected = new ArrayList<>(parents.keySet());

            SelectDialogFragment sdf = SelectDialogFragment.newInstance(
                    getResources().getString(R.string.select_parent),
                    parents,
                    selected,
                    true,
                    getResources().getString(R.string.remind),
                    getResources().getString(R.string.btn_cancel)
            );
            sdf.setOnPositiveButtonClickListener(new SelectDialogFragment.OnPositiveButtonClickListener() {
                @Override
                public void onClick(SelectDialogFragment dialog) {
                    // Only the emails still selected in the dialog are sent.
                    requestParentRemind(dialog.getSelectedItems());
                    dialog.dismiss();
                }
            });
            sdf.setOnNegativeButtonClickListener(new SelectDialogFragment.OnNegativeButtonClickListener() {
                @Override
                public void onClick(SelectDialogFragment dialog) {
                    dialog.dismiss();
                }
            });
            sdf.show(getChildFragmentManager().beginTransaction(), "parentSelectDialog");
        }
    }

    private void requestParentsList() {
        // Set before posting so the response is read as a parent list.
        requestedAction = RequestedAction.GET_PARENT_LIST;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(getActivity(), "get_parents_list", params,
                String.format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
                        Globals.getInstance().getUserLanguage()));
    }
    
    private void requestParentRemind(ArrayList<String> parents) {
        // Set before posting so the response is treated as a reminder confirmation.
        requestedAction = RequestedAction.REMIND_PARENTS;

        DiaryProgressDialog.show(getResources().getString(R.string.progressText), getActivity());

        RequestParams params = new RequestParams();
        params.put("username", Globals.getInstance().login());
        params.put("password", Globals.getInstance().password());

        int c = 0;
        for (String email: parents) {
            // Emails are indexed from zero; two selections give emails[0] and emails[1].
            params.put(String.format("emails[%d]", c++), email);
        }

        JSONResponseHandler jsonHandler = new JSONResponseHandler(this, true);
        JSONPoster poster = new JSONPoster(jsonHandler);

        poster.post(getActivity(), "remind_parents", params,
                String.format(Locale.ENGLISH, Globals.SETTINGS_SERVICE_URL_LNG,
                        Globals.getInstance().getUserLanguage()));
    }

    private void hideFromTeacher(View v) {
        // Hides every plus-related view by id, including the family table container; hiding the
        // container does not remove the table fragment.
        v.findViewById(R.id.plus_header).setVisibility(View.GONE);
        v.findViewById(R.id.plus_not_ordered).setVisibility(View.GONE);
        v.findViewById(R.id.plus_ordered).setVisibility(View.GONE);
        v.findViewById(R.id.order_holder).setVisibility(View.GONE);
        v.findViewById(R.id.remind_parent_button).setVisibility(View.GONE);
        v.findViewById(R.id.family_table).setVisibility(View.GONE);
    }

    /**
     * Identifies which request the shared handlingDone callback is answering.
     */
    private enum RequestedAction {
        GET_PARENT_LIST, REMIND_PARENTS
    }
}
