/*
 * Holds one account's provisioning and feature settings as mutable fields, each starting from the
 * default written at its declaration, and exposes them through setters and a smaller set of
 * getters and derived checks. Most setters only store their argument, but several reshape it on
 * the way in: addresses are lowercased, the conference type is mapped to one of three labels, the
 * codec number is shifted down by one, and the user domain is taken from or merged into the stored
 * user address. The show-telephone-number setter also pushes its value into the CallSettings
 * singleton. Derived checks such as emergency detection, transfer permission, SIP URI validity and
 * the various mode tests each read one or more fields together. For a few of them the order in
 * which settings are loaded matters, most notably the user address before the user domain. No
 * member is synchronized.
 */
package com.belrito.android.common.config;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.util.StringUtils;

import java.util.ArrayList;

/**
 * Account settings container.
 */
public class AccountSettings {

    private String sipUriAOR;

    private String sipUriAlt;

    private String sipUriCCL;

    private String serverHost;

    private String serverPort;

    private String presenceUri;

    private String conferenceUri;

    private String firstName;

    private String lastName;

    private String displayName;

    private String sipUri;

    private String authUser;

    /**
     * Holds the exact list reference passed to setBlockedNumbers, not a copy, so later edits the
     * caller makes to that list are visible here. It stays null until the setter runs. The
     * allowed-numbers list below is stored the same way.
     */
    private ArrayList<String> blockedNumbers;

    private ArrayList<String> allowedNumbers;

    private String domainName;

    private String fileUri;

    /**
     * Configured emergency numbers that isEmergencyCall compares against the dialed string.
     * Separators are stripped only from the dialed side, so each entry must already be in stripped
     * form to match; an entry of "1 12" would never match anything. A null or empty list sends
     * every check to the platform's own emergency test.
     */
    private ArrayList<String> emergencyNumbers;

    private String tlsCertificate;

    /**
     * Free-form network preference that isCsFirst and isVoipOnly compare while ignoring case. It
     * is null until setPreferredNetwork runs, and in that state both checks return false.
     */
    private String preferredNetwork;

    private String authPassword;

    /**
     * Kept lowercased by setUserAddress and read back by setUserDomain, which derives the user
     * domain from it or rebuilds it. It therefore has to be set before the user domain for that
     * derivation to see the right value.
     */
    private String userAddress;

    private String userEmail;

    /**
     * Either the value handed to setUserDomain, or the domain part taken from userAddress when
     * that argument is empty and the address has a username part.
     */
    private String userDomain;

    private String sipServerName;

    private int retryCount;

    private String fileSizeLimit;

    private String fileTransferUrl;

    private boolean ipAddressCheck;

    private String callIdPrefix;

    private boolean primaryDevice;

    private boolean meetMeSettingsEnabled;

    private String primaryServiceId;

    private String secondaryServiceId;

    private String callerId;

    private String callerName;

    private boolean callerNameLookup;

    private String domain;

    private long lastUpdateTime;

    /**
     * Stored lowercased by setLowerCaseUser using the default locale that String.toLowerCase()
     * applies.
     */
    private String lowerCaseUser;

    private ArrayList<TabConfig> contactFilters;

    private String registrarHost;

    private int localPort;

    private int remotePort;

    private int rtpPort;

    private String proxyAddress;

    private String voicemailUri;

    private String pagerUri;

    /**
     * A separate field from enabled: isEnabled does not read this flag, and setEnabledFlag has no
     * effect on that check.
     */
    private boolean enabledFlag = false;

    private boolean registered = false;

    private boolean connected = false;

    private boolean active = false;

    private boolean muted = false;

    private boolean onHold = false;

    private boolean doNotDisturb = false;

    /**
     * Compared case-sensitively against "user-control" by isCellularDataVoipUserControl. With the
     * default "always-on" that check returns false.
     */
    private String callPolicy = "always-on";

    private boolean visible = true;

    private String protocolName = "udp";

    private boolean mwiEnabled = false;

    private boolean extraFlag = false;

    private boolean registerEnabled = true;

    private boolean sipEnabled = true;

    private boolean presenceSubscribe = true;

    private String protocol = "xmpp";

    private boolean secureSignaling = false;

    private boolean dtmfEnabled = true;

    private boolean codecChanged = false;

    private boolean digestAuthRequested = false;

    private boolean presenceEnabled = true;

    /**
     * First gate of isSipUriValid. While it holds its default true value, the result depends only
     * on conferenceType and sipUri.
     */
    private boolean sipUriValid = true;

    private boolean mediaEnabled = true;

    /**
     * Mode string read by both transfer checks, with case ignored. "full" (the default) allows
     * both blind and talk-first transfer, "blind" or "talk-first" allows only the matching one,
     * and any other value, including null, allows neither. Both checks also require mediaEnabled.
     */
    private String mediaMode = "full";

    private boolean secureMedia = false;

    private boolean srtpEnabled = false;

    private boolean push2raEnabled = false;

    private boolean pushEnabled = false;

    private boolean iceEnabled = false;

    private boolean useDnsSrv = true;

    private boolean tcpEnabled = false;

    private boolean bundleEnabled = false;

    private boolean rtcpMuxEnabled = false;

    private int mtuSize = 1500;

    private int maxRedirects = 3;

    private boolean reinviteEnabled = false;

    private String dndPolicy = "first";

    private boolean dndEnabled = false;

    private String alertPolicy = "first";

    private boolean ringbackEnabled = false;

    private String nameFormat = "fullname";

    private String dialMode = "automatic";

    /**
     * Consulted only when a non-empty emergency list is configured and the dialed number matches
     * none of its entries. With no list, the platform check applies whatever this flag says.
     */
    private boolean emergencyCheckEnabled = true;

    private boolean tlsEnabled = false;

    /**
     * A separate field from keepAliveInterval further down; each has its own setter, and only this
     * one has a getter here.
     */
    private int keepAliveSeconds = 900;

    private boolean autoRegister = false;

    private boolean activeCallersEnabled = false;

    private String registrationMode = "always";

    private boolean sharedLineActive = false;

    private String emptyValue = "";

    /**
     * One of the two flags that isEnabled needs. The account reports enabled only when both this
     * and ready are true, so either flag alone leaves it disabled.
     */
    private boolean enabled = false;

    private boolean ready = false;

    /**
     * Created once when the object is built and not replaced by any method in this class.
     * getListeners returns this same instance, so callers can add or remove entries through it
     * directly.
     */
    private ArrayList<TestNumber> listeners = new ArrayList<TestNumber>();

    private boolean dialFromContacts = true;

    private boolean callLogEnabled = true;

    private boolean lookupEnabled = false;

    private boolean bridgeEnabled = false;

    private boolean autoLogin = true;

    private boolean autoDialEnabled = false;

    private boolean notificationsEnabled = true;

    private boolean reRegisterEnabled = true;

    private boolean sipOptionsEnabled = true;

    private boolean subscribeEnabled = true;

    private boolean messagingEnabled = true;

    private boolean conferenceListEnabled = true;

    private boolean groupCallEnabled = true;

    private boolean sharedCallAppearance = true;

    private boolean transferEnabled = true;

    private boolean callParkEnabled = true;

    private boolean callPickupEnabled = true;

    /**
     * A separate field from ottEnabled: this one starts false, ottEnabled starts true, and each
     * has its own getter and setter.
     */
    private boolean ottEnabledFlag = false;

    private boolean callForwardingAllowed = false;

    private boolean callReturnEnabled = false;

    private boolean simultaneousRing = true;

    private boolean anonymousCallReject = true;

    private boolean callBarringEnabled = true;

    private boolean repeatDialEnabled = true;

    private boolean hoteling = true;

    /**
     * One of three distinct call-waiting fields, alongside callWaiting and callWaitingEnabled.
     * Each is read or written only through its own accessors, so setting one leaves the other two
     * unchanged.
     */
    private boolean callWaitingFlag = true;

    private boolean callParkRetrieve = true;

    private boolean hotDesking = true;

    private boolean scaBridge = true;

    private boolean priorityAlert = true;

    private boolean mediaRelay = false;

    /**
     * Mirrored into CallSettings only when setShowTelephoneNumber runs. The initial true value is
     * not pushed there at construction.
     */
    private boolean showTelephoneNumber = true;

    private boolean autoAnswer = true;

    private boolean callWaiting = true;

    private boolean callForwarding = true;

    private boolean voicemailEnabled = true;

    private boolean callRecording = true;

    private boolean conferenceEnabled = true;

    private boolean selectiveCallAccept = true;

    private boolean callFailover = false;

    private boolean pstnFallback = false;

    private boolean ottFallback = false;

    private boolean ottEnabled = true;

    private boolean ottRegistered = false;

    /**
     * Matched case-sensitively by the account-type checks. "ott" (the default) makes isOttAccount
     * true and "mno_sca" makes isMnoScaAccount true. Any other value, such as "OTT" or null, makes
     * both checks false.
     */
    private String accountType = "ott";

