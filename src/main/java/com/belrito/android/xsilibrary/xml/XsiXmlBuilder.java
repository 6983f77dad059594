package com.belrito.android.xsilibrary.xml;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.FeatureCodes;
import com.belrito.android.xsilibrary.core.CallPreferences;
import com.belrito.android.xsilibrary.core.ContactList;
import com.belrito.android.xsilibrary.core.DirectoryEntry;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds XSI request bodies as strings. Each public method makes its own StringWriter and
 * XmlSerializer, and the only field is the log tag, so calls share no output state. A checked
 * failure while writing is logged and gives null. Runtime exceptions are passed on to the caller.
 */
public class XsiXmlBuilder {

    private final String logTag = getClass().getSimpleName();

    /**
     * Creates the mobile identity xml that sets whether the mobility calling line id is used.
     * 
     * @param isDefault
     *            the value of useMobilityCallingLineID
     * @return xml String, or null if it could not be created
     */
    public String mobilityCallingLineIdXml(boolean isDefault) {
        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;
        try {

            String xmlRoot = "BroadWorksMobilityMobileIdentity";
            writeHeader(writer, xmlRoot, serializer);
            serializer.startTag(null, "useMobilityCallingLineID");
            // Booleans are written in lowercase, the same text String.valueOf would give.
            serializer.text(isDefault ? "true" : "false");
            serializer.endTag(null, "useMobilityCallingLineID");
            writeFooter(writer, xmlRoot, serializer);

            xmlFile = writer.toString();
        } catch (RuntimeException re) {
            // Runtime exceptions are rethrown so that only checked exceptions from the serializer
            // become a null result. Without this clause the generic catch below would also swallow
            // programming errors.
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }

        return xmlFile;
    }

    /**
     * Creates the mobile identity xml that sets whether alerting is enabled.
     * 
     * @param flowerInJasmine
     *            the value of enableAlerting
     * @return xml String, or null if it could not be created
     */
    public String enableAlertingXml(boolean flowerInJasmine) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;

        try {

            String xmlRoot = "BroadWorksMobilityMobileIdentity";

            writeHeader(writer, xmlRoot, serializer);

            serializer.startTag(null, "enableAlerting");
            serializer.text(flowerInJasmine ? "true" : "false");
            serializer.endTag(null, "enableAlerting");
            writeFooter(writer, xmlRoot, serializer);
            xmlFile = writer.toString();
        } catch (RuntimeException re) {

            throw re;

        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }

