/*
 * Holds a client configuration document and answers feature questions from it. Simple XML fills
 * the flat fields of ConfigDetailsBean from nested paths under a config element. The nested
 * ConfigDetailsDeserializer builds the same bean from a Gson tree, but it sets only version, name,
 * the message gateway, a few dialing entries, the hub block and the attachments block. Nearly
 * every flag is kept as raw text and becomes a boolean or number only when read, through
 * getBooleanValue and parseIntegerValue. An absent or malformed value therefore falls back to a
 * per-getter default, and mergeConfigDetailBeans lets a second bean fill whatever this one left
 * empty.
 */
package com.belrito.android.umslibrary.model;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Mapped by Simple XML from a config root element. strict = false lets the parser skip elements
 * and attributes that have no matching field, and every annotated field is optional, so a partial
 * document still yields a bean whose getters return defaults.
 */
@Root(name = "config", strict = false)
public class ConfigDetailsBean {

    /**
     * Boxed so that an absent version attribute stays null. getVersion reports that as 0, and
     * mergeConfigDetailBeans uses null to decide whether to take the other bean's version.
     */
    @Attribute(name = "version", required = false)
    private Integer version;

    @Element(name = "name", required = false)
    private String name;

    /**
     * Several top-level getters delegate to this block and return null, 0 or false when it is
     * absent, so callers never have to null-check it themselves.
     */
    @Element(name = "message-gateway", required = false)
    private MessageGatewayDetail messageGateway;

    /**
     * Left null by XML parsing when uchub is missing; getHubConfigDetail then creates an empty
     * detail on demand.
     */
    @Element(name = "uchub", required = false)
    private HubConfigDetail hubConfigDetail;

    /**
     * Behaves like the hub detail: null after parsing without attachments-server, created empty by
     * getAttachmentDetail on first use.
     */
    @Element(name = "attachments-server", required = false)
    private AttachmentConfigDetail attachmentConfigDetail;

    /**
     * Paths are relative to the config root, so this reads config/services/side-menu/web-button.
     */
    @Element(name = "web-button", required = false)
    @Path("services/side-menu")
    private LinkBean linkBean;

    /**
     * Held as text like the other flags; isDialpadDisplayEnabled treats anything but a
     * case-insensitive "false" as true.
     */
    @Element(name = "enabled", required = false)
    @Path("services/dialing/dialpad")
    private String dialpadDisplayEnabled;

    /**
     * Unlike most flags here, this one is not read through getBooleanValue; see
     * getPhoneNumberEnabled and isPhoneNumberEnabled for how empty and unusual values are
     * interpreted.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/my-telephone-number")
    private String phoneNumberEnabled;

    /**
     * The native, callback and callthrough elements, together with the voip-mode attribute, decide
     * isOnlyVoIPCallingModeSupported.
     */
    @Element(name = "native", required = false)
    @Path("services/dialing")
    private String nativeCallingEnabled;

    @Element(name = "callback", required = false)
    @Path("services/dialing")
    private String callBackEnabled;

    @Element(name = "callthrough", required = false)
    @Path("services/dialing")
    private String callThroughEnabled;

    /**
     * Defaults to false when absent, unlike the dialpad enabled element above, which defaults to
     * true.
     */
    @Element(name = "previewUrlSchemeNumberToDialInDialPad", required = false)
    @Path("services/dialing/dialpad")
    private String previewUrlSchemeNumberToDialInDialPad;

    /**
     * Only an explicit "true" sets this flag, but isDefaultUseVoipEnabled can still return true
     * through the only-VoIP case.
     */
    @Element(name = "defaultUseVoip", required = false)
    @Path("services/dialing")
    private String defaultUseVoip;

    /**
     * An attribute of services/calls/voip-mode rather than a dialing element; when absent, VoIP
     * calling counts as enabled.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/calls/voip-mode")
    private String callVoipEnabled;

    /**
     * Read from the element named default under services/dialing and returned as raw text with no
     * fallback.
     */
    @Element(name = "default", required = false)
    @Path("services/dialing")
    private String defaultCallingService;

    @Element(name = "username", required = false)
    @Path("protocols/sip/credentials")
    private String sipUsername;

    /**
     * Two voice-mail fields share one element name. This one reads config/protocols/voice-mail,
     * and the next reads a voice-mail element placed directly under config, so each document shape
     * fills a different field.
     */
    @Element(name = "voice-mail", required = false)
    @Path("protocols")
    private VoicemailConfigDetail bkwsVMConfigDetail;

    @Element(name = "voice-mail", required = false)
    private VoicemailConfigDetail uCaaSVMConfigDetail;

    /**
     * Two type attributes on different deployment paths are kept apart, and both are returned
     * unparsed.
     */
    @Attribute(name = "type", required = false)
    @Path("services/deployment")
    private String deploymentType;

    @Attribute(name = "type", required = false)
    @Path("xsi/xsi-call-control/deployment")
    private String xsiDeploymentType;

    /**
     * The guest client URL is an element and its enabled flag an attribute of the same
     * guest-client-support node; the flag defaults to false.
     */
    @Element(name = "guest-client-url", required = false)
    @Path("services/rooms/myroom/guest-client-support")
    private String guestClientUrl;

    @Attribute(name = "enabled", required = false)
    @Path("services/rooms/myroom/guest-client-support")
    private String isGuestClientEnabled;

    /**
     * Returned as raw text with no default, and merged like the other strings.
     */
    @Attribute(name = "pause", required = false)
    @Path("services/calls/conference/auto-join")
    private String conferencePause;

    /**
     * isIncludeInvitationLinkEnabled defaults to true when this element is absent.
     */
    @Element(name = "include-btbc-link-to-email-invitation", required = false)
    @Path("services/rooms/myroom")
    private String isIncludeInvitationLinkEnabled;

    /**
     * Read by isUpdatePasswordEnabled, which defaults to true.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/password-update")
    private String updatePasswordEnabled;

    /**
     * This node lives under settings rather than services, and the flag defaults to enabled.
     */
    @Attribute(name = "enabled", required = false)
    @Path("settings/auto-configure-anywhere")
    private String autoConfigureAnywhereEnabled;

    /**
     * The parent flag defaults to off, while its silent-alert and alert-me-first children default
     * to on. Each is read independently, so a child can report on while the parent reports off.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/personal-assistant-presence")
    private String personalAssistantEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/dialing/persona-management")
    private String dualPersonaEnabled;

    /**
     * Kept as text and parsed only by getPasswordExpiryWarnBeforeDays, which returns the caller's
     * default when the value is missing or not a number.
     */
    @Element(name = "warn-before-days", required = false)
    @Path("services/password-update")
    private String passwordExpiryWarnBeforeDays;

    @Element(name = "broadWorksAnywherePortalPhoneNumber", required = false)
    @Path("services/dialing")
    private String broadWorksAnywherePortalPhoneNumber;

    /**
     * visible elements under two side-menu entries; both default to shown when absent.
     */
    @Element(name = "visible", required = false)
    @Path("services/side-menu/do-not-disturb")
    private String showDnd;

    @Element(name = "visible", required = false)
    @Path("services/side-menu/call-forwarding")
    private String showCallForwarding;

    /**
     * show and enabled are separate attributes on the same myroom node and have opposite defaults:
     * show defaults to true, enabled to false.
     */
    @Attribute(name = "show", required = false)
    @Path("services/rooms/myroom")
    private String isMyRoomShowEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/rooms")
    private String roomsEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/rooms/myroom")
    private String myRoomEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/rooms/webex-meetings-cross-launch")
    private String webexCrossLaunch;

    /**
     * The three XSI path strings are returned as read and take part in merging, so a second bean
     * can supply any that this one lacks.
     */
    @Element(name = "actions", required = false)
    @Path("protocols/xsi/paths")
    private String xsiActionPath;

