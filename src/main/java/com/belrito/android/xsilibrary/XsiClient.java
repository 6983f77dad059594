package com.belrito.android.xsilibrary;

import android.content.Context;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.auth.JwtToken;
import com.belrito.android.xsilibrary.call.DialEntry;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.client.AuthInfo;
import com.belrito.android.xsilibrary.client.XsiUrlBuilder;
import com.belrito.android.xsilibrary.core.Attachment2;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallLogCollection;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.ContactsState;
import com.belrito.android.xsilibrary.core.DirectoryInfo;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureFlags;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.NameList;
import com.belrito.android.xsilibrary.core.PhoneNumbers;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ServiceMap;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.ServiceUpdate;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ServerEndpoint;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.android.xsilibrary.xml.XsiXmlBuilder;

import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The BroadWorks XSI API of one user: builds each request with {@link XsiUrlBuilder} and {@link XsiXmlBuilder},
 * sends it through the transport {@link com.belrito.android.xsilibrary.client.XsiClient} with the user's
 * credentials, and reads the answer with {@link XsiResponseParser}.
 */
public class XsiClient {

    private static final String TAG = "XsiClient";
    private static final String PROTOCOL_VERSION = "1.0";
    private static final String ACTIONS_PATH = "/com.belrito.xsi-actions/v2.0";

    private final com.belrito.android.xsilibrary.client.XsiClient transport;
    private final XsiUrlBuilder urls;
    private final XsiXmlBuilder xml = new XsiXmlBuilder();
    private final XsiResponseParser parser = new XsiResponseParser();
    private final XsiCredentials credentials;
    private final HashMap<String, DirectoryEntry> bridgeNumbers = new HashMap<>();
    private String password;
    private VersionInfo2 versionInfo;

    /**
     * @param credentials the user's credentials; without them every request throws {@link MissingCredentialsException}
     */
    public XsiClient(Context context, XsiCredentials credentials, Callback2 listener, String userAgent) {
        this.credentials = (credentials != null) ? credentials : new XsiCredentials("", "", null, null, false);
        this.password = this.credentials.getPassword();
        this.transport = new com.belrito.android.xsilibrary.client.XsiClient(userAgent, this.credentials.isIgnoreSslErrors(), listener);
        this.urls = new XsiUrlBuilder(context, this.credentials.getUsername(), this.credentials.getServerUrl(), this.credentials.getActionPath());
    }

    // ---- static helpers and requests made before a session exists

    public static boolean isValidUrl(String url) {
        return com.belrito.android.xsilibrary.client.XsiClient.isValidUrl(url);
    }

