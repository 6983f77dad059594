/*
 * Turns an XML account configuration string into an AccountSettings object. parseConfig parses the
 * text into a DOM and checks for config and name elements. It builds the settings from the
 * protocols element (SIP, XMPP, XSI, voice mail, UMS), then layers the services and settings
 * elements onto the same object. Every lookup uses getElementsByTagName, which searches all
 * descendants in document order, so the first matching element anywhere below the given node wins,
 * not just a direct child. CallSettings receives the outgoing call type, and the CallController
 * singleton supplies the context used for the client and instance ids.
 */
package com.belrito.android.common.config;

import android.text.TextUtils;

import com.belrito.android.log.Logger2;
import com.belrito.android.util.PhoneInfo;
import com.belrito.android.util.XmlUtils;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All methods are static and the only field is the log tag, so no parse state is kept between
 * calls.
 */
public class ConfigParser {
	/**
	 * Tag for the verbose lines logged while reading proxy discovery in parseSip.
	 */
	private static final String logTag = Logger2.buildCcTag(ConfigParser.class);
	
	/**
	 * Returns null when the XML has no config element or no name element, or when no protocols
	 * element exists. The settings object is only created from protocols, so services and settings
	 * are never read without it. IOException from XmlUtils.parseXml is passed on, and a
	 * non-numeric value in several numeric fields throws NumberFormatException out of this method.
	 */
	public static AccountSettings parseConfig(String xmlConfig) throws IOException {
		AccountSettings accountSettings = null;
		Document document = XmlUtils.parseXml(xmlConfig, false);
		// The lookup runs over the whole document, so config only has to exist somewhere; it does
		// not have to be the root element.
		NodeList netConfigList = document.getElementsByTagName("config");
		//validation for having configuration node inside config
		if (netConfigList == null || netConfigList.getLength() == 0) {
			return null;
		}
		NodeList nameList = document.getElementsByTagName("name");
		//validation for having configuration name 
		if (nameList == null || nameList.getLength() == 0) {
			return null;
		}
		// Takes the text of the first name element in document order, wherever it is nested; for
		// example, <config><name>Main</name>...</config> gives Main.
		String name = nameList.item(0).getTextContent();
		NodeList protocolList = document.getElementsByTagName("protocols");
		if (protocolList != null && protocolList.getLength() > 0) {
			Node protocolNode = protocolList.item(0);
			if (protocolNode instanceof Element) {
				// createConfig always returns a new object, so from here on accountSettings is
				// non-null exactly when a protocols element was found.
				accountSettings = createConfig((Element) protocolNode);
				if (accountSettings != null) {
					accountSettings.setConfigName(name);
				}
			}
		}
		//services
		if (accountSettings != null) {
			NodeList servicesNodeList = document.getElementsByTagName("services");
			if (servicesNodeList != null && servicesNodeList.getLength() > 0) {
				Node servicesNode = servicesNodeList.item(0);
				if (servicesNode instanceof Element) {
					parseServices((Element) servicesNode, accountSettings);
				}
			}
		}
		
		if (accountSettings != null) {
			NodeList settingsNodeList = document.getElementsByTagName("settings");
			if (settingsNodeList != null && settingsNodeList.getLength() > 0) {
				Node settingsNode = settingsNodeList.item(0);
				if (settingsNode instanceof Element) {
					parseSettings((Element) settingsNode, accountSettings);
				}
			}
		}
		
		
		return accountSettings;
	}

	/**
	 * Reads the UI-level options: welcome dialog, external link, login informational dialog,
	 * selected tab and, when reordering is on, the tab order.
	 */
	private static void parseSettings(Element settingsNode, AccountSettings accountSettings) {
		accountSettings.setShowWelcomeDialog(
				getBooleanChildAttribute(settingsNode, "show-welcome-dialog", "enabled", false));
		// An empty string, not null, is stored when there is no external-link url.
		accountSettings.setExternalLinkUrl(getStringChildAttribute(settingsNode, "external-link", "url", ""));
		
		NodeList dialogNodeList = settingsNode.getElementsByTagName("login-informational-dialog");
		if (dialogNodeList != null && dialogNodeList.getLength() != 0) {
			Node dialogNode = dialogNodeList.item(0);
			// The dialog flags are only touched when the element carries at least one attribute; a
			// bare <login-informational-dialog/> keeps whatever the object held before.
			if (dialogNode != null && dialogNode.getAttributes() != null && dialogNode.getAttributes().getLength() > 0) {
				accountSettings.setLoginInfoDialogEnabled(getBooleanAttribute(dialogNode, "enabled", false));
				accountSettings.setLoginInfoDialogRecurring(getBooleanAttribute(dialogNode, "recurring", false));
			}
		}
		
		NodeList tabsList = settingsNode.getElementsByTagName("tabs");
		// Without a tabs element the method stops here, so nothing about tabs is changed.
		if (tabsList == null || tabsList.getLength() == 0) {
			return;
		}
		
		Node tabsNode = tabsList.item(0);
		if (tabsNode != null) {
			String selectedTab =  getStringAttribute(tabsNode, "selected-tab", null);
			// An empty or missing selected-tab leaves the current selection as it is.
			if (!TextUtils.isEmpty(selectedTab)) {
				accountSettings.setSelectedTab(selectedTab);
			}
			
			boolean reorderingEnabled = 
					getBooleanAttribute(tabsNode, "reordering-enabled", false);
			// Each of the five known tab elements becomes a TabConfig named contacts, call, im,
			// history or rooms, whose position comes from its position attribute.
			if (reorderingEnabled) {
				ArrayList<TabConfig> arrayList = new ArrayList<TabConfig>();
				Element tabs = (Element) tabsNode;
				NodeList contactsNodeList = tabs.getElementsByTagName("contacts-tab");
				if (contactsNodeList != null && contactsNodeList.getLength() != 0) {
					TabConfig tabConfig = new TabConfig("contacts");
					Node contactsNode = contactsNodeList.item(0);
					parseTabPosition(tabConfig, contactsNode);
					// The contacts tab also carries the default subtab, which is stored only when
					// non-empty.
					String defaultSubtab = getStringAttribute(contactsNode, "default-subtab", null);
					if(!TextUtils.isEmpty(defaultSubtab)){
						accountSettings.setContactsDefaultSubtab(defaultSubtab);
					}
					arrayList.add(tabConfig);
				}
				NodeList callsNodeList = tabs.getElementsByTagName("call-tab");
				if (callsNodeList != null && callsNodeList.getLength() != 0) {
					TabConfig tabConfig = new TabConfig("call");
					Node callsNode = callsNodeList.item(0);
					parseTabPosition(tabConfig, callsNode);
					arrayList.add(tabConfig);
				}	
				NodeList chatNodeList = tabs.getElementsByTagName("im-tab");
				if (chatNodeList != null && chatNodeList.getLength() != 0) {
					TabConfig tabConfig = new TabConfig("im");
					Node chatNode = chatNodeList.item(0);
					parseTabPosition(tabConfig, chatNode);
					arrayList.add(tabConfig);
				}
				NodeList historyNodeList = tabs.getElementsByTagName("history-tab");
				if (historyNodeList != null && historyNodeList.getLength() != 0) {
					TabConfig tabConfig = new TabConfig("history");
					Node historyNode = historyNodeList.item(0);
					parseTabPosition(tabConfig, historyNode);
					arrayList.add(tabConfig);
				}
				NodeList rooms = tabs.getElementsByTagName("myroom-tab");
				if (rooms != null && rooms.getLength() != 0) {
					TabConfig tabConfig = new TabConfig("rooms");
					Node roomsNode = rooms.item(0);
					parseTabPosition(tabConfig, roomsNode);
					arrayList.add(tabConfig);
				}
				// The order is applied only when all five tabs were present; with any tab missing,
				// for example four of five, the collected list is dropped and the contact filters
				// stay unchanged. Sorting uses TabConfig's natural ordering.
				if (arrayList.size() == 5) {
					Collections.sort(arrayList);
					accountSettings.setContactFilters(arrayList);
				}
			}
		}
	}

	/**
	 * A non-numeric position such as "x" is swallowed, leaving the TabConfig with the position it
	 * was constructed with; an absent or empty attribute is skipped the same way.
	 */
	private static void parseTabPosition(TabConfig tabConfig, Node tabNode) {
		String posStr = getStringAttribute(tabNode, "position", null);
		if (!TextUtils.isEmpty(posStr)) {
			try {
				tabConfig.setPosition(Integer.parseInt(posStr));
			} catch (Exception e) {
				
			}
		}
			
	}

	/**
	 * Always returns a fresh object filled from the protocols element; never null.
	 */
	private static AccountSettings createConfig(Element parent) {
		AccountSettings accountSettings  = new AccountSettings();
		parseProtocols(parent, accountSettings);
		return accountSettings;
	}

