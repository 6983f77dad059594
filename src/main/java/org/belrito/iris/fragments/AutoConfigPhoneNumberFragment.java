/*
 * Shows a non-cancelable dialog that asks for the user's phone number, saves it, and can register
 * that number as a new anywhere location. On the yes path, the click handler saves the number,
 * builds a DirectoryEntry, and runs an RxJava chain on the io scheduler: add the location, refetch
 * the anywhere list, then optionally push an alert-all-locations update, with results delivered on
 * the main thread. The dialog closes either from onLocationAdded or, when a DialingServiceFragment
 * is present, from the AnywhereUpdateObserver when a success or failed URI arrives. The overridden
 * dismiss then refreshes dialing options and, after login, starts the upgrade check.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.push.PushCallSettingsSync;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.call.CallSettingsManager;
import org.belrito.iris.call.CallSettingsManager.Feature;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;

public class AutoConfigPhoneNumberFragment extends DialogFragment implements View.OnClickListener
{
	private Button yesButton;
	private Button notNowButton;
	private EditText phoneNumberField;
	
	/**
	 * Number read from preferences during setup; savePhoneNumber compares against it to skip
	 * writing an unchanged value, and it is not updated after a write.
	 */
	private String ownPhoneNumber;
	private DirectoryEntry newLocation;
	/**
	 * Assigned in prepareNewLocation on the main thread before the Rx chain starts, then read on
	 * the io thread by needsAlertUpdate; it may be null there.
	 */
	private ConfigDetailsBean configDetails;
	private AnywhereUpdateObserver anywhereObserver;
	private ContactList alertAllLocations;
	/**
	 * Filled as a side effect of needsAlertUpdate and then used by updateAlertLocations, so
	 * needsAlertUpdate must run first.
	 */
	private ContactList allLocations;
	/**
	 * Held so onDestroyView can cut off the add-location chain before its callbacks reach a
	 * destroyed view.
	 */
	private Disposable addLocationDisposable;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Back press and outside touches do not close the dialog, so it closes only through the
		// explicit dismiss calls in this class.
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_phone_num_config, null, false);

        setupViews(view);
        applyStatusBarColor(R.color.ContentBackground);

		FragmentManager fragmentManager = getFragmentManager();

		DialingServiceFragment dialingFragment = (DialingServiceFragment) fragmentManager.findFragmentByTag(org.belrito.iris.fragments.DialingServiceFragment.TAG);
		// The observer is registered only when a DialingServiceFragment exists, because only then
		// does onLocationAdded leave dismissal to the observer's success or failed callbacks.
		if (dialingFragment != null) {
			anywhereObserver = new AnywhereUpdateObserver(new Handler());
			CallSettingsManager.getInstance().registerObserver(anywhereObserver);
		}

		return view;
	}

	private void setupViews(View view)
	{
		yesButton = (Button) view.findViewById(R.id.yesBtn);
		yesButton.setOnClickListener(this);
		notNowButton = (Button) view.findViewById(R.id.notNowBtn);
		notNowButton.setOnClickListener(this);
		notNowButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

		phoneNumberField = (EditText) view.findViewById(R.id.phoneNumberEdtTxt);
		// With no stored number the field stays non-focusable; only the branch below makes it
		// editable by touch.
		phoneNumberField.setFocusable(false);
		phoneNumberField.addTextChangedListener(phoneNumberWatcher);

		com.belrito.android.common.branding.DynamicBranding.applyEditTextBranding2(phoneNumberField);

		int imageColor = DynamicBranding.getColor(getContext(), R.color.PrimaryButton);
		int shadedColor = DynamicBranding.darken(imageColor, 0.85f);

		yesButton.setBackground(AppUtils.createPressedStateDrawable(getResources(), R.drawable.roundcorner_light_blue, imageColor, shadedColor));
		((GradientDrawable)notNowButton.getBackground()).setStroke(4, DynamicBranding.getColor(getContext(), R.color.PrimaryButton));

		ownPhoneNumber = PreferenceUtil.getUserPhoneNumber(null);
		if (!TextUtils.isEmpty(ownPhoneNumber)) {
			// The stored number is shown with separators, but savePhoneNumber strips them again
			// before comparing, so formatting alone never counts as a change.
			phoneNumberField.setText(PhoneNumberUtils.formatNumber(ownPhoneNumber));

			phoneNumberField.requestFocus();
			phoneNumberField.setFocusableInTouchMode(true);
			phoneNumberField.setCursorVisible(true);

			// Puts the cursor after the last character so the user can keep typing.
			phoneNumberField.setSelection(phoneNumberField.getText().length());
		}

		// Runs once for the initial text; after that, the watcher calls it on every edit.
		updateButtonState();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.notNowBtn:
				Logger2.logDebug("AutoConfigBwkSFragment", "Onclick of Not Now Button");
				savePhoneNumber();
				dismiss();
				break;
			case R.id.yesBtn:
				Logger2.logDebug("AutoConfigBwkSFragment", "Onclick of Yes Button");
				savePhoneNumber();
				// The new location's name is the stripped field text, so the check below skips the
				// add when stripping leaves nothing, for example when the field holds only "----".
				// In that case the dialog stays open.
				prepareNewLocation();

				if (!TextUtils.isEmpty(newLocation.getName())) {
					addNewLocation();
				}
				break;
		}
	}

	private void savePhoneNumber()
	{
		hideKeyboard();

		String newPhoneNumber = PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString());
		if (!newPhoneNumber.equals(ownPhoneNumber)) {
			// Written under the "uPhoneNo" key and to CallSettings together, so both hold the same
			// stripped number.
			PreferenceUtil.setUserString("uPhoneNo", newPhoneNumber);
			CallSettings.getInstance().setOwnPhoneNumber(newPhoneNumber);
		}
	}

	private void prepareNewLocation()
	{
		String locationName = Build.MODEL;
		configDetails = AppUtils.getConfigDetails();

		newLocation = new DirectoryEntry();
		// The stripped phone number becomes the entry's name, and the device model, or the android
		// string when the model is empty, becomes its number.
		String name = PhoneNumberUtils.stripSeparators(phoneNumberField.getText().toString());

		newLocation.setName(name);

		if (TextUtils.isEmpty(locationName))
			locationName = getString(R.string.android);
		newLocation.setNumber(locationName);

		// True only when VoIP is enabled and the outgoing call option equals 3; the entry is
		// marked favorite in every other case.
		boolean isOtt = CallingModuleManager.getInstance().isVoipEnabled()
				 && CallSettings.getInstance().getOutgoingCallOption() == 3;
		newLocation.setFavorite(!isOtt);

		// Without config details, the fallback is shared false, deleted false and hidden true.
		if (configDetails != null) {
		    newLocation.setShared(configDetails.useDiversionInhibitor());
			newLocation.setDeleted(configDetails.hasAnswerConfirmation());
			newLocation.setHidden(configDetails.hasCallControl());
        }
        else {
			newLocation.setShared(false);
			newLocation.setDeleted(false);
			newLocation.setHidden(true);

        }
	}
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(phoneNumberField.getApplicationWindowToken(), 0);
	}

	TextWatcher phoneNumberWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateButtonState();
		}
	};

	private void updateButtonState() {
		// Counts every character in the field, separators included, so "12-3" already enables the
		// yes button.
		boolean isValid = phoneNumberField.length() >= 4;

		if (isValid) {
			yesButton.setEnabled(true);
			yesButton.setAlpha(1.0f);
		} else {
			yesButton.setEnabled(false);
			yesButton.setAlpha(0.5f);
		}
	}

	@Override
	public void dismiss()
	{
		// The login-time data dialog is shown before super.dismiss, while getActivity is still
		// checked for being alive.
		Bundle args = getArguments();
		if (args != null) {
			Boolean isOnLogin = args.getBoolean("onLogin", false);
			if (isOnLogin && getActivity() != null && !getActivity().isFinishing()) {
				PermissionManager.showUnrestrictedDataDialog(getActivity());
			}
		}

		AppUtils.hideProgressDialog();
		super.dismiss();

		DialingServiceFragment dialingFragment = (DialingServiceFragment) getFragmentManager().findFragmentByTag(org.belrito.iris.fragments.DialingServiceFragment.TAG);
		// With a DialingServiceFragment present, that fragment refreshes its options itself.
		// Otherwise the outgoing option is reset to -1 unless the VoIP-and-option-3 case holds,
		// and then the call options are recomputed and the dialing service is notified.
		if (dialingFragment != null) {
			dialingFragment.refreshOptions();
		}
        else {
			boolean isOtt = CallingModuleManager.getInstance().isVoipEnabled() && CallSettings.getInstance().getOutgoingCallOption() == 3;
			if (!isOtt) {
				CallSettings.getInstance().setOutgoingCallOption(-1);
        	}

			CallSettingsManager.getInstance().updateCallOptions();
			CallSettingsManager.getInstance().notifyDialingService();
		}

		if (args != null) {
			Boolean isOnLogin = args.getBoolean("onLogin", false);
			if (isOnLogin) {
				Logger2.logDebug("AutomaticUpdateCheck", "From - after autoConfigurescreen");
				((HomeScreenActivity) getActivity()).checkAutomaticUpgrade();
			}
		}
	}

	public void applyStatusBarColor(int colorResId) {
		// Does nothing below Lollipop or before a dialog exists; the translucent flag is cleared
		// so the status bar color can take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getDialog()!=null) {
			Window window = getDialog().getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(DynamicBranding.getColor(getContext(), colorResId));
		}
	}
	@Override
	public void onDestroyView()
	{
		if (anywhereObserver != null) {
			CallSettingsManager.getInstance().unregisterObserver(anywhereObserver);
		}

		if (addLocationDisposable != null) {
			addLocationDisposable.dispose();
			addLocationDisposable = null;
		}

		super.onDestroyView();
	}

	// *** Fetch and update anywhere data ***
	private void addNewLocation()
	{
		AppUtils.showProgressDialog(getContext(), "");
		// Each stage ignores the Boolean it receives and emits true, so the flatMaps only enforce
		// order: add, then fetch, then alert update. Any exception thrown inside a create block is
		// passed to onError.
		Observable.<Boolean>create(emitter -> addLocation(emitter))
			  .flatMap(result -> createFetchAnywhereObservable(result))
			  .flatMap(result -> createAlertUpdateObservable(result))
			  .subscribeOn(Schedulers.io())
			  .observeOn(AndroidSchedulers.mainThread())
			  .subscribe(new Observer<Boolean>()
			  {
				  @Override
				  public void onSubscribe(Disposable d)
				  {
					  // Stored so onDestroyView can dispose the chain.
					  addLocationDisposable = d;
				  }

				  @Override
				  public void onNext(Boolean o)
				  {
					  onLocationAdded(o);
				  }

				  @Override
				  public void onError(Throwable e)
				  {
					  AppUtils.hideProgressDialog();
					  // Matches the message of the Throwable that addLocation emits for an
					  // existing location, so a duplicate closes the dialog without an error
					  // alert.
					  if ("DuplicateBWLocations".equalsIgnoreCase(e.getMessage()))
					  {
						  dismiss();
					  }
					  else
					  {
						  Logger2.logDebug("AutoConfigBwkSFragment", "Failed to add new location");
						  AppUtils.showAlertDialog(getActivity(), getString(R.string.unable_to_setup),
								  getString(R.string.unable_to_setup_msg), getString(R.string.ok), "", new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  switch (which)
										  {
											  case DialogInterface.BUTTON_POSITIVE:
												  dialog.dismiss();
												  break;
										  }
									  }
								  });
					  }

				  }

				  @Override
				  public void onComplete()
				  {
					  AppUtils.hideProgressDialog();
				  }
			  });
	}

	private void onLocationAdded(boolean result)
	{
		Logger2.logDebug("AutoConfigBwkSFragment", "Added new location successfully");
		// Listeners are notified of the new location first; when a DialingServiceFragment is
		// present, this dialog stays open until the observer receives its result URI.
		CallSettingsManager.getInstance().notifyAnywhereUpdated();

		DialingServiceFragment dialingFragment = (DialingServiceFragment) getFragmentManager().findFragmentByTag(DialingServiceFragment.TAG);
		if (dialingFragment == null)
		{
			dismiss();
		}
	}

	private void addLocation(ObservableEmitter<Boolean> emitter) throws Exception
	{
		Logger2.logDebug("AutoConfigBwkSFragment", "Adding the new location");

		Feature anywhereFeature = CallSettingsManager.getInstance().getFeature(207);

		// The duplicate check runs only for feature 207 when it is enabled and the app is in ML
		// mode, or in an OTT deployment with auto-configure anywhere enabled; in every other case
		// the location is added without checking.
		if (anywhereFeature != null && anywhereFeature.isEnabled() && (AppUtils.isMlMode() || (AppUtils.isAutoConfigureAnywhere() && AppUtils.isOttDeployment()))) {
			if (!TextUtils.isEmpty(newLocation.getName())) {
				DirectoryEntry location = PushCallSettingsSync.getMatchingAnywhereLocation(newLocation.getName());
				if (location != null) {
					emitter.onError(new Throwable("DuplicateBWLocations"));
					return;
				}
			}
		}

		// Runs on the io thread; if it throws, the chain goes to onError and shows the
		// setup-failed alert.
		CallSettingsManager.getInstance().addAnywhereLocation(newLocation);
		emitter.onNext(true);
		emitter.onComplete();
	}

	/**
	 * Static, and it discards the incoming result; it only wraps fetchAnywhereData so the fetch
	 * starts after the add emits.
	 */
	private static ObservableSource<Boolean> createFetchAnywhereObservable(Boolean result) throws Exception
	{
		return Observable.create(emitter -> fetchAnywhereData(emitter));
	}

	private static void fetchAnywhereData(ObservableEmitter<Boolean> emitter) throws Exception
	{
		Feature anywhereFeature = CallSettingsManager.getInstance().getFeature(207);
		if (anywhereFeature != null && anywhereFeature.isEnabled()) {
			Logger2.logDebug("AutoConfigBwkSFragment", "Fetching the BW Anywhere data");
			ContactList anywhereData;
			// A blocking XSI request on the io thread, made with the current credentials.
			anywhereData = XsiSessionManager.getInstance().getRequestManager(XsiSessionManager.getInstance().getCredentialsRequest()).fetchContactList();

			anywhereFeature.setValue(anywhereData);
			// Marked as retrieved when the fetched list matches this device ID; the last argument
			// is the negation of isVersionAtLeast20.
			anywhereFeature.setRetrieved(CallSettingsManager.matchesAnywhere(anywhereData, XsiSessionManager.getInstance().getDeviceId(), !XsiSessionManager.getInstance().isVersionAtLeast20()));

			CallSettings.getInstance().setAnywhereData(anywhereData);
			CallSettingsManager.getInstance().refreshIfNeeded();
		}
		// Emits true even when the feature is absent or disabled, so the chain always goes on to
		// the alert step.
		emitter.onNext(true);
		emitter.onComplete();
	}

	private ObservableSource<Boolean> createAlertUpdateObservable(Boolean result) throws Exception
	{
		return Observable.create(emitter -> updateAlertLocations(emitter));
	}

	private void updateAlertLocations(ObservableEmitter<Boolean> emitter) throws Exception
	{
		if (needsAlertUpdate()) {
			Logger2.logDebug("AutoConfigBwkSFragment", "Updating the alert all locations");

			alertAllLocations = new ContactList();
			// Builds a separate locked copy of the current list and pushes it against the original
			// allLocations, which needsAlertUpdate has just set.
			CallSettingsManager.getInstance().copyAnywhereData(alertAllLocations, allLocations);
			alertAllLocations.setLocked(true);

			CallSettingsManager.getInstance().pushAnywhereChanges(alertAllLocations, allLocations);
		}
		emitter.onNext(true);
		emitter.onComplete();
	}

	private boolean needsAlertUpdate()
	{
		Feature anywhereFeature = CallSettingsManager.getInstance().getFeature(207);
		// Requires feature 207 to be present, enabled and loaded, and its value to hold a non-null
		// ContactList.
		if (anywhereFeature != null && anywhereFeature.isEnabled() && anywhereFeature.isLoaded()) {
			allLocations = (ContactList) anywhereFeature.getValue();
			if (allLocations == null) {
				return false;
			}

			ArrayList<DirectoryEntry> locationList = allLocations.getEntries();
			if (locationList != null) {
				// A single location always needs the update. With two or more, it is needed only
				// outside ML mode when config details ask to alert all locations; an empty or null
				// entry list never needs it.
				if (locationList.size() == 1) {
					return true;
				}
				else if (locationList.size() > 1) {
					if (!AppUtils.isMlMode() && configDetails != null && configDetails.shouldAlertAllLocations()) {
						if (locationList.size() > 1) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * An inner class, so getActivity and dismiss act on the enclosing dialog; it is registered in
	 * onCreateView and unregistered in onDestroyView.
	 */
	class AnywhereUpdateObserver extends ContentObserver
	{
		public AnywhereUpdateObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			super.onChange(selfChange, uri);
			Activity activity = getActivity();

			// Ignore changes without a live activity or without a uri
			if (activity == null || activity.isFinishing() || uri == null) {
				return;
			}

			// The URI comparison ignores case. On success, an outgoing option of 2 is reset to -1,
			// and the saved last option is removed only if it also equals 2.
			if (uri.toString().equalsIgnoreCase("observer:anywhereupdate/success")) {
				if (CallSettings.getInstance().getOutgoingCallOption() == 2) {
					int lastOption = PreferenceUtil.getUserInt("lastOutgoingCallOption", -1);

					if (lastOption == 2) {
						PreferenceUtil.removeUserValue("lastOutgoingCallOption");
					}

					CallSettings.getInstance().setOutgoingCallOption(-1);
				}
				dismiss();
			}
			else if (uri.toString().equalsIgnoreCase("observer:anywhereupdate/failed")) {
				dismiss();
			}
		}
	}
}