    @Element(name = "events", required = false)
    @Path("protocols/xsi/paths")
    private String xsiEventsPath;

    @Element(name = "root", required = false)
    @Path("protocols/xsi/paths")
    private String xsiRoot;

    /**
     * Three attributes on one call-history node: enabled defaults to on, while
     * show-directory-search and enhanced default to off.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/call-history")
    private String callHistoryEnabled;

    @Attribute(name = "show-directory-search", required = false)
    @Path("services/call-history")
    private String showDirectorySearch;

    /**
     * call-pull defaults to enabled.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/calls/call-pull")
    private String isCallPullEnabled;


    /**
     * Four search-source flags: only the enterprise source defaults to enabled, and the other
     * three default to disabled.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/contacts/xsi/search-sources/enterprise")
    private String isEnterpriseSourceEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/contacts/xsi/search-sources/enterprise-common")
    private String isEnterpriseCommonSourceEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/contacts/xsi/search-sources/personal")
    private String isPersonalSourceEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/contacts/xsi/search-sources/group-common")
    private String isGroupCommonSourceEnabled;

    @Attribute(name = "enhanced", required = false)
    @Path("services/call-history")
    private String enhancedCallHistoryEnabled;

    /**
     * Each contacts option pairs a visible flag that defaults to false with a default-value
     * attribute. The getter for that attribute substitutes a fixed fallback only when it is null.
     */
    @Attribute(name = "visible", required = false)
    @Path("services/contacts/contacts-sort-order")
    private String contactSortOrderEnabled;

    @Attribute(name = "default", required = false)
    @Path("services/contacts/contacts-sort-order")
    private String contactSortOrderDefaultValue;

    @Attribute(name = "visible", required = false)
    @Path("services/contacts/contacts-display-name-order")
    private String contactDisplayNameOrderEnabled;

    @Attribute(name = "default", required = false)
    @Path("services/contacts/contacts-display-name-order")
    private String contactDisplayNameOrderDefaultValue;

    @Attribute(name = "visible", required = false)
    @Path("services/contacts/contacts-short-names")
    private String contactShortNamesEnabled;

    @Attribute(name = "default", required = false)
    @Path("services/contacts/contacts-short-names")
    private String contactShortNamesDefaultValue;


    @Attribute(name = "enabled", required = false)
    @Path("services/personal-assistant-presence/silent-alert")
    private String silentAlertEnabled;

    @Attribute(name = "enabled", required = false)
    @Path("services/personal-assistant-presence/alert-me-first")
    private String alertMeFirstEnabled;

    /**
     * The cache limit and interval are handed out as raw strings; nothing in this class parses
     * them.
     */
    @Attribute(name = "cacheLimit", required = false)
    @Path("services/contacts/cache-control")
    private String savedContactCachedLimit;

    @Attribute(name = "cacheInterval", required = false)
    @Path("services/contacts/cache-control")
    private String savedContactCacheInterval;

    /**
     * one-time-voip defaults to off.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/calls/one-time-voip")
    private String oneTimeVoipEnabled;

    /**
     * Both lists are read from services/web-call-settings. An absent list stays null, and
     * getServices or getParameters then return null.
     */
    @ElementList(name = "service-settings", required = false)
    @Path("services/web-call-settings")
    private List<ServiceSettings> services;

    @ElementList(name = "request-parameters", required = false)
    @Path("services/web-call-settings")
    private List<CallSettingParameter> parameters;

    /**
     * Read from a deployment-model element placed directly under config.
     */
    @Element(name = "deployment-model", required = false)
    private DeploymentModel deploymentModel;

    /**
     * getDialerKeyboardMode returns "digits" when this attribute is absent.
     */
    @Attribute(name = "keyboard-mode", required = false)
    @Path("settings/dialer")
    private String dialerKeyboardMode;

    /**
     * Automatic update defaults to on when the version-control enabled attribute is absent.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/version-control")
    private String automaticUpdateEnabled;

    /**
     * The Android upgrade versions are exposed as raw text and are not copied by
     * mergeConfigDetailBeans.
     */
    @Element(name = "must", required = false)
    @Path("services/version-control/upgrade/android")
    private String mandatoryAppVersion;

    @Element(name = "recommended", required = false)
    @Path("services/version-control/upgrade/android")
    private String recommendedAppVersion;

    /**
     * Parsed by getMinSize, with a fallback of 1.
     */
    @Element(name = "min-size", required = false)
    @Path("services/contacts/xsi")
    private String minSize;

    /**
     * Defaults to enabled; only an explicit "false" turns single alerting off.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/calls/single-alerting")
    private String singleAlertnabled;

    /**
     * The ring-range bounds stay strings; callers must parse them, and either may be null.
     */
    @Attribute(name = "min", required = false)
    @Path("services/number-of-rings-range")
    private String minimumNumberOfRings;

    @Attribute(name = "max", required = false)
    @Path("services/number-of-rings-range")
    private String maximumNumberOfRings;

    /**
     * Four attributes named default on sibling nodes. Only callControl defaults to true when
     * missing; the other three default to false.
     */
    @Attribute(name = "default", required = false)
    @Path("settings/broadworks-anywhere/call-control")
    private String callControl;

    @Attribute(name = "default", required = false)
    @Path("settings/broadworks-anywhere/diversion-inhibitor")
    private String useDiversionInhibitor;

    @Attribute(name = "default", required = false)
    @Path("settings/broadworks-anywhere/answer-confirmation")
    private String answerConfirmation;

    @Attribute(name = "default", required = false)
    @Path("settings/broadworks-anywhere/alert-all-locations")
    private String alertalllocations;

    /**
     * Defaults to true, so the advanced options stay enabled unless this attribute is "false".
     */
    @Attribute(name = "enable-advanced-options", required = false)
    @Path("settings/broadworks-anywhere")
    private String broadWorksAnywhereAdvancedOptions;

    /**
     * Both login-dialog flags default to false.
     */
    @Attribute(name = "enabled", required = false)
    @Path("settings/login-informational-dialog")
    private String confirmationDialogEnabled;

    @Attribute(name = "recurring", required = false)
    @Path("settings/login-informational-dialog")
    private String confirmationDialogRecurring;

    /**
     * Defaults to off.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/presence/webex")
    private String scfPresenceEnabled;

    public List<CallSettingParameter> getParameters() {
        return parameters;
    }

    public List<ServiceSettings> getServices() {
        return services;
    }

    /**
     * Both web-call-settings entries are elements under the same path as the two lists above. The
     * flag defaults to false, and the URL has no fallback.
     */
    @Element(name = "enabled", required = false)
    @Path("services/web-call-settings")
    private String webCallSettingsEnabled;
    @Element(name = "url", required = false)
    @Path("services/web-call-settings")
    private String webCallSettingsUrl;

    /**
     * Reports 0 instead of null when no version was parsed or set, so callers that compare
     * versions never unbox null.
     */
    public int getVersion() {
        if (version == null) {
            return 0;
        }
        return version;
    }

    /**
     * Autoboxes into the Integer field, so after any call the field is no longer null, and a later
     * merge keeps this value.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MessageGatewayDetail getMessageGateway() {
        return messageGateway;
    }

    public void setMessageGateway(MessageGatewayDetail messageGateway) {
        this.messageGateway = messageGateway;
    }

    /**
     * False when there is no gateway block; otherwise the block's enabled text must read "true" in
     * any case.
     */
    public boolean isMessageGatewayEnabled() {
        if (messageGateway != null) {
            return messageGateway.isEnabled();
        }

        return false;
    }