	/**
	 * Each block below looks up its element among all descendants of services and reads only the
	 * first match. The guest client URL block reads isCallerNameShown from the object, so its
	 * outcome depends on the state the object is in at that point.
	 */
	private static void parseServices(Element parentServices,
			AccountSettings accountSettings) {
		//history
		NodeList callHistoryNodeList = parentServices.getElementsByTagName("call-history");
		if (callHistoryNodeList != null && callHistoryNodeList.getLength() != 0) {
			Node callHistoryService = callHistoryNodeList.item(0);
			// History flags are only written when call-history has attributes; enabled defaults to
			// true and enhanced to false.
			if (callHistoryService != null && callHistoryService.getAttributes() != null &&
					callHistoryService.getAttributes().getLength() > 0) {
				accountSettings.setCallHistoryEnabled(getBooleanAttribute(
						callHistoryService, "enabled", true));
				accountSettings.setEnhancedCallHistoryEnabled(getBooleanAttribute(
						callHistoryService, "enhanced", false));
				
				// add-to-buddies is searched below call-history and defaults to false.
				accountSettings.setAddToBuddiesEnabled(
						getBooleanChildAttribute(callHistoryService, "add-to-buddies", "enabled", false));
			}
		}

		//call center agent
		NodeList callCenterNodeList = parentServices.getElementsByTagName("call-center-agent");
		if(callCenterNodeList != null && callCenterNodeList.getLength() > 0){
			Node brNode = callCenterNodeList.item(0);
			// Only the enabled attribute is read; it defaults to false.
			accountSettings.setCallCenterAgentEnabled(getBooleanAttribute(brNode, "enabled", false));
		}
		
		//chat
		NodeList chatNodeList = parentServices.getElementsByTagName("chat");
		if (chatNodeList != null && chatNodeList.getLength() != 0) {
			Node chatNode = chatNodeList.item(0);
			
			// When the element has attributes but no enabled, chat is set enabled; the type string
			// is stored only when non-empty.
			if (chatNode.getAttributes() != null && chatNode.getAttributes().getLength() > 0) {
				accountSettings.setChatEnabled(getBooleanAttribute(
						chatNode, "enabled", true));
				String mode = getStringAttribute(chatNode, "type", null);
				if (!TextUtils.isEmpty(mode)) {
					accountSettings.setChatType(mode);
				}
			}
			
			// is-composing is looked up under the whole services element, not under chat, but only
			// when a chat element exists.
			NodeList isComposingList = parentServices.getElementsByTagName("is-composing");
			if (isComposingList != null && isComposingList.getLength() != 0) {
				Node isComposing = isComposingList.item(0);
				accountSettings.setIsComposingEnabled(getBooleanChildAttribute(isComposing, "chat",
						"enabled", false));
			}
			
			// Message retention in days: missing text gives 7, and values are clamped to 1..4000,
			// so 0 becomes 1 and 9000 becomes 4000. Text such as "abc" lands in the catch and also
			// gives 7. The resulting count is stored through setDefaultCodec.
			try {
				String messageRetentionTimeDays = getChildText(chatNode, "message-retention-time-days");
				int days = 7;
				if (!TextUtils.isEmpty(messageRetentionTimeDays)) {
					days = Integer.parseInt(messageRetentionTimeDays);
				} 
				if (days < 1) {
					days = 1;
				} else if(days > 4000) {
					days = 4000;
				}
				accountSettings.setDefaultCodec(days);
			} catch (Exception e) {
				accountSettings.setDefaultCodec(7);
			}
		}
		
		//presence
		NodeList presenceNodeList = parentServices.getElementsByTagName("presence");
		if (presenceNodeList != null && presenceNodeList.getLength() != 0) {
			Node presenceNode = presenceNodeList.item(0);
			// Both presence flags come from descendants of presence and default to false.
			accountSettings.setPresenceRulesEnabled(
					getBooleanChildAttribute(presenceNode, "presence-rules", "enabled", false));
			accountSettings.setServerPresenceAggregationEnabled(
					getBooleanChildAttribute(presenceNode, "server-presence-aggregation", "enabled", false));
		}
		//project rooms
		NodeList nodeList = parentServices.getElementsByTagName("rooms");
		if (nodeList != null && nodeList.getLength() != 0) {
			Node roomsNode = nodeList.item(0);
			// Rooms enabled defaults to true. The casts to Element here and below hold because
			// getElementsByTagName only returns elements.
			accountSettings.setRoomsEnabled(getBooleanAttribute(roomsNode, "enabled", true));
			Element rooms = (Element) roomsNode;
			NodeList elementsByTagName2 = rooms.getElementsByTagName("default-room-history-size");
			if(elementsByTagName2 !=null && elementsByTagName2.getLength() > 0){
				Node projectNod = elementsByTagName2.item(0);
				if(projectNod != null) {
					String mCount = projectNod.getTextContent();
					if (!TextUtils.isEmpty(mCount)) {
						// A non-numeric history size throws NumberFormatException out of
						// parseConfig.
						accountSettings.setDefaultRoomHistorySize(Integer.parseInt(mCount));
					}
				}
			}
			NodeList elementsByTagName3 = rooms.getElementsByTagName("myroom");
			if(elementsByTagName3 !=null && elementsByTagName3.getLength() >0){
				Node myRoomTagNode = elementsByTagName3.item(0);
				// My room defaults to enabled; guest client support, its domain and its URL are
				// read from below guest-client-support.
				accountSettings.setMyRoomEnabled(getBooleanAttribute(myRoomTagNode, "enabled", true));
				Element myRoom = (Element) myRoomTagNode;
				NodeList elementsByTagName4 = myRoom.getElementsByTagName("guest-client-support");
				if(elementsByTagName4 !=null && elementsByTagName4.getLength() >0) {
					Node gcNode = elementsByTagName4.item(0);
					accountSettings.setGuestClientSupportEnabled(getBooleanAttribute(gcNode, "enabled", false));
					Element sub = (Element) gcNode;
					NodeList elementsByTagName5 = sub.getElementsByTagName("guest-client-domain");
					if(elementsByTagName5 !=null && elementsByTagName5.getLength() >0){
						String gcDomain =  elementsByTagName5.item(0).getTextContent();
						if(!TextUtils.isEmpty(gcDomain)){
							accountSettings.setGuestClientDomain(gcDomain);
						}
					}
					// The guest client URL is read only when isCallerNameShown is already true on
					// the object at this point.
					if(accountSettings.isCallerNameShown()){
						NodeList elementsByTagName6 = sub.getElementsByTagName("guest-client-url");
						if(elementsByTagName6 !=null && elementsByTagName6.getLength() >0) {
							String gcurl = elementsByTagName6.item(0).getTextContent();
							if(!TextUtils.isEmpty(gcurl)){
								accountSettings.setGuestClientUrl(gcurl);
							}
						}
					}
						
				}
			}
			NodeList elementsByTagName7 = rooms.getElementsByTagName("projectrooms");
			if(elementsByTagName7 !=null && elementsByTagName7.getLength() >0) {
				Node projectRooms = elementsByTagName7.item(0);
				accountSettings.setProjectRoomsEnabled(getBooleanAttribute(projectRooms, "enabled", false));
				// Project room creation defaults to true, while the project rooms enabled flag
				// defaults to false.
				accountSettings.setProjectRoomCreationEnabled(getBooleanAttribute(projectRooms, "create",true));
			}
			NodeList elementsByTagName6 = rooms.getElementsByTagName("conference-bridge");
			if(elementsByTagName6 !=null && elementsByTagName6.getLength() >0) {
				Node conferenceBridge = elementsByTagName6.item(0);
				// Conference bridge values are only read when the element has attributes. Each
				// string is stored only when non-empty, and default-bridge goes to
				// setConferenceCode.
				if (conferenceBridge != null && conferenceBridge.getAttributes() != null &&
						conferenceBridge.getAttributes().getLength() > 0) {
					accountSettings.setConferenceBridgeAutodetect(getBooleanAttribute(conferenceBridge, "autodetect", false));
					String media = getStringAttribute(conferenceBridge, "media", null);
					if (!TextUtils.isEmpty(media)) {
						accountSettings.setConferenceBridgeMedia(media);
					}
					String type = getStringAttribute(conferenceBridge, "type", null);
					if (!TextUtils.isEmpty(type)) {
						accountSettings.setConferenceType(type);
					}
					String title = getStringAttribute(conferenceBridge, "title", null);
					if (!TextUtils.isEmpty(title)) {
						accountSettings.setConferenceBridgeTitle(title);
					}
					String defaultBridge = getStringAttribute(conferenceBridge, "default-bridge", null);
					if (!TextUtils.isEmpty(defaultBridge)) {
						accountSettings.setConferenceCode(defaultBridge);
					}
				}
			}
			
		}
		
		// the remaining services are only read when a calls node is present
		NodeList callsNodeList = parentServices.getElementsByTagName("calls");
		if (callsNodeList != null && callsNodeList.getLength() != 0) {
			Node callsNode = callsNodeList.item(0);
			// voip-mode and one-time-voip come from the first matching descendants of calls; the
			// one-time-voip enabled flag goes to setOnHold and its register flag to
			// setDoNotDisturb.
			accountSettings.setVoipModeEnabled(
					getBooleanChildAttribute(callsNode, "voip-mode", "enabled", false));
			accountSettings.setOnHold(
					getBooleanChildAttribute(callsNode, "one-time-voip", "enabled", false));
			accountSettings.setDoNotDisturb(
					getBooleanChildAttribute(callsNode, "one-time-voip", "register", false));
			accountSettings.setSingleAlertingEnabled(
					getBooleanChildAttribute(callsNode, "single-alerting", "enabled", true));
			// These defaults are strings: always-on for the cellular data policy and decline_false
			// for the reject mode.
			accountSettings.setCallPolicy(
					getStringChildAttribute(callsNode, "cellular-data-voip-calls", "state", "always-on"));
			accountSettings.setDeclineReason(
					getStringChildAttribute(callsNode, "reject-with-xsi", "mode", "decline_false"));
			
			// The comparison is case-sensitive. A declineReason of "busy", or none at all, changes
			// nothing, while any other value such as "decline" or "BUSY" sets the reject decline
			// reason to 2.
			if (!"busy".equals(
					getStringChildAttribute(callsNode, "reject-with-xsi", "declineReason", "busy"))) {
				accountSettings.setRejectDeclineReason(2);
			}

			Element callsElement = (Element) callsNode;
			
			NodeList extendedCallList = callsElement.getElementsByTagName("extended-call-control");
			if (extendedCallList != null && extendedCallList.getLength() > 0) {
				Node extendedCall = extendedCallList.item(0);
				if (extendedCall != null && extendedCall.getAttributes() != null &&
						extendedCall.getAttributes().getLength() > 0) {
					// The enabled flag of extended-call-control, default true, goes to
					// setOttRegistered; call-control-window defaults to false.
					accountSettings.setOttRegistered(getBooleanAttribute(
							extendedCall, "enabled", true));

					accountSettings.setCallControlWindowEnabled(getBooleanAttribute(
							extendedCall, "call-control-window", false));
				}
			}

			NodeList videoNodeList = callsElement.getElementsByTagName("video");
			if (videoNodeList != null && videoNodeList.getLength() > 0) {
				Node videoNode = videoNodeList.item(0);
				if (videoNode != null) {
					// The video and audio enabled flags default to true and are only written when
					// the element has attributes, but codecs are read either way.
					if (videoNode.getAttributes() != null &&
							videoNode.getAttributes().getLength() > 0) {
						accountSettings.setVideoEnabled(getBooleanAttribute(
								videoNode, "enabled", true));
					}
					ArrayList<String> codecs = parseCodecs(accountSettings, videoNode);
					// A null result means no codec elements were found, and any list already on
					// the object is kept; an empty list, produced when every codec was filtered
					// out, is still stored.
					if (codecs != null) {
						accountSettings.setVideoCodecs(codecs);
					}
				}
			}

			NodeList audioNodeList = callsElement.getElementsByTagName("audio");
			if (audioNodeList != null && audioNodeList.getLength() > 0) {
				Node audioNode = audioNodeList.item(0);
				if (audioNode != null) {
					if (audioNode.getAttributes() != null &&
							audioNode.getAttributes().getLength() > 0) {
						accountSettings.setAudioEnabled(getBooleanAttribute(
								audioNode, "enabled", true));
					}
					ArrayList<String> codecs = parseCodecs(accountSettings, audioNode);
					if (codecs != null) {
						accountSettings.setAudioCodecs(codecs);
					}
				}
			}
			accountSettings.setCallPullEnabled(getBooleanChildAttribute(callsNode, "call-pull", "enabled", true));
			// calls-circuit-switched is searched under the whole services element, not under
			// calls.
			accountSettings.setCircuitSwitchedCallsEnabled(getBooleanChildAttribute(parentServices, "calls-circuit-switched", "enabled", true));
			
			NodeList deployment = parentServices.getElementsByTagName("deployment");
			if (deployment != null && deployment.getLength() > 0) {
				Node deploymentNode = deployment.item(0);
				if (deploymentNode != null) {
					// Deployment type defaults to ott. The device type texts are read only when
					// isMnoScaAccount reports true after this type is set, and they are null when
					// their elements are absent.
					accountSettings.setAccountType(getStringAttribute(deploymentNode, "type", "ott"));
					if (accountSettings.isMnoScaAccount()) {
						accountSettings.setDeviceTypeIncomingCalls(getChildText(deploymentNode, "deviceTypeIncomingCalls"));
						accountSettings.setDeviceTypeOutgoingCalls(getChildText(deploymentNode, "deviceTypeOutgoingCalls"));
					}
				}
			}

			// Emergency numbers are gathered from two places: every emergency-number element
			// anywhere under services, and, further down, the element children of numbers.
			// Duplicates are kept.
			ArrayList<String> codes = new ArrayList<String>();
			NodeList emergencyNumberList = parentServices.getElementsByTagName("emergency-number");
			if(emergencyNumberList != null && emergencyNumberList.getLength() >0) {
				for (int i = 0; i <emergencyNumberList.getLength(); i++) {
					String code = emergencyNumberList.item(i).getTextContent();
					if(!TextUtils.isEmpty(code)){
						codes.add(code);
					}
				}
			}
			NodeList emergencyDialingList = parentServices.getElementsByTagName("emergency-dialing");
			if(emergencyDialingList != null && emergencyDialingList.getLength() >0) {
				Node emergencyDialing = emergencyDialingList.item(0);
				NodeList children = emergencyDialing.getChildNodes();
				// The emergency-dialing element must have child nodes, and whitespace text counts,
				// before location, dial sequence, non-phone and numbers settings are read.
				if(children != null && children.getLength()>0){
					
					NodeList mUpdateLocationList = parentServices.getElementsByTagName("update-emergency-location");
					boolean emergencyLocationLoaded = false;
					if(mUpdateLocationList != null && mUpdateLocationList.getLength() >0){
						Node updateLocationNode = mUpdateLocationList.item(0);
						emergencyLocationLoaded = getBooleanAttribute(updateLocationNode, "enabled", false);
						// The enabled flag of update-emergency-location is stored through
						// setTlsEnabled and also decides whether the non-phone block below runs.
						accountSettings.setTlsEnabled(emergencyLocationLoaded);
						if(emergencyLocationLoaded){
							//request config
							Element updateLocationElement = (Element)updateLocationNode;
							NodeList elementsByTagName = updateLocationElement.getElementsByTagName("url");
							if(elementsByTagName != null && elementsByTagName.getLength() >0){
								Node urlNode = elementsByTagName.item(0);
								// Verification timeout defaults to "900"; a non-numeric attribute
								// throws NumberFormatException. The url element's text is stored
								// through setTlsCertificate.
								String time = getStringAttribute(urlNode, "verification-timeout", "900");
								accountSettings.setLocationVerificationTimeout(Integer.parseInt(time));
								accountSettings.setLocationUseBasicAuth(getBooleanAttribute(urlNode, "use-basic-auth", false));
								String textContent = urlNode.getTextContent();
								accountSettings.setTlsCertificate(textContent);
								
							}
							NodeList updateLocationList = updateLocationElement.getElementsByTagName("update-location-at-login");
							if(updateLocationList != null && updateLocationList.getLength() >0){
								Node urlNode = updateLocationList.item(0);
								boolean	isLocationUpdated = getBooleanAttribute(urlNode, "enabled", false);
								accountSettings.setUpdateLocationAtLoginEnabled(isLocationUpdated);
								accountSettings.setUpdateLocationAtLoginRequired(getBooleanAttribute(urlNode, "required", false));
								// recurring is kept as a string and defaults to always.
								accountSettings.setUpdateLocationAtLoginRecurring(getStringAttribute(urlNode, "recurring", "always"));
							}
							
							// update-location-at-will is looked up below update-emergency-location
							// and defaults to false.
							accountSettings.setUpdateLocationAtWillEnabled(getBooleanChildAttribute(mUpdateLocationList.item(0),
									"update-location-at-will", "enabled", false));
						}
					}
					//dial sequence
					accountSettings.setDialSequenceMode(getStringChildAttribute(parentServices, "dial-sequence", "mode", null));
					// Non-phone settings are read only when location updates were not enabled. The
					// dial sequence mode above is read in both cases and becomes null when
					// dial-sequence or its mode is missing.
					if(!emergencyLocationLoaded){
						//non phone
						NodeList mNonphoneList = parentServices.getElementsByTagName("non-phones");
						if(mNonphoneList != null && mNonphoneList.getLength() >0){
							Node nonPhoneNode = mNonphoneList.item(0);
							NodeList nonPhoneChildren = nonPhoneNode.getChildNodes();
							if(nonPhoneChildren != null && nonPhoneChildren.getLength() >0){
								// show-warning-dialog and dialing-behavior are searched under all
								// of services, not just under non-phones. item(0) on an empty
								// NodeList returns null, which the check below handles.
								Node swNode = parentServices.getElementsByTagName("show-warning-dialog").item(0);
								if(swNode != null){
									String sw = swNode.getTextContent();
									if(!TextUtils.isEmpty(sw)){
										accountSettings.setShowWarningDialog(sw);
									}
								}
								Node dbNode = parentServices.getElementsByTagName("dialing-behavior").item(0);
								if(dbNode != null){
									String db = dbNode.getTextContent();
									if(!TextUtils.isEmpty(db)){
										accountSettings.setDialingBehavior(db);
									}
								}
							}
						}

						
					}
					//mobility - number
					NodeList mobilityList = parentServices.getElementsByTagName("numbers");
					if(mobilityList != null && mobilityList.getLength() >0){
						Node mobilityNode = mobilityList.item(0);
						// check-device-emergency-numbers defaults to true. Only Element children
						// contribute, so text and comment nodes between them are skipped; for
						// example, <numbers><n>911</n><n>112</n></numbers> adds 911 and 112 to the
						// codes collected above.
						accountSettings.setCheckDeviceEmergencyNumbers(getBooleanAttribute(mobilityNode, "check-device-emergency-numbers", true));
						NodeList mobilityChildren = mobilityNode.getChildNodes();
						if(mobilityChildren != null && mobilityChildren.getLength() >0){
							for (int i = 0; i < mobilityChildren.getLength(); i++) {
								if (mobilityChildren.item(i) instanceof Element) {
									String textContent = mobilityChildren.item(i).getTextContent();
									if(!TextUtils.isEmpty(textContent)){
										codes.add(textContent);
									}
								}
							}
						}
					}
				}
			}
			// An empty collection leaves any earlier emergency list on the object in place.
			if(!codes.isEmpty()){
				accountSettings.setEmergencyNumbers(codes);
			}
			
			NodeList transferCallNodeList = callsElement.getElementsByTagName("transfer-call");
			if (transferCallNodeList != null && transferCallNodeList.getLength() > 0) {
				Node transferCallNode = transferCallNodeList.item(0);
				if (transferCallNode != null) {
					// Transfer enabled defaults to true and xsi-enabled to false; the type string
					// is kept only when non-empty.
					accountSettings.setTransferCallEnabled(getBooleanAttribute(
							transferCallNode, "enabled", true));
					accountSettings.setXsiTransferEnabled(getBooleanAttribute(transferCallNode, "xsi-enabled", false));
					String transferCallType = getStringAttribute(transferCallNode, "type", null);
					if (!TextUtils.isEmpty(transferCallType)) {
						accountSettings.setTransferCallType(transferCallType);
					}
				}
			}
			// These two flags are looked up under calls, while the group that follows is looked up
			// under the whole services element.
			accountSettings.setTransferToCircuitSwitchEnabled(getBooleanChildAttribute(callsNode, "transfer-to-circuit-switch", "enabled", false));
			accountSettings.setCallParkEnabled(getBooleanChildAttribute(callsNode, "call-park", "enabled", false));
			
			accountSettings.setSecurityClassificationEnabled(getBooleanChildAttribute(parentServices, "security-classification", "enabled", false));
			accountSettings.setRecordEnabled(getBooleanChildAttribute(parentServices, "record", "enabled", false));
			
			
			// push-notifications-for-calls is stored through setNatTraversal.
			accountSettings.setNatTraversal(getBooleanChildAttribute(parentServices, "push-notifications-for-calls", "enabled", false));
			
			accountSettings.setPushNotificationsForChatEnabled(getBooleanChildAttribute(parentServices, "push-notifications-for-chat", "enabled", false));
			
			accountSettings.setMwiEnabled(getBooleanChildAttribute(parentServices, "mwi", "enabled", true));
			
			//conference
			NodeList elementsByTagName = callsElement.getElementsByTagName("conference");
			if (elementsByTagName !=null && elementsByTagName.getLength() > 0) {
				Node conferenceNode = elementsByTagName.item(0);
				// Conference settings need attributes on the element. xsi-enabled is read
				// regardless of enabled, but the service URI is stored through setSipUri only when
				// enabled is true or absent.
				if (conferenceNode.getAttributes() != null &&
						conferenceNode.getAttributes().getLength() > 0) {
					boolean conferenceEnabled = getBooleanAttribute(
							conferenceNode, "enabled", true);
					accountSettings.setXsiConferenceEnabled(getBooleanAttribute(conferenceNode,
							"xsi-enabled", false));
					if (conferenceEnabled) {
						NodeList serviceUriNodeList = ((Element) conferenceNode).getElementsByTagName("service-uri");
						if (serviceUriNodeList != null && serviceUriNodeList.getLength() > 0) {
							Node serviceUriNode = serviceUriNodeList.item(0);
							if (serviceUriNode != null) {
								String serviceUri = serviceUriNode.getTextContent();
								accountSettings.setSipUri(serviceUri);
							}
						}
					}
				}
			}
			
			NodeList serviceSettings = parentServices.getElementsByTagName("service-settings");
			if(serviceSettings != null && serviceSettings.getLength() > 0){
				// help-url is taken from the first service-settings element and kept only when its
				// text is non-empty.
				NodeList helpUrlList = ((Element)serviceSettings.item(0)).getElementsByTagName("help-url");
				if(helpUrlList != null && helpUrlList.getLength() > 0){
					String textContent = helpUrlList.item(0).getTextContent();
					if(!TextUtils.isEmpty(textContent)){
						accountSettings.setHelpUrl(textContent);
					}
				}
			}
			
			NodeList contacts = parentServices.getElementsByTagName("contacts");
			if (contacts != null && contacts.getLength() != 0) {
				Node contactRoot = contacts.item(0);
				
				// contact-card sync-from defaults to automatic.
				String syncFrom = getStringChildAttribute(contactRoot, "contact-card", "sync-from", 
						"automatic");
				accountSettings.setContactCardSyncFrom(syncFrom);
				
				String vcardExpTimeoutMin = getStringChildAttribute(contactRoot, "vcard-expiration",
						"timeout", "0");
				boolean namePreferences = getBooleanChildAttribute(contactRoot, "hiragana-names", "enabled", false);
				accountSettings.setHiraganaNamesEnabled(namePreferences);
				
				boolean titleEnabled = getBooleanChildAttribute(contactRoot, "title", "enabled", false);
				accountSettings.setContactTitleEnabled(titleEnabled);
				
				boolean departmentEnabled = getBooleanChildAttribute(contactRoot, "department", "enabled", false);
				accountSettings.setContactDepartmentEnabled(departmentEnabled);
				
				boolean groupEnabled = getBooleanChildAttribute(contactRoot, "group_id", "enabled", false);
				accountSettings.setContactGroupIdEnabled(groupEnabled);
				
				// The timeout is given in minutes and stored in milliseconds, so "5" becomes 5 *
				// 60 * 1000 = 300000. The default "0" gives 0, and non-numeric text throws
				// NumberFormatException.
				long vcardExpirationTimeout = Integer.parseInt(vcardExpTimeoutMin) * 60 * 1000;
				accountSettings.setVcardExpirationTimeout(vcardExpirationTimeout);
				
				// This takes the first xsi element anywhere under services in document order, so
				// if the xsi inside supplementary-services comes first, that one is read here.
				NodeList xsi = parentServices.getElementsByTagName("xsi");
				if (xsi != null && xsi.getLength() != 0) {
					Node xsiNode = xsi.item(0);
					
					boolean xsiEnabled = getBooleanAttribute(xsiNode, "enabled", false);
					accountSettings.setXsiEnabled(xsiEnabled);
					
					//xsi directories
					NodeList directoryConfig = parentServices.getElementsByTagName("search-sources");
					// search-sources is found under all of services, not under xsi. Enterprise
					// defaults to true and the other three sources default to false.
					if (directoryConfig != null && directoryConfig.getLength() != 0) {
						Node directoryNode = directoryConfig.item(0);
						
						boolean enterprise = getBooleanChildAttribute(directoryNode, "enterprise", "enabled", true);
						accountSettings.setEnterpriseDirectoryEnabled(enterprise);
						
						boolean enterpriseCommon = getBooleanChildAttribute(directoryNode, "enterprise-common", "enabled", false);
						accountSettings.setEnterpriseCommonDirectoryEnabled(enterpriseCommon);
						
						boolean personal = getBooleanChildAttribute(directoryNode, "personal", "enabled", false);
						accountSettings.setPersonalDirectoryEnabled(personal);
						
						boolean groupCommon = getBooleanChildAttribute(directoryNode, "group-common", "enabled", false);
						accountSettings.setGroupCommonDirectoryEnabled(groupCommon);
					}
					
					//defer period
					String deferPeriod = getChildText(xsiNode, "defer-period");
					if (!TextUtils.isEmpty(deferPeriod)) {
						accountSettings.setDirectoryDeferPeriod(Integer.parseInt(deferPeriod));
					}
					
					//min size
					String minSize = getChildText(xsiNode, "min-size");
					if (!TextUtils.isEmpty(minSize)) {
						accountSettings.setDirectoryMinSize(Integer.parseInt(minSize));
					}
				}
				
				//sort order
				NodeList contactsSortOrderNodeList = parentServices.getElementsByTagName(
						"contacts-sort-order");
				// Sort order visible defaults to false and its default to first; display name
				// order and short names below follow the same pattern, with defaults of first and
				// fullname.
				if (contactsSortOrderNodeList != null && contactsSortOrderNodeList.getLength() != 0) {
					Node sortOrderNode = contactsSortOrderNodeList.item(0);
					
					boolean visible = getBooleanAttribute(sortOrderNode, "visible", false);
					accountSettings.setSortOrderVisible(visible);
					
					String defaultValue = getStringAttribute(sortOrderNode, "default", "first");
					accountSettings.setSortOrderDefault(defaultValue);
				}
				
				//display name order
				NodeList contactsDisplayNameOrderNodeList = parentServices.getElementsByTagName(
						"contacts-display-name-order");
				if (contactsDisplayNameOrderNodeList != null && contactsDisplayNameOrderNodeList.getLength() != 0) {
					Node displayNameOrderNode = contactsDisplayNameOrderNodeList.item(0);
					
					boolean visible = getBooleanAttribute(displayNameOrderNode, "visible", false);
					accountSettings.setDisplayNameOrderVisible(visible);
					
					String defaultValue = getStringAttribute(
							displayNameOrderNode, "default", "first");
					accountSettings.setDisplayNameOrderDefault(defaultValue);
				}
				
				//short names
				NodeList contactsShortNameNodeList = parentServices.getElementsByTagName(
						"contacts-short-names");
				if (contactsShortNameNodeList != null && contactsShortNameNodeList.getLength() != 0) {
					Node shortNamesNode = contactsShortNameNodeList.item(0);
					
					boolean visible = getBooleanAttribute(shortNamesNode, "visible", false);
					accountSettings.setShortNamesVisible(visible);
					
					String defaultValue = getStringAttribute(shortNamesNode, "default",
							"fullname");
					accountSettings.setShortNamesDefault(defaultValue);
				}
			}
			
			
			//supplementary services
			NodeList supplementaryNodeList = parentServices.getElementsByTagName("supplementary-services");
			if (supplementaryNodeList != null && supplementaryNodeList.getLength() >0) {
				
				Node supplementaryServices = supplementaryNodeList.item(0);
				if(supplementaryServices != null){
					// Here xsi is searched only under supplementary-services; anywhere, mobility
					// and default call type all read from that one node.
					NodeList anywhere = ((Element)supplementaryServices).getElementsByTagName("xsi");
					if (anywhere != null && anywhere.getLength() > 0) {
						Node anywhereNode = anywhere.item(0);
						parseAnywhere(anywhereNode, accountSettings);
						parseMobility(anywhereNode, accountSettings);
						parseDefaultCallType(anywhereNode, accountSettings);
					}
					
					if (anywhere != null && anywhere.getLength() > 0) {
						Node xsiNode = anywhere.item(0);
						// Each supplementary service flag is read from the first matching
						// descendant of the same xsi node. Defaults are true except
						// prevent-phone-number-duplication, call-waiting and personal-assistant,
						// which default to false.
						accountSettings.setPreventPhoneNumberDuplication(
								getBooleanChildAttribute(xsiNode, "prevent-phone-number-duplication", "enabled", false));
						
						accountSettings.setRemoteOfficeEnabled(getBooleanChildAttribute(
								xsiNode, "remote-office", "enabled", true));
						
						accountSettings.setCallForwardingAlwaysEnabled(
								getBooleanChildAttribute(xsiNode, "call-forwarding-always", "enabled", true));
						
						accountSettings.setCallForwardingBusyEnabled(
								getBooleanChildAttribute(xsiNode, "call-forwarding-busy", "enabled", true));
						
						accountSettings.setCallForwardingNotReachableEnabled(getBooleanChildAttribute(
								xsiNode, "call-forwarding-not-reachable", "enabled", true));
						
						accountSettings.setCallForwardingNoAnswerEnabled(getBooleanChildAttribute(
								xsiNode, "call-forwarding-no-answer", "enabled", true));
						
						accountSettings.setClidBlockingEnabled(getBooleanChildAttribute(
								xsiNode, "calling-line-id-delivery-blocking", "enabled", true));
						
						accountSettings.setDoNotDisturbEnabled(
								getBooleanChildAttribute(xsiNode, "do-not-disturb", "enabled", true));
						
						accountSettings.setSimultaneousRingEnabled(getBooleanChildAttribute(
								xsiNode, "simultaneous-ring-personal", "enabled", true));
						
						accountSettings.setConnectedLinePresentationEnabled(getBooleanChildAttribute(
								xsiNode, "connected-line-identification-presentation", "enabled", true));
						
						accountSettings.setConnectedLineRestrictionEnabled(getBooleanChildAttribute(
								xsiNode, "connected-line-identification-restriction", "enabled", true));
						
						accountSettings.setCallWaitingEnabled(getBooleanChildAttribute(
								xsiNode, "call-waiting", "enabled", false));
						
						accountSettings.setPersonalAssistantEnabled(getBooleanChildAttribute(
								xsiNode, "personal-assistant", "enabled", false));
						
						accountSettings.setMyTelephoneNumberEnabled(getBooleanChildAttribute(
								xsiNode, "my-telephone-number", "enabled", true));
					}
				}
				
			}
			
			
			NodeList testServices = parentServices.getElementsByTagName("test-services");
			if (testServices != null && testServices.getLength() > 0) {
				Node testServicesNode = testServices.item(0);
				// Nothing under test-services is read unless its enabled attribute is true in any
				// letter case.
				if (testServicesNode != null && getBooleanAttribute(testServicesNode, "enabled", false)) {
					Element testServicesElement = (Element) testServicesNode;
					NodeList testCalls = testServicesElement.getElementsByTagName("test-calls");
					if (testCalls != null && testCalls.getLength() > 0) {
						Node testCallNode =  testCalls.item(0);
						if (testCallNode != null) {
							boolean enabled = getBooleanAttribute(testCallNode, "enabled", false);
							// The test-calls enabled flag is stored through setEnabled; both
							// test-call flags default to false.
							accountSettings.setEnabled(enabled);
							boolean addRemoveVideo = getBooleanAttribute(testCallNode, "enable-add-remove-video", false);
							accountSettings.setTestCallAddRemoveVideoEnabled(addRemoveVideo);
						}
					}
					
					NodeList testNumbers = testServicesElement.getElementsByTagName("test-number");
					if (testNumbers != null && testNumbers.getLength() > 0) {
						// Every test-number element is read, not just the first, and one lacking
						// either language or number is skipped. Each valid entry is added through
						// addListener as a TestNumber built from number, then language.
						for (int i = 0; i < testNumbers.getLength(); i++) {
							Node testNumberNode = testNumbers.item(i);
							String language = getStringAttribute(testNumberNode, "language", null);
							String number = getStringAttribute(testNumberNode, "number", null);
							if (!TextUtils.isEmpty(language) &&
									!TextUtils.isEmpty(number)) {
								accountSettings.addListener(new TestNumber(number, language));
							}
						}
					}
				}
			}
			
			//directory integration
			NodeList directoryIntNode = parentServices.getElementsByTagName("directory-integration");
			if (directoryIntNode != null && directoryIntNode.getLength() > 0) {
				Node directoryIntegrationRoot = directoryIntNode.item(0);
				if (directoryIntegrationRoot != null) {
					// Both directory flags default to true when their attributes are absent or
					// empty.
					boolean isVisible = getBooleanAttribute(directoryIntegrationRoot, "enabled", true);
					accountSettings.setDirectoryIntegrationEnabled(isVisible);
					
					boolean isEditable = getBooleanAttribute(directoryIntegrationRoot, "search-enabled", true);
					accountSettings.setDirectorySearchEnabled(isEditable);
				}
			}
			
			NodeList webCollabNode = parentServices.getElementsByTagName("webcollab");
			if(webCollabNode != null && webCollabNode.getLength() >0){
				Node wcRoot = webCollabNode.item(0);
				if(wcRoot != null){
					boolean wcEnabled = getBooleanAttribute(wcRoot, "enabled", false);
					accountSettings.setWebCollabEnabled(wcEnabled);
					
					// uss-address is passed on as null when absent or empty.
					String wcAddress = getStringAttribute(wcRoot, "uss-address", null);
					accountSettings.setWebCollabUssAddress(wcAddress);
				}
			}
		}
	}
	
