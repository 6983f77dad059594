package org.belrito.iris.call;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.voicemanagercloud.app.android.R;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.MucParticipantComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends ContentObservable so screens can register ContentObservers; each dispatchChange call
 * here passes a URI built from a string resource (participant list, guest join update) that tells
 * the observer which kind of data changed.
 */
public class MucManager extends ContentObservable {
    /**
     * Cache of participant lists keyed by room JID, filled only by fetchParticipants after a
     * successful response and read back by getParticipants2 and the kick handling in
     * processQueueResponse.
     */
    private Hashtable<String, List<MUCParticipant>> participantsByRoom = new Hashtable<>();
    /**
     * Memo of names decoded by resolveRoomName, keyed by the hex part of a My Room JID, so each
     * distinct value is decoded only once per instance.
     */
    private Hashtable<String, String> myRoomNames = new Hashtable<>();
    /**
     * Lazily created by getInstance and cleared by reset; static helpers such as onLogout act only
     * on whatever instance currently exists.
     */
    private static MucManager instance;
    private final Context context;
    /**
     * Requests awaiting a push confirmation, matched by room JID and action through
     * PendingRequest.equals; the copy-on-write list lets the timer thread and network callbacks
     * iterate a snapshot while other threads add or remove entries.
     */
    private List<PendingRequest> pendingRequests;
    /**
     * Active room JIDs, stays null until a list has been stored in preferences; it is replaced
     * only by loadRoomList re-reading the preference value written by refreshActiveRooms.
     */
    private ArrayList<String> roomList;
    /**
     * At most one timer is live, because schedulePushTimeout cancels the previous one before
     * creating a new one.
     */
    private Timer pushTimer;
    /**
     * First room that appeared in the latest active-room refresh but not in the previous list;
     * refreshActiveRooms clears it before each fetch and may launch that room afterwards.
     */
    private String pendingRoom;
    /**
     * Room configuration of the user's own room; once non-null, fetchRoomConfiguration stops
     * calling the server for it.
     */
    private MUCRoomConfigResponse roomConfig;
    /**
     * Held weakly so the manager does not keep a finished activity alive; read only through
     * getActivity, which also rejects finishing activities.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Restores the stored active room list on construction, so hasRoom and isActiveRoom answer
     * from preferences before the first server refresh.
     */
    private MucManager(Context context) {
        this.context = context;
        pendingRequests = new CopyOnWriteArrayList<>();
        loadRoomList();
    }

    /**
     * Created on first use with the application context; the context is cast to IrisApp
     * throughout, so it must be the app's own Application.
     */
    public static MucManager getInstance() {
        if (instance == null) {
            instance = new MucManager(AppUtils.getAppContext());
        }
        return instance;
    }

    /**
     * Drops the shared instance; the next getInstance builds a fresh one, reloading the room list
     * and starting with no pending requests, cached participants or room configuration.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Returns true when the event type is a MUC event it handled and false otherwise, so the
     * caller can route other push types elsewhere. Every handled type ends with a queue fetch,
     * since the push carries only a notice and the server queue holds the actual entries.
     */
    public boolean handleMucEvent(String type, Bundle data) {
        // When the home screen is already running, invites, accepted and rejected events skip the
        // system notification; dispatchQueueUpdates then delivers them as local broadcasts
        // instead.
        boolean isAppRunning = ((IrisApp) context).isHomeScreenStarted();

        switch (type) {
            case "MucInvite":
                if (!isAppRunning) {
                    showRoomInvite(type, data);
                }
                cancelPushTimeout();
                fetchMucQueue(data);
                break;
            case "GcJoin":
                showGcJoinRequest(type, data);
                cancelPushTimeout();
                fetchMucQueue(data);
                break;
            // Unlike the other cases this one leaves any push timer running, because an access
            // request from someone else does not confirm one of this user's own pending
            // operations.
            case "MUC_JOIN_REQUEST":
                showAccessRequest(type, data);
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_ACCEPTED":
                cancelPushTimeout();
                if (!isAppRunning) {
                    showAccessAccepted(type, data);
                }
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_REJECTED":
                cancelPushTimeout();
                if (!isAppRunning) {
                    showAccessDeclined(type, data);
                }
                // Null data means the later MUC_JOIN_ACCEPTED broadcast, if any, carries no
                // bundle; only the accepted case forwards the push data for acceptJoinAccepted to
                // use.
                fetchMucQueue(null);
                break;
            case "MUC_CREATED":
                cancelPushTimeout();
                fetchMucQueue(null);
                Logger2.logDebug("MUCManager", "[CreateRoom] muc room created");
                break;
            case "MUC_SELF_JOIN":
            case "MUC_PARTICIPANT_JOIN":
            case "MUC_SELF_LEAVE":
            case "MUC_PARTICIPANT_LEAVE":
            case "MUC_SELF_KICK":
            case "MUC_PARTICIPANT_KICK":
                cancelPushTimeout();
                fetchMucQueue(data);
                break;
            // Unknown types are reported back as unhandled rather than triggering a queue fetch.
            default:
                return false;
        }
        return true;
    }

    /**
     * Wraps the payload the same way a push message is delivered ("type" plus a "data" bundle
     * under "message"), so in-app receivers of that action treat queue results like push events.
     */
    private void broadcastLocal(String type, Bundle wrapper) {
        Intent intent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putBundle("data", wrapper);
        intent.putExtra("message", bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Case-insensitive membership test against the active room list; returns false while the list
     * has not been loaded.
     */
    private boolean isActiveRoom(String jid) {
        if (roomList != null) {
            for (String room: roomList) {
                if (room.equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one tap intent and separate accept and reject intents for the same bundle;
     * HomeScreenActivity later tells them apart by the extra key (mucinvite,
     * mucAcceptInviteNotification, mucRejectInviteNotification) in handleLaunchIntent.
     */
    private void showRoomInvite(String type, Bundle data) {
        String title = context.getResources().getString(R.string.pn_room_invite_title);
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucinvite", data);
        final String jid = data.getString("jid");
        String name = data.getString("room-inviter");
        String inviterId = data.getString("room-inviter-jid");

        // Invites whose room JID contains "-unique-" or names a room the user is already in
        // produce no notification; processQueueResponse applies the same filter to queued invites.
        if (!TextUtils.isEmpty(jid) && (jid.contains("-unique-") || isActiveRoom(jid))) {
            Logger2.logDebug("MUCManager", "Ignore room invite");
            return;
        }

        Intent acceptIntent = new Intent(context, HomeScreenActivity.class);
        acceptIntent.putExtra("launch-type", type);
        acceptIntent.putExtra("mucAcceptInviteNotification", data);
        Intent rejectIntent = new Intent(context, HomeScreenActivity.class);
        rejectIntent.putExtra("launch-type", type);
        rejectIntent.putExtra("mucRejectInviteNotification", data);

        // Only the exact string "true" makes the alert silent; a missing or differently spelled
        // flag gives a notification with sound.
        String flag = data.getString("silent-alert");
        boolean isSilent = (flag != null && "true".equals(flag));

        // When the push carries no inviter name, the local contact's display name is used; if that
        // is also missing the message falls back to the raw inviter JID.
        if (TextUtils.isEmpty(name)) {
            Contact2 contact = ContactsManager.getInstance().findContactById(inviterId);
            if (contact != null) {
                name = AppUtils.getDbDefaultDisplayName(contact);
            }
        }

        String msg = context.getResources().getString(R.string.pn_room_invite_content,
                TextUtils.isEmpty(name) ? inviterId : name);

        postNotification(intent, acceptIntent, rejectIntent, jid, type, title, msg, null, isSilent);
    }

    /**
     * Guest join requests get accept and reject actions on the notification, which reach
     * handleGuestResponse through handleLaunchIntent; the notification tag is the sender JID,
     * which removeGuestNotification later cancels.
     */
    private void showGcJoinRequest(String type, Bundle data) {
        String title = context.getResources().getString(R.string.guest_request_join_title);
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucgcjoin", data);
        final String name = data.getString("displayName");
        String jid = data.getString("sender");
        Intent acceptIntent = new Intent(context, HomeScreenActivity.class);
        acceptIntent.putExtra("launch-type", type);
        acceptIntent.putExtra("mucAcceptGcJoinInviteNotification", data);
        Intent rejectIntent = new Intent(context, HomeScreenActivity.class);
        rejectIntent.putExtra("launch-type", type);
        rejectIntent.putExtra("mucRejectGcJoinInviteNotification", data);

        String flag = data.getString("silent-alert");
        boolean isSilent = (flag != null && "true".equals(flag));

        // The guest's display name from the push is inserted into the message as it is, even when
        // null.
        String msg = context.getResources().getString(R.string.guest_request_join_message, name);
        postNotification(intent, acceptIntent, rejectIntent, jid, type, title, msg, null, isSilent);
    }

    /**
     * Shows access request.
     *
     * @param type
     *         the type
     * @param data
     *         the data
     */
    public void showAccessRequest(String type, Bundle data) {
        // Posts a notification with no title and no action buttons; the tag is the sender JID, so
        // a second request from the same sender replaces the first notification.
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);
        final String name = data.getString("display-name");
        String jid = data.getString("sender");

        String flag = data.getString("silent-alert");
        boolean isSilent = (flag != null && "true".equals(flag));

        String msg = context.getResources().getString(R.string.guest_pending_request);
        postNotification(intent, null, null, jid, type, null, msg, null, isSilent);
    }

    /**
     * Shows access accepted.
     *
     * @param type
     *         the type
     * @param data
     *         the data
     */
    public void showAccessAccepted(String type, Bundle data) {
        // Shares the mucAccessRequest extra with the request and decline notifications;
        // handleLaunchIntent uses the launch-type extra to choose acceptJoinAccepted for this one.
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);
        String jid = data.getString("sender");

        String flag = data.getString("silent-alert");
        boolean isSilent = (flag != null && "true".equals(flag));

        String msg = context.getString(R.string.access_to_room_accepted);
        postNotification(intent, null, null, jid, type, null, msg, null, isSilent);
    }

    /**
     * Shows access declined.
     *
     * @param type
     *         the type
     * @param data
     *         the data
     */
    public void showAccessDeclined(String type, Bundle data) {
        // Tapping this notification leads through handleLaunchIntent to handleJoinRejected, which
        // offers to request access again.
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);
        String jid = data.getString("sender");

        String flag = data.getString("silent-alert");
        boolean isSilent = (flag != null && "true".equals(flag));

        String msg = context.getString(R.string.access_to_room_declined);
        postNotification(intent, null, null, jid, type, null, msg, null, isSilent);
    }

    /**
     * Removes a pending request logically.
     *
     * @param jid
     *         the JID of the room
     * @param action
     *         the action of the request
     */
    private void removePendingRequest(String jid, String action) {
        // A fresh PendingRequest is built only as a lookup key; since equals compares room and
        // action, remove drops the stored entry regardless of its timestamp.
        PendingRequest pendingRequest = new PendingRequest(jid, action);
        pendingRequests.remove(pendingRequest);
    }

    /**
     * Add a pending request into in memory collection.
     *
     * @param jid
     *         the JID of the room
     * @param action
     *         the action of the request
     * @return true, if is new request
     */
    private boolean addPendingRequest(String jid, String action) {
        // Returns false and keeps the older entry with its original timestamp when the same room
        // and action are already pending.
        PendingRequest pendingRequest = new PendingRequest(jid, action);
        if (pendingRequests.contains(pendingRequest)) {
            return false;
        }

        pendingRequests.add(pendingRequest);
        return true;
    }

    /**
     * Schedules a time out that fetches the MUC queue when no push message arrives in time.
     */
    public void schedulePushTimeout() {
        // Starts the 5 second fallback used after join, leave and access requests: if no push
        // cancels the timer first, the queue is fetched anyway.
        Logger2.logDebug("MUCManager", "awaitPushMessage...");
        // Replacing rather than adding timers means a second call restarts the 5 second window
        // instead of causing two fetches.
        cancelPushTimeout();
        pushTimer = new Timer();
        pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.logDebug("MUCManager", "MUC Queue wait time out");
                // Runs on the Timer's own background thread, not the main thread, and passes null
                // data like a push without payload.
                fetchMucQueue(null);
            }
        }, 5000);
    }

    /**
     * Called on each confirming push event so the timer's queue fetch does not repeat the fetch
     * that the push itself triggers.
     */
    public void cancelPushTimeout() {
        if (pushTimer != null) {
            Logger2.logDebug("MUCManager", "cancelAwaitPushMessage...");
            pushTimer.cancel();
            pushTimer = null;
        }
    }

