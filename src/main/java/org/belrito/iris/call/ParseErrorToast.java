/*
 * Shows the contact storage error message as a long toast using the manager's context; it is
 * posted to the main handler when the stored contacts XML can't be loaded or parsed.
 */
package org.belrito.iris.call;

import android.widget.Toast;

import com.voicemanagercloud.app.android.R;

class ParseErrorToast implements Runnable
{
    final ContactsXmlSyncTask syncTask;

    ParseErrorToast(ContactsXmlSyncTask syncTask)
    {
        this.syncTask = syncTask;
    }

    @Override
    public void run()
    {
        Toast.makeText(
                syncTask.contactsManager.context,
                syncTask.contactsManager.context.getString(R.string.set_contact_storage_error),
                Toast.LENGTH_LONG).show();
    }
}