	/**
	 * Finds the first descendant named childNodeName and reads its boolean attribute, so a nested
	 * element of the same name deeper in the tree can match. Returns defaultValue when there is no
	 * such element or the attribute is absent or empty. parent must be an Element, or the cast
	 * throws ClassCastException.
	 */
	private static boolean getBooleanChildAttribute(Node parent, String childNodeName, String attributeName, boolean defaultValue) {
		boolean result = defaultValue;
		NodeList nodeList = ((Element) parent).getElementsByTagName(childNodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node n = nodeList.item(0);
			if (n != null) {
				result = getBooleanAttribute(n, attributeName, defaultValue);
			}
		}
		return result;
	}

	/**
	 * An absent or empty attribute yields defaultValue. Any other text goes through
	 * Boolean.parseBoolean, so only "true" in any case gives true, and "yes" or "1" give false
	 * even when the default is true. node must have an attribute map, as elements do.
	 */
	private static boolean getBooleanAttribute(Node node, String attrName, boolean defaultValue) {
		boolean result = defaultValue;
		Node attrNode = node.getAttributes().getNamedItem(attrName);
		if (attrNode != null) {
			String attrVal = attrNode.getNodeValue();
			if (!TextUtils.isEmpty(attrVal)) {
				result = Boolean.parseBoolean(attrVal);
			}
		}
		return result;
	}

