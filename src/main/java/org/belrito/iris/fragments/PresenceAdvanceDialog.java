/*
 * Lets the user edit a presence's advanced options (duration and expiration, call transfer and
 * alerting), shown as tappable rows in a RecyclerView. applyPresence copies a PresenceBean into
 * the fields. onViewCreated then builds the rows from those fields, and the presence label is set
 * only there, so presenceValue must be set before the view is created. Public setters update the
 * state and, once the adapter exists, rebuild every row from it. Save packs the fields into a
 * Bundle for a SetMyAvailabilityFragment parent, and Cancel pops that parent's back stack; both
 * then dismiss.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.voicemanagercloud.app.android.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.datamodel.UserSettings;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeUtils;

public class PresenceAdvanceDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, ItemClickSupport.OnItemClickListener {

    public static final String TAG = "au";
    private RecyclerView recyclerView;
    private TextView presenceLabel, cancelButton2, doneButton;
    private PreferenceAdapter adapter;
    private ArrayList<EditTextStyle> items;
    /**
     * durationLabel starts empty so the first row build computes it from priority; expirationTime
     * holds either a date formatted by setExpiration or, via resolveDurationText, the raw duration
     * label.
     */
    private String durationLabel = "", presenceValue, transferNumber, expirationTime;
    private boolean transferEnabled = false, expirationEnabled = false;
    private UserSettings transferContact;
    /**
     * Looked up by PresenceManager2 for the duration label and passed to the duration picker as
     * its source type; 0 skips the lookup.
     */
    private int priority;
    /**
     * The setters keep these two flags exclusive, but applyPresence can set both; the alerting row
     * then shows ring reminder.
     */
    public boolean ringSplash = false, alertMeFirstActive = false;
    public int alertMeFirstRings;
    private View rootView;
    /**
     * Created anew on each Save and handed to the parent fragment.
     */
    Bundle resultBundle;

    /**
     * Only present values overwrite state: presenceValue and priority are always copied, while a
     * null ring splash, an empty expiry or attendant number, or a null alert-me-first leaves the
     * earlier values. Before the adapter exists, the setter calls below only store state.
     */
    public void applyPresence(PresenceBean presence) {
        // copy the presence values into the dialog's fields
        this.presenceValue = presence.getShowValue();
        this.priority = presence.getPriority();

        // set ring splash
        if (presence.isRingSplash() != null) {
            this.ringSplash = presence.isRingSplash();
        }

        // set expiration time
        if (!TextUtils.isEmpty(presence.getExpTime()))
        {
            // If parsing fails the date stays null, so setExpiration clears expirationTime and
            // leaves expirationEnabled untouched, while the formatted label is still shown.
            Date expirationDate = null;
            try {
                expirationDate = TimeUtils.parseDate(presence.getExpTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            this.setExpiration(TimeUtils.formatDuration(AppUtils.getContext(), presence.getExpTime()), expirationDate);
        }

        // set transfer number: use a matching recent transfer contact if there is one,
        // otherwise a temporary contact holding only the number.
        if (!TextUtils.isEmpty(presence.getAttendantNumber()))
        {
            UserSettings transferContact = findRecentTransfer(presence.getAttendantNumber());

            if (transferContact != null) {
                // The contact's display name becomes the transfer number sent on Save.
                this.setTransferContact(transferContact, true, transferContact.getDisplayName());
            } else {
                // create tmp user with the number
                UserSettings tmpUser = new UserSettings();
                tmpUser.setDisplayName(presence.getAttendantNumber());
                tmpUser.setTemporary(true);
                // The temporary contact goes into AdvancedTransferFragment's static
                // selectedContact; this dialog's transferContact stays null, so the transfer row
                // falls back to showing the raw number.
                AdvancedTransferFragment.selectedContact = tmpUser;
                this.setTransferContact(null, true, presence.getAttendantNumber());
            }
        }

        // finally, set alert me first items, which are mutually exclusive with ring reminder;
        // the value may come in null.
        if (presence.getAlertMeFirst() != null)
        {
            // always set rings value, but only set active flag if comes in as 'active'
            alertMeFirstRings = presence.getAlertMeFirst().getNumberOfRings();
            // An inactive value does not clear an alertMeFirstActive that is already true.
            if (presence.getAlertMeFirst().isActive()) {
                this.alertMeFirstActive = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; rootView is kept so onViewCreated can find the recycler in
        // it.
        rootView = inflater.inflate(R.layout.fragment_presence_advance, null, false);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    public void bindViews(View view) {

        cancelButton2 = (TextView) view.findViewById(R.id.cancel);
        cancelButton2.setOnClickListener(this);

        doneButton = (TextView) view.findViewById(R.id.done);
        doneButton.setText(R.string.save);
        doneButton.setOnClickListener(this);

        presenceLabel = (TextView) view.findViewById(R.id.presence);
        // Set once here; later changes to presenceValue do not refresh this label.
        presenceLabel.setText(AppUtils.getPresenceText(presenceValue));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();

        // Rows are built only after bindViews and before the adapter is assigned, so setters
        // called before this point just store state that this build then reads.
        items = toggleSlidingLayer();

        // onItemClick reads row titles by position from the items field, not from the adapter.
        adapter = new PreferenceAdapter(getActivity(), items);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getResources()));
        recyclerView.setAdapter(adapter);

        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }

    /**
     * Draws the list_divider drawable under each attached child across the recycler's width minus
     * its horizontal padding; it paints over items and, with getItemOffsets not overridden,
     * reserves no space.
     */
    public class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        public DividerItemDecoration(Resources resources) {
            divider = resources.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {

                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: child bottom 120, bottom margin 4, divider intrinsic height 2 gives a
                // divider from y 124 to 126.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);

                divider.draw(c);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.done:
                // The ring count is sent even when alert me first is inactive, and the transfer
                // number and expiration time may be null.
                resultBundle = new Bundle();
                resultBundle.putString("key_presence", presenceValue);
                resultBundle.putInt("key_priority", priority);
                resultBundle.putBoolean("key_call_transfer_enabled", transferEnabled);
                resultBundle.putBoolean("key_expiration_enabled", expirationEnabled);
                resultBundle.putBoolean("key_ring_splash", ringSplash);
                resultBundle.putString("key_call_transfer_number", transferNumber);
                resultBundle.putString("key_expiration_time", expirationTime);

                resultBundle.putBoolean("key_alert_me_first_is_active", alertMeFirstActive);
                resultBundle.putInt("key_alert_me_first_number_of_rings", alertMeFirstRings);

                // The result is delivered only to a SetMyAvailabilityFragment parent; otherwise
                // Save just dismisses and the edits are not passed on.
                if (getParentFragment() != null && getParentFragment() instanceof SetMyAvailabilityFragment)
                {
                    ((SetMyAvailabilityFragment) getParentFragment()).setPresenceFromArguments(resultBundle);
                }

                dismiss();

                break;

            case R.id.cancel:

                // This cast requires the host activity to be a HomeScreenActivity; with any other
                // activity it throws ClassCastException.
                if (getParentFragment() != null && getParentFragment() instanceof SetMyAvailabilityFragment)
                {
                    ((HomeScreenActivity)getActivity()).popBackStack2(false);
                }

                dismiss();
                break;
        }
    }

    /**
     * Rebuilds every row from current state: duration first, then transfer, then alerting only
     * when config details enable silent alert or AppUtils reports alerting enabled. Row titles act
     * as identifiers for onItemClick. It may also set durationLabel and the expiration fields
     * through resolveDurationText.
     */
    private ArrayList<EditTextStyle> toggleSlidingLayer() {

        ArrayList<EditTextStyle> list = new ArrayList();

        EditTextStyle durationItem = new EditTextStyle();
        durationItem.setText(getResources().getString(R.string.presence_nordic_duration));
        // A label set by setExpiration or an earlier build is reused; resolveDurationText can
        // return null, which counts as empty, so it is recomputed on the next build.
        if (!TextUtils.isEmpty(this.durationLabel)) {
            durationItem.setHint(this.durationLabel);
        } else {
            this.durationLabel = resolveDurationText();
            durationItem.setHint(this.durationLabel);
        }
        durationItem.setInputType(InputType.TYPE_CLASS_NUMBER);

        list.add(durationItem);


        EditTextStyle transferCallItem = new EditTextStyle();
        transferCallItem.setText(getResources().getString(R.string.presence_nordic_transfer_call));
        if (this.transferEnabled) {
            // prefer the contact's name; a temporary contact only has a number, so fall back to that.
            if (this.transferContact != null && !TextUtils.isEmpty(this.transferContact.getServerUrl())) {
                if (!TextUtils.isEmpty(this.transferContact.getUserName())) {
                    transferCallItem.setHint(this.transferContact.getServerUrl() + ", " + this.transferContact.getUserName());
                } else {
                    transferCallItem.setHint(this.transferContact.getServerUrl());
                }
            } else {
                if (!TextUtils.isEmpty(transferNumber)) {
                    transferCallItem.setHint(this.transferNumber);
                } else {
                    transferCallItem.setHint(getResources().getString(R.string.presence_nordic_dnt));
                }
            }
        } else {
            // With transfer disabled the row shows the same fallback string, even if a contact or
            // number is still stored.
            transferCallItem.setHint(getResources().getString(R.string.presence_nordic_dnt));
        }

        transferCallItem.setInputType(1792);

        list.add(transferCallItem);

        ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
        // A null config still shows the row when AppUtils reports alerting enabled.
        boolean showAlerting = (configDetails != null && configDetails.isSilentAlertEnabled()) || AppUtils.isAlertingEnabled();

        if (showAlerting) {
            EditTextStyle alertingItem = new EditTextStyle();
            alertingItem.setText(getResources().getString(R.string.alerting));
            alertingItem.setInputType(InputType.TYPE_CLASS_NUMBER);
            alertingItem.setHint(setupSlidingLayer());
            list.add(alertingItem);
        }
        return list;
    }

    public void dismissOrUpdateLanding() { }

    public void shouldUpdateLandingPage() { }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {

        // Rows are matched by case-insensitive title, not by fixed position. Each picker opens as
        // a child of this dialog through the activity's dialog queue; with no BaseActivity the tap
        // does nothing.
        if (items.get(position).getText().equalsIgnoreCase(getString(R.string.presence_nordic_duration))) {
            DurationPickerDialog durationPicker = new DurationPickerDialog();
            durationPicker.setDurationText(this.durationLabel);
            durationPicker.setSourceType(priority);
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.getDialogQueue().showDialog(durationPicker, getChildFragmentManager(), DurationPickerDialog.TAG);
            }

        } else if (items.get(position).getText().equalsIgnoreCase(getString(R.string.presence_nordic_transfer_call))) {
            AdvancedTransferFragment adf = new AdvancedTransferFragment();
            // The transfer picker starts from the current enabled flag, contact and pending
            // number.
            adf.setTransferEnabled(transferEnabled);
            adf.setSelectedContact(transferContact);
            adf.setPendingNumber(transferNumber);
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.getDialogQueue().showDialog(adf, getChildFragmentManager(), AdvancedTransferFragment.TAG);
            }

        } else if (items.get(position).getText().equalsIgnoreCase(getString(R.string.alerting))) {
            // Unlike the other pickers, the alerting picker gets none of this dialog's state.
            PresenceAdvanceAlertingFragment paaf = new PresenceAdvanceAlertingFragment();
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.getDialogQueue().showDialog(paaf, getChildFragmentManager(), PresenceAdvanceAlertingFragment.TAG);
            }
        }
    }

    // sets the expiration fields and refreshes the list
    public void setExpiration(String durationText, Date expiry) {
        // A null expiry clears the stored time but leaves expirationEnabled as it was; a non-null
        // one stores it formatted and enables expiration. durationText is stored so the next build
        // shows it instead of recomputing from priority.
        if (expiry != null) {
            this.expirationTime = TimeUtils.formatDate(expiry);
            this.expirationEnabled = true;
        } else {
            this.expirationTime = null;
        }
        this.durationLabel = durationText;
        if (adapter != null) {
            adapter.setItems(toggleSlidingLayer());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * tag becomes transferNumber, which is sent on Save and shown when the contact has no server
     * URL. With selected false, the contact and number are kept and still sent, but the row shows
     * the fallback string.
     */
    public void setTransferContact(UserSettings transferContact, boolean selected, String tag) {
        this.transferContact = transferContact;
        this.transferEnabled = selected;
        this.transferNumber = tag;
        refreshItems();
    }

    private void refreshItems() {
        if (adapter != null) {
            adapter.setItems(toggleSlidingLayer());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans the list stored under the NoRecentTransferCall preference in order and returns the
     * first entry whose display name contains the value as a substring, else null. For example,
     * "1234" matches "Desk 1234". Each stored entry needs a non-null display name.
     */
    private UserSettings findRecentTransfer(String contactTag) {
        UserSettings match = null;
        // returns the first recent transfer contact whose number contains the given value
        ArrayList<UserSettings> contacts = PreferenceUtil.getUserObjectList("NoRecentTransferCall");
        if (contacts != null && contacts.size() > 0) {
            for (int i = 0; i < contacts.size(); i++) {
                if  (contacts.get(i).getDisplayName().contains(contactTag)) {
                    match = contacts.get(i);
                    break;
                }
            }
        }
        return match;
    }

    /**
     * With priority 0 returns null. Otherwise, an empty label or one equal, ignoring case, to
     * presence_nordic_duration_option_1 is returned as is without enabling expiration. Any other
     * label enables expiration, is stored raw as expirationTime and is returned formatted by
     * TimeUtils.formatDuration.
     */
    private String resolveDurationText() {

        String presenceLabel = null;

        if (this.priority != 0) {

            presenceLabel = PresenceManager2.getInstance().getDurationLabel(this.priority);

            if (!TextUtils.isEmpty(presenceLabel)) {
                if (!presenceLabel.equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                    this.expirationEnabled = true;
                    this.expirationTime = presenceLabel;
                    return TimeUtils.formatDuration(getActivity(), expirationTime);
                }
            }
        }
        return presenceLabel;
    }

    public String setupSlidingLayer() {

        // ring reminder takes precedence over alert me first
        int selected = ringSplash ? 1 : alertMeFirstActive ? 2 : 0;

        switch (selected) {
            case 0:
                return getString(R.string.no_alert);
            case 1:
                return getString(R.string.ring_reminder);
            case 2:
                return getString(R.string.alert_me_first);
            default:
                return getString(R.string.no_alert);
        }
    }

    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
        // Clears the alert-me-first flag but keeps its ring count, which is still sent on Save.
        this.alertMeFirstActive = false;

        if (adapter != null) {
            adapter.setItems(toggleSlidingLayer());
            adapter.notifyDataSetChanged();
        }
    }

    public void setAlertMeFirst(AlertMeFirst alertMeFirst)
    {
        // alertMeFirst must be non-null. Ring splash is cleared even when the new value is
        // inactive, which leaves the row showing no_alert.
        this.alertMeFirstActive = alertMeFirst.isActive();
        this.alertMeFirstRings = alertMeFirst.getNumberOfRings();
        this.ringSplash = false;

        if (adapter != null) {
            adapter.setItems(toggleSlidingLayer());
            adapter.notifyDataSetChanged();
        }
    }

    public void onParticipantsCleared() {
        // Both flags are cleared but the ring count is kept, so the alerting row shows no_alert.
        this.ringSplash = false;
        this.alertMeFirstActive = false;
        if (adapter != null) {
            adapter.setItems(toggleSlidingLayer());
            adapter.notifyDataSetChanged();
        }
    }

    public void updateWindowLayout() { }
}
