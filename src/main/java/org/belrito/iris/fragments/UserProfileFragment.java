/*
 * Shows a profile dialog for the contact id given in the fragment arguments. setupSlidingLayer
 * shows any locally stored contact at once, then a background task fetches the directory record
 * and presence and fills the shared userRecord and contact fields. toggleSlidingLayer turns those
 * two fields into BuddyEntry rows in the shared items list, updates the room buttons through
 * onParticipantsCleared, and refreshes ProfileAdapter2; presence callbacks, a local broadcast, a
 * ContentObserver and dialog dismissals lead either to that rebuild or to a lighter button and
 * adapter refresh. Row clicks and buttons open availability and status dialogs, dial numbers, open
 * the address in a maps app, or join and leave a chat room, while the avatar can be captured or
 * picked, cropped, scaled and saved as a PNG. Listeners are paired with lifecycle callbacks: the
 * receiver spans onCreate to onDestroy, the observer onStart to onStop, and the presence listener
 * onResume to onPause.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.common.chat2.AvatarListener;
import com.belrito.android.log.Logger2;
import com.belrito.android.log.PhoneFormatter;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.location.LocationSettingsStates;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter2;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.call.FeatureFlags;
import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.PresenceManager2;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.crop.CropResultReader;
import org.belrito.iris.crop.ImageCropHelper;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.BuddyEntry;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactAddress2;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.image.AsyncOperation;
import org.belrito.iris.image.ImageCacheManager;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.listeners.StringListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.AvatarSize;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.LicenseFeatures;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Takes every listener role itself, so the dialogs it opens, the recycler's click support, context
 * menus and the toolbar button all call back into this one instance.
 */
public class UserProfileFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, LineListener, StringListener, StateListener, ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener {

    public static final String TAG = "be";
    /**
     * Directory record of the shown user; it stays null until the background load or
     * buildProfileItems sets it, and buildProfileItems renders nothing while it is null.
     */
    private DirectoryEntry userRecord;
    private SuperRecyclerView profileList;
    /**
     * Written from the load task's background thread as well as from buildProfileItems, which
     * builds a placeholder when it is null.
     */
    private Contact2 contact;
    /**
     * Shared by reference with ProfileAdapter2; buildProfileItems clears and refills this same
     * list, so a notify is enough for the adapter to see new rows.
     */
    private ArrayList<BuddyEntry> items;
    private ProfileAdapter2 adapter;
    private RelativeLayout roomsLayout;
    private TextView callRoomButton, joinRoomButton;
    private boolean paused;
    /**
     * Holds the MessageHistoryManager instance on which ProfileObserver is registered; it is null
     * until initViews runs, and onStart skips registration in that case.
     */
    private MessageHistoryManager presenceManager;
    /**
     * IMP id read from the fragment arguments; when it is empty, setupSlidingLayer starts no load
     * task and the list stays empty.
     */
    private String contactId;
    private ProfileObserver profileObserver;
    /**
     * Each call to setupSlidingLayer replaces this with a new task.
     */
    private AsyncOperation<String, Void, Contact2> loadTask;
    /**
     * Set only by showMoodDialog, so saveAvatar can refresh that open dialog after a new avatar is
     * stored.
     */
    private EditLocationFragment moodDialog;
    /**
     * Created while the fragment is constructed, so it posts to that thread's looper;
     * ProfileObserver delivers onChange through it.
     */
    private Handler handler = new Handler();
    /**
     * Added in onResume and removed in onPause when presence is available, so presence changes
     * rebuild the list only while the fragment is resumed.
     */
    private PresenceManager.PresenceNotification presenceListener = these -> onPresenceChanged(these);

    /**
     * Registered in onCreate and unregistered in onDestroy. Only messages whose bundle type is
     * SelfPresence react, and they redraw the existing rows without rebuilding them.
     */
    private BroadcastReceiver selfPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getBundleExtra("message");
            String type = bundle.getString("type");
            if ("SelfPresence".equals(type)) {
                Logger2.logVerbose(TAG, "Updating the presence once app receives the GCM presence update message");
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Presence callbacks may arrive off the main thread; they are dropped once the fragment is
     * detached or its activity is finishing, and the rebuild itself is posted to the UI thread.
     */
    private void onPresenceChanged(Presence presence) {
        if (!isDetached() && getActivity() != null && !getActivity().isFinishing()) {
            runOnUiThreadSafely(() -> refreshPresence());
        }
    }

    private void refreshPresence() {
        toggleSlidingLayer();
    }


    /**
     * Registers the receiver here rather than in onStart so it lives as long as the fragment,
     * matched by the unregister in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.getInstance().trackScreen("My Profile");

        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(selfPresenceReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
    }


    /**
     * Registers ProfileObserver under the class's simple name; onStop removes it by that same key.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (presenceManager != null) {
            presenceManager.addObserver(UserProfileFragment.class.getSimpleName(), profileObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenceManager != null) {
            presenceManager.removeObserver(UserProfileFragment.class.getSimpleName());
        }
    }

    /**
     * Built once by updateWindowLayout and reused for every presence fetch.
     */
    private Callback<PresenceInfoResponse> presenceCallback;

    /**
     * Lazily creates and returns the shared presence-fetch callback. On a response with at least
     * one user, it stores the first PresenceBean in PresenceManager2 and rebuilds the list on the
     * UI thread. When the user list is empty or missing and the status code matches the checked
     * value, it asks PresenceManager2 to ensure presence. Failures are ignored.
     */
    public Callback<PresenceInfoResponse> updateWindowLayout() {
        if (presenceCallback == null) {
            presenceCallback = new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                    PresenceInfoResponse presenceInfoResp = response.body();
                    if (presenceInfoResp != null && presenceInfoResp.getUsers() != null && presenceInfoResp.getUsers().size() > 0) {

                        PresenceBean presenceBean = (PresenceBean) presenceInfoResp.getUsers().get(0);
                        if (presenceBean != null) {
                            PresenceManager2.getInstance().setPresence(presenceBean);

                            runOnUiThreadSafely(new Runnable() {
                                public void run() {
                                    toggleSlidingLayer();
                                }
                            });
                        }
                    } else if (presenceInfoResp != null && "1000005".equalsIgnoreCase(presenceInfoResp.getStatus().getCode())) {
                        PresenceManager2.getInstance().ensurePresence();
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                }
            };
        }
        return presenceCallback;
    }