	/**
	 * Same lookup as getBooleanChildAttribute, but returns the raw attribute text; an empty
	 * attribute also falls back to defaultValue.
	 */
	private static String getStringChildAttribute(Node parent, String childNodeName, String attributeName, String defaultValue) {
		String result = defaultValue;
		NodeList nodeList = ((Element) parent).getElementsByTagName(childNodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node n = nodeList.item(0);
			if (n != null) {
				result = getStringAttribute(n, attributeName, defaultValue);
			}
		}
		return result;
	}
	
	/**
	 * Absent or empty attributes give defaultValue, so an empty string comes back only when
	 * defaultValue is one.
	 */
	private static String getStringAttribute(Node node, String attributeName, String defaultValue) {
		String res = defaultValue;
		Node attrNode = node.getAttributes().getNamedItem(attributeName);
		if (attrNode != null) {
			String attrVal = attrNode.getNodeValue();
			if (!TextUtils.isEmpty(attrVal)) {
				res = attrVal;
			}
		}
		return res;
	}
	
	/**
	 * Returns the text content of the first matching descendant, including the text of all its own
	 * descendants, or null when none exists; an empty element gives an empty string.
	 */
	private static String getChildText(Node parent, String childNodeName) {
		String res = null;
		NodeList nodeList = ((Element) parent).getElementsByTagName(childNodeName);
		if (nodeList != null && nodeList.getLength() > 0) {
			Node n = nodeList.item(0);
			if (n != null) {
				res = n.getTextContent();
			}
		}
		return res;
	}
	
