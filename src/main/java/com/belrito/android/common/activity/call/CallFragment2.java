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
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.common.activity.ActivityCallPresenter;
import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.common.activity.ListItem;
import com.belrito.android.common.activity.ListItemAdapter;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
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
	private HashMap viewCache;
	private Dialog callDialog;
	private final CallController callController = CallController.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallController callController2 = this.callController;
		callController2.getXsiCallManager().setUIListener((XsiCallEventsListener)this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(ResourceLayouts.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((AppCompatImageButton) findChildView(ResourceIds.muteButton)).setVisibility(View.GONE);
		((AppCompatImageButton) findChildView(ResourceIds.audioButton)).setVisibility(View.GONE);
		((ConstraintLayout) findChildView(ResourceIds.voiceViews)).setSystemUiVisibility(0);
		((ImageView) findChildView(ResourceIds.qualityIcon)).setVisibility(View.VISIBLE);
		((ImageView) findChildView(ResourceIds.qualityIcon)).setImageResource(ResourceDrawables.cellular_call);
		bindClickListeners();
		updateUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUI();
	}

	@Override
	public void onHoldStateChanged(final XsiCall call){
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread((Runnable)new Runnable() {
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
			activity.runOnUiThread((Runnable)new Runnable() {
				public final void run() {
					((TextView) findChildView(ResourceIds.timer)).setText((CharSequence)clockTime);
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
			activity.runOnUiThread((Runnable)new Runnable() {
				public final void run() {
					CallController controller = callController;
					XsiCallManager manager = controller.getXsiCallManager();
					final XsiCall currentCall = manager.getCurrentCall();
					if (currentCall == null) {
						final CallController callController = CallFragment2.this.callController;
						callController.getXsiCallManager().endCall(CallFragment2.this.getActivity());
					}
					else {
						final CallController callController2 = CallFragment2.this.callController;
						final XsiCallManager xsiCallManager = callController2.getXsiCallManager();
						final XsiCall backgroundCall = xsiCallManager.getBackgroundCall();
						final CallController callController3 = CallFragment2.this.callController;
						final XsiCallManager xsiCallManager2 = callController3.getXsiCallManager();
						final XsiCall waitingCall = xsiCallManager2.getWaitingCall();
						CallFragment2.this.bindCurrentCall(currentCall);
						CallFragment2.this.rebuildBackgroundCall2(backgroundCall);
						((AppCompatImageButton) findChildView(ResourceIds.holdButton)).setVisibility(View.GONE);
						((TextView) findChildView(ResourceIds.swapOption)).setVisibility(View.GONE);
						((TextView) findChildView(ResourceIds.mergeOption)).setVisibility(View.GONE);
						((TextView) findChildView(ResourceIds.conferenceOption)).setVisibility(View.GONE);
						((TextView) findChildView(ResourceIds.transferOption)).setVisibility(View.GONE);
						((TextView) findChildView(ResourceIds.newCallOption)).setVisibility(View.GONE);
						final CallController callController4 = CallFragment2.this.callController;
						if (callController4.getXsiCallManager().hasConference()) {
							final CallController callController5 = CallFragment2.this.callController;
							final XsiCallManager xsiCallManager3 = callController5.getXsiCallManager();
							if (xsiCallManager3.isCallControlEnabled()) {
								((AppCompatImageButton) findChildView(ResourceIds.holdButton)).setVisibility(View.VISIBLE);
							}
							final CallController callController6 = CallFragment2.this.callController;
							if (callController6.getXsiCallManager().hasBackgroundCall()) {
								final CallController callController7 = CallFragment2.this.callController;
								final AccountSettings ucConfiguration = callController7.getUCConfiguration();
								if (ucConfiguration.isCallSettingsShown()) {
									((TextView) findChildView(ResourceIds.transferOption)).setVisibility(View.VISIBLE);
								}
								((TextView) findChildView(ResourceIds.mergeOption)).setVisibility(View.VISIBLE);
							}
							else {
								((TextView) findChildView(ResourceIds.newCallOption)).setVisibility(View.VISIBLE);
								((TextView) findChildView(ResourceIds.newCallOption)).setText(ResourceStrings.btn_call_add_participant);
								((TextView) findChildView(ResourceIds.mergeOption)).setVisibility(View.GONE);
							}
						}
						else {
							final CallController callController8 = CallFragment2.this.callController;
							if (callController8.getXsiCallManager().hasBackgroundCall()) {
								final CallController callController9 = CallFragment2.this.callController;
								final XsiCallManager xsiCallManager4 = callController9.getXsiCallManager();
								if (xsiCallManager4.isCallControlEnabled()) {
									((AppCompatImageButton) findChildView(ResourceIds.holdButton)).setVisibility(View.VISIBLE);
									((TextView) findChildView(ResourceIds.swapOption)).setVisibility(View.VISIBLE);
								}
								final CallController callController10 = CallFragment2.this.callController;
								final AccountSettings ucConfiguration = callController10.getUCConfiguration();
								if (ucConfiguration.isCallSettingsShown()) {
									((TextView) findChildView(ResourceIds.mergeOption)).setVisibility(View.VISIBLE);
								}
								final CallController callController11 = CallFragment2.this.callController;
								final AccountSettings ucConfiguration2 = callController11.getUCConfiguration();
								if (ucConfiguration2.isCallSettingsShown()) {
									((TextView) findChildView(ResourceIds.transferOption)).setVisibility(View.VISIBLE);
								}
							}
							else {
								((AppCompatImageButton) findChildView(ResourceIds.holdButton)).setVisibility(View.VISIBLE);
								final CallController callController12 = CallFragment2.this.callController;
								final AccountSettings ucConfiguration = callController12.getUCConfiguration();
								if (ucConfiguration.isCallSettingsHidden()) {
									((TextView) findChildView(ResourceIds.conferenceOption)).setVisibility(View.VISIBLE);
								}
								final CallController callController13 = CallFragment2.this.callController;
								final AccountSettings ucConfiguration2 = callController13.getUCConfiguration();
								if (ucConfiguration2.isCallSettingsShown()) {
									((TextView) findChildView(ResourceIds.transferOption)).setVisibility(View.VISIBLE);
								}
							}
						}
						CallFragment2.this.onHoldStateChanged(currentCall);
						CallFragment2.this.dismissWaitingDialog();
						if (waitingCall != null) {
							CallFragment2.this.showWaitingCallDialog(waitingCall);
						}
					}
				}
			});
		}
	}

	private final void bindCurrentCall(XsiCall currentCall) {
		((TextView) findChildView(ResourceIds.displayName)).setText((CharSequence)currentCall.getDisplayName());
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

	private final void rebuildBackgroundCall2(XsiCall backgroundCall) {
		Logger2.logDebug(CallFragment2.TAG, "[call-fragment] rebuildBackgroundCall()");
		if (backgroundCall == null) {
			((RelativeLayout) findChildView(ResourceIds.backgroundCallView)).setVisibility(View.GONE);
		}
		else {
			((RelativeLayout) findChildView(ResourceIds.backgroundCallView)).setTag((Object)backgroundCall.getCallId());
			((RelativeLayout) findChildView(ResourceIds.backgroundCallView)).setVisibility(View.VISIBLE);
			((TextView) findChildView(ResourceIds.backgroundCallText)).setText((CharSequence)backgroundCall.getDisplayName());
		}
	}

	private final void dismissWaitingDialog() {
		final Dialog callDialog = this.callDialog;
		if (callDialog != null) {
			callDialog.dismiss();
		}
		this.callDialog = null;
	}

	private final void bindClickListeners() {
		((LinearLayout) findChildView(ResourceIds.popUpContainer)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				hidePopUps();
			}
		});
		((AppCompatImageButton) findChildView(ResourceIds.holdButton)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				final CallController callController = CallFragment2.this.callController;
				callController.getXsiCallManager().toggleHold();
				hidePopUps();
			}
		});
		bindOptionListeners();
		((AppCompatImageButton) findChildView(ResourceIds.endCallButton)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				hidePopUps();
				final CallController callController = CallFragment2.this.callController;
				callController.getXsiCallManager().endCall(getActivity());
			}
		});
	}

	private final void hidePopUps() {
		((LinearLayout) findChildView(ResourceIds.audioSources)).setVisibility(View.GONE);
		((ScrollView) findChildView(ResourceIds.morePopUp)).setVisibility(View.GONE);
		((LinearLayout) findChildView(ResourceIds.popUpContainer)).setVisibility(View.GONE);
	}

	private final void bindOptionListeners() {
		((AppCompatImageButton) findChildView(ResourceIds.moreButton)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				if (((ScrollView) findChildView(ResourceIds.morePopUp)).getVisibility() == View.VISIBLE) {
					hidePopUps();
				}
				else {
					((LinearLayout) findChildView(ResourceIds.popUpContainer)).setVisibility(View.VISIBLE);
					((ScrollView) findChildView(ResourceIds.morePopUp)).setVisibility(View.VISIBLE);
				}
			}
		});
		((TextView) findChildView(ResourceIds.transferOption)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				showTransferOptions();
				hidePopUps();
			}
		});
		((TextView) findChildView(ResourceIds.conferenceOption)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				callController.requestXsiConference();
				hidePopUps();
			}
		});
		((TextView) findChildView(ResourceIds.newCallOption)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				callController.requestXsiConference();
				hidePopUps();
			}
		});
		((TextView) findChildView(ResourceIds.swapOption)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				final CallController callController = CallFragment2.this.callController;
				callController.getXsiCallManager().swap(getActivity());
				hidePopUps();
			}
		});
		((TextView) findChildView(ResourceIds.mergeOption)).setOnClickListener(new View.OnClickListener() {
			public final void onClick(final View view) {
				final CallController callController = CallFragment2.this.callController;
				if (callController.getXsiCallManager().hasConference()) {
					final CallController callController2 = CallFragment2.this.callController;
					callController2.getXsiCallManager().addParticipant(getActivity());
				}
				else {
					final CallController callController3 = CallFragment2.this.callController;
					callController3.getXsiCallManager().merge(getActivity());
				}
				hidePopUps();
			}
		});
	}

	private final void showTransferOptions() {
		if (this.callController.getXsiCallManager().hasBackgroundCall()) {
			final ArrayList<ListItem> list = new ArrayList<ListItem>();
			final FragmentActivity activity = getActivity();
			if (activity != null && !this.isDetached()) {
				final XsiCallManager xsiCallManager = this.callController.getXsiCallManager();
				final XsiCall backgroundCall = xsiCallManager.getBackgroundCall();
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
				if (!backgroundCall.isConference()) {
					list.add(new ListItem((CharSequence)s, 0));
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
				final ButtonAlertDialog dialog = builder.create();
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
						final ListItem listItem = listItemAdapter.getListItem(position);
						switch (listItem.getIconResId()) {
							case 0: {
								final CallController callController = CallFragment2.this.callController;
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
		this.callDialog = (Dialog)dialog;
		dialog.show();
	}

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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

	public static final class Companion {
		private Companion() {}
	}
}
