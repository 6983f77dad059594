package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * Chat head: a floating bubble over other apps showing the unread message count while the home screen is not
 * started; a tap opens the home screen. Started by a push message, updated with the imhead_update_unreadcount action.
 */
public class IMHeadService extends Service {

    private static final String TAG = "IMHeadService";

    private WindowManager windowManager;
    private TextView chatHead;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (chatHead == null) {
            showChatHead();
        }
        int unread = PreferenceUtil.getUserInt("notification_unread_count", 0);
        Logger2.logDebug(TAG, "unread " + unread);
        if (unread <= 0 && intent != null && getString(R.string.imhead_update_unreadcount).equals(intent.getAction())) {
            stopSelf();
        } else {
            chatHead.setText(String.valueOf(unread));
        }
        return START_NOT_STICKY;
    }

    private void showChatHead() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new TextView(this);
        chatHead.setGravity(Gravity.CENTER);
        chatHead.setOnClickListener(v -> {
            startActivity(new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            stopSelf();
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(chatHead, params);
    }

    @Override
    public void onDestroy() {
        if (chatHead != null) {
            windowManager.removeView(chatHead);
            chatHead = null;
        }
        super.onDestroy();
    }
}
