package org.belrito.iris.util;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;

import org.belrito.iris.datamodel.db.SubscriberDetails;
import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;
import java.util.List;

/**
 * Parses an enterprise directory search answer (XSI form: totalAvailableRecords, then one directoryDetails
 * per user with its fields); users with an IM address also give their UCaaS subscriber details.
 */
public class DirectoryResponseParser {

    private static final java.util.Set<String> FIELDS = new java.util.HashSet<>(java.util.Arrays.asList("userId",
            "firstName", "lastName", "displayName", "number", "extension", "mobile", "emailAddress", "impId", "title",
            "department", "location", "addressLine1", "addressLine2", "city", "state", "zip", "country", "groupId"));
    private static DirectoryResponseParser instance;

    public static synchronized DirectoryResponseParser getInstance() {
        if (instance == null) {
            instance = new DirectoryResponseParser();
        }
        return instance;
    }

    /** Adds the entries found to the lists; returns the total the server has for the query. */
    public int parse(Reader reader, List<DirectoryEntry> entries, List<SubscriberDetails> subscribers) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        int total = 0;
        DirectoryEntry entry = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("directoryDetails".equals(name)) {
                    entry = new DirectoryEntry();
                    entry.setDirectoryType(DirectoryType.ENTERPRISE);
                } else if ("totalAvailableRecords".equals(name)) {
                    total = AppUtils.parseIntOrDefault(parser.nextText(), 0);
                } else if (entry != null && FIELDS.contains(name)) {
                    setField(entry, name, parser.nextText());
                }
            } else if (event == XmlPullParser.END_TAG && "directoryDetails".equals(parser.getName()) && entry != null) {
                entries.add(entry);
                if (!TextUtils.isEmpty(entry.getImpId())) {
                    subscribers.add(new SubscriberDetails(entry.getImpId(), null, null, null,
                            AppUtils.getDefaultDisplayName(entry), entry.getImpId(), null, null, entry.getId(), null,
                            entry.getEmailAddress()));
                }
                entry = null;
            }
        }
        return Math.max(total, entries.size());
    }

    private static void setField(DirectoryEntry entry, String name, String value) {
        switch (name) {
            case "userId": entry.setId(value); break;
            case "firstName": entry.setFirstName(value); break;
            case "lastName": entry.setLastName(value); break;
            case "displayName": entry.setDisplayName(value); break;
            case "number": entry.setNumber(value); break;
            case "extension": entry.setExtension(value); break;
            case "mobile": entry.setMobile(value); break;
            case "emailAddress": entry.setEmailAddress(value); break;
            case "impId": entry.setImpId(value); break;
            case "title": entry.setTitle(value); break;
            case "department": entry.setDepartment(value); break;
            case "location": entry.setLocation(value); break;
            case "addressLine1": entry.setAddressLine1(value); break;
            case "addressLine2": entry.setAddressLine2(value); break;
            case "city": entry.setCity(value); break;
            case "state": entry.setState(value); break;
            case "zip": entry.setZip(value); break;
            case "country": entry.setCountry(value); break;
            default: entry.setGroupId(value); break;
        }
    }
}
