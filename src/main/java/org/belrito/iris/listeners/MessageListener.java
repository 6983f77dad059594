/*
 * Callback for a message load: start, integer percent progress, loaded message beans tagged with a
 * query ID, and finish.
 */
package org.belrito.iris.listeners;

import java.util.ArrayList;

import org.belrito.iris.datamodel.db.MessageBean;

public interface MessageListener {

    void onLoadStart();

    void onProgress(int percentComplete);

    void onMessagesLoaded(String queryID, ArrayList<MessageBean> messageBeans);

    void onLoadFinish();
}
