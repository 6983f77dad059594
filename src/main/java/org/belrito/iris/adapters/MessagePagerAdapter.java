/*
 * Pages a conversation between a chat page and an optional hub page. The constructor fixes the
 * page count once. There are two pages only when the hub config and user setting are both on, the
 * conversation is not handled by ScfModuleManager, and the message type is "chat" in any case;
 * otherwise there is one. getItem builds a new fragment for each index. Because getItemPosition
 * returns POSITION_NONE, notifyDataSetChanged rebuilds every page. The fragments created are kept
 * in fields so the hosting screen can reach them.
 */
package org.belrito.iris.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrito.android.log.Logger2;

import org.belrito.iris.call.HubManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.ChatFragment;
import org.belrito.iris.fragments.HubFragment;
import org.belrito.iris.util.AppUtils;

/**
 * This class is created to swipe between chat and Hub fragment depending upon the type.
 */
public class MessagePagerAdapter extends FragmentStatePagerAdapter {
	private static final String TAG = "org.belrito.iris.adapters.p";
    private MessageBean message;
    private Bundle arguments;
    private ChatFragment chatFragment;
    private int pageCount;
    private Fragment hubFragment;
    private boolean hubEnabled;

    public MessagePagerAdapter(FragmentManager fm, MessageBean message, Bundle arguments) {
        super(fm);
        this.message = message;
        this.arguments = arguments;
        String type = message.getType();
        pageCount = 1;
        // True when presence is enabled and ScfModuleManager has a conversation for this window.
        // It makes page 0 the contacts fragment and rules out a second page.
        hubEnabled = AppUtils.isPresenceEnabled() && ScfModuleManager.getInstance().getConversation(message.getWindowId()) != null;
        if (HubManager.getInstance().isConfigUCOneHubEnabled() && HubManager.getInstance().isHubEnabled() && !hubEnabled) {
            if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("chat"))
                pageCount = 2;
        } else {
            Logger2.logDebug(TAG, "Disabling hub feature due to config Setting : " + HubManager.getInstance().isConfigUCOneHubEnabled()
                    + " User settings : " + HubManager.getInstance().isHubEnabled());
        }

    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:  //chats at index 0
                //for scf load contacts fragment
                if (hubEnabled) {
                    hubFragment = ScfModuleManager.getInstance().getContactsFragment();
                    Bundle args = new Bundle();

                    args.putString("conversation_id", message.getWindowId());
                    args.putString("target_message_id", message.getMsgId());
                    // Assumes arguments is not null. The search query is read from the caller's
                    // "queryString" key.
                    args.putString("search_query", arguments.getString("queryString"));

                    hubFragment.setArguments(args);
                    return hubFragment;
                } else {
                    chatFragment = new ChatFragment();
                    Bundle args = new Bundle();
                    // The chat page receives the whole message along with the caller's entire
                    // bundle.
                    args.putSerializable("messageBean", message);
                    args.putBundle("chatwindowBundle", arguments);
                    args.putBoolean("pagingEnabled", true);
                    chatFragment.setArguments(args);
                    return chatFragment;
                }
            default:  //hub page
                // This local variable shadows the field, so getHubFragment never returns this
                // HubFragment, only the contacts fragment from page 0.
                Fragment hubFragment = new HubFragment();
                Bundle args = new Bundle();
                args.putInt("mode", 31);
                String contactId = message.getContactId();
                //use the peer contact's id for scf conversations
                if (hubEnabled) {
                    Contact2 peerContact = ScfModuleManager.getInstance().getPeerContact(message.getWindowId());
                    if (peerContact != null) {
                        contactId = peerContact.getContactId();
                    }
                }
                args.putString("buddyId", contactId);
                hubFragment.setArguments(args);
                return hubFragment;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Only page 0 is passed to the superclass, so the hub page is never made the primary item.
        if (position == 0)
            super.setPrimaryItem(container, position, object);
        // The contacts fragment is told it is visible exactly when page 0 is the current page.
        if (hubFragment != null)
            hubFragment.setUserVisibleHint(position == 0);

    }

    //always recreate fragments when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    public Fragment getHubFragment() {
        return hubFragment;
    }

    /**
     * Null until getItem(0) has run with the hub disabled.
     */
    public ChatFragment getChatFragment() {
        return chatFragment;
    }
}