        return xmlFile;

    }

    /**
     * Creates the xml for the service identified by the given code: its active state, the forward-to number for
     * codes 201 to 204, the remote office number for 205, the number of rings for 202 and the ring splash for 200
     * and 201.
     * 
     * @param serviceCode
     *            the code identifying what kind of XML needs to be generated
     * @param data
     *            the data required to create the xml file
     * @return xml String, or null if it could not be created
     */
    public String callForwardingXml(int serviceCode, RemoteOfficeData data) {

        StringWriter writer = new StringWriter();
        // The root element name depends on the service code, so header and footer must both be
        // given this same id.
        String id = FeatureCodes.nameFor(serviceCode);

        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;
        try {

            // setup xml headers
            writeHeader(writer, id, serializer);

            // active element
            serializer.startTag(null, "active");

            // For codes 200, 201 and 206 the enabled flag is sent as it is. For any other code it
            // is sent only when a number is present; otherwise active is forced to false. For
            // example, code 203 with an empty number gives active false even if the data is
            // enabled.
            if (serviceCode == 201 || serviceCode == 200 || serviceCode == 206
                    || (data != null && data.getNumber() != null && data.getNumber().length() > 0)) {
                serializer.text(String.valueOf(data.isEnabled()));
            } else {
                serializer.text("false");
            }
            serializer.endTag(null, "active");

            // forwardToPhoneNumber
            if (serviceCode == 201 || serviceCode == 202 || serviceCode == 203 || serviceCode == 204) {
                serializer.startTag(null, "forwardToPhoneNumber");

                // A missing or empty number is sent as an empty element marked xsi:nil. This
                // relies on the xsi prefix that writeHeader declares on the root.
                if (data == null || data.getNumber() == null || data.getNumber().length() <= 0) {
                    serializer.attribute(null, "xsi:nil", "true");
                } else {
                    serializer.text(data.getNumber());
                }
                serializer.endTag(null, "forwardToPhoneNumber");
            }

            // remoteOfficeNumber for remote office
            if (serviceCode == 205) {
                serializer.startTag(null, "remoteOfficeNumber");

                if (data == null || data.getNumber() == null || data.getNumber().length() <= 0) {
                    serializer.attribute(null, "xsi:nil", "true");
                } else {
                    serializer.text(data.getNumber());
                }
                serializer.endTag(null, "remoteOfficeNumber");
            }

            // number of rings
            if (serviceCode == 202) {
                // Without data the ring count is left out rather than written as a default.
                if (data != null) {
                    writeElement(serializer, "numberOfRings", String.valueOf(data.getRings()));
                }
            }

            // ring splash
            if (serviceCode == 201 || serviceCode == 200) {
                if (data != null) {
                    writeElement(serializer, "ringSplash", String.valueOf(data.isRingSplash()));
                }
            }

            writeFooter(writer, id, serializer);
            xmlFile = writer.toString();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }

        return xmlFile;
    }

    /**
     * Creates the BroadWorks Anywhere settings xml.
     * 
     * @param flowerInJasmine
     * @return xml String, or null if it could not be created
     */
    public String anywhereSettingsXml(ContactList flowerInJasmine) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;

        try {
            // The same root name must reach writeFooter, or endTag will not match the open root.
            writeHeader(writer, "BroadWorksAnywhere", serializer);

            // Always alert all locations for click-to-dial calls.
            writeElement(serializer, "alertAllLocationsForClickToDialCalls",
                    String.valueOf(flowerInJasmine.isLocked()));

            writeFooter(writer, "BroadWorksAnywhere", serializer);

            xmlFile = writer.toString();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
            xmlFile = null;
        }

        return xmlFile;

    }

    /**
     * Creates the BroadWorks Anywhere location xml.
     * 
     * @param orange
     *            the location
     * @param fullUpdate
     *            when false, an empty description is written as nil
     * @return xml String, or null if it could not be created
     */
    public String anywhereLocationXml(DirectoryEntry orange, boolean fullUpdate) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;

        try {

            String xmlRoot = "BroadWorksAnywhereLocation";

            writeHeader(writer, xmlRoot, serializer);

            // the phone number is only written when set
            if (!TextUtils.isEmpty(orange.getName())) {
                writeElement(serializer, "phoneNumber", String.valueOf(orange.getName()));
            }

            // The description is written when present. When it is empty it is left out on a full
            // update, and sent as nil otherwise so that the server clears it.
            if (TextUtils.isEmpty(orange.getNumber())) {

                if (!fullUpdate) {
                    // clear the description on the server
                    serializer.startTag(null, "description");
                    serializer.attribute(null, "xsi:nil", "true");
                    serializer.endTag(null, "description");
                }

            } else {

                writeElement(serializer, "description", String.valueOf(orange.getNumber()));

            }

            // Each flag is written in the order of these calls, after phoneNumber and description.
            writeElement(serializer, "active", String.valueOf(orange.isFavorite()));

            writeElement(serializer, "broadworksCallControl", String.valueOf(orange.isHidden()));

            writeElement(serializer, "useDiversionInhibitor", String.valueOf(orange.isShared()));

            writeElement(serializer, "answerConfirmationRequired", String.valueOf(orange.isDeleted()));

            writeFooter(writer, xmlRoot, serializer);
            xmlFile = writer.toString();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }

        return xmlFile;
    }

    /**
     * Creates the BroadWorks Mobility xml.
     * 
     * @param chocolate
     *            the mobility settings
     * @param fullUpdate
     *            when false, the mobile phone number is written too
     * @return xml String, or null if it could not be created
     */
    public String mobilityXml(CallPreferences chocolate, boolean fullUpdate) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;

        try {
            String xmlRoot = "BroadWorksMobility";

            // setup xml headers
            writeHeader(writer, xmlRoot, serializer);

            // without a mobile number mobility is deactivated and the number is cleared
            if (chocolate.getMailbox() == null || chocolate.getMailbox().length() == 0) {
                writeElement(serializer, "active", "false");
                // The tag name string carries its own nil attribute and namespace declaration.
                // endTag must be given exactly the same string so that it closes this element.
                serializer.startTag(null,
                        "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
                serializer.endTag(null,
                        "mobilePhoneNumber xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            } else {

                writeElement(serializer, "active", String.valueOf(chocolate.isAutoAnswer()));

                // The phonesToRing element is left out when the value is null or empty.
                if (chocolate.getTimezone() != null && chocolate.getTimezone().length() > 0)
                    writeElement(serializer, "phonesToRing", chocolate.getTimezone());

                // The mobile number is only sent when fullUpdate is false, as stated in the method
                // doc.
                if (!fullUpdate)
                    writeElement(serializer, "mobilePhoneNumber", String.valueOf(chocolate.getMailbox()));

            }

            // These five flags are written whether or not a mobile number is set.
            writeElement(serializer, "alertClickToDialCalls", String.valueOf(chocolate.isVibrate()));

            writeElement(serializer, "alertGroupPagingCalls", String.valueOf(chocolate.isNotify()));

            writeElement(serializer, "enableDiversionInhibitor", String.valueOf(chocolate.isDnd()));

            writeElement(serializer, "requireAnswerConfirmation", String.valueOf(chocolate.isRingOnce()));

            writeElement(serializer, "broadworksCallControl", String.valueOf(chocolate.isSilent()));

            writeFooter(writer, xmlRoot, serializer);
            xmlFile = writer.toString();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");

        }

        return xmlFile;

    }

    /**
     * Creates the Meet-Me conference xml with a reservationless schedule and no end time.
     * 
     * @param host
     *            the conference title
     * @param startTime
     * @return xml String, or null if it could not be created
     */
    public String conferenceXml(String host, String startTime) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;
        try {
            String xmlRoot = "MeetMeConferencingConference";
            writeHeader(writer, xmlRoot, serializer);

            // Only the title and start time vary; every other conference option is fixed.
            writeElement(serializer, "conferenceTitle", host);

            writeElement(serializer, "restrictParticipants", "false");

            writeElement(serializer, "muteAllAttendeesOnEntry", "false");

            writeElement(serializer, "endConferenceOnModeratorExit", "false");

            writeElement(serializer, "moderatorRequired", "true");

            writeElement(serializer, "requireSecurityPin", "false");

            writeElement(serializer, "allowUniqueIdentifier", "false");

            writeElement(serializer, "attendeeNotification", "Play Tone");

            // The schedule nests reservationless inside conferenceSchedule, so the end tags close
            // in the reverse order of the start tags.
            serializer.startTag(null, "conferenceSchedule");
            serializer.startTag(null, "scheduleReservationless");
            writeElement(serializer, "startTime", startTime);
            serializer.startTag(null,
                    "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null,
                    "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "scheduleReservationless");
            serializer.endTag(null, "conferenceSchedule");

            writeFooter(writer, xmlRoot, serializer);

            xmlFile = writer.toString();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }
        return xmlFile;

    }

    /**
     * Creates the Meet-Me conference xml that only sets a reservationless schedule with no end time.
     * 
     * @param startTime
     * @return xml String, or null if it could not be created
     */
    public String conferenceScheduleXml(String startTime) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;
        try {

            String xmlRoot = "MeetMeConferencingConference";
            writeHeader(writer, xmlRoot, serializer);

            serializer.startTag(null, "conferenceSchedule");
            serializer.startTag(null, "scheduleReservationless");
            writeElement(serializer, "startTime", startTime);
            serializer.startTag(null,
                    "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null,
                    "endTime xs:nil=\"true\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema-instance\"");
            serializer.endTag(null, "scheduleReservationless");
            serializer.endTag(null, "conferenceSchedule");

            writeFooter(writer, xmlRoot, serializer);

            xmlFile = writer.toString();

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
        }
        return xmlFile;

    }

    /**
     * Helper method to start the creation of the XML
     * 
     * @param writer
     * @param xmlRoot
     * @param serializer
     * @throws IOException
     */
    private void writeHeader(StringWriter writer, String xmlRoot, XmlSerializer serializer) throws IOException {
        // setOutput must come before startDocument. This writer is the one read by toString after
        // writeFooter.
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, xmlRoot);
        // The xsi prefix is declared once on the root, so nil attributes on child elements can use
        // it.
        serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
        serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
    }

    /**
     * Helper method to finish off the creation of the XML
     * 
     * @param writer
     * @param xmlRoot
     * @param serializer
     * @throws IOException
     */
    private void writeFooter(StringWriter writer, String xmlRoot, XmlSerializer serializer) throws IOException {
        // Ending the root tag must happen before endDocument. flush ensures that all buffered
        // output has reached the writer before toString reads it. Closing a StringWriter leaves
        // its contents readable.
        serializer.endTag(null, xmlRoot);
        serializer.endDocument();
        serializer.flush();
        writer.close();
    }

    /**
     * Writes one element holding only text. The serializer escapes the text, so values need no
     * escaping beforehand.
     */
    private void writeElement(XmlSerializer serializer, String elementName, String textValue)
            throws IllegalArgumentException, IllegalStateException, IOException {
        serializer.startTag(null, elementName);
        serializer.text(textValue);
        serializer.endTag(null, elementName);
    }

    /**
     * Creates the Portal xml holding the old and new password; returns null if it could not be
     * created.
     */
    public String passwordChangeXml(String oldPassword, String newPassword) {

        StringWriter writer = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        String xmlFile = null;
        try {

            String xmlRoot = "Portal";
            writeHeader(writer, xmlRoot, serializer);
            writeElement(serializer, "oldPassword", oldPassword);
            writeElement(serializer, "newPassword", newPassword);
            writeFooter(writer, xmlRoot, serializer);

            xmlFile = writer.toString();
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            Logger2.logError(logTag, "error occurred while creating xml file");
            xmlFile = null;
        }

        return xmlFile;
    }

}