    private String ottUserName = "";

    private String ottPassword = "";

    private int sessionTimeout = 10000;

    private boolean xsiTransferEnabled = false;

    private boolean xsiConferenceEnabled = false;

    private boolean natTraversal = false;

    private boolean presenceFlag = true;

    private String declineReason = "decline_false";

    private int callLimit = 1;

    private int listenPort = 5222;

    private String userFullName = "";

    private boolean busyLampEnabled = false;

    private boolean lineKeyEnabled = false;

    private boolean zeroTouch = true;

    private boolean callRecordingPrompt = true;

    private boolean callRecordingAlerts = true;

    private boolean userMediaBridge = false;

    private boolean sipMessagingEnabled = false;

    private boolean userAgentVerify = false;

    private boolean ringbackTone = false;

    private String vmPrefix = "";

    private String vmSuffix = "";

    private String vmAddress = "";

    private boolean vmAudioEnabled = true;

    /**
     * Holds one less than the number passed to setDefaultCodec. The initial 7 therefore matches
     * what a caller value of 8 would produce.
     */
    private int defaultCodec = 7;

    private int maxCalls = 10;

    private boolean showCallerId = true;

    private boolean callerIdValidation = true;

    private boolean callLogSync = false;

    private boolean voicemailAlert = true;

    private boolean guestAccess = false;

    private boolean callerNameShown = false;

    private boolean rtcpEnabled = false;

    private String mediaType = "audio";

    /**
     * Holds "meetme" until setConferenceType runs; after that it is always "UVS", "Meet-me" or
     * "Other". The initial value is therefore different from every value the setter can produce,
     * and getConferenceType returns it unchanged until then.
     */
    private String conferenceType = "meetme";

    private String conferenceCode = "";

    private String roomName = "MyRoom";

    private boolean ipv6Enabled = false;

    private boolean ringbackDisabled = false;

    private int codecPriority = 1;

    private int maxGroupSize = 1;

    private boolean multiUserEnabled = false;

    private boolean ownerAccount = false;

    private boolean forwardAllCalls = false;

    private boolean voicemailTransfer = false;

    private boolean hiddenCallerId = false;

    private boolean codecLocked = false;

    private String pushToken = "";

    private String configName;

    private boolean showWelcomeDialog;

    private String externalLinkUrl;

    private boolean loginInfoDialogEnabled;

    private boolean loginInfoDialogRecurring;

    private String selectedTab;

    private String contactsDefaultSubtab;

    private boolean callHistoryEnabled;

    private boolean enhancedCallHistoryEnabled;

    private boolean addToBuddiesEnabled;

    private boolean callCenterAgentEnabled;

    private boolean chatEnabled;

    private String chatType;

    private boolean isComposingEnabled;

    private boolean presenceRulesEnabled;

    private boolean serverPresenceAggregationEnabled;

    private boolean roomsEnabled;

    private int defaultRoomHistorySize;

    private boolean myRoomEnabled;

    private boolean guestClientSupportEnabled;

    private String guestClientDomain;

    private String guestClientUrl;

    private boolean projectRoomsEnabled;

    private boolean projectRoomCreationEnabled;

    private boolean conferenceBridgeAutodetect;

    private String conferenceBridgeMedia;

    private String conferenceBridgeTitle;

    /**
     * Returned by isVoipEnabled; setVoipModeEnabled is the only writer.
     */
    private boolean voipModeEnabled;

    private boolean singleAlertingEnabled;

    private int rejectDeclineReason;

    private boolean callControlWindowEnabled;

    private boolean videoEnabled;

    private ArrayList<String> videoCodecs;

    private boolean audioEnabled;

    private ArrayList<String> audioCodecs;

    private boolean callPullEnabled;

    private boolean circuitSwitchedCallsEnabled;

    private String deviceTypeIncomingCalls;

    private String deviceTypeOutgoingCalls;

    private int locationVerificationTimeout;

    private boolean locationUseBasicAuth;

    private boolean updateLocationAtLoginEnabled;

    private boolean updateLocationAtLoginRequired;

    private String updateLocationAtLoginRecurring;

    private boolean updateLocationAtWillEnabled;

    /**
     * isEmergencyVoipForced reads this and returns true only for exactly "voip". It is null until
     * set, which gives false.
     */
    private String dialSequenceMode;

    private String showWarningDialog;

    /**
     * Returned unchanged by getEmergencyDialingMode and also tested by isEmergencyVoipAllowed for
     * exactly "voip". It is null until set.
     */
    private String dialingBehavior;

    private boolean checkDeviceEmergencyNumbers;

    private boolean transferCallEnabled;

    private String transferCallType;

    private boolean transferToCircuitSwitchEnabled;

    private boolean securityClassificationEnabled;

    private boolean recordEnabled;

    private boolean pushNotificationsForChatEnabled;

    private String conferenceServiceUri;

    private String helpUrl;

    private String contactCardSyncFrom;

    private boolean hiraganaNamesEnabled;

    private boolean contactTitleEnabled;

    private boolean contactDepartmentEnabled;

    private boolean contactGroupIdEnabled;

    private long vcardExpirationTimeout;

    private boolean xsiEnabled;

    private boolean enterpriseDirectoryEnabled;

    private boolean enterpriseCommonDirectoryEnabled;

    private boolean personalDirectoryEnabled;

    private boolean groupCommonDirectoryEnabled;

    private int directoryDeferPeriod;

    private int directoryMinSize;

    private boolean sortOrderVisible;

    private String sortOrderDefault;

    private boolean displayNameOrderVisible;

    private String displayNameOrderDefault;

    private boolean shortNamesVisible;

    private String shortNamesDefault;

    private boolean preventPhoneNumberDuplication;

    private boolean remoteOfficeEnabled;

    private boolean callForwardingAlwaysEnabled;

    private boolean callForwardingBusyEnabled;

    private boolean callForwardingNotReachableEnabled;

    private boolean callForwardingNoAnswerEnabled;

    /**
     * Exposed through isHiddenNumberEnabled rather than a getter named after the field.
     */
    private boolean clidBlockingEnabled;

    private boolean doNotDisturbEnabled;

    private boolean simultaneousRingEnabled;

    private boolean connectedLinePresentationEnabled;

    private boolean connectedLineRestrictionEnabled;

    private boolean callWaitingEnabled;

    private boolean personalAssistantEnabled;

    private boolean myTelephoneNumberEnabled;

    private boolean testCallAddRemoveVideoEnabled;

    private boolean directoryIntegrationEnabled;

    private boolean directorySearchEnabled;

    private boolean webCollabEnabled;

    private String webCollabUssAddress;

    /**
     * Backs both isCallOptionsEnabled and isLocationSyncEnabled, so a single setMobilityEnabled
     * call switches both answers together.
     */
    private boolean mobilityEnabled;

    private boolean mobilityCallControlEnabled;

    private boolean mobilityDiversionInhibitorEnabled;

    private boolean mobilityAnswerConfirmationEnabled;

    private boolean mobilityGroupPagingCallsEnabled;

    private boolean mobilityClickToDialCallsEnabled;

    private boolean mobilityPhonesToRingEnabled;

    private boolean mobilityPersonaManagementEnabled;

    private boolean mobilityCallAnchoringEnabled;

    private boolean anywhereEnabled;

    private boolean anywhereMandatory;

    private boolean anywhereDescriptionEnabled;

    private boolean anywhereCallControlEnabled;

    private boolean anywhereCallControlChecked;

    private boolean anywhereDiversionInhibitorEnabled;

    private boolean anywhereDiversionInhibitorChecked;

    private boolean anywhereAnswerConfirmationEnabled;

    private boolean anywhereAnswerConfirmationChecked;

    private boolean defaultCallTypeEnabled;

    private boolean mobileCallEnabled;

    private boolean sipCallEnabled;

    private boolean callBackEnabled;

    private boolean callThroughEnabled;

    private boolean alwaysAskEnabled;

    private String umsSrvName;

    private String umsDomainAddress;

    private boolean umsSslEnabled;

    private String umsSslPeerVerifyName;

    private String voiceMailCenterNumber;

    private String xsiRoot;

    private String xsiPathRoot;

    private String xsiActionsPath;

    private String xsiEventsPath;

    private String xmppUsername;

    private String xmppPassword;

    private boolean xmppSrvEnabled;

    private boolean xmppUseDomainForSslVerification;

    private boolean messageTaggingEnabled;

    private String securityClassification;

    private boolean chatRecordingEnabled;

    private boolean xmppSslEnabled;

    private boolean allowSelfSignedCertificates;

    private boolean saslEnabled;

    private boolean autoSubscribeEnabled;

    private int keepAliveInterval;

    private String clientId;

    private String sipDomain;

    private int sipPort;

    private String registrarAddress;

