package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The chat head: a bubble drawn over other apps (needs the overlay permission) when a message arrives while the
 * home screen is not showing. It shows the unread count; a tap opens the app with the message's extras.
 * The action R.string.imhead_update_unreadcount only refreshes the count.
 */
public class IMHeadService extends Service implements View.OnClickListener {

    private WindowManager windowManager;
    private TextView head;
    private Bundle lastMessage;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !getString(R.string.imhead_update_unreadcount).equals(intent.getAction())) {
            lastMessage = intent.getExtras();
            showHead();
        }
        if (head != null) {
            int unread = PreferenceUtil.getUserInt("notification_unread_count", 0);
            head.setText(unread > 0 ? String.valueOf(unread) : "");
            if (unread == 0 && lastMessage == null) stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void showHead() {
        if (head != null) return;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        head = new TextView(this);
        head.setBackgroundResource(R.drawable.profile_chat);
        head.setGravity(Gravity.TOP | Gravity.END);
        head.setOnClickListener(this);
        int size = getResources().getDimensionPixelSize(R.dimen.left_right_margin) * 4;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(head, params);
    }

    @Override
    public void onClick(View v) {
        Intent open = new Intent(this, HomeScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (lastMessage != null) open.putExtras(lastMessage);
        startActivity(open);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (head != null) windowManager.removeView(head);
        head = null;
        super.onDestroy();
    }
}
