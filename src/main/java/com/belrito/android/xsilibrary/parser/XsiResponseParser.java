/*
 * Turns XML response bodies from the server into the library's data objects, with one public
 * method per kind of response. Most public methods start by calling createParser, which rejects a
 * null reader, moves the pull parser onto the root element, and turns an html or ErrorInfo root
 * into an exception, so each loop begins on the root start tag. Most loops follow one pattern. The
 * name of the last start tag is kept in a local, text events are matched against it, and end tags
 * clear it. Container tags set flags that gate which text is read, and list entries are built
 * either at the entry's end tag or when the next entry starts. Most methods log failures, and turn
 * them or a missing root element into NetworkProblemException; a few return null, a partial result
 * or nothing instead.
 */
package com.belrito.android.xsilibrary.parser;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.TimeFormatException;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.call.DialEntry;
import com.belrito.android.xsilibrary.call.EndpointRef;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.Attachment2;
import com.belrito.android.xsilibrary.core.CallLog;
import com.belrito.android.xsilibrary.core.CallLogCollection;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.CallService;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryInfo;
import com.belrito.android.xsilibrary.core.DirectoryItem;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureFlags;
import com.belrito.android.xsilibrary.core.IdentityData;
import com.belrito.android.xsilibrary.core.KeyValuePair;
import com.belrito.android.xsilibrary.core.NameList;
import com.belrito.android.xsilibrary.core.PhoneNumbers;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.core.ResultStatus;
import com.belrito.android.xsilibrary.core.ServiceGroup;
import com.belrito.android.xsilibrary.core.ServiceItem;
import com.belrito.android.xsilibrary.core.ServiceMap;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.core.ServiceUpdate;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.VersionInfo2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses XML responses of XSI requests with an XML pull parser.
 */

public class XsiResponseParser {
	/**
	 * Tag used by this class's log calls; caltime2Date logs under a fixed tag of its own instead.
	 */
	private static final String LOG_TAG = Logger2.buildCcTag(XsiResponseParser.class);

