/*
 * Decides whether a user has a meeting room and which kind, builds the dial string for joining it,
 * and pushes the signed-in user's room settings to the server. The room kind comes from
 * getRoomType. In UCaaS mode a vCard with platform "webex" gives 2 and a subscriber record with a
 * MUC room jid gives 1; in other modes a vCard chat id gives 1; -1 means no room. The public
 * checks combine that kind with config flags from AppUtils.getConfigDetails, the UC account's
 * conference type, and whether the user is the signed-in one. Dial strings come from the vCard's
 * conference entry or from the directory entry's bridge and room ids, and room configuration is
 * exchanged through RxJava observables that wrap HttpManager calls.
 */
package org.belrito.iris.call;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.AccountSettings;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomManager {

    private static RoomManager instance = null;

    private RoomManager() {
        //do nothing
    }

    /**
     * Lazily created and not synchronized; the class has no instance fields, so a second instance
     * from a race behaves the same.
     */
    public static RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /**
     * Get the Webex meetings URL of the user, if the user's platform is Webex.
     */
    public String getWebexUrl(final String chatDisplayName, final String jid) {
        // A URL is returned only when the vCard selects the "webex" platform and has a non-empty
        // meetings URL; chatDisplayName is not consulted.
        final VCardBean vcardBean = ContactsManager.getInstance().getVCardBean(jid);
        String webexUrl = null;
        if (vcardBean != null && "webex".equalsIgnoreCase(vcardBean.getPlatformSelection()) && !TextUtils.isEmpty(vcardBean.getWebexMeetingsUrl())) {
            webexUrl = vcardBean.getWebexMeetingsUrl();
        }
        return webexUrl;
    }

    /**
     * Get Chat id of the user.
     */
    public String getChatId(final String chatDisplayName, final String jid) {
        String chatId = null;
        // In UCaaS mode the room jid comes from the local subscriber database, looked up first by
        // display name and then by user id if the first lookup finds nothing; an empty room jid
        // gives null.
        if(AppUtils.isUcaasMode()) {
            final DatabaseManager databaseManager = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
            if (databaseManager != null) {
                SubscriberDetails subscriberDetails = null;
                if (!TextUtils.isEmpty(chatDisplayName)) {
                    subscriberDetails = databaseManager.findSubscriber(chatDisplayName);
                }
                if (subscriberDetails == null && !TextUtils.isEmpty(jid)) {
                    subscriberDetails = databaseManager.findSubscriberByUserId(jid);
                }
                if (subscriberDetails != null) {
                    if (subscriberDetails.getMucroomJid() != null) {
                        final String roomJid = subscriberDetails.getMucroomJid();
                        chatId = roomJid;
                    }
                }

            }
            if (!TextUtils.isEmpty(chatId)){
                return chatId;
            }
        } else {
            //lookup for the MUC room id for the jid
            final VCardBean vcardBean = ContactsManager.getInstance().getVCardBean(jid);
            // Outside UCaaS mode the vCard's chat field is the room id, and an empty field gives
            // null.
            if (vcardBean != null && !TextUtils.isEmpty(vcardBean.getChat())) {
                chatId = vcardBean.getChat();
                return chatId;
            }
        }
        return null;
    }

    /**
     * Get room type for the user: 2 for a Webex room, 1 for a MUC room, -1 if none.
     */
    private int getRoomType(final String chatId, final  String jid) {
        // The vCard is fetched first because the "webex" check wins in UCaaS mode: such a contact
        // is type 2 even without a subscriber record.
        final VCardBean vcardBean = ContactsManager.getInstance().getVCardBean(jid);
        int roomType = -1;
        if(AppUtils.isUcaasMode()) {
            //Webex rooms
            if (vcardBean != null && "webex".equalsIgnoreCase(vcardBean.getPlatformSelection())) {
                roomType = 2;
                return roomType;
            }

            final DatabaseManager databaseManager = ((IrisApp) AppUtils.getAppContext().getApplicationContext()).getDatabase();
            String roomJid = null;
            if (databaseManager != null) {
                SubscriberDetails subscriberDetails = null;
                // Here chatId serves as the display-name key for findSubscriber, in the same
                // lookup order as getChatId. getRoomTypeFor passes null, so only the user id is
                // tried.
                if (!TextUtils.isEmpty(chatId)) {
                    subscriberDetails = databaseManager.findSubscriber(chatId);
                }

                if (subscriberDetails == null && !TextUtils.isEmpty(jid)) {
                    subscriberDetails = databaseManager.findSubscriberByUserId(jid);
                }

                if (subscriberDetails != null) {
                    if (subscriberDetails.getMucroomJid() != null) {
                        roomJid = subscriberDetails.getMucroomJid();
                    }
                }
            }

            // Type 1 needs a non-empty room jid; a subscriber record without one leaves the type
            // at -1.
            if (!TextUtils.isEmpty(roomJid)) {
                roomType = 1;
            }
        } else if (vcardBean != null && !TextUtils.isEmpty(vcardBean.getChat())) {
            //MUC lookup
            roomType = 1;
        }
        return roomType;
    }

    public boolean isUvsEnabled() {
        // ML mode always reports UVS. In other modes the UC account's conference type must be
        // "uvs" (case-insensitive) and UVS audio must be available.
        if (AppUtils.isMlMode()) {
            return true;
        } else {
            AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
            String conferenceType = accountSettings != null ? accountSettings.getConferenceType() : null;

            if (accountSettings != null && !TextUtils.isEmpty(conferenceType) && conferenceType.equalsIgnoreCase("uvs")) {

                return CallingModuleManager.getInstance().isUvsAudioAvailable() == true;
            }
        }

        return false;
    }


    public boolean isConferenceCallEnabled(){
        if (AppUtils.isMlMode()) {
            return false;
        } else {
            AccountSettings accountSettings = CallController.getInstance().getUCConfiguration();
            String conferenceType = accountSettings != null ? accountSettings.getConferenceType() : null;

            // True for "meet-me", or for "uvs" when UVS audio is unavailable. So for a "uvs"
            // account outside ML mode, exactly one of this method and isUvsEnabled is true.
            if (accountSettings != null && !TextUtils.isEmpty(conferenceType) && (conferenceType.equalsIgnoreCase("meet-me") ||
                    (conferenceType.equalsIgnoreCase("uvs") && CallingModuleManager.getInstance().isUvsAudioAvailable() == false))) {

                return true;
            }
        }

        return false;
    }

    public int getRoomTypeFor(final String jid) {
        // Without a signed-in username no room is reported. For the user's own jid the type is
        // returned only when that kind of own room may be shown: 2 needs webex cross-launch and 1
        // needs my-room show. For any other user the type, including -1, is returned as is when
        // rooms are enabled.
        final String myJid = HttpManager.getInstance().getUsername();
        if (myJid == null) {
            return -1;
        }

        final boolean myRoom = HttpManager.getInstance().getUsername().equalsIgnoreCase(jid);
        final int roomType = getRoomType(null, jid);
        if (myRoom) {

            final boolean showMyRoom;
            if (roomType == 2 && isWebexCrossLaunchEnabled()) {
                showMyRoom = true;
            } else if (roomType == 1 && isMyRoomShowAvailable()) {
                showMyRoom = true;
            } else {
                showMyRoom = false;
            }
            if (showMyRoom) {
                return roomType;
            }
        } else if (isRoomsEnabled()) {
            return roomType;
        }
        return -1;
    }

    public int getRoomTypeForCall(final DirectoryEntry entry) {
        if (entry == null || HttpManager.getInstance().getUsername() == null) {
            return -1;
        }

        final boolean myRoom = HttpManager.getInstance().getUsername().equalsIgnoreCase(entry.getImpId());
        // Same rules as getRoomTypeFor, but the entry id is passed as the subscriber-name key, so
        // UCaaS lookups can match by name before falling back to the IM id.
        final int roomType = getRoomType(entry.getId(), entry.getImpId());
        if (myRoom) {

            final boolean showMyRoom;
            if (roomType == 2 && isWebexCrossLaunchEnabled()) {
                showMyRoom = true;
            } else if (roomType == 1 && isMyRoomShowAvailable()) {
                showMyRoom = true;
            } else {
                showMyRoom = false;
            }

            if (showMyRoom) {
                return roomType;
            }
        } else if (isRoomsEnabled()) {
            return roomType;
        }

        return -1;
    }

    public boolean canShowMyRoom(final String jid) {
        // getUsername() is dereferenced directly, so a signed-in username is a precondition. Rooms
        // must be enabled for every jid. For the own jid, my-room show must also be enabled, and
        // the user must either be able to place audio calls or have conference calling on plus a
        // vCard conference string.
        final boolean myRoom = HttpManager.getInstance().getUsername().equalsIgnoreCase(jid);
        boolean isAllowed;
        final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
            isAllowed = true;
        } else {
            isAllowed = false;
        }
        if (myRoom) {
            isAllowed = isAllowed &&
                    configDetailsBean != null &&
                    configDetailsBean.isMyRoomShowEnabled() &&
                    (CallingModuleManager.getInstance().canAudioCall() || isConferenceCallEnabled() && hasConfCall(jid));
        }
        return isAllowed;
    }
    public boolean canShowMyRoomForCall(final DirectoryEntry entry) {

        if (entry == null) {
            return false;
        }

        final boolean myRoom;

        // Unlike canShowMyRoom, an empty username treats the entry as someone else's instead of
        // failing.
        if (entry != null && !TextUtils.isEmpty(HttpManager.getInstance().getUsername())) {
            myRoom = HttpManager.getInstance().getUsername().equalsIgnoreCase(entry.getImpId());
        } else {
            myRoom = false;
        }

        final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        boolean isAllowed;
        if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
            isAllowed = true;
        } else {
            isAllowed = false;
        }

        if (myRoom) {
            isAllowed = isAllowed &&
                    configDetailsBean != null &&
                    configDetailsBean.isMyRoomShowEnabled() &&
                    (CallingModuleManager.getInstance().canAudioCall() ||
                            (isConferenceCallEnabled() && hasConfCall(entry.getImpId())));
        }
        return isAllowed;
    }

    /** Whether the user has a room (a MUC or a Webex one). */
    public boolean hasRoom(final DirectoryEntry entry) {
        // Depends on the same config flags as getRoomTypeForCall, so a contact that has a room
        // still reports false when rooms are disabled.
        return entry != null && getRoomTypeForCall(entry) != -1;
    }

    /** Whether the signed-in user has a room to show. */
    public boolean hasRoom() {
        // Checks only the config flags for an own room, not whether a room record or vCard exists.
        return isMyRoomAvailable();
    }

    public boolean isGuestAccessSupported() {
        final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
        return configDetailsBean != null && configDetailsBean.isGuestClientEnabled();
    }

    /** The signed-in user's entry, for the own room; null when the room can't be shown. */
    public DirectoryEntry getMyRoom() {
        final DirectoryEntry self = ContactsManager.getInstance().getCurrentUser();
        // Null when there is no current user or the own-room checks fail.
        return canShowMyRoomForCall(self) ? self : null;
    }

    public boolean isMyRoomAvailable() {
        // Either a MUC own room (not softphone mode, with rooms, my-room show and my-room enabled)
        // or webex cross-launch (UCaaS mode, with my-room show and cross-launch) counts.
        return isMyRoomShowAvailable() || isWebexCrossLaunchEnabled();
    }

    public boolean isRoomsEnabled() {
        boolean isEnabled;
        // Softphone mode disables rooms whatever the config says.
        if (!AppUtils.isSoftPhoneMode()) {
            final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
            if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } else {
            isEnabled = false;
        }
        return isEnabled;
    }

    public boolean isMyRoomShowAvailable() {
        final ConfigDetailsBean configDetailsBean;
        if (!AppUtils.isSoftPhoneMode()) {
            configDetailsBean = AppUtils.getConfigDetails();
            if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {

                final boolean isEnabled;
                if (configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.isMyRoomEnabled()){
                    isEnabled = true;
                } else {
                    isEnabled = false;
                }
                return isEnabled;
            }
        }
        return false;
    }

    public boolean isWebexCrossLaunchEnabled() {
        if (AppUtils.isUcaasMode()) {
            final ConfigDetailsBean configDetailsBean = AppUtils.getConfigDetails();
            if (configDetailsBean != null) {
                final boolean isEnabled;
                // Needs UCaaS mode but, unlike isMyRoomShowAvailable, not the rooms-enabled flag.
                if (configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.getWebexCrossLaunch() ){
                    isEnabled = true;
                } else {
                    isEnabled = false;
                }
                return isEnabled;
            }
        }
        return false;
    }

    public boolean isWebexBean(final VCardBean vCardBean) {
        if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection()) && !TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) {
            return true;
        }
        return false;
    }

    private String buildConfCallString(DirectoryEntry entry, VCardBean vcardBean) {

        String confCall = null;
        // When the bridge id or the room id is missing, the vCard's conference string is used with
        // ';' turned into ','. For example, 5551234;777;42 becomes 5551234,777,42#. Without a
        // vCard string the result stays null.
        if (TextUtils.isEmpty(entry.getBridgeId()) || TextUtils.isEmpty(entry.getRoomId())) {
            //fall back to the conference number from the vCard
            if (vcardBean != null && !TextUtils.isEmpty(vcardBean.getConfCall())) {
                confCall = vcardBean.getConfCall().replace(';', ',');
            }
        } else {
            String bridgeId = entry.getBridgeId();
            // resolve the bridge id when it is not a phone number
            if (!AppUtils.isPhoneNumber(entry.getBridgeId())) {
                 // A bridge id that is not a phone number is passed through
                 // XsiSessionManager.getBridgeId. If that returns the same id (ignoring case), the
                 // bridge id and the room id are joined with a comma.
                 bridgeId = XsiSessionManager.getBridgeId(entry.getBridgeId());
                if (bridgeId.equalsIgnoreCase(entry.getBridgeId())) {
                    //bridgeID with room id
                    if (bridgeId != null) {
                        confCall = bridgeId + "," + entry.getRoomId();
                    } else if (vcardBean != null && !TextUtils.isEmpty(vcardBean.getConfCall())) {
                        confCall = vcardBean.getConfCall().replace(';', ',');
                    }
                }
            }

            // In the other cases the resolved bridge id is joined with the room id: bridge 5550100
            // and room 321 give 5550100,321 and then 5550100,321#.
            if (TextUtils.isEmpty(confCall)) {
                confCall = bridgeId + "," + entry.getRoomId();
            }
        }


        // A '#' is appended only when the string has no '#' anywhere in it.
        if (!TextUtils.isEmpty(confCall) && !confCall.contains("#")) {
            confCall = confCall + "#";
        }
        return confCall;
    }
    
    public String getConfCallForChat(final Contact2 contact) {
        return getConfCallString(ContactsManager.getInstance().loadFavoriteContacts(contact));
    }

    public String getConfCallString(DirectoryEntry entry) {
        if (entry == null) {
            return null;
        }
        String confCall = null;
        VCardBean vcardBean = ContactsManager.getInstance().getVCardBean(entry.getImpId());
        // With conference calling on, a vCard conference string wins; otherwise
        // buildConfCallString gets no vCard, so only the entry's ids can produce a result. With
        // UVS on instead, the builder gets the vCard as its fallback. With neither on, the result
        // is null.
        if (isConferenceCallEnabled()) {
            if (vcardBean != null && !TextUtils.isEmpty(vcardBean.getConfCall())) {
                confCall = vcardBean.getConfCall().replace(';', ',');
            } else {
                confCall = buildConfCallString(entry, null);
            }
        } else if (isUvsEnabled()) {
            confCall = buildConfCallString(entry,vcardBean);
        }

        // Applies the builder's '#' rule to the vCard path as well; a string that already contains
        // '#' is left as is.
        if (!TextUtils.isEmpty(confCall) && !confCall.contains("#")) {
            confCall = confCall + "#";
        }

        return confCall;
    }

    public boolean hasConfCall(final String jid) {
        // Looks only at the vCard, unlike hasConfCallForCall, which also accepts a string built
        // from the entry's bridge and room ids.
        final VCardBean vcardBean = ContactsManager.getInstance().getVCardBean(jid);
        if (vcardBean != null) {
            return !TextUtils.isEmpty(vcardBean.getConfCall());
        }
        return false;
    }

    public boolean hasConfCallForCall(final DirectoryEntry entry) {
        if (entry == null) {
            return false;
        }
        return !TextUtils.isEmpty(getConfCallString(entry));
    }

    public Observable<MUCRoomConfigResponse> fetchRoomConfig(final String title, final String roomId) {
        Logger2.logDebug("RoomManager", "Fetch room config " + title);
        // Nothing is requested until subscription, and each subscriber triggers its own HTTP call;
        // title is only logged.
        return Observable.create(emitter -> requestRoomConfig(roomId, emitter));
    }

    private void requestRoomConfig(final String chatId, final ObservableEmitter emitter) throws Exception{
        // The client id is created on first use for the signed-in username and reused after that.
        final String clientId = PreferenceUtil.getInstance().getOrCreateClientId(HttpManager.getInstance().getUsername());
        HttpManager.getInstance().fetchRoomConfiguration(clientId, chatId, new Callback<MUCRoomConfigResponse>() {
            @Override public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                // One response is emitted followed by completion only when both the body and its
                // config are present. An empty body, a missing config, an HTTP error and a
                // transport failure all become the same generic error.
                if (response.isSuccessful() && response.body() != null) {
                    final MUCRoomConfigResponse roomConfigResponse = response.body();
                    if (roomConfigResponse != null && roomConfigResponse.getConfig() != null) {
                        emitter.onNext(roomConfigResponse);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception("error"));
                    }
                } else {
                    emitter.onError(new Exception("error"));
                }
            }

            @Override public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                Logger2.logException("RoomManager", "Failed to fetch others room config", t);
                emitter.onError(new Exception("error"));
            }
        });

    }

    public Observable<Boolean> setRoomConfig(final String chatId, final VCardBean vCardBean) {
        final MUCRoomSetConfig request = new MUCRoomSetConfig();
        // Fetches the current config of the room named in the vCard's chat field first, so the two
        // approval flags carry over unchanged. The conference fields are then filled from the
        // vCard's number;conferenceId;pin string. The call type is derived from the dial-in
        // number, and only "UVS" adds the current user's bridge id.
        return RoomManager.getInstance().fetchRoomConfig(chatId, vCardBean.getChat()).flatMap(response -> {
            request.setJoinRequiresApproval(response.isJoinRequiresApproval());
            request.setGuestClientRequiresApproval(response.isGuestClientRequiresApproval());
            final String callType = CallingModuleManager.getInstance().getCallTypeForNumber(getConfCallPart(1, vCardBean.getConfCall()));
            request.setConferenceType(callType);
            if (callType.equalsIgnoreCase("UVS")) {
                final String bridgeId = ContactsManager.getInstance().getCurrentUser().getBridgeId();
                request.setBridgeId(bridgeId);
            }
            request.setPersistentroom(true);
            request.setAnonymity("semianonymous");
            request.setConferenceId(getConfCallPart(2, vCardBean.getConfCall()));
            request.setDialInNumber(getConfCallPart(1, vCardBean.getConfCall()));
            request.setSecurityPin(getConfCallPart(3, vCardBean.getConfCall()));
            // Passes on whatever the server returns; the next step maps it to true or false.
            return HttpManager.getInstance().setRoomConfig(chatId, vCardBean.getChat(), request);
        }).flatMap(response -> {
            // On success the locally cached room config is patched with the new conference fields,
            // so later reads see them without a refetch. A non-success response gives false rather
            // than an error.
            if (response.isSuccessful()) {
                final MUCRoomConfigResponse mucRoomConfigResponse = MucManager.getInstance().loadRoomConfig();
                mucRoomConfigResponse.setConferenceType(request.getConferenceType());
                mucRoomConfigResponse.setConferenceId(request.getConferenceId());
                mucRoomConfigResponse.setBridgeId(request.getBridgeId());
                mucRoomConfigResponse.setDialInNumber(request.getDialInNumber());
                MucManager.getInstance().setRoomConfig(mucRoomConfigResponse);
                return Observable.just(true);
            } else {
                return Observable.just(false);
            }
        });
    }

    // conference string format: number;conferenceId;pin
    private String getConfCallPart(final int part, final String conference) {
        // Parts are numbered from 1. For example, "5551234;777" gives part 1 "5551234", part 2
        // "777" and part 3 "", because a pin is read only when there are exactly three parts. Any
        // other part number gives "".
        final String[] confCall = conference.split(";");
        switch (part) {
            case 1:
                return  TextUtils.isEmpty(confCall[0]) ? "": confCall[0];
            case 2:
                return  confCall.length > 1 && !TextUtils.isEmpty(confCall[1]) ? confCall[1] : "";
            case 3:
                return  confCall.length==3 ? (TextUtils.isEmpty(confCall[2]) ? "": confCall[2]) : "";
            default:
        }
        return "";
    }
}
