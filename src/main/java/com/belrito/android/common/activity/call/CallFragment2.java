/*
 * Shows an in-progress call screen for calls held by the shared call controller's call manager,
 * and keeps it in step with that manager's events. The fragment registers itself as the manager's
 * UI listener when created. Every event callback that touches views moves to the UI thread, and it
 * is skipped while no activity is attached. updateUI does the central refresh: it binds the
 * current call, the background-call strip and which actions show, then syncs the hold button and
 * the waiting-call dialog. Views are looked up through a per-id cache that is emptied when the
 * view is destroyed, and the single waiting-call dialog is tracked in a field so a refresh can
 * replace it.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActivityCallPresenter;
import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.ListItemAdapter;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.log.Logger2;

import org.belrito.app.res.AppResources;
import org.belrito.app.res.AppResources.ResourceColors;
import org.belrito.app.res.AppResources.ResourceDrawables;
import org.belrito.app.res.AppResources.ResourceIds;
import org.belrito.app.res.AppResources.ResourceLayouts;
import org.belrito.app.res.AppResources.ResourceStrings;

import java.util.ArrayList;
import java.util.HashMap;

public final class CallFragment2 extends Fragment implements XsiCallEventsListener{

	public static final Companion Companion = new Companion();
	private static final String TAG = Logger2.buildUiTag(CallFragment.class);
	/**
	 * Maps a view id to the view found under the fragment's root. It is created lazily by
	 * findChildView and cleared in onDestroyView so views from a destroyed hierarchy are not
	 * reused.
	 */
	private HashMap viewCache;
	/**
	 * The waiting-call dialog now on screen, or null; set by showWaitingCallDialog and cleared by
	 * dismissWaitingDialog.
	 */
	private Dialog callDialog;
	private final CallController callController = CallController.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Routes the manager's call events (hold changes, timer ticks, waiting-call end, refresh
		// requests) to this fragment's overrides below.
		callController.getXsiCallManager().setUIListener((XsiCallEventsListener)this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceLayouts.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Mute and audio controls are hidden on this screen, and the quality icon always shows the
		// cellular-call drawable.
		findChildView(ResourceIds.muteButton).setVisibility(View.GONE);
		findChildView(ResourceIds.audioButton).setVisibility(View.GONE);
		// A value of 0 clears any system UI visibility flags the voice views container had
		// requested.
		findChildView(ResourceIds.voiceViews).setSystemUiVisibility(0);
		findChildView(ResourceIds.qualityIcon).setVisibility(View.VISIBLE);
		((ImageView) findChildView(ResourceIds.qualityIcon)).setImageResource(ResourceDrawables.cellular_call);
		// Listeners are bound before the first refresh so any control that updateUI makes visible
		// is already clickable.
		bindClickListeners();
		updateUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, because call state can change while the fragment is not in
		// the foreground.
		updateUI();
	}

	@Override
	public void onHoldStateChanged(final XsiCall call){
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Views may only be changed on the UI thread; a null activity means the fragment is
			// detached, and the event is dropped.
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					if (call.isRemotelyHeld()) {
						final AppCompatImageButton Button = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button.setEnabled(false);
						final AppCompatImageButton Button2 = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button2.setSelected(true);
					}
					else if (call.isHeld()) {
						final AppCompatImageButton Button3 = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button3.setEnabled(true);
						final AppCompatImageButton Button4 = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button4.setSelected(true);
					}
					else {
						final AppCompatImageButton Button5 = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button5.setEnabled(true);
						final AppCompatImageButton Button6 = ((AppCompatImageButton) findChildView(ResourceIds.holdButton));
						Button6.setSelected(false);
					}
				}
			});
		}
	}

	@Override
	public void onTimeChanged(final String clockTime) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public final void run() {
					((TextView) findChildView(ResourceIds.timer)).setText(clockTime);
				}
			});
		}
	}

	@Override
	public void onWaitingCallTerminated() {
		dismissWaitingDialog();
	}

	@Override
	public void updateUI() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public final void run() {
					final XsiCall currentCall = callController.getXsiCallManager().getCurrentCall();
					if (currentCall == null) {
						callController.getXsiCallManager().endCall(getActivity());
					}
					else {
						final XsiCall backgroundCall = callController.getXsiCallManager().getBackgroundCall();
						final XsiCall waitingCall = callController.getXsiCallManager().getWaitingCall();
						bindCurrentCall(currentCall);
						rebuildBackgroundCall2(backgroundCall);
						// All six action controls are first hidden, then each branch re-shows only
						// the ones that apply, so no control keeps a stale visibility from an
						// earlier refresh.
						findChildView(ResourceIds.holdButton).setVisibility(View.GONE);
						findChildView(ResourceIds.swapOption).setVisibility(View.GONE);
						findChildView(ResourceIds.mergeOption).setVisibility(View.GONE);
						findChildView(ResourceIds.conferenceOption).setVisibility(View.GONE);
						findChildView(ResourceIds.transferOption).setVisibility(View.GONE);
						findChildView(ResourceIds.newCallOption).setVisibility(View.GONE);
						// Example: a conference with no background call shows hold only if call
						// control is enabled, plus the new-call option relabelled as add
						// participant. A plain call with no background call always shows hold,
						// plus conference and transfer when the configuration enables them.
						if (callController.getXsiCallManager().hasConference()) {
							if (callController.getXsiCallManager().isCallControlEnabled()) {
								findChildView(ResourceIds.holdButton).setVisibility(View.VISIBLE);
							}
							if (callController.getXsiCallManager().hasBackgroundCall()) {
								if (callController.getUCConfiguration().isXsiTransferEnabled()) {
									findChildView(ResourceIds.transferOption).setVisibility(View.VISIBLE);
								}
								findChildView(ResourceIds.mergeOption).setVisibility(View.VISIBLE);
							}
							else {
								findChildView(ResourceIds.newCallOption).setVisibility(View.VISIBLE);
								((TextView) findChildView(ResourceIds.newCallOption)).setText(ResourceStrings.btn_call_add_participant);
								findChildView(ResourceIds.mergeOption).setVisibility(View.GONE);
							}
						}
						else {
							// Two separate calls with one in the background: hold and swap need
							// call control, while merge and transfer both follow the transfer
							// setting.
							if (callController.getXsiCallManager().hasBackgroundCall()) {
								if (callController.getXsiCallManager().isCallControlEnabled()) {
									findChildView(ResourceIds.holdButton).setVisibility(View.VISIBLE);
									findChildView(ResourceIds.swapOption).setVisibility(View.VISIBLE);
								}
								if (callController.getUCConfiguration().isXsiTransferEnabled()) {
									findChildView(ResourceIds.mergeOption).setVisibility(View.VISIBLE);
								}
								if (callController.getUCConfiguration().isXsiTransferEnabled()) {
									findChildView(ResourceIds.transferOption).setVisibility(View.VISIBLE);
								}
							}
							else {
								findChildView(ResourceIds.holdButton).setVisibility(View.VISIBLE);
								if (callController.getUCConfiguration().isXsiConferenceEnabled()) {
									findChildView(ResourceIds.conferenceOption).setVisibility(View.VISIBLE);
								}
								if (callController.getUCConfiguration().isXsiTransferEnabled()) {
									findChildView(ResourceIds.transferOption).setVisibility(View.VISIBLE);
								}
							}
						}
						// Runs the hold logic directly for the current call so the hold button's
						// enabled and selected state match the call after its visibility was
						// reset.
						onHoldStateChanged(currentCall);
						// Any existing waiting-call dialog is closed first, so repeated refreshes
						// never stack dialogs; a new one is shown only while a waiting call
						// remains.
						dismissWaitingDialog();
						if (waitingCall != null) {
							showWaitingCallDialog(waitingCall);
						}
					}
				}
			});
		}
	}

	/**
	 * Conference calls get the default avatar; others get an image looked up by name and number.
	 * While the call is alerting, the timer shows the calling text until onTimeChanged writes a
	 * clock value.
	 */
	private final void bindCurrentCall(XsiCall currentCall) {
		((TextView) findChildView(ResourceIds.displayName)).setText(currentCall.getDisplayName());
		if (currentCall.isConference()) {
			callController.displayDefaultImage((ImageView) findChildView(ResourceIds.avatar));
		}
		else {
			callController.displayImage(currentCall.getDisplayName(), currentCall.getDisplayNumber(), (ImageView) findChildView(ResourceIds.avatar));
		}
		if (currentCall.isAlerting()) {
			((TextView) findChildView(ResourceIds.timer)).setText(AppResources.ResourceStrings.call_calling);
		}
	}

	/**
	 * The background call's id is stored as the strip's view tag; with no background call the
	 * strip is hidden.
	 */
	private final void rebuildBackgroundCall2(XsiCall backgroundCall) {
		Logger2.logDebug(CallFragment2.TAG, "[call-fragment] rebuildBackgroundCall()");
		if (backgroundCall == null) {
			findChildView(ResourceIds.backgroundCallView).setVisibility(View.GONE);
		}
		else {
			findChildView(ResourceIds.backgroundCallView).setTag((Object)backgroundCall.getCallId());
			findChildView(ResourceIds.backgroundCallView).setVisibility(View.VISIBLE);
			((TextView) findChildView(ResourceIds.backgroundCallText)).setText(backgroundCall.getDisplayName());
		}
	}

	private final void dismissWaitingDialog() {
		// Copies the field before dismissing and always nulls it, so a second call with no dialog
		// does nothing.
		final Dialog callDialog = this.callDialog;
		if (callDialog != null) {
			callDialog.dismiss();
		}
		this.callDialog = null;
	}

	private final void bindClickListeners() {
		// Tapping the popup container itself closes all popups, acting as a tap outside them.
		findChildView(ResourceIds.popUpContainer).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				hidePopUps();
			}
		});
		findChildView(ResourceIds.holdButton).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				// Hold toggling is delegated to the manager; the button's look changes later
				// through onHoldStateChanged.
				callController.getXsiCallManager().toggleHold();
				hidePopUps();
			}
		});
		bindOptionListeners();
		findChildView(ResourceIds.endCallButton).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				hidePopUps();
				callController.getXsiCallManager().endCall(getActivity());
			}
		});
	}

	private final void hidePopUps() {
		findChildView(ResourceIds.audioSources).setVisibility(View.GONE);
		findChildView(ResourceIds.morePopUp).setVisibility(View.GONE);
		findChildView(ResourceIds.popUpContainer).setVisibility(View.GONE);
	}

	private final void bindOptionListeners() {
		findChildView(ResourceIds.moreButton).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				// The more button toggles: if its popup is showing, all popups are hidden;
				// otherwise the container and the more popup are shown together.
				if (findChildView(ResourceIds.morePopUp).getVisibility() == View.VISIBLE) {
					hidePopUps();
				}
				else {
					findChildView(ResourceIds.popUpContainer).setVisibility(View.VISIBLE);
					findChildView(ResourceIds.morePopUp).setVisibility(View.VISIBLE);
				}
			}
		});
		findChildView(ResourceIds.transferOption).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				showTransferOptions();
				hidePopUps();
			}
		});
		findChildView(ResourceIds.conferenceOption).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				callController.requestXsiConference();
				hidePopUps();
			}
		});
		// Sends the same conference request as the conference option; in conference mode it is
		// shown with the add-participant label.
		findChildView(ResourceIds.newCallOption).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				callController.requestXsiConference();
				hidePopUps();
			}
		});
		findChildView(ResourceIds.swapOption).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				callController.getXsiCallManager().swap(getActivity());
				hidePopUps();
			}
		});
		findChildView(ResourceIds.mergeOption).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				// When a conference already exists the background call is added as a participant;
				// otherwise the two calls are merged.
				if (callController.getXsiCallManager().hasConference()) {
					callController.getXsiCallManager().addParticipant(getActivity());
				}
				else {
					callController.getXsiCallManager().merge(getActivity());
				}
				hidePopUps();
			}
		});
	}

	private final void showTransferOptions() {
		// Without a background call there is nothing to choose between, so the transfer request
		// goes straight to the controller.
		if (this.callController.getXsiCallManager().hasBackgroundCall()) {
			final ArrayList<ListItem> list = new ArrayList<ListItem>();
			final FragmentActivity activity = getActivity();
			if (activity != null && !this.isDetached()) {
				final XsiCall backgroundCall = this.callController.getXsiCallManager().getBackgroundCall();
				// Formats the transfer label with the background call's display name; if
				// formatting throws, the unformatted string is used instead.
				String s;
				try {
					final int transfer_to_user = AppResources.ResourceStrings.transfer_to_user;
					final Object[] array = new Object[1];
					array[0] = backgroundCall.getDisplayName();
					s = this.getString(transfer_to_user, array);
				}
				catch (Exception ex) {
					s = this.getString(AppResources.ResourceStrings.transfer_to_user);
				}
				// The second ListItem argument is read back through getIconResId and used as an
				// action code: 0 transfers to the background call and is offered only when that
				// call is not a conference, and 1 starts a transfer to a new party.
				if (!backgroundCall.isConference()) {
					list.add(new ListItem(s, 0));
				}
				list.add(new ListItem(this.getString(ResourceStrings.transfer_to_new), 1));
				final ListItemAdapter listItemAdapter = new ListItemAdapter((Context)activity, list);
				final ListView listView = new ListView((Context)activity);
				final Context context = this.getContext();
				listView.setDivider(ContextCompat.getDrawable(context, ResourceColors.CallSeparators));
				listView.setDividerHeight(1);
				final Context context2 = this.getContext();
				listView.setCacheColorHint(ContextCompat.getColor(context2, ResourceColors.CallContentBackground));
				listView.setAdapter((ListAdapter)listItemAdapter);
				final ButtonAlertDialog.Builder builder = new ButtonAlertDialog.Builder((Context)activity);
				builder.setTitleResId(ResourceStrings.transfer)
					.setCustomView((View)listView)
					.setCancelable(true)
					.setCanceledOnTouchOutside(true);
				// The dialog is created before the click listener so the listener can capture it
				// and dismiss it after any choice, including an unknown code.
				final ButtonAlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
						final ListItem listItem = listItemAdapter.getListItem(position);
						switch (listItem.getIconResId()) {
							case 0: {
								callController.getXsiCallManager().startTransferToBackgroundCall(getActivity());
								break;
							}
							case 1:
								callController.requestXsiTransfer();
								break;
							default:
								break;
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
		else {
			this.callController.requestXsiTransfer();
		}
	}

	private final void showWaitingCallDialog(final XsiCall xsiCall) {
		final FragmentActivity activity = this.getActivity();
		// Builds the shared incoming-call view and dialog. Accept dismisses the dialog first, then
		// accepts the waiting call by its id; the second listener slot is passed null, and decline
		// goes to DeclineClickListener.
		final View v = ActivityCallPresenter.inflateIncomingView((Activity)activity);
		final ButtonAlertDialog dialog = ActivityCallPresenter.createIncomingDialog((Activity)this.getActivity(), v);
		final View.OnClickListener onClickListener = new View.OnClickListener() {
			public final void onClick(final View view) {
				dialog.dismiss();
				final CallController instance = CallController.getInstance();
				instance.getXsiCallManager().acceptWaitingCall(CallFragment2.this.getActivity(), xsiCall.getCallId());
			}
		};
		final DeclineClickListener declineClickListener = new DeclineClickListener(dialog, xsiCall);
		ActivityCallPresenter.bindIncomingCallView(false, xsiCall.getDisplayName(), xsiCall.getDisplayNumber(), v, onClickListener, (View.OnClickListener)null, (View.OnClickListener)declineClickListener);
		// Stored so dismissWaitingDialog, run on each refresh or when the waiting call ends, can
		// close it.
		this.callDialog = (Dialog)dialog;
		dialog.show();
	}

	/**
	 * Returns the cached view for the id, searching under the root view on first use, and returns
	 * null when the fragment has no view. A null search result is cached, but because null reads
	 * as a miss it is searched again next time.
	 */
	public View findChildView(int i) {
		if (viewCache == null) {
			viewCache = new HashMap();
		}
		View view = (View)viewCache.get(i);
		if (view == null) {
			View view2 = getView();
			if (view2 == null) {
				return null;
			}
			view = view2.findViewById(i);
			viewCache.put(i, view);
		}
		return view;
	}

	public void clearViewCache() {
		HashMap hashMap = viewCache;
		if (hashMap != null) {
			hashMap.clear();
		}
	}

	/**
	 * The cache is emptied after the view is torn down so a recreated view does not get old
	 * instances.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	public static final class Companion {
		private Companion() {}
	}
}
