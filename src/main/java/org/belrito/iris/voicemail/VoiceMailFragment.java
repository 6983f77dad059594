/*
 * Shows the user's voicemail list in a pull-to-refresh recycler view and runs each list action
 * through one set of loader callbacks keyed by numeric loader ids: 1010 fetches the list, 1011
 * deletes a message, 1012 and 1013 mark one message unread or read, 1014 downloads audio that is
 * not cached on disk, and 1015 marks all read. Row buttons reach onClick with their view holder
 * stored as the view tag, and each starts the matching loader. handleLoadResult then updates the
 * shared voiceMessages list, the adapter and the unread badge. Playback routing between speaker,
 * handset and Bluetooth goes through an AudioRouter and the AudioPlayer singleton, and a content
 * observer refreshes rows when contacts or voicemails change.
 */
package org.belrito.iris.voicemail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.audio.CallAudioListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listeners.DialogDismissListener;
import org.belrito.iris.listeners.VoiceMailLoader;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;

public class VoiceMailFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, CallAudioListener, DirectoryListener,
        DialogDismissListener, AudioRouter.RouteListener,
        ItemClickSupport.OnItemClickListener {

    public static final String TAG = "h";
    /**
     * List the adapter shows. The adapter is built over this same reference, but a successful 1010
     * load replaces it and an empty result sets it to null, so the new reference must be passed
     * back to the adapter (see refreshList).
     */
    private List<CallLog> voiceMessages = new ArrayList<>();
    private SuperRecyclerView voiceMailList;
    private VoicemailAdapter adapter;
    private View emptyView;
    private LinearLayout loadingView = null;
    private ChangeObserver observer;
    /**
     * Play/pause button waiting on a 1014 download; it is handed to the adapter only when that
     * load succeeds.
     */
    private View pendingView;
    private AudioRouter audioPlayer;
    /**
     * Last value received in onHiddenChanged; onStart reads it so near-ear handling is switched
     * back on only while the fragment is visible.
     */
    private boolean hidden;
    /**
     * On tablets the toolbar whose menu refreshOptionsMenu re-prepares; phones use the activity
     * options menu instead.
     */
    private Toolbar toolbar11;
    private AudioManager audioManager;
    /**
     * Registered in onCreate and unregistered in onDestroy. On a wired headset plug change it
     * makes the router re-evaluate proximity handling, provided setupPlayer has already created
     * the router.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.logDebug(TAG, "[VM] headSetReceiver broadcast");
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && audioPlayer != null) {
                audioPlayer.handleProximity();
            }
        }
    };
    /**
     * Set in setupPlayer and given to the adapter in displayVoiceMails; each call restarts loader
     * 1013 for that message, which marks it read once the load succeeds.
     */
    private VoiceMailLoader itemCallback;

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object result) {
        handleLoadResult(loader, (VoicemailLoader.LoadResult) result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones get the activity options menu; tablets get a toolbar built in setupViews, so the
        // options menu is turned off there.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        AppUtils.clearVoicemailCache(getActivity());
        // The Handler is created on the thread running onCreate, so onChange callbacks arrive
        // there. After onStop unregisters the observer, onStart registers it again.
        observer = new ChangeObserver(new Handler());
        ContactsManager.getInstance().registerObserver(observer);
        // Paired with the unregisterReceiver call in onDestroy; the receiver field exists before
        // onCreate runs because it is a field initializer.
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the inflater's context in the call-history theme so the voicemail layout picks up
        // those styles without changing the activity theme.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme));
        return themedInflater.inflate(R.layout.fragment_voicemail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: setupViews creates the adapter, loading view and audio manager that
        // setupPlayer uses, and setupPlayer starts the first fetch.
        setupViews(view);
        initData();
        setupPlayer();
        initListeners();
    }

    public void initListeners() {

    }

    public void initData() {

    }

    public void setupViews(View view) {
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());
            // A tablet toolbar is inflated without being attached to the parent and is handed to
            // the base class through setToolbar.
            toolbar11 = (Toolbar) inflater.inflate(R.layout.tool_bar, (ViewGroup) view, false);
            setToolbar(toolbar11);
        }
        // toolbar11 is then reassigned from getToolbar2 on every device type; this is the toolbar
        // whose menu refreshOptionsMenu prepares on tablets.
        toolbar11 = getToolbar2();
        setToolbarTexts(getString(R.string.voicemail), null, null, null, null);
        this.emptyView = view.findViewById(R.id.nothingView);
        AppUtils.tintImage((ImageView) view.findViewById(R.id.calls_big), R.color.SymbolicGray);
        ((TextView) view.findViewById(R.id.emptyText)).setTextColor(DynamicBranding.getColor(getContext(), R.color.SecondaryText));

        audioManager = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
        voiceMailList = (SuperRecyclerView) view.findViewById(R.id.voice_mail_list);
        loadingView = (LinearLayout) view.findViewById(R.id.vmloadingprogressbarwidget);
        // The adapter shares the voiceMessages reference. Stable ids let the recycler keep row
        // identity across the frequent notifyDataSetChanged calls.
        adapter = new VoicemailAdapter(getAppContext(), voiceMessages, getActivity(), this, this);
        adapter.setHasStableIds(true);
        LinearLayoutManager verticalManager = new LinearLayoutManager(getAppContext());
        voiceMailList.setLayoutManager(verticalManager);
        voiceMailList.setRefreshListener(this);
        voiceMailList.setAdapter(adapter);
        // Plain row taps go to onItemClick; the buttons inside a row are routed to onClick and
        // onLongClick by the adapter, which receives this fragment twice as listener.
        ItemClickSupport.from(voiceMailList.getRecyclerView()).setOnItemClickListener(this);
        // This dialog stays up until handleLoadResult hides it when the first loader result
        // arrives.
        AppUtils.showProgressDialog(getActivity(), "");
        if (AppUtils.isArcDevice()) {
            styleOverflowMenu();
        }
    }

    public void setupPlayer() {
        // The router gets the audio manager fetched in setupViews and reports route changes back
        // to this fragment as its RouteListener.
        audioPlayer = new AudioRouter(getAppContext(), audioManager, this);
        audioPlayer.addBluetoothListener(this);
        // The adapter reports playback state to the router, which ties proximity and route
        // handling to what is playing.
        adapter.setStateListener(audioPlayer);
        itemCallback = call -> reloadMessage(call);
        loadingView.setVisibility(View.GONE);
        // Starts loader 1010; its result fills the list through handleLoadResult.
        loadVoiceMails();
    }

    private void reloadMessage(CallLog call){
        // Uses id 1013, so reloading a message marks it read.
        getLoaderManager().restartLoader(1013, buildLoaderArgs(call), this);
    }

    @Override
    public int[] getVisibleMenuIds() {
        // Builds the ids of the toolbar items to show. Settings needs web call settings enabled
        // with a non-empty URL, call voicemail needs the resource flag off and a known voicemail
        // number, and mark-all needs at least one unread message. For example, with no config and
        // two unread messages, the result is only the call and mark-all ids, in that order.
        List<Integer> ids = new ArrayList<>();
        ConfigDetailsBean details = HttpManager.getInstance().getConfigDetails();
        if (details != null && details.isWebCallSettingsEnabled() && !TextUtils.isEmpty(details.getWebCallSettingsUrl())) {
            ids.add(R.id.voicemail_settings);
        }
        if (!getResources().getBoolean(R.bool.callvoicemaildisabled) && !TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber())) {
            ids.add(R.id.action_call_vm);
        }
        if (CallingModuleManager.getInstance().countInactiveLines(voiceMessages) > 0) {
            ids.add(R.id.action_mark_voicemail);
        }
        // Copies the boxed ids into a primitive array of the same size, so the array length always
        // equals the number of items shown.
        int[] intIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if(ids.get(i)!= null){
                intIds[i] = ids.get(i);
            }

        }
        return intIds;
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragmentReceiver, Toolbar.OnMenuItemClickListener taskListener) {
        fragmentReceiver.inflateToolbarMenu(toolbar, R.menu.main_menu, taskListener);
        // Runs the normal prepare step against the freshly inflated toolbar menu so its items
        // match current state.
        onPrepareOptionsMenu(toolbar.getMenu());
        fragmentReceiver.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu clicks go through the same handler as the phone options menu.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int nagivationIconRes, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(show, listener, nagivationIconRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.voicemail_settings:
                Logger2.logDebug(TAG, "Voicemail settings");
                ((HomeScreenActivity) getActivity()).launchCallSettings(getFragmentManager());
                return true;

            case R.id.action_call_vm:
                Logger2.logDebug(TAG, "make voice call");
                // Call type 1 is passed to placeVoicemailCall, the same value the context menu
                // uses for a voice call.
                placeVoicemailCall(1);
                return true;

            case R.id.action_mark_voicemail:
                Logger2.logDebug(TAG, "Mark all voicemails as read");
                // The server request runs only when there are messages. The adapter refresh and
                // the badge update below run at once either way and show the current flags; the
                // flags flip only after loader 1015 succeeds.
                if (voiceMessages != null && voiceMessages.size() > 0) {
                    getLoaderManager().restartLoader(1015, null, this);
                }
                adapter.notifyDataSetChanged();
                setUnreadCount(CallingModuleManager.getInstance().countInactiveLines(voiceMessages));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void loadVoiceMails() {
        // restartLoader discards any running list fetch, so repeated calls always end in one fresh
        // load.
        getLoaderManager().restartLoader(1010, null, this);
    }

    /**
     * Carries the message id and media type; onCreateLoader reads these same keys back to
     * configure the loader.
     */
    private Bundle buildLoaderArgs(CallLog call) {
        Bundle bundle = new Bundle();
        bundle.putString("voicemessageId", call.getId());
        bundle.putInt("voicemessageType", call.getType());
        return bundle;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.voicemail_speaker_layout:
                // Fetched again here in case a click arrives before setupViews has set the field.
                if (audioManager == null) {
                    audioManager = (AudioManager) getAppContext().getSystemService(Context.AUDIO_SERVICE);
                }
                if (adapter != null) {
                    adapter.applySpeakerUi(false);
                }
                // Passing the current speaker state makes updateSpeakerRoute switch away from it:
                // speaker on while AudioPlayer plays routes to Bluetooth or handset, speaker off
                // routes to speaker.
                boolean speakerOn = audioManager.isSpeakerphoneOn();
                updateSpeakerRoute(getAppContext(), speakerOn);
                break;
            case R.id.voicemail_play_pause_button:
                // A selected button is handed straight to the adapter. Otherwise storage
                // permission is requested first, with playMessage as the callback that continues
                // the play request.
                if (view.isSelected()) {
                    if (adapter != null) {
                        adapter.setPlaybackView(view);
                    }
                } else {
                    PermissionManager.requestStoragePermission(getActivity(), () -> playMessage(view), null);
                }
                break;
            case R.id.swipeProfile:

                // Expands the swipe layout the adapter reports before the profile is opened.
                adapter.getExpandedSwipeLayout().setExpanded(true);

                VoicemailAdapter.VoicemailViewHolder holder = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                CallLog call = holder.getVoicemail();

                // Opening the profile tries three sources in turn: a cached contact found through
                // the number, then a contact the adapter can match, then a bare name bundle. The
                // bundle uses the caller name, or the unavailable text when none resolves.
                if (!openContactInfo(call.getNumber())) {
                    Contact2 contact = (adapter != null ? adapter.lookupContact(call) : null);

                    if (contact != null) {
                        Bundle data = new Bundle();
                        data.putSerializable("contactData", contact);
                        ((HomeScreenActivity) getBaseActivity()).routeContactBundle(data);
                    } else {
                        String name = adapter != null ? adapter.resolveCallerName(call, null) : null;
                        if (TextUtils.isEmpty(name)) {
                            name = getString(R.string.unavailable);
                        }
                        Bundle data = new Bundle();
                        data.putString("contactId", name);
                        ((HomeScreenActivity) getActivity()).routeContactBundle(data);
                    }
                }
                break;
            case R.id.swipeDelete:
            case R.id.voicemail_delete_layout:
                VoicemailAdapter.VoicemailViewHolder holder2 = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                call = holder2.getVoicemail();
                // Without an id the delete loader would have nothing to send, so only a log line
                // is written.
                if (call != null && !TextUtils.isEmpty(call.getId())) {
                    deleteMessage(call);
                } else {
                    Logger2.logDebug(TAG, "Delete VM, VM or ID is null " + call);
                }
                break;
            case R.id.voicemail_mark_new_layout:
                VoicemailAdapter.VoicemailViewHolder holder3 = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                call = holder3.getVoicemail();
                if (call != null && !TextUtils.isEmpty(call.getId())) {
                    Logger2.logDebug(TAG, "Marking as read " + call.getId());
                    // The loader toggles the flag. A read message starts 1012, which clears it in
                    // handleLoadResult, and an unread message starts 1013, which sets it.
                    int loaderId = (call.isRead() ?  1012 : 1013);
                    getLoaderManager().restartLoader(loaderId , buildLoaderArgs(call), this);
                } else {
                    Logger2.logDebug(TAG, "Mark as read VM, VM or ID is null " + call);
                }
                break;
            case R.id.voicemail_callback_layout:
                VoicemailAdapter.VoicemailViewHolder holder4 = (VoicemailAdapter.VoicemailViewHolder) view.getTag();
                call = holder4.getVoicemail();
                String number = call.getNumber();
                // Fast path: a number longer than four characters that is a phone number and has a
                // cached contact with an id is dialled directly. Otherwise the checks fall through
                // to the adapter's contact lookup.
                if (!TextUtils.isEmpty(number) && number.length() > 4 && AppUtils.isPhoneNumber(number)) {
                    ContactNameCache cache = ContactNameCache.getInstance();
                    ContactNameCache.CachedContact contactId = cache.getContact(number);
                    if (contactId != null && contactId.getContactId() != null) {
                        DialManager.getInstance().dialNumber(getActivity(), number, 1);
                        break;
                    }
                }
                Contact2 contact = adapter.lookupContact(call);
                if (contact != null) {
                    DialManager.getInstance().dialStoredContactNumber(getActivity(), contact, 1);
                } else if (adapter.isDialableNumber(call)) {

                    DialManager.getInstance().dialNumber(getActivity(), call.getNumber(), 1);
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    private void playMessage(View view) {
        // -1 means no row is selected; nothing is played in that case.
        int playPos = adapter.getSelectedPosition();
        if (playPos != -1) {
            playVoiceMessage(voiceMessages.get(playPos), view);
        }
    }

    private boolean openContactInfo(String number) {
        // Same number checks as the callback path. Returns true only when a cached contact with an
        // id was found and its profile was opened; false tells the caller to try the other
        // lookups.
        if (!TextUtils.isEmpty(number) && number.length() > 4 && AppUtils.isPhoneNumber(number)) {
            ContactNameCache cache = ContactNameCache.getInstance();
            ContactNameCache.CachedContact contactId = cache.getContact(number);
            if (contactId != null && contactId.getContactId() != null) {
                PhoneNumbers contact = new PhoneNumbers();
                contact.setNumber(number);
                // The profile bundle expects the contact id as a string.
                contact.setId("" + contactId.getContactId());
                contact.setDisplayName(contactId.getName());
                contact.setPhotoUri(contactId.getPhotoUri());

                Bundle bundle = new Bundle();
                bundle.putSerializable("contactInfo", contact);
                ((HomeScreenActivity) getActivity()).openContactProfileAsync(bundle);
                return true;
            }
        }
        return false;
    }

    private void displayVoiceMails(List<CallLog> voiceMessages) {
        Logger2.logDebug(TAG, "Displaying VM ");
        voiceMailList.setVisibility(View.VISIBLE);
        // The empty view toggles against the list size. The list itself stays visible, so
        // pull-to-refresh still works when it has no rows.
        if (voiceMessages.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // The adapter is normally created in setupViews; this branch builds one on the spot if it
        // is missing and wires the same listeners.
        if (adapter == null) {
            adapter = new VoicemailAdapter(getAppContext(), voiceMessages, getActivity(), this, this);
            adapter.setListener(itemCallback);
            voiceMailList.setAdapter(adapter);
            adapter.setAudioManager(audioManager);
            adapter.setStateListener(audioPlayer);
        } else {
            this.adapter.setListener(itemCallback);
            voiceMailList.setAdapter(adapter);
            // Reattaches the adapter and pushes the current list into it, because voiceMessages
            // may now be a different object from the one the adapter was built with.
            refreshList();
        }
    }

    private void refreshList() {
        Logger2.logVerbose(TAG, "refreshVoiceMailList");
        if (adapter != null) {
            // Hands over the current reference, which can be null after an empty 1010 result.
            adapter.setVoicemails(voiceMessages);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        Logger2.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger2.logDebug(TAG, "onPause()");
        super.onPause();
    }


    private void cancelLoader(int loaderId) {
        androidx.loader.content.Loader loader = getLoaderManager().getLoader(loaderId);
        // cancelLoad returns false when the load cannot be cancelled, such as when it has not
        // started or has already finished; the loader is then destroyed so no stale result is
        // delivered later.
        if (loader != null && !loader.cancelLoad()) {
            getLoaderManager().destroyLoader(loaderId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Balances the unregister in onStop, so contact and voicemail change notifications arrive
        // only while the fragment is started.
        ContactsManager.getInstance().registerObserver(observer);
        if (hidden == false && audioPlayer != null)
            audioPlayer.setNearEar(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every per-message loader and the mark-all loader is stopped with the fragment; the list
        // fetch 1010 is not cancelled here.
        cancelLoader(1011);
        cancelLoader(1012);
        cancelLoader(1013);
        cancelLoader(1014);
        cancelLoader(1015);
        ContactsManager.getInstance().unregisterObserver(observer);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Stored before the router is updated so a later onStart sees the same visibility.
        this.hidden = hidden;
        if (audioPlayer != null) {
            audioPlayer.setNearEar(!hidden);
        }
        super.onHiddenChanged(hidden);
    }

    private void refreshOptionsMenu() {
        // Tablets re-prepare the toolbar menu directly; phones ask the activity to rebuild its
        // options menu.
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            onPrepareOptionsMenu(toolbar11.getMenu());
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    private void refreshAll() {
        if (voiceMessages != null) {
            // Refreshes rows and the empty view before the menu, since the menu's mark-all item
            // depends on the unread count in the list.
            displayVoiceMails(voiceMessages);
        }
        refreshOptionsMenu();
    }

    private void deleteMessage(CallLog call) {
        // The dialog is hidden again when the 1011 result reaches handleLoadResult.
        AppUtils.showProgressDialog(getActivity(), "");
        getLoaderManager().restartLoader(1011, buildLoaderArgs(call), this);
    }

    private void postError(String errorText, final int errId) {
        // Raised on the activity's thread. errId becomes the code of the HistoryEntry, which is
        // also the id that resetLoaderFlags later clears.
        postToActivity(() -> showSystemError(errId, errorText));
    }

    private static void showSystemError(int errorCode, String title) {
        Logger2.logDebug(TAG, "Show system error for voice mail request error " + errorCode);
        // Timestamped with the current time so the notification records when the request failed.
        HistoryEntry errorEvent = new HistoryEntry(errorCode, title, System.currentTimeMillis());
        SystemNotificationManager.getInstance().raiseNotification(errorEvent);
    }

    private void playVoiceMessage(CallLog call, View playPauseButton) {
        if (voiceMessages != null) {
            String id = call.getId();
            Logger2.logDebug(TAG, "getVoiceMessageDetailRequest id = " + id);
            if (!TextUtils.isEmpty(id)) {
                // check local filesystem first
                String messagePath = AppUtils.getVoicemailFilePath(getActivity(), id, call.getType());
                // A cached file plays immediately through the adapter. Otherwise the button is
                // remembered and loader 1014 downloads the audio, and the result handler resumes
                // playback with that button.
                if (new File(messagePath).exists()) {
                    if (adapter != null) {
                        adapter.setPlaybackView(playPauseButton);
                    }
                } else {
                    Logger2.logDebug(TAG, "VM not found in cache, requesting...");
                    pendingView = playPauseButton;
                    getLoaderManager().restartLoader(1014, buildLoaderArgs(call), this);
                }
            } else {
                Logger2.logDebug(TAG, "getVoiceMessageDetailRequest id is NULL");
            }
        }
    }


    @Override
    public void onRefresh() {
        Logger2.logVerbose(TAG, "onRefresh");
        getLoaderManager().restartLoader(1010, null, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        Logger2.logDebug(TAG, "onItemClicked, stopping audio play");
        // Any row tap first stops all playback and forces the speaker off, so a new selection
        // never inherits the previous message's audio state.
        AudioPlayer.getInstance().stop();
        adapter.resetPlayback();
        adapter.stopPlayback();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
        // Removes the notifications raised with ids 1013 and 1014, so stale download or list
        // errors disappear once the user interacts.
        resetLoaderFlags();
        Logger2.logDebug(TAG, "onItemClicked, setSelectedItemPosition " + position);
        adapter.toggleSelection(position);
        ((LinearLayoutManager) parent.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        adapter.notifyDataSetChanged();
        // Keep-screen-on is cleared because playback has been stopped.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (audioPlayer != null) {
            audioPlayer.handleProximity();
        }
    }


    @NonNull
    @Override
    public androidx.loader.content.Loader<VoicemailLoader.LoadResult> onCreateLoader(int id, Bundle args) {
        // Each id uses the same loader class; only the per-message ids pass arguments. Loaders
        // 1010 and 1015 get null args, so the loader has no message id or type set for them.
        VoicemailLoader loader = new VoicemailLoader(getActivity());
        if (args != null) {
            String vmId = args.getString("voicemessageId");
            int type = args.getInt("voicemessageType");
            loader.setVoicemailId(vmId);
            loader.setMediaFormat(type);
            // Only the download shows a progress dialog here; delete shows its own in
            // deleteMessage.
            if (id == 1014) {
                AppUtils.showProgressDialog(getActivity(), "");
            }
        }
        return loader;
    }

    public void handleLoadResult(@NonNull androidx.loader.content.Loader<VoicemailLoader.LoadResult> loader, VoicemailLoader.LoadResult result) {
        Activity activity = getActivity();

        // Results that arrive while the fragment is being removed or its activity is gone or
        // finishing are dropped, because the handlers below touch views and the activity.
        if (isRemoving() || activity == null ||
                activity.isFinishing() || loader == null) {
            return;
        }

        // Every result that passes the guard hides the progress dialog, whichever loader produced
        // it.
        AppUtils.hideProgressDialog();
        int id = loader.getId();
        if (id == 1010) {
            loadingView.setVisibility(View.GONE);
            resetLoaderFlags();
            if (result.isSuccess()) {
                // Replaces the list reference; the adapter receives the new list through
                // refreshAll or refreshList.
                voiceMessages = result.getVoicemails();
                SwipeRefreshLayout mSwipeRefreshLayout = voiceMailList.getSwipeToRefresh();

                // A result arriving while the swipe spinner is still showing means the user pulled
                // to refresh, so cached audio files are cleared as well.
                if (mSwipeRefreshLayout.isRefreshing()) {
                    AppUtils.clearVoicemailCache(getActivity());
                }

                if (voiceMessages != null && voiceMessages.size() > 0) {
                    setUnreadCount(CallingModuleManager.getInstance().countInactiveLines(voiceMessages));
                    refreshAll();
                } else {
                    // An empty result is stored as null rather than an empty list.
                    voiceMessages = null;
                    refreshList();
                }
            } else {
                // One specific error code selects the voicemail service off text; any other
                // failure uses the generic download error. Both raise notification id 1014.
                postError(result.getErrorCode() == 110803 ? getString(R.string.voicemail_service_off) : getString(R.string.unable_to_download_voicemails), 1014);
            }
            // Runs after both success and failure, so a failed fetch with no earlier messages also
            // shows the empty view and a zero badge.
            if (voiceMessages == null || voiceMessages.size() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
                setUnreadCount(0);
            }
        } else if (id == 1011) {
            // The message id is read back from the loader, not from the result, so the removed row
            // is the one whose id was passed in buildLoaderArgs.
            if (result.isSuccess() && loader instanceof VoicemailLoader) {
                String vmId = ((VoicemailLoader) loader).getVoicemailId();
                // Stops the player first so the audio of the message being removed does not keep
                // playing.
                AudioPlayer.getInstance().stop();
                removeVoiceMessage(vmId);
            } else {
                postError(getString(R.string.unable_to_delete_voicemail), 1015);
            }
        } else if (id == 1012 || id == 1013) {

            if (result.isSuccess() && loader instanceof VoicemailLoader) {

                String vmId = ((VoicemailLoader) loader).getVoicemailId();

                // Marking a message unread (1012) also pauses its playback; marking read (1013)
                // leaves playback running.
                if (id == 1012) {
                    adapter.pausePlayback();
                }

                // The id check doubles as the flag: 1013 sets read to true and 1012 sets it to
                // false.
                setMessageRead(vmId, id == 1013);
                adapter.notifyDataSetChanged();
                setUnreadCount(CallingModuleManager.getInstance().countInactiveLines(voiceMessages));
            } else {
                String message = id == 1012 ? getString(R.string.unable_to_voicemail_new) : getString(R.string.unable_to_voicemail_read);
                postError(message, 1016);
            }
        } else if (id == 1014) {
            if (result.isSuccess()) {
                if (adapter != null) {
                    // Resumes the play request saved by playVoiceMessage now that the audio is
                    // downloaded.
                    adapter.setPlaybackView(pendingView);
                }
            } else {
                postError(getString(R.string.unable_to_download_voicemail), 1014);
            }
        } else if (id == 1015) {
            if (result.isSuccess()) {
                // Local flags change only after the server request succeeds; a failure leaves them
                // as they were and raises notification 1016.
                markAllRead();
                adapter.notifyDataSetChanged();
                setUnreadCount(CallingModuleManager.getInstance().countInactiveLines(voiceMessages));
            } else {
                postError(getString(R.string.unable_to_voicemail_read), 1016);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull androidx.loader.content.Loader loader) {
        // Only a reset of the list loader clears the rows; resets of the per-message loaders leave
        // the list unchanged.
        if (loader.getId() == 1010) {
            try {
                if (adapter != null) {
                    adapter.clearVoicemails();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception exception) {
                Logger2.logException(TAG, exception.getMessage(), exception);
            }
        }
    }


    @Override
    public boolean onLongClick(View v) {
        VoicemailAdapter.VoicemailViewHolder holder = (VoicemailAdapter.VoicemailViewHolder) v.getTag();
        CallLog call = holder.getVoicemail();
        String number = call.getNumber();
        // Long press dials with type 4097, which is 0x1000|1, the value placeVoicemailCall builds
        // for a voice call when extra call options are available. The cached-contact fast path
        // still dials with plain type 1.
        if (!TextUtils.isEmpty(number) && number.length() > 4 && AppUtils.isPhoneNumber(number)) {
            ContactNameCache cache = ContactNameCache.getInstance();
            ContactNameCache.CachedContact contactId = cache.getContact(number);
            if (contactId != null && contactId.getContactId() != null) {

                DialManager.getInstance().dialNumber(getActivity(), number, 1);
                return true;
            }
        }
        Contact2 contact = adapter.lookupContact(call);
        if (contact != null) {
            DialManager.getInstance().dialStoredContactNumber(getActivity(), contact, 4097);
        } else if (!TextUtils.isEmpty(call.getNumber()) && (call.getNumber().startsWith("+") || call.getNumber().matches("[0-9]+") && call.getNumber().length() > 2)) {
            DialManager.getInstance().dialNumber(getActivity(), call.getNumber(), 4097);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.dialing_service_menu, menu);

        // Each item carries an Intent holding the id of the view that opened the menu, and this
        // fragment receives the click.
        for (int i = 0, n = menu.size(); i < n; i++) {
            Intent intent = new Intent();
            intent.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(intent);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.video_call:
                Logger2.logDebug(TAG, "Establishing video call for VM");
                // Type 2 requests a video call and 1 a voice call; placeVoicemailCall may add the
                // 0x1000 flag to either.
                placeVoicemailCall(2);
                break;

            case R.id.voice_call:
                Logger2.logDebug(TAG, "Establishing voice call for VM");
                placeVoicemailCall(1);
                break;

            default:
                break;
        }
        // After placing the call the item is still passed up to the options handler.
        return super.onOptionsItemSelected(item);
    }

    private void stopPlayer2() {
        Logger2.logDebug(TAG, "[VM] stopPlayer()");
        if (audioManager != null) {
            // The speaker is turned off only if audio is currently routed to it, so other routes
            // are left alone.
            if (AudioUtils.isSpeakerRouted()) {
                audioManager.setSpeakerphoneOn(false);
            }
        }
        AudioPlayer player = AudioPlayer.getInstance();
        // Pauses the selected row's playback when there is one; otherwise the player is paused
        // with no holder.
        if (adapter != null && adapter.getSelectedHolder() != null) {
            player.pause(adapter.getSelectedHolder());
        } else {
            player.pause(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Hides the shared unread badge, which lives outside this fragment's view, when the
        // fragment view goes away.
        getUnreadCountView().setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.logDebug(TAG, "[VM] onDestroy()");
        // Teardown releases what setup acquired: playback stops, the Bluetooth listener added in
        // setupPlayer is removed, the headset receiver from onCreate is unregistered, and
        // keep-screen-on is cleared.
        stopPlayer2();
        if (audioPlayer != null) {
            audioPlayer.removeBluetoothListener(this);
            audioPlayer.resetBluetooth();
            audioPlayer.setNearEar(false);

        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().unregisterReceiver(headsetReceiver);
        ((HomeScreenActivity) getActivity()).setAccessibilityImportant();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reacts to change URIs: a contacts-update path refreshes the rows whose user id or number
     * equals the contactId query parameter, and a URI equal to the voicemail-update string
     * refetches the whole list. Exceptions are logged and swallowed so a bad notification cannot
     * crash the fragment.
     */
    class ChangeObserver extends ContentObserver {
        ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // A change delivered after detach is ignored, because getString and the adapter
                // need an attached fragment.
                if (getActivity() == null) {
                    return;
                }
                List<String> path = null;
                if (uri != null) {
                    path = uri.getPathSegments();
                }
                // Only the first path segment is compared, case-insensitively, with the
                // contacts-update resource string.
                if (path != null && path.size() > 0 && path.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    String contactId = uri.getQueryParameter("contactId");
                    if (!TextUtils.isEmpty(contactId)) {
                        int i = 0;
                        // i tracks the adapter position of each message, so every matching row is
                        // redrawn, not only the first.
                        for (CallLog call : voiceMessages) {
                            if (contactId.equalsIgnoreCase(call.getUserId()) || contactId.equalsIgnoreCase(call.getNumber())) {
                                adapter.notifyItemChanged(i);
                            }
                            i++;
                        }
                    }

                } else if (uri != null && uri.toString().equalsIgnoreCase(getString(R.string.voicemailupdate))) {
                    onRefresh();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }

    private void setUnreadCount(int count) {
        Logger2.logVerbose(TAG, "[VM] Setting unread count "+count);
        // The badge shows the exact count up to 99 and "99+" at a smaller text size above it: 7
        // shows "7", 150 shows "99+", and zero or a negative count hides the badge.
        if (count > 0) {
            getUnreadCountView().setVisibility(View.VISIBLE);
            if (count > 99) {
                getUnreadCountView().setTextSize(10);
                getUnreadCountView().setText("99+");
            } else {
                getUnreadCountView().setText(String.valueOf(count));
            }
        } else {
            getUnreadCountView().setVisibility(View.GONE);
        }
        // The count is also published to CallingModuleManager, including zero.
        CallingModuleManager.getInstance().setVoiceMailCount(count);
    }

    private void updateSpeakerRoute(Context context, boolean speakerOn) {
        if (context != null) {
            // The local audioPlayer is the AudioPlayer singleton; this.audioPlayer is the
            // fragment's AudioRouter used for Bluetooth checks and routing.
            AudioManager m = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // Three cases: while the player is playing, the route follows the speakerOn argument;
            // if only the adapter reports playback, audio goes to Bluetooth when connected or else
            // to the handset; with nothing playing it goes to the speaker.
            if (audioPlayer.isPlaying()) {
                if (m != null) {
                    if (speakerOn) {
                        if (this.audioPlayer.isBluetoothConnected()) {
                            AudioUtils.routeToBluetooth(m, this.audioPlayer);
                        } else {
                            AudioUtils.routeToHandset(m, this.audioPlayer);
                        }
                    } else {
                        AudioUtils.routeToSpeaker(m, this.audioPlayer);
                    }
                }
            } else if (adapter.isPlaying()) {
                if (this.audioPlayer.isBluetoothConnected()) {
                    AudioUtils.routeToBluetooth(m, this.audioPlayer);
                } else {
                    AudioUtils.routeToHandset(m, this.audioPlayer);
                }
            } else {
                AudioUtils.routeToSpeaker(m, this.audioPlayer);
            }
            // Redraws every row so the speaker controls show the new route.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSpeakerphoneChanged(boolean enabled) {
        Logger2.logDebug(TAG, "[VM] updateSpeaker ");
        if (adapter != null) {
            adapter.setSpeakerOn(enabled);
            // The speaker UI is refreshed unless the speaker was turned off while Bluetooth is
            // connected.
            if (enabled || !audioPlayer.isBluetoothConnected()) {
                adapter.applySpeakerUi(true);
            }
        }
        if (audioPlayer != null) {
            audioPlayer.handleProximity();
        }
    }

    private void setMessageRead(String messageId, boolean value) {
        if (messageId != null && voiceMessages != null && voiceMessages.size() > 0) {
            for (CallLog call : voiceMessages) {
                // Updates every message with a matching id, comparing case-insensitively.
                if (call.getId().equalsIgnoreCase(messageId)) {
                    call.setRead(value);
                }
            }
        }

    }

    private void removeVoiceMessage(String messageId) {
        Logger2.logDebug(TAG, "[VM] removeVoiceMessageFromList " + messageId);

        // The local audio file is deleted before the list is searched, so it is removed even if
        // the id is no longer in the list.
        AppUtils.deleteVoicemail(AppUtils.getAppContext(), messageId);
        if (messageId != null && voiceMessages != null && voiceMessages.size() > 0) {
            for (int i = 0; i < voiceMessages.size(); i++) {
                if (voiceMessages.get(i).getId().equalsIgnoreCase(messageId)) {
                    // Only the first matching message is removed; the method then returns, since
                    // the loop index would be off after the removal.
                    voiceMessages.remove(i);
                    adapter.notifyDataSetChanged();
                    // The badge is recounted from the shortened list, then displayVoiceMails
                    // updates the empty view when the last message is gone.
                    setUnreadCount(CallingModuleManager.getInstance().countInactiveLines(voiceMessages));
                    displayVoiceMails(voiceMessages);
                    return;
                }
            }
        }
    }

    @Override
    public void onResult(ArrayList<DirectoryEntry> results, String transferId) {
        HomeScreenActivity homeScreenActivity = ((HomeScreenActivity) getActivity());
        if (homeScreenActivity == null) {
            Logger2.logDebug(TAG, "[VM] HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            AppUtils.hideProgressDialog();
            return;
        }

        // Results are acted on only while the home activity reports itself not active. The first
        // entry is dialled, or a toast is shown when results is null.
        if (!homeScreenActivity.isActive()) {
            if (results != null) {
                // An empty list neither dials nor shows a toast; only the dialog is hidden.
                if (results.size() > 0) {
                    final DirectoryEntry bean = results.get(0);
                    if (bean != null) {
                        postToActivity(() -> openCall(bean));
                    }
                }

            } else {
                postToActivity(() -> showNumberNotAvailable());

            }
            AppUtils.hideProgressDialog();
        }


    }

    @Override
    public void onResultPage(ArrayList<DirectoryEntry> results, String transferId, DirectoryType type, int status) {

    }

    @Override
    public void onDialogDismiss() {

    }

    @Override
    public void onError2(XsiException exception) {
        Logger2.logException(TAG, exception.getMessage(), exception);
        postToActivity(() -> showNumberUnavailableToast());
    }

    private void openCall(DirectoryEntry bean) {

        // Dials the directory entry with call type 1.
        DialManager.getInstance().dialContact(getActivity(), bean, 1);
    }

    private void showNumberNotAvailable() {
        Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
    }

    private void showNumberUnavailableToast() {
        Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
    }

    private void resetLoaderFlags() {
        // Clears the notifications raised with ids 1013 and 1014.
        SystemNotificationManager.getInstance().clearNotification(1013, true);
        SystemNotificationManager.getInstance().clearNotification(1014, true);
    }

    private void markAllRead() {
        if (voiceMessages != null && voiceMessages.size() > 0) {
            for (CallLog call : voiceMessages) {
                // Flags change only in memory; the server side was already updated by loader 1015
                // before this runs.
                call.setRead(true);
            }
        }
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        Logger2.logDebug(TAG, "[VM] onBluetoothCallButtonPressed");
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        Logger2.logDebug(TAG, "[VM] onBluetoothCallButtonLongPressed");
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Logger2.logDebug(TAG, "[VM] onBluetoothHeadsetConnected");
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Logger2.logDebug(TAG, "[VM] onBluetoothHeadsetDisconnected");
    }

    @Override
    public void onAudioStateChanged(int state) {
        Logger2.logDebug(TAG, "[VM] onAudioStateChanged");
        if (adapter != null) {
            // Any audio state change redraws the speaker controls and re-evaluates proximity, but
            // only once the adapter exists.
            adapter.applySpeakerUi(true);
            if (audioPlayer != null) {
                audioPlayer.handleProximity();
            }
        }
    }

    public void pauseAudio() {
        if (audioPlayer != null) {
            // Despite the name, this only starts proximity handling on the router.
            audioPlayer.startProximity();
        }
    }

    private void placeVoicemailCall(int callType) {
        String vmNumber = CallingModuleManager.getInstance().getVoiceMailNumber();
        // When extra call options are available the 0x1000 flag is ORed with the type, so callType
        // 2 dials with 0x1002 (4098); otherwise the call always goes out as plain type 1, whatever
        // callType was.
        if (AppUtils.isCallOptionAvailable()) {
            DialManager.getInstance().dialNumber(getContext(), vmNumber, 0x1000|callType);
        } else {
            DialManager.getInstance().dialNumber(getContext(), vmNumber, 1);
        }
    }
}
