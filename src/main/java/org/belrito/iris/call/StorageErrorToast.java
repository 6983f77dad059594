/*
 * Shows the same contact storage error toast as ParseErrorToast, reaching the context through the
 * handler's sync task; it is posted when the upload of the rewritten storage doesn't succeed.
 */
package org.belrito.iris.call;

import android.widget.Toast;

import com.voicemanagercloud.app.android.R;

class StorageErrorToast implements Runnable
{
    final ContactsXmlHandler handler;

    StorageErrorToast(ContactsXmlHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        Toast.makeText(
                handler.syncTask.contactsManager.context,
                handler.syncTask.contactsManager.context.getString(R.string.set_contact_storage_error),
                Toast.LENGTH_LONG).show();
    }
}
