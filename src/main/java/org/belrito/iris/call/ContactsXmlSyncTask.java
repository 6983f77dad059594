/*
 * Runs one contact update against the contact storage document. It refreshes the storage from the
 * server, loads the local copy and parses it with ContactsXmlHandler, which rewrites the matching
 * contact, uploads the result and reports through the listener. The task carries the edited
 * contact, the phone number, optional header XML, the listener and the manager, which the handler
 * and the toasts read. If loading or parsing throws, it posts a parse error toast and reports 300.
 */
package org.belrito.iris.call;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import com.belrito.android.log.Logger2;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.util.AppUtils;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

class ContactsXmlSyncTask implements Runnable
{
    final Contact2 contact;
    final String phoneNumber;
    /**
     * Raw XML inserted just before the contacts end tag; null inserts nothing.
     */
    final String headerXml;
    final StateListener callback;
    final ContactsManager contactsManager;

    ContactsXmlSyncTask(ContactsManager contactsManager, Contact2 contact, String phoneNumber, String xmlHeader, StateListener callback)
    {
        this.contactsManager = contactsManager;
        this.contact = contact;
        this.phoneNumber = phoneNumber;
        this.headerXml = xmlHeader;
        this.callback = callback;
    }

    /**
     * Must run off the main thread, because the handler waits on the sync lock inside parse and
     * the error toasts are posted to mainHandler.
     */
    @Override
    public void run()
    {
        // refresh the ContactStorage from the server
        HttpManager.getInstance().refreshContactStorage();

        // load the stored ContactStorage xml that is parsed below
        byte[] storageXml = AppUtils.loadContactStorage();
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace processing off, the handler's qName arguments carry the tag names as
            // written; external entities are disabled as well.
            factory.setFeature("http://xml.org/sax/features/namespaces", false);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            SAXParser saxParser = factory.newSAXParser();

            // The private id, not the contact id, is what the handler compares with each contact
            // element's id attribute.
            String contactId = contact.getPrivateId();

            // create the xml serializer that will produce the new, modified contacts storage
            StringWriter postXmlWriter = new StringWriter();
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(postXmlWriter);

            // create a SAX XML handler that produces an updated ContactStorage with the new contact
            ContactsXmlHandler modifyContactStorageHandler = new ContactsXmlHandler(this, xmlSerializer, contactId, postXmlWriter);

            // A null storageXml makes the ByteArrayInputStream constructor throw, so it ends in
            // the catch below and is reported as a failure.
            InputSource is = new InputSource(new InputStreamReader(new ByteArrayInputStream(storageXml), StandardCharsets.UTF_8));
            is.setEncoding("UTF-8");

            saxParser.parse(is, modifyContactStorageHandler);
        }
        catch (Exception e)
        {
            if (storageXml != null)
            {
                Logger2.logDebug("ContactsManager", "Unable to parse Contact Storage XML : " + "");
            }

            // display error toast
            contactsManager.mainHandler.post(new ParseErrorToast(this));

            // This is the same failure code the handler sends after a failed upload.
            this.callback.onResult(300);

            Logger2.logException("ContactsManager", e.getMessage(), e);
        }
    }
}
