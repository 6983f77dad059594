/*
 * Looks up a contact by id. A contact stored locally is converted with loadFavoriteContacts and
 * set straight away; otherwise the server fetch runs on the executor and its result is posted
 * later.
 */
package org.belrito.iris.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;

public class ContactInfoViewModel extends ViewModel {

    private MutableLiveData<DirectoryEntry> contact = new MutableLiveData<>();

    public MutableLiveData<DirectoryEntry> loadContact(String contactId) {
        Contact2 dbContact = ContactsManager.getInstance().findContactById(contactId);
        if (dbContact != null) {
            // setValue must run on the main thread, so loadContact has to be called there when the
            // contact is local.
            contact.setValue(ContactsManager.getInstance().loadFavoriteContacts(dbContact));
        } else {
            AppUtils.getExecutor().execute(() -> fetchContact(contactId));
        }
        return contact;
    }

    private void fetchContact(String contactId) {
        DirectoryEntry contactEntry = ContactsManager.getInstance().fetchUserFromServer(contactId);
        // The server result is posted as returned, so observers can receive null when the fetch
        // finds nothing.
        contact.postValue(contactEntry);
    }
}
