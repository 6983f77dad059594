/*
 * Base activity that sets up the window and content view, creates a Handler for posting work, and
 * owns one DialogQueue that follows the activity's pause, resume and configuration-change
 * callbacks. Subclasses start from onCreate by calling either onCreateSimple or initLayout. Both
 * call super.onCreate themselves, set the content view and create the Handler. initLayout then
 * runs the hooks getUiControls, setupToolbar and onPostSetup, in that order. The post and remove
 * helpers use that Handler, so one of the two setup methods must run before them. Both setup
 * methods set FLAG_SECURE on the window when the disable_screenshot boolean resource is true.
 */
package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public abstract class BaseActivity extends AppCompatActivity{
    private Handler handler;
    private DialogQueue dialogQueue;

    /**
     * Used in place of super.onCreate, not together with it, because it calls super.onCreate
     * itself. requestWindowFeature comes first because Android rejects window features requested
     * after setContentView.
     */
    protected void onCreateSimple(int layout, Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layout);

        // Created during onCreate on the main thread, so the handler is bound to the main looper
        // and posted runnables run on the UI thread.
        handler = new Handler();

        if (getResources().getBoolean(R.bool.disable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Same setup as onCreateSimple, plus the three hooks. The hooks run after setContentView, so
     * findViewById inside them already sees the inflated layout. getUiControls always receives
     * null here, because the activity has no separate root view to pass.
     */
    protected void initLayout(int layout, Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(layout);

        handler = new Handler();

        getUiControls(null);

        setupToolbar();

        onPostSetup();

        if (getResources().getBoolean(R.bool.disable_screenshot)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Empty default hook; initLayout calls it before setupToolbar.
     */
    public void getUiControls(View rootView) {

    }

    public void setupToolbar() {

    }

    public void onPostSetup() {

    }

    public void postOnMainThread(Runnable runnable) {
        if (runnable != null) {
            handler.post(runnable);
        }
    }

    /**
     * delay is in milliseconds. Null runnables are ignored, as in the other two helpers.
     */
    public void postDelayed2(Runnable runnable, long delay) {
        if (runnable != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    public void removeCallback(Runnable runnable) {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Created lazily on first use, so onPause, onResume or onConfigurationChanged can be the first
     * caller. After that every caller gets the same queue.
     */
    public DialogQueue getDialogQueue() {
        if (dialogQueue == null) {
            dialogQueue = DialogQueue.forActivity(this);
        }
        return dialogQueue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the queue paused after the framework pause, so dialogs requested from now on wait
        // until onResume.
        getDialogQueue().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays dialogs that were queued while paused, now that fragment transactions are
        // allowed again.
        getDialogQueue().onResume();
    }

    /**
     * Single-button alert: the OK label with no negative button and no listener.
     */
    public Dialog showAlert(String title, String message) {
        return AppUtils.showAlertDialog(this,
                title,
                message,
                getString(R.string.ok),
                null,
                null);
    }
    /**
     * The listener is passed only for the negative button; the positive button is shown with no
     * listener of its own.
     */
    public Dialog showAlertWithButtons(String title, String message,String posString,String neString,DialogInterface.OnClickListener neClickListener) {
        return AppUtils.showAlertDialog(this,
                title,
                message,
                posString,
                neString,
                neClickListener);
    }

    /**
     * color is a color resource id, resolved through DynamicBranding.getColor. The
     * translucent-status flag is cleared and system-bar background drawing is enabled first,
     * because the status bar color has no visible effect without both.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(DynamicBranding.getColor(this,color));
        }
    }

    /**
     * Does nothing below API 23 (Marshmallow), even though setStatusBarColor itself would work
     * from API 21.
     */
    public void setStatusBarColorOnMarshmallow(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setStatusBarColor(color);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the queue hold on to a configuration that arrives while the activity is paused.
        getDialogQueue().onConfigurationChanged(newConfig);
    }
}
