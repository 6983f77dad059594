/*
 * Connects the calling module to the host app: it answers the module's queries from preferences,
 * the user profile, the contacts store and the message database, and it forwards call-state events
 * to the home screen through CallingModuleManager. The in-call, no-call and ring-splash
 * notifications all follow the same sequence. Each one returns early when no activity is
 * available, then picks a 0 or 200 ms delay, hops onto the activity's UI thread, and posts the
 * real update through a Handler bound to that thread. Avatar loading goes through a directory
 * lookup, which may fetch VCards over HTTP before the image is applied. Force logout takes one of
 * three routes, depending on the auto-login setting, whether the home screen is available, and the
 * Android API level.
 */
package org.belrito.iris.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.push.RingSplashEvent;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.util.IntentUtils;
import com.belrito.android.xsilibrary.call.ConferenceInfo;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.directory.DirectoryListener;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.call.MucManager;
import org.belrito.iris.call.RoomManager;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.image.ImageCacheManager;
import org.belrito.iris.util.AppPreferences;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the Context given at construction and one Gson instance; no other state is kept between
 * calls, so each callback reads the singletons it needs at the time it is called.
 */
public class CallCallbacksImpl implements ICallCallbacks {

    /**
     * Tag passed to every Logger2 call in this class.
     */
    private final String TAG = "ICallCallbacksImpl";
    /**
     * Used for string resources, avatar generation, the image cache in the lookup path, and the
     * database; getMessageCount casts its application context to IrisApp, so it must belong to
     * that application.
     */
    Context context;
    /**
     * Only used to parse the SCA incoming and outgoing line port lists stored as JSON in
     * preferences.
     */
    private Gson gson;

    /**
     * Package-private, so instances are created from within the callback package only.
     */
    CallCallbacksImpl(Context context) {
        this.context = context;
        gson = new Gson();
    }

    // Returns the stored push token
    @Override
    public String getCallPushToken() {

        // Yields null when no token has been stored under this key.
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }


// Function to instruct number request from the calling module environment
    @Override
    public void requestNumber(int mRequestCode) {

        // The request code is passed through unchanged to selectHomeTab.
        CallingModuleManager.getInstance().selectHomeTab(mRequestCode);

    }
    // Loads the contact image for the number, fetching VCards over HTTP if needed.

    @Override
    public void displayImage(String displayName, String pNumber, ImageView imageView) {

        // Delegates to the shared lookup path; the image is applied later and asynchronously, not
        // before this returns.
        loadImageForNumber(displayName, pNumber, imageView);

    }

    // Display the image of the contact belonging to the room of this call
    @Override
    public void displayRoomImage(Call call, ImageView imageView) {
        // The room id is taken from the second ';'-separated segment of the dialed number, for
        // example "123;#roomid=abc" gives "abc".
        String callNumber = call.getOriginalDialedNumber();

        String[] split = callNumber.split(";");
        String roomId = null;
        // A number with no ';', or with only an empty segment after it (split drops trailing empty
        // strings, so "123;" has length 1), has no room and gets the default avatar.
        if (split.length > 1) {
            String s1 = split[1];
            // Every '#' is removed before the key check, so "#roomid=abc" becomes "roomid=abc".
            roomId = s1.replaceAll("#", "");
            // Only when the segment contains "roomid" is the part after the first '=' kept; any
            // other segment is used whole as the room id.
            if (roomId.contains("roomid")) {
                int i = roomId.indexOf("=");
                String substring = roomId.substring(i + 1);
                roomId = substring;
            }
        } else {
            displayDefaultImage(imageView);
            return;
        }
        //Fetch contact using room Id
        Contact2 contactByrRoomId = ContactsManager.getInstance().findContactByPrivateId(roomId);
        // An unknown room id falls back to the default avatar instead of a name-based one.
        if (contactByrRoomId == null) {
            displayDefaultImage(imageView);
            return;
        }
        // The room contact's display name and primary number go through the same lookup as an
        // ordinary contact, so a room shows that contact's image.
        loadImageForNumber(contactByrRoomId.getDisplayName(), contactByrRoomId.getPrimaryNumber(), imageView);
    }

    // Display the default image in case image is not present
    @Override
    public void displayDefaultImage(ImageView imageView) {

        // Posting to the view runs the generator on the UI thread whatever thread called this; "#"
        // is the label used when no name is known.
        imageView.post(() -> {
            new AvatarDrawableGenerator(context).loadAvatarById(null, imageView, "#",
                    AvatarDrawableGenerator.Companion.getTypeUser(), null);

        });
    }

