/*
 * Shows a dialog when a call cannot go through normally, offering the last used outgoing call
 * option, call settings, or both. Three static entry points build the fragment with a different
 * argument flag ("emergencyVoipOnly", "dialingUnavailable" or none) and an optional click
 * listener, then queue it through the activity's dialog queue. onViewCreated reads that flag and
 * the stored "lastOutgoingCallOption" preference to choose the description text and decide whether
 * the last-option button appears. The settings button is handled by the fragment itself. The click
 * listener has to be set before the view is created, because it is attached only once, in
 * onViewCreated.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.config.DeviceStatus;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

public class CallOptionDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Attached to the last-option button in onViewCreated; while it is null, that button is
     * hidden.
     */
    private View.OnClickListener clickListener;
    private TextView lastCallOptionView;
    private TextView callSettingsView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.call_option_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.call_option_title)).setText(R.string.cannot_call);
        ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.call_wifi_unavailable);

        Bundle arguments = getArguments();
        // Missing arguments are treated as not emergency-only.
        boolean emergencyOnly = arguments != null && arguments.getBoolean("emergencyVoipOnly");
        String callOptionString = null;

        if (!emergencyOnly)
        {
            // The stored mode, defaulting to the manager's default calling mode, maps to a label:
            // 1 is call back, 0 call through, 2 this phone, 3 the VoIP label; any other value
            // leaves the label null, so the button is hidden.
            int lastOutgoingOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", CallSettingsManager.getInstance().getDefaultCallingMode());
            if (lastOutgoingOption == 1)
            {
                callOptionString = getString(R.string.call_back);
            }
            else if (lastOutgoingOption == 0)
            {
                callOptionString = getString(R.string.call_through);
            }
            else if (lastOutgoingOption == 2)
            {
                callOptionString = getString(R.string.this_phone);
            }
            else if (lastOutgoingOption == 3)
            {
                callOptionString = AppUtils.getVoipLabel();
            }

            // This flag replaces the description and clears the label, so only the settings button
            // can remain.
            if (arguments != null && arguments.getBoolean("dialingUnavailable"))
            {
                ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
                callOptionString = null;
            }
        }
        else
        {
            ((TextView) view.findViewById(R.id.call_option_description)).setText(R.string.voip_unavailable_emergency_number);
            // In emergency-only mode the single offered option is "this phone", whatever was
            // stored.
            callOptionString = getString(R.string.this_phone);
        }
        
        lastCallOptionView = view.findViewById(R.id.lastCallOption);
        callSettingsView = view.findViewById(R.id.callSettings);
        lastCallOptionView.setOnClickListener(clickListener);
        callSettingsView.setOnClickListener(this);
        lastCallOptionView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
        callSettingsView.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
        // Both a label and a listener are needed; for example showDialingUnavailable sets no
        // listener, so this button stays hidden there.
        if (TextUtils.isEmpty(callOptionString) || clickListener == null)
        {
            view.findViewById(R.id.lastCallOption).setVisibility(View.GONE);
        }
        else
        {
            view.findViewById(R.id.lastCallOption).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.lastCallOption)).setText(callOptionString);
        }
    }

    /**
     * If the network is not available and the device is not on Wi-Fi, shows a dialog that lets the user place the call
     * with the last used call option or go to call settings.
     *
     * @param context
     *         The context.
     * @param listener
     *         The listener to invoke if the user chooses the last used call option.
     * @return true if the caller should continue.
     */
    public static boolean showIfCallUnavailable(Context context, final BaseActivity activity, final View.OnClickListener listener)
    {
        // Either a network or Wi-Fi lets the call proceed without any dialog, and true tells the
        // caller to go on.
        if (DeviceStatus.isNetworkAvailable() || ConnectivityHelper.getInstance().isOnWifi(context))
        {
            return true;
        }

        final CallOptionDialogFragment fragment = new CallOptionDialogFragment();
        fragment.setClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The wrapper reacts only to the last-option button: it passes the view to the
                // caller's listener and then closes the dialog.
                if (v.getId() == R.id.lastCallOption)
                {
                    listener.onClick(v);
                    fragment.dismiss();
                }
            }
        });
        // With a null activity nothing is shown, but false is still returned, so the caller stops
        // anyway.
        if (activity != null)
        {
            activity.getDialogQueue().showDialog(fragment, "calloptiondialog");
        }
        return false;
    }

    /**
     * Unlike showIfCallUnavailable, this runs no connectivity check and always queues the
     * emergency variant.
     */
    public static void showEmergencyOptions(Context context, final BaseActivity activity, final View.OnClickListener listener)
    {
        final CallOptionDialogFragment fragment = new CallOptionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("emergencyVoipOnly", true);
        fragment.setArguments(args);
        fragment.setClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v.getId() == R.id.lastCallOption)
                {
                    listener.onClick(v);
                    fragment.dismiss();
                }
            }
        });
        if (activity != null)
        {
            activity.getDialogQueue().showDialog(fragment, "calloptiondialog");
        }
    }

    public void setClickListener(View.OnClickListener listener)
    {
        clickListener = listener;
    }

    @Override
    public void onClick(View v)
    {
        // The host activity must be a HomeScreenActivity for these casts to work; tablets open a
        // common dialog with fragmentId 2013, phones launch call settings directly.
        if (getResources().getBoolean(R.bool.isTablet))
        {
            Bundle b = new Bundle();
            b.putInt("fragmentId", 2013);
            ((HomeScreenActivity) getActivity()).showCommonDialog(b);
        }
        else
        {
            ((HomeScreenActivity) getActivity()).launchCallSettings(getFragmentManager());
        }
        dismiss();
        // Also closes a contact detail dialog if the same fragment manager holds one under that
        // tag; if none is found, nothing more happens.
        ContactDetailDialogFragment contactDetailDialogFragment = (ContactDetailDialogFragment) getFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (contactDetailDialogFragment != null)
        {
            contactDetailDialogFragment.dismiss();
        }
    }

    /**
     * Sets only the dialingUnavailable flag and no click listener, so the resulting dialog offers
     * just the call settings button.
     */
    public static void showDialingUnavailable(Context context, BaseActivity activity, final View.OnClickListener onClickListener)
    {
        CallOptionDialogFragment fragment = new CallOptionDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("dialingUnavailable", true);
        fragment.setArguments(args);
        if (activity != null)
        {
            activity.getDialogQueue().showDialog(fragment, "calloptiondialog");
        }
    }
}