    /**
     * Push-driven variant; onInit false means the fetch and its result run even when no activity
     * is attached.
     */
    public void fetchMucQueue(final Bundle data) {
        fetchMucQueue(data, false);
    }

    /**
     * With onInit true the fetch is skipped while no live HomeScreenActivity is attached or while
     * it is signing out; the activity is cast without a type check, so setActivity must have been
     * given a HomeScreenActivity in that case.
     */
    public void fetchMucQueue(final Bundle data, boolean onInit) {
        Logger2.logDebug("MUCManager", "fetchMUCQueue Called "+getActivity());
        if (onInit && (getActivity() == null || ((HomeScreenActivity)getActivity()).isSigningOut())){
            return;
        }
        // get the mucqueue and process it.
        HttpManager.getInstance().getMUCQueue(new Callback<MUCQueueResponse>() {
            @Override
            public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {
                // Repeats the activity check after the network round trip, because the activity
                // can finish or begin signing out while the request is in flight.
                if (onInit && (getActivity() == null || ((HomeScreenActivity)getActivity()).isSigningOut())){
                    return;
                }
                final MUCQueueResponse queueResponse = response.body();
                // Unsuccessful responses and empty bodies are dropped silently; only transport
                // failures reach onFailure and get logged.
                if (response.isSuccessful() && queueResponse != null) {
                    UserProfileData userProfile = XsiSessionManager.getInstance().getUserProfile();
                    // Processing needs the user's profile because processQueueResponse compares
                    // each entry's participant with the user's IMP id.
                    if (userProfile != null) {
                        dispatchQueueUpdates(data, queueResponse);
                        return;
                    }

                    // Without a cached profile, one is requested on a computation thread and
                    // stored if it arrives; the queue is dispatched either way, so processing
                    // still runs if the profile stays null.
                    Logger2.logDebug("MUCManager", "userProfileData is null fetch");

                    //In case we don't have user profile let's fetch it
                    XsiSessionManager.getInstance().observeProfile(true).subscribeOn(Schedulers.computation())
                            .subscribe((Consumer<AppUtils.OptionalValue<UserProfileData>>) optional -> {
                                UserProfileData upd = optional.getValue();
                                if (upd != null) {
                                    XsiSessionManager.getInstance().setUserProfile(upd);
                                }
                                dispatchQueueUpdates(data, queueResponse);
                            }, e -> onReloadError(e));
                }
            }
            // Error consumer for the profile request; the error is only logged and the queue from
            // this response is not processed.
            private static void onReloadError(Throwable e) throws Exception {
                Logger2.logException("MUCManager", "Error while reload avatar", e);
            }

            @Override
            public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                // A failed fetch is not retried here; the next push event or push timeout triggers
                // another fetch.
                Logger2.logException("MUCManager", "fetchMUCQueue.onFailure", t);
            }
        });

    }

    /**
     * Order matters: entries are saved to the database first, so the queries below and any
     * observer woken by the broadcasts read the updated rows.
     */
    private void dispatchQueueUpdates(final Bundle data, final MUCQueueResponse queueResponse) {

        // The queue response has already been checked for null by the caller; processQueueResponse
        // also ignores a null response.
        processQueueResponse(queueResponse);
        // refresh the active rooms list
        refreshActiveRooms();
        // Check if app is running or not
        if (((IrisApp) context).isHomeScreenStarted()) {
            // pending room invites
            List<MUCInfo> roomInvites = ((IrisApp) context.getApplicationContext()).getDatabase().getMucInfosByType(3, null);
            // Invite entries have MUC info type 3; one broadcast is sent however many invites are
            // stored.
            if (roomInvites != null && roomInvites.size() > 0) {
                broadcastLocal("MucInvite", null);
            }

            // Fired whenever the home screen is running, even with no guest requests, so a list
            // that has just been emptied also refreshes.
            dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));

            // pending guest join requests
            List<MUCInfo> gcJoinRequests = getMucInfoList();
            // Entries returned by getMucInfoList; a non-empty result produces one GcJoin
            // broadcast.
            if (gcJoinRequests != null && gcJoinRequests.size() > 0) {
                broadcastLocal("GcJoin", null);
            }

            // join rejected entries
            List<MUCInfo> joinRejectRequests = queryMucInfo("join_rejected");
            // Type 4 entries with action join_rejected; the broadcast has no payload, and
            // handleJoinRejected later reads the stored row.
            if (joinRejectRequests != null && joinRejectRequests.size() > 0) {
                broadcastLocal("MUC_JOIN_REJECTED", null);
            }

            // join accepted entries
            List<MUCInfo> joinAcceptedRequests = queryMucInfo("join_accepted");
            // Only this broadcast forwards the original push bundle, which acceptJoinAccepted uses
            // as fallback key, room and sender values.
            if (joinAcceptedRequests != null && joinAcceptedRequests.size() > 0) {
                broadcastLocal("MUC_JOIN_ACCEPTED", data);
            }
        }
    }

    /**
     * Initiate a request to join to the room. Create a new pending request entry in the collection if not exists or
     * update if existing request time out.
     *
     * @param jid
     *         - the JID
     * @param force
     *         try again
     * @return true, if successful
     */
    private boolean tryBeginJoin(String jid, boolean force) {
        // Returns true when the caller may start a join request. An existing request younger than
        // 60 seconds blocks it unless forced; for example an entry created 30 seconds ago gives
        // delta 30000, below 60000, so false, while one created 61 seconds ago is replaced with a
        // new timestamp and true is returned.
        PendingRequest pendingRequest = new PendingRequest(jid, "MUC_JOIN_REQUEST");
        // indexOf relies on PendingRequest.equals, so only room JID and action (case-insensitive)
        // decide the match.
        int i = pendingRequests.indexOf(pendingRequest);
        if (i != -1) {
            final PendingRequest item = pendingRequests.get(i);
            long delta = System.currentTimeMillis() - item.getCreatedAt();
            if (delta > TimeUnit.SECONDS.toMillis(60) || force) {
                pendingRequests.remove(i);
            } else {
                return false;
            }
        }

        // The new entry gets the current time, so forced calls also restart the 60 second window.
        pendingRequests.add(pendingRequest);
        return true;
    }

    /**
     * Request to join the room without a MUC key.
     *
     * @param jid
     *         the JID
     * @return the status observable
     */
    public Observable<String> requestJoinRoom(String jid) {
        // Passes no activity and no owner, so performJoin never enters the locked-room path for
        // these calls and a locked room ends as an error.
        return joinRoom(null, null, jid, null);
    }

    /**
     * Join room with MUC key.
     *
     * @param activity
     *         the activity
     * @param ownerJid
     *         the owner JID
     * @param jid
     *         the JID
     * @param key
     *         the key
     * @return the status observable
     */
    public Observable<String> joinRoom(final Activity activity, final String ownerJid, final String jid, final String key) {
        // Nothing is sent until the observable is subscribed; each subscription runs performJoin
        // again with its own emitter.
        return Observable.create(source -> performJoin(jid, activity, key, ownerJid, source));
    }

    /**
     * Perform join using room key.
     *
     * @param jid
     *         the JID of the room
     * @param activity
     *         the activity
     * @param key
     *         the key
     * @param ownerJid
     *         the owner JID
     * @param emitter
     *         the reactive source
     * @throws Exception
     *         when failed
     */
    private void performJoin(final String jid, final Activity activity, String key, String ownerJid,
                             ObservableEmitter<String> emitter) throws Exception {
        // A join already in progress for this room ends the stream with "processing" instead of an
        // error, so subscribers must check the status string.
        if (!tryBeginJoin(jid, false)) {
            Logger2.logDebug("MUCManager", "Join room request is processing");
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.request_processing), Toast.LENGTH_SHORT).show();
            }
            emitter.onNext("processing");
            emitter.onComplete();
            return;
        }

        // join room
        final UserProfileData selfProfile = XsiSessionManager.getInstance().getUserProfile();
        // Assumes a cached user profile; the request carries the user's name, phone id and the
        // room key, which may be null for rooms without a key.
        MUCJoinRoomRequest requestJoinRoom = new MUCJoinRoomRequest();
        requestJoinRoom.setFirstName(selfProfile.getFirstName());
        requestJoinRoom.setLastName(selfProfile.getLastName());
        // The own phone number is preferred; the extension is used when the number is empty.
        String phoneId = TextUtils.isEmpty(selfProfile.getOwnPhoneNumber()) ? selfProfile.getExtension() : selfProfile.getOwnPhoneNumber();
        requestJoinRoom.setPhoneId(phoneId);
        requestJoinRoom.setMucKey(key);

        // The join request stays registered in pendingRequests until a response decides its
        // outcome.
        HttpManager.getInstance().joinRoom(jid, requestJoinRoom, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // isSubscriber records that the emitter was handed over to fetchRoomConfigForJoin,
                // which will complete it later, so this callback must not complete it as well.
                boolean isSuccess = false;
                boolean isSubscriber = false;
                UMSResponse joinRoomResponse = response.body();
                if (joinRoomResponse != null && joinRoomResponse.getStatus() != null && !TextUtils.isEmpty(joinRoomResponse.getStatus().getCode())) {

                    // Code 0000101 means the server accepted the request but confirmation comes by
                    // push: a MUC_SELF_JOIN entry is recorded and the 5 second fallback timer
                    // started.
                    if (joinRoomResponse.getStatus().getCode().equalsIgnoreCase("0000101")) {
                        isSuccess = true;
                        addPendingRequest(jid, "MUC_SELF_JOIN");
                        schedulePushTimeout();
                    } else if (joinRoomResponse.getStatus().getCode().equalsIgnoreCase("0000102")) {
                        // Code 0000102 counts as success without waiting for a push; the room list
                        // is refreshed directly instead.
                        isSuccess = true;

                        // call refresh activerooms, so the rooms list can be updated.
                        refreshActiveRooms();

                    } else if ("mucKey Is Missing or empty field"
                            .equalsIgnoreCase(joinRoomResponse.getStatus().getMessage())) {
                        // The locked-room case is recognised by the status message text, not by a
                        // code, so it depends on the server's exact wording (compared ignoring
                        // case).
                        Logger2.logDebug("MUCManager", "JoinRoom is locked, request for access");
                        if (activity != null && !TextUtils.isEmpty(ownerJid)) {
                            // Forcing restarts the 60 second window, so the pending entry now
                            // covers the configuration fetch and any access dialog that follows.
                            tryBeginJoin(jid, true);
                            fetchRoomConfigForJoin(activity, ownerJid, jid, emitter);
                            isSubscriber = true;
                        }
                    }
                }

                // Except when the emitter was handed on, the join entry is cleared before
                // emitting, so a later attempt for the same room is not reported as processing.
                if (!isSubscriber) {
                    removePendingRequest(jid, "MUC_JOIN_REQUEST");
                    if (isSuccess) {
                        emitter.onNext("success");
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception("error"));
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                // Transport failures also clear the pending entry, so the user can retry at once.
                removePendingRequest(jid, "MUC_JOIN_REQUEST");
                emitter.onError(t);
            }
        });
    }

    /**
     * Fetch the room configuration on click of join room. If join required approval present, show confirmation dialog
     * to join, otherwise perform join without approval.
     *
     * @param activity
     *         the activity
     * @param ownerJid
     *         the owner JID
     * @param jid
     *         the JID
     * @param emitter
     *         the status source
     */
    private void fetchRoomConfigForJoin(final Activity activity, final String ownerJid, final String jid, final Emitter<String> emitter) {
        // Completes the emitter with "success" once a configuration with a config section arrives,
        // whether it then joins directly or shows the access dialog; only a missing configuration
        // or a failure makes it an error.
        Logger2.logDebug("MUCManager", "Fetch room config " + ownerJid);
        // The client id is taken from preferences per user name and sent with the configuration
        // request.
        final String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        HttpManager.getInstance().fetchRoomConfiguration(clientId, jid, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                boolean isSuccess = false;
                if (response.isSuccessful() && response.body() != null) {
                    MUCRoomConfigResponse roomConfiguration = response.body();
                    if (roomConfiguration != null && roomConfiguration.getConfig() != null) {
                        isSuccess = true;
                        if (!roomConfiguration.isJoinRequiresApproval()) {
                            // The entry is removed first because requestJoinRoom calls
                            // tryBeginJoin without force; a fresh entry for this room would
                            // otherwise make that join return "processing".
                            removePendingRequest(jid, "MUC_JOIN_REQUEST");
                            requestJoinRoom(jid)
                                    .subscribe((status) -> onJoinSuccess(status),
                                            (e) -> onJoinError(e));

                        } else {
                            // The pending entry is left in place while the dialog is open; the
                            // dialog's buttons remove or refresh it.
                            showJoinAccessDialog(activity, ownerJid, jid, RoomAccessState.REQUEST);
                        }
                    }
                }

                // Rooms whose response lacks a config section take the error path here, together
                // with unsuccessful responses.
                if (isSuccess) {
                    emitter.onNext("success");
                    emitter.onComplete();
                } else {
                    removePendingRequest(jid, "MUC_JOIN_REQUEST");
                    emitter.onError(new Exception("error"));
                }
            }

            // Empty consumers for the inner join; passing an error consumer keeps RxJava from
            // sending the error to its global error handler.
            private static void onJoinError(Throwable t) throws Exception {
            }

            private static void onJoinSuccess(String s) throws Exception {
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                // Failure clears the pending entry and reports a generic error rather than the
                // network throwable.
                Logger2.logException("MUCManager", "Failed to fetch others room config", t);
                removePendingRequest(jid, "MUC_JOIN_REQUEST");
                emitter.onError(new Exception("error"));
            }
        });
    }

    /**
     * Show join access dialog when the room is locked, to request for approval to join to the room.
     *
     * @param activity
     *         the activity
     * @param ownerJid
     *         the owner JID
     * @param jid
     *         the JID
     * @param accessState
     *         the access state
     */
    private void showJoinAccessDialog(final Activity activity, final String ownerJid, final String jid,
                                      final RoomAccessState accessState) {

        // Any progress dialog is hidden first, because this dialog replaces the join progress
        // indicator; the title uses the owner's contact name or, failing that, the owner JID.
        Logger2.logDebug("MUCManager", "show confirmation dialog to join room access :: " + ownerJid);
        AppUtils.hideProgressDialog();
        Contact2 contact = ContactsManager.getInstance().findContactById(ownerJid);
        String displayName = contact != null ? AppUtils.getDbDefaultDisplayName(contact) : ownerJid;
        String title = context.getString(R.string.access_to_room_title, displayName);
        String message;
        String positiveText;
        // The state only chooses texts: DECLINED and TIMEOUT offer a retry button, REQUEST offers
        // to request access; the positive button sends the same authorisation request in each
        // case.
        if (accessState == RoomAccessState.DECLINED) {
            message = context.getString(R.string.access_to_room_declined);
            positiveText = context.getString(R.string.retry);
        } else if (accessState == RoomAccessState.TIMEOUT) {
            message = context.getString(R.string.access_to_room_time_out);
            positiveText = context.getString(R.string.retry);
        } else {
            message = context.getString(R.string.access_to_room_content);
            positiveText = context.getString(R.string.request_access);
        }

        // Both buttons share this listener and are told apart by the button constant.
        AppUtils.showAlertDialog(activity, title, message,
                positiveText, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE) {

                            // send request to access join room
                            Observable<String> source = requestAuthorisation(ownerJid, jid);
                            // The progress dialog stays up until onAccepted or onAcceptFailed
                            // hides it.
                            AppUtils.showProgressDialog(activity, "");
                            source.subscribe((status) -> onAccepted(status),
                                    (e) -> onAcceptFailed(jid, e));
                        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                            // Cancelling clears the pending join and notifies database observers
                            // with the cancel-join URI; this reads the database through
                            // activityRef, so setActivity must have been called.
                            removePendingRequest(jid, "MUC_JOIN_REQUEST");

                            // notify observers that joining the room was cancelled
                            DatabaseManager database = ((IrisApp) activityRef.get().getApplicationContext()).getDatabase();
                            if (database != null) {
                                database.dispatchChange(false, Uri.parse(context.getString(R.string.canceljoinroomupdate)));
                            }
                        }
                    }
                    // Success only means the access request was sent; the owner's answer arrives
                    // later as MUC_JOIN_ACCEPTED or MUC_JOIN_REJECTED, and the 5 second timer
                    // fetches the queue if that push is late.
                    private void onAccepted(String s) throws Exception {
                        AppUtils.hideProgressDialog();
                        schedulePushTimeout();
                    }

                    // Clearing the pending entry lets the user try again immediately instead of
                    // waiting out the 60 second window.
                    private void onAcceptFailed(String s, Throwable e) throws Exception {
                        removePendingRequest(s, "MUC_JOIN_REQUEST");
                        AppUtils.hideProgressDialog();
                    }
                });
    }

    /**
     * Request for join access, when the room join is locked.
     *
     * @param ownerJid
     *         the owner JID
     * @param jid
     *         the JID
     * @return the status observable
     */
    private Observable<String> requestAuthorisation(final String ownerJid, final String jid) {

        // The request object is built when this method runs, but it is sent only when the returned
        // observable is subscribed.
        Logger2.logDebug("MUCManager", "send request to authorise the join room " + ownerJid);
        // Forcing gives the room a fresh pending join entry, so a join started within the next 60
        // seconds reports "processing".
        tryBeginJoin(jid, true);
        String clientId =
                PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        AuthoriseMUCJoinRoomRequest requestJoinRoom = new AuthoriseMUCJoinRoomRequest();
        requestJoinRoom.setOwner(ownerJid);
        DirectoryEntry user = ContactsManager.getInstance().getCurrentUser();
        if (user != null) {
            // The first name falls back to the display name when empty; the request is sent
            // without names if there is no current user.
            String name = !TextUtils.isEmpty(user.getFirstName()) ? user.getFirstName() : user.getDisplayName();
            requestJoinRoom.setFirstName(name);
            requestJoinRoom.setLastName(user.getLastName());
        }
        // The timeout is sent as the string "60", matching the 60 second window that tryBeginJoin
        // uses.
        requestJoinRoom.setTimeout("60");
        // Each subscription sends another authorisation request with the same request object.
        return Observable.create(source -> sendAuthorisation(clientId, jid, requestJoinRoom, source));
    }

    /**
     * Send authorisation.
     *
     * @param clientId
     *         the client id
     * @param jid
     *         the JID
     * @param requestJoinRoom
     *         the join request
     * @param source
     *         by reactive
     * @throws Exception
     *         when failed.
     */
    private void sendAuthorisation(String clientId, final String jid, AuthoriseMUCJoinRoomRequest requestJoinRoom,
                                   final ObservableEmitter<String> source) throws Exception {
        // Only status code 0000303 counts as sent; any other body, an empty body or a missing
        // status turns into an error.
        HttpManager.getInstance().authoriseToJoinRoom(clientId, jid, requestJoinRoom, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse joinResponse = response.body();
                    if (joinResponse.getStatus() != null) {
                        if ("0000303"
                                .equalsIgnoreCase(joinResponse.getStatus().getCode())) {
                            Logger2.logDebug("MUCManager", "Muc join room access request sent");
                            source.onNext("success");
                            source.onComplete();
                            return;
                        }
                    }
                }

                // Routing to onFailure with a null throwable shares its logging and error
                // emission; the logged exception is then null.
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.logException("MUCManager", "Failed to send request to authorise the join room", t);
                source.onError(new Exception("error"));
            }
        });

    }

    /**
     * Accept join accepted. Join rooms as owner approved.
     *
     * @param data
     *         the data
     */
    public void acceptJoinAccepted(final Bundle data) {
        // The push bundle supplies starting values, but stored join_accepted rows override them
        // field by field; at most one join is started per call.
        String mucKey = null;
        String jid = null;
        String user = null;

        // from push notification
        if (data != null) {
            // The bundle keys are muckey, mucroom and sender, as sent with the MUC_JOIN_ACCEPTED
            // push.
            mucKey = data.getString("muckey");
            jid = data.getString("mucroom");
            user = data.getString("sender");
            Logger2.logDebug("MUCManager", "Subscriber request accepted ");
        }

        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        // from stored muc_info
        List<MUCInfo> accepts = getInstance().queryMucInfo("join_accepted");
        // Variables are not reset between iterations, so a field empty in one row keeps the value
        // from the bundle or an earlier row.
        if (accepts != null && accepts.size() > 0) {
            for (MUCInfo accepted : accepts) {
                if (!TextUtils.isEmpty(accepted.getMucKey())) {
                    mucKey = accepted.getMucKey();
                }

                if (!TextUtils.isEmpty(accepted.getParticipantNick())) {
                    user = accepted.getParticipantNick();
                }

                if (!TextUtils.isEmpty(accepted.getRoomJid())) {
                    jid = accepted.getRoomJid();
                }

                // All three values are needed: the room key and JID for the join, and the user as
                // owner JID and as the deletion key.
                if (TextUtils.isEmpty(mucKey) || TextUtils.isEmpty(jid) || TextUtils.isEmpty(user)) {
                    continue;
                }

                Logger2.logDebug("MUCManager", "Join Room " + user);
                // Removing the pending entry first keeps performJoin's tryBeginJoin check from
                // reporting "processing" for this join.
                removePendingRequest(jid, "MUC_JOIN_REQUEST");
                // Passing the user as owner lets a locked response go through
                // fetchRoomConfigForJoin only when an activity is given; here the activity is
                // null.
                joinRoom(null, user, jid, mucKey)
                        .subscribe((status) -> ignoreValue(status),
                                (e) -> ignoreErrorQuietly(e));
                // delete the join_accepted
                database.deleteMucInfos(user, 4, "join_accepted");
                // Rows are deleted by participant, type 4 and action join_accepted, then the loop
                // stops so later accepted rows wait for the next call.
                break;
            }
        }
    }

    /**
     * Handle join rejected. Show confirmation dialog to join rooms when owner rejects the join access.
     *
     * @param activity
     *         the activity
     */
    public void handleJoinRejected(final Activity activity) {
        // Reads the stored rejection instead of the push payload, so it also works when started by
        // a broadcast with no data.
        Logger2.logDebug("MUCManager", "Subscriber request rejected");

        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        // from stored muc_info
        List<MUCInfo> rejects = getInstance().queryMucInfo("join_rejected");
        if (rejects != null && rejects.size() > 0) {
            // Only the first stored rejection is handled per call.
            MUCInfo rejected = rejects.get(0);
            if (rejected != null) {
                Logger2.logDebug("MUCManager", "Subscriber request rejected retry");
                // The participant nick of the stored row is passed as the owner JID, and the
                // dialog offers a retry; the row is deleted right after the dialog is shown, not
                // when the user answers.
                showJoinAccessDialog(activity, rejected.getParticipantNick(), rejected.getRoomJid(), RoomAccessState.DECLINED);

                // delete the join_rejected
                database.deleteMucInfos(rejected.getParticipantNick(), 4, "join_rejected");
            }
        }
    }

    /**
     * Query the MUC_INFO of given type.
     *
     * @param type
     *         the type
     * @return the list
     */
    public List<MUCInfo> queryMucInfo(String type) {
        // Type 4 holds join_request, join_accepted and join_rejected rows, as processQueueResponse
        // assigns; returns null when the database is unavailable.
        final DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            return database.getMucInfosByType(4, type);
        }
        return null;
    }

    /**
     * Accept guest request.
     *
     * @param mucInfo
     *         the INFO
     * @return the status observable
     */
    public Observable<String> acceptGuestRequest(final MUCInfo mucInfo) {
        // Deferred: the accept request is sent once per subscription.
        return Observable.create(source -> sendAcceptGuest(mucInfo, source));
    }

    /**
     * Send accept to guest join request and delete entry from MUC_INFO table.
     *
     * @param mucInfo
     *         the INFO
     * @param source
     *         the source
     * @throws Exception
     *         the exception
     */
    private void sendAcceptGuest(MUCInfo mucInfo, final ObservableEmitter<String> source) throws Exception {
        // Row-based variant: the participant nick is used both as the guest to accept and as the
        // request's iq id.
        final String user = mucInfo.getParticipantNick();
        final String jid = mucInfo.getRoomJid();

        String clientId =
                PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(user);

        // Status code 0000702 is the only success; the join_request rows for that participant are
        // then deleted and observers notified.
        HttpManager.getInstance().acceptSubscriber(clientId, jid, user,
                mucGuestRequest, new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        if (response.body() != null) {
                            UMSResponse guestRoomResponse = response.body();
                            if (guestRoomResponse != null) {
                                if (guestRoomResponse.getStatus() != null) {
                                    if ("0000702"
                                            .equalsIgnoreCase(guestRoomResponse.getStatus().getCode())) {
                                        Logger2.logDebug("MUCManager", "Muc join room accept request sent");
                                        ((IrisApp) context.getApplicationContext()).getDatabase().deleteMucInfos(user, 4, "join_request");
                                        removeGuestNotification(user);

                                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));

                                        source.onNext("success");
                                        source.onComplete();
                                        return;
                                    }
                                }
                            }
                        }

                        // Any other response is treated like a transport failure, so the
                        // subscriber always gets either success or one error.
                        onFailure(call, null);
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Logger2.logException("MUCManager", "Failed to accept the join room", t);
                        source.onError(new Exception("Error in accept room access"));
                    }
                });
    }

    /**
     * Reject guest request. Send decline to guest join request and delete entry from MUC_INFO table.
     *
     * @param mucInfo
     *         the INFO
     * @return the status observable
     */
    public Observable<String> rejectGuestRequest(MUCInfo mucInfo) {
        // Deferred like acceptGuestRequest; nothing is sent until subscription.
        return Observable.create(source -> sendRejectGuest(mucInfo, source));
    }

    /**
     * Send reject to guest join request and delete entry from MUC_INFO table.
     *
     * @param muc_info
     *         the muc_info
     * @param source
     *         the source
     * @throws Exception
     *         the exception
     */
    private void sendRejectGuest(MUCInfo muc_info, final ObservableEmitter<String> source) throws Exception {
        // Mirrors sendAcceptGuest with the reject endpoint; the nick again doubles as the iq id.
        final String user = muc_info.getParticipantNick();
        final String jid = muc_info.getRoomJid();

        String clientId =
                PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(user);
        HttpManager.getInstance().rejectSubscriber(clientId, jid, user,
                mucGuestRequest, new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        if (response.body() != null) {
                            UMSResponse guestRoomResponse = response.body();
                            if (guestRoomResponse != null) {
                                if (guestRoomResponse.getStatus() != null) {
                                    // Status code 0000802 is the only success here.
                                    if ("0000802"
                                            .equalsIgnoreCase(guestRoomResponse.getStatus().getCode())) {
                                        Logger2.logDebug("MUCManager", "Muc join room reject request sent");
                                        ((IrisApp) context.getApplicationContext()).getDatabase().deleteMucInfos(user, 4, "join_request");
                                        removeGuestNotification(user);

                                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));

                                        source.onNext("success");
                                        source.onComplete();
                                        return;
                                    }
                                }
                            }
                        }

                        // Non-matching responses produce the same generic error message as the
                        // accept path.
                        onFailure(call, null);
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        Logger2.logException("MUCManager", "Failed to reject the join room", t);
                        source.onError(new Exception("Error in accept room access"));
                    }
                });
    }

    /**
     * Leave all rooms.
     */
    public void leaveAllRooms() {
        // Only the last room is left silently, so responses are handled for every other room. With
        // three rooms, size goes 3→2 (not silent), 1 (not silent), 0 (silent).
        if (roomList != null) {
            int size = roomList.size();
            for (String jid: roomList) {
                // roomList is not changed here; it is updated later when refreshActiveRooms stores
                // the server's list.
                leaveRoom(jid, (--size) <= 0);
            }
        }
    }

    /**
     * Sends leave room request.
     *
     * @param jid
     *         the JID of the room.
     */
    public void leaveRoom(final String jid, final boolean silent) {
        // With silent true the response is ignored, so no pending leave entry, push timer or room
        // refresh follows.
        Logger2.logDebug("MUCManager", "Called leaveRoom method");
        sendLeaveRoom(jid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // Assumes a status in the body; only a non-null body is examined.
                if (!silent) {
                    UMSResponse leaveRoomResponse = response.body();
                    if (leaveRoomResponse != null) {
                        String leaveStatus = leaveRoomResponse.getStatus().getCode();

                        // wait for the self leave push message
                        if (leaveStatus.equalsIgnoreCase("0000201")) {
                            // Code 0000201 means the leave is confirmed later by push, so the
                            // request is recorded and the fallback timer started.
                            addPendingRequest(jid, "MUC_SELF_LEAVE");
                            schedulePushTimeout();
                        }
                        // call refresh activerooms, so the rooms list can be updated.
                        else if (leaveStatus.equalsIgnoreCase("0000202")) {
                            // Code 0000202 is treated as already done; the room list is refreshed
                            // at once.
                            refreshActiveRooms();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.logException("MUCManager", "Unable to leave room ", t);
            }

        });
    }

    /**
     * Send leave room request.
     *
     * @param jid
     *         the JID of the room
     * @param callback
     *         the callback
     */
    private void sendLeaveRoom(final String jid, Callback<UMSResponse> callback) {
        // A null callback is replaced by one that only logs, so callers may fire and forget.
        Logger2.logDebug("MUCManager", "Called leaveRoom method");

        // The default callback logs the room JID on any response, successful or not.
        final Callback<UMSResponse> responseCallback = callback != null ? callback : new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                Logger2.logDebug("MUCManager", "Left the room " + jid);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.logException("MUCManager", "Unable to leave room ", t);
            }
        };

        HttpManager.getInstance().leaveRoom(jid, responseCallback);
    }

    /**
     * Send the leave request for all the rooms.
     */
    private void leaveAllOnLogout() {
        // call leaveRoom api for all the rooms list
        if (roomList != null) {
            // Sends one leave request per room without waiting for answers, then removes the
            // stored list; the in-memory list stays until the instance is reset.
            Logger2.logDebug("MUCManager", "onLogout");
            for (String roomId : roomList) {
                // call the leave room http api here.
                sendLeaveRoom(roomId, null);
            }
            // Removing the preference keeps a later instance from loading rooms of the signed-out
            // user.
            PreferenceUtil.removeUserValue("MUC_ACTIVE_ROOM_LIST");
        }
    }

    /**
     * on Logout of the app, leave from all the rooms.
     */
    public static void onLogout() {
        // Does nothing when no instance was created, so signing out never creates one just to
        // leave rooms.
        if (instance != null) {
            instance.leaveAllOnLogout();
        }
    }

    /**
     * Update participant list when self join in MUC room.
     *
     * @param muc
     *         the muc
     * @param jid
     *         the jid
     */
    private void updateParticipantList(final MUCBaseInfo muc, String jid) {
        // get the participants list and update them in the db
        fetchParticipants(jid, new Callback<MUCParticipantList>() {
            // Runs through fetchParticipants, which calls this listener only after it has cached
            // the list and dispatched its own change.
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                final MUCParticipantList participants = response.body();
                // Accepts status codes 0000004 and 1000601, the same pair fetchParticipants
                // checks.
                if (participants != null && (participants.getStatus().getCode().equalsIgnoreCase("0000004")
                        || participants.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    List<MUCParticipant> users = participants.getParticipants();
                    if (users != null && users.size() > 0) {

                        StringBuilder userFirstNameList = new StringBuilder();
                        // Participants with no first name are looked up among stored contacts by
                        // JID; those not found are left out of the summary.
                        for (MUCParticipant user: users) {
                            if (TextUtils.isEmpty(user.getFirstName())) {
                                Contact2 contact = ContactsManager.getInstance().findContactInDatabase(user.getJid());
                                if (contact != null) {
                                    userFirstNameList.append(contact.getFirstname());
                                    userFirstNameList.append(", ");
                                }
                            } else {
                                userFirstNameList.append(user.getFirstName());
                                userFirstNameList.append(", ");
                            }
                        }

                        // strip the trailing separator
                        if (userFirstNameList.length() >= 2) {
                            // Removes the trailing ", " separator: "A, B, " becomes "A, B". The
                            // length check avoids deleting from an empty builder when no name was
                            // found.
                            userFirstNameList.deleteCharAt(userFirstNameList.length() - 1);
                            userFirstNameList.deleteCharAt(userFirstNameList.length() - 1);
                        }

                        String mucFirstNameList = userFirstNameList.toString();

                        //lets update database
                        muc.setParticipants(mucFirstNameList);
                        // The joined names are stored on the queue entry and saved again, so the
                        // self-join row carries the room's participant summary shown by
                        // buildActivityText.
                        List<MUCBaseInfo> dbmuc = new ArrayList<MUCBaseInfo>();
                        dbmuc.add(muc);
                        ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfos(dbmuc);
                    }
                }

            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {
            }
        });
    }

    /**
     * Maps a MUC queue action to a MUC event.
     *
     * @param self
     *         the self
     * @param action
     *         the action
     * @return the string
     */
    private String mapAction(boolean self, String action) {
        // Case-insensitive: (true, "Join") gives "MUC_SELF_JOIN", (false, "kick") gives
        // "MUC_PARTICIPANT_KICK".
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("leave")) {
                return self ? "MUC_SELF_LEAVE" : "MUC_PARTICIPANT_LEAVE";
            } else if (action.equalsIgnoreCase("join")) {
                return self ? "MUC_SELF_JOIN" : "MUC_PARTICIPANT_JOIN";
            } else if (action.equalsIgnoreCase("kick")) {
                return self ? "MUC_SELF_KICK" : "MUC_PARTICIPANT_KICK";
            }
        }

        // Any other action, including "created" and the join_* access actions, maps to the empty
        // string, which matches no event type or pending request.
        return "";
    }

    /**
     * Process the mucqueue response and save.
     *
     * @param queueResponse
     *         the queue response
     */
    private void processQueueResponse(MUCQueueResponse queueResponse) {
        // Collects guest, room and invite entries into one list with a MUC info type each (2
        // guests, 1 plain room events, 4 access requests and answers, 3 invites) and saves them in
        // one call at the end; failed, created and some join_request entries are left out.
        String action;
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (queueResponse != null) {
            List<MUCBaseInfo> infos = new ArrayList<>();

            final List<MUCBaseInfo> mucGCInfo = queueResponse.getMucGCInfo();
            if (mucGCInfo != null && mucGCInfo.size() > 0) {
                for (MUCBaseInfo guestInfo : mucGCInfo) {
                    // Guest entries are saved as they come, apart from the default timeout.
                    guestInfo.setMucInfoType(2);
                    ensureTimeout(guestInfo);
                    infos.add(guestInfo);
                }
            }

            final List<MUCBaseInfo> mucInfo = queueResponse.getMucInfo();
            if (mucInfo != null && mucInfo.size() > 0) {
                // Picks the user's "created" and join entries, run synchronously on the calling
                // thread, to find repeated entries before the main loop.
                List<MUCBaseInfo> selfList = Observable.fromIterable(mucInfo)
                        .filter((mucBaseInfo) -> isJoinOrCreate(mucBaseInfo))
                        .toList().blockingGet();
                if (selfList != null && selfList.size() > 0) {
                    // Sorts newest first: the comparator returns -1 when the left timestamp is
                    // larger.
                    Collections.sort(selfList, new Comparator<MUCBaseInfo>() {
                        @Override
                        public int compare(MUCBaseInfo one, MUCBaseInfo other) {
                            return compareByCreatedTs(one, other);
                        }

                        public int compareByCreatedTs(MUCBaseInfo lhs, MUCBaseInfo rhs) {
                            // Timestamps are unboxed, so each entry must carry one; equal values
                            // compare as 0.
                            return lhs.getCreatedTs() > rhs.getCreatedTs() ? -1 : (lhs.getCreatedTs().equals(rhs.getCreatedTs()) ? 0 : 1);
                        }
                    });

                    // After sorting, the first created and first join entry seen are the newest of
                    // each kind.
                    MUCBaseInfo lastCreated = null;
                    MUCBaseInfo lastJoined = null;

                    List<MUCBaseInfo> removeCreatedDupilcate = new ArrayList<MUCBaseInfo>();
                    List<MUCBaseInfo> removeJoinDuplicate = new ArrayList<MUCBaseInfo>();

                    // Any older entry that matches the newest of its kind in room, status and
                    // participant is marked for removal; entries are compared with that newest
                    // one, not with each other.
                    for (MUCBaseInfo item: selfList) {
                        final String room = item.getRoomJid();
                        final String status = item.getStatus();
                        final String participant = item.getParticipantNick();

                        action = mapAction(true, item.getAction());

                        if (item.getAction().equalsIgnoreCase("created")) {

                            if (lastCreated == null) {
                                lastCreated = item;
                            } else {
                                // For example, three created entries for the same room, status and
                                // participant keep only the newest; an older one for another room
                                // is kept.
                                if (lastCreated.getRoomJid().equalsIgnoreCase(room) && lastCreated.getStatus().equalsIgnoreCase(status) &&
                                        lastCreated.getParticipantNick().equalsIgnoreCase(participant)) {
                                    removeCreatedDupilcate.add(item);
                                }
                            }
                        } else if (action.equalsIgnoreCase("MUC_SELF_JOIN")) {
                            if (lastJoined == null) {
                                lastJoined = item;
                            } else {
                                if (lastJoined.getRoomJid().equalsIgnoreCase(room) && lastJoined.getStatus().equalsIgnoreCase(status) &&
                                        lastJoined.getParticipantNick().equalsIgnoreCase(participant)) {
                                    removeJoinDuplicate.add(item);
                                }
                            }
                        }

                    }


                    // When the newest created and newest join entries are within 60 seconds of
                    // each other in either order, the join entry is dropped and that room is left
                    // (not silently). For instance created at 100000 and joined at 130000 differ
                    // by 30000, below 60000. The rooms of the two entries are not compared.
                    if (lastCreated != null && lastJoined != null && lastCreated.getCreatedTs() != null
                            && lastJoined.getCreatedTs() != null) {
                        // Both timestamps must be positive; a zero or negative value skips the
                        // check.
                        if ((lastCreated.getCreatedTs() > 0 && lastJoined.getCreatedTs() > 0) &&
                                ((lastJoined.getCreatedTs() - lastCreated.getCreatedTs() < 60000 && lastJoined.getCreatedTs() - lastCreated.getCreatedTs() >= 0)
                                        || (lastCreated.getCreatedTs() - lastJoined.getCreatedTs() < 60000 && lastCreated.getCreatedTs() - lastJoined.getCreatedTs() >= 0))) {
                            // Removing from the response's own list means the main loop below
                            // never sees this entry.
                            mucInfo.remove(lastJoined);
                            getInstance().leaveRoom(lastJoined.getRoomJid(), false);
                        }
                    }

                    // Marked entries are removed by object equality from the full entry list, not
                    // only from the filtered copy.
                    for (MUCBaseInfo duplicate: removeCreatedDupilcate) {
                        mucInfo.remove(duplicate);
                    }

                    for (MUCBaseInfo duplicate: removeJoinDuplicate) {
                        mucInfo.remove(duplicate);
                    }
                }

                // Decides per entry whether to skip it or save it with a MUC info type, and
                // triggers side effects such as room configuration fetches and kick dialogs.
                for (MUCBaseInfo item: mucInfo) {
                    action = mapAction(true, item.getAction());
                    // Failed entries are logged and never saved; only a failed self leave shows a
                    // toast, built with the application context.
                    if ("failure".equalsIgnoreCase(item.getStatus())) {
                        Logger2.logDebug("MUCManager", "Error Code : " + item.getErrorCode() +
                                "Error Type : " + item.getErrorType());

                        if ("MUC_SELF_LEAVE".equalsIgnoreCase(action)) {
                            Toast.makeText(context, context.getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
                        }
                        continue;
                    } else if("created".equals(item.getAction())){
                        // A room creation only triggers the configuration fetch, which returns
                        // early when a configuration is already held; the entry itself is not
                        // saved.
                        Logger2.logDebug("MUCManager", "[CreateRoom] Muc Room create action");
                        if (!TextUtils.isEmpty(item.getRoomJid())) {
                            fetchRoomConfiguration();
                        }
                        continue;
                    } else if("join_request".equals(item.getAction())
                            || "join_accepted".equals(item.getAction())
                            || "join_rejected".equals(item.getAction())) {
                        //When moderation of myroom is disabled, join request should not be shown
                        if("join_request".equals(item.getAction())) {
                            // join_request rows are dropped when moderated My Room is disabled;
                            // accepted and rejected answers are kept regardless.
                            if(!FeatureFlags.getInstance().getModeratedMyRoom()) {
                                continue;
                            }
                        }
                        // Type 4 is what queryMucInfo and the join_accepted and join_rejected
                        // handling read.
                        item.setMucInfoType(4);
                    } else {
                        // Everything else, including join, leave and kick, is saved as type 1.
                        item.setMucInfoType(1);
                        if ("kick".equalsIgnoreCase(item.getAction())) {
                            // Kick dialogs appear only for rooms in the active list and only while
                            // a live activity is attached.
                            if (roomList != null && roomList.contains(item.getRoomJid())) {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    UserProfileData selfProfile = XsiSessionManager.getInstance().getUserProfile();
                                    // The user's own room chat id, built from the IMP id, tells
                                    // whether the kick happened in the user's own room.
                                    final String chatId = RoomManager.getInstance().getChatId(null, selfProfile.getImpId());
                                    String roomJid = item.getRoomJid();
                                    String ownerFullName = null;
                                    // The owner's name comes only from the participant cache; if
                                    // the room's list was never fetched, ownerFullName stays null
                                    // in the message.
                                    List<MUCParticipant> participants = getParticipants2(roomJid);
                                    if (participants != null) {
                                        for (MUCParticipant participant : participants) {
                                            if ("Owner".equalsIgnoreCase(participant.getAffiliation())) {
                                                ownerFullName = AppUtils.combineNames(participant.getFirstName(), participant.getLastName());
                                            }
                                        }
                                    }

                                    // In the user's own room the dialog names the removed person;
                                    // elsewhere it is shown only when the user is the one removed,
                                    // naming the owner.
                                    if (!TextUtils.isEmpty(chatId) && chatId.equalsIgnoreCase(roomJid)) {
                                        String fullName = AppUtils.combineNames(item.getFirstName(), item.getLastName());
                                        String content = context.getResources().getString(R.string.room_dismissal_content_owner, fullName);
                                        AppUtils.showAlertDialog(activity, context.getString(R.string.room_dismissal_title), content, context.getString(R.string.ok), null, null);
                                    } else {
                                        if (selfProfile.getImpId().equalsIgnoreCase(item.getParticipantNick())) {
                                            String content = context.getResources().getString(R.string.room_dismissal_content, ownerFullName);
                                            AppUtils.showAlertDialog(activity, context.getString(R.string.room_dismissal_title), content, context.getString(R.string.ok), null, null);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // for own entries, clear the matching pending request
                    if (XsiSessionManager.getInstance().getUserProfile().getImpId().equalsIgnoreCase(item.getParticipantNick())) {
                        // For the user's own entries a self join also refreshes the room's
                        // participant summary, and the pending request matching the mapped action
                        // is cleared; for unmapped actions the action is empty and nothing
                        // matches.
                        if ("MUC_SELF_JOIN".equalsIgnoreCase(action)) {
                            updateParticipantList(item, item.getRoomJid());
                        }
                        // Clearing here is what lets a confirmed join or leave stop blocking
                        // tryBeginJoin before the 60 second window ends.
                        removePendingRequest(item.getRoomJid(), action);
                    }

                    // Saved entries always get a positive timeout, defaulting to 3600 when
                    // missing.
                    ensureTimeout(item);
                    infos.add(item);

                }
            }



            final List<MUCBaseInfo> inviteInfo = queueResponse.getMucInviteInfo();
            if (inviteInfo != null && inviteInfo.size() > 0) {
                for (MUCBaseInfo invite : inviteInfo) {
                    // Same filter as showRoomInvite: invites to "-unique-" rooms or rooms already
                    // active are only logged.
                    if (!TextUtils.isEmpty(invite.getRoomJid()) && (invite.getRoomJid().contains("-unique-") || isActiveRoom(invite.getRoomJid()))) {
                        Logger2.logDebug("MUCManager", "Ignore room invite " + invite.getRoomJid());
                    } else {
                        Logger2.logDebug("MUCManager", invite.getCreatedTs() + "  :   " + System.currentTimeMillis());
                        // Type 3 is what dispatchQueueUpdates and showNextInvite read as pending
                        // invites.
                        invite.setMucInfoType(3);
                        infos.add(invite);
                        ensureTimeout(invite);
                    }
                }
            }
            // Saved even when empty; the database calls are made on whatever thread delivered the
            // response.
            database.saveMucInfos(infos);
        }
    }

    /**
     * "created" is tested on the raw action because mapAction returns the empty string for it.
     * Declared to throw Exception so it fits RxJava's filter predicate.
     */
    private boolean isJoinOrCreate(MUCBaseInfo mucBaseInfo) throws Exception {
        final String action = mapAction(true, mucBaseInfo.getAction());
        return mucBaseInfo.getAction().equalsIgnoreCase("created") || action.equalsIgnoreCase("MUC_SELF_JOIN");
    }

    /**
     * Null or non-positive timeouts become 3600; positive values are left as they are.
     */
    private void ensureTimeout(MUCBaseInfo invite) {
        if (invite != null && (invite.getTimeout() == null || invite.getTimeout() <= 0)) {
            invite.setTimeout(3600L);
        }
    }

    /**
     * Checks if active rooms list has given room.
     *
     * @param jid
     *         the JID of the room
     * @return true, if successful
     */
    public boolean hasRoom(String jid) {
        // Unlike isActiveRoom, a room also matches when its JID starts with the given value, so a
        // bare room id matches its full JID; the prefix test is case-sensitive.
        if (roomList == null || TextUtils.isEmpty(jid)) {
            return false;
        }

        // Both branches apply the same test; streams need API level 24, so older devices use the
        // loop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return roomList.stream().anyMatch((room) -> matchesRoom(jid, room));
        }

        for (String room: roomList) {
            if (room.startsWith(jid) || room.equalsIgnoreCase(jid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared predicate for the stream branch; matches the loop below exactly.
     */
    private static boolean matchesRoom(String jid, String room) {
        return room.startsWith(jid) || room.equalsIgnoreCase(jid);
    }

    /**
     * Returns the live list, not a copy; it is null until a list has been stored.
     */
    public List<String> getRoomList2() {
        return roomList;
    }

    /**
     * Removes the room from the stored active rooms list.
     */
    public void removeRoom(String jid) {
        // Persists the shortened list only when the JID was actually present (exact,
        // case-sensitive match).
        if (roomList != null && roomList.remove(jid)) {
            PreferenceUtil.setUserString("MUC_ACTIVE_ROOM_LIST", new Gson().toJson(roomList));
        }
    }

    /**
     * Load stored the active rooms list from pref store.
     */
    private void loadRoomList() {
        // Failures to parse are logged and leave roomList as it was; an empty or missing
        // preference also leaves it unchanged rather than clearing it.
        try {
            Gson gson = new Gson();
            String json = PreferenceUtil.getUserString("MUC_ACTIVE_ROOM_LIST", "");
            if (!TextUtils.isEmpty(json)) {
                java.lang.reflect.Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                roomList = gson.fromJson(json, type);
                // Each time a stored list is loaded, the pending state in ScfModuleManager is
                // cleared when presence is enabled.
                if (AppUtils.isPresenceEnabled()) {
                    ScfModuleManager.getInstance().clearPending();
                }
            }
        } catch (Exception ex) {
            Logger2.logException("MUCManager", "Error while get stored room list", ex);
        }
    }

    /**
     * Refreshes active rooms list entries.
     */
    public void refreshActiveRooms() {
        // pendingRoom is cleared before the request, so getPendingRoom returns null until this
        // refresh finds a new room.
        pendingRoom = null;

        // Also makes sure the own room's configuration is loaded; that call returns early once the
        // configuration is held.
        getInstance().fetchRoomConfiguration();

        HttpManager.getInstance().getActiveRoomList(new Callback<MUCRoomListResponse>() {
            @Override
            public void onResponse(Call<MUCRoomListResponse> call, Response<MUCRoomListResponse> response) {
                // Results are dropped while no HomeScreenActivity is live or while it is signing
                // out, so a list fetched during sign-out is never stored.
                if (getActivity() == null || ((HomeScreenActivity)getActivity()).isSigningOut()){
                    return;
                }
                MUCRoomListResponse roomsResponse = response.body();
                if (roomsResponse != null && roomsResponse.getStatus() != null && !TextUtils.isEmpty(roomsResponse.getStatus().getCode())) {
                    // Status codes 0000004 and 0000005 are both accepted as a valid list.
                    if (roomsResponse.getStatus().getCode().equalsIgnoreCase("0000004") ||
                            roomsResponse.getStatus().getCode().equalsIgnoreCase("0000005")) {

                        List<String> roomListResponse = response.body().getRoomList();
                        // handle empty rooms list also, in case all rooms are left, roomList is empty

                        if (roomListResponse == null) {
                            // A missing list is treated as empty, so leaving the last room stores
                            // an empty list instead of keeping old rooms.
                            roomListResponse = new ArrayList<String>();
                        }

                        // find the latest joined room. get the diff from older to latest list
                        if (roomList != null) {
                            // Rooms in the new list that were not in the old one: old [A, B] and
                            // new [A, B, C] give diff [C], so C becomes pendingRoom. On the first
                            // load, with no old list, nothing is marked.
                            List<String> diff = new ArrayList<String>(roomListResponse);
                            diff.removeAll(roomList);
                            if (diff.size() > 0) {
                                pendingRoom = diff.get(0);
                            }
                        }

                        // The list is written to preferences and read back, so roomList always
                        // equals what is persisted.
                        PreferenceUtil.setUserString("MUC_ACTIVE_ROOM_LIST", new Gson().toJson(roomListResponse));
                        loadRoomList();

                        // notify observers that the room list changed
                        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            Uri mucRoomListUpdateUri = Uri.parse(context.getString(R.string.mucroomlistupdate));
                            Logger2.logDebug("MUCManager", "getActiveRoomList->dispatch for mucroomlist update");
                            database.dispatchChange(false, mucRoomListUpdateUri);
                        }

                        // Opens the most recently joined room; this casts the attached activity,
                        // which was checked above to be present.
                        if (!TextUtils.isEmpty(pendingRoom)) {
                            ((HomeScreenActivity) getActivity()).launchRecentJoinedRoom();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCRoomListResponse> call, Throwable t) {
                Logger2.logException("MUCManager", "getActiveRoomList.onFailure", t);
            }
        });
    }

    /**
     * Non-null only between a refresh that found a new room and the next refresh or setPendingRoom
     * call.
     */
    public String getPendingRoom() {
        return pendingRoom;
    }

    /**
     * Lets the home screen clear or set the room it will open next.
     */
    public void setPendingRoom(String pendingRoom) {
        this.pendingRoom = pendingRoom;
    }

    /**
     * Fetch room configuration and store in memory.
     */
    public void fetchRoomConfiguration() {
        // Fetches the user's own room configuration once and keeps it in memory and preferences
        // through setRoomConfig.
        Logger2.logDebug("MUCManager", "[CreateRoom]  Calling fetchRoomConfiguration");

        // Once set, the configuration is never fetched again by this instance; reset gives a fresh
        // instance that fetches again.
        if (roomConfig != null) {
            Logger2.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration already fetched");
            return;
        }

        // Rooms must be enabled in the UC configuration; otherwise no request is made.
        if (!CallController.getInstance().getUCConfiguration().isRoomsEnabled()) {
            Logger2.logDebug("MUCManager", "[CreateRoom]  fetchRoomConfiguration.roomsEnabled = false or Guest link is empty");
            return;

        }
        String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        DirectoryEntry user = ContactsManager.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        // The request needs both a current user and a non-empty chat id for the user's own room.
        String chatId = RoomManager.getInstance().getChatId(user.getId(), user.getImpId());
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        HttpManager.getInstance().fetchRoomConfiguration(clientId, chatId, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                Logger2.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration onResponse");

                if (response.isSuccessful() && response.body() != null) {
                    Logger2.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration isSuccessful");
                    MUCRoomConfigResponse roomConfigResponse = response.body();
                    // Successful responses replace the in-memory configuration and the stored
                    // copy; failures leave roomConfig null so a later call tries again.
                    setRoomConfig(roomConfigResponse);
                }
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                Logger2.logException("MUCManager", "[CreateRoom]  getActiveRoomList.onFailure", t);
            }
        });
    }

    /**
     * Returns the invitation text with optional guest link and audio dial-in lines, or null when
     * no room configuration is available or any step throws.
     */
    public String buildInvitationText(){
        try{
        MUCRoomConfigResponse roomConfiguration = loadRoomConfig();
        if (roomConfiguration != null) {
            String guestLink = buildGuestLink();
            // Dial-in number and conference id are joined as "number,id#": number D and id C give
            // "D,C#"; an empty dial-in number uses the alternate number without the id.
            String bridgeDetails = TextUtils.isEmpty(roomConfiguration.getDialInNumber())
                ? roomConfiguration.getAltDialInNumber()
                : roomConfiguration.getDialInNumber() + (TextUtils.isEmpty(roomConfiguration.getConferenceId()) ? ""
                        : "," + roomConfiguration.getConferenceId() + "#");

            UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
            String fullName = AppUtils.combineNames(profile.getFirstName(), profile.getLastName());
            StringBuilder inviteText = new StringBuilder();
            inviteText.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation), fullName)));
            // Without dial-in details in the configuration, the current user's bridge id is
            // converted and extended with the room id as "bridge,room#".
            if (TextUtils.isEmpty(bridgeDetails)) {
                Logger2.logDebug("MUCManager", "Bridgedetails in roomConfig is null");
                DirectoryEntry currentUser = ContactsManager.getInstance().getCurrentUser();
                bridgeDetails = currentUser.getBridgeId();
                if (bridgeDetails != null) {
                    bridgeDetails = XsiSessionManager.getBridgeId(bridgeDetails);
                    if (bridgeDetails != null) {
                        final String roomId = currentUser.getRoomId();
                        if (!TextUtils.isEmpty(roomId)) {
                            // When the user has no room id, the converted bridge id is used alone.
                            bridgeDetails = bridgeDetails + "," + roomId + "#";
                        }
                    }
                } else {
                    Logger2.logDebug("MUCManager", "bridgeDetails in ContactInfo is null");
                }
            }

            // The guest line is added only when buildGuestLink produced a link.
            if(!TextUtils.isEmpty(guestLink)) {
                inviteText.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_gc), guestLink)).toString());
            }
            // An empty but non-null bridge value still adds the audio line.
            if (bridgeDetails != null) {
                inviteText.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_audio), bridgeDetails)).toString());
            }
            return inviteText.toString();
        } else {
            Logger2.logDebug("MUCManager", "roomConfiguration is null");
        }
        } catch (Exception e) {
            Logger2.logException("MUCManager", e.getMessage(),e);
        }
        return null;
    }

    /**
     * Falls back to the stored JSON when nothing is held in memory; the parsed copy is returned
     * without being kept in roomConfig, so each such call parses again.
     */
    public MUCRoomConfigResponse loadRoomConfig() {
        if (roomConfig == null) {
            String config = PreferenceUtil.getUserString("KEY_ROOM_CONFIG", null);
            if(config != null){
              return  new Gson().fromJson(config, MUCRoomConfigResponse.class);
            }
        }
        return roomConfig;
    }

    /**
     * Builds the guest join link: the configured base URL followed by Base64 of "First
     * Last,userId,mucSeed,hashedRoomName". Returns null without a configuration, without a
     * configured guest URL, or on any exception.
     */
    public String buildGuestLink() {
        try{
        MUCRoomConfigResponse roomConfiguration = loadRoomConfig();
        if(roomConfiguration != null){
            UserProfileData profile = XsiSessionManager.getInstance().getUserProfile();
            StringBuilder inviteText = new StringBuilder();
            String guestLink = AppUtils.getConfigDetails().getGuestClientUrl();
            // A configuration without a guest client URL means no link and no guest line in the
            // invitation.
            if(guestLink == null) {
                Logger2.logDebug("MUCManager", "Guest Link not found in Config");
                return null;
            }
            // In UCaaS mode the configured URL is returned without any join parameters.
            if (AppUtils.isUcaasMode()) {
                return guestLink;
            }
            // Makes the URL end with a join parameter: "base" becomes "base?join=", "base?x=1"
            // becomes "base?x=1join=", "base?join" becomes "base?join="; a URL already ending in
            // "=" is left alone.
            if(!guestLink.endsWith("=")) {
                if (!guestLink.contains("?")) {
                    guestLink = guestLink + "?join=";
                } else if (!guestLink.contains("join")) {
                    guestLink = guestLink + "join=";
                } else {
                    guestLink = guestLink + "=";
                }
            }
            StringBuilder guestLinkSB = inviteText
                    .append(guestLink);
            StringBuilder paramsBuilder = new StringBuilder();
            String seperator = ",";
            // The user id is preferred; the IMP id is used when the user id is empty. The fields
            // are comma separated.
            paramsBuilder.append(profile.getFirstName())
                    .append(" ")
                    .append(profile.getLastName())
                    .append(seperator)
                    .append(TextUtils.isEmpty(profile.getUserId()) ? profile.getImpId() : profile.getUserId())
                    .append(seperator)
                    .append(roomConfiguration.getMucSeed())
                    .append(seperator)
                    .append(roomConfiguration.getHashedRoomName());
            // Base64 encoded join parameters
            String base64roomconfig = new String(Base64.encode(paramsBuilder.toString().getBytes(),Base64.NO_WRAP));
            // NO_WRAP keeps the Base64 text on one line so it can be appended to the URL.
            return guestLinkSB.append(base64roomconfig).toString();
        } else {
            Logger2.logDebug("MUCManager", "Room Configuration is null");
        }
        } catch (Exception e) {
            Logger2.logException("MUCManager", e.getMessage(),e);
        }
        return null;
    }

    /**
     * Fetch participants in the MUC asynchronously.
     *
     * @param jid
     *         the JID
     * @param listener
     *         the listener
     */
    public void fetchParticipants(final String jid, Callback<MUCParticipantList> listener) {
        // Caches the list and dispatches the participant-list change before calling the listener;
        // the listener is called only when the status code is 0000004 or 1000601 and a list is
        // present.
        final Callback<MUCParticipantList> responseCallback = listener;
        HttpManager.getInstance().getParticipantList(jid, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList participantsResponse = response.body();

                // Assumes the body carries a status whenever the body itself is present.
                if (participantsResponse != null && (participantsResponse.getStatus().getCode().equalsIgnoreCase("0000004")
                        || participantsResponse.getStatus().getCode().equalsIgnoreCase("1000601"))) {

                    List<MUCParticipant> participants = response.body().getParticipants();
                    if (participants != null) {
                        // Sorted in place with MucParticipantComparator, so the cache and the
                        // listener's response hold the same sorted list.
                        Collections.sort(participants, new MucParticipantComparator());

                        if (participants != null) {
                            // A later fetch for the same room replaces the cached list.
                            participantsByRoom.put(jid, participants);
                            Uri mucParticipantListUpdateUri = Uri.parse(context.getString(R.string.mucparticipantlistupdate));
                            Logger2.logDebug("MUCManager", "getParticipantList->dispatch for mucparticipantlist update");
                            dispatchChange(false, mucParticipantListUpdateUri);
                            if (responseCallback != null) {
                                responseCallback.onResponse(call, response);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {
                Logger2.logDebug("MUCManager", "Failed to receive response");
                // Failures reach the listener, but an unsuccessful status code reaches neither
                // callback.
                if (responseCallback != null) {
                    responseCallback.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Get participants of the MUC from in memory cache.
     *
     * @param jid
     *         the JID
     * @return the participants2
     */
    public List<MUCParticipant> getParticipants2(String jid) {
        // Returns null for rooms never fetched; the returned list is the cached object itself.
        return participantsByRoom.get(jid);
    }

    /**
     * Handles intents from this manager's notifications by extra key, then schedules the next
     * invite dialog (unless an invite branch already handles it) and a badge refresh, both 1500 ms
     * later. The activity must be a BaseActivity, and for some branches a HomeScreenActivity.
     */
    public void handleLaunchIntent(final Activity activity, final Intent intent) {
        boolean displayNext = true;

        if (intent != null) {
            // The invite branches show or act on an invite themselves, so displayNext is cleared
            // to avoid showing a second invite dialog.
            if (intent.hasExtra("mucinvite")) {
                showNextInvite(activity);
                displayNext = false;
            } else if (intent.hasExtra("mucAcceptInviteNotification")) {
                final Bundle inviteBundle = intent.getBundleExtra("mucAcceptInviteNotification");
                getInstance().acceptRoomInvite(activity, inviteBundle);
                displayNext = false;
            } else if (intent.hasExtra("mucRejectInviteNotification")) {
                final Bundle inviteBundle = intent.getBundleExtra("mucRejectInviteNotification");
                getInstance().declineRoomInvite(activity, inviteBundle);
                displayNext = false;
            } else if (intent.hasExtra("mucgcjoin")) {
                // Guest join intents open the pending list only when there are stored requests.
                List<MUCInfo> mucInfos = getMucInfoList();
                if (mucInfos != null && mucInfos.size() > 0) {
                    ((HomeScreenActivity) activity).launchAnywhere();
                }
            } else if (intent.hasExtra("mucAccessRequest")) {
                String el = intent.getStringExtra("launch-type");
                // The launch-type extra distinguishes the three access notifications that share
                // the mucAccessRequest extra.
                if ("MUC_JOIN_REQUEST".equals(el)) {
                    List<MUCInfo> mucInfos = getMucInfoList();
                    if (mucInfos != null && mucInfos.size() > 0) {
                        ((HomeScreenActivity) activity).launchAnywhere();
                    }
                } else if ("MUC_JOIN_ACCEPTED".equals(el)) {
                    ((BaseActivity) activity).postDelayed2(() -> acceptJoinAcceptedFromIntent(intent), 500L);
                } else if ("MUC_JOIN_REJECTED".equals(el)) {
                    ((BaseActivity) activity).postDelayed2(() -> retryJoinRejected(activity), 500L);
                }
            } else if (intent.hasExtra("mucAcceptGcJoinInviteNotification")) {
                // Notification actions cancel the notification tagged with the guest's sender JID
                // before answering the request.
                final Bundle inviteBundle = intent.getBundleExtra("mucAcceptGcJoinInviteNotification");
                cancelNotification(inviteBundle.getString("sender"));
                handleGuestResponse(inviteBundle, true);
            } else if (intent.hasExtra("mucRejectGcJoinInviteNotification")) {
                final Bundle inviteBundle = intent.getBundleExtra("mucRejectGcJoinInviteNotification");
                cancelNotification(inviteBundle.getString("sender"));
                handleGuestResponse(inviteBundle, false);
            }
        }

        // show the next invite and refresh the pending badge after a delay
        if (displayNext) {
            ((BaseActivity) activity).postDelayed2(() -> showNextInviteFromInstance(activity), 1500L);
        }

        ((BaseActivity) activity).postDelayed2(() -> refreshPendingBadgeFromInstance(), 1500L);

    }

    /**
     * Delayed by 500 ms from handleLaunchIntent; the bundle from the intent supplies fallback
     * values for acceptJoinAccepted.
     */
    private void acceptJoinAcceptedFromIntent(final Intent intent) {
        acceptJoinAccepted(intent.getBundleExtra("mucAccessRequest"));
    }

    /**
     * Delayed by 500 ms, like the accepted case; it shows the retry dialog from the stored
     * rejection.
     */
    private void retryJoinRejected(final Activity activity) {
        handleJoinRejected(activity);
    }

    /**
     * Resolves the shared instance at run time, so the delayed task uses whichever instance exists
     * when it fires.
     */
    private static void showNextInviteFromInstance(final Activity activity) {
        getInstance().showNextInvite(activity);
    }

    /**
     * Also resolved when the delayed task runs.
     */
    private static void refreshPendingBadgeFromInstance() {
        getInstance().refreshPendingBadge();
    }

    /**
     * Post join room notification.
     *
     * @param homeIntent
     *         home screen launch intent
     * @param acceptIntent
     *         accept intent
     * @param rejectIntent
     *         decline intent
     * @param jid
     *         the JID or tag
     * @param action
     *         MUC action
     * @param title
     *         the title
     * @param msg
     *         the message
     * @param avatar
     *         the avatar
     * @param isSilent
     *         the is silent
     */
    private void postNotification(Intent homeIntent, Intent acceptIntent, Intent rejectIntent, String jid, String action,
                                  String title, String msg, Bitmap avatar, boolean isSilent) {
        // Random request codes give each PendingIntent its own identity, so the three intents of
        // one notification and those of other notifications do not replace each other's extras.
        PendingIntent notificationIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id depends on the silent flag; the code relies on these two channels having
        // been created elsewhere.
        final String chatType = isSilent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chatType);
        builder.setContentTitle(title);
        builder.setContentText(TextFormatter.format(msg));
        builder.setContentIntent(notificationIntent);
        // White light, 500 ms on and 500 ms off.
        builder.setLights(Color.WHITE, 500, 500);

        // Accept and reject buttons appear only for intents that were supplied; access
        // notifications pass none.
        if (acceptIntent != null) {
            PendingIntent acceptPendingIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, context.getString(R.string.accept), acceptPendingIntent);
        }

        if (rejectIntent != null) {
            PendingIntent rejectPendingIntent = PendingIntent.getActivity(context, new SecureRandom().nextInt(), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(0, context.getString(R.string.reject), rejectPendingIntent);
        }

        // From API level 21 a white icon with the branding colour is used; older versions use the
        // launcher icon.
        final boolean isAndroid5Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (isAndroid5Plus) {
            builder.setColor(DynamicBranding.getColor(context, R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        // One 600 ms vibration with no initial delay.
        builder.setVibrate(new long[] {0, 600});

        // Maximum priority, mostly relevant on versions that still use notification priority
        // instead of channels.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (isAndroid5Plus) {
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        final Notification notification = builder.build();
        //use the default sound only if no matching raw sound resource exists
        boolean customSoundDefined = false;

        if (!isSilent) {
            // A raw sound resource named after the lowercased action is used if one exists;
            // "MucInvite" looks up "mucinvite".
            String resName = action == null ? null : action.toLowerCase();
            if (resName != null) {
                final String packageName = context.getPackageName();
                int soundResId = context.getResources().getIdentifier(resName, "raw", packageName);
                // An id of 0 means no such resource, so the default sound is used instead.
                if (soundResId != 0) {
                    notification.sound = Uri.parse("android.resource://" + packageName + "/" + soundResId);
                    customSoundDefined = true;
                }
            }
            if (!customSoundDefined) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        // The notification is removed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        IrisApp app = (IrisApp) context;
        // Tag is the JID with id 0, the same pair cancelNotification uses, so a newer notification
        // with the same tag replaces the older one.
        app.getNotificationManager().notify(jid, 0, notification);
    }

    /**
     * Show invite room dialog.
     *
     * @param activity
     *         the activity or context
     * @param mucInfo
     *         the INFO
     */
    public void showInviteDialog(final Activity activity, final MUCInfo mucInfo) {
        // Does nothing for a null row; on HomeScreenActivity the shown dialog is remembered so a
        // second call does not stack another invite dialog.
        if (mucInfo != null) {
            Logger2.logDebug("MUCManager", "Invite Room :: " + mucInfo.getInviterJid());
            Dialog dialog = null;
            boolean isHomeScreenInstance = activity instanceof HomeScreenActivity;
            if (isHomeScreenInstance) {
                dialog = ((HomeScreenActivity) activity).getDialog();
            }

            if (dialog != null && dialog.isShowing()) {
                Logger2.logDebug("MUCManager", "Dialog is already shown ");
                return;
            }

            // show confirmation dialog
            String displayName = mucInfo.getFirstName();
            // First and last names are joined with a space; only a last name uses it alone, and
            // only a first name uses that.
            if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(mucInfo.getLastName())) {
                displayName += " " + mucInfo.getLastName();
            } else if (!TextUtils.isEmpty(mucInfo.getLastName())) {
                displayName = mucInfo.getLastName();
            }

            // Without any name the contact database is tried, then the inviter JID is shown.
            if (TextUtils.isEmpty(displayName)) {
                Contact2 contact = ContactsManager.getInstance().findContactById(mucInfo.getInviterJid());
                if (contact != null) {
                    displayName = AppUtils.getDbDefaultDisplayName(contact);
                }
            }

            String msg = context.getString(R.string.pn_room_invite_content,
                    TextUtils.isEmpty(displayName) ? mucInfo.getInviterJid() : displayName);

            // The accept button joins with the inviter as owner and the stored room key; the
            // negative button saves the row and moves on to the next invite.
            final Dialog finalDialog = AppUtils.showAlertDialog(activity, context.getString(R.string.pn_room_invite_title), msg,
                    context.getString(R.string.eula_accept),
                    context.getString(R.string.ignore),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The remembered dialog is cleared on any button so the next invite
                            // can be shown.
                            if (activity instanceof HomeScreenActivity) {
                                ((HomeScreenActivity) activity).setDialog(null);
                            }
                            // A locked-room response cannot open the access dialog from here,
                            // since joinRoom gets no activity.
                            if (i == DialogInterface.BUTTON_POSITIVE) {

                                AppUtils.showProgressDialog(activity, "");

                                // send request to join room
                                joinRoom(null, mucInfo.getInviterJid(), mucInfo.getRoomJid(), mucInfo.getMucKey())
                                        .subscribe((status) -> onInviteAccepted(mucInfo, activity, status),
                                                (e) -> onInviteAcceptFailed(e));

                            } else if (i == DialogInterface.BUTTON_NEGATIVE) {
                                ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(mucInfo);

                                // show next invite, if any
                                showNextInvite(activity);
                            }
                        }
                            // After a successful join the row is saved again and the next stored
                            // invite is offered.
                            private void onInviteAccepted(MUCInfo mucInfo, Activity activity, String status) throws Exception {
                                ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(mucInfo);

                                AppUtils.hideProgressDialog();

                                // show next invite, if any
                                showNextInvite(activity);
                            }

                            // Only the progress dialog is closed on failure; the invite stays
                            // stored.
                            private static void onInviteAcceptFailed(Throwable e) throws Exception {
                                AppUtils.hideProgressDialog();
                            }
                    });


            // The dialog is registered after it is created, so the check at the top sees it on the
            // next call.
            if (isHomeScreenInstance) {
                ((HomeScreenActivity) activity).setDialog(finalDialog);
            }
        }

    }

    /**
     * Returns the rows of getPendingMucInfos, or null when the database is unavailable;
     * handleLaunchIntent, removeGuestNotification and refreshPendingBadge test these rows for
     * emptiness.
     */
    public List<MUCInfo> getMucInfoList() {
        final DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            return database.getPendingMucInfos();
        }

        return null;
    }

    /**
     * Handle guest response. Accept or Reject the guest join request from the notification.
     *
     * @param data
     *         the data
     * @param accept
     *         accept or reject
     */
    public void handleGuestResponse(Bundle data, boolean accept) {
        // Reads the push keys sender, iqid and mucroom; a null bundle does nothing.
        if (data != null) {
            final String jid = data.getString("sender");
            final String iqId = data.getString("iqid");
            String roomJid = data.getString("mucroom");

            // The result is consumed only to trigger the request; errors are swallowed.
            if (accept) {
                getInstance().acceptGuestRoom(iqId, roomJid, jid).subscribe((status) -> ignoreValue(status), (e) -> ignoreError(e));
            } else {
                getInstance().rejectGuestRoom(iqId, roomJid, jid).subscribe((status) -> ignoreValue(status), (e) -> ignoreError(e));
            }
        }
    }

    /**
     * Remove notification for the guest join request.
     *
     * @param jid
     *         the JID
     */
    private void removeGuestNotification(String jid) {
        // Cancels this guest's notification and clears system notification 1012 once no pending
        // rows remain.
        cancelNotification(jid);

        List<MUCInfo> mucInfos = getMucInfoList();
        // A null list is treated like an empty one.
        if (mucInfos == null || mucInfos.size() <= 0) {
            SystemNotificationManager.getInstance().clearNotification(1012, true);
        }
    }

    /**
     * Accept guest join request from the notification.
     *
     * @param iqId
     *         the iq ID
     * @param roomJid
     *         the room JID
     * @param jid
     *         the JID
     * @return the status observable
     */
    public Observable<String> acceptGuestRoom(final String iqId, final String roomJid, final String jid) {
        // Deferred: the guest accept request is sent once per subscription.
        return Observable.create(source -> sendAcceptGuestRoom(iqId, roomJid, jid, source));
    }

    /**
     * Send accept guest join request from the notification.
     *
     * @param iqId
     *         the iq ID
     * @param roomJid
     *         the room JID
     * @param jid
     *         the JID
     * @param source
     *         the source
     * @throws Exception
     *         the exception
     */
    private void sendAcceptGuestRoom(final String iqId, String roomJid, final String jid, final ObservableEmitter<String> source) throws Exception {
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(iqId);

        // Any successful HTTP response counts, without checking a status code; type 2 rows for the
        // guest are then deleted.
        HttpManager.getInstance().acceptGuestUser(roomJid, jid, mucGuestRequest, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response != null && response.isSuccessful()) {
                    ((IrisApp) context.getApplicationContext()).getDatabase().deleteMucInfos(jid, 2, null);
                    removeGuestNotification(jid);

                    Uri mucJoinUri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    Logger2.logDebug("MUCManager", "acceptGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, mucJoinUri);

                    source.onNext("success");
                    source.onComplete();
                } else {
                    // Unsuccessful responses become an error through onFailure.
                    onFailure(call, new Exception("Error while accept gust room request"));
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                source.onError(t);
            }
        });
    }

    /**
     * Reject guest join request from the notification.
     *
     * @param iqId
     *         the iq ID
     * @param roomJid
     *         the room JID
     * @param jid
     *         the JID
     * @return the status observable
     */
    public Observable<String> rejectGuestRoom(final String iqId, final String roomJid, final String jid) {
        // Deferred like acceptGuestRoom.
        return Observable.create(source -> sendRejectGuestRoom(iqId, roomJid, jid, source));
    }

    /**
     * Send reject guest join request.
     *
     * @param iqId
     *         the iq ID
     * @param roomJid
     *         the room JID
     * @param jid
     *         the JID
     * @param source
     *         the source
     * @throws Exception
     *         the exception
     */
    private void sendRejectGuestRoom(final String iqId, String roomJid, final String jid, final ObservableEmitter<String> source) throws Exception {
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(iqId);
        // Same handling as the accept path: HTTP success deletes type 2 rows, clears notifications
        // and notifies observers.
        HttpManager.getInstance().rejectGuestUser(roomJid, jid, mucGuestRequest, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response != null && response.isSuccessful()) {
                    ((IrisApp) context.getApplicationContext()).getDatabase().deleteMucInfos(jid, 2, null);
                    removeGuestNotification(jid);

                    Uri mucJoinUri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    Logger2.logDebug("MUCManager", "rejectGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, mucJoinUri);

                    source.onNext("success");
                    source.onComplete();
                } else {
                    onFailure(call, new Exception("Error while reject gust room request"));
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                source.onError(t);
            }
        });
    }

    /**
     * Accept room invite. Join the room.
     *
     * @param activity
     *         the activity
     * @param inviteBundle
     *         the invite bundle
     */
    public void acceptRoomInvite(final Activity activity, Bundle inviteBundle) {
        // The notification is cancelled right away, before the join result is known; the stored
        // invite is deleted only on success.
        if (inviteBundle != null) {
            final String roomJid = inviteBundle.getString("jid");
            final String jid = inviteBundle.getString("room-inviter-jid");

            // requestJoinRoom gives no owner or activity, so a locked room ends in a silently
            // ignored error here.
            requestJoinRoom(roomJid)
                    .subscribe(
                            (status) -> markInviteHandled(jid, status),
                            (e) -> ignoreError(e));
            cancelNotification(roomJid);
        }
    }

    /**
     * Deletes type 3 rows keyed by the inviter JID once the join succeeded; the status value
     * itself is not checked.
     */
    private void markInviteHandled(String jid, String status) throws Exception {
        final DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            database.deleteMucInfos(jid, 3, null);
        }
    }

    /**
     * Decline room invite. Delete entry from the table and cancel the push notification.
     *
     * @param activity
     *         the activity
     * @param inviteBundle
     *         the invite bundle
     */
    public void declineRoomInvite(final Activity activity, Bundle inviteBundle) {
        // Deletes the invite rows at once, without contacting the server, and then shows the next
        // invite.
        if (inviteBundle != null) {
            final String roomJid = inviteBundle.getString("jid");
            final String jid = inviteBundle.getString("room-inviter-jid");

            final DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (database != null) {
                database.deleteMucInfos(jid, 3, null);
            }

            // cancel the push notification by id.
            cancelNotification(roomJid);

            // display the next invite details.
            showNextInvite(activity);
        }
    }

    /**
     * Cancel the push notification for given JID.
     *
     * @param jid
     *         the JID
     */
    public void cancelNotification(String jid) {
        // Uses the same tag and id 0 as postNotification, so it only cancels notifications posted
        // by this class for that JID.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(jid, 0);
    }

    /**
     * Query the MUC_INFO for invites. Show invite dialog for given MUC_INFO entry.
     *
     * @param activity
     *         the activity
     */
    public void showNextInvite(final Activity activity) {
        // get the remaining room invites
        final DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        // Shows the first stored invite; one dialog at a time, the next one appears after this one
        // is answered.
        if (database != null) {
            List<MUCInfo> roomInvites = database.getMucInfosByType(3, null);
            if (roomInvites != null && roomInvites.size() > 0) {
                MUCInfo mucInfo = roomInvites.get(0);
                if (mucInfo != null) {
                    showInviteDialog(activity, mucInfo);
                }
            }
        }
    }

    /**
     * Keeps system notification 1012 in step with stored pending rows: cleared when none remain,
     * raised when some exist and no matching entry is present.
     */
    public void refreshPendingBadge() {
        //Refresh badge on guest join request
        MucManager mucManager = MucManager.getInstance();
        List<MUCInfo> gcRequests = mucManager.getMucInfoList();
        if (gcRequests == null || gcRequests.size() == 0) {
            SystemNotificationManager.getInstance().clearNotification(1012, true);
        } else {
            HistoryEntry entry = SystemNotificationManager.getInstance().getNotification(1012);
            // An existing entry whose title is "1012" means the notification is already raised, so
            // it is not raised a second time.
            boolean shouldRaiseNotification =  ((entry == null || TextUtils.isEmpty(entry.getTitle())) ||
                    !entry.getTitle().equals(Integer.toString(1012)));

            if (shouldRaiseNotification) {
                entry = new HistoryEntry(1012,
                        context.getString(R.string.guest_pending_request),
                        System.currentTimeMillis());
                // The title is set to the id as text, which is what the check above looks for.
                entry.setTitle(Integer.toString(1012));
                SystemNotificationManager.getInstance().raiseNotification(entry);
            }
        }
    }

    /**
     * Resolves the name encoded in a My Room JID: the hex part between "-myroom-" and the following "@" is decoded.
     * Other JIDs are returned unchanged.
     *
     * @param jid
     *         the JID
     * @return the string
     */
    public String resolveRoomName(String jid) {

        // For a JID of the form prefix-myroom-H@domain the text H is decoded and returned; without
        // "-myroom-" or without a following "@", the JID is returned unchanged, and null or empty
        // input is returned as it is.
        if (!TextUtils.isEmpty(jid)) {

            String hash = null;

            int startRoomIndex = jid.indexOf("-myroom-");

            if(startRoomIndex != -1){
            // 8 is the length of "-myroom-", so the index moves to the first character after the
            // marker.
            startRoomIndex += 8;
            int indexAt = jid.indexOf("@", startRoomIndex);
            if (indexAt != -1) {
                hash = jid.substring(startRoomIndex, indexAt);
                }
            }

            if (hash != null) {
                // Decoded names are cached by their hex text for later calls.
                String name = myRoomNames.get(hash);
                if (name == null) {
                    name = AppUtils.hexToString(hash);
                    myRoomNames.put(hash, name);
                }
                return name;
            }
        }

        return jid;
    }

    /**
     * Build join/leave history text.
     *
     * @param mucInfo
     *         the INFO
     * @return the string
     */
    public String buildHistoryText(MUCInfo mucInfo) {
        // Returns an empty string for null; actions other than "join" are treated as leaves.
        if (mucInfo == null) {
            return "";
        }

        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            fillFirstName(mucInfo);
        }

        //Format depends on state for this message
        StringBuilder join = new StringBuilder();
        // Needs a non-null action on the row.
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                join.append(context.getString(R.string.your_joinroom_message_history));
            } else {
                join.append(String.format(context.getString(R.string.user_joinroom_message_history), mucInfo.getFirstName()));
            }
        } else {
            // The user's own leave uses the "you" string in place of a name.
            join.append(String.format(context.getString(R.string.user_leaveroom_message_history),
                    mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName()));
        }

        return join.toString();
    }

    /**
     * Derives a name from the participant JID by cutting at the first "@": "user@host" gives
     * "user"; a value without "@" is used whole. The name is written into the row object.
     */
    private void fillFirstName(MUCInfo mucInfo) {
        if (!TextUtils.isEmpty(mucInfo.getParticipantNick())) {
            String participant = mucInfo.getParticipantNick();
            String firstName = participant.contains("@") ? participant.substring(0, participant.indexOf("@")) : participant;
            mucInfo.setFirstName(firstName);
        }
    }

    /**
     * Build join/left activity text.
     *
     * @param mucInfo
     *         the INFO
     * @return the string
     */
    public String buildActivityText(MUCInfo mucInfo) {
        // Like buildHistoryText but with timestamps and HTML line breaks; the result is meant for
        // HTML-aware display.
        if (mucInfo == null) {
            return "";
        }

        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            fillFirstName(mucInfo);
        }

        //Format depends on state for this message
        StringBuilder join = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                // The own join adds the stored participant summary written by
                // updateParticipantList, when present.
                join.append(String.format(context.getString(R.string.your_joinroom_message), TimeUtils.formatTimeStamp(context, mucInfo.getTimeStamp())));
                if (!TextUtils.isEmpty(mucInfo.getParticipants())) {
                    join.append("<br/>");
                    join.append(String.format(context.getString(R.string.user_inroom_message), mucInfo.getParticipants()));
                }
            } else {
                join.append(String.format(context.getString(R.string.user_joinroom_message), mucInfo.getFirstName(), TimeUtils.formatTimeStamp(context, mucInfo.getTimeStamp())));
            }
        } else {
            join.append(String.format(context.getString(R.string.user_leftroom_message),
                mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName(), TimeUtils.formatTimeStamp(context, mucInfo.getTimeStamp())));
            // After the user's own leave a second line with the join-room prompt is appended.
            if (mucInfo.isParticiantSelf()) {
                join.append("<br/>");
                join.append(context.getString(R.string.join_room_message));
            }
        }

        return join.toString();
    }

    /**
     * Set activity in memory to show dialog and process actions.
     *
     * @param activity
     *         the activity
     */
    public void setActivity(FragmentActivity activity) {
        // Replaces any earlier activity; the reference is weak, so this does not keep the activity
        // alive.
        activityRef = new WeakReference<FragmentActivity>(activity);
    }

    /**
     * Get the activity.
     *
     * @return the activity
     */
    private FragmentActivity getActivity() {
        // Returns null when nothing is set, the activity was collected, or it is finishing.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * True when any active room's decoded My Room name equals the signed-in user name, ignoring
     * case.
     */
    public boolean isMyRoomActive() {
        Logger2.logDebug("MUCManager", "Check for MyRoom is active");
        if (roomList != null && roomList.size() > 0) {
            for (String room: roomList) {
                if (!TextUtils.isEmpty(room)) {
                    String name = resolveRoomName(room);
                    // Rooms without the My Room marker resolve to their own JID, which normally
                    // differs from the user name.
                    if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(HttpManager.getInstance().getUsername())) {
                       return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Key for an operation awaiting a push: room JID plus action, with the creation time used by
     * tryBeginJoin's 60 second window.
     */
    public static class PendingRequest {
        private String roomJid;
        private String action;
        /**
         * Wall clock milliseconds at construction; equals ignores it.
         */
        private Long createdAt;

        /**
         * Instantiates a new pending request.
         *
         * @param muc
         *         the room JID
         * @param act
         *         the action
         */
        public PendingRequest(String muc, String act) {
            // Each lookup in add, remove and tryBeginJoin builds a new instance, so its timestamp
            // matters only when that instance is stored.
            roomJid = muc;
            action = act;
            createdAt = System.currentTimeMillis();
        }

        /**
         * Gets the room JID.
         *
         * @return the room JID
         */
        public String getRoomJid() {
            return roomJid;
        }

        /**
         * Gets the action.
         *
         * @return the action
         */
        public String getAction() {
            return action;
        }

        /**
         * Gets the created at.
         *
         * @return the created at
         */
        public Long getCreatedAt() {
            return createdAt;
        }

        /**
         * Two requests are equal when room JID and action match ignoring case, which is what
         * contains, indexOf and remove on the pending list rely on.
         */
        @Override
        public boolean equals(Object o) {
            PendingRequest item = ((PendingRequest) o);
            return item.getAction().equalsIgnoreCase(action) && item.getRoomJid().equalsIgnoreCase(roomJid);
        }
    }

    /**
     * Chooses the message and button text in showJoinAccessDialog.
     */
    public static enum RoomAccessState {
        REQUEST, DECLINED, TIMEOUT
    }

    /**
     * Keeps the configuration in memory and as JSON under KEY_ROOM_CONFIG, so loadRoomConfig can
     * restore it after a restart.
     */
    public void setRoomConfig(MUCRoomConfigResponse config) {
        roomConfig = config;
        String responseString = new Gson().toJson(config);
        Logger2.logDebug("MUCManager", "[CreateRoom]  RoomConfiguration stored");
        PreferenceUtil.setUserString("KEY_ROOM_CONFIG", responseString);
    }

    /**
     * Used as the error consumer so failures of fire-and-forget calls are dropped instead of going
     * to RxJava's global error handler.
     */
    private static void ignoreError(Throwable e) throws Exception {
        //Do nothing
    }

    /**
     * Same role as ignoreError, used for the joins started by acceptJoinAccepted.
     */
    private static void ignoreErrorQuietly(Throwable e) throws Exception {
        //Do nothing
    }

    /**
     * Consumes the status string of calls whose outcome is not acted on.
     */
    private static void ignoreValue(String s) throws Exception {
        //Do nothing
    }
}
