/*
 * Shows a dialog for entering a new location label and sends it to the server through
 * PresenceManager2. The title shows the device's default time zone ID. A publish switch, on by
 * default, decides whether that zone's ID and current UTC offset are sent with the label. The Done
 * action checks the name, shows a progress dialog and sends the request: a successful HTTP
 * response selects the new location and dismisses the dialog, while a failed response or network
 * error shows an alert. The activity window pans for the keyboard while the dialog exists and
 * returns to resize mode when it is destroyed.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.datamodel.db.Location2;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddLocationFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener,
        View.OnClickListener {

    public static final String TAG = "c";

    private View rootView;
    private EditText locationNameInput;
    // true by default
    private SwitchCompat publishSwitch;
    /**
     * Optional external listener; onDismiss forwards to it before the base class handles the
     * dismissal, and a null value means nothing is forwarded.
     */
    private DialogInterface.OnDismissListener dismissListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        rootView = inflater.inflate(R.layout.fragment_add_location, null, false);
        Analytics.getInstance().trackDisplay("Add Location Label");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode moves the window so the focused name field stays visible, instead of resizing
        // the host activity; onDestroy restores resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setupViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
    }

    public void setupViews(View view) {
        setTitle2(R.string.add_label_title);
        setCloseButtonIcon(R.drawable.action_top_nav_close_icon);
        setActionButtonText(R.string.done);
        setActionButtonVisibility(View.VISIBLE);

        locationNameInput = (EditText) view.findViewById(R.id.location_name);

        TextView title = (TextView) view.findViewById(butterknife.R.id.title);
        title.setText(setupSlidingLayer());

        // The value 2 is passed through unchanged to the base class; onClick below acts only when
        // the clicked view is the toolbar action button.
        setButtonClickListener(2, this);

        publishSwitch = (SwitchCompat) view.findViewById(R.id.publishLocationSwitch);
        DynamicBranding.applySwitchTint(publishSwitch, DynamicBranding.getColor(view.getContext(), R.color.WidgetOn));
        publishSwitch.setChecked(true);

        locationNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear icon becomes the right-hand compound drawable only while there is
                // text, so the touch handler below can rely on drawable slot 2 being set whenever
                // the field is non-empty.
                if (charSequence.length() > 0) {
                    locationNameInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.clear_icon, 0);
                } else {
                    locationNameInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            0, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        locationNameInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A release on the clear icon empties the field and consumes the event. With a
                // right edge of 1000 and a 48-pixel icon, any release at raw X 952 or more clears
                // the text; other touches return false so normal cursor handling continues.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (locationNameInput.length() > 0) {
                        if (motionEvent.getRawX() >= (locationNameInput.getRight() - locationNameInput.getCompoundDrawables()[2].getBounds().width())) {
                            locationNameInput.setText("");
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Returns the ID of the device's default time zone, which setupViews shows as the dialog
     * title.
     */
    private String setupSlidingLayer() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden on every stop; hideSoftKeyboard does nothing if the view is
        // already gone.
        hideSoftKeyboard();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_action_btn) {
            // Action button
            saveLocation();
        }
    }

    private void saveLocation() {
        String locationName = locationNameInput.getText().toString();

        // An empty name shows an alert and returns before any request or progress dialog, so the
        // user can correct it and tap Done again.
        if (TextUtils.isEmpty(locationName)) {
            AppUtils.showAlertDialog(getActivity(),
                    getActivity().getString(R.string.error),
                    getActivity().getString(R.string.location_name_error),
                    getActivity().getString(R.string.ok),
                    null, null);
            return;
        }

        final Location2 location = new Location2();
        location.setName(locationName);

        // With publishing on, the label carries the default zone's ID and its offset in
        // milliseconds at this moment, stored as the priority. A zone at UTC+5:30 gives 19800000,
        // and daylight saving is included when in effect. With publishing off, neither is set.
        if (publishSwitch.isChecked()) {
            TimeZone tz = TimeZone.getDefault();

            location.setTimeZoneId(tz.getID());
            location.setPriority(tz.getOffset(System.currentTimeMillis()));
        }

        AppUtils.showProgressDialog(getActivity(), "");

        Logger2.logDebug(TAG, "Location::log Requested to add the newly created location label");

        Analytics.getInstance().trackEvent("Presence", "Location", "manual");

        // Sending the new location to the server and adding to the db.
        PresenceManager2.getInstance().sendLocationText(location, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // isSuccessful is true only for HTTP status codes 200 through 299, so any other
                // status is treated as an error even though a response arrived.
                UMSResponse responseBody = response.body();
                final boolean success = response.isSuccessful();
                runOnUiThreadSafely(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThreadSafely(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.hideProgressDialog();
                                if (!success) {
                                    AppUtils.showAlertDialog(getActivity(),
                                            getActivity().getString(R.string.error),
                                            getActivity().getString(R.string.unable_to_process),
                                            getActivity().getString(R.string.ok),
                                            null, null);
                                    return;
                                }
                                Logger2.logDebug(TAG, "Location::log Successfully Set the newly created location, Now updating the db.");

                                // The label becomes the current location only after the server
                                // accepts it, and the dialog then closes.
                                PresenceManager2.getInstance().selectLocation(location);
                                dismiss();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppUtils.hideProgressDialog();
                AppUtils.showAlertDialog(getActivity(),
                        getActivity().getString(R.string.error),
                        getActivity().getString(R.string.unable_to_process),
                        getActivity().getString(R.string.ok),
                        null, null);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * Hides the soft keyboard.
     */
    private void hideSoftKeyboard() {
        // getView is null once the view is destroyed, and then there is no window token to hide
        // the keyboard from.
        View view = getView();
        if (view == null) return;

        InputMethodManager imm = (InputMethodManager)
                getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    public void updateWindowLayout() {

    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

}