	/**
	 * Reads broadworks-mobility under the supplementary xsi node. The element's own enabled flag
	 * and six child flags default to true, while persona-management and call-anchoring default to
	 * false. When the element is absent, no setter is called.
	 */
	private static void parseMobility(Node anywhereNode, AccountSettings accountSettings) {
		NodeList mobilityNodeList = ((Element) anywhereNode).getElementsByTagName("broadworks-mobility");
		if (mobilityNodeList != null && mobilityNodeList.getLength() > 0) {
			Node mobilityNode = mobilityNodeList.item(0);
			if (mobilityNode != null) {
				
				boolean mobilityEnabled = getBooleanAttribute(mobilityNode, "enabled", true);
				accountSettings.setMobilityEnabled(mobilityEnabled);
				
				boolean callControlEnabled = getBooleanChildAttribute(mobilityNode, "call-control", "enabled", true);
				accountSettings.setMobilityCallControlEnabled(callControlEnabled);
				
				boolean diversionInhibitorEnabled = getBooleanChildAttribute(mobilityNode, "diversion-inhibitor", "enabled", true);
				accountSettings.setMobilityDiversionInhibitorEnabled(diversionInhibitorEnabled);
				
				boolean answerConfirmationEnabled = getBooleanChildAttribute(mobilityNode, "answer-confirmation", "enabled", true);
				accountSettings.setMobilityAnswerConfirmationEnabled(answerConfirmationEnabled);
				
				boolean groupPagingCallsEnabled = getBooleanChildAttribute(mobilityNode, "group-paging-calls", "enabled", true);
				accountSettings.setMobilityGroupPagingCallsEnabled(groupPagingCallsEnabled);
				
				boolean clickToDialCallsEnabled = getBooleanChildAttribute(mobilityNode, "click-to-dial-calls", "enabled", true);
				accountSettings.setMobilityClickToDialCallsEnabled(clickToDialCallsEnabled);
				
				boolean phonesToRingEnabled = getBooleanChildAttribute(mobilityNode, "phones-to-ring", "enabled", true);
				accountSettings.setMobilityPhonesToRingEnabled(phonesToRingEnabled);
				
				boolean personaManagementEnabled = getBooleanChildAttribute(mobilityNode, "persona-management", "enabled", false);
				accountSettings.setMobilityPersonaManagementEnabled(personaManagementEnabled);
				
				boolean callAnchoringEnabled = 
						getBooleanChildAttribute(mobilityNode, "call-anchoring", "enabled", false);
				accountSettings.setMobilityCallAnchoringEnabled(callAnchoringEnabled);
			}
		}	
	}