    private int preferredPort;

    private String sipUsername;

    private String sipPassword;

    private String sipPhoneNumber;

    /**
     * Starts at 0, so hasServerAddress reports false until a positive port has been set together
     * with a non-empty proxy address.
     */
    private int proxyPort;

    private String proxyDiscoveryRecordName;

    private boolean proxyDiscoveryEnabled;

    private String sipInstanceId;

    private String voiceFeatureTag;

    private String imageShareFeatureTag;

    private String featureTags;

    private boolean useAlternativeIdentities;

    private String transport;

    private String sipAuthDomain;

    /**
     * Does no work of its own: every default comes from the field initializers. Fields without an
     * initializer start as null, false or zero until a setter runs.
     */
    public AccountSettings() {
    }

    public void setEmptyValue(String emptyValue) {
        this.emptyValue = emptyValue;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        // Requires both flags. For example, setEnabled(true) alone still returns false here, and
        // it becomes true only once setReady(true) has also been called, in either order.
        return enabled && ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Appends with no check for duplicates or null. A view added twice appears twice in the list
     * that getListeners returns.
     */
    public void addListener(TestNumber view) {
        listeners.add(view);
    }

    /**
     * Returns the live internal list rather than a copy, so any change a caller makes to it
     * changes this object's listeners.
     */
    public ArrayList<TestNumber> getListeners() {
        return listeners;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setLowerCaseUser(String lowerCaseUser) {
        // toLowerCase() uses the default locale, so the stored form follows the device's locale
        // rules. A null argument throws NullPointerException before the field is assigned.
        this.lowerCaseUser = lowerCaseUser.toLowerCase();
    }

    public void setContactFilters(ArrayList<TabConfig> contactFilters) {
        // Stores the caller's list reference as is, so later changes to that list by the caller
        // show through this field.
        this.contactFilters = contactFilters;
    }

    public void setDialFromContacts(boolean dialFromContacts) {
        this.dialFromContacts = dialFromContacts;
    }

    public void setCallLogEnabled(boolean callLogEnabled) {
        this.callLogEnabled = callLogEnabled;
    }

    public void setLookupEnabled(boolean lookupEnabled) {
        this.lookupEnabled = lookupEnabled;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setAutoDialEnabled(boolean autoDialEnabled) {
        this.autoDialEnabled = autoDialEnabled;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public void setReRegisterEnabled(boolean reRegisterEnabled) {
        this.reRegisterEnabled = reRegisterEnabled;
    }

    public void setSipOptionsEnabled(boolean sipOptionsEnabled) {
        this.sipOptionsEnabled = sipOptionsEnabled;
    }

    public void setSubscribeEnabled(boolean subscribeEnabled) {
        this.subscribeEnabled = subscribeEnabled;
    }

    public void setMessagingEnabled(boolean messagingEnabled) {
        this.messagingEnabled = messagingEnabled;
    }

    public void setConferenceListEnabled(boolean conferenceListEnabled) {
        this.conferenceListEnabled = conferenceListEnabled;
    }

    public void setGroupCallEnabled(boolean groupCallEnabled) {
        this.groupCallEnabled = groupCallEnabled;
    }

    public void setSharedCallAppearance(boolean sharedCallAppearance) {
        this.sharedCallAppearance = sharedCallAppearance;
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    public boolean isXsiTransferEnabled() {
        return xsiTransferEnabled;
    }

    public void setXsiTransferEnabled(boolean xsiTransferEnabled) {
        this.xsiTransferEnabled = xsiTransferEnabled;
    }

    public boolean isXsiConferenceEnabled() {
        return xsiConferenceEnabled;
    }

    public void setXsiConferenceEnabled(boolean xsiConferenceEnabled) {
        this.xsiConferenceEnabled = xsiConferenceEnabled;
    }

    public void setTransferEnabled(boolean transferEnabled) {
        this.transferEnabled = transferEnabled;
    }

    public void setCallParkEnabled(boolean callParkEnabled) {
        this.callParkEnabled = callParkEnabled;
    }

    public void setCallPickupEnabled(boolean callPickupEnabled) {
        this.callPickupEnabled = callPickupEnabled;
    }

    /**
     * Reads ottEnabledFlag, which is independent of the ottEnabled field behind isOttEnabled.
     */
    public boolean isOttEnabledFlag() {
        return ottEnabledFlag;
    }

    public void setOttEnabledFlag(boolean ottEnabledFlag) {
        this.ottEnabledFlag = ottEnabledFlag;
    }

    public void setCallForwardingAllowed(boolean callForwardingAllowed) {
        this.callForwardingAllowed = callForwardingAllowed;
    }

    public void setCallReturnEnabled(boolean callReturnEnabled) {
        this.callReturnEnabled = callReturnEnabled;
    }

    public void setSimultaneousRing(boolean simultaneousRing) {
        this.simultaneousRing = simultaneousRing;
    }

    public void setAnonymousCallReject(boolean anonymousCallReject) {
        this.anonymousCallReject = anonymousCallReject;
    }

    public void setMediaRelay(boolean mediaRelay) {
        this.mediaRelay = mediaRelay;
    }

    public boolean isShowTelephoneNumber() {
        return showTelephoneNumber;
    }

    public void setShowTelephoneNumber(boolean showTelephoneNumber) {
        // The field is written first, then the same value is pushed into the CallSettings
        // singleton so both places agree after the call. Assigning the field any other way would
        // leave CallSettings holding the old value.
        this.showTelephoneNumber = showTelephoneNumber;
        // If getInstance() throws here, the local field has already taken the new value while
        // CallSettings has not.
        CallSettings.getInstance().setMyTelephoneNumberShown(showTelephoneNumber);
    }

    public void setCallBarringEnabled(boolean callBarringEnabled) {
        this.callBarringEnabled = callBarringEnabled;
    }

    public void setRepeatDialEnabled(boolean repeatDialEnabled) {
        this.repeatDialEnabled = repeatDialEnabled;
    }

    public void setHoteling(boolean hoteling) {
        this.hoteling = hoteling;
    }

    public boolean isCallWaitingFlag() {
        return callWaitingFlag;
    }

    public void setCallWaitingFlag(boolean callWaitingFlag) {
        this.callWaitingFlag = callWaitingFlag;
    }

    public void setCallParkRetrieve(boolean callParkRetrieve) {
        this.callParkRetrieve = callParkRetrieve;
    }

    public void setHotDesking(boolean hotDesking) {
        this.hotDesking = hotDesking;
    }

    public void setScaBridge(boolean scaBridge) {
        this.scaBridge = scaBridge;
    }

    public void setPriorityAlert(boolean priorityAlert) {
        this.priorityAlert = priorityAlert;
    }

    /**
     * Starts true, unlike ottEnabledFlag, which starts false.
     */
    public boolean isOttEnabled() {
        return ottEnabled;
    }

    public void setOttEnabled(boolean ottEnabled) {
        this.ottEnabled = ottEnabled;
    }

    public boolean isOttRegistered() {
        return ottRegistered;
    }

    public void setOttRegistered(boolean ottRegistered) {
        this.ottRegistered = ottRegistered;
    }

    public boolean isOttAccount() {
        // The literal is on the left of equals, so a null accountType returns false instead of
        // throwing.
        return "ott".equals(accountType);
    }

    public boolean isMnoScaAccount() {
        // Case-sensitive like isOttAccount; the two checks can never both be true for one stored
        // value.
        return "mno_sca".equals(accountType);
    }

    public void setAccountType(String accountType) {
        // Stores the value without normalizing case. Passing "OTT" or "MNO_SCA" therefore makes
        // both account-type checks return false.
        this.accountType = accountType;
    }

    public String getOttUserName() {
        return ottUserName;
    }

    public void setOttUserName(String ottUserName) {
        this.ottUserName = ottUserName;
    }

    public String getOttPassword() {
        return ottPassword;
    }

    public void setOttPassword(String ottPassword) {
        this.ottPassword = ottPassword;
    }

    public boolean isCallWaiting() {
        // Reads callWaiting only; callWaitingFlag and callWaitingEnabled are not consulted.
        return callWaiting;
    }

    public void setCallWaiting(boolean callWaiting) {
        this.callWaiting = callWaiting;
    }

    public boolean isCallForwarding() {
        return callForwarding;
    }

    public void setCallForwarding(boolean callForwarding) {
        this.callForwarding = callForwarding;
    }

    public boolean isVoicemailEnabled() {
        return voicemailEnabled;
    }

    public void setVoicemailEnabled(boolean voicemailEnabled) {
        this.voicemailEnabled = voicemailEnabled;
    }

    public boolean isCallRecording() {
        return callRecording;
    }

    public void setCallRecording(boolean callRecording) {
        this.callRecording = callRecording;
    }

    public boolean isConferenceEnabled() {
        return conferenceEnabled;
    }

    public void setConferenceEnabled(boolean conferenceEnabled) {
        this.conferenceEnabled = conferenceEnabled;
    }

    public void setSelectiveCallAccept(boolean selectiveCallAccept) {
        this.selectiveCallAccept = selectiveCallAccept;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    public void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    public void setBlockedNumbers(ArrayList<String> blockedNumbers) {
        // Keeps the caller's list reference, so the caller still shares the same list object with
        // this settings object.
        this.blockedNumbers = blockedNumbers;
    }

    public void setAllowedNumbers(ArrayList<String> allowedNumbers) {
        this.allowedNumbers = allowedNumbers;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public void setUseDnsSrv(boolean useDnsSrv) {
        this.useDnsSrv = useDnsSrv;
    }

    public void setTcpEnabled(boolean tcpEnabled) {
        this.tcpEnabled = tcpEnabled;
    }

    public void setBundleEnabled(boolean bundleEnabled) {
        this.bundleEnabled = bundleEnabled;
    }

    public void setRtcpMuxEnabled(boolean rtcpMuxEnabled) {
        this.rtcpMuxEnabled = rtcpMuxEnabled;
    }

    public void setMtuSize(int mtuSize) {
        this.mtuSize = mtuSize;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public void setReinviteEnabled(boolean reinviteEnabled) {
        this.reinviteEnabled = reinviteEnabled;
    }

    public void setDndPolicy(String dndPolicy) {
        this.dndPolicy = dndPolicy;
    }

    public boolean isDndEnabled() {
        // Reads dndEnabled only; the separate doNotDisturb and doNotDisturbEnabled fields have no
        // effect on this result.
        return dndEnabled;
    }

    public void setDndEnabled(boolean dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public String getAlertPolicy() {
        return alertPolicy;
    }

    public void setAlertPolicy(String alertPolicy) {
        this.alertPolicy = alertPolicy;
    }

    public void setRingbackEnabled(boolean ringbackEnabled) {
        this.ringbackEnabled = ringbackEnabled;
    }

    public String getNameFormat() {
        return nameFormat;
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    public void setDialMode(String dialMode) {
        this.dialMode = dialMode;
    }

    public void setEmergencyCheckEnabled(boolean emergencyCheckEnabled) {
        this.emergencyCheckEnabled = emergencyCheckEnabled;
    }

    /**
     * Chooses between two paths. With a non-empty dialed string and a non-empty configured list, a
     * list match wins outright, and otherwise the platform check is used only if
     * emergencyCheckEnabled is set. Without a list, or for an empty dialed string, the platform
     * check decides alone. For example, with list ["112"] the input "1-1-2" is stripped to "112"
     * and returns true.
     */
    public boolean isEmergencyCall(String outgoing) {
        // TextUtils.isEmpty treats null and "" alike, so a null dialed string skips the list
        // comparison and goes straight to the platform check below.
        if (!TextUtils.isEmpty(outgoing) && emergencyNumbers != null && !emergencyNumbers.isEmpty()) {
            // Removes separator characters such as spaces and dashes from the dialed side only;
            // the list entries are compared exactly as they were stored.
            String stripped = PhoneNumberUtils.stripSeparators(outgoing);
            for (String number : emergencyNumbers) {
                // The comparison ignores case, which matters only for entries that contain
                // letters. Digits must match exactly.
                if (stripped.equalsIgnoreCase(number)) {
                    return true;
                }
            }
            // the system check only applies on top of a configured list when enabled
            return emergencyCheckEnabled && PhoneNumberUtils.isEmergencyNumber(outgoing);
        }
        // Reached when the dialed string is empty or no list is configured; here
        // emergencyCheckEnabled is not consulted at all.
        return PhoneNumberUtils.isEmergencyNumber(outgoing);
    }

    public void setEmergencyNumbers(ArrayList<String> emergencyNumbers) {
        // Stores the reference. Passing null or an empty list makes isEmergencyCall fall back
        // entirely to the platform check.
        this.emergencyNumbers = emergencyNumbers;
    }

    public String getFileTransferUrl() {
        return fileTransferUrl;
    }

    public void setFileSizeLimit(String fileSizeLimit) {
        this.fileSizeLimit = fileSizeLimit;
    }

    public void setFileTransferUrl(String fileTransferUrl) {
        this.fileTransferUrl = fileTransferUrl;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setEnabledFlag(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setRegistrarHost(String registrarHost) {
        this.registrarHost = registrarHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setRtpPort(int rtpPort) {
        this.rtpPort = rtpPort;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public void setProtocolName(String protocolName) {
        this.protocolName = protocolName;
    }

    public void setMwiEnabled(boolean mwiEnabled) {
        this.mwiEnabled = mwiEnabled;
    }

    public void setVoicemailUri(String voicemailUri) {
        this.voicemailUri = voicemailUri;
    }

    public void setPagerUri(String pagerUri) {
        this.pagerUri = pagerUri;
    }

    public void setRegisterEnabled(boolean register) {
        // The parameter is named register but it sets registerEnabled, which isRegisterEnabled
        // returns.
        this.registerEnabled = register;
    }

    public void setSipEnabled(boolean sipEnabled) {
        this.sipEnabled = sipEnabled;
    }

    public void setPresenceEnabled(boolean presenceEnabled) {
        this.presenceEnabled = presenceEnabled;
    }

    public void setPresenceSubscribe(boolean presenceSubscribe) {
        this.presenceSubscribe = presenceSubscribe;
    }

    public void setSecureSignaling(boolean secureSignaling) {
        this.secureSignaling = secureSignaling;
    }

    public void setDtmfEnabled(boolean dtmfEnabled) {
        this.dtmfEnabled = dtmfEnabled;
    }

    public void setCodecChanged(boolean codecChanged) {
        this.codecChanged = codecChanged;
    }

    public void setDigestAuthRequested(boolean digestAuthRequested) {
        this.digestAuthRequested = digestAuthRequested;
    }

    public void setSipUriAOR(String sipUriAOR) {
        this.sipUriAOR = sipUriAOR;
    }

    public void setSipUriAlt(String sipUriAlt) {
        this.sipUriAlt = sipUriAlt;
    }

    public void setSipUriCCL(String sipUriCCL) {
        this.sipUriCCL = sipUriCCL;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public void setPresenceUri(String presenceUri) {
        this.presenceUri = presenceUri;
    }

    public void setConferenceUri(String conferenceUri) {
        this.conferenceUri = conferenceUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public void setMediaEnabled(boolean mediaEnabled) {
        this.mediaEnabled = mediaEnabled;
    }

    public void setMediaMode(String mediaMode) {
        this.mediaMode = mediaMode;
    }

    public void setSecureMedia(boolean secureMedia) {
        this.secureMedia = secureMedia;
    }

    public void setSrtpEnabled(boolean srtpEnabled) {
        this.srtpEnabled = srtpEnabled;
    }

    public void setSipUri(String sipUri) {
        // This value feeds isSipUriValid, which rejects null, "" and a bare "sip:" scheme unless
        // the conference type is UVS.
        this.sipUri = sipUri;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public String getVoicemailUri() {
        return voicemailUri;
    }

    public boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public boolean isSipEnabled() {
        return sipEnabled;
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public String getPresenceUri() {
        return presenceUri;
    }

    public String getConferenceUri() {
        return conferenceUri;
    }

    public String getFileUri() {
        return fileUri;
    }

    public boolean isMediaEnabled() {
        return mediaEnabled;
    }

    public boolean isBlindTransferAllowed() {
        // Needs media enabled and a mode of "blind" or "full", compared ignoring case. With the
        // defaults (mediaEnabled true, mediaMode "full") this returns true; after
        // setMediaMode("talk-first") it returns false.
        return mediaEnabled &&
                ("blind".equalsIgnoreCase(mediaMode) || "full".equalsIgnoreCase(mediaMode));
    }

    public boolean isTalkFirstAllowed() {
        // Mirror of the blind-transfer check: it accepts "talk-first" or "full". "full" therefore
        // satisfies both checks, while a null mode satisfies neither, because equalsIgnoreCase on
        // a literal returns false for null.
        return mediaEnabled &&
                ("talk-first".equalsIgnoreCase(mediaMode) || "full".equalsIgnoreCase(mediaMode));
    }

    public boolean isSecureMedia() {
        return secureMedia;
    }

    public boolean isSrtpEnabled() {
        return srtpEnabled;
    }

    public void setPush2raEnabled(boolean push2raEnabled) {
        this.push2raEnabled = push2raEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setCallFailover(boolean callFailover) {
        this.callFailover = callFailover;
    }

    public void setPstnFallback(boolean pstnFallback) {
        this.pstnFallback = pstnFallback;
    }

    public void setOttFallback(boolean ottFallback) {
        this.ottFallback = ottFallback;
    }

    public boolean hasServerAddress() {
        // Both parts are required. For example, address "proxy" with port 0 gives false, and the
        // same address with port 5060 gives true; an empty or null address gives false whatever
        // the port.
        return !TextUtils.isEmpty(proxyAddress) && proxyPort > 0;
    }

    public void setUserAddress(String userAddress) {
        // A null or empty argument is ignored, and the previous address stays in place rather than
        // being cleared.
        if (!TextUtils.isEmpty(userAddress)) {
            // The lowercasing uses the default locale of String.toLowerCase().
            this.userAddress = userAddress.toLowerCase();
        }
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    /**
     * Depends on userAddress already being set, because it splits that address into username and
     * domain parts through StringUtils. Calling this before setUserAddress bases the result on
     * whatever address was stored earlier.
     */
    public void setUserDomain(String userDomain) {
        // The argument is stored first, so it stays in place unless the empty-domain branch below
        // replaces it.
        this.userDomain = userDomain;
        String userName = StringUtils.getUsername(userAddress);
        String domain = StringUtils.getDomain(userAddress);
        // With a non-empty domain argument, the address is rebuilt only when it has no username
        // part; otherwise the address is left as it was.
        if (!TextUtils.isEmpty(userDomain)) {
            if (TextUtils.isEmpty(userName)) {
                // Builds the new address from the domain part of the old address, then "@", then
                // the new user domain.
                this.userAddress = domain + "@" + userDomain;
            }
        } else if (!TextUtils.isEmpty(userName)) {
            // When the argument is empty but the address has a username part, the domain part of
            // the address replaces the empty value. If both are empty, the empty argument is kept.
            this.userDomain = domain;
        }
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public void setBusyLampEnabled(boolean busyLampEnabled) {
        this.busyLampEnabled = busyLampEnabled;
    }

    public void setSipServerName(String sipServerName) {
        this.sipServerName = sipServerName;
    }

    public void setLineKeyEnabled(boolean lineKeyEnabled) {
        this.lineKeyEnabled = lineKeyEnabled;
    }

    public void setZeroTouch(boolean zeroTouch) {
        this.zeroTouch = zeroTouch;
    }

    public void setCallRecordingPrompt(boolean callRecordingPrompt) {
        this.callRecordingPrompt = callRecordingPrompt;
    }

    public void setCallRecordingAlerts(boolean callRecordingAlerts) {
        this.callRecordingAlerts = callRecordingAlerts;
    }

    public void setUserMediaBridge(boolean userMediaBridge) {
        this.userMediaBridge = userMediaBridge;
    }

    public void setSipMessagingEnabled(boolean sipMessagingEnabled) {
        this.sipMessagingEnabled = sipMessagingEnabled;
    }

    public void setUserAgentVerify(boolean userAgentVerify) {
        this.userAgentVerify = userAgentVerify;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isSipUriValid() {
        // A UVS conference type passes without looking at sipUri at all. Otherwise sipUri must be
        // non-empty and not just the scheme: "SIP:" and "sip:" fail, while "sip:x" passes,
        // provided sipUriValid is true.
        return sipUriValid && (isUvsConference() || !TextUtils.isEmpty(sipUri) && !"sip:".equalsIgnoreCase(sipUri));
    }

    public boolean isUvsConference() {
        // setConferenceType stores exactly "UVS" for any casing of that word, and ignoring case
        // here also accepts the value in any casing.
        return "UVS".equalsIgnoreCase(conferenceType);
    }

    public void setIpAddressCheck(boolean ipAddressCheck) {
        this.ipAddressCheck = ipAddressCheck;
    }

    public boolean isShowCallerId() {
        return showCallerId;
    }

    public void setShowCallerId(boolean showCallerId) {
        this.showCallerId = showCallerId;
    }

    public void setCallerIdValidation(boolean callerIdValidation) {
        this.callerIdValidation = callerIdValidation;
    }

    public void setMaxCalls(int maxCalls) {
        this.maxCalls = maxCalls;
    }

    public void setCallLogSync(boolean callLogSync) {
        this.callLogSync = callLogSync;
    }

    public void setVoicemailAlert(boolean voicemailAlert) {
        this.voicemailAlert = voicemailAlert;
    }

    public void setGuestAccess(boolean guestAccess) {
        this.guestAccess = guestAccess;
    }

    public boolean isAudioMedia() {
        // Case-sensitive match on "audio". The default makes this true, while "Audio" or null make
        // it false.
        return "audio".equals(mediaType);
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        // Maps any input to one of three labels, with case ignored. For example, "uvs" becomes
        // "UVS" and "MeetMe" becomes "Meet-me", while "meet-me", null and anything else become
        // "Other", because only the exact letters "meetme" match the second branch.
        if ("UVS".equalsIgnoreCase(conferenceType)) {
            this.conferenceType = "UVS";
        } else if ("meetme".equalsIgnoreCase(conferenceType)) {
            this.conferenceType = "Meet-me";
        } else {
            this.conferenceType = "Other";
        }
    }

    public String getConferenceCode() {
        return conferenceCode;
    }

    public void setConferenceCode(String conferenceCode) {
        this.conferenceCode = conferenceCode;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public boolean isCallerNameShown() {
        return callerNameShown;
    }

    public void setCallerNameShown(boolean callerNameShown) {
        this.callerNameShown = callerNameShown;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setCallerNameLookup(boolean callerNameLookup) {
        this.callerNameLookup = callerNameLookup;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public String getTlsCertificate() {
        return tlsCertificate;
    }

    public void setTlsCertificate(String tlsCertificate) {
        this.tlsCertificate = tlsCertificate;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    public boolean isActiveCallersEnabled() {
        return activeCallersEnabled;
    }

    public void setActiveCallersEnabled(boolean activeCallersEnabled) {
        this.activeCallersEnabled = activeCallersEnabled;
    }

    public String getRegistrationMode() {
        return registrationMode;
    }

    public void setRegistrationMode(String registrationMode) {
        this.registrationMode = registrationMode;
    }

    public boolean isCsFirst() {
        // Ignores case, so "CS-FIRST" also matches. A null preference returns false.
        return "cs-first".equalsIgnoreCase(preferredNetwork);
    }

    public boolean isVoipOnly() {
        // Ignores case like isCsFirst. The two checks cannot both be true for the same stored
        // value.
        return "voip-only".equalsIgnoreCase(preferredNetwork);
    }

    public void setPreferredNetwork(String preferredNetwork) {
        this.preferredNetwork = preferredNetwork;
    }

    public void setBridgeEnabled(boolean bridgeEnabled) {
        this.bridgeEnabled = bridgeEnabled;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setSharedLineActive(boolean sharedLineActive) {
        this.sharedLineActive = sharedLineActive;
    }

    public boolean isSharedLineActive() {
        return sharedLineActive;
    }

    public void setMultiUserEnabled(boolean enabled) {
        this.multiUserEnabled = enabled;
    }

    public boolean isMultiUserEnabled() {
        return multiUserEnabled;
    }

    public void setNatTraversal(boolean natTraversal) {
        this.natTraversal = natTraversal;
    }

    public boolean isNatTraversal() {
        return natTraversal;
    }

    public void setPresenceFlag(boolean presenceFlag) {
        this.presenceFlag = presenceFlag;
    }

    public boolean isPresenceFlag() {
        return presenceFlag;
    }

    public void setDeclineReason(String declineReason) {
        // A separate field from rejectDeclineReason, which is an int set by
        // setRejectDeclineReason; the two do not affect each other.
        this.declineReason = declineReason;
    }

    public void setCallLimit(int callLimit) {
        this.callLimit = callLimit;
    }

    public boolean isKeepAlive() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isRetryEnabled() {
        return onHold;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }

    public boolean isNotMuted() {
        return !doNotDisturb;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    public String getCallPolicy() {
        return callPolicy;
    }

    public void setCallPolicy(String callPolicy) {
        this.callPolicy = callPolicy;
    }

    public void setRingbackTone(boolean ringbackTone) {
        this.ringbackTone = ringbackTone;
    }

    public void setVmPrefix(String vmPrefix) {
        this.vmPrefix = vmPrefix;
    }

    public void setVmSuffix(String vmSuffix) {
        this.vmSuffix = vmSuffix;
    }

    public void setVmAudioEnabled(boolean vmAudioEnabled) {
        this.vmAudioEnabled = vmAudioEnabled;
    }

    public void setVmAddress(String vmAddress) {
        this.vmAddress = vmAddress;
    }

    public void setDefaultCodec(int codec) {
        // Shifts the caller's number down by one. Passing 8 stores 7 (the initial value) and
        // passing 1 stores 0; there is no range check, so passing 0 stores -1.
        this.defaultCodec = codec - 1;
    }

    public void setCallIdPrefix(String callIdPrefix) {
        this.callIdPrefix = callIdPrefix;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setOwnerAccount(boolean ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setForwardAllCalls(boolean forwardAllCalls) {
        this.forwardAllCalls = forwardAllCalls;
    }

    public void setVoicemailTransfer(boolean voicemailTransfer) {
        this.voicemailTransfer = voicemailTransfer;
    }

    public void setHiddenCallerId(boolean hiddenCallerId) {
        this.hiddenCallerId = hiddenCallerId;
    }

    public void setPrimaryDevice(boolean primaryDevice) {
        this.primaryDevice = primaryDevice;
    }

    public boolean isMeetMeSettingsEnabled() {
        return meetMeSettingsEnabled;
    }

    public String getPrimaryServiceId() {
        return primaryServiceId;
    }

    public String getSecondaryServiceId() {
        return secondaryServiceId;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isCodecLocked() {
        return codecLocked;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setShowWelcomeDialog(boolean showWelcomeDialog) {
        this.showWelcomeDialog = showWelcomeDialog;
    }

    public void setExternalLinkUrl(String externalLinkUrl) {
        this.externalLinkUrl = externalLinkUrl;
    }

    public void setLoginInfoDialogEnabled(boolean loginInfoDialogEnabled) {
        this.loginInfoDialogEnabled = loginInfoDialogEnabled;
    }

    public void setLoginInfoDialogRecurring(boolean loginInfoDialogRecurring) {
        this.loginInfoDialogRecurring = loginInfoDialogRecurring;
    }

    public void setSelectedTab(String selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setContactsDefaultSubtab(String contactsDefaultSubtab) {
        this.contactsDefaultSubtab = contactsDefaultSubtab;
    }

    public void setCallHistoryEnabled(boolean callHistoryEnabled) {
        this.callHistoryEnabled = callHistoryEnabled;
    }

    public void setEnhancedCallHistoryEnabled(boolean enhancedCallHistoryEnabled) {
        this.enhancedCallHistoryEnabled = enhancedCallHistoryEnabled;
    }

    public void setAddToBuddiesEnabled(boolean addToBuddiesEnabled) {
        this.addToBuddiesEnabled = addToBuddiesEnabled;
    }

    public void setCallCenterAgentEnabled(boolean callCenterAgentEnabled) {
        this.callCenterAgentEnabled = callCenterAgentEnabled;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setIsComposingEnabled(boolean isComposingEnabled) {
        this.isComposingEnabled = isComposingEnabled;
    }

    public void setPresenceRulesEnabled(boolean presenceRulesEnabled) {
        this.presenceRulesEnabled = presenceRulesEnabled;
    }

    public void setServerPresenceAggregationEnabled(boolean serverPresenceAggregationEnabled) {
        this.serverPresenceAggregationEnabled = serverPresenceAggregationEnabled;
    }

    public void setRoomsEnabled(boolean roomsEnabled) {
        this.roomsEnabled = roomsEnabled;
    }

    public boolean isRoomsEnabled() {
        return roomsEnabled;
    }

    public void setDefaultRoomHistorySize(int defaultRoomHistorySize) {
        this.defaultRoomHistorySize = defaultRoomHistorySize;
    }

    public void setMyRoomEnabled(boolean myRoomEnabled) {
        this.myRoomEnabled = myRoomEnabled;
    }

    public void setGuestClientSupportEnabled(boolean guestClientSupportEnabled) {
        this.guestClientSupportEnabled = guestClientSupportEnabled;
    }

    public void setGuestClientDomain(String guestClientDomain) {
        this.guestClientDomain = guestClientDomain;
    }

    public void setGuestClientUrl(String guestClientUrl) {
        this.guestClientUrl = guestClientUrl;
    }

    public void setProjectRoomsEnabled(boolean projectRoomsEnabled) {
        this.projectRoomsEnabled = projectRoomsEnabled;
    }

    public void setProjectRoomCreationEnabled(boolean projectRoomCreationEnabled) {
        this.projectRoomCreationEnabled = projectRoomCreationEnabled;
    }

    public void setConferenceBridgeAutodetect(boolean conferenceBridgeAutodetect) {
        this.conferenceBridgeAutodetect = conferenceBridgeAutodetect;
    }

    public void setConferenceBridgeMedia(String conferenceBridgeMedia) {
        this.conferenceBridgeMedia = conferenceBridgeMedia;
    }

    public void setConferenceBridgeTitle(String conferenceBridgeTitle) {
        this.conferenceBridgeTitle = conferenceBridgeTitle;
    }

    public void setVoipModeEnabled(boolean voipModeEnabled) {
        this.voipModeEnabled = voipModeEnabled;
    }

    public void setSingleAlertingEnabled(boolean singleAlertingEnabled) {
        this.singleAlertingEnabled = singleAlertingEnabled;
    }

    public void setRejectDeclineReason(int rejectDeclineReason) {
        this.rejectDeclineReason = rejectDeclineReason;
    }

    public void setCallControlWindowEnabled(boolean callControlWindowEnabled) {
        this.callControlWindowEnabled = callControlWindowEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setVideoCodecs(ArrayList<String> videoCodecs) {
        // Stores the caller's list reference; the audio codec setter below does the same.
        this.videoCodecs = videoCodecs;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setAudioCodecs(ArrayList<String> audioCodecs) {
        this.audioCodecs = audioCodecs;
    }

    public void setCallPullEnabled(boolean callPullEnabled) {
        this.callPullEnabled = callPullEnabled;
    }

    public void setCircuitSwitchedCallsEnabled(boolean circuitSwitchedCallsEnabled) {
        this.circuitSwitchedCallsEnabled = circuitSwitchedCallsEnabled;
    }

    public void setDeviceTypeIncomingCalls(String deviceTypeIncomingCalls) {
        this.deviceTypeIncomingCalls = deviceTypeIncomingCalls;
    }

    public void setDeviceTypeOutgoingCalls(String deviceTypeOutgoingCalls) {
        this.deviceTypeOutgoingCalls = deviceTypeOutgoingCalls;
    }

    public void setLocationVerificationTimeout(int locationVerificationTimeout) {
        this.locationVerificationTimeout = locationVerificationTimeout;
    }

    public void setLocationUseBasicAuth(boolean locationUseBasicAuth) {
        this.locationUseBasicAuth = locationUseBasicAuth;
    }

    public void setUpdateLocationAtLoginEnabled(boolean updateLocationAtLoginEnabled) {
        this.updateLocationAtLoginEnabled = updateLocationAtLoginEnabled;
    }

    public void setUpdateLocationAtLoginRequired(boolean updateLocationAtLoginRequired) {
        this.updateLocationAtLoginRequired = updateLocationAtLoginRequired;
    }

    public void setUpdateLocationAtLoginRecurring(String updateLocationAtLoginRecurring) {
        this.updateLocationAtLoginRecurring = updateLocationAtLoginRecurring;
    }

    public void setUpdateLocationAtWillEnabled(boolean updateLocationAtWillEnabled) {
        this.updateLocationAtWillEnabled = updateLocationAtWillEnabled;
    }

    public void setDialSequenceMode(String dialSequenceMode) {
        this.dialSequenceMode = dialSequenceMode;
    }

    public void setShowWarningDialog(String showWarningDialog) {
        this.showWarningDialog = showWarningDialog;
    }

    public void setDialingBehavior(String dialingBehavior) {
        this.dialingBehavior = dialingBehavior;
    }

    public void setCheckDeviceEmergencyNumbers(boolean checkDeviceEmergencyNumbers) {
        this.checkDeviceEmergencyNumbers = checkDeviceEmergencyNumbers;
    }

    public void setTransferCallEnabled(boolean transferCallEnabled) {
        this.transferCallEnabled = transferCallEnabled;
    }

    public void setTransferCallType(String transferCallType) {
        this.transferCallType = transferCallType;
    }

    public void setTransferToCircuitSwitchEnabled(boolean transferToCircuitSwitchEnabled) {
        this.transferToCircuitSwitchEnabled = transferToCircuitSwitchEnabled;
    }

    public void setSecurityClassificationEnabled(boolean securityClassificationEnabled) {
        this.securityClassificationEnabled = securityClassificationEnabled;
    }

    public void setRecordEnabled(boolean recordEnabled) {
        this.recordEnabled = recordEnabled;
    }

    public boolean isRecordEnabled() {
        return recordEnabled;
    }

    public void setPushNotificationsForChatEnabled(boolean pushNotificationsForChatEnabled) {
        this.pushNotificationsForChatEnabled = pushNotificationsForChatEnabled;
    }

    public void setConferenceServiceUri(String conferenceServiceUri) {
        this.conferenceServiceUri = conferenceServiceUri;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setContactCardSyncFrom(String contactCardSyncFrom) {
        this.contactCardSyncFrom = contactCardSyncFrom;
    }

    public void setHiraganaNamesEnabled(boolean hiraganaNamesEnabled) {
        this.hiraganaNamesEnabled = hiraganaNamesEnabled;
    }

    public void setContactTitleEnabled(boolean contactTitleEnabled) {
        this.contactTitleEnabled = contactTitleEnabled;
    }

    public void setContactDepartmentEnabled(boolean contactDepartmentEnabled) {
        this.contactDepartmentEnabled = contactDepartmentEnabled;
    }

    public void setContactGroupIdEnabled(boolean contactGroupIdEnabled) {
        this.contactGroupIdEnabled = contactGroupIdEnabled;
    }

    public void setVcardExpirationTimeout(long vcardExpirationTimeout) {
        this.vcardExpirationTimeout = vcardExpirationTimeout;
    }

    public void setXsiEnabled(boolean xsiEnabled) {
        this.xsiEnabled = xsiEnabled;
    }

    public void setEnterpriseDirectoryEnabled(boolean enterpriseDirectoryEnabled) {
        this.enterpriseDirectoryEnabled = enterpriseDirectoryEnabled;
    }

    public void setEnterpriseCommonDirectoryEnabled(boolean enterpriseCommonDirectoryEnabled) {
        this.enterpriseCommonDirectoryEnabled = enterpriseCommonDirectoryEnabled;
    }

    public void setPersonalDirectoryEnabled(boolean personalDirectoryEnabled) {
        this.personalDirectoryEnabled = personalDirectoryEnabled;
    }

    public void setGroupCommonDirectoryEnabled(boolean groupCommonDirectoryEnabled) {
        this.groupCommonDirectoryEnabled = groupCommonDirectoryEnabled;
    }

    public void setDirectoryDeferPeriod(int directoryDeferPeriod) {
        this.directoryDeferPeriod = directoryDeferPeriod;
    }

    public void setDirectoryMinSize(int directoryMinSize) {
        this.directoryMinSize = directoryMinSize;
    }

    public void setSortOrderVisible(boolean sortOrderVisible) {
        this.sortOrderVisible = sortOrderVisible;
    }

    public void setSortOrderDefault(String sortOrderDefault) {
        this.sortOrderDefault = sortOrderDefault;
    }

    public void setDisplayNameOrderVisible(boolean displayNameOrderVisible) {
        this.displayNameOrderVisible = displayNameOrderVisible;
    }

    public void setDisplayNameOrderDefault(String displayNameOrderDefault) {
        this.displayNameOrderDefault = displayNameOrderDefault;
    }

    public String getDisplayNameOrder() {
        // Returns the stored displayNameOrderDefault value; displayNameOrderVisible is not
        // consulted.
        return displayNameOrderDefault;
    }

    public void setShortNamesVisible(boolean shortNamesVisible) {
        this.shortNamesVisible = shortNamesVisible;
    }

    public void setShortNamesDefault(String shortNamesDefault) {
        this.shortNamesDefault = shortNamesDefault;
    }

    public String getShortName() {
        // Returns shortNamesDefault; shortNamesVisible does not affect the result.
        return shortNamesDefault;
    }

    public void setPreventPhoneNumberDuplication(boolean preventPhoneNumberDuplication) {
        this.preventPhoneNumberDuplication = preventPhoneNumberDuplication;
    }

    public void setRemoteOfficeEnabled(boolean remoteOfficeEnabled) {
        this.remoteOfficeEnabled = remoteOfficeEnabled;
    }

    public void setCallForwardingAlwaysEnabled(boolean callForwardingAlwaysEnabled) {
        this.callForwardingAlwaysEnabled = callForwardingAlwaysEnabled;
    }

    public void setCallForwardingBusyEnabled(boolean callForwardingBusyEnabled) {
        this.callForwardingBusyEnabled = callForwardingBusyEnabled;
    }

    public void setCallForwardingNotReachableEnabled(boolean callForwardingNotReachableEnabled) {
        this.callForwardingNotReachableEnabled = callForwardingNotReachableEnabled;
    }

    public void setCallForwardingNoAnswerEnabled(boolean callForwardingNoAnswerEnabled) {
        this.callForwardingNoAnswerEnabled = callForwardingNoAnswerEnabled;
    }

    public void setClidBlockingEnabled(boolean clidBlockingEnabled) {
        this.clidBlockingEnabled = clidBlockingEnabled;
    }

    public void setDoNotDisturbEnabled(boolean doNotDisturbEnabled) {
        this.doNotDisturbEnabled = doNotDisturbEnabled;
    }

    public void setSimultaneousRingEnabled(boolean simultaneousRingEnabled) {
        this.simultaneousRingEnabled = simultaneousRingEnabled;
    }

    public void setConnectedLinePresentationEnabled(boolean connectedLinePresentationEnabled) {
        this.connectedLinePresentationEnabled = connectedLinePresentationEnabled;
    }

    public void setConnectedLineRestrictionEnabled(boolean connectedLineRestrictionEnabled) {
        this.connectedLineRestrictionEnabled = connectedLineRestrictionEnabled;
    }

    public void setCallWaitingEnabled(boolean callWaitingEnabled) {
        this.callWaitingEnabled = callWaitingEnabled;
    }

    public void setPersonalAssistantEnabled(boolean personalAssistantEnabled) {
        this.personalAssistantEnabled = personalAssistantEnabled;
    }

    public void setMyTelephoneNumberEnabled(boolean myTelephoneNumberEnabled) {
        this.myTelephoneNumberEnabled = myTelephoneNumberEnabled;
    }

    public void setTestCallAddRemoveVideoEnabled(boolean testCallAddRemoveVideoEnabled) {
        this.testCallAddRemoveVideoEnabled = testCallAddRemoveVideoEnabled;
    }

    public void setDirectoryIntegrationEnabled(boolean directoryIntegrationEnabled) {
        this.directoryIntegrationEnabled = directoryIntegrationEnabled;
    }

    public void setDirectorySearchEnabled(boolean directorySearchEnabled) {
        this.directorySearchEnabled = directorySearchEnabled;
    }

    public void setWebCollabEnabled(boolean webCollabEnabled) {
        this.webCollabEnabled = webCollabEnabled;
    }

    public void setWebCollabUssAddress(String webCollabUssAddress) {
        this.webCollabUssAddress = webCollabUssAddress;
    }

    public void setMobilityEnabled(boolean mobilityEnabled) {
        this.mobilityEnabled = mobilityEnabled;
    }

    public void setMobilityCallControlEnabled(boolean mobilityCallControlEnabled) {
        this.mobilityCallControlEnabled = mobilityCallControlEnabled;
    }

    public void setMobilityDiversionInhibitorEnabled(boolean mobilityDiversionInhibitorEnabled) {
        this.mobilityDiversionInhibitorEnabled = mobilityDiversionInhibitorEnabled;
    }

    public void setMobilityAnswerConfirmationEnabled(boolean mobilityAnswerConfirmationEnabled) {
        this.mobilityAnswerConfirmationEnabled = mobilityAnswerConfirmationEnabled;
    }

    public void setMobilityGroupPagingCallsEnabled(boolean mobilityGroupPagingCallsEnabled) {
        this.mobilityGroupPagingCallsEnabled = mobilityGroupPagingCallsEnabled;
    }

    public void setMobilityClickToDialCallsEnabled(boolean mobilityClickToDialCallsEnabled) {
        this.mobilityClickToDialCallsEnabled = mobilityClickToDialCallsEnabled;
    }

    public void setMobilityPhonesToRingEnabled(boolean mobilityPhonesToRingEnabled) {
        this.mobilityPhonesToRingEnabled = mobilityPhonesToRingEnabled;
    }

    public void setMobilityPersonaManagementEnabled(boolean mobilityPersonaManagementEnabled) {
        this.mobilityPersonaManagementEnabled = mobilityPersonaManagementEnabled;
    }

    public void setMobilityCallAnchoringEnabled(boolean mobilityCallAnchoringEnabled) {
        this.mobilityCallAnchoringEnabled = mobilityCallAnchoringEnabled;
    }

    public void setAnywhereEnabled(boolean anywhereEnabled) {
        this.anywhereEnabled = anywhereEnabled;
    }

    public void setAnywhereMandatory(boolean anywhereMandatory) {
        this.anywhereMandatory = anywhereMandatory;
    }

    public void setAnywhereDescriptionEnabled(boolean anywhereDescriptionEnabled) {
        this.anywhereDescriptionEnabled = anywhereDescriptionEnabled;
    }

    public void setAnywhereCallControlEnabled(boolean anywhereCallControlEnabled) {
        this.anywhereCallControlEnabled = anywhereCallControlEnabled;
    }

    public void setAnywhereCallControlChecked(boolean anywhereCallControlChecked) {
        this.anywhereCallControlChecked = anywhereCallControlChecked;
    }

    public void setAnywhereDiversionInhibitorEnabled(boolean anywhereDiversionInhibitorEnabled) {
        this.anywhereDiversionInhibitorEnabled = anywhereDiversionInhibitorEnabled;
    }

    public void setAnywhereDiversionInhibitorChecked(boolean anywhereDiversionInhibitorChecked) {
        this.anywhereDiversionInhibitorChecked = anywhereDiversionInhibitorChecked;
    }

    public void setAnywhereAnswerConfirmationEnabled(boolean anywhereAnswerConfirmationEnabled) {
        this.anywhereAnswerConfirmationEnabled = anywhereAnswerConfirmationEnabled;
    }

    public void setAnywhereAnswerConfirmationChecked(boolean anywhereAnswerConfirmationChecked) {
        this.anywhereAnswerConfirmationChecked = anywhereAnswerConfirmationChecked;
    }

    public void setDefaultCallTypeEnabled(boolean defaultCallTypeEnabled) {
        this.defaultCallTypeEnabled = defaultCallTypeEnabled;
    }

    public void setMobileCallEnabled(boolean mobileCallEnabled) {
        this.mobileCallEnabled = mobileCallEnabled;
    }

    public void setSipCallEnabled(boolean sipCallEnabled) {
        this.sipCallEnabled = sipCallEnabled;
    }

    public void setCallBackEnabled(boolean callBackEnabled) {
        this.callBackEnabled = callBackEnabled;
    }

    public void setCallThroughEnabled(boolean callThroughEnabled) {
        this.callThroughEnabled = callThroughEnabled;
    }

    public void setAlwaysAskEnabled(boolean alwaysAskEnabled) {
        this.alwaysAskEnabled = alwaysAskEnabled;
    }

    public void setUmsSrvName(String umsSrvName) {
        this.umsSrvName = umsSrvName;
    }

    public void setUmsDomainAddress(String umsDomainAddress) {
        this.umsDomainAddress = umsDomainAddress;
    }

    public void setUmsSslEnabled(boolean umsSslEnabled) {
        this.umsSslEnabled = umsSslEnabled;
    }

    public void setUmsSslPeerVerifyName(String umsSslPeerVerifyName) {
        this.umsSslPeerVerifyName = umsSslPeerVerifyName;
    }

    public void setVoiceMailCenterNumber(String voiceMailCenterNumber) {
        this.voiceMailCenterNumber = voiceMailCenterNumber;
    }

    public void setXsiRoot(String xsiRoot) {
        this.xsiRoot = xsiRoot;
    }

    public void setXsiPathRoot(String xsiPathRoot) {
        this.xsiPathRoot = xsiPathRoot;
    }

    public void setXsiActionsPath(String xsiActionsPath) {
        this.xsiActionsPath = xsiActionsPath;
    }

    public void setXsiEventsPath(String xsiEventsPath) {
        this.xsiEventsPath = xsiEventsPath;
    }

    public void setXmppUsername(String xmppUsername) {
        this.xmppUsername = xmppUsername;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public void setXmppSrvEnabled(boolean xmppSrvEnabled) {
        this.xmppSrvEnabled = xmppSrvEnabled;
    }

    public void setXmppUseDomainForSslVerification(boolean xmppUseDomainForSslVerification) {
        this.xmppUseDomainForSslVerification = xmppUseDomainForSslVerification;
    }

    public void setMessageTaggingEnabled(boolean messageTaggingEnabled) {
        this.messageTaggingEnabled = messageTaggingEnabled;
    }

    public void setSecurityClassification(String securityClassification) {
        this.securityClassification = securityClassification;
    }

    public void setChatRecordingEnabled(boolean chatRecordingEnabled) {
        this.chatRecordingEnabled = chatRecordingEnabled;
    }

    public void setXmppSslEnabled(boolean xmppSslEnabled) {
        this.xmppSslEnabled = xmppSslEnabled;
    }

    public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
        this.allowSelfSignedCertificates = allowSelfSignedCertificates;
    }

    public void setSaslEnabled(boolean saslEnabled) {
        this.saslEnabled = saslEnabled;
    }

    public void setAutoSubscribeEnabled(boolean autoSubscribeEnabled) {
        this.autoSubscribeEnabled = autoSubscribeEnabled;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public void setRegistrarAddress(String registrarAddress) {
        this.registrarAddress = registrarAddress;
    }

    public void setPreferredPort(int preferredPort) {
        this.preferredPort = preferredPort;
    }

    public void setSipUsername(String sipUsername) {
        this.sipUsername = sipUsername;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setSipPhoneNumber(String sipPhoneNumber) {
        this.sipPhoneNumber = sipPhoneNumber;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public void setProxyDiscoveryRecordName(String proxyDiscoveryRecordName) {
        this.proxyDiscoveryRecordName = proxyDiscoveryRecordName;
    }

    public void setProxyDiscoveryEnabled(boolean proxyDiscoveryEnabled) {
        this.proxyDiscoveryEnabled = proxyDiscoveryEnabled;
    }

    public void setSipInstanceId(String sipInstanceId) {
        this.sipInstanceId = sipInstanceId;
    }

    public void setVoiceFeatureTag(String voiceFeatureTag) {
        this.voiceFeatureTag = voiceFeatureTag;
    }

    public void setImageShareFeatureTag(String imageShareFeatureTag) {
        this.imageShareFeatureTag = imageShareFeatureTag;
    }

    public void setFeatureTags(String featureTags) {
        this.featureTags = featureTags;
    }

    public void setUseAlternativeIdentities(boolean useAlternativeIdentities) {
        this.useAlternativeIdentities = useAlternativeIdentities;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public void setSipAuthDomain(String sipAuthDomain) {
        this.sipAuthDomain = sipAuthDomain;
    }

    public String getSipDomain() {
        return sipDomain;
    }

    public boolean isVoipEnabled() {
        // Backed by voipModeEnabled, which is false until setVoipModeEnabled(true) runs.
        return voipModeEnabled;
    }

    public String getVoicemailNumber() {
        // Returns the value stored by setVoiceMailCenterNumber; the separate voicemailUri and
        // vmAddress fields are not involved.
        return voiceMailCenterNumber;
    }

    public boolean isCallThroughEnabled() {
        return callThroughEnabled;
    }

    public boolean isCallBackEnabled() {
        return callBackEnabled;
    }

    public boolean isMobileCallEnabled() {
        return mobileCallEnabled;
    }

    public boolean isCircuitSwitchedCallingEnabled() {
        // Backed by circuitSwitchedCallsEnabled, which is written only by
        // setCircuitSwitchedCallsEnabled.
        return circuitSwitchedCallsEnabled;
    }

    public boolean isHiddenNumberEnabled() {
        // Backed by clidBlockingEnabled, which is set through setClidBlockingEnabled.
        return clidBlockingEnabled;
    }

    public boolean isDualPersonaEnabled() {
        // Backed by mobilityPersonaManagementEnabled, which is set through
        // setMobilityPersonaManagementEnabled.
        return mobilityPersonaManagementEnabled;
    }

    public boolean isOwnPhoneNumberSaveEnabled() {
        // Backed by myTelephoneNumberEnabled, which is independent of showTelephoneNumber and of
        // the CallSettings value that setShowTelephoneNumber pushes.
        return myTelephoneNumberEnabled;
    }

    public boolean isUpdateLocationAtWillEnabled() {
        return updateLocationAtWillEnabled;
    }

    public boolean isUpdateLocationAtLoginRequired() {
        return updateLocationAtLoginRequired;
    }

    public boolean isLocationUseBasicAuth() {
        return locationUseBasicAuth;
    }

    public boolean isOutgoingCallOptionEnabled() {
        // Backed by defaultCallTypeEnabled, which is written only by setDefaultCallTypeEnabled.
        return defaultCallTypeEnabled;
    }

    public boolean isCellularCallOptionEnabled() {
        // Backed by sipCallEnabled, which is written only by setSipCallEnabled.
        return sipCallEnabled;
    }

    public String getEmergencyDialingMode() {
        // Returns the same dialingBehavior string that isEmergencyVoipAllowed tests, so callers
        // can read the raw mode while the check covers only "voip".
        return dialingBehavior;
    }

    public boolean isCellularDataVoipUserControl() {
        // Case-sensitive against callPolicy: "user-control" returns true, while "User-Control",
        // the default "always-on" and null return false.
        return "user-control".equals(callPolicy);
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCallOptionsEnabled() {
        // Shares mobilityEnabled with isLocationSyncEnabled, so the two always return the same
        // value.
        return mobilityEnabled;
    }

    public boolean isLocationSyncEnabled() {
        return mobilityEnabled;
    }

    public boolean isEmergencyVoipForced() {
        // Reads dialSequenceMode, which is separate from the dialingBehavior field that
        // isEmergencyVoipAllowed uses. Only the exact lowercase "voip" returns true.
        return "voip".equals(dialSequenceMode);
    }

    public boolean isEmergencyVoipAllowed() {
        // Reads dialingBehavior with a case-sensitive match on "voip". It returns false while the
        // field is null, which is its state until setDialingBehavior runs.
        return "voip".equals(dialingBehavior);
    }
}
