/*
 * Lets the user pick one alerting mode in a sub-dialog hosted inside PresenceAdvanceDialog: no
 * alert, ring reminder, or alert me first with a ring count. setupToolbar reads the current state
 * from the parent fragment, and buildAlertOptions turns it into list rows based on the mode and
 * server config. Each row tap writes the choice back to the parent and rebuilds the list. The ring
 * count is chosen in a number-picker dialog whose range comes from the config.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;

public class PresenceAdvanceAlertingFragment extends BaseDialogFragment implements
		View.OnClickListener, ItemClickSupport.OnItemClickListener {
	
	public static final String TAG = "as";

	private int alertMode;
	/**
	 * The ring count for alert me first; it is seeded from the parent and replaced when the
	 * picker's OK button is tapped.
	 */
	private int ringCount;
	private View rootView;
	private RecyclerView recyclerView;
	private PreferenceAdapter adapter;
	private ArrayList<EditTextStyle> alertOptions;
	private boolean ringReminderEnabled = false;
	private boolean alertMeFirstEnabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
	}

	public void setupToolbar(View view) {
		setTitleText(getString((R.string.presence_nordic_duration)));
		setActionButtonVisibility(View.GONE);
		setButtonClickListener(1, this);
		setCloseButtonIcon(R.drawable.action_top_nav_arrow);
		setCloseButtonVisibility(View.VISIBLE);
		// Casting the parent requires this fragment to be hosted as a child of
		// PresenceAdvanceDialog; any other parent throws a ClassCastException.
		ringReminderEnabled = ((PresenceAdvanceDialog) getParentFragment()).ringSplash;
		alertMeFirstEnabled = ((PresenceAdvanceDialog) getParentFragment()).alertMeFirstActive;
		ringCount = ((PresenceAdvanceDialog) getParentFragment()).alertMeFirstRings;
		// 0: no alert, 1: ring reminder, 2: alert me first
		alertMode = 0;
		// If both parent flags are set, ring reminder takes precedence.
		if(ringReminderEnabled) {
			alertMode = 1;
		} else if(alertMeFirstEnabled) {
			alertMode = 2;
		}
	}

	public void updateWindowLayout() {
	}

	public void dismissOrUpdateLanding() {
	}

	/**
	 * Each call builds fresh rows and a new adapter from the current alertMode. The divider is
	 * added only once, so repeated calls do not stack decorations.
	 */
	public void shouldUpdateLandingPage() {
		alertOptions = buildAlertOptions(false);
		adapter = new PreferenceAdapter(getActivity(), alertOptions);

		recyclerView = rootView.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		if (recyclerView.getItemDecorationCount() == 0) {
			recyclerView.addItemDecoration(
					new DividerItemDecoration(getContext(), R.drawable.list_divider));
		}
		recyclerView.setAdapter(adapter);

		ItemClickSupport itemClickSupport = ItemClickSupport.from(recyclerView);
		itemClickSupport.setOnItemClickListener(this);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// setupToolbar must run before shouldUpdateLandingPage, because it sets the alertMode that
		// buildAlertOptions reads.
		setupToolbar(view);
		updateWindowLayout();
		dismissOrUpdateLanding();
		shouldUpdateLandingPage();
	}

	@Override
	public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_presence_advance_alerting, null,
				false);
		return rootView;
	}

	/**
	 * Each mode row is marked enabled only when it is the current mode. For example, with
	 * alertMode 2, silent alert off and alert me first available, the rows are No alert, Alert me
	 * first, Number of rings.
	 */
	private ArrayList<EditTextStyle> buildAlertOptions(boolean editable) {
		ArrayList<EditTextStyle> styleList = new ArrayList<>();

		EditTextStyle noAlerts = new EditTextStyle();
		noAlerts.setText(getResources().getString(R.string.no_alert));
		noAlerts.setInputType(64);
		noAlerts.setEnabled((alertMode == 0) ? true : false);
		styleList.add(noAlerts);

		// Add the silent alert item only if config details has enabled it.
		ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
		if (configDetails != null && configDetails.isSilentAlertEnabled()) {
			EditTextStyle ringReminder = new EditTextStyle();
			ringReminder.setText(getResources().getString(R.string.ring_reminder));

			boolean outSourceOption = false;
			// Ring reminder is selectable only when VoIP is enabled and the outgoing call option
			// equals 3. Otherwise the row shows a disabled hint, cannot be edited, clears
			// ringReminderEnabled and is followed by an explanatory note row.
			if (CallingModuleManager.getInstance().isVoipEnabled()) {
				if (CallSettings.getInstance().getOutgoingCallOption() == 3) {
					outSourceOption = true;
				}
			}
			Logger2.logDebug(TAG, "Outgoing Call Option :" + outSourceOption);
			if (outSourceOption) {
				ringReminder.setInputType(64);
				ringReminder.setEnabled(
						(alertMode == 1) ? true : false);
				ringReminder.setEditable(true);
			} else {
				ringReminderEnabled = false;
				ringReminder.setInputType(2);
				ringReminder.setHint(getResources().getString(R.string.disabled));
				ringReminder.setEditable(false);
			}
			styleList.add(ringReminder);

			// Add information about Silent Alerting to user.
			if (!outSourceOption) {
				EditTextStyle ringSilent = new EditTextStyle();
				ringSilent.setText(getResources().getString(R.string.presence_nordic_silent_note));
				ringSilent.setInputType(1024);
				styleList.add(ringSilent);
			}

		}
		if (AppUtils.isAlertMeFirstAvailable()) {
			EditTextStyle alertMeFirst = new EditTextStyle();
			alertMeFirst.setText(getResources().getString(R.string.alert_me_first));
			alertMeFirst.setEnabled(
					(alertMode == 2) ? true : false);
			alertMeFirst.setInputType(64);
			styleList.add(alertMeFirst);

			// The ring-count row appears only while alert me first is the active mode, with the
			// current count shown as its hint.
			if (alertMode == 2) {
				EditTextStyle numberOfRings = new EditTextStyle();
				numberOfRings.setText(getResources().getString(R.string.number_of_rings));
				numberOfRings.setInputType(2);
				numberOfRings.setHint(String.valueOf(ringCount));
				styleList.add(numberOfRings);
			}
		}

		return styleList;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.toolbar_close) {
			dismiss();
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, int position, View v) {
		// Rows are matched by their displayed text, case-insensitively. Tapping the ring reminder
		// row only changes the mode under the same VoIP condition used to build it; a tap on any
		// unmatched row still refreshes the list.
		if (alertOptions.get(position).getText()
				.equalsIgnoreCase(getString(R.string.no_alert))) {
			alertMode = 0;
			((PresenceAdvanceDialog) getParentFragment()).onParticipantsCleared();
		} else if (alertOptions.get(position).getText()
				.equalsIgnoreCase(getString(R.string.ring_reminder))
				&& CallingModuleManager.getInstance().isVoipEnabled()
				&& CallSettings.getInstance().getOutgoingCallOption() == 3) {
			alertMode = 1;
			((PresenceAdvanceDialog) getParentFragment()).setRingSplash(true);
		} else if (alertOptions.get(position).getText()
				.equalsIgnoreCase(getString(R.string.alert_me_first))) {
			alertMode = 2;
			AlertMeFirst alertMeFirst = new AlertMeFirst();
			alertMeFirst.setActive(true);
			alertMeFirst.setNumberOfRings(ringCount);
			((PresenceAdvanceDialog) getParentFragment()).setAlertMeFirst(alertMeFirst);
		} else if (alertOptions.get(position).getText()
				.equalsIgnoreCase(getString(R.string.number_of_rings))) {
			// No change in alertMode, just show the sliding layer when ring count option is
			// selected by the user.
			setupSlidingLayer();
		}

		// The old adapter is notified, then shouldUpdateLandingPage replaces it with one built for
		// the new alertMode.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		shouldUpdateLandingPage();
	}

	private void setupSlidingLayer() {
		// A one-element array lets the anonymous listeners update the chosen count, since captured
		// locals must be effectively final.
		final int[] ringsHolder = { ringCount };
		ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder(getActivity());
		if (getActivity() == null || isDetached()) {
			// The picker dialog is not shown when there is no activity or the fragment is
			// detached.
			return;
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.numberpicker_dialog_layout,
				null);

		builder.setCustomView(view);
		builder.setTitle(getString((R.string.select_number_of_rings)));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK sends an active AlertMeFirst with the chosen count to the parent, stores the
				// count locally and rebuilds the rows so the hint shows the new value.
				AlertMeFirst alertMeFirst = new AlertMeFirst();
				alertMeFirst.setActive(true);
				alertMeFirst.setNumberOfRings(ringsHolder[0]);
				setRingCount(ringsHolder[0]);
				((PresenceAdvanceDialog) getParentFragment()).setAlertMeFirst(alertMeFirst);
				Logger2.logDebug(TAG, "");
				dialog.dismiss();
				adapter.notifyDataSetChanged();
				shouldUpdateLandingPage();
			}
		});

		// Cancel discards whatever was picked, so ringCount keeps its previous value.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		//Retrieve the minimum and maximum number of ring values from the config details.
		int minRings = 0, maxRings = 20;

		// When the config is absent, the range stays 0 to 20.
		NumberPicker picker = (NumberPicker) view.findViewById(R.id.numberPicker);
		ConfigDetailsBean configDetails = AppUtils.getConfigDetails();
		if (configDetails != null) {
			minRings = ConfigDetailsBean.parseIntegerValue(configDetails.getMinimumNumberOfRings(),
					0);
			maxRings = ConfigDetailsBean.parseIntegerValue(configDetails.getMaximumNumberOfRings(),
					20);

			// Min rings can only have either 0 or values greater than 1
			// Max rings can't be 1 or greater than 20
			if (minRings == 1 || minRings < 0) {
				// Clamps the config range. A minimum of 1 or below 0 becomes 0, and a maximum of 1
				// or above 20 becomes 20. If the minimum then reaches the maximum, both collapse
				// to the maximum and the count is forced to it; for example, min 25 and max 30
				// become 20 and 20, leaving a single choice.
				minRings = 0;
			}
			if (maxRings == 1 || maxRings > 20) {
				maxRings = 20;
			}
			if (minRings >= maxRings) {
				minRings = maxRings;
				ringCount = ringsHolder[0] = maxRings;
			} else if (maxRings <= minRings) {
				maxRings = minRings;
				ringCount = ringsHolder[0] = maxRings;
			}
		}

		// The list skips 1. For example, min 0 and max 5 give ["0","2","3","4","5"], so picker
		// indexes 0 to 4 map to these strings rather than to the ring counts themselves.
		final List<String> values = new ArrayList<String>();
		for (int i = minRings; i <= maxRings; i++) {
			if (i != 1) {
				values.add(String.valueOf(i));
			}
		}
		String[] displayedValues = new String[values.size()];
		values.toArray(displayedValues);

		picker.setMinValue(0);
		picker.setDisplayedValues(displayedValues);
		picker.setMaxValue(displayedValues.length - 1);

		// The current count is preselected only when it lies inside the range; otherwise the
		// picker keeps its default index.
		if (ringCount >= minRings && ringCount <= maxRings) {
			picker.setValue(values.indexOf(String.valueOf(ringCount)));
		}
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Converts the picker index back to a ring count through the displayed list, for
				// example index 1 gives 2 in the list above.
				ringsHolder[0] = Integer.valueOf(values.get(newVal));
			}
		});
		builder.create().show();
	}

	public void setRingCount(int ringCount) {
		this.ringCount = ringCount;
	}
}