	/**
	 * Reads broadworks-anywhere. For each sub-feature, the enabled attribute and the element's
	 * text are stored separately as enabled and checked.
	 */
	private static void parseAnywhere(Node anywhereNode, AccountSettings accountSettings) {
		NodeList anywhereNodeList = ((Element) anywhereNode).getElementsByTagName("broadworks-anywhere");
		if (anywhereNodeList != null && anywhereNodeList.getLength() > 0) {
			Node anywhereNodeChild = anywhereNodeList.item(0);
			if (anywhereNodeChild != null) {
				boolean anywhereEnabled = getBooleanAttribute(anywhereNodeChild, "enabled", true);
				accountSettings.setAnywhereEnabled(anywhereEnabled);
				
				String anywhereType = getStringAttribute(anywhereNodeChild, "type", null);
				if (!TextUtils.isEmpty(anywhereType)) {
					// Any non-empty type other than mandatory, in any case, marks it not
					// mandatory; a missing type leaves the flag untouched.
					boolean isMandatory = anywhereType.equalsIgnoreCase("mandatory") ? true : false;
					accountSettings.setAnywhereMandatory(isMandatory);
				}
				
				boolean isDescriptionEnabled = 
						getBooleanChildAttribute(anywhereNodeChild, "description", "enabled", true);
				accountSettings.setAnywhereDescriptionEnabled(isDescriptionEnabled);
				
				boolean isCallControlEnabled = 
						getBooleanChildAttribute(anywhereNodeChild, "call-control", "enabled", true);
				accountSettings.setAnywhereCallControlEnabled(isCallControlEnabled);
				// The checked state comes from the element's text, so <call-control
				// enabled="true">true</call-control> gives enabled true and checked true. A
				// missing element gives null text, which parseBoolean turns into false.
				boolean isCallControlChecked = Boolean.parseBoolean(getChildText(anywhereNodeChild, "call-control"));
				accountSettings.setAnywhereCallControlChecked(isCallControlChecked);
				
				boolean isDiversionInhibitorEnabled =
						getBooleanChildAttribute(anywhereNodeChild, "diversion-inhibitor", "enabled", true);
				accountSettings.setAnywhereDiversionInhibitorEnabled(isDiversionInhibitorEnabled);
				boolean isDiversionInhibitorChecked = Boolean.parseBoolean(getChildText(anywhereNodeChild, "diversion-inhibitor"));
				accountSettings.setAnywhereDiversionInhibitorChecked(isDiversionInhibitorChecked);
				
				boolean isAnswerConfirmationEnabled =
						getBooleanChildAttribute(anywhereNodeChild, "answer-confirmation", "enabled", true);
				accountSettings.setAnywhereAnswerConfirmationEnabled(isAnswerConfirmationEnabled);
				boolean isAnswerConfirmationChecked = Boolean.parseBoolean(getChildText(anywhereNodeChild, "answer-confirmation"));
				accountSettings.setAnywhereAnswerConfirmationChecked(isAnswerConfirmationChecked);
			}
		}
	}

	/**
	 * Maps the type attribute to an outgoing call option code and writes it to the CallSettings
	 * singleton rather than to accountSettings; the per-type flags go to accountSettings.
	 */
	private static void parseDefaultCallType(Node anywhereNode, AccountSettings accountSettings) {
		NodeList defaultCallTypeNodeList = ((Element)anywhereNode).getElementsByTagName("default-call-type");
		if (defaultCallTypeNodeList != null && defaultCallTypeNodeList.getLength() > 0) {
			Node defaultCallTypeNode = defaultCallTypeNodeList.item(0);
			if (defaultCallTypeNode != null) {
				boolean defaultCallTypeEnabled = getBooleanAttribute(defaultCallTypeNode, "enabled", true);
				accountSettings.setDefaultCallTypeEnabled(defaultCallTypeEnabled);
				
				// Codes: call-through 0, call-back 1, mobile-call 2, sip-call 3, always-ask 4,
				// matched in any case. An unrecognised non-empty type such as "video" also gives
				// 4, and with no type CallSettings is not written at all.
				int outgoingCallTypeDefault = 4;
				String outgoingCallType = getStringAttribute(defaultCallTypeNode, "type", null);
				
				if (!TextUtils.isEmpty(outgoingCallType)) {
					if (outgoingCallType.equalsIgnoreCase("mobile-call")) {
						outgoingCallTypeDefault = 2;
					} else if(outgoingCallType.equalsIgnoreCase("call-back")) {
						outgoingCallTypeDefault = 1;
					} else if(outgoingCallType.equalsIgnoreCase("sip-call")) {
						outgoingCallTypeDefault = 3;
					} else if(outgoingCallType.equalsIgnoreCase("call-through")) {
						outgoingCallTypeDefault = 0;
					} else if (outgoingCallType.equalsIgnoreCase("always-ask")) {
						outgoingCallTypeDefault = 4;
					}
					CallSettings.getInstance().setOutgoingCallOptionDefault(outgoingCallTypeDefault);
				}
				
				// Each call type's availability defaults to true when its child element or
				// attribute is missing.
				boolean mobileCallEnabled =
						getBooleanChildAttribute(defaultCallTypeNode, "mobile-call", "enabled", true);
				accountSettings.setMobileCallEnabled(mobileCallEnabled);
				
				boolean sipCallEnabled = 
						getBooleanChildAttribute(defaultCallTypeNode, "sip-call", "enabled", true);
				accountSettings.setSipCallEnabled(sipCallEnabled);
				
				boolean callBackEnabled = getBooleanChildAttribute(
						defaultCallTypeNode, "call-back", "enabled", true);
				accountSettings.setCallBackEnabled(callBackEnabled);
				
				boolean callThroughEnabled = getBooleanChildAttribute(
						defaultCallTypeNode, "call-through", "enabled", true);
				accountSettings.setCallThroughEnabled(callThroughEnabled);
				
				boolean isAlwaysAskEnabled =
						getBooleanChildAttribute(defaultCallTypeNode, "always-ask", "enabled", true);
				accountSettings.setAlwaysAskEnabled(isAlwaysAskEnabled);
			}
		}
		
	}