	/**
	 * Parses data for BroadWorks Mobility.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @param isEnterprise
	 *            Whether the enterprise tag names are used.
	 * @return the parsed mobility settings.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public CallPreferences parseBroadWorksMobility(final Reader rsrc, final boolean isEnterprise) throws XsiException {
		// createParser runs before the try, so a null reader, an html page or an ErrorInfo root
		// reaches the caller as the exception createParser throws, instead of being turned into
		// NetworkProblemException by the catch below.
		final XmlPullParser parser = createParser(rsrc);
		CallPreferences ret = new CallPreferences();

		try {
			int eventType = parser.getEventType();
			String ringTarget = null;
			String mailbox = null;
			boolean autoAnswer = false;
			boolean mute = false;
			boolean vibrate = false;
			boolean notify = false;
			boolean dnd = false;
			boolean ringOnce = false;
			boolean silent = false;
			// Collects the text of each mobileNumber element met while the alert-list flag is set;
			// it is handed to setTags only when a mobility root was found.
			ArrayList<String> tags = new ArrayList<String>();

			boolean bwMobilityFound = false;
			boolean mobileNumbersAlertListFound = false;
			boolean mobileCallAnchoringPolicyFound = false;
			String localName = null;

			// Default tag names. With isEnterprise the same settings are read from other elements,
			// for example the auto-answer flag from enableAlerting instead of active and the ring
			// target from devicesToRing instead of phonesToRing.
			String ringTargetXMLTag = "phonesToRing";
			String activeXMLTag = "active";
			String mobileMailBox = "mobilePhoneNumber";
			String enableDiversionInhibitor = "enableDiversionInhibitor";
			String requireAnswerConfirmation = "requireAnswerConfirmation";

			if (isEnterprise) {
				activeXMLTag = "enableAlerting";
				mobileMailBox = "mobileNumber";
				ringTargetXMLTag = "devicesToRing";
				enableDiversionInhibitor = "useDiversionInhibitor";
				requireAnswerConfirmation = "answerConfirmationRequired";
			}

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					// Either root name switches reading on. Without one of them the method ends in
					// NetworkProblemException, even if matching child tags appear.
					if ("BroadWorksMobility".equals(localName) || "BroadWorksMobilityMobileIdentity".equals(localName)) {
						bwMobilityFound = true;
					}
					// Container flags. Inside mobileNumbersAlertList, mobileNumber text is
					// collected into tags instead of the mailbox, and enableCallAnchoring counts
					// only inside mobileCallAnchoringPolicy.
					if ("mobileNumbersAlertList".equals(localName)) {
						mobileNumbersAlertListFound = true;
					} else if ("mobileCallAnchoringPolicy".equals(localName)) {
						mobileCallAnchoringPolicyFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					// Each boolean setting is true only for the text "true" in any letter case;
					// any other text, such as "1" or "yes", gives false.
					if (bwMobilityFound) {
						if (ringTargetXMLTag.equals(localName)) {
							ringTarget = parser.getText();
						} else if (mobileMailBox.equals(localName) && !mobileNumbersAlertListFound) {
							mailbox = parser.getText();
						} else if (activeXMLTag.equals(localName)) {
							autoAnswer = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertClickToDialCalls".equals(localName)) {
							mute = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertGroupPagingCalls".equals(localName)) {
							vibrate = "true".equalsIgnoreCase(parser.getText());
						} else if ("broadworksCallControl".equals(localName)) {
							notify = "true".equalsIgnoreCase(parser.getText());
						} else if (enableDiversionInhibitor.equals(localName)) {
							dnd = "true".equalsIgnoreCase(parser.getText());
						} else if (requireAnswerConfirmation.equals(localName)) {
							ringOnce = "true".equalsIgnoreCase(parser.getText());
						} else if (mobileCallAnchoringPolicyFound) {
							if ("enableCallAnchoring".equals(localName)) {
								silent = "true".equalsIgnoreCase(parser.getText());
							}
						}
					}
					// Sits outside the root gate. Alert-list numbers are collected whenever the
					// list flag is set, but they reach the result only if a mobility root was
					// seen.
					if (mobileNumbersAlertListFound) {
						if ("mobileNumber".equals(localName)) {
							tags.add(parser.getText());
						}
					}

					break;
				}
				case XmlPullParser.END_TAG: {
					if ("mobileNumbersAlertList".equals(localName)) {
						mobileNumbersAlertListFound = false;
					} else if ("mobileCallAnchoringPolicy".equals(localName)) {
						mobileCallAnchoringPolicyFound = false;
					}
					// Clearing the name makes whitespace text that follows a closing tag match no
					// setting.
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			// Values are copied only when a mobility root was seen. The two string settings are
			// set only if their element appeared; the seven booleans are always set and default to
			// false. The ring target text is stored through setTimezone.
			if (bwMobilityFound) {
				if (ringTarget != null) {
					ret.setTimezone(ringTarget);
				}
				if (mailbox != null) {
					ret.setMailbox(mailbox);
				}
				ret.setAutoAnswer(autoAnswer);
				ret.setMuted(mute);
				ret.setVibrate(vibrate);
				ret.setNotify(notify);
				ret.setDnd(dnd);
				ret.setRingOnce(ringOnce);
				ret.setSilent(silent);
				ret.setTags(tags);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "cannot parse BroadWorksMobility", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		return ret;
	}

	/**
	 * Parses data for BroadWorksMobilityMobileIdentity.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return feature flags containing the mobile identity settings.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public FeatureFlags parseBroadWorksMobilityMobileIdentity(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		// Filled only after the whole document has been read and the identity root has been seen;
		// otherwise replaced by null, which leads to NetworkProblemException.
		FeatureFlags ret = new FeatureFlags();

		try {
			int eventType = parser.getEventType();
			boolean bwMobilityMobileIdentityFound = false;
			String localName = null;

			String mobileNumber = null;
			boolean enableAlerting = false;
			boolean primary = false;
			boolean alertAgentCalls = false;
			boolean alertGroupPagingCalls = false;
			boolean useMobilityCallingLineID = false;
			boolean useDiversionInhibitor = false;
			boolean answerConfirmationRequired = false;
			boolean broadworksCallControl = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("BroadWorksMobilityMobileIdentity".equals(localName)) {
						bwMobilityMobileIdentityFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					// Text counts only after the identity root has started. The boolean fields are
					// true only for "true" in any letter case.
					if (bwMobilityMobileIdentityFound) {
						if ("mobileNumber".equals(localName)) {
							mobileNumber = parser.getText();
						} else if ("enableAlerting".equals(localName)) {
							enableAlerting = "true".equalsIgnoreCase(parser.getText());
						} else if ("primary".equals(localName)) {
							primary = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertAgentCalls".equals(localName)) {
							alertAgentCalls = "true".equalsIgnoreCase(parser.getText());
						} else if ("alertGroupPagingCalls".equals(localName)) {
							alertGroupPagingCalls = "true".equalsIgnoreCase(parser.getText());
						} else if ("useMobilityCallingLineID".equals(localName)) {
							useMobilityCallingLineID = "true".equalsIgnoreCase(parser.getText());
						} else if ("useDiversionInhibitor".equals(localName)) {
							useDiversionInhibitor = "true".equalsIgnoreCase(parser.getText());
						} else if ("answerConfirmationRequired".equals(localName)) {
							answerConfirmationRequired = "true".equalsIgnoreCase(parser.getText());
						} else if ("broadworksCallControl".equals(localName)) {
							broadworksCallControl = "true".equalsIgnoreCase(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// Each flag goes to a FeatureFlags setter by position: enableAlerting to visible,
			// primary to editable, alertAgentCalls to required, alertGroupPagingCalls to
			// read-only, useMobilityCallingLineID to active, useDiversionInhibitor to hidden,
			// answerConfirmationRequired to locked and broadworksCallControl to archived. Code
			// that reads the result must use the same mapping.
			if (bwMobilityMobileIdentityFound) {
				if (mobileNumber != null) {
					ret.setLabel(mobileNumber);
				}
				ret.setVisible(enableAlerting);
				ret.setEditable(primary);
				ret.setRequired(alertAgentCalls);
				ret.setReadOnly(alertGroupPagingCalls);
				ret.setActive(useMobilityCallingLineID);
				ret.setHidden(useDiversionInhibitor);
				ret.setLocked(answerConfirmationRequired);
				ret.setArchived(broadworksCallControl);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "cannot parse BroadWorksMobilityMobileIdentity", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		return ret;
	}

	/**
	 * Reads plain or enhanced call log lists into a CallLogCollection. An entry takes the
	 * direction of the most recent received, placed or missed start tag before it. Each entry is
	 * added at its closing tag and a fresh CallLog is started, and the collection is sorted with
	 * sortLogs before it is returned.
	 */
	public CallLogCollection parseCallLogs(Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		CallLogCollection ret = new CallLogCollection();

		try {
			int eventType = parser.getEventType();
			String localName = null;
			int direction = -1;
			// Both flags must be set for text to be stored: the log root and an open entry.
			boolean logsFound = false;
			boolean entryFound = false;
			// Created ahead of the first entry and replaced right after each entry is added, so an
			// added CallLog is never written again by this loop.
			CallLog currentLog = new CallLog();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();

					if ("CallLogs".equals(localName) || "EnhancedCallLogs".equals(localName)) {
						logsFound = true;
					} else if ("received".equals(localName)) {
						entryFound = false;
						// Example: a callLogsEntry inside placed is stored with type 128, because
						// direction still holds that value when the entry closes. Entries under
						// received get 64 and entries under missed get 32.
						direction = 64;
					} else if ("placed".equals(localName)) {
						entryFound = false;
						direction = 128;
					} else if ("missed".equals(localName)) {
						entryFound = false;
						direction = 32;
					} else if ("callLogsEntry".equals(localName) || "enhancedCallLogsExtendedEntry".equals(localName)) {
						// The enhanced flag follows the entry tag name. Both formats fill the same
						// CallLog fields, and name and number each have a plain and an enhanced
						// tag.
						currentLog.setEnhanced("enhancedCallLogsExtendedEntry".equals(localName));
						entryFound = true;
					}

					break;
				}
				case XmlPullParser.TEXT: {
					if (logsFound && entryFound) {
						if ("name".equals(localName) || "callingPresentationName".equals(localName)) {
							currentLog.setName(parser.getText());
						} else if ("phoneNumber".equals(localName) || "callingPresentationNumber".equals(localName)) {
							currentLog.setNumber(parser.getText());
						} else if ("time".equals(localName)) {
							currentLog.setTime(caltime2Date(parser.getText()));
						} else if ("callLogId".equals(localName)) {
							currentLog.setId(parser.getText());
						} else if ("subscriberType".equals(localName)) {
							currentLog.setSubscriberType(parser.getText());
						} else if ("dialedNumber".equals(localName)) {
							currentLog.setDialedNumber(parser.getText());
						} else if ("calledNumber".equals(localName)) {
							currentLog.setCalledNumber(parser.getText());
						} else if ("calledDirectoryName".equals(localName)) {
							currentLog.setCalledDirectoryName(parser.getText());
						} else if ("calledGroupId".equals(localName)) {
							currentLog.setCalledGroupId(parser.getText());
						} else if ("connectedNumber".equals(localName)) {
							currentLog.setConnectedNumber(parser.getText());
						} else if ("connectedName".equals(localName)) {
							currentLog.setConnectedName(parser.getText());
						} else if ("basicCallType".equals(localName)) {
							currentLog.setBasicCallType(parser.getText());
						} else if ("startTime".equals(localName)) {
							// The three timestamps are parsed as long numbers. Non-numeric text
							// throws NumberFormatException, which the catch turns into
							// NetworkProblemException for the whole response, and entries already
							// read are lost.
							currentLog.setStartTime(Long.parseLong(parser.getText()));
						} else if ("answerTime".equals(localName)) {
							currentLog.setAnswerTime(Long.parseLong(parser.getText()));
						} else if ("releaseTime".equals(localName)) {
							currentLog.setReleaseTime(Long.parseLong(parser.getText()));
						} else if ("securityClassification".equals(localName)) {
							currentLog.setSecurityClassification(parser.getText());
						} else if ("redirectingNumber".equals(localName)) {
							currentLog.setRedirectingNumber(parser.getText());
						} else if ("redirectingName".equals(localName)) {
							currentLog.setRedirectingName(parser.getText());
						} else if ("redirectingReason".equals(localName)) {
							currentLog.setRedirectingReason(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tmpLocalName = parser.getName();
					// localName has already been cleared by the entry's inner end tags, so the
					// closing tag's own name is read from the parser.
					if (logsFound && ("callLogsEntry".equals(tmpLocalName) || "enhancedCallLogsExtendedEntry".equals(tmpLocalName))) {
						currentLog.setType(direction);
						ret.addLog(currentLog);
						currentLog = new CallLog();
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseCallLogXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		// Runs only when parsing succeeded; the resulting order is whatever
		// CallLogCollection.sortLogs defines.
		ret.sortLogs();

		return ret;
	}

	/**
	 * Converts an RFC 3339 time to a date; falls back to the current time if
	 * the text cannot be parsed.
	 */
	private static Date caltime2Date(final String date) {
		try {
			// The Time object starts in UTC. parse3339 reads the text, and toMillis(true) converts
			// the result to epoch milliseconds, ignoring the daylight-saving flag.
			final Time time = new Time("UTC");
			time.parse3339(date);
			return new Date(time.toMillis(true));
		} catch (TimeFormatException e) {
			Logger2.logError("CommonFunction", "date=" + date);
			Logger2.logError("CommonFunction", e.toString());
			// For text that cannot be parsed, the entry gets the current time instead of failing
			// the whole call log list.
			return new Date();
		}
	}

	/**
	 * Delegates unchanged to parseEnterpriseDirectory; entries are appended to the caller's list.
	 */
	public int parseDirectory(final Reader rsrc, final ArrayList<DirectoryEntry> entries) throws XsiException {
		return parseEnterpriseDirectory(rsrc, entries);
	}

	/**
	 * Appends one DirectoryEntry per enterprise entry element to the caller's list. It returns the
	 * server's totalAvailableRecords count, or 0 when the count is absent or empty or the
	 * enterprise container never appeared. Entries appended before an exception stay in the list,
	 * even though the method then throws NetworkProblemException.
	 */
	public int parseEnterpriseDirectory(final Reader rsrc, final ArrayList<DirectoryEntry> entries) throws XsiException {

		XmlPullParser parser = createParser(rsrc);
		DirectoryEntry currentEntry = new DirectoryEntry();
		boolean isSuccess = false;
		String totalRecs = null;
		String localName = null;
		// First and last name are held apart from currentEntry and applied only at the entry's end
		// tag. They are then reset, so an entry without a name does not inherit the previous
		// entry's value.
		String lastName = null;
		String firstName = null;
		boolean enterpriseFound = false;
		try {
			boolean entryFound = false;
			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					// Container and entry tag names come from DirectoryType.ENTERPRISE, so this
					// method follows any change to those names made there.
					if (DirectoryType.ENTERPRISE.getMainTag().equals(localName)) {
						enterpriseFound = true;

					} else if (DirectoryType.ENTERPRISE.getEntryTag().equals(localName)) {
						entryFound = true;

					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (enterpriseFound) {
						// The record count is taken from anywhere under the container, whether
						// inside or outside an entry.
						if ("totalAvailableRecords".equals(localName)) {
							totalRecs = parser.getText();
						}
						// All other fields go straight into currentEntry, which is replaced by a
						// new object after each entry is added.
						if (entryFound) {
							if ("firstName".equals(localName)) {
								firstName = parser.getText();
							} else if ("lastName".equals(localName)) {
								lastName = parser.getText();
							} else if ("number".equals(localName)) {
								currentEntry.setNumber(parser.getText());
							} else if ("extension".equals(localName)) {
								currentEntry.setExtension(parser.getText());
							} else if ("mobile".equals(localName)) {
								currentEntry.setMobile(parser.getText());
							} else if ("impId".equals(localName)) {
								currentEntry.setImpId(parser.getText());
							} else if ("userId".equals(localName)) {
								currentEntry.setId(parser.getText());
							} else if ("emailAddress".equals(localName)) {
								currentEntry.setEmailAddress(parser.getText());
							} else if ("addressLine1".equals(localName)) {
								currentEntry.setAddressLine1(parser.getText());
							} else if ("addressLine2".equals(localName)) {
								currentEntry.setAddressLine2(parser.getText());
							} else if ("city".equals(localName)) {
								currentEntry.setCity(parser.getText());
							} else if ("state".equals(localName)) {
								currentEntry.setState(parser.getText());
							} else if ("zip".equals(localName)) {
								currentEntry.setZip(parser.getText());
							} else if ("country".equals(localName)) {
								currentEntry.setCountry(parser.getText());
							} else if ("bridgeId".equals(localName)) {
								currentEntry.setBridgeId(parser.getText());
							} else if ("roomId".equals(localName)) {
								currentEntry.setRoomId(parser.getText());
							} else if ("groupId".equals(localName)) {
								currentEntry.setGroupId(parser.getText());
							} else if ("title".equals(localName)) {
								currentEntry.setTitle(parser.getText());
							} else if ("yahooId".equals(localName)) {
								currentEntry.setYahooId(parser.getText());
							} else if ("location".equals(localName)) {
								currentEntry.setLocation(parser.getText());
							} else if ("department".equals(localName)) {
								currentEntry.setDepartment(parser.getText());
							} else if ("pager".equals(localName)) {
								currentEntry.setPager(parser.getText());
							} else if ("hiranganaFirstName".equals(localName)) {
								currentEntry.setHgFirstName(parser.getText());
							} else if ("hiranganaLastName".equals(localName)) {
								currentEntry.setHgLastName(parser.getText());
							} else if ("personalPhone".equals(localName)) {
								currentEntry.setPersonalNumber(parser.getText());
							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if (enterpriseFound) {
						// The inner end tags have already cleared localName, so the closing tag's
						// name is read from the parser again.
						localName = parser.getName();
						if (DirectoryType.ENTERPRISE.getEntryTag().equals(localName)) {
							currentEntry.setFirstName(firstName);
							currentEntry.setLastName(lastName);
							currentEntry.setDirectoryType(DirectoryType.ENTERPRISE);
							entries.add(currentEntry);
							currentEntry = new DirectoryEntry();
							firstName = null;
							lastName = null;
						}
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			// Reached only when the document was read to its end; any exception skips this line
			// and leads to NetworkProblemException.
			isSuccess = true;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseDirTotalXmlResponse", e);
		}
		if (!isSuccess) {
			throw new NetworkProblemException();
		}
		// Integer.valueOf runs outside the try, so a non-numeric count reaches the caller as
		// NumberFormatException, not NetworkProblemException. Example: count text "250" returns
		// 250, and no count element returns 0.
		if (enterpriseFound && !TextUtils.isEmpty(totalRecs)) {
			return Integer.valueOf(totalRecs);
		} else {
			return 0;
		}
	}

	/**
	 * Enterprise requests go to parseEnterpriseDirectory. Other directory types are read with the
	 * type's own container and entry tag names, and only their name and number fields are read;
	 * the return value follows the same count rules.
	 */
	public int parseDirectoryByType(final Reader rsrc, final ArrayList<DirectoryEntry> entries, DirectoryType type) throws XsiException {
		if (DirectoryType.ENTERPRISE.equals(type)) {
			return parseEnterpriseDirectory(rsrc, entries);
		}
		XmlPullParser parser = createParser(rsrc);
		DirectoryEntry currentEntry = new DirectoryEntry();
		boolean isSuccess = false;
		String totalRecs = null;
		String localName = null;
		String lastName = null;
		boolean isFound = false;
		try {
			boolean entryFound = false;
			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (type.getMainTag().equals(localName)) {
						isFound = true;

					} else if (type.getEntryTag().equals(localName)) {
						entryFound = true;

					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (isFound) {
						if ("totalAvailableRecords".equals(localName)) {
							totalRecs = parser.getText();
						}
						if (entryFound) {
							// The single name value is held in lastName. At the entry's end it is
							// set as both first name and display name; these types never get a
							// last name.
							if ("name".equals(localName)) {
								lastName = parser.getText();
							} else if ("number".equals(localName)) {
								currentEntry.setNumber(parser.getText());
							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if (isFound) {
						localName = parser.getName();
						if (type.getEntryTag().equals(localName)) {
							currentEntry.setFirstName(lastName);
							currentEntry.setDisplayName(lastName);
							currentEntry.setDirectoryType(type);
							entries.add(currentEntry);
							currentEntry = new DirectoryEntry();
							lastName = null;
						}
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			isSuccess = true;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseDirTotalXmlResponse", e);
		}
		if (!isSuccess) {
			throw new NetworkProblemException();
		}
		if (isFound && !TextUtils.isEmpty(totalRecs)) {
			return Integer.valueOf(totalRecs);
		} else {
			return 0;
		}
	}

	/**
	 * Parses data for Bridges.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return Bridge data.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public ArrayList<DialEntry> parseMeetMeBridges(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		// Bridges gathered so far; the list is returned only when the document was read to its
		// end.
		ArrayList<DialEntry> ret = new ArrayList<DialEntry>();
		boolean isSuccess = false;

		try {
			int eventType = parser.getEventType();
			String localName = null;
			boolean bridgesFound = false;

			String bridgeId = null;
			String name = null;
			String phoneNumber = null;
			String extension = null;
			String bridgeUri = null;
			boolean isActive = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					// Text is read only after the bridges container has started; each userBridge
					// start clears the values of the previous bridge.
					if ("MeetMeConferencingUserBridges".equals(localName)) {
						bridgesFound = true;
					} else if ("userBridge".equals(localName)) {
						// Reset values for next entry
						bridgeId = null;
						name = null;
						phoneNumber = null;
						extension = null;
						bridgeUri = null;
						isActive = false;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (bridgesFound) {
						if ("bridgeId".equals(localName)) {
							bridgeId = parser.getText();
						} else if ("name".equals(localName)) {
							name = parser.getText();
						} else if ("phoneNumber".equals(localName)) {
							phoneNumber = parser.getText();
						} else if ("extension".equals(localName)) {
							extension = parser.getText();
						} else if ("bridgeUri".equals(localName)) {
							bridgeUri = parser.getText();
						} else if ("isActive".equals(localName)) {
							// Boolean.parseBoolean gives true only for "true" in any letter case.
							isActive = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tmpLocalName = parser.getName();
					if (bridgesFound && "userBridge".equals(tmpLocalName)) {
						// One DialEntry per closing userBridge tag. Fields missing from that
						// bridge stay null, and isActive stays false, because of the reset at its
						// start tag.
						final DialEntry bridgeData = new DialEntry(bridgeId, name, phoneNumber, extension, bridgeUri, isActive);
						ret.add(bridgeData);
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			isSuccess = true;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
		}

		if (!isSuccess) {
			throw new NetworkProblemException();
		}

		return ret;
	}

	/**
	 * Parses data for User Conferences.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return Conference data.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public ArrayList<EndpointRef> parseUserConferences(final Reader rsrc, final DialEntry company) throws XsiException {
		// Same pattern as the bridge parser, for conferences; the caller's company entry is passed
		// into every EndpointRef built here.
		final XmlPullParser parser = createParser(rsrc);
		ArrayList<EndpointRef> ret = new ArrayList<EndpointRef>();
		boolean isSuccess = false;

		try {
			int eventType = parser.getEventType();
			String localName = null;
			boolean confsFound = false;

			String id = null;
			String title = null;
			String type = null;
			String startTime = null;
			String conferenceUri = null;
			boolean isActive = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					// Each userConference start clears the previous conference's values, so a
					// missing field stays null.
					if ("MeetMeConferencingUserConferences".equals(localName)) {
						confsFound = true;
					} else if ("userConference".equals(localName)) {
						// Reset values for next entry
						id = null;
						title = null;
						type = null;
						startTime = null;
						conferenceUri = null;
						isActive = false;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (confsFound) {
						if ("conferenceId".equals(localName)) {
							id = parser.getText();
						} else if ("title".equals(localName)) {
							title = parser.getText();
						} else if ("type".equals(localName)) {
							type = parser.getText();
						} else if ("startTime".equals(localName)) {
							startTime = parser.getText();
						} else if ("conferenceUri".equals(localName)) {
							conferenceUri = parser.getText();
						} else if ("isActive".equals(localName)) {
							isActive = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tmpLocalName = parser.getName();
					if (confsFound && "userConference".equals(tmpLocalName)) {
						// Constructor arguments in order: company, id, title, type, active flag,
						// start time text and conference URI. The start time is kept as the raw
						// text.
						final EndpointRef confData = new EndpointRef(company, id, title, type, isActive, startTime, conferenceUri);
						ret.add(confData);
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			isSuccess = true;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
		}

		if (!isSuccess) {
			throw new NetworkProblemException();
		}

		return ret;
	}

	/**
	 * Writes the moderator and security PINs into the given conference when the conference element
	 * closes, and returns nothing. createParser runs inside the try here, so a null reader, an
	 * html page or an ErrorInfo response is only logged and conf stays unchanged.
	 */
	public void parseMeetMeConferencePins(final Reader rsrc, final EndpointRef conf) {
		try {
			final XmlPullParser parser = createParser(rsrc);
			String localName = null;
			boolean confFound = false;

			String moderatorPin = null;
			String securityPin = null;

			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("MeetMeConferencingConference".equals(localName)) {
						confFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (confFound) {
						if ("moderatorPin".equals(localName)) {
							moderatorPin = parser.getText();
						} else if ("securityPin".equals(localName)) {
							securityPin = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					final String tmpLocalName = parser.getName();
					// Both setters run even when a PIN element was missing, and that PIN then
					// becomes null on conf.
					if (confFound && "MeetMeConferencingConference".equals(tmpLocalName)) {
						conf.setModeratorPin(moderatorPin);
						conf.setSecurityPin(securityPin);
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseMeetMeConferenceBridgeData", e);
		}
	}

	/**
	 * Parses the settings of a single service from BroadWorks.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @param serviceID
	 *            The code of the service.
	 * @return the parsed service settings.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public RemoteOfficeData parseServices(final Reader rsrc, final int serviceID) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		// The root tag name comes from FeatureCodes for the given code, so only that service's
		// element switches reading on.
		final String serviceXMLTag = FeatureCodes.nameFor(serviceID);
		RemoteOfficeData ret = null;

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean serviceFound = false;
			String forwardNumber = null;
			boolean isActive = false;
			boolean ringSplash = false;
			// Default ring count, kept unless the response carries numberOfRings for service code
			// 202.
			int numberOfRings = 3;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (serviceXMLTag.equals(localName)) {
						serviceFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (serviceFound) {

						// The forwarding number has two sources: forwardToPhoneNumber counts only
						// for codes 201 to 204, and remoteOfficeNumber only for code 205. For any
						// other code it stays null.
						if ("forwardToPhoneNumber".equals(localName)) {
							if (serviceID == 201 || serviceID == 202 || serviceID == 203 || serviceID == 204) {

								forwardNumber = parser.getText();
							}
						} else if ("remoteOfficeNumber".equals(localName)) {
							if (serviceID == 205) {

								forwardNumber = parser.getText();
							}
						} else if ("numberOfRings".equals(localName)) {
							if (serviceID == 202) {

								// Integer.parseInt on non-numeric text throws, and the catch then
								// leads to NetworkProblemException.
								numberOfRings = Integer.parseInt(parser.getText());
							}
						} else if ("active".equals(localName)) {
							// active and ringSplash are read for every service code and are true
							// only for "true" in any letter case.
							isActive = "true".equalsIgnoreCase(parser.getText());
						} else if ("ringSplash".equals(localName)) {
							ringSplash = "true".equalsIgnoreCase(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// ret stays null, and the method throws, unless the service element appeared.
			if (serviceFound) {
				ret = new RemoteOfficeData(isActive, forwardNumber, ringSplash, numberOfRings);
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseServicesXmlResponse", e);
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}
		Logger2.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
		return ret;
	}

	/**
	 * Builds one CallLog per voice message. Each messageInfo start tag first adds the values
	 * gathered for the previous message, then clears them; the last message is added after the
	 * loop. A null reader returns null before createParser is reached.
	 */
	public ArrayList<CallLog> parseVoiceMessages(final Reader rsrc) throws XsiException {
		if (rsrc == null) {
			return null;
		}
		final XmlPullParser parser = createParser(rsrc);
		ArrayList<CallLog> ret = new ArrayList<CallLog>();

		try {
			String localName = null;
			boolean messagingMessagesFound = false;
			boolean messageInfosFound = false;
			boolean messageInfoFound = false;

			String id = null;
			Date time = null;
			String number = null;
			String name = null;
			// Message type defaults to 256 and changes to 512 or 1024 only when a video or fax
			// element closes inside the message.
			int type = 256;
			String userId = null;
			boolean read = false;
			long duration = -1;
			boolean urgent = false;
			boolean confidential = false;
			boolean privacy = false;

			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("VoiceMessagingMessages".equals(localName)) {
						// This is the first element
						messagingMessagesFound = true;
					} else if ("messageInfoList".equals(localName)) {
						// This is the second element
						messageInfoFound = false;
						// Clearing messageInfoFound here keeps the first messageInfo start from
						// adding an empty item.
						messageInfosFound = true;
					} else if ("messageInfo".equals(localName)) {
						// This is the third element
						if (messageInfoFound) {
							// messageInfoFound is true only once an earlier messageInfo has
							// started, so this adds the previous message's values.
							final CallLog item = new CallLog();
							item.setId(id);
							item.setTime(time);
							item.setName(name);
							item.setNumber(number);
							item.setType(type);
							item.setRead(read);
							item.setVmDuration(duration);
							item.setUserId(userId);
							item.setUrgent(urgent);
							item.setConfidential(confidential);
							item.setPrivateVm(privacy);
							ret.add(item);
						}

						// clear values
						number = null;
						name = null;
						id = null;
						time = null;
						type = 256;
						read = false;
						duration = -1;
						userId = null;
						urgent = false;
						confidential = false;
						privacy = false;

						// Marks a message as open, so the next messageInfo start, or the end of
						// the document, adds it.
						messageInfoFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					// Text counts only once both the messages root and the messageInfoList
					// container have started.
					if (messagingMessagesFound && messageInfosFound) {
						if ("messageId".equals(localName)) {
							id = parser.getText();
							// Keeps only the part after the last slash. Example: for "a/b/123" the
							// last slash is at 3, pos becomes 4, and the id becomes "123". For
							// "123" pos becomes 0 and the id stays whole. For "a/b/" pos equals
							// the length 4 and the id stays whole.
							int pos = id.lastIndexOf("/");
							pos = pos + 1;
							if ((pos > 0) && (pos != id.length())) {
								// substring only if it's not the last
								id = id.substring(pos);
							}
						}

						if ("time".equals(localName)) {
							// Read as epoch milliseconds; non-numeric text fails the whole
							// response with NetworkProblemException.
							final long ti = Long.parseLong(parser.getText());
							time = new Date(ti);

						}

						if ("address".equals(localName)) {
							String tmp = parser.getText();
							// Both scheme prefixes are removed wherever they occur, then
							// everything from "@" on is cut. Example: "sip:1234@host" becomes
							// "1234@host" and then "1234".
							tmp = tmp.replace("tel:", "");
							tmp = tmp.replace("sip:", "");
							int pos = tmp.indexOf("@");
							// addresses without a host part are taken whole
							number = pos >= 0 ? tmp.substring(0, pos) : tmp;
						}

						if ("userId".equals(localName)) {
							userId = parser.getText();
						}

						if ("name".equals(localName)) {
							name = parser.getText();
						}
						if ("duration".equals(localName)) {
							duration = Long.parseLong(parser.getText());

						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					// These flags depend on a closing tag alone, so an element such as an empty
					// read tag sets its flag whatever its content; all of them are cleared at each
					// messageInfo start.
					if ("read".equals(localName)) {
						read = true;
					}
					if ("video".equals(localName)) {
						type = 512;
					}
					if ("fax".equals(localName)) {
						type = 1024;
					}
					if ("urgent".equals(localName)) {
						urgent = true;
					}
					if ("confidential".equals(localName)) {
						confidential = true;
					}
					if ("privacy".equals(localName)) {
						privacy = true;
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// A response with the messages root but no messageInfo yields an empty list. Without
			// the messages root the list is dropped and the method throws.
			if (messagingMessagesFound) {
				if (messageInfosFound && messageInfoFound) {
					final CallLog item = new CallLog();
					item.setId(id);
					item.setTime(time);
					item.setName(name);
					item.setNumber(number);
					item.setType(type);
					item.setRead(read);
					item.setVmDuration(duration);
					item.setUserId(userId);
					item.setUrgent(urgent);
					item.setConfidential(confidential);
					item.setPrivateVm(privacy);
					ret.add(item);
				}
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseVoiceMessagesRequest", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}
		Logger2.logDebug(LOG_TAG, "parseVoiceMessagesRequest#finished");
		return ret;
	}

	/**
	 * Reads one voice message: description becomes the name, mediaType the MIME type, and the
	 * base64 content is decoded into the data. A null reader returns null before createParser is
	 * reached.
	 */
	public Attachment2 parseVoiceMessageData(final Reader rsrc) throws XsiException {
		if (rsrc == null) {
			return null;
		}
		final XmlPullParser parser = createParser(rsrc);
		Attachment2 ret = new Attachment2();

		try {
			String localName = null;
			boolean messageDataFound = false;
			byte[] decoded = null;
			String base64EncodedContent = null;

			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("VoiceMessage".equals(localName)) {
						// this is the first element
						messageDataFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (messageDataFound) {

						if ("content".equals(localName)) {
							base64EncodedContent = parser.getText();
						} else if ("description".equals(localName)) {
							ret.setName(parser.getText());
						} else if ("mediaType".equals(localName)) {
							ret.setMimeType(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			if (messageDataFound) {
				if (base64EncodedContent != null) {
					// Decoding runs only after the whole document has been read. Invalid base64
					// makes Base64.decode throw IllegalArgumentException, which the catch logs.
					decoded = Base64.decode(base64EncodedContent, Base64.DEFAULT);
					ret.setData(decoded);
				}

			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseMessageDataRequest", e);
		}

		// Success is judged by the data alone. The data is set only from a decoded content element
		// under the VoiceMessage root, so a missing root, missing content or failed decode leaves
		// it as Attachment2 was created.
		if (ret.getData() == null) {
			throw new NetworkProblemException();
		}
		Logger2.logDebug(LOG_TAG, "parseMessageDataRequest#finished");
		return ret;
	}

	/**
	 * Parses the listed service results from BroadWorks.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return true if enabled or false if not
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public boolean parseEnabledServices(final Reader rsrc, int serviceCode) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		CallSettingsData ret = new CallSettingsData();

		// Only codes 205, 206 and 208 map to a root tag. Any other code reads only under an
		// element named "Unknown".
		String serviceXMLTag = "Unknown";
		if (serviceCode == 205) {
			serviceXMLTag = "RemoteOffice";
		} else if (serviceCode == 206) {
			serviceXMLTag = "BroadWorksAnywhere";
		} else if (serviceCode == 208) {
			serviceXMLTag = "BroadWorksMobility";
		}

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean serviceFound = false;
			boolean isActive = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (serviceXMLTag.equals(localName)) {
						serviceFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (serviceFound) {
						// The active text counts anywhere after the root has started, and is true
						// only for "true" in any letter case.
						if ("active".equals(localName)) {
							isActive = "true".equalsIgnoreCase(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			if (serviceFound) {
				// The active state is stored in a CallSettingsData under serviceCode and read back
				// with isFeatureEnabled to form the return value.
				ret.setFeatureEnabled(serviceCode, isActive);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return ret.isFeatureEnabled(serviceCode);
	}

	/**
	 * Parses the list of Broadworks Anywhere locations.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return contact list containing the Broadworks Anywhere locations
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public ContactList parseBroadWorksAnywhere(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		ContactList ret = new ContactList();
		final String serviceXMLTag = "BroadWorksAnywhere";
		// The entries list is set up front, because locations are added through getEntries()
		// during the loop.
		ret.setEntries(new ArrayList<>());
		try {
			int eventType = parser.getEventType();

			String localName = null;

			boolean serviceFound = false;
			boolean isLocked = false;
			boolean isLocationsFound = false;
			boolean isLocationFound = false;
			// isCriteria is true inside criteriaActivations. Text there is skipped, so nested
			// description, phone number or active values do not overwrite the location's own.
			boolean isCriteria = false;
			String description = null;
			String phoneNumber = null;
			boolean isActive = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (serviceXMLTag.equals(localName)) {
						serviceFound = true;
					} else if ("locations".equals(localName)) {
						isLocationFound = false;
						isLocationsFound = true;

					} else if ("location".equals(localName)) {
						// A location start tag first adds the location read before it, then clears
						// description, number and active for the new one; isLocationFound is false
						// for the first location.
						if (isLocationFound) {
							AnywhereLocation bwlocation = new AnywhereLocation();
							if (description != null) {
								bwlocation.setDescription(description);
							}
							if (phoneNumber != null) {

								bwlocation.setPhoneNumber(phoneNumber);
							}
							bwlocation.setActive(isActive);
							ret.getEntries().add(bwlocation);
						}

						description = null;
						phoneNumber = null;

						isActive = false;
						isLocationFound = true;

					} else if ("criteriaActivations".equals(localName)) {
						isCriteria = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (serviceFound && !isCriteria) {

						// alertAllLocationsForClickToDialCalls is read anywhere under the root
						// outside the criteria, and becomes the list's locked flag.
						if ("alertAllLocationsForClickToDialCalls".equals(localName)) {
							isLocked = "true".equalsIgnoreCase(parser.getText());
						}
						if (isLocationsFound) {
							if ("description".equals(localName)) {
								description = parser.getText();

							} else if ("phoneNumber".equals(localName)) {
								phoneNumber = parser.getText();
							} else if ("active".equals(localName)) {
								isActive = "true".equalsIgnoreCase(parser.getText());

							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					if ("criteriaActivations".equals(localName)) {
						isCriteria = false;

					}

					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			if (serviceFound) {
				ret.setLocked(isLocked);

				// The last location has no following start tag, so it is added here.
				if (isLocationFound) {
					AnywhereLocation bwlocation = new AnywhereLocation();
					if (description != null) {
						bwlocation.setDescription(description);
					}
					if (phoneNumber != null) {
						bwlocation.setPhoneNumber(phoneNumber);

					}
					bwlocation.setActive(isActive);
					ret.getEntries().add(bwlocation);
				}
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		// the service is enabled if any location is active
		boolean isenabled = false;
		// Entries are walked as core DirectoryEntry objects. The enabled flag becomes true at the
		// first entry whose isFavorite returns true; an empty list gives false.
		for (com.belrito.android.xsilibrary.core.DirectoryEntry bwlocation : ret.getEntries()) {
			if (bwlocation.isFavorite()) {
				isenabled = true;
				break;
			}
		}

		ret.setEnabled(isenabled);

		Logger2.logDebug(LOG_TAG, "parseBroadWorksAnywhereServicesXmlResponse#finished");
		return ret;
	}

	/**
	 * Parses a Broadworks Anywhere location.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return the Broadworks Anywhere location
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public AnywhereLocation parseBroadWorksAnywhereLocation(final Reader rsrc) throws XsiException {
		// Same approach as the location list, for a single location with three extra call flags.
		// Text inside criteriaActivation is skipped, so nested values do not overwrite the
		// location's own.
		final XmlPullParser parser = createParser(rsrc);
		AnywhereLocation ret = new AnywhereLocation();
		final String serviceXMLTag = "BroadWorksAnywhereLocation";
		try {
			int eventType = parser.getEventType();

			String localName = null;

			boolean serviceFound = false;

			boolean isCriteria = false;
			String description = null;
			String phoneNumber = null;
			boolean isActive = false;
			boolean broadworksCallControl = false;
			boolean useDiversionInhibitor = false;
			boolean answerConfirmationRequired = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (serviceXMLTag.equals(localName)) {
						serviceFound = true;
					} else if ("criteriaActivation".equals(localName)) {
						isCriteria = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (serviceFound && !isCriteria) {
						if ("description".equals(localName)) {
							description = parser.getText();
						} else if ("phoneNumber".equals(localName)) {
							phoneNumber = parser.getText();
						} else if ("active".equals(localName)) {
							isActive = "true".equalsIgnoreCase(parser.getText());

						} else if ("broadworksCallControl".equals(localName)) {
							broadworksCallControl = "true".equalsIgnoreCase(parser.getText());

						} else if ("useDiversionInhibitor".equals(localName)) {
							useDiversionInhibitor = "true".equalsIgnoreCase(parser.getText());

						} else if ("answerConfirmationRequired".equals(localName)) {
							answerConfirmationRequired = "true".equalsIgnoreCase(parser.getText());

						}

					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					if ("criteriaActivation".equals(localName)) {
						isCriteria = false;
					}

					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// Description and number are set only if present; the four flags are always set and
			// default to false.
			if (serviceFound) {
				if (description != null) {
					ret.setDescription(description);
				}
				if (phoneNumber != null) {

					ret.setPhoneNumber(phoneNumber);
				}

				ret.setActive(isActive);
				ret.setBroadworksCallControl(broadworksCallControl);
				ret.setUseDiversionInhibitor(useDiversionInhibitor);
				ret.setAnswerConfirmationRequired(answerConfirmationRequired);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "cannot parse BroadWorksAnywhereLoc", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
		return ret;
	}

	/**
	 * Parses the list of settings and features.
	 * 
	 * @param rsrc
	 *            The source for the parser.
	 * @return feature list.
	 * @throws XsiException
	 *             if the response cannot be parsed.
	 */
	public CallSettingsData parseServicesList(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		CallSettingsData ret = new CallSettingsData();

		try {

			// Every service name in document order, kept even when FeatureCodes has no code for
			// it.
			ArrayList<String> servicesList = new ArrayList<String>();

			int eventType = parser.getEventType();

			String localName = null;
			boolean servicesFound = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Services".equals(localName)) {
						servicesFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (servicesFound) {
						if ("name".equals(localName)) {
							final String name = parser.getText();
							if (name != null) {
								servicesList.add(name);
								// Names that FeatureCodes knows are also marked supported under
								// their code; a null code means the name is only listed.
								Integer serviceCode = FeatureCodes.codeFor(name);
								if (serviceCode != null) {
									ret.setFeatureSupported(serviceCode, true);
								}
							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();

			}

			// The names list is attached only when the Services root appeared; otherwise the
			// method throws.
			if (servicesFound) {
				ret.setServiceNames(servicesList);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseServicesXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}
		Logger2.logDebug(LOG_TAG, "parseServicesXmlResponse#finished");
		return ret;
	}

	public String parseImrn(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean imrnFound = false;
			String imrn = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					// The same tag both switches reading on and supplies the value; if several
					// imrn elements occur, the last text wins.
					if ("imrn".equals(localName)) {
						imrnFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (imrnFound) {
						if ("imrn".equals(localName)) {
							imrn = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();

			}

			// Thrown inside the try, so the catch logs it and throws a new
			// NetworkProblemException. createParser's own exceptions, raised before the try, pass
			// through unchanged.
			if (!imrnFound || imrn == null) {
				throw new NetworkProblemException();
			}
			return imrn;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse call session response!", e);
			throw new NetworkProblemException();
		}
	}

	public EndpointRef parseMeetMeConferenceInfo(final String title, final DialEntry bridge, final Reader rsrc, final String type) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean infoFound = false;
			String conferenceId = null;
			String moderatorPin = null;
			String securityPin = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("MeetMeConferencingConferenceInfo".equals(localName)) {
						infoFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (infoFound) {
						if ("conferenceId".equals(localName)) {
							conferenceId = parser.getText();
						} else if ("moderatorPin".equals(localName)) {
							moderatorPin = parser.getText();
						} else if ("securityPin".equals(localName)) {
							securityPin = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();

			}
			// A missing info root throws here, and the catch rethrows it after logging. A null
			// bridge also ends in NetworkProblemException through the same catch.
			if (!infoFound) {
				throw new NetworkProblemException();
			}
			// The conference URI is built from the bridge note. Example: note "N" and id "42" give
			// "N/conference/42". The type string "Reservationless" and active flag true are fixed.
			final EndpointRef confref = new EndpointRef(bridge, conferenceId, title, "Reservationless", true, type, bridge.getNote() + "/conference/" + conferenceId);
			confref.setModeratorPin(moderatorPin);
			confref.setSecurityPin(securityPin);
			return confref;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse call session response!", e);
			throw new NetworkProblemException();
		}
	}

	/**
	 * Checks a response only through createParser. A null reader, an html root or an ErrorInfo
	 * root throws; anything else returns normally, and the parser is discarded.
	 */
	public void validateResponse(final Reader rsrc) throws XsiException {
		createParser(rsrc);
	}

	public KeyValuePair parseCallStart(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean infoFound = false;
			String callId = null;
			String externalTrackingId = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("CallStartInfo".equals(localName)) {
						infoFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (infoFound) {
						if ("callId".equals(localName)) {
							callId = parser.getText();
						} else if ("externalTrackingId".equals(localName)) {
							externalTrackingId = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();

			}
			// Only the CallStartInfo root is required; callId or externalTrackingId is null in the
			// pair when its element is missing.
			if (!infoFound) {
				throw new NetworkProblemException();
			}
			return new KeyValuePair(callId, externalTrackingId);
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse call start response!", e);
			throw new NetworkProblemException();
		}
	}

	/**
	 * Reads devices by walking the parser directly instead of the shared switch loop. The outer
	 * loop runs until the AccessDevices end tag. Each start tag it meets opens a new
	 * ServiceSetting, and the inner loop reads that device's children until the accessDevice end
	 * tag, after which the device is added.
	 */
	public ArrayList<ServiceSetting> parseAccessDevices(final Reader rsrc) throws XsiException {
		ArrayList<ServiceSetting> list = new ArrayList<ServiceSetting>();
		final XmlPullParser parser = createParser(rsrc);
		ServiceSetting device = null;
		try {
			int eventType = parser.getEventType();

			// Begins on the root start tag left by createParser; the loop condition needs both the
			// event type and the tag name.
			String localName = parser.getName();

			// read until the closing AccessDevices tag
			while (eventType != XmlPullParser.END_TAG || !"AccessDevices".equals(localName)) {
				eventType = parser.next();
				localName = parser.getName();
				// Any start tag at this level counts as a device, not only accessDevice.
				if (eventType == XmlPullParser.START_TAG) {
					device = new ServiceSetting();

					while (eventType != XmlPullParser.END_TAG || !"accessDevice".equals(localName)) {
						// Each simple child is read by stepping to its text and then onto its end
						// tag. eventType is not updated by these steps; the next() at the bottom
						// of the inner loop moves past the end tag. An empty element skips the
						// setter.
						if ("deviceName".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								// Mapping: deviceName to number, deviceLevel to label, deviceType
								// to state, endpointType to reference, deviceLinePort to detail
								// and deviceTypeUrl to mode.
								device.setNumber(parser.getText());
								parser.next();
							}

						} else if ("deviceLevel".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								device.setLabel(parser.getText());
								parser.next();
							}

						} else if ("deviceType".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								device.setState(parser.getText());
								parser.next();
							}

						} else if ("endpointType".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								device.setReference(parser.getText());
								parser.next();
							}

						} else if ("deviceLinePort".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								device.setDetail(parser.getText());
								parser.next();
							}

						} else if ("deviceTypeUrl".equals(localName) && eventType == XmlPullParser.START_TAG) {
							if (parser.next() == XmlPullParser.TEXT) {
								device.setMode(parser.getText());
								parser.next();
							}

						} else if ("deviceUserNamePassword".equals(localName) && eventType == XmlPullParser.START_TAG) {
							// Credentials sit one level deeper and are read until this element's
							// end tag: userName goes to target and password to option.
							while (eventType != XmlPullParser.END_TAG || !"deviceUserNamePassword".equals(localName)) {
								eventType = parser.next();
								localName = parser.getName();

								if ("userName".equals(localName) && eventType == XmlPullParser.START_TAG) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										device.setTarget(parser.getText());
										eventType = parser.next();
									}
								} else if ("password".equals(localName) && eventType == XmlPullParser.START_TAG) {
									eventType = parser.next();
									if (eventType == XmlPullParser.TEXT) {
										device.setOption(parser.getText());
										eventType = parser.next();
									}

								}
							}
						}
						eventType = parser.next();
						localName = parser.getName();

					}

					list.add(device);
				}

			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse device response!", e);
			// Any failure discards every device read so far and leads to NetworkProblemException.
			list = null;
		}

		if (list == null) {
			throw new NetworkProblemException();
		}

		return list;
	}

	/**
	 * Returns the text of the last token element, or null when there is none or reading failed.
	 * Apart from createParser's exceptions, it never throws.
	 */
	public String parseDeviceToken(final Reader rsrc) throws XsiException {
		String ret = null;
		final XmlPullParser parser = createParser(rsrc);

		try {
			int eventType = parser.getEventType();

			String token = null;
			boolean tokenFound = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					final String localName = parser.getName();
					// The flag is set only while the most recent start tag is token, and is
					// cleared at any other start tag or end tag, so only text directly inside
					// token is taken.
					if ("token".equals(localName)) {
						tokenFound = true;
					} else {
						tokenFound = false;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (tokenFound) {
						token = parser.getText();
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					tokenFound = false;
					break;
				}
				}
				eventType = parser.next();
			}
			ret = token;
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse device token", e);
		}

		Logger2.logDebug(LOG_TAG, "parseDeviceTokenXmlResponse#finished");
		return ret;
	}

	public String parseCallRecording(final Reader rsrc) throws XsiException {
		String serviceName = null;
		final XmlPullParser parser = createParser(rsrc);

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean callRecordingFound = false;
			boolean recordingMode = false;
			String mode = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("CallRecording".equals(localName)) {
						callRecordingFound = true;
					} else if ("recordingMode".equals(localName)) {
						recordingMode = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (callRecordingFound) {
						if ("recordingMode".equals(localName)) {
							mode = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// recordingMode is marked by its start tag, but mode comes from its text; an empty
			// recordingMode element leaves mode null, and the method throws.
			if (callRecordingFound && recordingMode) {
				serviceName = mode;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse call recording", e);
		}

		if (serviceName == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseCallRecordingServicesXmlResponse#finished");
		return serviceName;
	}

	public ServiceMap parseFacCodes(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		final ArrayList<CallService> facs = new ArrayList<CallService>();

		try {
			int eventType = parser.getEventType();

			String localName = null;

			boolean isFACs = false;
			// isFAC marks an open featureAccessCode; a new FAC root resets it.
			boolean isFAC = false;

			String featureName = "";
			boolean featureNameFound = false;
			String featureCode = "";
			boolean featureCodeFound = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("FAC".equals(localName)) {
						isFACs = true;
						isFAC = false;
					} else if ("featureAccessCode".equals(localName)) {
						isFAC = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (isFACs && isFAC) {
						if ("codeName".equals(localName)) {
							featureName = parser.getText();
							featureNameFound = true;
						} else if ("code".equals(localName)) {
							// A code counts only after its codeName, so a code that comes before
							// its name in the same entry is skipped.
							if (featureNameFound) {
								featureCode = parser.getText();
								featureCodeFound = true;
							}
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}

				// Checked after every event. Once both halves are present, the pair is stored and
				// the flags cleared, so further code text in the same entry is ignored until the
				// next featureAccessCode start.
				if (isFACs && isFAC && featureNameFound && featureCodeFound) {
					CallService feature = new CallService(featureName, featureCode);
					facs.add(feature);
					// reset for next
					isFAC = false;
					featureNameFound = false;
					featureCodeFound = false;
				}

				eventType = parser.next();

			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse FACs", e);
			facs.clear();
		}

		// An empty result counts as failure, whether the list was empty, the root was missing or
		// reading failed.
		if (facs.isEmpty()) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseFACXmlResponse#finished");
		return new ServiceMap(facs);
	}

	public UserProfileData parseUserProfile(final Reader rsrc) throws XsiException {
		UserProfileData profile = null;
		final XmlPullParser parser = createParser(rsrc);

		try {
			String localName = null;

			boolean isProfile = false;
			String userId = null;
			String firstName = null;
			String lastName = null;
			String number = null;
			String groupId = null;
			String serviceProvider = null;
			// isEnterprise comes from an attribute of the serviceProvider start tag, not from
			// text. enterprise is true only for "true" in any letter case, and stays false when
			// the attribute is missing.
			String isEnterprise = "false";
			boolean enterprise = false;
			String passwordExpiresDays = null;
			String countryCode = null;
			String extension = null;
			String emailAddress = null;
			String impId = null;
			String nationalPrefix = null;
			String portalPasswordChange = null;
			String fac = null;
			String registrations = null;

			int eventType = parser.getEventType();

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Profile".equals(localName)) {
						isProfile = true;
					}
					if ("serviceProvider".equals(localName)) {
						String checkIsEnterprise = parser.getAttributeValue(null, "isEnterprise");
						if (checkIsEnterprise != null) {
							isEnterprise = checkIsEnterprise;
							enterprise = "true".equalsIgnoreCase(isEnterprise);
						}
					}
					break;
				}

				case XmlPullParser.TEXT: {
					if (isProfile) {
						if ("userId".equals(localName)) {
							userId = parser.getText();
						} else if ("firstName".equals(localName)) {
							firstName = parser.getText();
						} else if ("lastName".equals(localName)) {
							lastName = parser.getText();
						} else if ("number".equals(localName)) {
							number = parser.getText();
						} else if ("groupId".equals(localName)) {
							groupId = parser.getText();
						} else if ("serviceProvider".equals(localName)) {
							serviceProvider = parser.getText();
						} else if ("passwordExpiresDays".equals(localName)) {
							passwordExpiresDays = parser.getText();
						} else if ("impId".equals(localName)) {
							impId = parser.getText();
						} else if ("emailAddress".equals(localName)) {
							emailAddress = parser.getText();
						} else if ("countryCode".equals(localName)) {
							countryCode = parser.getText();
						} else if ("nationalPrefix".equals(localName)) {
							nationalPrefix = parser.getText();
						} else if ("extension".equals(localName)) {
							extension = parser.getText();
						} else if ("portalPasswordChange".equals(localName)) {
							portalPasswordChange = parser.getText();
						} else if ("registrations".equals(localName)) {
							registrations = parser.getText();
						} else if ("fac".equals(localName)) {
							fac = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			// All fields are copied even when null; only the Profile root is required, and without
			// it the method throws.
			if (isProfile) {
				profile = new UserProfileData();
				profile.setUserId(userId);
				profile.setFirstName(firstName);
				profile.setLastName(lastName);
				profile.setOwnPhoneNumber(number);
				profile.setGroupId(groupId);
				profile.setServiceProvider(serviceProvider);
				profile.setEnterprise(enterprise);
				profile.setPasswordExpiresDays(passwordExpiresDays);
				profile.setCountryCode(countryCode);
				profile.setExtension(extension);
				profile.setEmailAddress(emailAddress);
				profile.setImpId(impId);
				profile.setNationalPrefix(nationalPrefix);
				profile.setPortalPasswordChange(portalPasswordChange);
				profile.setFac(fac);
				profile.setRegistrations(registrations);
			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse Profile", e);
			profile = null;
		}

		if (profile == null) {
			throw new NetworkProblemException();
		}

		return profile;
	}

	public NameList parseCallsList(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		// Collects the callId text of each call element under the Calls root.
		NameList ret = new NameList();
		ret.setNames(new ArrayList<String>());
		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean lfound = false;
			boolean entryFound = false;
			String name = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Calls".equals(localName)) {
						lfound = true;
					} else if ("call".equals(localName)) {
						if (lfound) {
							entryFound = true;
						}
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (entryFound) {
						if ("callId".equals(localName)) {
							name = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if ("call".equals(parser.getName())) {
						// A call is added at its end tag if it had a callId. entryFound is
						// cleared, so text between calls is ignored.
						if (entryFound && name != null) {
							ret.getNames().add(name);
							name = null;
						}
						entryFound = false;

					}

					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			if (lfound) {
				// Adds a callId whose call element had not closed when the document ended.
				if (name != null) {
					ret.getNames().add(name);
				}
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseRetreiveAllCallsXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseRetreiveAllCallsXmlResponse#finished");
		return ret;
	}

	public PhoneNumbers parseCallDetails(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		PhoneNumbers number = new PhoneNumbers();
		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean cfound = false;
			boolean rfound = false;
			String name = null;
			String address = null;
			String userDnInfo = null;
			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Call".equals(localName)) {
						cfound = true;
					} else if ("remoteParty".equals(localName)) {
						if (cfound) {
							rfound = true;
						}
					}
					break;
				}
				case XmlPullParser.TEXT: {
					// name, address and userDN are read only inside remoteParty under a Call root.
					if (rfound) {
						if ("name".equals(localName)) {
							name = parser.getText();
						}
						if ("address".equals(localName)) {
							address = parser.getText();
						}
						if ("userDN".equals(localName)) {
							userDnInfo = parser.getText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					if ("remoteParty".equals(localName)) {
						rfound = false;
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
			// Both a Call and a remoteParty must have been seen; name becomes the primary number.
			if (cfound && rfound) {
				number.setPrimaryNumber(name);

				// userDN text is split on semicolons: the first part becomes the secondary number
				// and the second part, if any, the label. Example: "1234;abc" gives "1234" and
				// label "abc". Without userDN, the address is used as the secondary number.
				if (!TextUtils.isEmpty(userDnInfo)) {
					final String[] userDn = userDnInfo.split(";");
					number.setSecondaryNumber(userDn[0]);
					if (userDn.length > 1) {
						number.setLabel(userDn[1]);
					}
				} else {
					number.setSecondaryNumber(address);
				}
			} else {
				number = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseRetreiveCallDetailsXmlResponse", e);
			number = null;
		}

		if (number == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseRetreiveCallDetailsXmlResponse#finished");
		return number;
	}

	/**
	 * Reads the baseline version and the patched commands. Each patchedCommand with a uri becomes
	 * a ServiceGroup, holding one ServiceItem per version element that had a value, each with its
	 * feature texts.
	 */
	public VersionInfo2 parseServerVersion(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		final ArrayList<ServiceGroup> groups = new ArrayList<ServiceGroup>();
		String baseVersion = null;
		String serviceVersion = null;
		String serviceUri = null;
		ArrayList<String> features = null;
		ArrayList<ServiceItem> items = null;

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean versionsFound = false;
			boolean commandsFound = false;
			boolean baselineFound = false;
			boolean patchedFound = false;
			boolean versionFound = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Versions".equals(localName)) {
						versionsFound = true;
					} else if ("commands".equals(localName)) {
						if (versionsFound) {
							commandsFound = true;
						}
					} else if ("baseline".equals(localName)) {
						if (commandsFound) {
							baselineFound = true;
						}
					} else if ("patchedCommand".equals(localName)) {
						if (commandsFound) {
							// A new item list per patched command, so groups never share an item
							// list.
							items = new ArrayList<ServiceItem>();
							patchedFound = true;
						}
					} else if ("version".equals(localName)) {
						if (patchedFound) {
							// A new feature list per version; ServiceItem is constructed with this
							// list.
							features = new ArrayList<String>();
							versionFound = true;
						}
					}
					break;
				}
				case XmlPullParser.TEXT: {
					// Text is matched by tag name, and the container flags decide whether it
					// counts. Baseline text counts only after Versions and commands have started.
					if ("baseline".equals(localName)) {
						if (baselineFound) {
							baseVersion = parser.getText();
						}
					} else if ("uri".equals(localName)) {
						if (patchedFound) {
							serviceUri = parser.getText();
						}
					} else if ("value".equals(localName)) {
						if (versionFound) {
							serviceVersion = parser.getText();
						}
					} else if ("feature".equals(localName)) {
						if (versionFound) {
							String feature = parser.getText();
							features.add(feature);
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					if ("patchedCommand".equals(localName)) {
						if (serviceUri != null && items != null) {
							groups.add(new ServiceGroup(serviceUri, items));
						}
						serviceUri = null;
						items = null;
						patchedFound = false;
					} else if ("version".equals(localName)) {
						// A version without a value is dropped together with its features.
						if (serviceVersion != null) {
							items.add(new ServiceItem(serviceVersion, features));
						}
						serviceVersion = null;
						versionFound = false;
						features = null;
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();

			}
			// The baseline is required. Without all three of Versions, commands and baseline the
			// method throws, even if groups were found.
			if (!versionsFound || !commandsFound || !baselineFound) {
				baseVersion = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse server version", e);
			baseVersion = null;
		}

		if (baseVersion == null) {
			throw new NetworkProblemException();
		}

		return new VersionInfo2(baseVersion, groups);
	}

	/**
	 * Reads a collaboration bridge and its rooms into a DirectoryInfo. Unlike most methods here,
	 * it returns null instead of throwing when reading fails. It returns the empty DirectoryInfo
	 * when no Collaborate root appears; only createParser's exceptions are thrown.
	 */
	public DirectoryInfo parseCollaborate(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		DirectoryInfo info = new DirectoryInfo();

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean collabFound = false;
			boolean bridgeFound = false;
			ArrayList<DirectoryItem> rooms = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("Collaborate".equals(localName)) {
						collabFound = true;
					} else if ("bridgeInfo".equals(localName)) {
						if (collabFound) {
							bridgeFound = true;
						}
					} else if ("rooms".equals(localName)) {
						if (collabFound) {
							// Entering rooms also sets bridgeFound so that room elements are
							// handled; the rooms list is attached to info when rooms closes.
							rooms = new ArrayList<DirectoryItem>();
							bridgeFound = true;
						}
					} else if ("room".equals(localName)) {
						if (bridgeFound) {
							// parseRoom consumes everything up to the room's end tag, so its
							// children never reach this loop's text case.
							final DirectoryItem room = parseRoom(localName, parser);
							rooms.add(room);
						}
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (bridgeFound) {
						// Stored on DirectoryInfo: bridgeID as name, phonenumber as URL, extension
						// as description, and maxParticipants as count. A non-numeric count makes
						// the whole method return null.
						if ("bridgeID".equals(localName)) {
							info.setName(parser.getText());
						} else if ("phonenumber".equals(localName)) {
							info.setUrl(parser.getText());
						} else if ("extension".equals(localName)) {
							info.setDescription(parser.getText());
						} else if ("maxParticipants".equals(localName)) {
							info.setCount(Integer.parseInt(parser.getText()));
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					if ("bridgeInfo".equals(localName)) {
						bridgeFound = false;
					} else if ("rooms".equals(localName)) {
						info.setEntries(rooms);
						bridgeFound = false;
					}
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse UVS data", e);
			info = null;
		}

		return info;
	}

	/**
	 * Reads one room element; the parser is positioned on its start tag and is
	 * left on its end tag.
	 */
	private DirectoryItem parseRoom(final String elemName, final XmlPullParser parser) throws Exception {
		final DirectoryItem ret = new DirectoryItem();
		String localName = elemName;

		// Starts as if on the start tag, so the first pass only advances. Text is matched against
		// the last child start tag, which each end tag clears. Mapping: roomId to number, roomType
		// to name and name to label.
		int eventType = XmlPullParser.START_TAG;
		do {
			if (eventType == XmlPullParser.TEXT) {
				if ("roomId".equals(localName)) {
					ret.setNumber(parser.getText());
				} else if ("roomType".equals(localName)) {
					ret.setName(parser.getText());
				} else if ("name".equals(localName)) {
					ret.setLabel(parser.getText());
				}
			}
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				localName = parser.getName();
			} else if (eventType == XmlPullParser.END_TAG) {
				localName = null;
			}

		} while (eventType != XmlPullParser.END_TAG || !elemName.equals(parser.getName()));
		return ret;
	}

	/**
	 * Creates a new XML pull parser based on the supplied source stream and
	 * moves it to the first event.
	 * 
	 * @param rsrc
	 *            The source stream.
	 * @return The XML pull parser.
	 * @throws NetworkProblemException
	 *             When the source is missing or the parser cannot be created.
	 * @throws XsiException
	 *             When the message body is an HTML page or reports an error.
	 */
	private XmlPullParser createParser(final Reader rsrc) throws XsiException {
		if (rsrc == null) {
			throw new NetworkProblemException();
		}

		String tag;
		XmlPullParser parser;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName return local names without prefixes, which every
			// tag comparison in this class relies on.
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
			// After setInput, the next() call moves off the document start to the first event,
			// normally the root start tag, so callers' loops can begin from getEventType on the
			// root.
			parser.setInput(rsrc);

			// move to the first event
			parser.next();
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot createXmlPullParser", e);
			throw new NetworkProblemException();
		}

		// check the start tag name
		tag = parser.getName();
		// An html root, compared without case, gives a plain XsiException. An ErrorInfo root is
		// read to its end, and the exception built from it is thrown.
		if ("html".equalsIgnoreCase(tag)) {
			throw new XsiException();
		} else if ("ErrorInfo".equals(tag)) {
			throw parseErrorInfo(parser);
		}

		return parser;
	}

	/**
	 * Parses the error response from the Xtended Services Server.
	 * 
	 * @param parser
	 *            The XML pull parser attached to the response body.
	 * @return The exception corresponding to the error response: an
	 *         <code>XsiRequestException</code> when a summary was found, a
	 *         <code>NetworkProblemException</code> if the response could not
	 *         be read, otherwise a plain <code>XsiException</code>.
	 */
	private XsiException parseErrorInfo(final XmlPullParser parser) {
		String summary = null;
		// The error code stays 0 when the response has no errorCode element.
		int id = 0;
		boolean ok = true;
		boolean errorInfoFound = false;

		try {
			int evt;
			String tag = null;
			evt = parser.getEventType();
			// Reads the rest of the document. Text is matched against the last start tag, which
			// each end tag clears.
			while (true) {
				if (evt == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (evt == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("ErrorInfo".equals(tag)) {
						errorInfoFound = true;
					}
				} else if (evt == XmlPullParser.TEXT) {
					if ("summary".equals(tag)) {
						summary = parser.getText();
					} else if ("errorCode".equals(tag)) {
						String errorId = parser.getText();
						// A non-numeric errorCode throws, stops reading and marks the read as
						// failed; a summary read before it still produces an XsiRequestException.
						id = Integer.parseInt(errorId);
					}
				} else if (evt == XmlPullParser.END_TAG) {
					tag = null;
				}
				evt = parser.next();
			}
		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "Cannot parse error response!", e);
			ok = false;
		}

		// Example: summary "X" with errorCode "7" gives an XsiRequestException with status (7,
		// "X"), and a summary without a code gives (0, "X"). An empty or missing summary falls
		// through to the checks below.
		if (errorInfoFound && !TextUtils.isEmpty(summary)) {
			return new XsiRequestException(new ResultStatus(id, summary));
		}

		if (!ok) {
			// the error response could not be read
			return new NetworkProblemException();
		}
		return new XsiException();
	}

	/**
	 * Reads the settings without checking any root element, so matching tags anywhere in the body
	 * are used; the result is never null unless reading fails.
	 */
	public ServiceUpdate parsePersonalAssistance(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		ServiceUpdate ret = new ServiceUpdate();

		try {
			int eventType = parser.getEventType();

			String localName = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();

					break;
				}
				case XmlPullParser.TEXT: {
					// Mapping: presence to number, enableExpirationTime to enabled, expirationTime
					// to target, enableTransferToAttendant to forwarding, attendantNumber to
					// label, ringSplash to notify. The boolean tags are compared with "true"
					// case-sensitively, unlike the rest of this class.
					if ("presence".equals(localName)) {
						ret.setNumber(parser.getText());
					}
					if ("enableExpirationTime".equals(localName)) {
						ret.setEnabled("true".equals(parser.getText()));
					}
					if ("expirationTime".equals(localName)) {
						ret.setTarget(parser.getText());
					}
					if ("enableTransferToAttendant".equals(localName)) {
						ret.setForwarding("true".equals(parser.getText()));
					}
					if ("attendantNumber".equals(localName)) {
						ret.setLabel(parser.getText());
					}
					if ("ringSplash".equals(localName)) {
						ret.setNotify("true".equals(parser.getText()));
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parsePersonalAssistanceServicesXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		return ret;
	}

	public HashMap<String, String> parseVoiceMessageCounts(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		HashMap<String, String> counts = new HashMap<String, String>();

		try {
			int eventType = parser.getEventType();

			String localName = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();

					break;
				}
				case XmlPullParser.TEXT: {
					// Counts are stored as raw text under newVM, oldVM, newUrgentVM and
					// oldUrgentVM. A missing element leaves its key absent, and no root element is
					// checked.
					if ("newMessages".equals(localName)) {
						counts.put("newVM", parser.getText());
					} else if ("oldMessages".equals(localName)) {
						counts.put("oldVM", parser.getText());
					} else if ("newUrgentMessages".equals(localName)) {
						counts.put("newUrgentVM", parser.getText());
					} else if ("oldUrgentMessages".equals(localName)) {
						counts.put("oldUrgentVM", parser.getText());
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parsePendingVoiceMessagesResponse", e);
			counts = null;
		}

		if (counts == null) {
			throw new NetworkProblemException();
		}

		return counts;
	}

	/**
	 * Accepts both a list of mobileIdentity elements and a single identity root, and returns the
	 * identities found. On a read failure it logs and returns what was gathered so far instead of
	 * throwing.
	 */
	public ArrayList<IdentityData> parseMobileIdentities(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		ArrayList<IdentityData> ret = new ArrayList<IdentityData>();

		try {
			int eventType = parser.getEventType();

			String identityUri = "";
			boolean enableAlerting = false;

			String mobileNumber = "";

			String localName = null;

			boolean mobileEntryFound = false;
			boolean useMobilityCallingLineID = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("mobileIdentity".equals(localName) || "BroadWorksMobilityMobileIdentity".equals(localName)) {
						mobileEntryFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (mobileEntryFound) {
						if ("mobileNumber".equals(localName)) {
							mobileNumber = parser.getText();

						} else if ("identityUri".equals(localName)) {
							identityUri = parser.getText();

						} else if ("enableAlerting".equals(localName)) {
							enableAlerting = Boolean.parseBoolean(parser.getText());
						} else if ("useMobilityCallingLineID".equals(localName)) {
							useMobilityCallingLineID = Boolean.parseBoolean(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();

					if ("mobileIdentity".equals(localName)) {

						// Add entry to list if it is valid
						if (!TextUtils.isEmpty(mobileNumber) && !TextUtils.isEmpty(identityUri)) {
							ret.add(new IdentityData(mobileNumber, identityUri, enableAlerting));
							mobileNumber = "";
							identityUri = "";
						}
						mobileEntryFound = false;
					} else if ("BroadWorksMobilityMobileIdentity".equals(localName)) {
						// The single-identity form is added without the emptiness check and also
						// carries the calling-line flag.
						IdentityData identity = new IdentityData(mobileNumber, identityUri, enableAlerting);
						identity.setUseMobilityCallingLineId(useMobilityCallingLineID);
						ret.add(identity);
					}

					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "cannot parse BroadWorks mobile identities", e);
		}

		return ret;

	}

	/**
	 * Returns the text of the last element named token in any letter case, or null when there is
	 * none; every exception reaches the caller unchanged.
	 */
	public String parseToken(final Reader rsrc) throws Exception {
		final XmlPullParser parser = createParser(rsrc);
		String ret = null;

		try {
			String localName = null;
			int eventType = parser.getEventType();
			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					break;
				}
				case XmlPullParser.TEXT: {
					final String value = parser.getText();
					if ("token".equalsIgnoreCase(localName)) {

						ret = value;
					}

					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			throw e;
		}

		return ret;
	}

	/**
	 * Collects phone numbers under the portal root's phoneNumbers container. Each is added at its
	 * end tag when non-empty, and a read failure throws NetworkProblemException.
	 */
	public List<String> parseAnywherePortalNumbers(final Reader rsrc) throws XsiException {
		boolean noError = true;
		final XmlPullParser parser = createParser(rsrc);
		List<String> numbers = new ArrayList<String>();

		try {
			int eventType = parser.getEventType();

			String localName = null;

			boolean portalFound = false;
			boolean portalNumbersFound = false;

			String phoneNumber = null;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if ("BroadWorksAnywherePortal".equals(localName)) {
						portalFound = true;

					} else if ("phoneNumbers".equals(localName)) {
						portalNumbersFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (portalFound && portalNumbersFound) {
						if ("phoneNumber".equals(localName)) {
							phoneNumber = parser.getText();

						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = parser.getName();
					if (portalFound && portalNumbersFound) {
						if ("phoneNumber".equals(localName)) {

							// Add entry to list if it is valid
							if (!TextUtils.isEmpty(phoneNumber)) {
								numbers.add(phoneNumber);
								phoneNumber = null;
							}

						}
					}
					localName = null;

					break;
				}
				}
				eventType = parser.next();
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, e.getMessage(), e);
			noError = false;
		}

		if (!noError) {
			throw new NetworkProblemException();
		}

		return numbers;

	}

	public boolean parseCallingLineIdBlocking(final Reader rsrc) throws XsiException {
		final XmlPullParser parser = createParser(rsrc);
		CallSettingsData ret = new CallSettingsData();

		final String serviceXMLTag = "CallingLineIDDeliveryBlocking";

		try {
			int eventType = parser.getEventType();

			String localName = null;
			boolean serviceFound = false;
			boolean isActive = false;

			// iterate through XML until end of document is reached
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					localName = parser.getName();
					if (serviceXMLTag.equals(localName)) {
						serviceFound = true;
					}
					break;
				}
				case XmlPullParser.TEXT: {
					if (serviceFound) {
						if ("active".equals(localName)) {
							isActive = "true".equalsIgnoreCase(parser.getText());
						}
					}
					break;
				}
				case XmlPullParser.END_TAG: {
					localName = null;
					break;
				}
				}
				eventType = parser.next();
			}

			if (serviceFound) {
				// Same pattern as parseEnabledServices with a fixed root tag; the active state is
				// stored in CallSettingsData under code 223 and read back from there.
				ret.setFeatureEnabled(223, isActive);
			} else {
				ret = null;
			}

		} catch (Exception e) {
			Logger2.logException(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse", e);
			ret = null;
		}

		if (ret == null) {
			throw new NetworkProblemException();
		}

		Logger2.logDebug(LOG_TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
		return ret.isFeatureEnabled(223);
	}
}
