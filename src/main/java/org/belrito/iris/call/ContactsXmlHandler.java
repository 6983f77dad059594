/*
 * Copies a parsed XML contacts document element by element through an XmlSerializer into a
 * StringWriter, changing it on the way. Every timestamp attribute is rewritten. Inside the contact
 * whose id matches contactId, the display name and home phone text are replaced with the sync
 * task's values, or added before that contact closes if they are absent. Flags set in startElement
 * are consumed by characters and endElement, so the SAX callbacks must arrive in document order.
 * endDocument uploads the result, blocks on the manager's sync lock until the reply, then reports
 * 200 or 300.
 */
package org.belrito.iris.call;

import java.io.StringReader;
import java.io.StringWriter;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.TimeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlSerializer;

import com.belrito.android.log.Logger2;

class ContactsXmlHandler extends DefaultHandler2
{
    final String contactId;
    final ContactsXmlSyncTask syncTask;
    final XmlSerializer serializer;
    final StringWriter writer;

    /**
     * Starts false and is only read after the wait in endDocument, where it picks the result code
     * and whether the error toast is shown.
     */
    boolean success = false;
    boolean inContact = false;
    boolean inDisplayName = false;
    /**
     * Set when a home_phone type is seen in the matched contact and cleared once its text is
     * written; with phoneWritten it decides whether a phone must be appended when the contact
     * closes.
     */
    boolean replacePhone = false;
    boolean displayNameWritten = false;
    boolean phoneWritten = false;
    String communicationType = null;
    /**
     * Holds the last rewritten timestamp value, which is sent with the upload; it stays null if
     * the document has no timestamp attribute.
     */
    public String timestamp;

    ContactsXmlHandler(ContactsXmlSyncTask syncTask, XmlSerializer serializer, String id, StringWriter writer)
    {
        super();
        this.syncTask = syncTask;
        this.serializer = serializer;
        this.contactId = id;
        // endDocument takes its output from writer, so the serializer is expected to write into
        // it.
        this.writer = writer;
    }

    // external entities are never resolved
    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
    {
        // An empty source makes each external entity expand to no text.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument()
    {
        try
        {
            serializer.startDocument("UTF-8", true);
        }
        catch (Exception e)
        {
            Logger2.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
    {
        try
        {
            // The tag is opened before the attribute loop because XmlSerializer only accepts
            // attributes between startTag and the first text or child.
            serializer.startTag("", qName);

            if ("contact".equalsIgnoreCase(qName))
            {
                // The tag name is matched ignoring case but the id exactly; a contact without an
                // id yields null, which never equals contactId, so it is copied unchanged.
                String id = atts.getValue("id");
                if (contactId.equals(id))
                {
                    inContact = true;
                }
            }

            if (inContact)
            {
                if ("display_name".equals(qName))
                {
                    inDisplayName = true;
                }
            }

            for (int ii=0; ii < atts.getLength(); ii++)
            {
                String name = atts.getQName(ii);
                String value = atts.getValue(ii);
                String output = value;

                if ("timestamp".equalsIgnoreCase(name))
                {
                    // Any attribute named timestamp, on any element, is replaced by the current
                    // time and the user agent joined by a space.
                    output = TimeUtils.getTimestamp() + " " + AppUtils.getUserAgent();
                    timestamp = output;
                }

                // A home_phone type on any element inside the matched contact marks the next text
                // chunk for replacement.
                if (inContact && "type".equalsIgnoreCase(name) && "home_phone".equalsIgnoreCase(value))
                {
                    communicationType = "home_phone";
                    replacePhone = true;
                }
                serializer.attribute("", name, output);
            }
        }
        catch (Exception e)
        {
            Logger2.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        try {
            String str = new String(ch, start, length);
            if (inDisplayName) {
                // Only the first text chunk after display_name opens is replaced; clearing the
                // flag lets further chunks of the same element pass through as they are.
                str = syncTask.contact.getDisplayName();
                inDisplayName = false;
                displayNameWritten = true;
            }
            // Checked after the display name, so if both flags are set the phone number wins.
            if (replacePhone)
            {
                str = syncTask.phoneNumber;
                replacePhone = false;
                phoneWritten = true;
            }

            serializer.text(str);
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed so parsing goes on, though the output may lack the
            // failed part.
            Logger2.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        try
        {
            if ("contact".equalsIgnoreCase(qName))
            {
                if (inContact)
                {
                    inContact = false;
                    // Example: <contact id="7"><display_name/></contact> with contactId 7 already
                    // got its name from the display_name end handler, so only a communication
                    // element of type home_phone is appended here.
                    if (!inDisplayName && !displayNameWritten)
                    {
                        serializer.startTag("", "display_name");
                        serializer.text(syncTask.contact.getDisplayName());
                        serializer.endTag("", "display_name");
                    }
                    if (!replacePhone && !phoneWritten)
                    {
                        serializer.startTag("", "communication");
                        serializer.attribute("", "type", "home_phone");
                        serializer.text(syncTask.phoneNumber);
                        serializer.endTag("", "communication");
                    }
                }
            }

            else if (inContact && "display_name".equalsIgnoreCase(qName))
            {
                // Covers an empty display_name element, where characters never ran, by writing the
                // name just before the close tag.
                if (!displayNameWritten)
                {
                    serializer.text(syncTask.contact.getDisplayName());
                    inDisplayName = false;
                    displayNameWritten = true;
                }
            }

            else if (inContact && "communication".equalsIgnoreCase(qName))
            {
                if (!phoneWritten && "home_phone".equalsIgnoreCase(communicationType))
                {
                    serializer.text(syncTask.phoneNumber);
                    replacePhone = false;
                    phoneWritten = true;
                }
                // Reset at every communication end so a later element without that type is not
                // treated as the home phone.
                communicationType = null;
            }

            // write the supplied header xml before closing the contacts element
            else if ("contacts".equals(qName))
            {
                if (syncTask.headerXml != null)
                {
                    // Flushing first moves all serialized output into writer, so the header lands,
                    // unescaped, just ahead of the closing contacts tag.
                    serializer.flush();
                    writer.write(syncTask.headerXml);
                }
            }

            serializer.endTag("", qName);
        }
        catch (Exception e)
        {
            Logger2.logException("ContactsManager", e.getMessage(), e);
        }
    }

    @Override
    public void endDocument()
    {
        try
        {
            // endDocument closes any open tags; after the flush, writer holds the whole modified
            // document.
            serializer.endDocument();
            serializer.flush();

            String modifiedXml = writer.toString();

            DatabaseManager database = ((IrisApp) syncTask.contactsManager.context.getApplicationContext()).getDatabase();

            // sent under the lock, so that the reply's notify cannot come before the wait
            synchronized (syncTask.contactsManager.syncLock) {
                HttpManager.getInstance().setContactStorage(timestamp, modifiedXml, new ContactStorageCallback(this, database, modifiedXml));
                // wait releases the lock while the request is answered and returns once another
                // thread notifies syncLock.
                syncTask.contactsManager.syncLock.wait();
            }

            if (!success)
            {
                // display error toast
                syncTask.contactsManager.mainHandler.post(new StorageErrorToast(this));
            }

            // An exception earlier in this method skips this call.
            syncTask.callback.onResult((success) ? 200 : 300);

        }
        catch (Exception e)
        {
            Logger2.logException("ContactsManager", e.getMessage(), e);
        }

    }
}
