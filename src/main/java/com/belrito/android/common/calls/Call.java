/*
 * Models one phone call, holding three kinds of state. An integer call state starts as calling,
 * ringing or waiting and is moved by the mutator methods through early media, active, hold,
 * handover and termination. A separate conference state runs from none, through pending conference
 * or pending participant, to active conference. A list of remote directory entries supplies the
 * display text, and its first entry is the main remote party. updateDisplayInformation turns the
 * PAI fields or that first entry into displayName and displayNumber, strips any room id suffix and
 * may clear the FAC flag. clone gives the copy its own contact list that holds the same entries.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppUtils;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.app.resources.AppResources.ResourceStrings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class Call implements Cloneable {
    /**
     * Sentinel for transferTalkFirstCallId meaning the call is not a talk-first transfer;
     * isTransferTalkFirst compares against it and transformToNormalCall resets the field to it.
     */
    public static final int NO_TRANSFER_ID = -1;
    /**
     * Codes stored in desiredAudioMode; only the set and is methods below read or write them.
     */
    private static final int HANDSET       = 1;
    private static final int SPEAKER       = 2;
    private static final int BT            = 3;
    private int              id;
    private Date             startTime;

    private volatile int     state;
    private boolean          isMuted;
    private boolean          isOutgoing;
    private volatile boolean isVideo;

    private String           originalDialedNumber        = "";

    private String                          displayName                 = "";
    private String                          displayNumber               = "";

    private String                          paiName                     = "";
    private String                          paiNumber                   = "";

    /**
     * Index 0 is the call's main remote contact, read by getCallContactInfo and
     * updateDisplayInformation; both throw if the list is empty. Further entries are added as
     * conference participants.
     */
    private volatile Vector<DirectoryEntry> remoteContactInfosList      = new Vector<DirectoryEntry>();
    // -1 none, 1 pending conference, 2 pending participant, 4 active conference
    private volatile int                    conferenceState             = -1;

    /**
     * 3 equals BT, so every new call starts out Bluetooth-desired until a setter changes it.
     */
    private int                             desiredAudioMode            = 3;

    private String                          redirectingNumber           = "";

    private int                             transferTalkFirstCallId;
    private boolean                         isTransferCompleted         = false;

    private boolean                         isFAC;
    /**
     * Name of the room-call connected to this call, if any
     */
    private String                          roomCallName                = "";

    private ArrayList<String>               waitingDTMFs;
    private boolean                         isTestCall;
    private boolean                         isRemoteVideoAvailable;

    public Call(int id, DirectoryEntry callContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
                boolean isFAC) {
        // Runs before any field is assigned, so a constructor given another state throws
        // IllegalStateException and no Call is built.
        validateInitialCallState(state);
        this.id = id;
        // conferenceState is still -1 here, so no display update runs and displayName and
        // displayNumber stay empty until updateDisplayInformation is called.
        addRemoteContactInfo(callContactInfo);
        this.state = state;
        // Fixed at construction; later state changes such as startCall never alter it.
        this.isOutgoing = state == CallState.CALLING;
        this.isVideo = isVideo;
        this.transferTalkFirstCallId = transferTalkFirstCallId;
        this.isFAC = isFAC;
    }

    public Call(int id, DirectoryEntry callContactInfo, int state, boolean isVideo, int transferTalkFirstCallId) {
        this(id, callContactInfo, state, isVideo, transferTalkFirstCallId, false);
    }

    public Call(int id, DirectoryEntry callContactInfo, int state, boolean isVideo, String redirectingNumber) {
        this(id, callContactInfo, state, isVideo, NO_TRANSFER_ID, false);
        if (redirectingNumber != null) {
            this.redirectingNumber = redirectingNumber;
        }
    }

    public Call(int id, DirectoryEntry callContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
                boolean isFAC, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDailedNumber) {
        this(id, callContactInfo, state, isVideo, transferTalkFirstCallId, isFAC);
        // The caller's list is kept as given and may be null; hasWaitingDTMFs treats null and
        // empty alike.
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        if (originalDailedNumber != null) {
            this.originalDialedNumber = originalDailedNumber;
        }
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public boolean hasWaitingDTMFs() {
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public int getState() {
        return state;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public int getId() {
        return id;
    }

    public Vector<DirectoryEntry> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    public DirectoryEntry getCallContactInfo() {
        // Throws ArrayIndexOutOfBoundsException when no contact has been added.
        DirectoryEntry ce = remoteContactInfosList.get(0);
        return ce;
    }

    public void addRemoteContactInfo(DirectoryEntry remContactInfo) {
        remoteContactInfosList.add(remContactInfo);
        // Only an active conference refreshes here, which resets the display to the conference
        // label; for a normal call the caller must refresh.
        if (isConference()) {
            updateDisplayInformation();
        }

    }

    public void removeRemoteContactInfo(String number) {
        Iterator<DirectoryEntry> it = remoteContactInfosList.iterator();

        while (it.hasNext()) {
            DirectoryEntry contact = it.next();
            String remoteNumber = contact.getFormattedNumber();
            // Only NSN_MATCH or EXACT_MATCH count; weaker results such as SHORT_NSN_MATCH leave
            // the contact in place.
            PhoneNumberUtil.MatchType type = PhoneNumberUtil.getInstance().isNumberMatch(number, remoteNumber);
            boolean nsnMatch = PhoneNumberUtil.MatchType.NSN_MATCH.equals(type)
                || PhoneNumberUtil.MatchType.EXACT_MATCH.equals(type);
            if (nsnMatch) {
                remoteContactInfosList.remove(contact);
                // Only the first matching contact is removed. The break also matters because the
                // remove went through the Vector, not the iterator, so calling next again would
                // throw ConcurrentModificationException.
                break;
            }
        }

    }

    /**
     * Drops the participant appended last while a conference is being set up; outside the pending
     * state it does nothing.
     */
    private void removeLastConferenceContact() {
        if (isPendingConference() && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    public boolean isConference() {
        return this.conferenceState == 4;
    }

    public void startEarlyMedia() {
        state = CallState.EARLY_MEDIA;
    }

    public void startCall() {
        // After a handover the earlier start time is kept, so the measured call duration continues
        // rather than restarting.
        if (state != CallState.HANDOVER) {
            startTime = new Date();
        }
        state = CallState.ACTIVE;
    }

    public void holdCall() {
        state = CallState.ONHOLD;
    }

    public void remoteHoldCall() {
        state = CallState.REMOTE_HOLD;
    }

    public void terminateCall() {
        state = CallState.TERMINATED;
    }

    public void completeElsewhere() {
        state = CallState.COMPLETED_ELSEWHERE;
    }

    public void initConference() {
        conferenceState = 1;
    }

    public void setPendingParticipant() {
        conferenceState = 2;
    }

    public void resetPendingParticipant() {
        conferenceState = -1;
    }

    public boolean isPendingParticipant() {
        return conferenceState == 2;
    }

    public void initConferenceFailed() {
        // Must run before conferenceState is reset, because removeLastConferenceContact only acts
        // while isPendingConference is true.
        removeLastConferenceContact();
        conferenceState = -1;
    }

    public void startConference(int conferenceId) {
        // The call takes the conference's id, so lookups by the old id no longer find it.
        id = conferenceId;
        conferenceState = 4;
        state = CallState.ACTIVE;
        updateDisplayInformation();
    }

    public boolean isOnHold() {
        return state == CallState.ONHOLD || state == CallState.REMOTE_HOLD;
    }

    public boolean isRemoteHold() {
        return state == CallState.REMOTE_HOLD;
    }

    public void resumeCall() {
        state = CallState.ACTIVE;
    }

    public void startHandover() {
        state = CallState.HANDOVER;
    }

    public void updateIncoming() {
        state = CallState.RINGING;
    }

    public void muteCall() {
        isMuted = true;
    }

    public void unmuteCall() {
        isMuted = false;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isFAC() {
        return isFAC;
    }

    public boolean isTransferTalkFirst() {
        return transferTalkFirstCallId != NO_TRANSFER_ID;
    }

    public boolean isAccepted() {
        // True for active, on hold, remote hold, terminated and completed elsewhere, and for any
        // state not listed here.
        return state != CallState.RINGING && state != CallState.WAITING && state != CallState.CALLING
            && state != CallState.EARLY_MEDIA && state != CallState.HANDOVER;
    }

    public boolean isAcceptedOrHandover() {
        return isAccepted() || state == CallState.HANDOVER;
    }

    public boolean isCalling() {
        return state == CallState.CALLING;
    }

    public boolean isTerminated() {
        return state == CallState.TERMINATED;
    }

    public boolean isCompletedElsewhere() {
        return state == CallState.COMPLETED_ELSEWHERE;
    }

    private void validateInitialCallState(int initialState) {
        if (initialState != CallState.CALLING && initialState != CallState.RINGING
            && initialState != CallState.WAITING) {
            throw new IllegalStateException();
        }
    }

    @NonNull
    public String getRedirectingNumber() {
        return redirectingNumber;
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    public void transformToNormalCall() {
        transferTalkFirstCallId = NO_TRANSFER_ID;
    }

    @NonNull
    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }

    public boolean isTestCall() {
        return isTestCall;
    }

    public void setPaiName(String paiName) {
        if (paiName == null) {
            this.paiName = "";
        } else {
            this.paiName = paiName;
        }
    }

    /**
     * The number is stored normalized, so updateDisplayInformation can compare it directly.
     */
    public void setPaiNumber(String paiNumber) {
        if (paiNumber == null) {
            this.paiNumber = "";
        } else {
            this.paiNumber = AppUtils.normalizeNumber(paiNumber);
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    /**
     * For a normal call the number is paiNumber, or the first contact's formatted number when that
     * is empty. The name is the contact name, replaced by paiName when it is empty or equals the
     * number once both are normalized. For example, a number "1234;roomid=7" with an empty name is
     * cut to "1234", so displayName becomes normalized "1234" and displayNumber "".
     */
    public void updateDisplayInformation() {
        String name, number;
        if (isConference()) {
            // In a conference both name and number are the conference label, so the final check
            // shows only the label as displayName.
            name = CallController.getInstance().getContext().getString(ResourceStrings.conference);
            number = CallController.getInstance().getContext().getString(ResourceStrings.conference);
        } else {
            number = paiNumber;

            if (TextUtils.isEmpty(number)) {
                number = remoteContactInfosList.get(0).getFormattedNumber();
            }

            name = AppUtils.getContactName(remoteContactInfosList.get(0));

            if (TextUtils.isEmpty(name) || AppUtils.normalizeNumber(name).equals(AppUtils.normalizeNumber(number))) {
                name = paiName;
            }
        }

        // The FAC flag can only be cleared here, never set, so a call built as FAC stays FAC only
        // while its number still tests as a FAC number.
        if (!CallHelper.isFACNumber(AppUtils.normalizeNumber(number))) {
            isFAC = false;
        }

        // strip the room id suffix
        if (name.contains(";roomid=")) {
            name = name.substring(0, name.indexOf(";roomid="));
        }

        if (number.contains(";roomid=")) {
            number = number.substring(0, number.indexOf(";roomid="));
        }

        // Keeps the same number from showing twice; when the name adds nothing, the number moves
        // into displayName.
        if (TextUtils.isEmpty(name) || AppUtils.normalizeNumber(name).equals(AppUtils.normalizeNumber(number))) {
            displayName = AppUtils.normalizeNumber(number);
            displayNumber = "";
        } else {
            displayName = name;
            displayNumber = AppUtils.normalizeNumber(number);
        }
    }

    public void transferCompleted() {
        isTransferCompleted = true;
    }

    public boolean isTransferCompleted() {
        return isTransferCompleted;
    }

    /**
     * Gives the clone a new Vector, so adding to or removing from one call's list does not change
     * the other's.
     */
    private void resetRemoteContactInfosList() {
        remoteContactInfosList = new Vector<DirectoryEntry>();
    }

    @Override
    public Call clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so without the reset below both calls would share
        // one contact Vector. The DirectoryEntry objects, startTime and waitingDTMFs stay shared.
        Call clonedCall = (Call) super.clone();
        clonedCall.resetRemoteContactInfosList();

        for (DirectoryEntry contact : this.remoteContactInfosList) {
            // Adding through addRemoteContactInfo means a cloned active conference refreshes its
            // display once per entry.
            clonedCall.addRemoteContactInfo(contact);
        }
        return clonedCall;
    }

    public boolean isPendingConference() {
        return conferenceState == 1;
    }

    public void setBTDesired() {
        desiredAudioMode = BT;
    }

    public void setSpeakerDesired() {
        desiredAudioMode = SPEAKER;
    }

    public void setHandsetDesired() {
        desiredAudioMode = HANDSET;
    }

    public boolean isBTDesired() {
        return desiredAudioMode == BT;
    }

    public boolean isSpeakerDesired() {
        return desiredAudioMode == SPEAKER;
    }

    public boolean isHandsetDesired() {
        return desiredAudioMode == HANDSET;
    }

    public void setRoomCall(String roomDialString) {
        roomCallName = roomDialString;
    }

    public boolean isRoomCall() {
        // Both null and empty names count as no room call.
        return !TextUtils.isEmpty(roomCallName);
    }

    @NonNull
    public String getRoomCallName() {
        return roomCallName;
    }

    public boolean isRemoteVideoAvailable() {
        return isRemoteVideoAvailable;
    }

    public void setRemoteVideoAvailable(boolean isRemoteVideoAvailable) {
        this.isRemoteVideoAvailable = isRemoteVideoAvailable;
    }
}
