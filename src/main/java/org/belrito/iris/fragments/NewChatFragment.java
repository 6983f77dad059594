package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.log.Logger2;
import com.belrito.android.log.ToastUtils;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.Conversation;
import com.belrito.android.common.chat2.ReadMarker;
import com.cisco.uc.ConversationManager;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.crop.ImageCropHelper;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.DirectorySearchView;
import org.belrito.iris.customviews.SlidingLayer;
import com.tokenautocomplete.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;

/**
 * Dialog for starting a conversation. The mode comes from chatType and each mode sets its own
 * title: 2 new message, 4 new broadcast, 8 broadcast to everyone in the domain, 16 SMS, 32 new
 * space, 64 add members to the conversation in conversationId.
 */
public class NewChatFragment extends BaseDialogFragment
		implements DialogInterface.OnDismissListener, TextWatcher, MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener,
		CheckBox.OnCheckedChangeListener, SlidingLayer.SlidingListener, TokenCompleteTextView.TokenListener, ParticipantListener {
	public static final String TAG = "an";
	private Toolbar toolbar;
	private EditText spaceNameField;
	private ContactsCompletionView recipientsView;
	private TextView titleText;
	private boolean canCreateChat;
	private DirectorySearchView<AutoCompleteTextView> autoCompletePopup;
	private TextView sendButton, addParticipantsButton;
	private EditText messageEditText;
	private boolean fromFab;
	private String sharedText;
	private RelativeLayout spaceHeader;
	private View addParticipantView;
	private int chatType;
	private ImageView broadcastIcon;
	private ArrayList<DirectoryEntry> members = new ArrayList<>();
	private PublishSubject<String> searchSubject = PublishSubject.create();
	private ImageView closeButton2;
	private ImageView replyIcon;
	private View repliesLayout;
	private CheckBox newMessageCheckBox, newBroadcastCheckBox, broadcastAllCheckBox;
	private SwitchCheckedListener switchListener;
	private SwitchCompat slideSwitch;

	private SlidingLayer slidingLayer2;
	private ImageView gradientImage;
	private ListView chatListView;
	private TextView maxLimitText;
	private View rootView;
	private EditText smsToField;
	private String conversationId;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.isTablet)) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.ChatWindowDialogTheme);
		} else {
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_new_chat, null, false);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
		toolbar.setBackgroundColor(DynamicBranding.getColor(getContext(),R.color.PrimaryBackground));
		toolbar.setVisibility(View.VISIBLE);
		setToolbar(toolbar);
		// A touch outside the dialog does not close it, so recipients and text already entered are
		// kept.
		getDialog().setCanceledOnTouchOutside(false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments take priority. Saved state is read only when no arguments were given.
		if (bundle == null) {
			bundle = savedInstanceState;
		}
		if (bundle != null) {
			fromFab = bundle.getBoolean(getString(R.string.from_fab), false);
			// The default mode is 2, the new message mode.
			chatType = bundle.getInt("chat_type", 2);
			conversationId = bundle.getString("conversation_id", null);
			// Add-members mode needs an existing conversation. Without one the dialog closes
			// before initViews runs, so views, the search subscription and autoCompletePopup stay
			// unset.
			if (chatType == 64 && conversationId == null) {
				dismiss();
				return;
			}
			sharedText = bundle.getString("shared_text");
			// The list may hold Contact2 rows or DirectoryEntry objects. Only the first element is
			// checked, so the list must not mix the two types.
			List participants = (List) bundle.getSerializable("members");
			if (participants != null && participants.size() > 0) {
				if (participants.get(0) instanceof Contact2) {
					members = ContactsManager.getInstance().toUserModels(participants);
				} else {
					members = new ArrayList<>(participants);
				}
			}
		}
		// On phones, landscape pans the window and portrait resizes it for the keyboard.
		// onConfigurationChanged applies the same rule after rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			} else {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		}

		// Sending needs both the integrated IM feature and a valid message gateway. Every
		// send-enable check below includes this flag.
		canCreateChat = LicenseFeatures.getInstance().hasIntegratedImp() && AppUtils.isMessageGatewayValid();

		initViews(view);
		toggleSlidingLayer();
		initData();
		initLayout();
		// Only the last search term after 400 ms of no typing reaches the search. Empty strings go
		// through too, so a cleared field also ends in a search. observeOn moves the search off
		// the main thread. An error ends the stream under RxJava rules, and no later term is
		// searched after that.
		searchSubject.debounce(400L, TimeUnit.MILLISECONDS).map(searchString -> echo(searchString))
				.observeOn(Schedulers.io()).subscribe(new DisposableObserver<Object>() {
					@Override
					public void onComplete() {

					}

					@Override
					public void onError(Throwable e) {

					}

					@Override
					public void onNext(Object t) {
						handleSearchString((String)t);
					}

					public void handleSearchString(String t) {
						Logger2.logDebug(TAG, "SearchString");
						searchContacts(t);

					}
				});
	}

	private static String echo(final String message) throws Exception {
		return message;
	}

	public void initViews(View view) {
		titleText = (TextView) view.findViewById(R.id.toolbar_title);
		closeButton2 = (ImageView) view.findViewById(R.id.back);
		closeButton2.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText));
		closeButton2.setOnClickListener(this);
		spaceHeader = (RelativeLayout) view.findViewById(R.id.spaceHeader);
		spaceNameField = (EditText) view.findViewById(R.id.spaceName);
		recipientsView = (ContactsCompletionView) view.findViewById(R.id.to);
		recipientsView.setMaxTokenLimit(getMaxRecipients());
		recipientsView.setDefaultTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryButton));
		recipientsView.setLimitColor(DynamicBranding.getColor(getContext(), R.color.SymbolicRed));
		TextView recipientsLabel = (TextView) view.findViewById(R.id.toView);
		recipientsLabel.setTextColor(DynamicBranding.getColor(getContext(), R.color.SecondaryContentText));
		recipientsView.setDropDownBackgroundResource(R.color.ControlBackground);
		maxLimitText = (TextView) view.findViewById(R.id.max_limit);
		maxLimitText.setTextColor(DynamicBranding.getColor(getContext(), R.color.PrimaryContentText));
		smsToField = (EditText) view.findViewById(R.id.smsTo);
		chatListView = (ListView) view.findViewById(R.id.chat_listView);
		chatListView.setBackgroundColor(DynamicBranding.getColor(getAppContext(), R.color.ProfileBackground));
		recipientsView.setAutoCompleteEnabled(false);
		MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
		recipientsView.setTokenizer(tokenizer);
		recipientsView.setTokenListener(this);
		recipientsView.setSingleTokenMode(false);
		recipientsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
		recipientsView.setEditable(false);
		// The current user is never added as a token. The match is case-insensitive on any of four
		// identifiers.
		if (members != null && members.size() > 0) {
			for (DirectoryEntry member : members) {
				if (!isOwnContact(member.getImpId()) && !isOwnContact(member.getCiDetailEmail()) && !isOwnContact(member.getCiDetailId())
						&& !isOwnContact(member.getEmailAddress())) {
					recipientsView.addObject(member);
				} else {
					Logger2.logDebug(TAG, "Can't add own contact");
				}
			}
			recipientsView.clearFocus();
		}
		recipientsView.addTextChangedListener(this);
		autoCompletePopup = new DirectorySearchView<>(getAppContext(), recipientsView, 3);
		autoCompletePopup.setResultsListener(this);
		autoCompletePopup.setClickListener(this);
		autoCompletePopup.setItemClickListener(null);
		autoCompletePopup.setTouchListener(this);
		autoCompletePopup.setup(this, view);
		sendButton = (TextView) view.findViewById(R.id.sendMessage);
		sendButton.setTextColor(DynamicBranding.getButtonColorStateList(getContext()));
		sendButton.setOnClickListener(this);
		sendButton.setEnabled(false);
		addParticipantView = view.findViewById(R.id.add_participant_view);
		addParticipantsButton = (TextView) view.findViewById(R.id.add_participants);
		addParticipantsButton.setTextColor(DynamicBranding.getButtonColorStateList(getContext()));
		addParticipantsButton.setOnClickListener(this);
		addParticipantsButton.setEnabled(false);
		messageEditText = (EditText) view.findViewById(R.id.messageComposeEdtText);
		messageEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// This watcher is shared by the space name and message fields. Send is enabled only with
		// recipient text, the license flag, a non-empty message, and in space mode a space name.
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String length = s.toString();
				boolean state = !TextUtils.isEmpty(recipientsView.getText()) && canCreateChat && !TextUtils.isEmpty(messageEditText.getText())
						&& (chatType != 32 || !TextUtils.isEmpty(spaceNameField.getText()));
				sendButton.setEnabled(state);
			}
		};
		spaceNameField.addTextChangedListener(watcher);
		messageEditText.addTextChangedListener(watcher);
		recipientsView.requestFocus();
		progressBar = (ProgressBar) view.findViewById(R.id.spinner);
		slidingLayer2 = (SlidingLayer) view.findViewById(R.id.slidingLayer);
		slidingLayer2.setStickTo(-4);
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) slidingLayer2.getLayoutParams();
		rlp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		rlp.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height);
		slidingLayer2.setLayoutParams(rlp);
		newMessageCheckBox = (CheckBox) view.findViewById(R.id.new_message);
		Drawable drawable = AppUtils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
		newMessageCheckBox.setButtonDrawable(drawable);
		newBroadcastCheckBox = (CheckBox) view.findViewById(R.id.new_broadcast);
		broadcastAllCheckBox = (CheckBox) view.findViewById(R.id.broadcast_all);
		broadcastIcon = (ImageView) view.findViewById(R.id.broadcast);

		gradientImage = (ImageView) view.findViewById(R.id.gradient);
		repliesLayout = view.findViewById(R.id.repliesView);

		slideSwitch = (SwitchCompat) view.findViewById(R.id.slideswitch);
		DynamicBranding.applySwitchTint(slideSwitch, DynamicBranding.getColor(getContext(), R.color.WidgetOn));
		slideSwitch.setChecked(false);
		switchListener = new SwitchCheckedListener();
		slideSwitch.setOnCheckedChangeListener(switchListener);

		AppUtils.tintImage(broadcastIcon, R.color.DimmedText);

		switch (chatType) {
			case 2: {
				titleText.setText(R.string.new_message);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageEditText.setVisibility(View.VISIBLE);
				messageEditText.setHint(getString(R.string.chat_hint));
				broadcastIcon.setVisibility(View.GONE);
				repliesLayout.setVisibility(View.GONE);

				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesLayout.setVisibility(View.GONE);
				break;
			}
			case 16: {
				titleText.setText(R.string.new_sms_message);
				if (replyIcon != null) {
					replyIcon.setVisibility(View.GONE);
				}
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageEditText.setVisibility(View.VISIBLE);
				messageEditText.setHint(R.string.new_sms_message_hint);
				spaceHeader.setVisibility(View.GONE);
				recipientsView.setInputType(InputType.TYPE_CLASS_PHONE);
				recipientsView.setVisibility(View.GONE);
				smsToField.setVisibility(View.VISIBLE);
				break;
			}
			// Broadcast to all uses one token whose IMP id is the domain, and the cursor goes
			// straight to the message field.
			case 8: {
				DirectoryEntry entry = new DirectoryEntry();
				entry.setImpId(AppUtils.getDomain());
				recipientsView.addObject(entry);
				titleText.setText(R.string.broadcast_all);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageEditText.setVisibility(View.VISIBLE);
				messageEditText.setHint(getString(R.string.broadcast_hint));
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.VISIBLE);
				repliesLayout.setVisibility(View.GONE);
				recipientsView.clearFocus();
				messageEditText.requestFocus();
				break;
			}
			case 4: {
				titleText.setText(R.string.new_broadcast);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageEditText.setVisibility(View.VISIBLE);
				messageEditText.setHint(getString(R.string.broadcast_hint));
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.VISIBLE);
				repliesLayout.setVisibility(View.GONE);
				break;
			}
			case 32: {
				titleText.setText(R.string.new_space);
				recipientsLabel.setText(R.string.new_space_add_members);
				sendButton.setVisibility(View.VISIBLE);
				addParticipantView.setVisibility(View.GONE);
				messageEditText.setVisibility(View.VISIBLE);
				messageEditText.setHint(getString(R.string.chat_hint));
				spaceHeader.setVisibility(View.VISIBLE);
				broadcastIcon.setVisibility(View.GONE);
				repliesLayout.setVisibility(View.GONE);
				break;
			}
			case 64: {
				titleText.setText(R.string.new_space_add_members);
				recipientsLabel.setText(R.string.add);
				sendButton.setVisibility(View.GONE);
				addParticipantView.setVisibility(View.VISIBLE);
				messageEditText.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesLayout.setVisibility(View.GONE);
				spaceHeader.setVisibility(View.GONE);
				broadcastIcon.setVisibility(View.GONE);
				repliesLayout.setVisibility(View.GONE);
				break;
			}
		}
		// This runs after the mode switch so the watcher judges send state for the chosen mode.
		// TextView shows a null shared text as empty.
		messageEditText.setText(sharedText);
		if (AppUtils.isArcDevice()) {
			// Enter sends only when the send button is enabled. Otherwise the key is passed on.
			messageEditText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (sendButton.isEnabled()) {
						// Send when the "enter" key is pressed
						if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
							sendButton.performClick();
							return true;
						}
					}
					return false;
				}
			});
			messageEditText.setOnEditorActionListener(AppUtils.createSendOnEnterListener(messageEditText));
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		menu.setHeaderTitle(getString(R.string.send_media));
		inflater.inflate(R.menu.user_profile_menu, menu);
		menu.findItem(R.id.clear).setVisible(false);
		int size = menu.size();
		for (int i = 0; i < size; i++) {
			menu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back: {
				dismiss();
				break;
			}
			case R.id.cancel: {
				dismiss();
				break;
			}
			case R.id.sendMediaLayout:
			case R.id.sendMedia: {
				View v = view.findViewById(R.id.sendMedia);
				Logger2.logDebug(TAG, "Onclick of Camera Icon");
				// The media menu is registered only once at least one recipient token exists.
				if (recipientsView.getObjects().size() > 0) {
					AppUtils.registerContextMenu(this, v);
				}
				break;
			}
			case R.id.add_participants: {
				// Each recipient is sent as its CiDetailId, or as its email if it has none.
				// Recipients without a matching stored contact are skipped. The subscription and
				// dismiss happen even if the list ends up empty.
				ArrayList<String> ids = new ArrayList<String>();
				for (int j = 0; j < recipientsView.getObjects().size(); j++) {
					DirectoryEntry participant = recipientsView.getObjects().get(j);
					if (participant != null && participant.getImpId() != null) {
						SubscriberDetails existingContact = AppUtils.findContact(participant.getId(), participant.getImpId());
						if (existingContact != null) {
							if (!TextUtils.isEmpty(existingContact.getCiDetailId())) {
								ids.add(existingContact.getCiDetailId());
							} else if (!TextUtils.isEmpty(existingContact.getCiDetailEmail())) {
								ids.add(existingContact.getCiDetailEmail());
							}
						}
					}
				}
				ScfModuleManager.getInstance().subscribeContacts(conversationId, ids);
				dismiss();
				break;
			}
			case R.id.sendMessage: {
				// Broadcast to all needs confirmation, and only the positive button sends.
				if (chatType == 8) {
					AppUtils.showAlertDialog(getActivity(), getString(R.string.broadcast_all),
							String.format(getString(R.string.broadcast_all_body), AppUtils.getDomain()), getString(R.string.send), getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										sendChatMessage();
									}
								}
							});
				} else {
					sendChatMessage();
				}
				break;
			}
			case R.id.toolbar_title: {
				toggleSlidingLayer2();
				break;
			}
			case R.id.voiceCommandMsg: {
				Logger2.logDebug(TAG, "Onclick of Voice Icon");
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
				// Specify how many results you want to receive
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
				// Specify just a free form text input
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				// Recognition is fixed to US English. The result comes back in onActivityResult
				// under request code 1234.
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
				// start speech recognition activity
				startActivityForResult(intent, 1234);
			}
		}
	}

	private void sendChatMessage() {
		String messageText = messageEditText.getText().toString();
		// Sending needs non-blank text, some recipient (tokens, typed text or an SMS number), and
		// no rejected own-contact recipient. Anything else is only logged.
		if (messageText.trim().length() > 0 && recipientsView.getObjects() != null && (!TextUtils.isEmpty(recipientsView.getText())
				|| recipientsView.getObjects().size() > 0 || smsToField.getText().toString().trim().length() > 0) && !hasInvalidRecipients()) {
			// The recipient limit is enforced only for message and broadcast modes.
			if ((chatType == 2 || chatType == 4) && recipientsView.getObjects().size() > getMaxRecipients()) {
				((BaseActivity) getActivity()).showAlert(getString(R.string.max_limit_group_title),
						String.format(getString(R.string.max_limit_group_body), String.valueOf(getMaxRecipients())));
			} else {
				// With presence, the conversation is created remotely first and the message is
				// prepared in the callback. Without it, an empty bean is filled and sent over
				// HTTP.
				if (AppUtils.isPresenceEnabled()) {
					AppUtils.showProgressDialog(getActivity(), null);
					ConversationManager.ConversationCreate conversationCreate = new ConversationManager.ConversationCreate() {
						@Override
						public void onSuccess(Conversation conversation) {
							ReadMarker existingConversation = ScfModuleManager.getInstance().getConversation(conversation.getConversationId());
							MessageBean messageBean = ScfModuleManager.getInstance().toMessageBean(existingConversation);
							// The bean is built in the callback, and filling it plus closing the
							// dialog is handed to the UI thread.
							runOnUiThreadSafely(() -> finishSend(messageBean));
						}

						private void finishSend(MessageBean messageBean) {
							// If the activity is gone the message is dropped, but the progress
							// dialog is hidden either way.
							if (getActivity() != null && !getActivity().isFinishing()) {
								prepareMessage(messageBean);
							}
							AppUtils.hideProgressDialog();
						}

						@Override
						public void onError(int code) {
							ToastUtils.showShortToast(getAppContext(), getAppContext().getString(R.string.chat_error));
							AppUtils.hideProgressDialog();
						}
					};

					ArrayList<String> ids = new ArrayList<String>();
					boolean isGroup = false;
					for (int j = 0; j < recipientsView.getObjects().size(); j++) {
						DirectoryEntry participant = recipientsView.getObjects().get(j);
						if (participant != null && participant.getImpId() != null) {
							SubscriberDetails existingContact = AppUtils.findContact(participant.getId(), participant.getImpId());
							// isGroup is overwritten for each accepted participant, so it ends as
							// the value of the last one. It is read only when exactly one id was
							// collected, and then it chooses createGroupChat (CiDetailId found) or
							// createChat (email or raw address).
							if (existingContact != null && (!TextUtils.isEmpty(existingContact.getCiDetailId()) || !TextUtils.isEmpty(existingContact.getCiDetailEmail()))) {
								if (!TextUtils.isEmpty(existingContact.getCiDetailId())) {
									ids.add(existingContact.getCiDetailId());
									isGroup = true;
								} else {
									ids.add(existingContact.getCiDetailEmail());
									isGroup = false;
								}
							} else {
								// Unknown contacts are only accepted as addresses with a dotted domain
								String impId = participant.getImpId();
								int atIndex = impId.indexOf('@');
								if (atIndex > 0 && impId.length() > (atIndex + 1) && impId.substring(atIndex + 1).contains(".")) {
									ids.add(impId);
									isGroup = false;
								}
							}
						}
					}
					// An empty space name is passed on as null.
					String spaceName = null;
					if (chatType == 32) {
						spaceName = spaceNameField.getText().toString();
						if (TextUtils.isEmpty(spaceName)) {
							spaceName = null;
						}
					}
					// No usable ids goes through the error callback with code -1, which shows the
					// chat error toast and hides the progress dialog opened above.
					if (ids.isEmpty()) {
						conversationCreate.onError(-1);
					} else if (ids.size() == 1 && chatType != 32) {
						if (isGroup) {
							ScfModuleManager.getInstance().createGroupChat(ids.get(0), messageText, conversationCreate);
						} else {
							ScfModuleManager.getInstance().createChat(ids.get(0), messageText, conversationCreate);
						}
					} else {
						ScfModuleManager.getInstance().createRoom(spaceName, ids.toArray(new String[0]), messageText, conversationCreate);
					}
				} else {
					prepareMessage(new MessageBean());
				}
			}
		} else {
			Logger2.logDebug(TAG, "Empty chat messages are ignored.");
		}
	}

	/**
	 * Branch order decides the type. With presence, a space or more than one token always gives
	 * "chat" before the single, SMS and broadcast cases are checked.
	 */
	private void prepareMessage(MessageBean messageBean) {
		messageBean.setBody(messageEditText.getText().toString());
		messageBean.setFrom(HttpManager.getInstance().getUsername());
		if (AppUtils.isPresenceEnabled() && (chatType == 32 || recipientsView.getObjects().size() > 1)) {
			messageBean.setType("chat");
		} else if (recipientsView.getObjects().size() == 1 && chatType == 2) {
			messageBean.setType("chat");
			DirectoryEntry participant = recipientsView.getObjects().get(0);
			if (TextUtils.isEmpty(participant.getImpId())) {
				messageBean.setTo(AppUtils.getDefaultDisplayName(participant));
			} else {
				messageBean.setTo(participant.getImpId());
			}
		} else if (chatType == 16) {
			messageBean.setType("SMS");
			String phoneNumber = smsToField.getText().toString().trim();
			if (!TextUtils.isEmpty(phoneNumber)) {
				messageBean.setTo(phoneNumber);
			}
		} else if (chatType == 4 || chatType == 8) {
			// add group broadcast
			ArrayList<JID> members = new ArrayList<JID>();
			// Broadcast members start with the sender and are lowercased. The alias branch below
			// keeps the original case.
			members.add(new JID(HttpManager.getInstance().getUsername().toLowerCase()));
			for (DirectoryEntry e : recipientsView.getObjects()) {
				members.add(TextUtils.isEmpty(e.getImpId()) ? new JID(AppUtils.getDefaultDisplayName(e)) : new JID(e.getImpId().toLowerCase()));
			}
			messageBean.setMembers(members);
			if (slideSwitch.isChecked()) {
				messageBean.setType("groupbroadcast");
			} else {
				messageBean.setType("groupalert");
			}
		} else {
			messageBean.setType("groupalias");
			// group alias
			ArrayList<JID> members = new ArrayList<JID>();
			members.add(new JID(HttpManager.getInstance().getUsername()));
			for (DirectoryEntry e : recipientsView.getObjects()) {
				members.add(TextUtils.isEmpty(e.getImpId()) ? new JID(AppUtils.getDefaultDisplayName(e)) : new JID(e.getImpId()));
			}
			messageBean.setMembers(members);
		}
		// With presence the message is only opened locally and the dialog closed. Language, id,
		// timestamp and the HTTP send below are skipped.
		if (AppUtils.isPresenceEnabled()) {
			((HomeScreenActivity) getActivity()).openMessage(messageBean);
			dismiss();
			return;
		}
		messageBean.setLang(AppUtils.getCurrentLanguage());
		messageBean.setBody(TextFormatter.format(messageBean.getBody()));
		// Each sent message gets a fresh random id and the current wall-clock time.
		messageBean.setMsgId(UUID.randomUUID().toString());
		messageBean.setCreatedTs(System.currentTimeMillis());
		messageBean.setIsSender(true);
		// Add the domain name to the message bean.
		if (chatType == 8) {
			messageBean.setDomain(AppUtils.getDomain());
			messageBean.setTo(AppUtils.getDomain());
		}
		MessageHistoryManager.getInstance().assignWindow(messageBean);
		messageBean.setContactId(HttpManager.getInstance().getUsername());

		// send message
		SendMessageRequest sendMessageRequest = new SendMessageRequest();
		sendMessageRequest.setMessage(messageBean);
		logMessageSent(messageBean);
		HttpManager.getInstance().sendMessage(sendMessageRequest);
		((HomeScreenActivity) getActivity()).openMessage(messageBean);
		dismiss();
	}

	private void logMessageSent(MessageBean messageBean) {
		String type = messageBean.getType();
		// Integer.MIN_VALUE is passed to analytics when the message has no member list.
		int members = Integer.MIN_VALUE;

		if (messageBean.getMembers() != null) {
			members = messageBean.getMembers().size();
		}

		Analytics.getInstance().logMessageSent(type, members);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// SMS mode takes a phone number, so no directory search is started.
		if (chatType != 16) {
			String searchString = "";
			// The search term is the text after the last comma. "ann, bo" searches "bo". Text
			// ending in a comma such as "ann," searches "". The spinner is shown only for a
			// non-empty term and is hidden again by onParticipantsEmpty or onParticipantsCleared.
			if (s != null && !s.toString().trim().endsWith(",")) {
				String[] split = s.toString().trim().split(",");
				Logger2.logDebug(TAG, "Query String  onTextChanged::" + (split[split.length - 1]));

				if (split[split.length - 1].trim().length() >= 1) {
					progressBar.setVisibility(View.VISIBLE);
					searchString = split[split.length - 1].trim();
				}
			}
			searchSubject.onNext(searchString);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// This handles the recipients field. Send depends on the same conditions as the shared
		// watcher, here checked in a different order.
		if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(messageEditText.getText()) && canCreateChat
				&& (chatType != 32 || !TextUtils.isEmpty(spaceNameField.getText()))) {
			sendButton.setEnabled(true);
			// The dropdown closes while the whole text, or the term after the last comma, is
			// shorter than AppUtils.getMinSize().
			if (s.length() < AppUtils.getMinSize()) {
				recipientsView.dismissDropDown();
			} else if (s.toString().contains(",")) {
				String[] split = s.toString().trim().split(",");
				if (split.length > 0 && split[split.length - 1].trim().length() < AppUtils.getMinSize()) {
					recipientsView.dismissDropDown();
				}
			}
		} else if (chatType == 64 && !TextUtils.isEmpty(s)) {
			addParticipantsButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
			addParticipantsButton.setEnabled(false);
		}
	}

	private void searchContacts(String toString) {
		autoCompletePopup.search(toString, 5);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The three checkboxes act as one choice. Checking one unchecks the others and then
		// toggles the sliding layer through the title click.
		switch (buttonView.getId()) {
			case R.id.new_message: {
				if (isChecked) {
					// Clears the domain filled in by broadcast to all, so it is not kept as a
					// recipient in the other modes.
					if (recipientsView.getText().toString().equalsIgnoreCase(AppUtils.getDomain())) {
						recipientsView.setText("");
					}
					newBroadcastCheckBox.setChecked(false);
					broadcastAllCheckBox.setChecked(false);
					titleText.setText(R.string.notification_new_message);
					messageEditText.setHint(getString(R.string.chat_hint));
					broadcastIcon.setVisibility(View.GONE);
					titleText.performClick();
				}
				break;
			}
			case R.id.new_broadcast: {
				if (isChecked) {
					if (recipientsView.getText().toString().equalsIgnoreCase(AppUtils.getDomain())) {
						recipientsView.setText("");
					}
					newMessageCheckBox.setChecked(false);
					broadcastAllCheckBox.setChecked(false);
					titleText.setText(R.string.new_broadcast);
					messageEditText.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
					titleText.performClick();
				}
				break;
			}
			case R.id.broadcast_all: {
				if (isChecked) {
					recipientsView.setText(AppUtils.getDomain());
					newMessageCheckBox.setChecked(false);
					newBroadcastCheckBox.setChecked(false);
					titleText.setText(R.string.broadcast_all);
					messageEditText.setHint(getString(R.string.broadcast_hint));
					broadcastIcon.setVisibility(View.VISIBLE);
					titleText.performClick();
				}
				break;
			}
		}
	}

	private void hideKeyboard() {
		((InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(recipientsView.getApplicationWindowToken(), 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!getResources().getBoolean(R.bool.isTablet)) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				adjustLayoutForKeyboard();
			} else {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				if (!getResources().getBoolean(R.bool.isTablet)) {
					setToolbarVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		hideKeyboard();
		// Removes the listener added in createContentView so layout passes no longer reach a
		// destroyed view.
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// This is null when the dialog closed early in add-members mode before initViews ran.
		if (autoCompletePopup != null) {
			autoCompletePopup.release();
		}
		super.onDestroy();
	}

	public void initData() {
	}

	public void initLayout() {
	}

	private void toggleSlidingLayer2() {
		if (slidingLayer2.isOpened()) {
			gradientImage.setVisibility(View.GONE);
			slidingLayer2.close(true);
		} else {
			slidingLayer2.open(true);
			gradientImage.setVisibility(View.VISIBLE);
		}
	}

	public void toggleSlidingLayer() {
	}

	@Override
	public void onTokenAdded(Object token) {
		if (token != null && token instanceof DirectoryEntry) {
			DirectoryEntry directoryEntry = (DirectoryEntry) token;
			// If the only token is the current user, send is disabled and the method returns
			// before the count is updated.
			if (recipientsView.getObjects().size() == 1 && getActivity() != null) {
				DirectoryEntry user = ContactsManager.getInstance().getCurrentUser();
				if (user != null && user.getImpId() != null && directoryEntry != null && user.getImpId().equalsIgnoreCase(directoryEntry.getImpId())) {
					if (sendButton != null) {
						sendButton.setEnabled(false);
						return;
					}
				}
			}
			// A directory-only recipient is cached as a contact so later lookups by IMP id find
			// it.
			if (directoryEntry != null && ContactsManager.getInstance().findContactById(directoryEntry.getImpId()) == null && autoCompletePopup != null
					&& autoCompletePopup.getDirectoryContacts() != null) {
				for (DirectoryEntry participant : autoCompletePopup.getDirectoryContacts()) {
					if (participant != null && !TextUtils.isEmpty(participant.getImpId())
							&& participant.getImpId().equals(directoryEntry.getImpId())) {
						Contact2 contact = ContactsManager.getInstance().toDbContact(participant);
						ContactsManager.getInstance().cacheContact(contact, directoryEntry.getImpId());
					}
				}
			}
			updateRecipientCount();
		}
	}

	@Override
	public void onTokenRemoved(Object token) {
		// This reverses the disable from onTokenAdded when the removed last token is the current
		// user and chatting is allowed.
		if (recipientsView.getObjects().size() == 0 && !sendButton.isEnabled() && token instanceof DirectoryEntry) {
			DirectoryEntry directoryEntry = (DirectoryEntry) token;
			if (getActivity() != null && canCreateChat) {
				DirectoryEntry user = ContactsManager.getInstance().getCurrentUser();
				if (user != null && user.getImpId() != null && user.getImpId().equalsIgnoreCase(directoryEntry.getImpId())) {
					if (sendButton != null) {
						sendButton.setEnabled(true);
					}
				}
			}
		}
		updateRecipientCount();
	}

	private void updateRecipientCount() {
		// The counter appears only above the limit. 26 tokens with a limit of 25 show "26/25".
		if (recipientsView.getObjects().size() > getMaxRecipients()) {
			maxLimitText.setText(recipientsView.getObjects().size() + "/" + getMaxRecipients());
			maxLimitText.setVisibility(View.VISIBLE);
		} else {
			maxLimitText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLayerOpen() {
		gradientImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLayerClose() {
		gradientImage.setVisibility(View.GONE);
	}

	@Override
	public void onLayerOpened() {
	}

	@Override
	public void onLayerClosed() {
	}

	private int getMaxRecipients() {
		// The limit comes from the resources of the attached activity, so this must not run while
		// the fragment is detached.
		return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
	}

	@Override
	public void onParticipantAdded(DirectoryEntry entry) {
	}

	@Override
	public void onParticipantsEmpty() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onParticipantsCleared() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onParticipantsLoaded(ArrayList<DirectoryEntry> items) {

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int optionId = item.getItemId();
		switch (optionId) {
			case R.id.camera: {
				ImageCropHelper.openCamera(this);
				break;
			}
			case R.id.gallery: {
				ImageCropHelper.openGallery(this);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			hideKeyboard();
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes from a fragment's startActivityForResult can reach here with the fragment
		// index packed above the low 16 bits, and the modulo recovers the local code. For example
		// 2 * 65536 + 1234 = 132306 gives 132306 % 65536 = 1234.
		if (requestCode > 65536) {
			requestCode = requestCode % 65536;
		}
		switch (requestCode) {
			case 1234: {
				if (resultCode == Activity.RESULT_OK) {
					// Only the first recognition result is used. The others are ignored.
					ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
						messageEditText.setText(thingsYouSaid.get(0));
					}
				}
				break;
			}
		}
	}

	/**
	 * Keyboard adjustment is done only in landscape, where the window pans instead of resizing.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {

			int orientation = getResources().getConfiguration().orientation;
			Logger2.logDebug(TAG, "orientation  " + orientation);
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adjustLayoutForKeyboard();
			}
		}
	};

	private void adjustLayoutForKeyboard() {
		if (!getResources().getBoolean(R.bool.isTablet)) {
			if (toolbar != null) {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				// The gap between the root height and the visible frame is taken as the keyboard.
				// For example 1080 - 600 = 480, which is over 100, so the keyboard counts as
				// shown.
				int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
				/** Check if the keyboard is shown and if the recipients field
				 * is in focus then hide the Toolbar **/
				if (heightDiff > 100 && recipientsView.isFocused()) {
					setToolbarVisibility(View.GONE);
				} else {
					setToolbarVisibility(View.VISIBLE);
				}
			}
		}
	}

	public class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		}
	}

	private boolean hasInvalidRecipients() {
		boolean isInvalidRecipients = false;
		if (recipientsView.getObjects().size() > 1) {
			Iterator<DirectoryEntry> iterator = recipientsView.getObjects().iterator();
			while (iterator.hasNext()) {
				DirectoryEntry next = iterator.next();
				if (isOwnContact(next.getImpId()) || isOwnContact(next.getCiDetailEmail()) || isOwnContact(next.getCiDetailId()) || isOwnContact(next.getId())) {
					iterator.remove();
					isInvalidRecipients = true;
				}
			}
		}
		if (recipientsView.getObjects().size() == 0) {
			if (recipientsView.getText() != null) {
				String text = recipientsView.getText().toString();
				if (!TextUtils.isEmpty(text) && isOwnContact(text.replaceAll(",", "").trim())) {
					isInvalidRecipients = true;
				}
			}
		} else {
			// Own contacts were removed silently; the remaining recipients are valid
			isInvalidRecipients = false;
		}
		if (isInvalidRecipients) {
			Toast.makeText(getContext(), getString(R.string.chat_error), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Matches case-insensitively against the current user's four identifiers. Returns false for
	 * empty input or when there is no current user.
	 */
	private boolean isOwnContact(String identifier) {
		DirectoryEntry directoryEntry = ContactsManager.getInstance().getCurrentUser();
		return !TextUtils.isEmpty(identifier) && directoryEntry != null
				&& (identifier.equalsIgnoreCase(directoryEntry.getImpId()) || identifier.equalsIgnoreCase(directoryEntry.getCiDetailEmail())
						|| identifier.equalsIgnoreCase(directoryEntry.getCiDetailId()) || identifier.equalsIgnoreCase(directoryEntry.getId()));
	}
}