    public static boolean isPhoneNumber(String value) {
        return !TextUtils.isEmpty(value) && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(value));
    }

    /** @return true when a directory search term is a number (searched exactly, on the number fields). */
    public static boolean isNumberQuery(String query) {
        return !TextUtils.isEmpty(query) && query.matches("[\\d\\s()+*#.-]+");
    }

    /**
     * Asks the XSI server of the user's domain (user@domain) which sign-in it takes (bearer token, SSO).
     */
    public static AuthInfo authenticate(Context context, String userAgent, String user) throws XsiException {
        XsiUrlBuilder builder = new XsiUrlBuilder(context, user, serverOf(user.substring(user.indexOf('@') + 1)), null);
        com.belrito.android.xsilibrary.client.XsiClient transport = new com.belrito.android.xsilibrary.client.XsiClient(userAgent, false, null);
        try {
            return transport.getAuthInfo(builder.profileUrl());
        } finally {
            transport.releaseManagers();
        }
    }

    /**
     * @param endPointContext the server (address or host) that lists the SSO identity providers
     * @return the identity providers the server offers the user
     */
    public static ArrayList<ServerEndpoint> fetchServerEndpoints(String userAgent, String user, String endPointContext) throws XsiException {
        String url = Uri.parse(serverOf(endPointContext) + ACTIONS_PATH + "/system/sso/endpoints").buildUpon()
                .appendQueryParameter("user", user).build().toString();
        com.belrito.android.xsilibrary.client.XsiClient transport = new com.belrito.android.xsilibrary.client.XsiClient(userAgent, false, null);
        Reader reader;
        try {
            reader = answer(transport.getReader(url));
        } finally {
            transport.releaseManagers();
        }
        ArrayList<ServerEndpoint> ret = new ArrayList<>();
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(reader);
            String name = null;
            String endpointUrl = null;
            String tag = null;
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xpp.getName();
                } else if (event == XmlPullParser.TEXT && "name".equals(tag)) {
                    name = xpp.getText();
                } else if (event == XmlPullParser.TEXT && "url".equals(tag)) {
                    endpointUrl = xpp.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("endpoint".equals(xpp.getName())) {
                        ret.add(new ServerEndpoint(name, endpointUrl));
                        name = null;
                        endpointUrl = null;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, "Cannot parse SSO endpoints", e);
            throw new NetworkProblemException();
        }
        return ret;
    }

    /**
     * Gets a login token (JWT) from the XSI server for a user signed in with another token.
     *
     * @param server the XSI server (address or host)
     */
    public static JwtToken requestToken(String userAgent, String server, String userId, String token) throws XsiException {
        String url = serverOf(server) + ACTIONS_PATH + "/user/" + Uri.encode(userId) + "/profile/loginToken";
        com.belrito.android.xsilibrary.client.XsiClient transport = new com.belrito.android.xsilibrary.client.XsiClient(userAgent, false, null);
        try {
            return new JwtToken(readToken(new XsiResponseParser(), transport.getReaderWithCredentials(url, userId, token)));
        } finally {
            transport.releaseManagers();
        }
    }

    private static String serverOf(String server) {
        return (server.startsWith("http://") || server.startsWith("https://")) ? server : "https://" + server;
    }

    private static String readToken(XsiResponseParser parser, Reader reader) throws XsiException {
        try {
            return parser.parseToken(answer(reader));
        } catch (XsiException e) {
            throw e;
        } catch (Exception e) {
            throw new XsiException(e.getMessage(), e);
        }
    }

    // ---- session

    public String getUsername() {
        return credentials.getUsername();
    }

    public String getPassword() {
        return password;
    }

    public int getTokenType() {
        return credentials.getTokenType();
    }

    /** @return the XSI server (with its scheme, as typed or configured) for the XSI engine. */
    public String getDomain() {
        return credentials.getServerUrl();
    }

    public String getActionsPath() {
        return credentials.getActionPath();
    }

    public void startSession() throws XsiException {
        fetchUserProfile();
    }

    public boolean isSessionValid() throws XsiException {
        try {
            get(urls.profileUrl());
            return true;
        } catch (UnauthorizedXsiException e) {
            return false;
        }
    }

    /** Changes the user's portal password from oldPassword to newPassword. */
    public void saveCredentials(String oldPassword, String newPassword) throws XsiException {
        put(urls.passwordPortalUrl(), xml.passwordChangeXml(oldPassword, newPassword));
        password = newPassword;
    }

    public void jLogout() throws XsiException {
        // the session ends: a refused logout (old credentials) is no sign-out of the session that replaces it
        transport.clearListener();
        get(urls.logoutUrl());
        transport.releaseManagers();
    }

    public void disconnect() {
        transport.clearListener();
        transport.releaseManagers();
    }

    public void notifyNetworkAvailable() {
        transport.notifyNetworkAvailable();
    }

    public void notifyNetworkUnavailable() {
        transport.notifyNetworkUnavailable();
    }

    public String fetchHubToken() throws XsiException {
        return readToken(parser, get(urls.loginTokenUrl()));
    }

    // ---- versions, profile and services

    public VersionInfo2 fetchBroadWorksVersion() throws XsiException {
        versionInfo = parser.parseServerVersion(get(urls.versionsUrl()));
        return versionInfo;
    }

    public VersionInfo2 getBroadWorksVersion() throws XsiException {
        return (versionInfo != null) ? versionInfo : fetchBroadWorksVersion();
    }

    public void setBroadWorksVersion(VersionInfo2 versionInfo) {
        this.versionInfo = versionInfo;
    }

    public void setVersionInfo(VersionInfo2 versionInfo) {
        setBroadWorksVersion(versionInfo);
    }

    public UserProfileData fetchUserProfile() throws XsiException {
        return parser.parseUserProfile(get(urls.profileUrl()));
    }

    public CallSettingsData fetchAccountInfo() throws XsiException {
        return parser.parseServicesList(get(urls.servicesUrl()));
    }

    public CallSettingsData getCallSettingsData() throws XsiException {
        return fetchAccountInfo();
    }

    /** @return the Personal Assistant settings (presence, forwarding). */
    public ServiceUpdate fetchServiceUpdate() throws XsiException {
        return parser.parsePersonalAssistance(get(urls.personalAssistantUrl()));
    }

    public List<ServiceSetting> fetchDevices() throws XsiException {
        return parser.parseAccessDevices(get(urls.deviceUrl()));
    }

    public ServiceMap fetchFacCodes() throws XsiException {
        return parser.parseFacCodes(get(urls.facUrl()));
    }

    public List<String> fetchPortalNumbers() throws XsiException {
        return parser.parseAnywherePortalNumbers(get(urls.anywherePortalUrl()));
    }

    public DirectoryInfo getUvsInfo() throws XsiException {
        return parser.parseCollaborate(get(urls.collaborateUrl()));
    }

    /**
     * @return what the call screens need of the user's services: the mobility settings and the Anywhere
     * locations; a service that can't be read is left empty.
     */
    public ContactsState getContactsState(CallSettingsData settings, boolean above20) {
        ContactsState state = new ContactsState();
        try {
            if (settings.isFeatureSupported(208)) {
                state.setPreferences(getMobilityData(above20));
            }
            if (settings.isFeatureSupported(207)) {
                state.setContactList(getAnywhereData());
            }
        } catch (XsiException e) {
            Logger2.logException(TAG, "Cannot read service info", e);
        }
        state.setLoaded(true);
        return state;
    }

    /** @return the user's call recording mode (never, always, always-pause-resume, on-demand, ...). */
    public String getCallRecordingMode() throws XsiException {
        return parser.parseCallRecording(get(urls.callRecordingUrl()));
    }

    // ---- forwarding services (Remote Office, Call Forwarding, DND, Calling Line ID Blocking)

    public RemoteOfficeData getForwardRule(int serviceId) throws XsiException {
        return parser.parseServices(get(urls.serviceUrl(serviceId)), serviceId);
    }

    public RemoteOfficeData getRemoteOffice(int serviceId) throws XsiException {
        return getForwardRule(serviceId);
    }

    public RemoteOfficeData fetchRemoteOfficeData(int serviceId) throws XsiException {
        return getForwardRule(serviceId);
    }

    public void updateRemoteOfficeSettings(int serviceId, RemoteOfficeData data) throws XsiException {
        put(urls.serviceUrl(serviceId), xml.callForwardingXml(serviceId, data));
    }

    public void setRemoteOffice(int serviceId, RemoteOfficeData data) throws XsiException {
        updateRemoteOfficeSettings(serviceId, data);
    }

    public void setServiceSettings(int serviceId, RemoteOfficeData data) throws XsiException {
        updateRemoteOfficeSettings(serviceId, data);
    }

    public void updateFeature(int serviceId, RemoteOfficeData data) throws XsiException {
        updateRemoteOfficeSettings(serviceId, data);
    }

    // ---- BroadWorks Mobility

    public CallPreferences getMobilityData(boolean above20) throws XsiException {
        return parser.parseBroadWorksMobility(get(urls.mobilityUrl()), above20);
    }

    public CallPreferences fetchCallPreferences(boolean above20) throws XsiException {
        return getMobilityData(above20);
    }

    public void setMobilityData(CallPreferences preferences, boolean fullUpdate) throws XsiException {
        put(urls.mobilityUrl(), xml.mobilityXml(preferences, fullUpdate));
    }

    public void updateMobilityData(CallPreferences preferences, boolean fullUpdate) throws XsiException {
        setMobilityData(preferences, fullUpdate);
    }

    public List<IdentityData> getIdentities() throws XsiException {
        return parser.parseMobileIdentities(get(urls.mobilityUrl()));
    }

    public List<IdentityData> getMobileIdentities() throws XsiException {
        return getIdentities();
    }

    public IdentityData findIdentity(String number) throws XsiException {
        for (IdentityData identity : getIdentities()) {
            if (PhoneNumberUtils.compare(identity.getPhoneNumber(), number)) {
                return identity;
            }
        }
        return null;
    }

    public FeatureFlags fetchFeatureFlags(String number) throws XsiException {
        return parser.parseBroadWorksMobilityMobileIdentity(get(urls.mobilityIdentityUrl(number)));
    }

    public void setIdentityEnabled(String number, boolean enabled) throws XsiException {
        put(urls.mobilityIdentityUrl(number), xml.enableAlertingXml(enabled));
    }

    public void updateIdentity(String number, boolean enabled) throws XsiException {
        setIdentityEnabled(number, enabled);
    }

    public void setMobilityCallingId(String number, boolean isDefault) throws XsiException {
        put(urls.mobilityIdentityUrl(number), xml.mobilityCallingLineIdXml(isDefault));
    }

    /** @param identityUrl the identity's XSI resource, as {@link IdentityData#getUrl()} gives it */
    public void setMobileIdentity(String identityUrl, boolean isDefault) throws XsiException {
        put(isValidUrl(identityUrl) ? identityUrl : urls.appendToRootUrl(identityUrl), xml.mobilityCallingLineIdXml(isDefault));
    }

    // ---- BroadWorks Anywhere

    public ContactList getAnywhereData() throws XsiException {
        return parser.parseBroadWorksAnywhere(get(urls.anywhereUrl()));
    }

    public ContactList fetchContactList() throws XsiException {
        return getAnywhereData();
    }

    public void updateAnywhereData(ContactList anywhere) throws XsiException {
        put(urls.anywhereUrl(), xml.anywhereSettingsXml(anywhere));
    }

    public void addLocation(com.belrito.android.xsilibrary.core.DirectoryEntry location) throws XsiException {
        post(urls.anywhereLocationBaseUrl(), xml.anywhereLocationXml(location, true));
    }

    public void updateLocation(String phoneNumber, com.belrito.android.xsilibrary.core.DirectoryEntry location) throws XsiException {
        put(urls.locationUrl(phoneNumber), xml.anywhereLocationXml(location, false));
    }

    public void setAnywhereLocation(String phoneNumber, com.belrito.android.xsilibrary.core.DirectoryEntry location) throws XsiException {
        updateLocation(phoneNumber, location);
    }

    public boolean deleteLocation(String phoneNumber) throws XsiException {
        return delete(urls.locationUrl(phoneNumber));
    }

    // ---- directories

    public List<DirectoryEntry> searchContacts(String term) throws XsiException {
        ArrayList<DirectoryEntry> ret = new ArrayList<>();
        parser.parseEnterpriseDirectory(get(urls.directorySearchUrl(term, null, isNumberQuery(term), DirectoryType.ENTERPRISE, true, false).toString()), ret);
        return ret;
    }

    public List<DirectoryEntry> findContactsById(String userId) throws XsiException {
        ArrayList<DirectoryEntry> ret = new ArrayList<>();
        parser.parseEnterpriseDirectory(get(urls.directoryUserIdUrl(userId).toString()), ret);
        return ret;
    }

    public List<DirectoryEntry> searchDirectory(String number, List<DirectoryType> types, boolean exactSearch) throws XsiException {
        ArrayList<DirectoryEntry> ret = new ArrayList<>();
        for (DirectoryType type : types) {
            parser.parseDirectoryByType(get(urls.directoryNumberUrl(number, type, exactSearch).toString()), ret, type);
        }
        return ret;
    }

    /** @return the name the enterprise directory gives the number, or null. */
    public String lookupDirectoryNumber(String number, String label) throws XsiException {
        ArrayList<DirectoryType> types = new ArrayList<>();
        types.add(DirectoryType.ENTERPRISE);
        List<DirectoryEntry> entries = searchDirectory(number, types, true);
        return entries.isEmpty() ? null : entries.get(0).getDisplayName();
    }

    /** Asks a number lookup service (a device's lookup url) about a number; returns its answer. */
    public String lookupNumber(String targetUrl, String number) throws XsiException {
        return lookup(Uri.parse(targetUrl).buildUpon().appendQueryParameter("number", number).build().toString());
    }

    public String lookupNumberByTarget(String targetUrl, String target, String option) throws XsiException {
        String body = transport.fetchBody(targetUrl, target, option);
        return (body == null) ? null : body.trim();
    }

    private String lookup(String url) throws XsiException {
        checkCredentials();
        String body = transport.fetchBody(url, credentials.getUsername(), password);
        return (body == null) ? null : body.trim();
    }

    /**
     * @return the directory entry of a Meet-Me bridge owner, from the cache unless readFromCache is false
     */
    public DirectoryEntry getCachedBridgeNumber(String bridgeId, boolean readFromCache) throws XsiException {
        DirectoryEntry entry = readFromCache ? bridgeNumbers.get(bridgeId) : null;
        if (entry == null) {
            List<DirectoryEntry> entries = findContactsById(bridgeId);
            if (!entries.isEmpty()) {
                entry = entries.get(0);
                bridgeNumbers.put(bridgeId, entry);
            }
        }
        return entry;
    }

    // ---- Meet-Me conferences

    public ArrayList<DialEntry> getMeetMeConferences() throws XsiException {
        return parser.parseMeetMeBridges(get(urls.meetMeConferenceUrl()));
    }

    /** @return the conference titled title on the bridge, with its PINs, or null. */
    public EndpointRef findEndpoint(DialEntry bridge, String title) throws XsiException {
        for (EndpointRef conference : parser.parseUserConferences(get(urls.accountConferenceUrl(bridge)), bridge)) {
            if (TextUtils.equals(title, conference.getTitle())) {
                parser.parseMeetMeConferencePins(get(urls.endpointUrl(conference)), conference);
                return conference;
            }
        }
        return null;
    }

    /** Creates a reservationless conference titled title on the bridge with the id bridgeId. */
    public EndpointRef createEndpoint(String title, String bridgeId) throws XsiException {
        for (DialEntry bridge : getMeetMeConferences()) {
            if (TextUtils.equals(bridgeId, bridge.getUri())) {
                String startTime = now();
                return parser.parseMeetMeConferenceInfo(title, bridge, answer(post(urls.accountConferenceUrl(bridge), xml.conferenceXml(title, startTime))), startTime);
            }
        }
        return null;
    }

    /** Makes an ended conference active again from now on. */
    public void registerEndpoint(EndpointRef conference) throws XsiException {
        put(urls.endpointUrl(conference), xml.conferenceScheduleXml(now()));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }

    // ---- calls

    public void placeCall(String address) throws XsiException {
        post(urls.newCallUrl(address, null, null, false, false), null);
    }

    public void makeCallBack(String address) throws XsiException {
        placeCall(address);
    }

    public void placeConferenceCall(String address, String conferenceId, String pin, boolean anonymous) throws XsiException {
        post(urls.newCallUrl(address, conferenceId, pin, false, anonymous), null);
    }

    public void makeConferenceCallBack(String address, String conferenceId, String pin, boolean anonymous) throws XsiException {
        placeConferenceCall(address, conferenceId, pin, anonymous);
    }

    /** @return the IMRN number to dial from the mobile phone to reach the called party. */
    public String placeCallFrom(String callingParty, String calledParty) throws XsiException {
        return parser.parseImrn(get(urls.imrnCallUrl(callingParty, calledParty, null, null, false)));
    }

    public String getCallThroughNumber(String callingParty, String calledParty) throws XsiException {
        return placeCallFrom(callingParty, calledParty);
    }

    public String placeConferenceCallFrom(String callingParty, String calledParty, String conferenceId, String pin, boolean anonymous) throws XsiException {
        return parser.parseImrn(get(urls.imrnCallUrl(callingParty, calledParty, conferenceId, pin, anonymous)));
    }

    public NameList getCallList() throws XsiException {
        return parser.parseCallsList(get(urls.callsUrl()));
    }

    public PhoneNumbers getCallDetails(String callId) throws XsiException {
        return parser.parseCallDetails(get(urls.callsUrl() + "/" + callId));
    }

    // ---- call logs

    public CallLogCollection getBasicCallLogs() throws XsiException {
        return parser.parseCallLogs(get(urls.basicCallLogUrl()));
    }

    public CallLogCollection getEnhancedCallLogs() throws XsiException {
        return parser.parseCallLogs(get(urls.enhancedCallLogUrl()));
    }

    public void deleteCallLog(CallLog callLog) throws XsiException {
        delete(urls.callLogUrl(callLog));
    }

    /** Clears the enhanced call logs of one type (64 received, 32 missed, 128 placed; anything else: all). */
    public void sendClearRequest(int callLogType) throws XsiException {
        delete(urls.callLogTypeUrl(callLogType));
    }

    /** Clears all basic call logs. */
    public void sendClearAll() throws XsiException {
        delete(urls.basicCallLogUrl());
    }

    // ---- voice mail

    public HashMap<String, String> fetchVoiceMail() throws XsiException {
        return parser.parseVoiceMessageCounts(get(urls.messageSummaryUrl()));
    }

    public HashMap<String, String> getVoiceMailMessages() throws XsiException {
        return fetchVoiceMail();
    }

    public List<CallLog> getVoicemails() throws XsiException {
        return parser.parseVoiceMessages(get(urls.voiceMessageUrl(null)));
    }

    public Attachment2 getVoicemailAttachment(String id) throws XsiException {
        return parser.parseVoiceMessageData(get(urls.voiceMessageUrl(id)));
    }

    public void deleteVoicemail(String id) throws XsiException {
        delete(urls.voiceMessageUrl(id));
    }

    /** Marks one voice message read, or all of them when id is null. */
    public void markVoicemailRead(String id) throws XsiException {
        put(urls.voiceMessageUrl(id) + ((id == null) ? "/MarkAllAsRead" : "/MarkAsRead"), null);
    }

    public void markVoicemailUnread(String id) throws XsiException {
        put(urls.voiceMessageUrl(id) + "/MarkAsUnread", null);
    }

    // ---- transport

    private boolean isBearer() {
        return credentials.getTokenType() == 2;
    }

    private void checkCredentials() throws MissingCredentialsException {
        if (TextUtils.isEmpty(credentials.getUsername()) || TextUtils.isEmpty(password)) {
            throw new MissingCredentialsException();
        }
    }

    private Reader get(String url) throws XsiException {
        checkCredentials();
        return answer(transport.getReaderWithVersion(url, credentials.getUsername(), password, isBearer(), PROTOCOL_VERSION));
    }

    /** @return the answer's body, null when it has none */
    private Reader post(String url, String payload) throws XsiException {
        checkCredentials();
        return transport.postReader(url, credentials.getUsername(), password, isBearer(), payload, PROTOCOL_VERSION);
    }

    private void put(String url, String payload) throws XsiException {
        checkCredentials();
        transport.getReaderWithPayload(url, credentials.getUsername(), password, isBearer(), payload, PROTOCOL_VERSION);
    }

    private boolean delete(String url) throws XsiException {
        checkCredentials();
        return transport.sendRequestOk(url, credentials.getUsername(), password, isBearer(), PROTOCOL_VERSION);
    }

    private static Reader answer(Reader reader) throws XsiException {
        if (reader == null) {
            throw new NetworkProblemException();
        }
        return reader;
    }
}