    // Returns the cached display image for the call notification, or null if no image is available
    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {

        Bitmap b = null;
        // The cache is keyed by the call's display name, so this only finds an image that was
        // stored under that exact key; a miss returns null.
        BitmapDrawable bd = ImageCacheManager.getInstance(AppUtils.getAppContext()).getBitmap(call.getDisplayName());
        if (bd != null)
            b = bd.getBitmap();
        return b;
    }

    // Notify the host application that a call is live.
    @Override
    public void notifyInCall() {

        // With no activity there is nothing to refresh, and the update is dropped rather than
        // queued.
        if (CallingModuleManager.getInstance().isActivityUnavailable()) {
            return;
        }
        //Fetch Active Activity
        Activity aCtx = CallingModuleManager.getInstance().getActivity();

        // The 200 ms delay applies only when the current activity is a HomeScreenActivity
        // reporting isActive(); any other activity gets 0.
        final int delay = (aCtx instanceof HomeScreenActivity && ((HomeScreenActivity) aCtx).isActive()) ? 200 : 0;

        // Post runnable on UI thread
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            postInCallUpdate(delay);
        });

    }

    // Handler to update In Call Status
    private static void postInCallUpdate(int delay) {

        // Post runnable with delay
        Handler handler = new Handler();
        // A delay of 0 still runs the update on a later pass of the main loop, not inline.
        handler.postDelayed(() -> {
            applyInCallState();
        }, delay);
    }

    private static void applyInCallState() {
        // Runs on the main thread; the in-call flag is set before the dialog and fragment
        // refreshes that follow.
        CallingModuleManager.getInstance().setInCall(true);
        // Refresh AM fragment
        CallingModuleManager.getInstance().refreshAmFragment();
        //Show audio video dialog
        CallingModuleManager.getInstance().showVideoCallDialog();
        // Refresh fragments
        CallingModuleManager.getInstance().refreshHomeScreenFragments();
    }

    // Notify the host application that the call has ended.
    @Override
    public void notifyNoCall() {
        // Make sure activity is available
        if (CallingModuleManager.getInstance().isActivityUnavailable()) {
            return;
        }
        //Fetch Active Activity
        Activity aCtx = CallingModuleManager.getInstance().getActivity();

        // Same delay rule as notifyInCall: 200 ms for an active HomeScreenActivity, otherwise 0.
        final int delay = (aCtx instanceof HomeScreenActivity && ((HomeScreenActivity) aCtx).isActive()) ? 200 : 0;

        // Post runnable on UI thread
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            // As with the in-call path, the Handler in postNoCallUpdate must be created on the UI
            // thread, hence runOnUiThread.
            postNoCallUpdate(delay);
        });

    }

    private static void postNoCallUpdate(int delay) {

        // Post runnable with delay
        Handler handler = new Handler();
        // Bound to the UI thread's Looper because it is created inside the runOnUiThread block.
        handler.postDelayed(() -> applyNoCallState(), delay);
    }

    /**
     * Clears the in-call flag, then dismisses dialogs and refreshes fragments and the slider, all
     * on the main thread.
     */
    private static void applyNoCallState() {
        // Set false
        CallingModuleManager.getInstance().setInCall(false);
        // Dismiss any call dialogs
        CallingModuleManager.getInstance().dismissCallDialogs();
        // Refresh fragments
        CallingModuleManager.getInstance().refreshHomeScreenFragments();
        // Refresh home screen slider
        CallingModuleManager.getInstance().refreshHomeSlider();
    }

    // Build conference info using the params. Joining conference requires these params.
    @Override
    public ConferenceInfo getConferenceData(String bridgeId, String roomId, String pin) {

        // Build the call data using the args

        ConferenceInfo confData = CallingModuleManager.getInstance().buildCallData(bridgeId, roomId, pin, null);

        return confData;
    }

    // Display the name of the room in the call bar and notifications
    @Override
    public String getRoomCallName(Call call) {
        // Same room-id parsing as displayRoomImage; a number without a room segment yields null.
        String callNumber = call.getOriginalDialedNumber();

        String[] split = callNumber.split(";");
        String roomId = null;
        if (split.length > 1) {
            String s1 = split[1];
            roomId = s1.replaceAll("#", "");
            if (roomId.contains("roomid")) {
                int i = roomId.indexOf("=");
                String substring = roomId.substring(i + 1);
                roomId = substring;
            }
        } else {
            return null;
        }

        // Fetch contact using room Id
        Contact2 myRoom = ContactsManager.getInstance().findContactByPrivateId(roomId);
        // The empty default is never returned: every branch below either returns null or replaces
        // it.
        String MyRoomString = "";
        // No room contact, or one without a resolved IMP id, means the room cannot be named, so
        // null is returned.
        if (myRoom == null || TextUtils.isEmpty(myRoom.getResolvedImpId())) {
            // Cannot fetch room details
            return null;
        }

        else if (myRoom.getResolvedImpId().equalsIgnoreCase(XsiSessionManager.getInstance().getUserProfile().getImpId())) {
            // Own Room show display name for localisation purpose
            MyRoomString = context.getString(R.string.my_room);
        } else {

            // others_room is used as a String.format pattern with the room's default display name
            // as its single argument.
            String nameStringFormat = context.getString(R.string.others_room);
            // To support user defined short name
            String roomDisplayName = AppUtils.getDbDefaultDisplayName(myRoom);

            MyRoomString = String.format(nameStringFormat, roomDisplayName);

        }

        return MyRoomString;
    }

    // Checks whether the room of this call has been joined
    @Override
    public boolean hasJoinedRoom(Call call) {
        // Parsed the same way as in displayRoomImage; no room segment means not joined.
        String callNumber = call.getOriginalDialedNumber();

        String[] split = callNumber.split(";");
        String roomId = null;
        if (split.length > 1) {
            String s1 = split[1];
            roomId = s1.replaceAll("#", "");
            if (roomId.contains("roomid")) {
                int i = roomId.indexOf("=");
                String substring = roomId.substring(i + 1);
                roomId = substring;
            }
        } else {
            return false;
        }

        Contact2 myRoom = ContactsManager.getInstance().findContactByPrivateId(roomId);

        // Without a room contact or resolved IMP id no chat id can be formed, so the answer is
        // false.
        if (myRoom == null || TextUtils.isEmpty(myRoom.getResolvedImpId())) {
            return false;
        } else {
            // The MUC chat id is derived from the contact's user id and resolved IMP id, and
            // membership is then checked against MucManager.
            String sfIri = RoomManager.getInstance().getChatId(myRoom.getUserId(), myRoom.getResolvedImpId());

            // Check and return the room
            return MucManager.getInstance().hasRoom(sfIri);
        }
    }

    /**
     * Builds conference info for the user's own room: the profile IMP id finds the contact, its
     * favorite directory entry supplies bridge and room id, and the pin is null.
     */
    @Override
    public ConferenceInfo getMyRoomInfoData() {

        // Callers receive this empty ConferenceInfo, never null, when the profile, contact or
        // directory entry is missing.
        ConferenceInfo confData = new ConferenceInfo();
        // Fetch the room details
        String bridge = null;
        String privateId = null;

        // Fetch User Profile
        UserProfileData mUserProfile = CallingModuleManager.getInstance().getUserProfile();
        if (mUserProfile == null) {
            Logger2.logDebug(TAG, "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            // Data not available
            return confData;
        }
        // Fetch from database
        Contact2 contact = ContactsManager.getInstance().findContactByImpId(mUserProfile.getImpId());
        DirectoryEntry entryFromContact;

        // Without a stored contact for the user there is no directory entry to read, which leads
        // to the empty result below.
        if (contact != null)
            entryFromContact = ContactsManager.getInstance().loadFavoriteContacts(contact);
        else
            entryFromContact = null;

        // Make sure room details availability
        if (entryFromContact == null) {
            // Data not available
            return confData;
        } else {

            // The entry's bridge id goes through XsiSessionManager.getBridgeId; the room id
            // becomes the private id for getConferenceData.
            bridge = XsiSessionManager.getBridgeId(entryFromContact.getBridgeId());
            privateId = entryFromContact.getRoomId();

        }

        // Build conference info
        confData = getConferenceData(bridge, privateId, null);

        return confData;
    }

    @Override
    public boolean hasFunctionChat() {

        // Chat is reported as available only when the app runs in full mode.
        return AppUtils.isFullMode();
    }

    // DB call to fetch the message count
    @Override
    public int getMessageCount() {

        int result = 0;
        // The database comes from the IrisApp application; if it is null the count stays 0.
        DatabaseManager mDatabaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mDatabaseManager != null) {
            result = mDatabaseManager.countUnreadMessages();

        }

        return result;
    }

    /* Method to perform force logout from voip service*/
    @Override
    public void onForceLogout() {

        // The VoIP service path and the push path (onPNForceLogout) share handleForceLogout.
        handleForceLogout();
    }

    /* Method to perform force logout from PN*/

    @Override
    public void onPNForceLogout() {
        handleForceLogout();
    }

    /**
     * With auto-login enabled, the user is signed out through the home screen when it is
     * available, otherwise by an intent or a notification depending on API level; with auto-login
     * disabled, only a login-failed broadcast is sent.
     */
    private void handleForceLogout() {
        if (AppUtils.isAutoLoginEnabled()) {
            //Home screen activity is active
            if (!CallingModuleManager.getInstance().isActivityUnavailable()) {
                // Logout from home screen
                Logger2.logDebug(TAG, "called logout");
                // Posting to the main Looper makes signOut run on the UI thread whatever thread
                // delivered the logout.
                new Handler(AppUtils.getAppContext().getMainLooper()).post(() -> {
                    disconnectHomeScreen();
                });

            } else {
                //Home Screen is in background
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    Logger2.logDebug(TAG, "Send logout intent");

                    Intent intent = IntentUtils.createIntent(AppUtils.getAppContext(), HomeScreenActivity.class);
                    intent.setAction("action_de_register");
                    AppUtils.getAppContext().startActivity(intent);
                } else {
                    //Logout from service using Notification
                    Logger2.logDebug(TAG, "Send logout through notification");
                    ((IrisApp) AppUtils.getAppContext()).logout(false);
                    HttpManager.getInstance().logout((HomeScreenActivity) null);
                    // Notify to user
                    ((IrisApp) AppUtils.getAppContext()).getNotificationManager().notify(1002, ((IrisApp) AppUtils.getAppContext()).buildDeregisterNotification());

                }
            }

        }
        else {
            Logger2.logDebug(TAG, "cancel logout process");

            // LocalBroadcastManager delivers only within this process, to receivers registered for
            // this login-failed action.
            Intent result_but_im_offline = new Intent();
            result_but_im_offline.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
            LocalBroadcastManager.getInstance(AppUtils.getAppContext()).sendBroadcast(result_but_im_offline);


        }
    }

    // Method to logout from home screen
    private static void disconnectHomeScreen() {
        // Expects the current activity to be a HomeScreenActivity; the cast is not checked first.
        HomeScreenActivity activity = (HomeScreenActivity) CallingModuleManager.getInstance().getActivity();
        activity.signOut(false);
    }

    // Loads image for the contact info for number string
    private void loadImageForNumber(final String displayName, final String pNumber, final ImageView imageView) {

        // Phone numbers lose their formatting characters, for example "555-123 4567" becomes
        // "5551234567"; other strings such as SIP addresses are used unchanged.
        Logger2.logDebug(TAG, "phone number " + pNumber);
        String stripVal = null;
        if (AppUtils.isPhoneNumber(pNumber)) {
            stripVal = PhoneNumberUtils.stripSeparators(pNumber);
        }
        else {
            stripVal = pNumber;
        }


        // An empty key leaves the view as it is, with no default avatar set.
        if (TextUtils.isEmpty(stripVal)) {
            return;
        }

        // Perform a lookup for the name of the sipUri.
        CallingModuleManager.getInstance().lookupContactName(stripVal, new DirectoryListener() {

            // Paged results are ignored; only onResult applies an image.
            @Override
            public void onResultPage(ArrayList<DirectoryEntry> arrayList, String searchStr, DirectoryType contactType, int pageId) {

            }

            @Override
            public void onResult(ArrayList<DirectoryEntry> arrayList, String searchStr) {

                // Make sure any items have been fetched
                if (arrayList != null && arrayList.size() > 0) {
                    // Get the first available entry
                    DirectoryEntry dEntry = arrayList.get(0);
                    if (dEntry != null) {

                        boolean vcardExist = false;

                        // Local entries skip the cache check and VCard fetch and go straight to
                        // postAvatar.
                        if (!dEntry.isLocal()) {

                            // The key order is photo URI, then email, then number, which matches
                            // applyAvatar's order for remote entries, so the cache check and the
                            // later load use the same key.
                            String thumbnail = null;
                            // VCARD URI
                            if (dEntry.getPhotoUri() != null)
                                thumbnail = dEntry.getPhotoUri();
                            else if (dEntry.getEmailAddress() != null)
                                thumbnail = dEntry.getEmailAddress();
                            else
                                thumbnail = dEntry.getNumber();

                            if (thumbnail != null) {
                                BitmapDrawable bd = ImageCacheManager.getInstance(context).getBitmap(thumbnail);
                                // A cache miss starts a VCard fetch unless the app is in limited
                                // mode; vcardExist then tells the code below that the HTTP
                                // callback will apply the avatar.
                                if (bd == null || bd.getBitmap() == null) {
                                    if (!AppUtils.isLimitedMode()) {
                                        vcardExist = true;

                                        Logger2.logDebug(TAG, "Request VCard " + thumbnail);

                                        HttpManager.getInstance().fetchVCardsWith(thumbnail, new Callback<VCardResponse>() {

                                            @Override
                                            public void onResponse(retrofit2.Call<VCardResponse> call, Response<VCardResponse> response) {
                                                // VCards are stored only when a body arrives; on
                                                // success, on an empty body and on failure alike,
                                                // the avatar is still posted, so the view always
                                                // gets an image.
                                                if (response.body() != null) {
                                                    VCardResponse vCards = response.body();
                                                    ContactsManager.getInstance().initializeVCards(vCards.getVcards(), false);
                                                }

                                                postAvatar(dEntry, imageView);
                                            }

                                            @Override
                                            public void onFailure(retrofit2.Call<VCardResponse> call, Throwable t) {
                                                Logger2.logDebug(TAG, "onFailure: set default image");
                                                postAvatar(dEntry, imageView);
                                            }
                                        });


                                    }
                                }
                            }
                        }

                        // Covers a cache hit, a local entry, limited mode and a null key: the
                        // avatar is applied right away because no fetch is pending.
                        if (!vcardExist) {

                            postAvatar(dEntry, imageView);
                        }
                    } else {

                        // A null first entry gets the default avatar and does not use the caller's
                        // display name.
                        Logger2.logDebug(TAG, "contact Info is null for number : " + searchStr);

                        // Set default value
                        displayDefaultImage(imageView);
                    }
                } else {

                    Logger2.logDebug(TAG, "Unable to find Contact Info for search string : " + searchStr);

                    // Set default value
                    if (TextUtils.isEmpty(displayName)) {
                        displayDefaultImage(imageView);
                    } else {
                        imageView.post(() -> {
                            new AvatarDrawableGenerator(context).loadAvatarWithNames(null, imageView, displayName, null,
                                    AvatarDrawableGenerator.Companion.getTypeUser(), null);

                        });
                    }
                }
            }

            //Post runnable to set the image
            private void postAvatar(final DirectoryEntry chatContact, final ImageView imageView) {
                // Posting to the view applies the avatar on its UI thread whichever thread
                // delivered the lookup or HTTP result.
                imageView.post(() -> applyAvatar(chatContact, imageView));
            }


            //Apply avatar to the image for the contact
            private void applyAvatar(final DirectoryEntry chatContact, final ImageView imageView) {

                // Local entries are keyed by IMP id; remote ones by photo URI, then email, then
                // number, as in the cache check above.
                String uri = null;
                if (chatContact.isLocal()) {
                    uri = chatContact.getImpId();
                } else {
                    uri = chatContact.getPhotoUri();
                }
                if (uri == null && !chatContact.isLocal()) {
                    if (chatContact.getEmailAddress() != null)
                        uri = chatContact.getEmailAddress();
                    else
                        uri = chatContact.getNumber();
                }

                AvatarDrawableGenerator drawableGen = new AvatarDrawableGenerator(context);
                // With no key at all, for example a local entry without an IMP id,
                // loadAvatarIfPresent is used in place of a keyed load.
                if (uri != null)
                    drawableGen.loadAvatarForContact(uri, imageView, chatContact, AvatarDrawableGenerator.Companion.getTypeUser(), null);
                else
                    drawableGen.loadAvatarIfPresent(chatContact, imageView, AvatarDrawableGenerator.Companion.getTypeUser(), null);
            }

            @Override
            public void onError2(XsiException e) {

                // Lookup errors are only logged; the view keeps whatever image it had.
                Logger2.logException(TAG, e.getMessage(), e);
            }
        }, false);
    }



    // Notify app on call duration change. To update call bar of the app
    @Override
    public void onCurrentCallDurationChanged(Call call, String currentCallDurationText) {
        // Only the formatted duration text is passed on; the call object is not used.
        CallingModuleManager.getInstance().updateCallBar(currentCallDurationText);

    }

    // Notify the application with the new Call Push Notification arrival. To be used
    // for Analytics purpose
    @Override
    public void onNewCallPushNotification() {

        // Logs a fixed Calling / Incoming / voip analytics event for each push notification
        // reported.
        Analytics.getInstance().trackEvent("Calling", "Incoming", "voip");
    }

    @Override
    public String getBusinessPhoneNumber() {

        UserProfileData userData = XsiSessionManager.getInstance().getUserProfile();
        if (userData != null) {

            // The profile's own phone number is preferred; if it is empty, the extension is
            // returned as-is, which may itself be empty or null.
            String bPhNumber = (!TextUtils.isEmpty(userData.getOwnPhoneNumber())) ? userData.getOwnPhoneNumber() : userData.getExtension();
            return bPhNumber;
        }
        // Null when no user profile is loaded.
        return null;
    }

    @Override
    public boolean areLogsDisabled() {

        Resources resources = AppUtils.getAppContext().getResources();
        // Read from a boolean resource, so the answer is fixed per build and does not change at
        // runtime.
        return resources.getBoolean(R.bool.disable_logging);
    }

    @Override
    public void clearRestoreInfo() {

        AppPreferences.clearRestoreInfo();
    }

    @Override
    public void storeCallSettings(CallSettingsData settingsData) {
        // Storage of call settings and restore info is left entirely to AppPreferences.
        AppPreferences.storeCallSettings(settingsData);

    }

    @Override
    public void storeRestoreInfo(String tag, CallSettingsData settingsData) {
        AppPreferences.storeRestoreInfo(tag, settingsData);
    }

    @Override
    public List<String> getScaIncomingLinePort() {

        // The TypeToken subclass keeps the ArrayList<String> element type for Gson; a null stored
        // string gives a null list, not an empty one.
        List<String> incomingList = (List<String>) gson.fromJson(AppPreferences.getScaIncomingLinePort(), new TypeToken<ArrayList<String>>() {
        }.getType());
        return incomingList;
    }

    @Override
    public List<String> getScaOutgoingLinePort() {
        // Parsed the same way as the incoming list, with the same null result when nothing is
        // stored.
        List<String> outGoingList = (List<String>) gson.fromJson(AppPreferences.getScaOutgoingLinePort(), new TypeToken<ArrayList<String>>() {
        }.getType());

        return outGoingList;
    }

    @Override
    public String getOwnLinePort() {

        // Returned straight from preferences without checking or parsing.
        String ownLinePort = AppPreferences.getOwnLinePort();
        return ownLinePort;
    }

    @Override
    public String getShortNameOrder() {

        String shortName = AppPreferences.getShortName();
        return shortName;
    }

    @Override
    public String getNameDisplayOrder() {

        String displayName = AppPreferences.getDisplayNameOrder();
        return displayName;
    }

    @Override
    public boolean isOldLoginProcedure() {
        // Always reports the new login procedure.
        return false;

    }

    @Override
    public void notifyRingSplash(RingSplashEvent ringSplash) {

        // Make sure activity is available
        if (CallingModuleManager.getInstance().isActivityUnavailable()) {
            return;
        }
        //Fetch Active Activity

        Activity aCtx = CallingModuleManager.getInstance().getActivity();

        // Same delay rule as notifyInCall; the event object itself is not passed on, and
        // updateCallSection runs after the delay.
        final int delay = (aCtx instanceof HomeScreenActivity && ((HomeScreenActivity) aCtx).isActive()) ? 200 : 0;

        // Post runnable on UI thread
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            postRingSplash(delay);
        });

    }

    // Update the screen with ring splash event
    private static void postRingSplash(int delay) {

        // Post runnable with delay
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            showRingSplash();
        }, delay);
    }

    private static void showRingSplash() {

        CallingModuleManager.getInstance().updateCallSection();

    }

    // Method to notify about emergency number dial
    @Override
    public void notifyEmergencyNumberDial(String phoneNumber) {

        //Run time settings to disable activity launch
        AppUtils.setLaunchActivityEnabled(AppUtils.getAppContext(), false);

    }

    @Override
    public void refreshChatInfoForCall(Call call) {

    }

    @Override
    public String getApplicationName() {

        // The name comes from AppUtils rather than the context field.
        return AppUtils.getAppName();
    }

    @Override
    public boolean isFipsEnabled() {

        // FIPS mode and accepting any HTTP certificate are both reported as off by fixed return
        // values.
        return false;
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed() {

        return false;
    }


    @Override
    public boolean toShowNumberOnLogin() {

        // Always false, so the number is not shown at login.
        return false;
    }

    @Override
    public String getFormFactor() {
        // No form factor is reported; callers receive null.
        return null;
    }
}