    /**
     * Pull-to-refresh reruns the whole load, including a new background task and a vCard request.
     */
    @Override
    public void onRefresh() {
        setupSlidingLayer();
    }

    /**
     * Dispatches on row kind and label. For an unchecked kind 2 row with presence, every other
     * kind 2 row whose presence show value differs is unchecked, then all rows redraw. Kind 5 rows
     * and the publish-location row open the status dialog. The availability row opens the presence
     * dialog. Both name-matched rows act only when online. Any exception is logged instead of
     * crashing.
     */
    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        try {
            BuddyEntry item = (BuddyEntry) adapter.getItem(position);
            if (item.getKind() == 2 && item.getPresence() != null && !item.isChecked()) {
                for (BuddyEntry o : items) {
                    if (o.getPresence() != null && o.getKind() == 2 && !o.getPresence().getShow().equalsIgnoreCase(item.getPresence().getShow())) {
                        o.setChecked(false);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (item.getKind() == 5) {
                showStatusDialog();
            } else if (item.getKind() == 3 && item.getCount() == R.string.profile_address) {
                onClick(parent.findViewById(R.id.address_view));
            } else if (item.getName().equals(getString(R.string.availability))) {//handled with click listeners
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    showPresenceDialog();
                }
            } else if (item.getName().equals(getString(R.string.publish_location))) {//handled with click listeners
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    showStatusDialog();
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e.getMessage(), e);
        }

    }

    /**
     * Only the kind 3 dial-in row reacts: its label is copied to the clipboard as plain text and
     * the long click is consumed. Every other row returns false, so normal handling continues.
     */
    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, View v) {
        BuddyEntry itemClicked = (BuddyEntry) adapter.getItem(position);
        if (itemClicked != null && itemClicked.getKind() == 3 && itemClicked.getCount() == R.string.profile_dial_in) {

            Context context = parent.getContext();
            if (context != null) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("UserProfileData", itemClicked.getLabel());
                clipboard.setPrimaryClip(clip);
            }

            return true;
        }
        return false;
    }

    /**
     * Recomputes the call-room and join-room buttons from the room type of the shown user. The
     * type comes from userRecord when present and otherwise from the contact's resolved IMP id;
     * the method returns early when neither is loaded.
     */
    private void onParticipantsCleared() {
        if (userRecord == null && contact == null) {
            return;
        }
        int roomType;

        if (userRecord != null) {
            roomType = RoomManager.getInstance().getRoomTypeForCall(userRecord);
        } else {
            roomType = RoomManager.getInstance().getRoomTypeFor(contact.getResolvedImpId());
        }
        // Type 2 shows only the join button, labelled join, and forces the container visible.
        if (roomType == 2) {
            joinRoomButton.setVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
            callRoomButton.setVisibility(View.GONE);

            if (roomsLayout.getVisibility() == View.GONE) {
                roomsLayout.setVisibility(View.VISIBLE);
            }
        } else if (roomType == 1) {
            // Type 1 shows join when the user's own room is available; with a userRecord, its
            // label becomes leave when MucManager already holds that user's chat room.
            joinRoomButton.setVisibility(RoomManager.getInstance().isMyRoomAvailable() ? View.VISIBLE : View.GONE);
            boolean isDefaultRoom;
            if (userRecord != null) {
                isDefaultRoom = RoomManager.getInstance().canShowMyRoomForCall(userRecord);
            } else {
                isDefaultRoom = RoomManager.getInstance().canShowMyRoom(contact.getResolvedImpId());
            }

            callRoomButton.setVisibility(isDefaultRoom ? View.VISIBLE : View.GONE);

            // When presence is hidden, the call button is labelled join instead of call.
            callRoomButton.setText(AppUtils.isPresenceHidden() ? R.string.join_room : R.string.call_room);
            if (userRecord != null) {
                String roomId = RoomManager.getInstance().getChatId(userRecord.getId(), userRecord.getImpId());
                if (MucManager.getInstance().hasRoom(roomId)) {
                    joinRoomButton.setText(R.string.menu_leave_room);
                } else {
                    joinRoomButton.setText(R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().isMyRoomAvailable() && !RoomManager.getInstance().canShowMyRoomForCall(userRecord)) {
                roomsLayout.setVisibility(View.GONE);
            }
        } else {
            // Any other room type hides the join button; the call button is still decided below.
            joinRoomButton.setVisibility(View.GONE);
        }

        // For every type but 2, this recomputes the call button and overrides the visibility set
        // in the type 1 branch. It is shown when the room can be shown for userRecord, and hidden
        // again outside UCaaS mode when userRecord has no conference call.
        if (roomType != 2) {
            callRoomButton.setVisibility(RoomManager.getInstance().canShowMyRoomForCall(userRecord) ? View.VISIBLE : View.GONE);
            if (userRecord != null && !AppUtils.isUcaasMode() && !RoomManager.getInstance().hasConfCallForCall(userRecord)) {
                callRoomButton.setVisibility(View.GONE);
            }

        }


        // Long press on the call button dials the room directly through onLongClick; this is
        // enabled only outside UCaaS mode.
        if (!AppUtils.isUcaasMode()) {
            callRoomButton.setOnLongClickListener(this);
        }

        // Has the final say on the container, superseding the earlier visibility changes: it is
        // visible exactly when at least one button is. Example: with type 1, the own room
        // unavailable and canShowMyRoomForCall false, both buttons are gone and the layout is
        // hidden.
        if (callRoomButton.getVisibility() == View.GONE && joinRoomButton.getVisibility() == View.GONE) {
            roomsLayout.setVisibility(View.GONE);
        } else {
            roomsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles only the call-room button. It copies the contact's user id into userRecord when the
     * contact has one, then dials the record with the 4097 call type.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == null || view.getId() != R.id.callRoomId) {
            return false;
        }
        if (!TextUtils.isEmpty(contact.getUserId())) {
            userRecord.setId(contact.getUserId());
        }
        DialManager.getInstance().resolveAndDial(getActivity(), userRecord, 4097);
        return true;
    }


    private View rootView;

    /**
     * Inflates without attaching to a parent and keeps the view in rootView.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_user_profile, null, false);

        return rootView;
    }

    /**
     * Order matters: initViews creates items and adapter before setupSlidingLayer can rebuild
     * them, and getArguments() must be non-null. The progress dialog shown here is hidden by the
     * load task's onFinished or by ProfileObserver; with an empty contactId, no load task runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        contactId = getArguments().getString("contactId");
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
        AppUtils.showProgressDialog(getActivity(), "");
        setupSlidingLayer();
    }

    /**
     * Creates presenceManager and profileObserver here, before onStart registers the observer. The
     * edit action is offered only outside limited mode with a valid message gateway and the
     * integrated IMP license. Both room buttons route clicks to onClick. The adapter gets the
     * shared items list and stable ids, and item click and long click go to this fragment.
     */
    public void initViews(View rootView) {
        rootView.findViewById(R.id.r1).setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.ContentBackground));
        presenceManager = MessageHistoryManager.getInstance();
        profileObserver = new ProfileObserver(handler);

        setTitle2(R.string.my_profile);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);

        if (!AppUtils.isLimitedMode() && AppUtils.isMessageGatewayValid() && LicenseFeatures.getInstance().hasIntegratedImp()) {
            setActionButtonText(R.string.edit);
            setActionButtonVisibility(View.VISIBLE);
            setButtonClickListener(2, this);
        }

        SwitchListener listener = new SwitchListener();

        profileList = (SuperRecyclerView) rootView.findViewById(R.id.profile_list);

        roomsLayout = (RelativeLayout) rootView.findViewById(R.id.rooms_layout_root);
        callRoomButton = (TextView) roomsLayout.findViewById(R.id.callRoomId);
        callRoomButton.setOnClickListener(this);
        callRoomButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.TertiaryBackground));

        joinRoomButton = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
        joinRoomButton.setOnClickListener(this);
        joinRoomButton.setTextColor(DynamicBranding.getColor(getContext(), R.color.TertiaryBackground));

        LinearLayoutManager manager = new LinearLayoutManager(getAppContext());
        profileList.setLayoutManager(manager);
        profileList.setRefreshListener(this);
        items = new ArrayList<>();

        PresenceManager2.getInstance().getPresence();

        adapter = new ProfileAdapter2(getActivity(), items, this);
        adapter.setHasStableIds(true);

        // Create a divider to be used between cells
        if (dividerDecoration == null) {
            dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, adapter);
        }
        // The divider is bound to this adapter; rebuildAdapter replaces it whenever the adapter is
        // replaced.
        profileList.addItemDecoration(dividerDecoration);
        profileList.setAdapter(adapter);

        ItemClickSupport itemClickSupport = ItemClickSupport.from(profileList.getRecyclerView());
        itemClickSupport.setOnItemClickListener(this);
        itemClickSupport.setOnItemLongClickListener(this);

    }


    /**
     * Calls showNotificationDelayed for this fragment; onDestroyView undoes it with
     * hideNotification.
     */
    public void dismissOrUpdateLanding() {

        showNotificationDelayed(this);
    }

    public void shouldUpdateLandingPage() {
    }


    /**
     * Chooses the menu by the view it is for: the photo gets the change-photo menu and the
     * call-room button the dialing menu. Every item's click listener is set to this fragment, so
     * onMenuItemClick handles them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.userPhoto) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
        }

        if (v.getId() == R.id.callRoomId) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Camera and gallery start image capture or picking, and the result comes back through
     * onActivityResult into the crop flow. Clear deletes the username.png avatar file from the
     * vcard folder if present and clears the vCard cache. Voice and video dial userRecord with
     * call types 1 and 2.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropHelper.captureImage(getActivity());
                break;
            case R.id.gallery:
                ImageCropHelper.pickImage(getActivity());
                break;
            case R.id.clear:
                String vcardFolder = PreferenceUtil.getUserString("VCARD_LOC", null);
                final String username = HttpManager.getInstance().getUsername();
                final String imageName = username + ".png";
                File imgFile = new File(vcardFolder, imageName);

                if (imgFile.exists()) {
                    imgFile.delete();
                    Analytics.getInstance().onAvatarCleared();
                    HttpManager.getInstance().clearOwnVCardCache();
                }

                // Runs even when no file existed, so the cached bitmap is dropped either way.
                ImageCacheManager.getInstance(getAppContext()).removeBitmap(username, true);

                adapter.notifyDataSetChanged();

                if (AppUtils.isPresenceEnabled()) {
                    ScfModuleManager.getInstance().setAvatarBitmap((Bitmap) null);
                }

                break;
            case R.id.voice_call:
                Logger2.logDebug(TAG, "Establishing voice call");
                DialManager.getInstance().resolveAndDial(getActivity(), userRecord, 1);
                break;
            case R.id.video_call:
                Logger2.logDebug(TAG, "Establishing video call");
                DialManager.getInstance().resolveAndDial(getActivity(), userRecord, 2);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removal here pairs with the add in onResume, so no presence rebuild is attempted while
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (AppUtils.isPresenceAvailable()) {
            ScfModuleManager.getInstance().removePresenceListener(presenceListener);
        }
        paused = true;
    }

    /**
     * Re-adding the listener and rebuilding picks up presence changes missed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppUtils.isPresenceAvailable()) {
            ScfModuleManager.getInstance().addPresenceListener(presenceListener);
            toggleSlidingLayer();
        }

        if (paused) {
            paused = false;
        }
    }


    private DividerItemDecoration dividerDecoration;

    /**
     * Rebuilds the rows from userRecord and contact, then updates the room buttons and redraws.
     * When the row count changed, the adapter and divider are replaced; otherwise a notify is
     * enough. Example: 4 rows before and 6 after leads to rebuildAdapter, while 6 and 6 only
     * notifies. With no userRecord, buildProfileItems leaves the list as it was.
     */
    private void toggleSlidingLayer() {
        // Re-construct the items list
        int prevSize = items.size();
        buildProfileItems();
        if (prevSize != items.size()) {
            rebuildAdapter(); // Re-create the adapter to reflect the current size of the items
        }

        onParticipantsCleared();// Update the room buttons
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The old divider is bound to the previous adapter, so it is removed and a new one is built
     * for the new adapter before that adapter is set.
     */
    private void rebuildAdapter() {
        adapter = new ProfileAdapter2(getActivity(), items, this);
        adapter.setHasStableIds(true);

        if (dividerDecoration != null) {
            profileList.removeItemDecoration(dividerDecoration);
            dividerDecoration = null;
        }

        // Create a divider to be used between cells
        if (dividerDecoration == null) {
            dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, adapter);
        }
        profileList.addItemDecoration(dividerDecoration);

        profileList.setAdapter(adapter);
    }

    /**
     * Starts or restarts the profile load. With presence enabled, a short-lived thread registers
     * an avatar callback that redraws rows on the UI thread while attached. With a contactId, a
     * locally stored contact is shown at once and a background task then fills userRecord and
     * contact. The own vCard is requested on every call, even without a contactId.
     */
    public void setupSlidingLayer() {

        if (AppUtils.isPresenceEnabled()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ScfModuleManager.getInstance().setAvatarCallback((AvatarListener) () -> refreshAvatar());
                }

                private void refreshAvatar() {
                    if (!isDetached() && getActivity() != null) {
                        runOnUiThreadSafely(() -> refreshAdapter());
                    }
                }

                private void refreshAdapter() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            thread.start();
        }

        if (!TextUtils.isEmpty(contactId)) {
            contact = ContactsManager.getInstance().findContactByImpId(contactId);
            if (contact != null) {
                toggleSlidingLayer();
            }
            // Runs off the main thread and writes the shared userRecord and contact fields that
            // toggleSlidingLayer later reads; params[0] is contactId.
            loadTask = new AsyncOperation<String, Void, Contact2>() {

                @Override
                protected Contact2 runInBackground(String... params) {
                    // When a local contact already exists, presence is fetched first; otherwise it
                    // is fetched after the contact is resolved.
                    boolean fullPresenceUpdate = false;
                    if (contact != null) {
                        fullPresenceUpdate = true;
                        PresenceManager2.getInstance().fetchPresenceByJid(params[0], updateWindowLayout());
                    }
                    // A server record replaces the local contact with its converted form.
                    userRecord = ContactsManager.getInstance().fetchUserFromServer(params[0]);

                    if (userRecord != null) {
                        contact = ContactsManager.getInstance().toDbContact(userRecord);
                    }
                    // Falls back to the first stored contact matching the key.
                    if (contact == null) {
                        contact = ContactsManager.getInstance().findFirstContactByKey(contactId);
                    }

                    // With nothing found anywhere, a placeholder uses the id as contact id,
                    // display name and IMP id, with an empty address, detail and number list, so
                    // rows can be built without a stored contact.
                    if (contact == null && userRecord == null) {
                        contact = new Contact2();
                        contact.setContactId(params[0]);
                        contact.setDisplayName(params[0]);
                        contact.setImpId(params[0]);

                        ContactAddress2 contactAddress = new ContactAddress2();
                        contactAddress.setContactId(params[0]);
                        contact.setContactAddress(contactAddress);

                        final ContactDetail contactDetail = new ContactDetail();
                        contactDetail.setContactId(params[0]);
                        contact.setContactDetail(contactDetail);

                        ArrayList<ContactNumber> numberlist = new ArrayList<>();
                        contact.setContactNumberList(numberlist);
                    }

                    // Without a server record, userRecord is derived from the contact through
                    // loadFavoriteContacts.
                    if (userRecord == null) {
                        userRecord = ContactsManager.getInstance().loadFavoriteContacts(contact);
                    }

                    if (!fullPresenceUpdate) {
                        PresenceManager2.getInstance().fetchPresenceByJid(params[0], updateWindowLayout());
                    }


                    return contact;
                }


                // Always hides the progress dialog, and rebuilds the list only when still attached
                // and a contact was produced.
                @Override
                protected void onFinished(Contact2 result) {
                    AppUtils.hideProgressDialog();
                    if (getActivity() != null && result != null) {
                        toggleSlidingLayer();
                    }
                }
            };
            Logger2.logVerbose(TAG, "Get Updated Profile Information from the server");
            loadTask.start(contactId);
        }

        HttpManager.getInstance().requestOwnVCard();
    }


    /**
     * Redraws the rows whenever a dialog appears or disappears while attached.
     */
    @Override
    public void onDialogVisibilityChanged(boolean visible) {
        if (getActivity() != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Refills the shared items list in place and returns it, or returns null without touching it
     * when userRecord is null; initViews must have run first. Row order is fixed: header, names,
     * title, department, location, work phone, extension, dial-in, mobile, personal, pager, email,
     * SCF email, address, IM. Each detail row is added only when its value is non-empty. Kind 3
     * rows are built with their label's string resource id, and the click handlers compare
     * getCount() against those same ids.
     */
    private ArrayList<BuddyEntry> buildProfileItems() {


        if (userRecord == null) {
            return null;
        }

        // Builds the same placeholder the load task does, and userRecord is then re-derived from
        // it.
        if (contact == null) {
            contact = new Contact2();
            contact.setContactId(contactId);
            contact.setDisplayName(contactId);
            contact.setImpId(contactId);

            ContactAddress2 contactAddress = new ContactAddress2();
            contactAddress.setContactId(contactId);
            contact.setContactAddress(contactAddress);

            final ContactDetail contactDetail = new ContactDetail();
            contactDetail.setContactId(contactId);
            contact.setContactDetail(contactDetail);

            ArrayList<ContactNumber> numberlist = new ArrayList<>();
            contact.setContactNumberList(numberlist);

            userRecord = ContactsManager.getInstance().loadFavoriteContacts(contact);
        }


        if (items != null) {
            items.clear();
        }

        // Without a known presence, the header shows a pending placeholder state.
        PresenceBean presenceBean = PresenceManager2.getInstance().getPresence();
        if (presenceBean == null) {
            presenceBean = new PresenceBean(PresenceManager2.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));
        }
        items.add(new BuddyEntry(0, userRecord, presenceBean));
        if (!TextUtils.isEmpty(contact.getFirstname())) {
            items.add(new BuddyEntry(3, R.string.profile_first_name, contact.getFirstname()));
        }
        if (!TextUtils.isEmpty(contact.getLastname())) {
            items.add(new BuddyEntry(3, R.string.profile_last_name, contact.getLastname()));
        }
        //Contact detail data
        ContactDetail contactDetail = contact.getContactDetail();
        if (contactDetail != null) {
            if (!TextUtils.isEmpty(contactDetail.getTitle())) {
                items.add(new BuddyEntry(3, R.string.profile_title, contactDetail.getTitle()));
            }
            if (!TextUtils.isEmpty(contactDetail.getDepartment())) {
                items.add(new BuddyEntry(3, R.string.profile_department, contactDetail.getDepartment()));
            }

            if (!TextUtils.isEmpty(contactDetail.getLocation())) {
                items.add(new BuddyEntry(3, R.string.profile_location, contactDetail.getLocation()));
            }
        }

        // Numbers are looked up by type code, 2 for work, 4 for extension, 0 for personal and 9
        // for pager, as the row labels pair them; only the work number is formatted.
        ContactNumber work = ContactsManager.getInstance().findFieldByType(contact, 2);
        if (work != null) {
            if (!TextUtils.isEmpty(work.getAddress())) {
                items.add(new BuddyEntry(3, R.string.profile_work_phone, PhoneFormatter.formatPhoneAddress(work.getAddress())));
            }
        }

        ContactNumber ext = ContactsManager.getInstance().findFieldByType(contact, 4);
        if (ext != null) {
            if (!TextUtils.isEmpty(ext.getAddress())) {
                items.add(new BuddyEntry(3, R.string.profile_extension, ext.getAddress()));
            }
        }
        // Dial-in is listed only outside UCaaS mode for a room with a conference call. An empty
        // dial string shows the unavailable text, which onClick refuses to dial.
        if (!AppUtils.isUcaasMode()) {
            if (RoomManager.getInstance().canShowMyRoomForCall(userRecord) && RoomManager.getInstance().hasConfCallForCall(userRecord)) {
                String dialIn = RoomManager.getInstance().getConfCallString(userRecord);
                if (!TextUtils.isEmpty(dialIn)) {
                    items.add(new BuddyEntry(3, R.string.profile_dial_in, dialIn));
                } else {
                    items.add(new BuddyEntry(3, R.string.profile_dial_in, getString(R.string.unavailable)));
                }
            }
        }
        if (!TextUtils.isEmpty(userRecord.getMobile())) {
            items.add(new BuddyEntry(3, R.string.profile_mobile, userRecord.getMobile()));
        }
        ContactNumber personal = ContactsManager.getInstance().findFieldByType(contact, 0);
        if (personal != null) {
            if (!TextUtils.isEmpty(personal.getAddress())) {
                items.add(new BuddyEntry(3, R.string.profile_personal_phone, personal.getAddress()));
            }
        }

        ContactNumber pager = ContactsManager.getInstance().findFieldByType(contact, 9);
        if (pager != null) {
            if (!TextUtils.isEmpty(pager.getAddress())) {
                items.add(new BuddyEntry(3, R.string.pager_number, pager.getAddress()));
            }
        }

        if (!TextUtils.isEmpty(contact.getEmailId())) {
            items.add(new BuddyEntry(3, R.string.profile_email, contact.getEmailId()));
        }
        // The SCF email comes from the subscriber found by userRecord id. If none is found or its
        // CI detail id is empty, the lookup is retried by IMP id, and the XSI user profile is the
        // last fallback. The row is listed only with presence enabled.
        String scfEmail = "";
        SubscriberDetails subscriberDetail = null;
        subscriberDetail = AppUtils.findContact(userRecord.getId(), null);
        if (subscriberDetail == null || TextUtils.isEmpty(subscriberDetail.getCiDetailId()))
            subscriberDetail = AppUtils.findContact((String) null, userRecord.getImpId());

        if (subscriberDetail != null)
            scfEmail = subscriberDetail.getCiDetailEmail();

        if (TextUtils.isEmpty(scfEmail) && XsiSessionManager.getInstance().getUserProfile() != null) {
            scfEmail = XsiSessionManager.getInstance().getUserProfile().getCiEmail();
        }

        if (AppUtils.isPresenceEnabled() && !TextUtils.isEmpty(scfEmail)) {
            items.add(new BuddyEntry(3, R.string.profile_scf, scfEmail));
        }


        String resAddress = ContactsManager.getInstance().formatAddressLine(userRecord);
        if (!TextUtils.isEmpty(resAddress)) {
            items.add(new BuddyEntry(3, R.string.profile_address, resAddress));
        }

        // The IM row needs an attached activity and full mode.
        if (getActivity() != null && AppUtils.isFullMode()) {
            if (!TextUtils.isEmpty(userRecord.getImpId())) {
                items.add(new BuddyEntry(3, R.string.profile_im, userRecord.getImpId()));
            }
        }

        return items;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userPhoto:
                // the photo's menu (camera, gallery, clear) that onCreateContextMenu makes for it
                AppUtils.registerContextMenu(this, view);
                break;
            // Call buttons find their row through the view tag. A dial-in row dials userRecord
            // itself and any other row dials the shown number, with 1 for the voice button and 2
            // for video. Empty labels and the unavailable text are not dialled.
            case R.id.profile_video_call:
            case R.id.profile_call:
                BuddyEntry itemClicked = (BuddyEntry) view.getTag();
                int index = itemClicked.getCount();
                String phoneNumber = itemClicked.getLabel();
                int callType = view.getId() == R.id.profile_call ? 1 : 2;
                if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.equalsIgnoreCase(getString(R.string.unavailable))) {
                    if (index == R.string.profile_dial_in) {
                        DialManager.getInstance().resolveAndDial(getActivity(), userRecord, callType);
                    } else {
                        DialManager.getInstance().dialNumber(getActivity(), phoneNumber, callType);
                    }
                }
                break;
            // Opens the address in the maps app through a geo URI whose query is the raw address
            // text, started via AppUtils.startActivitySafely.
            case R.id.address_view:
                BuddyEntry entry = (BuddyEntry) view.getTag();
                int item = entry.getCount();
                String resAddress = entry.getLabel();

                if (!TextUtils.isEmpty(resAddress)) {
                    Uri gmmIntentUri_res = Uri.parse("geo:0,0?q=" + resAddress);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri_res);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    AppUtils.startActivitySafely(mapIntent);
                }

                break;
            case R.id.toolbar_action_btn:
                if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
                    showMoodDialog();
                }
                break;
            case R.id.presence_root:
                if (ConnectivityHelper.getInstance().isNetworkConnected(getContext())) {
                    showPresenceDialog();
                }
                break;
            // With mobility calls allowed, a context menu offers voice or video, handled in
            // onMenuItemClick; otherwise a voice call is placed at once.
            case R.id.callRoomId:
                if (DialManager.getInstance().isMobilityCallAllowed()) {
                    //context menu popup
                    AppUtils.registerContextMenu(this, view);
                } else {
                    DialManager.getInstance().resolveAndDial(getActivity(), userRecord, 1);
                }
                break;
            // Checks the room type of the HttpManager username, not of the shown user. Type 2
            // opens the room URL from RoomManager. Otherwise the chat id for userRecord's IMP id
            // is left if MucManager holds it, or else joined through the host activity, which must
            // be a HomeScreenActivity, and this dialog is dismissed.
            case R.id.joinRoomId:
                if (userRecord == null) {
                    return;
                }

                if (RoomManager.getInstance().getRoomTypeFor(HttpManager.getInstance().getUsername()) == 2) {
                    String webexUrl = RoomManager.getInstance().getWebexUrl(null, HttpManager.getInstance().getUsername());
                    if (!TextUtils.isEmpty(webexUrl)) {
                        AppUtils.openUrl(webexUrl);
                    } else {
                        Logger2.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    String roomId = RoomManager.getInstance().getChatId(null, userRecord.getImpId());
                    if (roomId != null) {
                        if (MucManager.getInstance().hasRoom(roomId)) {
                            Logger2.logDebug(TAG, "Room is active called leaveRoom");
                            MucManager.getInstance().leaveRoom(roomId, false);
                            // The progress dialog stays up until something hides it, such as
                            // ProfileObserver on a room-list update.
                            AppUtils.showProgressDialog(getActivity(), "");
                        } else {
                            Logger2.logDebug(TAG, "Room is not active called joinRoom");
                            ((HomeScreenActivity) getActivity()).joinRoom2(roomId, userRecord.getImpId());
                            dismiss();
                        }
                    } else {
                        Logger2.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * hideKeyboard uses profileList's window token, so it runs before super tears down the view;
     * hideNotification pairs with showNotificationDelayed in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        hideNotification(this);
        hideKeyboard();
        super.onDestroyView();
    }

    /**
     * Matches the receiver registration in onCreate.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(selfPresenceReceiver);
        super.onDestroy();
    }

    /**
     * Request codes above 65536 keep only their low 16 bits, so 74698 becomes 9162. Results other
     * than RESULT_OK are dropped. Codes 9162 and 9163 crop the returned image URI, 1200 crops the
     * file at the captured-image path, 6709 hands the crop output to handleCropResult, and 10010
     * redraws the rows when location settings became usable.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 9162:
            case 9163:
                startCrop(data.getData());
                break;
            case 10010:
                final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                if (states.isLocationUsable()) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case 6709:
                handleCropResult(resultCode, data);
                break;
            case 1200:
                startCrop(Uri.fromFile(new File(ImageCropHelper.getCapturedImagePath())));
                break;
        }
    }

    /**
     * The crop output always goes to the same cache file named cropped, so each crop overwrites
     * the last.
     */
    private void startCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getAppContext().getCacheDir(), "cropped"));
        ImageCropHelper croppedimg = new ImageCropHelper(source).setOutput(destination);
        croppedimg.applyDefaults().start(getActivity());
    }

    /**
     * Reads the crop output, scales it to a square of AvatarSize.getSize() pixels, and saves it as
     * PNG bytes plus a drawable. The source is recycled only when scaling produced a new bitmap,
     * because createScaledBitmap returns the source itself when the size already matches. PNG is
     * lossless, so the quality of 90 has no effect. I/O errors are logged.
     */
    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                Bitmap croppedimage = CropResultReader.readBitmap(getActivity(), ImageCropHelper.getOutput(result));
                Bitmap resized = Bitmap.createScaledBitmap(croppedimage, AvatarSize.getSize(), AvatarSize.getSize(), false);
                if (resized != croppedimage) {
                    croppedimage.recycle();
                }
                BitmapDrawable ddd = new BitmapDrawable(getResources(), resized);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.PNG, 90, stream);
                byte[] byteArray = stream.toByteArray();
                saveAvatar(byteArray, ddd);
            } catch (IOException e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        } else if (resultCode == 404) {
            Throwable error = ImageCropHelper.getError(result);
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //Saves the selected picture in local custom directory
    private void saveAvatar(byte[] byteArray, BitmapDrawable ddd) throws IOException {
        // Writes the bytes to the lowercased resolved IMP id plus .png in the vcard folder,
        // replacing any older file. It then clears the vCard cache, caches the drawable with the
        // file path and size, and redraws the rows and any open mood dialog. The stream is closed
        // in finally, and close errors are only logged.
        FileOutputStream outputStream = null;
        try {
            Logger2.logVerbose(TAG, "Saving the Avatar image in the device memory");
            String vcardFolder = PreferenceUtil.getUserString("VCARD_LOC", null);
            final String imageName = contact.getResolvedImpId().toLowerCase() + ".png";
            File file = new File(vcardFolder, imageName);
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            outputStream.write(byteArray);

            HttpManager.getInstance().clearOwnVCardCache();

            ImageCacheManager.getInstance(AppUtils.getAppContext()).addBitmap(contact.getResolvedImpId(), ddd, file.getAbsolutePath(), "png", file.length());

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (moodDialog != null && !moodDialog.isDetached()) {
                moodDialog.updateWindowLayout();
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Logger2.logException(TAG, e.getLocalizedMessage(), e);
                }
                outputStream = null;
            }
        }

        // Reached only after a successful write, since an IOException from the try block
        // propagates to handleCropResult.
        if (AppUtils.isPresenceEnabled()) {
            ScfModuleManager.getInstance().setAvatarBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(profileList.getApplicationWindowToken(), 0);
    }

    /**
     * status must not be null; an empty string clears the status message and any other value sets
     * it. The callback applies the new status to the local PresenceBean only on a non-error
     * response, and hides the progress dialog on both success and failure.
     */
    @Override
    public void onStringSelected(final String status) {

        // Just return if the new status is the same as the current

        PresenceBean presenceBean = PresenceManager2.getInstance().getPresence();
        if (presenceBean != null && status.equals(presenceBean.getStatus())) {
            return;
        }

        Callback<UMSResponse> callback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {

                UMSResponse presenceUpdateResp = response.body();
                if (presenceUpdateResp != null) {
                    if (!presenceUpdateResp.isErrorResponse()) {
                        //update presence state here
                        PresenceBean presence = PresenceManager2.getInstance().getPresence();
                        if (presence != null) {
                            presence.setStatus(status);
                        }
                    }
                }

                runOnUiThreadSafely(new Runnable() {
                    public void run() {
                        AppUtils.hideProgressDialog();
                    }
                });
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnUiThreadSafely(new Runnable() {
                    public void run() {
                        AppUtils.hideProgressDialog();
                    }
                });
            }
        };
        if (TextUtils.isEmpty(status)) {
            Analytics.getInstance().trackEvent("Presence", "Message", "clear");
            PresenceManager2.getInstance().clearStatusMessage(callback);
        } else {
            Analytics.getInstance().trackEvent("Presence", "Message", "set");
            PresenceManager2.getInstance().setStatusMessage(status, callback);
        }
    }

    @Override
    public void onResult(int result) {

    }

    /**
     * Keeps the dialog in moodDialog for saveAvatar and passes the current status under the mood
     * key. As selection listener, this fragment receives the choice in onStringSelected; as
     * dismiss listener, it redraws in onDismiss. Nothing is shown without a BaseActivity.
     */
    private void showMoodDialog() {
        moodDialog = new EditLocationFragment();
        moodDialog.setDismissListener(this);
        moodDialog.setSelectionListener(this);
        PresenceBean bean = PresenceManager2.getInstance().getPresence();
        if (bean != null && !TextUtils.isEmpty(bean.getStatus())) {
            Bundle bundle = new Bundle();
            bundle.putString("mood", bean.getStatus());
            moodDialog.setArguments(bundle);
        }

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogQueue().showDialog(moodDialog, getChildFragmentManager(), EditLocationFragment.TAG);
        }
    }

    /**
     * Shown through the activity's dialog queue; dismissal redraws through onDismiss.
     */
    private void showPresenceDialog() {
        SetMyAvailabilityFragment fragment = new SetMyAvailabilityFragment();

        fragment.setOnDismissListener(this);

        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogQueue().showDialog(fragment, getChildFragmentManager(), SetMyAvailabilityFragment.TAG);
        }
    }

    /**
     * Unlike showMoodDialog, this sets no selection listener, passes no current status and does
     * not keep the dialog in moodDialog.
     */
    private void showStatusDialog() {
        EditLocationFragment fragment = new EditLocationFragment();
        fragment.setDismissListener(this);
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.getDialogQueue().showDialog(fragment, getChildFragmentManager(), EditLocationFragment.TAG);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLineSelected(HistoryEntry historyEntry) {
        onNotificationReceived(historyEntry);
    }

    /**
     * Maps a switch change to the kind 5 row whose adapter position is stored in the view tag
     * under publish_location_slideswitch. The publish_location preference and the row's checked
     * state follow the switch.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void turnOn(View view) {
            int pos = (int) view.getTag(R.id.publish_location_slideswitch);

            BuddyEntry item = ((BuddyEntry) adapter.getItem(pos));
            if (item != null && item.getKind() == 5) {

                PreferenceUtil.setUserBoolean("publish_location", true);
                item.setChecked(true);
            }

            // Sent on every switch-on while presence aggregation is enabled, even when the tagged
            // row is not a kind 5 row.
            if (FeatureFlags.getInstance().getPresenceAggregation()) {
                PresenceManager2.getInstance().sendLocation((Callback) null);
            }
        }

        public void turnOff(View view) {
            // For Location
            int pos = (int) view.getTag(R.id.publish_location_slideswitch);

            BuddyEntry item = ((BuddyEntry) adapter.getItem(pos));
            if (item != null && item.getKind() == 5) {

                PreferenceUtil.setUserBoolean("publish_location", false);
                item.setChecked(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (isChecked) {
                turnOn(view);
            } else {
                turnOff(view);
            }
        }
    }

    /**
     * Receives content changes on the handler's thread. The vcard-update and room-list-update URIs
     * both hide the progress dialog, recompute the room buttons and redraw, while other URIs are
     * ignored and any exception is logged. The vcard URI is matched case-sensitively and the
     * room-list URI case-insensitively.
     */
    class ProfileObserver extends ContentObserver {

        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (getActivity() == null)
                    return;

                if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    AppUtils.hideProgressDialog();
                    onParticipantsCleared();
                    adapter.notifyDataSetChanged();
                } else if (uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    AppUtils.hideProgressDialog();
                    onParticipantsCleared();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }
    }
}
