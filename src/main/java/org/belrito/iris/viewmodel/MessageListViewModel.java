/*
 * Loads the conversation list and single-chat timelines on an executor and posts them through
 * LiveData. When presence is enabled, the conversation list is merged through ScfModuleManager. A
 * chat timeline is built by giving each message a balloon position based on sender and minute,
 * mixing in room activity items sorted by timestamp, and then deciding which items start a new
 * day.
 */
package org.belrito.iris.viewmodel;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.iris.call.MessageHistoryManager;
import org.belrito.iris.callback2.ScfModuleManager;
import org.belrito.iris.callbacks.CalendarItem;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.TimeUtils;

public class MessageListViewModel extends ViewModel {
    private MutableLiveData<List<MessageBean>> messages = new MutableLiveData<>();
    private MutableLiveData<List<CalendarItem>> chatItems = new MutableLiveData<>();

    public MutableLiveData<List<MessageBean>> loadMessages() {
        AppUtils.getExecutor().execute(this::fetchMessages);
        return messages;
    }

    private void fetchMessages() {
        List<MessageBean> messages = MessageHistoryManager.getInstance().getAllMessages();
        // When presence is off, the history list is posted as is, without merging.
        List<MessageBean> mergedMessages = AppUtils.isPresenceEnabled() ?
                ScfModuleManager.getInstance().mergeConversations(messages) :
                messages;
        this.messages.postValue(mergedMessages);
    }

    private void postChatItems(String msgId) {
        chatItems.postValue(buildChatItems(msgId));
    }

    public MutableLiveData<List<CalendarItem>> loadChatItems(String msgId) {
        AppUtils.getExecutor().execute(() -> postChatItems(msgId));
        return chatItems;
    }

    /**
     * Builds the timeline for one message id. Balloon positions are set on the messages alone
     * before room items are mixed in, so room items never break a run of messages from one sender.
     */
    private List<CalendarItem> buildChatItems(String msgId) {
        ArrayList<MessageBean> messages = MessageHistoryManager.getInstance().getMessages(msgId);
        int size;
        if (messages != null) {
            size = messages.size();
            if (size > 0) {
                // Set the balloon position as the messageBeans get an addition
                messages.get(0).setBalloonPosition(1);
                if (size > 1) {
                    for (int i = 1; i < size; i++) {
                        MessageBean bean = messages.get(i);
                        long distance = 0;
                        long current = bean.getTimeStamp();
                        long previous = messages.get(i - 1).getTimeStamp();
                        String last = messages.get(i - 1).getSender();
                        String next = bean.getSender();

                        distance = current - previous;
                        // Both checks are needed: 10:00:50 and 10:01:10 are only 20 seconds apart,
                        // but their minutes "00" and "01" differ, so the second message gets
                        // position 1.
                        if (!TextUtils.isEmpty(last) && last.equalsIgnoreCase(next)
                                && distance <= (1 * 60 * 1000)) {
                            // Same sender, same minute
                            String currentMinutes = TimeUtils.formatTime(current, "mm");
                            String previousMinutes = TimeUtils.formatTime(previous, "mm");
                            if (currentMinutes.equalsIgnoreCase(previousMinutes)) {
                                bean.setBalloonPosition(2);
                            } else {
                                bean.setBalloonPosition(1);
                            }
                        } else {
                            bean.setBalloonPosition(1);
                        }
                    }
                }
            }
        }

        ArrayList<MUCInfo> chatRoomList = MessageHistoryManager.getInstance().getRooms(msgId);
        ArrayList<CalendarItem> list = new ArrayList<>();
        // addAll copies references, so the day flags set below change the same MessageBean objects
        // held by the history.
        if (messages != null && messages.size() > 0) {
            list.addAll(messages);
        }

        if (chatRoomList != null && chatRoomList.size() > 0) {
            list.addAll(chatRoomList);

            // The sign of the long difference is returned rather than a cast, which could overflow
            // int for gaps longer than about 24 days. Without rooms, the message order from
            // getMessages is kept.
            Collections.sort(list, (o1, o2) -> {
                long result = o1.getTimeStamp() - o2.getTimeStamp();
                // Sort in ascending order of TimeStamp
                return result > 0 ? 1 : (result == 0) ? 0 : -1;
            });
        }

        size = list.size();
        if (size > 0) {
            // The first item always shows its day header.
            list.get(0).setShowDayView(true);
            if (size > 1) {
                for (int i = 1; i < size; i++) {
                    CalendarItem item = list.get(i);
                    long current = item.getTimeStamp();
                    long previous = list.get(i - 1).getTimeStamp();
                    long distance = current - previous;
                    // Gaps over 24 hours always start a new day. Shorter gaps compare the day of
                    // month, so 23:50 followed by 00:10 the next day are 20 minutes apart but
                    // still show a new day header.
                    if (distance <= (24 * 60 * 60 * 1000)) {
                        String currentDay = TimeUtils.formatTime(current, "d");
                        String previousDay = TimeUtils.formatTime(previous, "d");
                        if (currentDay.equalsIgnoreCase(previousDay)) {
                            item.setShowDayView(false);
                        } else {
                            item.setShowDayView(true);
                        }
                    } else {
                        item.setShowDayView(true);
                    }
                }
            }
        }

        return list;
    }
}
