package org.belrito.iris.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.gson.Gson;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.PermissionManager;
import org.belrito.iris.datamodel.db.GroupMsgMember;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.DnsResolver;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationReplyService extends Service {

    private static final String TAG = NotificationReplyService.class.getSimpleName();
    private String recipient;
    private String windowId;
    private String domain;
    private String messageType;
    private List<GroupMsgMember> groupMembers;
    private HttpManager client;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.logDebug(TAG, "NotificationReplyService::onStartCommand");
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        Logger2.logDebug(TAG, "NotificationReplyService::onStartCommand 1");
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = null;

        if (remoteInput != null) {
            reply = remoteInput.getCharSequence("KEY_REPLY");
        }

        if (TextUtils.isEmpty(reply)) {
            Logger2.logDebug(TAG, "NotificationReplyService::stopSelf");
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        final String msgId = intent.getStringExtra("msgId");
        final String threadId = intent.getStringExtra("threadId");
        final String sender = intent.getStringExtra("sender");
        final String replyText = reply.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IrisApp application = ((IrisApp) NotificationReplyService.this.getApplication());
                MessageBean messageBean = application.getDatabase().findMessageById(msgId);

                if (messageBean == null) {
                    Logger2.logDebug(TAG, "NotificationReplyService::messagebean is null");
                    // No record of this message, call checkversion to sync messages
                    Callback<MessageResponse> callback = new Callback<MessageResponse>() {
                        @Override
                        public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                            MessageBean messageBean = application.getDatabase().findMessageById(msgId);
                            if (messageBean != null) {
                                processReply(messageBean, replyText, threadId, sender);
                            }
                        }

                        @Override
                        public void onFailure(Call<MessageResponse> call, Throwable t) {

                        }
                    };
                    getClient().fetchMessages(PreferenceUtil.getLastMhSyncTime(), callback);
                } else {
                    processReply(messageBean, replyText, threadId, sender);
                    Logger2.logDebug(TAG, "NotificationReplyService::onStartCommand 2");
                }
            }
        }).start();

        return START_STICKY;
    }

    private void processReply(MessageBean messageBean,
                              String replyText,
                              String threadId,
                              String sender) {
        // Save the information required for message replying
        windowId = messageBean.getWindowId();
        domain = messageBean.getDomain();
        messageType = messageBean.getType();
        // Prepare to sent the message
        if (TextUtils.isEmpty(sender)) {
            if (AppUtils.isOwnMessage(messageBean)) {
                recipient = messageBean.getTo();
            } else {
                recipient = messageBean.getFrom();
            }
        } else {
            recipient = sender;
        }
        // Save for later
        if (!TextUtils.isEmpty(messageType) && ("groupalias".equalsIgnoreCase(messageType) ||
                "groupalert".equalsIgnoreCase(messageType) ||
                "groupbroadcast".equalsIgnoreCase(messageType))) {
            groupMembers = messageBean.getMemberList();
        }
        sendReplyMessage(replyText, null);
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        manager.cancel(threadId, 5001);

        MessageListRequest messageListRequest = new MessageListRequest();
        MessageListRequest.MessageId markId = new MessageListRequest.MessageId(messageBean.getMsgId());
        ArrayList<MessageListRequest.MessageId> markIds = new ArrayList<MessageListRequest.MessageId>();
        markIds.add(markId);
        messageListRequest.setMessages(markIds);
        HttpManager.getInstance().markMessagesRead(messageListRequest);
        ((IrisApp) getApplication()).getDatabase().markMessageRead(messageBean.getMsgId());
        int unreadCount = PreferenceUtil.getUserInt("notification_unread_count_" + threadId, 0);
        if (unreadCount > 0) {
            unreadCount--;
            PreferenceUtil.setUserInt("notification_unread_count_" + threadId, unreadCount);
        }
        // Update unread message count.
        PreferenceUtil.setUserInt("notification_unread_count", ((IrisApp) getApplication()).getDatabase().countUnreadMessages());
        ((IrisApp) getApplication()).postDeregisterNotification();
        updateHeadsUpUnread();
        stopSelf();
    }

    /**
     * For headsup notification.
     */
    public void updateHeadsUpUnread() {
        if (PermissionManager.hasOverlayPermission(getApplicationContext()) && PreferenceUtil.getGlobalFlag("IS_HEADSUP", false) && !((IrisApp) getApplication()).isHomeScreenStarted()) {
            Intent serviceIntent = new Intent(this, IMHeadService.class);
            serviceIntent.setAction(getString(R.string.imhead_update_unreadcount));
            Bundle bundle = new Bundle();
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
        }
    }

    private void sendReplyMessage(String reply, String msgId) {

        MessageBean messageBean = new MessageBean();
        messageBean.setTo(recipient);
        messageBean.setType(messageType);

        messageBean.setLang(AppUtils.getCurrentLanguage());
        messageBean.setBody(reply);

        if (msgId != null) {
            messageBean.setMsgId(msgId);
        } else {
            messageBean.setMsgId(UUID.randomUUID().toString());
        }
        messageBean.setWindowId(windowId);

        if (groupMembers != null) {
            ArrayList<JID> members = new ArrayList<JID>();
            for (GroupMsgMember member : groupMembers) {
                JID member2 = new JID(member.getNormalizedMemberId());
                if (!members.contains(member2)) {
                    members.add(member2);
                }
            }
            messageBean.setMembers(members);
        }

        messageBean.setDomain(domain);

        messageBean.setFrom(HttpManager.getInstance().getUsername());
        messageBean.setContactId(recipient);
        messageBean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest sendMessageRequest = new SendMessageRequest();
        sendMessageRequest.setMessage(messageBean);

        recordSend(messageBean);
        HttpManager.getInstance().sendMessage(sendMessageRequest);
    }

    private HttpManager getClient() {
        if (client == null) {
            Gson gson = new Gson();
            client = HttpManager.getInstance();
            ConfigDetailsBean bean = gson.fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);
            client.initCredentials(bean);
            DnsResolver.setConfig(bean);
            client.connect();
        }
        return client;
    }

    private void recordSend(MessageBean messageBean) {
        String type = messageBean.getType();
        int size = Integer.MIN_VALUE;
        if (messageBean.getMembers() != null) {
            size = messageBean.getMembers().size();
        }
        Analytics.getInstance().trackMessageSent(type, size);
    }
}