	/**
	 * Each protocol handler gets the list of matching elements and reads only the first; sections
	 * missing from protocols leave their fields unset.
	 */
	private static void parseProtocols(Element root,
			AccountSettings accountSettings) {
		
		NodeList sipList = root.getElementsByTagName("sip");
		if (sipList != null && sipList.getLength() > 0) {
			parseSip(sipList, accountSettings);
		}
		
		NodeList xmppList = root.getElementsByTagName("xmpp");
		if (xmppList != null && xmppList.getLength() > 0) {
			parseXmpp(xmppList, accountSettings);
		}
		
		NodeList xsiList = root.getElementsByTagName("xsi");
		if (xsiList != null && xsiList.getLength() > 0) {
			parseXsi(xsiList, accountSettings);
		}

		NodeList voiceMailList = root.getElementsByTagName("voice-mail");
		if (voiceMailList != null && voiceMailList.getLength() > 0) {
			parseVoiceMail(voiceMailList, accountSettings);
		}

		NodeList hostedSettings = root.getElementsByTagName("ums-http");
		if (hostedSettings != null && hostedSettings.getLength() > 0) {
			Node hostedSettingsNode = hostedSettings.item(0);
			if (hostedSettingsNode != null) {

				// ums-http strings default to empty strings and ssl enabled defaults to true; both
				// ssl values come from the same ssl element.
				String srvName = getStringChildAttribute(hostedSettingsNode, "srv", "name", "");
				accountSettings.setUmsSrvName(srvName);

				String domain = getStringChildAttribute(hostedSettingsNode, "domain", "address", "");
				accountSettings.setUmsDomainAddress(domain);

				boolean sslEnabled = getBooleanChildAttribute(hostedSettingsNode, "ssl", "enabled", true);
				accountSettings.setUmsSslEnabled(sslEnabled);

				String peerVerifyName = getStringChildAttribute(hostedSettingsNode, "ssl", "peer-verify-name", "");
				accountSettings.setUmsSslPeerVerifyName(peerVerifyName);
			}
		}
	}

	/**
	 * Called only with a non-empty list; stores the raw text of the first center-number and leaves
	 * the value unchanged when there is none.
	 */
	private static void parseVoiceMail(NodeList voiceMailList,
			AccountSettings accountSettings) {
		
		Element tmp = (Element) voiceMailList.item(0);
		NodeList centerNumberList = tmp.getElementsByTagName("center-number");
		if (centerNumberList != null && centerNumberList.getLength() > 0) {
			String centreNumberNumber = 
					centerNumberList.item(0).getTextContent();
			accountSettings.setVoiceMailCenterNumber(centreNumberNumber);
		}
	}
	
	private static void parseXsi(NodeList xsiList, AccountSettings accountSettings) {
		Element tmpElement = (Element) xsiList.item(0);
		
		// root is the first root element in document order under xsi, so a root nested inside
		// paths is picked up if it comes before any other.
		NodeList xsiRootList = tmpElement.getElementsByTagName("root");
		if (xsiRootList != null && xsiRootList.getLength() > 0) {
			String xsiRoot = xsiRootList.item(0).getTextContent();
			accountSettings.setXsiRoot(xsiRoot);
		}
		
		NodeList paths = tmpElement.getElementsByTagName("paths");
		if (paths != null && paths.getLength() > 0) {
			// Each path value is stored only when non-empty.
			String xsiPathRoot = getChildText(paths.item(0), "root");
			if (!TextUtils.isEmpty(xsiPathRoot)) {
				accountSettings.setXsiPathRoot(xsiPathRoot);
			}
			String xsiActionsPath = getChildText(paths.item(0), "actions");
			if (!TextUtils.isEmpty(xsiActionsPath)) {
				accountSettings.setXsiActionsPath(xsiActionsPath);
			}
			String xsiEventsPath = getChildText(paths.item(0), "events");
			if (!TextUtils.isEmpty(xsiEventsPath)) {
				accountSettings.setXsiEventsPath(xsiEventsPath);
			}
		}
		
		NodeList heartBittList = tmpElement.getElementsByTagName("event-channel");
		if (heartBittList != null && heartBittList.getLength() > 0) {
			// The heartbeat text of event-channel is stored as the session timeout; non-numeric
			// text throws NumberFormatException.
			String sessionTimeout = getChildText(heartBittList.item(0), "heartbeat");
			if (!TextUtils.isEmpty(sessionTimeout)) {
				accountSettings.setSessionTimeout(Integer.parseInt(sessionTimeout));
			}
		}
	}

	private static void parseXmpp(NodeList xmppList, AccountSettings accountSettings) {
		Element tmpElement = (Element) xmppList.item(0);
		
		// Username and password are the raw text of the first matching elements under credentials.
		NodeList credentialsList = tmpElement.getElementsByTagName("credentials");
		if (credentialsList != null && credentialsList.getLength() > 0) {
			Element tmpCredential = (Element) credentialsList.item(0);
			NodeList userNameList = tmpCredential.getElementsByTagName("username");
			if (userNameList != null && userNameList.getLength() > 0) {
				accountSettings.setXmppUsername(userNameList.item(0).getTextContent());
			}
			
			NodeList passwordList = tmpCredential.getElementsByTagName("password");
			if (passwordList != null && passwordList.getLength() > 0) {
				accountSettings.setXmppPassword(passwordList.item(0).getTextContent());
			}
		}
		
		NodeList domainList = tmpElement.getElementsByTagName("domain");
		if (domainList != null && domainList.getLength() > 0) {
			// The domain text becomes the user domain; srv-enabled defaults to true and
			// use-for-ssl-verification to false, both read from the same element.
			accountSettings.setUserDomain(
					domainList.item(0).getTextContent());
			
			boolean srvEnabled = getBooleanAttribute(
					domainList.item(0), "srv-enabled", true);
			accountSettings.setXmppSrvEnabled(srvEnabled);


			boolean useForSslVerification = getBooleanAttribute(
					domainList.item(0), "use-for-ssl-verification", false);
			accountSettings.setXmppUseDomainForSslVerification(useForSslVerification);
		}
		
		NodeList messageTaggingList = tmpElement.getElementsByTagName("security-classification");
		if (messageTaggingList != null && messageTaggingList.getLength() > 0) {
			boolean isMessageTaggingEnabled = getBooleanAttribute(
					messageTaggingList.item(0), "enabled", false);
			accountSettings.setMessageTaggingEnabled(isMessageTaggingEnabled);
			
			// The element text, even when empty, is stored as the security classification, while
			// its enabled attribute defaults to false.
			accountSettings.setSecurityClassification(messageTaggingList.item(0).getTextContent());
		}
		
		boolean chatRecording = getBooleanChildAttribute(tmpElement, "chat-recording", "enabled", false);
		accountSettings.setChatRecordingEnabled(chatRecording);
		
		
		NodeList sslList = tmpElement.getElementsByTagName("ssl");
		// SSL defaults to enabled and self-signed certificates to not allowed; without an ssl
		// element neither setter is called.
		if (sslList != null && sslList.getLength() > 0) {
			boolean useSecuredConnection = getBooleanAttribute(
					sslList.item(0), "enabled", true);
			accountSettings.setXmppSslEnabled(useSecuredConnection);
			
			boolean allowSelfSigned = getBooleanAttribute(
					sslList.item(0), "allow-self-signed-certificates", false);
			accountSettings.setAllowSelfSignedCertificates(allowSelfSigned);
		}
		
		// sasl defaults to true and auto-subscribe to false when missing.
		boolean useSasl = getBooleanChildAttribute(tmpElement, "sasl", "enabled", true);
		accountSettings.setSaslEnabled(useSasl);
		
		boolean autoSubscribe = getBooleanChildAttribute(tmpElement, "auto-subscribe", "enabled", false);
		accountSettings.setAutoSubscribeEnabled(autoSubscribe);
		
		//get keepAlive 
		String keepAliveInterval = null;
		NodeList keepAliveList = tmpElement.getElementsByTagName("keep-alive-interval-sec");
		if (keepAliveList !=null && keepAliveList.getLength() > 0) {
			keepAliveInterval = keepAliveList.item(0).getTextContent();
			if (!TextUtils.isEmpty(keepAliveInterval)) {
				// Stored only when the text is non-empty; non-numeric text throws
				// NumberFormatException.
				accountSettings.setKeepAliveInterval(Integer.parseInt(keepAliveInterval));
			}
			
		}
		
		// The client id comes from PhoneInfo, using the context held by the CallController
		// singleton, not from the XML, so it is set for every config that has an xmpp element.
		String clientId = PhoneInfo.getClientId(CallController.getInstance().getContext());
		accountSettings.setClientId(clientId);
	}