    /**
     * The gateway accessors below share one pattern: with no gateway block they return null, 0 or
     * false instead of throwing.
     */
    public String getUsername() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getUsername();
        }
    }

    public String getPassword() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getPassword();
        }
    }

    public String getDomainName() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getDomainName();
        }
    }

    public String getDomainDNSMethod() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getDomainDnsMethod();
        }
    }

    /**
     * With a gateway present, the port comes from parseIntegerValue with a default of 0. A missing
     * or non-numeric port also yields 0: "1234" gives 1234, while "12x" is logged and gives 0.
     */
    public int getDomainPort() {
        if (messageGateway == null) {
            return 0;
        } else {
            return messageGateway.getDomainPort();
        }
    }

    /**
     * This is the gateway's secure element, defaulting to false; it is unrelated to the attachment
     * block's own secure value.
     */
    public boolean isSecure() {
        if (messageGateway != null) {
            return messageGateway.isSecure();
        }

        return false;
    }

    public String getContext() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getContext();
        }
    }

    public String getSmsDomain() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getSmsDomain();
        }
    }

    /**
     * True only when username, password and domain name are all non-empty. With no gateway, every
     * getter returns null, so the result is false.
     */
    public boolean validateMessageGatewayParam() {
        return (!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword()) && !TextUtils.isEmpty(getDomainName()));
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCallThroughEnabled(String callThroughEnabled) {
        this.callThroughEnabled = callThroughEnabled;
    }

    public void setCallBackEnabled(String callBackEnabled) {
        this.callBackEnabled = callBackEnabled;
    }

    /**
     * An absent voip-mode attribute means enabled; only a case-insensitive "false" disables VoIP
     * calling.
     */
    public boolean isCallVoipEnabled() {
        return getBooleanValue(callVoipEnabled, true);
    }

    public String getConferencePause() {
        return conferencePause;
    }

    public boolean isCallThroughEnabled() {
        return getBooleanValue(callThroughEnabled, true);
    }

    public boolean isCallBackEnabled() {
        return getBooleanValue(callBackEnabled, true);
    }

    /**
     * Unlike getBooleanValue, this applies Boolean.parseBoolean to a value that becomes "true"
     * only when empty. Missing gives true and "TRUE" gives true, but any other text, such as
     * "yes", gives false.
     */
    public boolean isPhoneNumberEnabled() {
        return Boolean.parseBoolean(getPhoneNumberEnabled());
    }

    /**
     * Private, yet mergeConfigDetailBeans calls it on the other bean, so an empty value there is
     * merged in as the literal "true".
     */
    private String getPhoneNumberEnabled() {
        return TextUtils.isEmpty(phoneNumberEnabled) ? "true" : phoneNumberEnabled;
    }

    public void setNativeCallingEnabled(String nativeCallingEnabled) {
        this.nativeCallingEnabled = nativeCallingEnabled;
    }

    /**
     * Defaults to enabled, so native calling is on unless the dialing native element says "false".
     */
    public boolean isNativeCallingEnabled() {
        return getBooleanValue(nativeCallingEnabled, true);
    }

    public void setDefaultUseVoip(String defaultUseVoip) {
        this.defaultUseVoip = defaultUseVoip;
    }

    /**
     * Either the configured flag or the only-VoIP case makes this true. For example, with native,
     * callback and callthrough all "false" and voip-mode absent, isOnlyVoIPCallingModeSupported is
     * true, so this returns true even if defaultUseVoip is "false".
     */
    public Boolean isDefaultUseVoipEnabled() {
        return getBooleanValue(defaultUseVoip, false) || isOnlyVoIPCallingModeSupported();
    }

    /**
     * The three non-VoIP modes default to enabled, so each must be set to "false" explicitly, and
     * VoIP must not be "false". A bean with no dialing data therefore answers false.
     */
    public boolean isOnlyVoIPCallingModeSupported() {
        return (!isCallBackEnabled() && !isCallThroughEnabled() && !isNativeCallingEnabled() && isCallVoipEnabled());
    }

    public void setDefaultCallingService(String defaultCallingService) {
        this.defaultCallingService = defaultCallingService;
    }

    /**
     * Defaults to enabled. The XML mapping reads the enabled attribute of persona-management,
     * while the JSON parser reads a value named persona-management directly under dialing.
     */
    public Boolean isDualPersonaEnabled() {
        return getBooleanValue(dualPersonaEnabled, true);
    }

    public void setDualPersonaEnabled(String dualPersonaEnabled) {
        this.dualPersonaEnabled = dualPersonaEnabled;
    }

    public String getDefaultCallingService() {
        return defaultCallingService;
    }

    public String getDeploymentType() {
        return deploymentType;
    }
    public String getBroadWorksAnywherePortalPhoneNumber() {
        return broadWorksAnywherePortalPhoneNumber;
    }

    public void setBroadWorksAnywherePortalPhoneNumber(String broadWorksAnywherePortalPhoneNumber) {
        this.broadWorksAnywherePortalPhoneNumber = broadWorksAnywherePortalPhoneNumber;
    }

    public String getXsiDeploymentType() {
        return xsiDeploymentType;
    }

    public String getGuestClientUrl() {
        return guestClientUrl;
    }

    /**
     * Creates an empty hub detail on first use, so this getter never returns null, and setters
     * called on the result change the detail held by this bean.
     */
    public HubConfigDetail getHubConfigDetail() {
        checkAndCreateHubConfigDetail();
        return hubConfigDetail;
    }

    /**
     * Applies the same lazy creation as getHubConfigDetail to the attachment block.
     */
    public AttachmentConfigDetail getAttachmentDetail() {
        checkAndCreateAttachmentDetail();
        return attachmentConfigDetail;
    }

    /**
     * Replaces the detail outright, including with null; getHubConfigDetail will then recreate it
     * as empty.
     */
    public void setHubConfigDetail(HubConfigDetail hubConfigDetail) {
        this.hubConfigDetail = hubConfigDetail;
    }

    /**
     * Public, so callers can make the hub detail exist without reading it; an existing detail is
     * never replaced.
     */
    public void checkAndCreateHubConfigDetail() {
        if (hubConfigDetail == null) {
            hubConfigDetail = new HubConfigDetail();
        }
    }
    public void checkAndCreateAttachmentDetail() {
        if (attachmentConfigDetail == null) {
            attachmentConfigDetail = new AttachmentConfigDetail();
        }
    }

    public boolean isRoomsEnabled() {
        return getBooleanValue(roomsEnabled, true);
    }

    public boolean isMyRoomEnabled() {
        return getBooleanValue(myRoomEnabled, false);
    }

    public boolean isMyRoomShowEnabled() {
        return getBooleanValue(isMyRoomShowEnabled, true);
    }

    public void setDialpadDisplayEnabled(String dialpadDisplayEnabled) {
        this.dialpadDisplayEnabled = dialpadDisplayEnabled;
    }

    public boolean isPersonalAssistantEnabled() {
        return getBooleanValue(personalAssistantEnabled, false);
    }

    public boolean isAutoConfigureAnywhereEnabled() {
        return getBooleanValue(autoConfigureAnywhereEnabled, true);
    }

    public boolean isGuestClientEnabled() {
        return getBooleanValue(isGuestClientEnabled, false);
    }

    public boolean isIncludeInvitationLinkEnabled() {
        return getBooleanValue(isIncludeInvitationLinkEnabled, true);
    }

    public boolean isDialpadDisplayEnabled() {
        return getBooleanValue(dialpadDisplayEnabled, true);
    }

    /**
     * A boolean getter despite its get prefix; an absent element means false.
     */
    public boolean getPreviewUrlSchemeNumberToDialInDialPad() {
        return getBooleanValue(previewUrlSchemeNumberToDialInDialPad, false);
    }

    public LinkBean getLinkBean() {
        return linkBean;
    }

    public DeploymentModel getDeploymentModel() {
        return deploymentModel;
    }

    public void setDeploymentModel(DeploymentModel deploymentModel) {
        this.deploymentModel = deploymentModel;
    }

    public void setLinkBean(LinkBean linkBean) {
        this.linkBean = linkBean;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public VoicemailConfigDetail getBkwsVMConfigDetail() {
        return bkwsVMConfigDetail;
    }

    /**
     * Not copied by mergeConfigDetailBeans, so this reflects only what this bean parsed.
     */
    public VoicemailConfigDetail getuCaaSVMConfigDetail() {
        return uCaaSVMConfigDetail;

    }

    public Boolean isBasicCallHistoryEnabled() {
        return getBooleanValue(callHistoryEnabled, true);
    }

    public Boolean isEnhancedCallHistoryEnabled() {
        return getBooleanValue(enhancedCallHistoryEnabled, false);
    }
    public Boolean showDirectorySearch() {
        return getBooleanValue(showDirectorySearch, false);
    }

    public Boolean getEnterpriseSourceEnabled() {
        return getBooleanValue(isEnterpriseSourceEnabled, true);
    }
    public Boolean getEnterpriseCommonSourceEnabled() {
        return getBooleanValue(isEnterpriseCommonSourceEnabled, false);
    }
    public Boolean getPersonalSourceEnabled() {
        return getBooleanValue(isPersonalSourceEnabled, false);
    }
    public Boolean getGroupCommonSourceEnabled() {
        return getBooleanValue(isGroupCommonSourceEnabled, false);
    }

    public boolean isCallPullEnabled() {
        return getBooleanValue(isCallPullEnabled, true);
    }

    public Boolean getWebexCrossLaunch() {
        return getBooleanValue(webexCrossLaunch, false);
    }

    public String getXsiRoot() {
        return xsiRoot;
    }

    public String getXsiActionPath() {
        return xsiActionPath;
    }

    public String getXsiEventsPath() {
        return xsiEventsPath;
    }

    /**
     * Returns the srv-svc-name text of the gateway domain, or null when there is no gateway.
     */
    public String getServiceType() {
        if (messageGateway == null) {
            return null;
        } else {
            return messageGateway.getServiceType();
        }
    }

    /**
     * Side-menu entries are shown unless their visible element says "false".
     */
    public boolean isShowCallForwarding() {
        return getBooleanValue(showCallForwarding, true);
    }

    public boolean isShowDnd() {
        return getBooleanValue(showDnd, true);
    }

    /**
     * Off unless the enabled element reads "true"; the URL getter below has no fallback and may
     * return null.
     */
    public boolean isWebCallSettingsEnabled() {
        return getBooleanValue(webCallSettingsEnabled, false);
    }

    public String getWebCallSettingsUrl() {
        return webCallSettingsUrl;
    }

    /**
     * Fills gaps in this bean from configDetails, which must not be null. For each text field,
     * validateString keeps the current value unless it is null or empty. Object fields such as
     * messageGateway, linkBean, the two lists, the hub and attachment details, bkwsVMConfigDetail
     * and deploymentModel are taken only when this bean's field is null. Adopted objects are the
     * same instances the other bean holds, so later changes through either bean show in both.
     * uCaaSVMConfigDetail, the two upgrade versions, the four XSI attributes and companyName are
     * not touched.
     */
    public void mergeConfigDetailBeans(ConfigDetailsBean configDetails) {
        // Some values arrive through getters that substitute defaults, so they are never empty. An
        // empty phoneNumberEnabled in the other bean arrives as "true", and an absent keyboard
        // mode arrives as "digits".
        this.phoneNumberEnabled = validateString(this.phoneNumberEnabled, configDetails.getPhoneNumberEnabled());
        this.nativeCallingEnabled = validateString(this.nativeCallingEnabled, configDetails.nativeCallingEnabled);
        this.callBackEnabled = validateString(this.callBackEnabled, configDetails.callBackEnabled);
        this.callThroughEnabled = validateString(this.callThroughEnabled, configDetails.callThroughEnabled);
        this.dialpadDisplayEnabled = validateString(this.dialpadDisplayEnabled, configDetails.dialpadDisplayEnabled);
        this.callVoipEnabled = validateString(this.callVoipEnabled, configDetails.callVoipEnabled);
        this.conferencePause = validateString(this.conferencePause, configDetails.getConferencePause());
        this.defaultCallingService = validateString(this.defaultCallingService, configDetails.getDefaultCallingService());
        this.defaultUseVoip = validateString(this.defaultUseVoip, configDetails.defaultUseVoip);
        this.sipUsername = validateString(this.sipUsername, configDetails.getSipUsername());
        this.deploymentType = validateString(this.deploymentType, configDetails.getDeploymentType());
        this.xsiDeploymentType = validateString(this.xsiDeploymentType, configDetails.getXsiDeploymentType());
        this.updatePasswordEnabled = validateString(this.updatePasswordEnabled, configDetails.updatePasswordEnabled);
        this.callHistoryEnabled = validateString(this.callHistoryEnabled, configDetails.callHistoryEnabled);
        this.enhancedCallHistoryEnabled = validateString(this.enhancedCallHistoryEnabled, configDetails.enhancedCallHistoryEnabled);
        this.showDirectorySearch = validateString(this.showDirectorySearch, configDetails.showDirectorySearch);
        this.contactSortOrderEnabled = validateString(this.contactSortOrderEnabled, configDetails.contactSortOrderEnabled);
        this.contactDisplayNameOrderEnabled = validateString(this.contactDisplayNameOrderEnabled, configDetails.contactDisplayNameOrderEnabled);
        this.contactShortNamesEnabled = validateString(this.contactShortNamesEnabled, configDetails.contactShortNamesEnabled);
        // These getters return "first", "first" and "fullname" when the other bean's value is
        // null, so after a merge these three fields are non-null even if neither bean had them.
        this.contactSortOrderDefaultValue = validateString(this.contactSortOrderDefaultValue, configDetails.getContactSortOrderDefaultValue());
        this.contactDisplayNameOrderDefaultValue = validateString(this.contactDisplayNameOrderDefaultValue, configDetails.getContactDisplayNameOrderDefaultValue());
        this.contactShortNamesDefaultValue = validateString(this.contactShortNamesDefaultValue, configDetails.getContactShortNamesDefaultValue());
        this.silentAlertEnabled = validateString(this.silentAlertEnabled, configDetails.silentAlertEnabled);
        this.alertMeFirstEnabled = validateString(this.alertMeFirstEnabled, configDetails.alertMeFirstEnabled);
        this.savedContactCachedLimit = validateString(this.savedContactCachedLimit, configDetails.getSavedContactCachedLimit());
        this.savedContactCacheInterval = validateString(this.savedContactCacheInterval, configDetails.getSavedContactCacheInterval());
        this.oneTimeVoipEnabled = validateString(this.oneTimeVoipEnabled, configDetails.oneTimeVoipEnabled);
        this.singleAlertnabled = validateString(this.singleAlertnabled, configDetails.singleAlertnabled);
        this.dialerKeyboardMode = validateString(this.dialerKeyboardMode, configDetails.getDialerKeyboardMode());
        this.automaticUpdateEnabled = validateString(this.automaticUpdateEnabled, configDetails.automaticUpdateEnabled);
        this.dualPersonaEnabled = validateString(this.dualPersonaEnabled, configDetails.dualPersonaEnabled);
        this.passwordExpiryWarnBeforeDays = validateString(this.passwordExpiryWarnBeforeDays, configDetails.passwordExpiryWarnBeforeDays);
        this.broadWorksAnywherePortalPhoneNumber = validateString(this.broadWorksAnywherePortalPhoneNumber, configDetails.getBroadWorksAnywherePortalPhoneNumber());
        this.xsiRoot = validateString(this.xsiRoot, configDetails.getXsiRoot());
        this.xsiActionPath = validateString(this.xsiActionPath, configDetails.getXsiActionPath());
        this.xsiEventsPath = validateString(this.xsiEventsPath, configDetails.getXsiEventsPath());

        // getVersion turns a missing version on the other bean into 0, so after merging this field
        // is never null.
        if (this.version == null) {
            this.version = configDetails.getVersion();
        }

        this.name = validateString(this.name, configDetails.getName());
        // Only a null reference is replaced; a gateway block that exists but is empty is kept as
        // is.
        if (this.messageGateway == null) {
            this.messageGateway = configDetails.getMessageGateway();
        }
        if (this.linkBean == null) {
            this.linkBean = configDetails.getLinkBean();
        }
        this.showCallForwarding = validateString(this.showCallForwarding, configDetails.showCallForwarding);
        this.showDnd = validateString(this.showDnd, configDetails.showDnd);
        this.webCallSettingsEnabled = validateString(this.webCallSettingsEnabled, configDetails.webCallSettingsEnabled);
        this.webCallSettingsUrl = validateString(this.webCallSettingsUrl, configDetails.getWebCallSettingsUrl());
        this.personalAssistantEnabled = validateString(this.personalAssistantEnabled, configDetails.personalAssistantEnabled);
        this.autoConfigureAnywhereEnabled = validateString(this.autoConfigureAnywhereEnabled, configDetails.autoConfigureAnywhereEnabled);
        this.guestClientUrl = validateString(this.guestClientUrl, configDetails.getGuestClientUrl());
        this.isGuestClientEnabled = validateString(this.isGuestClientEnabled, configDetails.isGuestClientEnabled);
        this.isEnterpriseSourceEnabled = validateString(this.isEnterpriseSourceEnabled, configDetails.isEnterpriseSourceEnabled);
        this.isEnterpriseCommonSourceEnabled = validateString(this.isEnterpriseCommonSourceEnabled, configDetails.isEnterpriseCommonSourceEnabled);
        this.isPersonalSourceEnabled = validateString(this.isPersonalSourceEnabled, configDetails.isPersonalSourceEnabled);
        this.isGroupCommonSourceEnabled = validateString(this.isGroupCommonSourceEnabled, configDetails.isGroupCommonSourceEnabled);
        this.previewUrlSchemeNumberToDialInDialPad =
                validateString(this.previewUrlSchemeNumberToDialInDialPad, configDetails.previewUrlSchemeNumberToDialInDialPad);
        this.webexCrossLaunch = validateString(this.webexCrossLaunch, configDetails.webexCrossLaunch);
        this.isIncludeInvitationLinkEnabled =
                validateString(this.isIncludeInvitationLinkEnabled, configDetails.isIncludeInvitationLinkEnabled);
        this.minimumNumberOfRings = validateString(this.minimumNumberOfRings, configDetails.minimumNumberOfRings);
        this.maximumNumberOfRings = validateString(this.maximumNumberOfRings, configDetails.maximumNumberOfRings);
        this.scfPresenceEnabled = validateString(this.scfPresenceEnabled, configDetails.scfPresenceEnabled);

        if (this.services == null) {
            this.services = configDetails.getServices();
        }
        if (this.parameters == null) {
            this.parameters = configDetails.getParameters();
        }
        // getHubConfigDetail creates an empty detail on the other bean if it had none. After
        // merging, this field is therefore non-null, and both beans hold the same instance.
        if (hubConfigDetail == null) {
            hubConfigDetail = configDetails.getHubConfigDetail();
        }
        // Works like the hub case: the attachment detail is created on the other bean if missing
        // and then shared with this one.
        if(attachmentConfigDetail==null){
            attachmentConfigDetail = configDetails.getAttachmentDetail();
        }

        this.myRoomEnabled = validateString(this.myRoomEnabled, configDetails.myRoomEnabled);
        this.roomsEnabled = validateString(this.roomsEnabled, configDetails.roomsEnabled);
        this.isMyRoomShowEnabled = validateString(this.isMyRoomShowEnabled, configDetails.isMyRoomShowEnabled);

        // Taken from the other bean only when this bean has none; uCaaSVMConfigDetail has no
        // matching step.
        if ((this.bkwsVMConfigDetail == null) && (configDetails.getBkwsVMConfigDetail() != null)) {
            this.bkwsVMConfigDetail = configDetails.getBkwsVMConfigDetail();
        }

        if (this.deploymentModel == null) {
            this.deploymentModel = configDetails.getDeploymentModel();
        }

        this.isCallPullEnabled = validateString(this.isCallPullEnabled, configDetails.isCallPullEnabled);
        this.confirmationDialogEnabled = validateString(this.confirmationDialogEnabled, configDetails.confirmationDialogEnabled);
        this.confirmationDialogRecurring = validateString(this.confirmationDialogRecurring, configDetails.confirmationDialogRecurring);
        this.broadWorksAnywhereAdvancedOptions = validateString(this.broadWorksAnywhereAdvancedOptions, configDetails.broadWorksAnywhereAdvancedOptions);
        this.callControl = validateString(this.callControl, configDetails.callControl);
        this.useDiversionInhibitor = validateString(this.useDiversionInhibitor, configDetails.useDiversionInhibitor);
        this.answerConfirmation = validateString(this.answerConfirmation, configDetails.answerConfirmation);
        this.alertalllocations = validateString(this.alertalllocations, configDetails.alertalllocations);
        this.minSize = validateString(this.minSize, configDetails.minSize);
    }

    /**
     * Null and empty both count as missing, so an empty string in this bean is overwritten by the
     * other bean's value, which may itself be null or empty.
     */
    private String validateString(String currentStr, String defaultStr) {
        if (TextUtils.isEmpty(currentStr)) {
            return defaultStr;
        }
        return currentStr;
    }

    /**
     * The Integer counterpart of validateString: only null counts as missing, so 0 is kept.
     */
    private Integer validateInteger(Integer currentInteger, Integer defaultInteger) {
        if (currentInteger == null) {
            return defaultInteger;
        }
        return currentInteger;
    }

    /**
     * Defaults to enabled.
     */
    public boolean isUpdatePasswordEnabled() {
        return getBooleanValue(updatePasswordEnabled, true);
    }

    // Only a string spelling the opposite of the default flips the result.
    public static boolean getBooleanValue(String booleanValueStr, boolean defaultValue) {
        // String.valueOf(!defaultValue) yields "true" or "false". With default true, only "false"
        // in any case returns false, and null, "", "no" or "0" all return true. With default
        // false, only "true" in any case returns true.
        if (String.valueOf(!defaultValue).equalsIgnoreCase(booleanValueStr)) {
            return !defaultValue;
        }
        return defaultValue;
    }

    /**
     * The caller picks the fallback. For example, a stored "7" returns 7, while "7d" logs the
     * parse failure and returns defaultValue.
     */
    public int getPasswordExpiryWarnBeforeDays(int defaultValue) {
        return parseIntegerValue(passwordExpiryWarnBeforeDays, defaultValue);
    }

    /**
     * The ucaas attribute decides whenever it is non-empty, even when it says false, and is read
     * with Boolean.parseBoolean. Only if it is empty does the bwks attribute apply, with a default
     * of false. For example, ucaas "false" with bwks "true" yields false.
     */
    public boolean isXSIEnabled() {
        if (!TextUtils.isEmpty(ucaasXSIEnabled)) {
            return Boolean.parseBoolean(ucaasXSIEnabled);
        }
        return getBooleanValue(bwksXSIEnabled, false);
    }

    /**
     * The widget flag matters only when XSI is enabled, and follows the same precedence: a
     * non-empty ucaas widget value decides, otherwise the bwks widget value with default false.
     */
    public boolean isXSIWidgetEnabled() {
        if (isXSIEnabled()) {
            if (!TextUtils.isEmpty(ucaasXSIWidgetEnabled)) {
                return Boolean.parseBoolean(ucaasXSIWidgetEnabled);
            }
            return getBooleanValue(bwksXSIWidgetEnabled, false);
        }
        return false;
    }

    /**
     * Returns true only when the visible attribute reads "true" in any case.
     */
    public Boolean getContactSortOrderEnabled() {
        return getBooleanValue(contactSortOrderEnabled, false);
    }

    /**
     * Uses a null check, not an emptiness check, so an empty attribute is returned as "" rather
     * than the fallback "first".
     */
    public String getContactSortOrderDefaultValue() {
        if (contactSortOrderDefaultValue == null) {
            return "first";
        }
        return contactSortOrderDefaultValue;
    }

    public Boolean getContactDisplayNameOrderEnabled() {
        return getBooleanValue(contactDisplayNameOrderEnabled, false);
    }

    public String getContactDisplayNameOrderDefaultValue() {
        if (contactDisplayNameOrderDefaultValue == null) {
            return "first";
        }
        return contactDisplayNameOrderDefaultValue;
    }

    public Boolean getContactShortNamesEnabled() {
        return getBooleanValue(contactShortNamesEnabled, false);
    }

    public String getContactShortNamesDefaultValue() {
        if (contactShortNamesDefaultValue == null) {
            return "fullname";
        }
        return contactShortNamesDefaultValue;
    }

    /**
     * Defaults to true and is read independently of isPersonalAssistantEnabled.
     */
    public Boolean isSilentAlertEnabled() {
        return getBooleanValue(silentAlertEnabled, true);
    }

    public String getSavedContactCachedLimit() {
        return savedContactCachedLimit;
    }

    public String getSavedContactCacheInterval() {
        return savedContactCacheInterval;
    }

    public boolean isOneTimeVoipEnabled() {
        return getBooleanValue(oneTimeVoipEnabled, false);
    }

    public Boolean isAlertMeFirstEnabled() {
        return getBooleanValue(alertMeFirstEnabled, true);
    }

    public boolean isSingleAlertEnabled() {
        return getBooleanValue(singleAlertnabled, true);
    }

    /**
     * As with the contacts defaults, only null falls back to "digits"; an empty attribute comes
     * back as "".
     */
    public String getDialerKeyboardMode() {
        if (dialerKeyboardMode == null) {
            return "digits";
        }
        return dialerKeyboardMode;
    }

    /**
     * Empty or null input returns defaultValue without logging. Text that Integer.parseInt
     * rejects, such as "12a", " 5" or a value beyond the int range, is logged through Logger2 and
     * also returns defaultValue. A leading sign is accepted, so "-3" returns -3.
     */
    public static int parseIntegerValue(String integerStr, int defaultValue) {
        int intValue = defaultValue;
        try {
            if (!TextUtils.isEmpty(integerStr)) {
                intValue = Integer.parseInt(integerStr);
            }
        } catch (NumberFormatException e) {
            Logger2.logException("ConfigDetailsBean", "Not able to parse "+integerStr, e);
        }
        return intValue;
    }

    public boolean isAutomaticUpdateEnabled() {
        return getBooleanValue(automaticUpdateEnabled, true);
    }

    public String getMandatoryAppVersion() {
        return mandatoryAppVersion;
    }

    public String getRecommendedAppVersion() {
        return recommendedAppVersion;
    }

    public boolean isConfirmationDialogEnabled() {
        return getBooleanValue(confirmationDialogEnabled, false);
    }

    public boolean isConfirmationDialogRecurring() {
        return getBooleanValue(confirmationDialogRecurring, false);
    }

    public String getMaximumNumberOfRings() {
        return maximumNumberOfRings;
    }

    public boolean isScfPresenceEnabled() {
        return getBooleanValue(scfPresenceEnabled, false);
    }

    public String getMinimumNumberOfRings() {
        return minimumNumberOfRings;
    }

    /**
     * Defaults to true; the three sibling flags below default to false.
     */
    public boolean hasCallControl() {
        return getBooleanValue(callControl, true);
    }

    public boolean useDiversionInhibitor() {
        return getBooleanValue(useDiversionInhibitor, false);
    }

    public boolean hasAnswerConfirmation() {
        return getBooleanValue(answerConfirmation, false);
    }

    public boolean shouldAlertAllLocations() {
        return getBooleanValue(alertalllocations, false);
    }

    public boolean isbroadWorksAnywhereAdvancedOptionsEnabled() {
        return getBooleanValue(broadWorksAnywhereAdvancedOptions, true);
    }

    /**
     * Defaults to 1 when min-size is missing or not a valid integer.
     */
    public int getMinSize() {
        return parseIntegerValue(minSize, 1);
    }

    /**
     * These four XSI attributes come from two paths, services/calls/extended-call-control and
     * xsi/xsi-call-control. isXSIEnabled and isXSIWidgetEnabled choose between them, and merging
     * does not copy them.
     */
    @Attribute(name = "enabled", required = false)
    @Path("services/calls/extended-call-control")
    private String bwksXSIEnabled;
    @Attribute(name = "enabled", required = false)
    @Path("xsi/xsi-call-control")
    private String ucaasXSIEnabled;

    @Attribute(name = "enable_widget", required = false)
    @Path("xsi/xsi-call-control")
    private String ucaasXSIWidgetEnabled;
    @Attribute(name = "enable_widget", required = false)
    @Path("services/calls/extended-call-control")
    private String bwksXSIWidgetEnabled;

    /**
     * Has no Simple XML annotation, so parsing leaves the initial value in place; only
     * setCompanyName changes it, and mergeConfigDetailBeans does not copy it.
     */
    private String companyName = "ExampleCompany";

    // Static class to hold MessageGatewayDetail
    public static class MessageGatewayDetail {
        /**
         * Gateway flags default to false: this enabled element and the secure element below must
         * read "true" in any case to count.
         */
        @Element(name = "enabled", required = false)
        private String enabled;

        /**
         * Paths inside this class are relative to the message-gateway element, so this reads
         * message-gateway/credentials/username.
         */
        @Element(name = "username", required = false)
        @Path("credentials")
        private String username;

        @Element(name = "password", required = false)
        @Path("credentials")
        private String password;


        @Element(name = "name", required = false)
        @Path("domain")
        private String domainName;

        @Element(name = "dns-method", required = false)
        @Path("domain")
        private String domainDnsMethod;

        /**
         * Kept as text; getDomainPort parses it with a fallback of 0.
         */
        @Element(name = "port", required = false)
        @Path("domain")
        private String domainPort;

        /**
         * Exposed through getServiceType and setServiceType rather than through accessors named
         * after the field.
         */
        @Element(name = "srv-svc-name", required = false)
        @Path("domain")
        private String srvSvcName;

        @Element(name = "secure", required = false)
        private String secure;

        @Element(name = "context", required = false)
        private String context;

        @Element(name = "smsDomain", required = false)
        private String smsDomain;

        public boolean isEnabled() {
            return getBooleanValue(enabled, false);
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getDomainName() {
            return domainName;
        }

        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public String getDomainDnsMethod() {
            return domainDnsMethod;
        }

        public void setDomainDnsMethod(String domainDnsMethod) {
            this.domainDnsMethod = domainDnsMethod;
        }

        /**
         * Missing or non-numeric port text yields 0, after any parse failure is logged.
         */
        public int getDomainPort() {
            return parseIntegerValue(domainPort, 0);
        }

        public void setDomainPort(String domainPort) {
            this.domainPort = domainPort;
        }

        public boolean isSecure() {
            return getBooleanValue(secure, false);
        }

        public void setSecure(String secure) {
            this.secure = secure;
        }

        public String getContext() {
            return context;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public String getSmsDomain() {
            return smsDomain;
        }

        public void setSmsDomain(String smsDomain) {
            this.smsDomain = smsDomain;
        }

        public String getServiceType() {
            return srvSvcName;
        }

        public void setServiceType(String srvSvcName) {
            this.srvSvcName = srvSvcName;
        }
    }

    // Static class to hold Hub Config.
    public static class HubConfigDetail {
        /**
         * Hub enabled defaults to false, but metricsEnabled defaults to true, so metrics count as
         * on whenever the metrics element is missing.
         */
        @Element(name = "enabled", required = false)
        private String enabled;

        /**
         * Four url elements share one name and are told apart by their parent path: login,
         * settings, contextual-gadget and heartbeat.
         */
        @Element(name = "url", required = false)
        @Path("login")
        private String loginUrl;

        @Element(name = "url", required = false)
        @Path("settings")
        private String settingsUrl;

        @Element(name = "url", required = false)
        @Path("contextual-gadget")
        private String contextualGadgetUrl;

        @Element(name = "url", required = false)
        @Path("heartbeat")
        private String heartbeatUrl;

        @Element(name = "enabled", required = false)
        @Path("metrics")
        private String metricsEnabled;

        @Element(name = "serviceProviderId", required = false)
        @Path("metrics")
        private String serviceProviderId;

        @Element(name = "resellerId", required = false)
        @Path("metrics")
        private String resellerId;

        @Element(name = "companyId", required = false)
        @Path("metrics")
        private String companyId;

        public boolean isEnabled() {
            return getBooleanValue(enabled, false);
        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public String getLoginUrl() {
            return loginUrl;
        }

        public void setLoginUrl(String loginUrl) {
            this.loginUrl = loginUrl;
        }

        public String getSettingsUrl() {
            return settingsUrl;
        }

        public void setSettingsUrl(String settingsUrl) {
            this.settingsUrl = settingsUrl;
        }

        public String getContextualGadgetUrl() {
            return contextualGadgetUrl;
        }

        public void setContextualGadgetUrl(String contextualGadgetUrl) {
            this.contextualGadgetUrl = contextualGadgetUrl;
        }

        public String getHeartbeatUrl() {
            return heartbeatUrl;
        }

        public void setHeartbeatUrl(String heartbeatUrl) {
            this.heartbeatUrl = heartbeatUrl;
        }

        public boolean isMetricsEnabled() {
            return getBooleanValue(metricsEnabled, true);
        }

        public void setMetricsEnabled(String metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
        }

        public String getServiceProviderId() {
            return serviceProviderId;
        }

        public void setServiceProviderId(String serviceProviderId) {
            this.serviceProviderId = serviceProviderId;
        }

        public String getResellerId() {
            return resellerId;
        }

        public void setResellerId(String resellerId) {
            this.resellerId = resellerId;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }
    }

    // static class to hold Voice Mail Config.
    public static class VoicemailConfigDetail {
        /**
         * enabled is an attribute of the voice-mail element; when absent, voicemail counts as on.
         */
        @Attribute(name = "enabled", required = false)
        private String vmEnabled;

        @Element(name = "center-number", required = false)
        private String vmCenterNumber;

        /**
         * visual-voicemail may appear as an attribute or as a child element, and each form fills
         * its own field.
         */
        @Attribute(name = "visual-voicemail", required = false)
        private String visualVMEnabled;
        @Element(name = "visual-voicemail", required = false)
        private String attrVisualVMEnabled;

        public VoicemailConfigDetail() {
        }

        public boolean isVmEnabled() {
            return getBooleanValue(vmEnabled, true);
        }

        public void setVmEnabled(String vmEnabled) {
            this.vmEnabled = vmEnabled;
        }

        public String getVmCenterNumber() {
            return vmCenterNumber;
        }

        public void setVmCenterNumber(String vmCenterNumber) {
            this.vmCenterNumber = vmCenterNumber;
        }

        public boolean isVisualVMEnabled() {
            // Either form reading "true" turns visual voicemail on. For example, with the
            // attribute absent and the element "TRUE", the result is true.
            return getBooleanValue(visualVMEnabled, false) || getBooleanValue(attrVisualVMEnabled, false);
        }

        /**
         * Sets only the attribute-backed field; the element-backed value still counts in
         * isVisualVMEnabled.
         */
        public void setVisualVMEnabled(String visualVMEnabled) {
            this.visualVMEnabled = visualVMEnabled;
        }
    }

    public static class AttachmentConfigDetail {
        /**
         * Attachment fields have setters only; Simple XML fills them directly, and the JSON parser
         * fills them through these setters.
         */
        @Element(name = "enabled", required = false)
        private String enabled;

        @Element(name = "name", required = false)
        @Path("domain")
        private String name;

        @Element(name = "dns-method", required = false)
        @Path("domain")
        private String dnsMethod;

        @Element(name = "port", required = false)
        @Path("domain")
        private String port;
        @Element(name = "secure", required = false)
        private String secure;

        @Element(name = "context", required = false)
        private String context;

        public AttachmentConfigDetail(){

        }

        public void setEnabled(String enabled) {
            this.enabled = enabled;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDnsMethod(String dnsMethod) {
            this.dnsMethod = dnsMethod;
        }

        public void setPort(String port) {
            this.port = port;
        }

        public void setSecure(String secure) {
            this.secure = secure;
        }

        public void setContext(String context) {
            this.context = context;
        }
    }






    /**
     * Implements the raw JsonDeserializer type; deserialize forwards to parseConfig, which can
     * also be called directly with the same arguments.
     */
    public static class ConfigDetailsDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            return parseConfig(json, typeOfT, context);
        }

        /**
         * Builds a bean from a JSON object whose config member holds the data, setting values
         * through the bean's setters and its lazily created details. Any absent section leaves its
         * fields null, so their getters fall back to defaults. Values outside version, name,
         * message-gateway, the dialing entries, uchub and attachments-server are never set here.
         */
        public ConfigDetailsBean parseConfig(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
                throws JsonParseException {
            // A null element yields null rather than an empty bean.
            if (json == null) {
                return null;
            }
            ConfigDetailsBean configDetails = new ConfigDetailsBean();
            // Everything is read from the config member of the top-level object, matching the XML
            // root element name.
            JsonObject configDetailsJson = json.getAsJsonObject().getAsJsonObject("config");
            JsonElement versionJson = configDetailsJson.get("version");
            // Set only when present, so a JSON document without version leaves the field null, and
            // getVersion reports 0.
            if (versionJson != null) {
                configDetails.setVersion(versionJson.getAsInt());
            }

            JsonElement nameJson = configDetailsJson.get("name");
            if (nameJson != null) {
                configDetails.setName(nameJson.getAsString());
            }

            JsonObject messageGatewayJson = configDetailsJson.getAsJsonObject("message-gateway");
            if (messageGatewayJson != null) {
                // A gateway object is attached whenever the message-gateway member exists, even if
                // none of its children do. isMessageGatewayEnabled then reads false, and
                // validateMessageGatewayParam fails.
                MessageGatewayDetail messageGatewayDetail = new MessageGatewayDetail();
                JsonElement enabledJson = messageGatewayJson.get("enabled");
                if (enabledJson != null) {
                    messageGatewayDetail.setEnabled(enabledJson.getAsString());
                }
                JsonObject crendentialsJson = messageGatewayJson.getAsJsonObject("credentials");
                if (crendentialsJson != null) {
                    JsonElement usernameJson = crendentialsJson.get("username");
                    if (usernameJson != null) {
                        messageGatewayDetail.setUsername(usernameJson.getAsString());
                    }

                    JsonElement passwordJson = crendentialsJson.get("password");
                    if (passwordJson != null) {
                        messageGatewayDetail.setPassword(passwordJson.getAsString());
                    }
                }
                // The domain object holds name, dns-method, port and srv-svc-name; the last is
                // stored through setServiceType.
                JsonObject domainJson = messageGatewayJson.getAsJsonObject("domain");
                if (domainJson != null) {
                    JsonElement domainNameJson = domainJson.get("name");
                    if (domainNameJson != null) {
                        messageGatewayDetail.setDomainName(domainNameJson.getAsString());
                    }
                    JsonElement dnsMethodJson = domainJson.get("dns-method");
                    if (dnsMethodJson != null) {
                        messageGatewayDetail.setDomainDnsMethod(dnsMethodJson.getAsString());
                    }
                    JsonElement portJson = domainJson.get("port");
                    if (portJson != null) {
                        // The port is stored as text, matching the XML mapping, and parsed later
                        // by getDomainPort.
                        messageGatewayDetail.setDomainPort(portJson.getAsString());
                    }
                    JsonElement serviceTypeJson = domainJson.get("srv-svc-name");
                    if (serviceTypeJson != null) {
                        messageGatewayDetail.setServiceType(serviceTypeJson.getAsString());
                    }
                }
                JsonElement secureJson = messageGatewayJson.get("secure");
                if (secureJson != null) {
                    messageGatewayDetail.setSecure(secureJson.getAsString());
                }
                JsonElement contextJson = messageGatewayJson.get("context");
                if (contextJson != null) {
                    messageGatewayDetail.setContext(contextJson.getAsString());
                }
                JsonElement smsDomainJson = messageGatewayJson.get("smsDomain");
                if (smsDomainJson != null) {
                    messageGatewayDetail.setSmsDomain(smsDomainJson.getAsString());
                }
                configDetails.setMessageGateway(messageGatewayDetail);
            }

            // Only the dialing entry of services is read, so other service settings, such as rooms
            // or contacts, keep their getter defaults when the bean comes from JSON.
            JsonObject serviceJson = configDetailsJson.getAsJsonObject("services");
            if (serviceJson != null) {
                // In JSON, each dialing option is a direct member of dialing, whereas the XML
                // mapping reads persona-management through its enabled attribute.
                JsonObject chatJson = serviceJson.getAsJsonObject("dialing");
                if (chatJson != null) {

                    JsonElement nativeEnabledJson = chatJson.get("native");
                    if (nativeEnabledJson != null) {
                        configDetails.setNativeCallingEnabled(nativeEnabledJson.getAsString());
                    }

                    JsonElement callThroughEnabledJson = chatJson.get("callthrough");
                    if (callThroughEnabledJson != null) {
                        configDetails.setCallThroughEnabled(callThroughEnabledJson.getAsString());
                    }

                    JsonElement callBackEnabledJson = chatJson.get("callback");
                    if (callBackEnabledJson != null) {
                        configDetails.setCallBackEnabled(callBackEnabledJson.getAsString());
                    }

                    JsonElement defaultCallingServiceJson = chatJson.get("default");

                    if (defaultCallingServiceJson != null) {
                        configDetails.setDefaultCallingService(defaultCallingServiceJson.getAsString());
                    }

                    JsonElement defaultUseVoipJson = chatJson.get("defaultUseVoip");
                    if (defaultUseVoipJson != null) {
                        configDetails.setDefaultUseVoip(defaultUseVoipJson.getAsString());
                    }

                    JsonElement broadWorksAnywherePortalPhoneNumberJson = chatJson.get("broadWorksAnywherePortalPhoneNumber");
                    if (broadWorksAnywherePortalPhoneNumberJson != null) {
                        configDetails.setBroadWorksAnywherePortalPhoneNumber(broadWorksAnywherePortalPhoneNumberJson.getAsString());
                    }

                    JsonElement dualPersonaEnabledJson = chatJson.get("persona-management");
                    if (dualPersonaEnabledJson != null) {
                        configDetails.setDualPersonaEnabled(dualPersonaEnabledJson.getAsString());
                    }
                }
            }

            // Every hub value goes through getHubConfigDetail, which creates the detail on the
            // first call and returns the same instance afterwards, so all setters fill one object.
            // When uchub is missing, the detail stays null until some getter creates an empty one.
            JsonObject hubConfig = configDetailsJson.getAsJsonObject("uchub");
            if (hubConfig != null) {
                Logger2.logDebug("ConfigDetailsBean", "Parsing Config. Hub config found : " + hubConfig.toString());
                JsonElement enabled = hubConfig.get("enabled");
                if (enabled != null) {
                    configDetails.getHubConfigDetail().setEnabled(enabled.getAsString());
                }

                JsonObject loginUrl = hubConfig.getAsJsonObject("login");
                if (loginUrl != null) {
                    JsonElement url = loginUrl.get("url");
                    if (url != null) {
                        configDetails.getHubConfigDetail().setLoginUrl(url.getAsString());
                    }
                }

                JsonObject settingsUrl = hubConfig.getAsJsonObject("settings");
                if (settingsUrl != null) {
                    JsonElement url = settingsUrl.get("url");
                    if (url != null) {
                        configDetails.getHubConfigDetail().setSettingsUrl(url.getAsString());
                    }
                }

                JsonObject contextualGadgetUrl = hubConfig.getAsJsonObject("contextual-gadget");
                if (contextualGadgetUrl != null) {
                    JsonElement url = contextualGadgetUrl.get("url");
                    if (url != null) {
                        configDetails.getHubConfigDetail().setContextualGadgetUrl(url.getAsString());
                    }
                }

                JsonObject heartbeatUrl = hubConfig.getAsJsonObject("heartbeat");
                if (heartbeatUrl != null) {
                    JsonElement url = heartbeatUrl.get("url");
                    if (url != null) {
                        configDetails.getHubConfigDetail().setHeartbeatUrl(url.getAsString());
                    }
                }

                // metrics carries an enabled flag and three id strings; a missing enabled leaves
                // metrics counted as on by HubConfigDetail's default.
                JsonObject metrics = hubConfig.getAsJsonObject("metrics");
                if (metrics != null) {
                    JsonElement eneabled = metrics.get("enabled");
                    if (eneabled != null) {
                        configDetails.getHubConfigDetail().setMetricsEnabled(eneabled.getAsString());
                    }

                    JsonElement serviceProviderId = metrics.get("serviceProviderId");
                    if (serviceProviderId != null) {
                        configDetails.getHubConfigDetail().setServiceProviderId(serviceProviderId.getAsString());
                    }

                    JsonElement resellerId = metrics.get("resellerId");
                    if (resellerId != null) {
                        configDetails.getHubConfigDetail().setResellerId(resellerId.getAsString());
                    }

                    JsonElement companyId = metrics.get("companyId");
                    if (companyId != null) {
                        configDetails.getHubConfigDetail().setCompanyId(companyId.getAsString());
                    }
                }
            } else {
                Logger2.logDebug("ConfigDetailsBean", "Parsing Config. Hub config not found");
            }

            // Handled like the hub block: getAttachmentDetail creates the detail on first use, so
            // each setter writes to the same instance.
            JsonObject attachmentServerJsonObject = configDetailsJson.getAsJsonObject("attachments-server");
            if (attachmentServerJsonObject != null) {
                JsonElement enabled = attachmentServerJsonObject.get("enabled");
                if (enabled != null) {
                    configDetails.getAttachmentDetail().setEnabled(enabled.getAsString());
                }
                JsonObject domain = attachmentServerJsonObject.getAsJsonObject("domain");
                if (domain != null) {
                    JsonElement name = domain.get("name");
                    if (name != null) {
                        configDetails.getAttachmentDetail().setName(name.getAsString());
                    }
                    JsonElement dsnMethod = domain.get("dns-method");
                    if (dsnMethod != null) {
                        configDetails.getAttachmentDetail().setDnsMethod(dsnMethod.getAsString());
                    }
                    JsonElement port = domain.get("port");
                    if (port != null) {
                        configDetails.getAttachmentDetail().setPort(port.getAsString());
                    }
                }
                JsonElement secure = attachmentServerJsonObject.get("secure");
                if (secure != null) {
                    configDetails.getAttachmentDetail().setSecure(secure.getAsString());
                }
                JsonElement contextJson = attachmentServerJsonObject.get("context");
                if (contextJson != null) {
                    configDetails.getAttachmentDetail().setContext(contextJson.getAsString());
                }
            }
            // No merge happens here; missing values are resolved later by getter defaults or by
            // mergeConfigDetailBeans.
            return configDetails;
        }
    }
}
