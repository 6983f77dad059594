/*
 * Handles the server's reply to the upload of a rewritten contact storage document, then wakes the
 * thread blocked in ContactsXmlHandler.endDocument. On a usable reply it marks the handler
 * successful, caches and saves the edited contact, and stores the uploaded XML locally. A failed
 * or error reply is only logged. On every path the shared sync lock is notified, so the waiting
 * thread can read the success flag and report a result.
 */
package org.belrito.iris.call;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.response.UMSResponse;

import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ContactStorageCallback implements Callback<UMSResponse>
{
    final ContactsXmlHandler handler;
    final DatabaseManager dbManager;
    /**
     * The exact XML that was uploaded, written to local storage only after the server accepts it.
     */
    final String storageXml;

    ContactStorageCallback(ContactsXmlHandler handler, DatabaseManager dbManager, String xml)
    {
        this.handler = handler;
        this.dbManager = dbManager;
        this.storageXml = xml;
    }

    @Override
    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response)
    {
        UMSResponse umsResponse = response.body();
        // Retrofit gives a null body for a non-2xx status, so that case counts as failure along
        // with an explicit error response, and success stays false.
        if (umsResponse != null && !umsResponse.isErrorResponse())
        {
            // Set before the notify below, so the waiting thread reads true when it resumes.
            handler.success = true;
            ContactsManager.getInstance().cacheContact(handler.syncTask.contact, handler.syncTask.contact.getContactId());

            dbManager.saveContact(handler.syncTask.contact);

            // save the updated contact storage locally
            AppUtils.saveContactStorage(storageXml.getBytes());

            // log the result of the sync
            Logger2.logDebug("ContactsManager", "Successfully set Contact Storage");
        }
        else
        {
            // log the detailed failure
            Logger2.logDebug("ContactsManager", "Error setting Contact Storage : " + response.code() + "::" + response.message());
        }

        // Runs on both the success and error paths; without it the thread waiting in endDocument
        // would stay blocked.
        synchronized (handler.syncTask.contactsManager.syncLock)
        {
            handler.syncTask.contactsManager.syncLock.notify();
        }
    }

    @Override
    public void onFailure(Call<UMSResponse> call, Throwable t)
    {
        // A transport failure leaves success false, so the waiting thread reports the failure
        // code.
        Logger2.logException("ContactsManager", t.getMessage(), t);
        synchronized (handler.syncTask.contactsManager.syncLock)
        {
            handler.syncTask.contactsManager.syncLock.notify();
        }
    }
}