	/**
	 * Builds the SIP account fields. Ports start at 5060, and the auth domain and registrar fall
	 * back to the SIP domain.
	 */
	private static void parseSip(NodeList sipList, AccountSettings accountSettings) {
		Element tmpElement = (Element) sipList.item(0);
		
		NodeList domainList = tmpElement.getElementsByTagName("domain");
		if (domainList != null && domainList.getLength() > 0) {
			accountSettings.setSipDomain(domainList.item(0).getTextContent());
		}
		// The auth domain copies whatever the SIP domain holds after the lookup above.
		accountSettings.setSipAuthDomain(accountSettings.getSipDomain());
		accountSettings.setSipPort(5060);
		
		
		// The registrar uri attribute overrides the domain; when it is missing or empty, the SIP
		// domain is used.
		String registrarAddress = getStringChildAttribute(tmpElement, "registrar", "uri", accountSettings.getSipDomain());
		accountSettings.setRegistrarAddress(registrarAddress);
		
		NodeList preferredPort = tmpElement.getElementsByTagName("preferred-port");
		if (preferredPort != null && preferredPort.getLength() > 0) {
			// A non-numeric preferred port such as "abc" keeps 5060; the port is only set when the
			// element exists.
			int port = 5060;
			try {
				port = Integer.parseInt(preferredPort.item(0).getTextContent());
			} catch (Exception e1) {
				//NOOP
			}
			accountSettings.setPreferredPort(port);
		}
		
		// Credentials are looked up by path: first credentials under sip, then the named element
		// under it. The value is null when either step finds nothing.
		accountSettings.setSipUsername(findText(tmpElement, new String[]{"credentials", "username"}));
		accountSettings.setSipPassword(findText(tmpElement, new String[]{"credentials", "password"}));
		accountSettings.setSipPhoneNumber(findText(tmpElement, new String[]{"credentials", "phone-number"}));
		accountSettings.setProxyPort(5060);
		
		NodeList proxyList = tmpElement.getElementsByTagName("proxy");
		if (proxyList != null && proxyList.getLength() > 0) {
			Node p = proxyList.item(0);
			
			// The proxy address may be stored as null. A port attribute overrides the 5060 set
			// above, and non-numeric text throws NumberFormatException.
			String proxyAddress = getStringAttribute(p, "address", null);
			accountSettings.setProxyAddress(proxyAddress);
			
			String proxyPort = getStringAttribute(p, "port", null);
			if (!TextUtils.isEmpty(proxyPort)) {
				int port = Integer.parseInt(proxyPort);
				accountSettings.setProxyPort(port);
			}
		}
		
		NodeList proxyDiscovery = tmpElement.getElementsByTagName("proxy-discovery");
		if (proxyDiscovery != null && proxyDiscovery.getLength() > 0) {
			boolean discoveryEnabled = getBooleanAttribute(proxyDiscovery.item(0), "enabled", false);
			// The record name is read only when discovery is enabled, but the enabled flag is
			// stored either way.
			if (discoveryEnabled) {
				Element tmp = (Element) proxyDiscovery.item(0);
				NodeList recordNameList = tmp.getElementsByTagName("record-name");
				if (recordNameList != null && recordNameList.getLength() > 0) {
					String recordName = recordNameList.item(0).getTextContent();
					Logger2.logVerbose(logTag, "recordName:" + recordName);
					accountSettings.setProxyDiscoveryRecordName(recordName);
				}
				NodeList domainOverrideList = tmp.getElementsByTagName("domain-override");
				if (domainOverrideList != null && domainOverrideList.getLength() > 0) {
					String domainOverride = domainOverrideList.item(0).getTextContent();
					Logger2.logVerbose(logTag, "domain-override" + domainOverride);
				}
			}
			accountSettings.setProxyDiscoveryEnabled(discoveryEnabled);
		}
		
		// The SIP instance id comes from the device via PhoneInfo and the context of
		// CallController, not from the XML.
		String instanceIdSip = PhoneInfo.getSipInstanceId(CallController.getInstance().getContext());
		
		accountSettings.setSipInstanceId(instanceIdSip);
		
		// q-value is captured here but only appended when feature-tags has child nodes.
		String instanceIdQvalue = null;
		NodeList qValueList = tmpElement.getElementsByTagName("q-value");
		if (qValueList != null && qValueList.getLength() > 0) {
			instanceIdQvalue = qValueList.item(0).getTextContent();
		}
						
		NodeList instanceFeatureList = tmpElement.getElementsByTagName("feature-tags");
		if (instanceFeatureList != null && instanceFeatureList.getLength() > 0) {
			NodeList children = instanceFeatureList.item(0).getChildNodes();
			if (children != null && children.getLength() > 0) {
				StringBuilder instanceFeature = new StringBuilder();
				// Builds a ';'-joined list of feature tag texts and pulls voice and imageshare out
				// into their own fields. For example, children
				// <a>+sip.x</a><voice>+g.3gpp.icsi-ref="urn:v"</voice> with q-value 0.5 give
				// feature tags "+sip.x;q=0.5" and voice tag urn:v.
				for (int i = 0; i < children.getLength(); i++) {
					Node n = children.item(i);
					String tmp = n.getNodeName();
					String feature = n.getTextContent();
					if (tmp != null && tmp.length() > 0 && tmp.charAt(0) == '#') {
						continue; // skip #text, #comment and similar nodes
					}
					if (feature != null) {
						if (tmp.equals("voice")) {
							accountSettings.setVoiceFeatureTag(extractParameterValue(feature, "+g.3gpp.icsi-ref", "\""));
						} else if (tmp.equals("imageshare")) {
							accountSettings.setImageShareFeatureTag(extractParameterValue(feature, "+g.3gpp.iari-ref", "\""));
						} else {
							if (instanceFeature.length() > 0) {
								instanceFeature.append(';');
							}
							instanceFeature.append(feature);
						}
					}
					
				}
				if (instanceIdQvalue != null) {
					if (instanceFeature.length() > 0) {
						instanceFeature.append(';');
					}
					// A bare value such as 0.5 gets the q= prefix; one already written as q=0.5 is
					// appended unchanged.
					if (!instanceIdQvalue.startsWith("q=")) {
						instanceFeature.append("q=");
					}
					instanceFeature.append(instanceIdQvalue);
				}
				// Feature tags are left untouched when only voice or imageshare children were
				// found and there is no q-value.
				if (instanceFeature.length() > 0) {
					accountSettings.setFeatureTags(instanceFeature.toString());
				}
			}
		}
		
		boolean useAlternativeIdendties = getBooleanChildAttribute(
				tmpElement, "use-alternative-idendities", "enabled", false);
		accountSettings.setUseAlternativeIdentities(useAlternativeIdendties);
		
		String transportsType = getStringChildAttribute(tmpElement, "transports", 
				"type", null);
		// Only the exact lowercase values udp and tcp change the transport; anything else, such as
		// TLS or UDP, leaves it as it was.
		if (!TextUtils.isEmpty(transportsType)) {
			if (transportsType.equals("udp")) {
				accountSettings.setTransport("udp");
			} else if (transportsType.equals("tcp")){
				accountSettings.setTransport("tcp");
			}
		}
	}
	
	/**
	 * Walks path one name at a time, each step taking the first matching descendant of the
	 * previous element, and returns the first match for the last name. Returns null as soon as any
	 * step finds nothing. path must contain at least one name; for example, {credentials,
	 * username} finds the first credentials, then the first username inside it.
	 */
	private static Node findNode(Element root, String[] path) {
		Element parent = root;
		if (path.length > 1) {
			for (int i = 0; i < (path.length - 1); i++) {
				NodeList tmpList = parent.getElementsByTagName(path[i]);
				if (tmpList != null && tmpList.getLength() > 0) {
					parent = (Element) tmpList.item(0);
				} else {
					return null;
				}
			}
		}
		NodeList tmpList = parent.getElementsByTagName(path[path.length - 1]);
		if (tmpList != null && tmpList.getLength() > 0) {
			return tmpList.item(0);
		} else {
			return null;
		}
	}
	
	
	/**
	 * Text content of the node found by findNode, or null when the path does not resolve.
	 */
	private static String findText(Element root, String[] path) {
		String res = null;
		Node node = findNode(root, path);
		if (node != null) {
			res = node.getTextContent();
		}
		return res;
	}
	
	/**
	 * The offset is counted from the start of uri, not from where paramName was found, so the name
	 * is expected at the front. For example, +g.3gpp.icsi-ref="urn:v" gives offset 16 + 1 + 1 =
	 * 18, and after the trailing quote is cut the result is urn:v. Without the name, "urn:v" loses
	 * only its first and last characters.
	 */
	private static String extractParameterValue(String uri,
			String paramName,
			String quote) {
		//strips the parameter name and the surrounding quotes from a feature tag value
		if (uri == null) { 
			return null;
		}
		int i = uri.indexOf(paramName);
		int offset = 0;
		if (i >= 0) {
			offset = paramName.length() + 1;//for '=' param value sep
			if (quote != null) {
				offset +=quote.length();
			}
		} else {
			//no parameter name, only the leading quote is skipped
			if (quote != null) {
				offset += quote.length();
			}
		}
		// The trailing quote is removed only when uri really ends with it; otherwise everything
		// after the offset is kept.
		if (!TextUtils.isEmpty(quote) && uri.endsWith(quote)) {
			return uri.substring(offset, uri.length()-quote.length());
		} else {
			return uri.substring(offset);
		}
	}

	/**
	 * Returns the codec names from every codec element below the media node, in document order,
	 * skipping empty names and any containing G72 or AMR, such as G722, G729 or AMR-WB. Returns
	 * null when the node has no children or no codec elements, but an empty list when every codec
	 * was skipped.
	 */
	private static ArrayList<String> parseCodecs(AccountSettings accountSettings,
			Node mediaNode) {
		if (mediaNode != null && mediaNode.hasChildNodes()) {
			NodeList codecsList = ((Element)mediaNode).getElementsByTagName("codec");
			if (codecsList != null && codecsList.getLength() != 0) {
				
				ArrayList<String> codecsArray = new ArrayList<String>();
				for (int i = 0; i < codecsList.getLength(); i++) {
					Node codecNode = codecsList.item(i);
					String codec = getStringAttribute(codecNode, "name", null);
					if (TextUtils.isEmpty(codec) || codec.contains("G72") ||
							codec.contains("AMR")) {
						continue;
					}
					codecsArray.add(codec);
				}
				return codecsArray;
			}
		}
		return null;
	}
}
