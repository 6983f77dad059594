/*
 * Keeps a foreground call-control notification up and carries out the move-call, transfer-call and
 * "call from" actions requested through it, through the widget, or by the boot receiver.
 * onStartCommand routes each incoming action string. The move, transfer and call-from actions pass
 * through executeCallAction, which shows a loading state and dispatches a CallActionController;
 * that controller reports back through onResult. onResult then rebuilds the notification and
 * broadcasts updates to CallFeatureWidgetProvider. refreshNotification builds the notification
 * from state held in PreferenceUtil, such as move-call availability, persona and number. Every
 * widget broadcast also stops the service once the notification preference is off.
 */
package org.belrito.iris.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.core.ServiceMap;
import com.voicemanagercloud.app.android.R;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.call.CallActionController;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.XsiSessionManager;
import org.belrito.iris.listeners.ResultListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

/**
 * Foreground service to persist call control notification.
 */
public class ForegroundNotificationService extends Service
    implements ResultListener {

  /** The TAG. */
  private static final String TAG = ForegroundNotificationService.class
      .getSimpleName();

  /** The handler. */
  private Handler handler;

  /**
   * Creating the Handler here ties it to the thread that runs onCreate, which is where showToast
   * posts its work. The placeholder notification is shown right away so that the service is in the
   * foreground from its first start.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    handler = new Handler();
    showOngoingNotification();
  }

  /**
   * Show the very first notification to evade service from being killed.
   */
  @SuppressLint("InlinedApi")
  private void showOngoingNotification() {
    // Below Android O no placeholder is posted here. On O and above it uses the same channel and
    // id, 1001, as refreshNotification, so a later full notification replaces it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
          "WIDGET_NOTIFICATIONS_ONGOING");
      builder.setSmallIcon(R.drawable.ic_launcher_white);
      Bitmap launcherBitmap = BitmapFactory.decodeResource(getResources(),
          R.mipmap.ic_launcher);
      // decodeResource returns null when the resource cannot be decoded as a bitmap, so
      // AppUtils.resourceToBitmap is tried instead.
      if (launcherBitmap == null) {
        launcherBitmap = AppUtils.resourceToBitmap(getApplicationContext(),
            R.mipmap.ic_launcher);
      }
      // The large icon is forced to 128x128 pixels without filtering, whatever size the launcher
      // bitmap decoded at.
      builder.setLargeIcon(
          Bitmap.createScaledBitmap(launcherBitmap, 128, 128, false));
      builder.setContentIntent(null);
      builder.setOngoing(true);
      builder.setShowWhen(false);
      // Tapping the notification body opens HomeScreenActivity in a fresh task.
      builder.setContentIntent(createPendingIntent(ACTION_CALL_CONTROL_SIGN_IN));
      startForeground(1001, builder.build());
    }
  }

  /**
   * A null intent, or one with no action, does nothing. The service still returns START_STICKY, so
   * the system may restart it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {

    if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
      Logger2.logDebug(TAG, "Action Called : " + intent.getAction());
      // Connectivity is read once, and every branch below relies on this single snapshot.
      NetworkInfo connectedNetworkInfo = ConnectivityHelper
          .getConnectedNetworkInfo(this);
      // Signing in with call-from first tells the widget to show its signed-in view. When online,
      // it fetches call-from (10003) and refreshes feature availability. When offline, it rebuilds
      // the signed-in notification without fetching.
      if (intent.getAction().equalsIgnoreCase(ACTION_CALL_CONTROL_SIGN_IN_CALL_FROM)) {
        sendWidgetBroadcast("connect.widget.SIGNIN", -1, null);
        if (connectedNetworkInfo != null
            && connectedNetworkInfo.isConnected()) {
          executeCallAction(10003, false);
          refreshFeatureAvailability();
        } else {
          refreshNotification(false, false);
        }
      } else if (intent.getAction()
          .equalsIgnoreCase(ACTION_NOTIFICATION_SIGN_IN)) {
        // "notification_signin" is the action CommonReceiver sends after boot when credentials or
        // readiness allow sign-in.
        refreshNotification(false, false);
        sendWidgetBroadcast("connect.widget.SIGNIN", -1, null);
      } else if (intent.getAction()
          .equalsIgnoreCase(ACTION_CALL_CONTROL_SIGN_OUT)) {
        // Passing true makes refreshNotification stop the service when the notification is
        // enabled, or fall back to the placeholder when it is disabled.
        refreshNotification(true, false);
        sendWidgetBroadcast("connect.widget.SIGNOUT", -1, null);
      } else if (intent.getAction()
          .equalsIgnoreCase(ACTION_CALL_CONTROL_UPDATE_CALL_FROM)) {
        // When offline, the call-from update is skipped with no feedback to the user.
        if (connectedNetworkInfo != null
            && connectedNetworkInfo.isConnected()) {
          executeCallAction(10003, false);
          refreshFeatureAvailability();
        }
      } else {
        // Everything else is treated as a move or transfer request. The notification actions close
        // the system dialogs, which collapses the notification shade, and mark the request as
        // coming from the notification. The widget actions "widget_call_move" and
        // "widget_call_transfer" leave the flag false. That flag later picks the analytics label
        // and chooses a toast or a widget message for errors.
        boolean isFromNotification = false;
        if (intent.getAction()
            .equalsIgnoreCase(ACTION_CALL_MOVE_CALL_FEATURE)
            || intent.getAction().equalsIgnoreCase(
                ACTION_CALL_TRANSFER_CALL_FEATURE)) {
          sendBroadcast(
              new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
          isFromNotification = true;
        }
        if (connectedNetworkInfo != null
            && connectedNetworkInfo.isConnected()) {
          if (intent.getAction()
              .equalsIgnoreCase(ACTION_CALL_MOVE_CALL_FEATURE)
              || intent.getAction()
                  .equalsIgnoreCase("widget_call_move")) {
            // Before a move, a contact holding the callback number is inserted unless the contacts
            // provider already finds one for that number.
            if (!hasCallbackContact()) {
              addCallbackContact();
            }
            executeCallAction(10001,
                isFromNotification);
          } else if (intent.getAction()
              .equalsIgnoreCase(ACTION_CALL_TRANSFER_CALL_FEATURE)
              || intent.getAction()
                  .equalsIgnoreCase("widget_call_transfer")) {
            executeCallAction(10002,
                isFromNotification);
          }
        } else {
          // When offline, a request from the notification gets a toast. A request from the widget
          // gets the same text shown in the widget instead.
          String unavailableNetwork = getString(
              R.string.widget_network_unavailable);
          if (isFromNotification) {
            showToast(unavailableNetwork);
          } else {
            sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
                unavailableNetwork);
          }
        }
      }
    }

    return START_STICKY;
  }

  /**
   * Used to dynamically update the notification.
   *
   * @param showSignInMessage
   *          boolean value
   * @param disableAll
   *          the disable all
   */
  private void refreshNotification(final boolean showSignInMessage,
      final boolean disableAll) {
    // When the call-control notification is turned off, only the placeholder from
    // showOngoingNotification remains; on pre-O devices that means nothing is posted.
    boolean notificationEnabled = AppUtils
        .isCallControlNotificationEnabled();
    if (!notificationEnabled) {
      showOngoingNotification();
      return;
    }
    // Reaching here means the notification is enabled, so a sign-out request simply stops the
    // service and the rest of this method is not run.
    if (showSignInMessage && notificationEnabled) {
      // service is self removing the notification when receives sign out
      // call
      stopSelf();
      return;
    }
    // The same null fallback as in showOngoingNotification is used for the large icon.
    Bitmap launcherBitmap = BitmapFactory.decodeResource(getResources(),
        R.mipmap.ic_launcher);
    if (launcherBitmap == null) {
      launcherBitmap = AppUtils.resourceToBitmap(getApplicationContext(),
          R.mipmap.ic_launcher);
    }
    ((IrisApp) getApplication()).getNotificationManager();

    // Uses the same channel as the placeholder. The startForeground call at the end reuses id
    // 1001, so this notification replaces whatever was shown before.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
        "WIDGET_NOTIFICATIONS_ONGOING");
    // Lollipop and above use the white small icon; older versions use the full launcher mipmap.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(R.drawable.ic_launcher_white);
    } else {
      builder.setSmallIcon(R.mipmap.ic_launcher);
    }
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setLargeIcon(
        Bitmap.createScaledBitmap(launcherBitmap, 128, 128, false));
    builder.setContentIntent(null);
    builder.setOngoing(true);
    builder.setShowWhen(false);
    builder.setContentIntent(createPendingIntent(ACTION_CALL_CONTROL_SIGN_IN));
    RemoteViews remoteView = null;
    String personaDefaultText = null;
    // Nougat and above use a layout set as the big content view, with its own persona format
    // string. Older versions use a compact layout as the normal content view, so the view ids used
    // later differ between the two (tv_* versus iv_*).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      remoteView = new RemoteViews(getPackageName(),
          R.layout.custom_notification_nougat_view);
      builder.setCustomBigContentView(remoteView);
      personaDefaultText = getString(R.string.persona_default_text_nougat);
    } else {
      remoteView = new RemoteViews(getPackageName(),
          R.layout.custom_notification_view);
      builder.setCustomContentView(remoteView);
      personaDefaultText = getString(R.string.persona_default_text);
    }

    // On N and above, the text buttons take the branded AccentText color. On older layouts, the
    // image buttons are tinted with the branded PrimaryBackground color through setColorFilter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      remoteView.setTextColor(R.id.tv_signin,
          DynamicBranding.getColor(this, R.color.AccentText));
      remoteView.setTextColor(R.id.tv_call_transfer,
          DynamicBranding.getColor(this, R.color.AccentText));
      remoteView.setTextColor(R.id.tv_call_pull,
          DynamicBranding.getColor(this, R.color.AccentText));
      remoteView.setTextColor(R.id.iv_setting_menu,
          DynamicBranding.getColor(this, R.color.AccentText));
      remoteView.setTextColor(R.id.tv_app_name,
          DynamicBranding.getColor(this, R.color.AccentText));
      remoteView.setInt(R.id.iv_small_icon, "setColorFilter",
          DynamicBranding.getColor(this, R.color.PrimaryBackground));
    } else {
      remoteView.setInt(R.id.iv_small_icon, "setColorFilter",
          DynamicBranding.getColor(this, R.color.PrimaryBackground));
      remoteView.setInt(R.id.iv_call_transfer, "setColorFilter",
          DynamicBranding.getColor(this, R.color.PrimaryBackground));
      remoteView.setInt(R.id.iv_call_pull, "setColorFilter",
          DynamicBranding.getColor(this, R.color.PrimaryBackground));
      remoteView.setInt(R.id.iv_setting_menu, "setColorFilter",
          DynamicBranding.getColor(this, R.color.PrimaryBackground));
    }

    if (showSignInMessage) {
      // Sign out state
      remoteView.setViewVisibility(R.id.action_button_container,
          View.GONE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        remoteView.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
        remoteView.setViewVisibility(
            R.id.action_button_singin_container, View.VISIBLE);
        remoteView.setOnClickPendingIntent(R.id.sigin_in_container,
            createPendingIntent(ACTION_CALL_CONTROL_SIGN_IN));
      } else {
        remoteView.setViewVisibility(
            R.id.action_button_container_move_disable, View.GONE);
        builder.setContentIntent(createPendingIntent(ACTION_CALL_CONTROL_SIGN_IN));
        remoteView.setViewVisibility(R.id.tv_persona, View.VISIBLE);
        remoteView.setTextViewText(R.id.tv_persona,
            getString(R.string.foreground_notification_signin));
      }
    } else {
      // Sign in state
      remoteView.setOnClickPendingIntent(R.id.iv_setting_menu,
          createPendingIntent(ACTION_CALL_CONTROL_SETTINGS));
      // Null unless a known persona code is stored; see getPersonaText.
      String personaText = getPersonaText();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        remoteView.setOnClickPendingIntent(R.id.tv_call_pull,
            createPendingIntent(ACTION_CALL_CONTROL_MOVE_CALL_FEATURE));
        remoteView.setOnClickPendingIntent(R.id.tv_call_transfer,
            createPendingIntent(ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE));
      } else {
        remoteView.setOnClickPendingIntent(R.id.iv_call_pull,
            createPendingIntent(ACTION_CALL_CONTROL_MOVE_CALL_FEATURE));
        remoteView.setOnClickPendingIntent(R.id.iv_call_transfer,
            createPendingIntent(ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE));
      }
      // The persona format string receives two arguments: the persona text, then either the
      // formatted number or an empty string. The number is included only on N and above, when the
      // is_display_number_on_widget resource is true and KEY_PERSONA_NUMBER is non-empty. With no
      // persona, the label is hidden but still keeps its space (INVISIBLE).
      if (!TextUtils.isEmpty(personaText)) {
        remoteView.setViewVisibility(R.id.tv_persona, View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && getResources()
                .getBoolean(R.bool.is_display_number_on_widget)) {
          String PersonaNumber = PreferenceUtil
              .getUserString("KEY_PERSONA_NUMBER", null);

          if (!TextUtils.isEmpty(PersonaNumber)) {
            remoteView.setTextViewText(R.id.tv_persona,
                String.format(personaDefaultText, personaText,
                    formatPhoneNumber(PersonaNumber)));
          } else {
            remoteView.setTextViewText(R.id.tv_persona,
                String.format(personaDefaultText, personaText, ""));
          }
        } else {
          remoteView.setTextViewText(R.id.tv_persona,
              String.format(personaDefaultText, personaText, ""));
        }
      } else {
        remoteView.setViewVisibility(R.id.tv_persona, View.INVISIBLE);
      }

      // Shows the action buttons and hides the sign-in container.
      remoteView.setViewVisibility(R.id.action_button_container,
          View.VISIBLE);
      remoteView.setViewVisibility(R.id.action_button_singin_container,
          View.GONE);
      // This runs after the click intents above were set, so it can hide the move button and clear
      // its click intent when move-call is unavailable.
      updateActionButtons(remoteView);

      // disableAll is true only when called from showLoadingState. It greys out the move and
      // transfer buttons while a request is running, and onResult calls back here with false to
      // enable them again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        remoteView.setBoolean(R.id.tv_call_pull, "setEnabled",
            !disableAll);
        remoteView.setBoolean(R.id.tv_call_transfer, "setEnabled",
            !disableAll);
      } else {
        remoteView.setBoolean(R.id.iv_call_pull, "setEnabled",
            !disableAll);
        remoteView.setBoolean(R.id.iv_call_transfer, "setEnabled",
            !disableAll);
        remoteView.setBoolean(R.id.iv_call_transfer_move_disable,
            "setEnabled", !disableAll);
      }
    }
    // Re-posting with id 1001 updates the existing foreground notification in place rather than
    // adding a second one.
    startForeground(1001, builder.build());

  }

  /**
   * Shows the loading state.
   *
   * @param callActionType
   *          the call action type
   * @param callMoveFromNotification
   *          the call move from notification
   */
  private void showLoadingState(final int callActionType,
      final boolean callMoveFromNotification) {
    // The notification is rebuilt with its buttons disabled. The widget is told which action type
    // is loading through its REQUEST_TYPE extra.
    refreshNotification(false, true);
    sendWidgetBroadcast("connect.widget.UPDATE_LOADING",
        callActionType, null);
  }

  /**
   * Show a toast message.
   *
   * @param errorMessage
   *          the error message to be shown
   */
  private void showToast(final String errorMessage) {
    // The toast is built and shown through the handler from onCreate, whatever thread calls
    // showToast.
    handler.post(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(getApplicationContext(), errorMessage,
            Toast.LENGTH_SHORT);
        // getView() can return null for text toasts on newer Android versions. In that case the
        // message is shown without being centered.
        if (toast.getView() != null) {
          TextView toastText = (TextView) toast.getView()
              .findViewById(android.R.id.message);
          if (toastText != null) {
            toastText.setGravity(Gravity.CENTER);
          }
        }
        toast.show();
      }
    });
  }

  @SuppressWarnings("unused")
  @Override
  public void onResult(final int callActionType,
      final boolean isError, final Object result) {
    Logger2.logDebug(TAG, "onResponseCallback Called : " + result);
    // Results are routed by the same type code passed to executeCallAction: 10003 goes to
    // refreshIfSignedIn, 10001 to the move handling, 10002 to the transfer handling.
    if (callActionType == 10003) {
      refreshIfSignedIn(result);
    } else if (callActionType == 10001) {
      // A move with a null result only re-enables the notification and clears the widget message,
      // with no toast.
      if (result != null) {
        handleMoveResult(isError, (String) result);
      } else {
        refreshNotification(false, false);
        sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
            null);
      }
    } else if (callActionType == 10002) {
      String message = (String) result;
      refreshNotification(false, false);
      // A transfer counts as successful only when the message equals the
      // widget_call_transfer_success string, ignoring case. In that case the widget gets the
      // message and a full view refresh. Otherwise an error shows the transfer-error toast and
      // clears the widget message, while a non-error message is passed on to the widget unchanged.
      if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase(
          getString(R.string.widget_call_transfer_success))) {
        sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
            message);
        sendWidgetBroadcast("connect.widget.REFRESH_VIEW", -1,
            null);
      } else {
        if (isError) {
          String error = getString(
              R.string.widget_call_transfer_error);
          showToast(error);
          sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
              null);
        } else {
          sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
              message);
        }
      }
    }
  }

  /**
   * Handle move result.
   *
   * @param isError
   *          boolean
   * @param result
   *          Object
   */
  private void handleMoveResult(final boolean isError, final String result) {
    // The notification is re-enabled first, whatever the outcome. An error then shows a fixed
    // toast and clears the widget message, while success passes the result text to the widget.
    refreshNotification(false, false);
    if (isError) {
      String error = getString(
          R.string.widget_call_move_error);
      showToast(error);
      sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
          null);
    } else {
      sendWidgetBroadcast("connect.widget.UPDATE_MESSAGE", -1,
          result);
    }
  }

  /**
   * Execute call action.
   *
   * @param callActionType
   *          the call action type (10001 move, 10002 transfer, 10003 fetch
   *          call from)
   * @param fromNotification
   *          boolean
   */
  private void executeCallAction(final int callActionType,
      final boolean fromNotification) {
    // Only move (10001) and transfer (10002) are logged to analytics, with a label that tells the
    // notification from the widget. Call-from (10003) is not logged.
    if (callActionType == 10001) {
      if (fromNotification) {
        Analytics.getInstance().logEvent("Move Call - Notification",
            "xsi-callretrieve");
      } else {
        Analytics.getInstance().logEvent("Move Call - Widget",
            "xsi-callretrieve");
      }
    } else if (callActionType == 10002) {
      if (fromNotification) {
        Analytics.getInstance().logEvent("Transfer Call - Notification",
            "xsi-consulttransfer");
      } else {
        Analytics.getInstance().logEvent("Transfer Call - Widget",
            "xsi-consulttransfer");
      }
    }
    // The loading state is shown before dispatch, so the buttons are already disabled when the
    // controller starts. The controller gets this service as its ResultListener, and the outcome
    // returns through onResult with the same action type.
    showLoadingState(callActionType, fromNotification);
    CallActionController callActionController = new CallActionController(
        this, callActionType, this, fromNotification);
    callActionController.dispatch();
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  /**
   * Used to send broadcast to update the widget.
   *
   * @param action
   *          The intent action
   * @param callActionType
   *          the call action type
   * @param message
   *          the message
   */
  private void sendWidgetBroadcast(final String action,
      final int callActionType, final String message) {
    // The explicit broadcast reaches only CallFeatureWidgetProvider, and only receivers holding
    // AppUtils.WIDGET_PERMISSION can get it. Nothing is sent while the widget is disabled.
    if (AppUtils.isCallControlWidgetEnabled()) {
      Intent intent = new Intent(this, CallFeatureWidgetProvider.class);
      intent.setAction(action);
      String appId = getPackageName();
      intent.putExtra("connect.app_id", appId);
      // Callers pass -1 here except for the loading broadcast, which carries the action type being
      // loaded.
      intent.putExtra("connect.widget.REQUEST_TYPE", callActionType);
      // The message is stored under an extra key equal to the action string itself. A null or
      // empty message adds no extra, which the widget sees as a cleared message.
      if (!TextUtils.isEmpty(message)) {
        intent.putExtra(action, message);
      }
      sendBroadcast(intent, AppUtils.WIDGET_PERMISSION);
    }
    // stop the service if notification is disabled
    if (!AppUtils.isCallControlNotificationEnabled()) {
      // This check runs on every widget broadcast, whether or not the widget is enabled, so
      // turning the notification off ends the service at its next update.
      stopSelf();
    }
  }

  /**
   * Create a new CallBack contact in the Contact application.
   */
  public void addCallbackContact() {
    // A null account type and name create a raw contact that is not tied to any sync account.
    String accountName = null;
    String accountType = null;

    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    // startIndex is 0, the index of the raw-contact insert. The back references below fill
    // RAW_CONTACT_ID with the id produced by that first operation, so the name and number rows
    // attach to the new contact.
    final int startIndex = operations.size();

    operations.add(ContentProviderOperation
        .newInsert(RawContacts.CONTENT_URI).withValue(
            RawContacts.ACCOUNT_TYPE, accountType)
        .withValue(RawContacts.ACCOUNT_NAME, accountName).build());

    // Display name
    operations.add(ContentProviderOperation
        .newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Phone.RAW_CONTACT_ID, startIndex)
        .withValue(ContactsContract.Data.MIMETYPE,
            StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.DISPLAY_NAME, getString(R.string.app_name))
        .build());

    // Phone number
    operations.add(ContentProviderOperation
        .newInsert(ContactsContract.Data.CONTENT_URI)
        .withValueBackReference(Phone.RAW_CONTACT_ID, startIndex)
        .withValue(ContactsContract.Data.MIMETYPE,
            Phone.CONTENT_ITEM_TYPE)
        .withValue(Phone.NUMBER,
            getString(R.string.callback_number_string))
        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
        .build());

    // All three inserts go in one applyBatch call. Any failure is caught here, so a missing
    // contact just leads hasCallbackContact to return false and the insert is tried again on the
    // next move.
    try {
      getApplicationContext().getContentResolver()
          .applyBatch(ContactsContract.AUTHORITY, operations);
    } catch (RemoteException e) {
    } catch (OperationApplicationException e) {
    }
  }

  /**
   * Check whether already added callback contact.
   *
   * @return true, if successful
   */
  public boolean hasCallbackContact() {
    boolean isExists = false;
    // The PhoneLookup filter URI matches by phone number, so any contact holding the callback
    // number counts, whatever its name.
    Uri queryLookupKeyUri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
        Uri.encode(getString(R.string.callback_number_string)));
    String[] queryReturnFields = new String[] {
        ContactsContract.PhoneLookup._ID,
        ContactsContract.PhoneLookup.NUMBER,
        ContactsContract.PhoneLookup.DISPLAY_NAME };
    Cursor cursor = getApplicationContext().getContentResolver().query(
        queryLookupKeyUri, queryReturnFields, null, null, null);
    try {
      // A single matching row is enough; the returned columns are not read.
      if (cursor.moveToFirst()) {
        isExists = true;
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return isExists;
  }

  /**
   * Refresh feature availability through parsing Fac codes.
   */
  private void refreshFeatureAvailability() {

    // Move-call availability is set from one of three sources, chosen by resource flags in this
    // order. With widget_callmovedisabled it is always false. With widget_ischeckfacavailable it
    // is read from the feature-code service map. Otherwise it is always true. Every path then
    // rebuilds the notification only if the app is ready or both stored credentials are non-empty,
    // and tells the widget to refresh.
    if (getResources().getBoolean(R.bool.widget_callmovedisabled)) {
      PreferenceUtil.setUserBoolean(
          "KEY_MOVE_CALL_FEATURE_AVAILABILITY", false);
      boolean signInReady = ((IrisApp) getApplicationContext()).getReady();
      String authToken = PreferenceUtil
          .getGlobalString("uName", null);
      String password = PreferenceUtil.getPassword();
      if (signInReady || ((!TextUtils.isEmpty(authToken)
          && (!TextUtils.isEmpty(password))))) {
        refreshNotification(false, false);
      }
      sendWidgetBroadcast("connect.widget.REFRESH_VIEW", -1,
          null);

    } else if (getResources().getBoolean(R.bool.widget_ischeckfacavailable)) {
      // This branch finishes asynchronously: the preference, notification and widget are updated
      // only when observeFacCode emits. If it errors or completes without a value, nothing is
      // updated.
      XsiSessionManager.getInstance().observeFacCode()
          .subscribe(new DisposableObserver() {

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object serviceMap) {
              handleServiceMap((ServiceMap) serviceMap);
            }

            public void handleServiceMap(ServiceMap userServiceMap) {
              // A null map leaves the stored availability as it was. If hasCallRetrieveService
              // throws, availability is set to false.
              if (userServiceMap != null) {
                try {
                  PreferenceUtil.setUserBoolean(
                      "KEY_MOVE_CALL_FEATURE_AVAILABILITY",
                      userServiceMap.hasCallRetrieveService());
                } catch (Exception e) {

                  PreferenceUtil
                      .setUserBoolean(
                          "KEY_MOVE_CALL_FEATURE_AVAILABILITY",
                          false);
                }

              }
              String authToken = PreferenceUtil
                  .getGlobalString("uName", null);
              String password = PreferenceUtil.getPassword();
              if (((IrisApp) getApplicationContext()).getReady()
                  || ((!TextUtils.isEmpty(authToken)
                      && (!TextUtils.isEmpty(password))))) {
                refreshNotification(false, false);
              }
              sendWidgetBroadcast(
                  "connect.widget.REFRESH_VIEW", -1,
                  null);
            }

          });

    } else {
      PreferenceUtil
          .setUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
      String authToken = PreferenceUtil
          .getGlobalString("uName", null);
      String password = PreferenceUtil.getPassword();
      if (((IrisApp) getApplicationContext()).getReady()
          || ((!TextUtils.isEmpty(authToken)
              && !TextUtils.isEmpty(password)))) {
        refreshNotification(false, false);
      }
      sendWidgetBroadcast("connect.widget.REFRESH_VIEW", -1,
          null);
    }
  }

  /**
   * Create pending intent for notification.
   *
   * @param action
   *          the action
   * @return the pending intent
   */
  private PendingIntent createPendingIntent(final int action) {
    // The int codes select which PendingIntent to build, and any other code returns null. All four
    // use request code 0, so they stay distinct only because their intents differ in target or
    // action. The sign-in and settings intents both target HomeScreenActivity and differ only by
    // the "notification_settings" action.
    PendingIntent pendingIntent = null;
    switch (action) {
      case ACTION_CALL_CONTROL_MOVE_CALL_FEATURE: {
        // The intent goes back to this service, where onStartCommand treats it as a move from the
        // notification.
        Intent dummyIntent = new Intent(this,
            ForegroundNotificationService.class);
        dummyIntent.setAction(
            ForegroundNotificationService.ACTION_CALL_MOVE_CALL_FEATURE);
        pendingIntent = PendingIntent.getService(this, 0, dummyIntent, 0);
        break;
      }
      case ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE: {
        Intent dummyIntent = new Intent(this,
            ForegroundNotificationService.class);
        dummyIntent.setAction(
            ForegroundNotificationService.ACTION_CALL_TRANSFER_CALL_FEATURE);
        pendingIntent = PendingIntent.getService(this, 0, dummyIntent, 0);
        break;
      }
      case ACTION_CALL_CONTROL_SIGN_IN: {

        Intent notificationIntent = new Intent(this,
            HomeScreenActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the activity in a fresh task, replacing any
        // existing task for it.
        notificationIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, 0);
        break;
      }
      case ACTION_CALL_CONTROL_SETTINGS: {
        Intent settingsIntent = new Intent(this,
            HomeScreenActivity.class);
        settingsIntent.setAction("notification_settings");
        settingsIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pendingIntent = PendingIntent.getActivity(
            this, 0, settingsIntent, 0);
        break;
      }
    }
    return pendingIntent;
  }

  /**
   * Refresh if signed in.
   *
   * @param result
   *          the result
   */
  private void refreshIfSignedIn(final Object result) {
    // A String result from a call-from fetch ends here with no notification rebuild and no widget
    // refresh. Any other result, including null, continues to the sign-in check.
    if (result instanceof String) {
      return;
    }
    boolean signInReady = ((IrisApp) getApplicationContext())
        .getReady();
    String authToken = PreferenceUtil
        .getGlobalString("uName", null);
    String password = PreferenceUtil.getPassword();
    if (signInReady || ((!TextUtils.isEmpty(authToken)
        && (!TextUtils.isEmpty(password))))) {
      refreshNotification(false, false);
    }
    sendWidgetBroadcast("connect.widget.REFRESH_VIEW", -1,
        null);
  }

  /**
   * Get the persona text.
   *
   * @return String the string
   */
  private String getPersonaText() {

    // Stored codes 1001, 1002 and 1003 map to the hidden, business and personal labels. -1,
    // meaning no value is stored, and any other value give null.
    int connectPersona = PreferenceUtil
        .getUserInt("KEY_PERSONA_INFORMATION", -1);
    if (connectPersona != -1) {
      switch (connectPersona) {
        case 1001:
          return getString(R.string.persona_hidden_text);

        case 1002:
          return getString(R.string.persona_business_text);

        case 1003:
          return getString(R.string.persona_personal_text);
      }
    }
    return null;
  }

  /**
   * Update action buttons based on move call fac codes.
   *
   * @param remoteViews
   *          Remote view
   */
  private void updateActionButtons(final RemoteViews remoteViews) {
    // When the preference has never been written, move-call is treated as available.
    boolean isMoveCallFacEnabled = PreferenceUtil
        .getUserBoolean("KEY_MOVE_CALL_FEATURE_AVAILABILITY", true);
    if (isMoveCallFacEnabled) {
      // On N and above, only the move text button is shown or hidden, and its click intent is
      // cleared when hidden. Older layouts instead swap between two whole button containers, each
      // with its own settings and transfer click targets.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        remoteViews.setViewVisibility(R.id.tv_call_pull, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.tv_call_pull,
            createPendingIntent(ACTION_CALL_CONTROL_MOVE_CALL_FEATURE));
      } else {
        remoteViews.setOnClickPendingIntent(R.id.iv_call_pull,
            createPendingIntent(ACTION_CALL_CONTROL_MOVE_CALL_FEATURE));
        remoteViews.setViewVisibility(R.id.action_button_container,
            View.VISIBLE);
        remoteViews.setViewVisibility(
            R.id.action_button_container_move_disable, View.GONE);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting_menu,
            createPendingIntent(ACTION_CALL_CONTROL_SETTINGS));
        remoteViews.setOnClickPendingIntent(R.id.iv_call_transfer,
            createPendingIntent(ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE));
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        remoteViews.setViewVisibility(R.id.tv_call_pull, View.GONE);
        remoteViews.setOnClickPendingIntent(R.id.tv_call_pull, null);
      } else {
        remoteViews.setViewVisibility(R.id.action_button_container,
            View.GONE);
        remoteViews.setViewVisibility(
            R.id.action_button_container_move_disable, View.VISIBLE);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting_menu_move_disable,
            createPendingIntent(ACTION_CALL_CONTROL_SETTINGS));
        remoteViews.setOnClickPendingIntent(R.id.iv_call_transfer_move_disable,
            createPendingIntent(ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE));
      }
    }
  }

  /**
   * format phone number
   *
   * @param phoneNumber
   *          The phone number
   */
  private String formatPhoneNumber(final String phoneNumber) {
    String formatedPhoneNumber = null;
    // From Lollipop on, the number is formatted for the country code of the default locale, such
    // as "US". Earlier versions use the single-argument formatNumber.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      formatedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber,
          Locale.getDefault().getCountry());
    } else {
      formatedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
    }
    return formatedPhoneNumber;
  }

  /** Foreground notification action. */
  private static final String ACTION_CALL_TRANSFER_CALL_FEATURE = "notification_call_transfer";

  /** The Constant ACTION_CALL_MOVE_CALL_FEATURE. */
  private static final String ACTION_CALL_MOVE_CALL_FEATURE = "notification_call_move";

  /** The Constant ACTION_NOTIFICATION_SIGN_IN. */
  private static final String ACTION_NOTIFICATION_SIGN_IN = "notification_signin";

  /** The Constant ACTION_CALL_CONTROL_SIGN_OUT. */
  private static final String ACTION_CALL_CONTROL_SIGN_OUT = "notification_signout";

  /** The Constant ACTION_CALL_CONTROL_UPDATE_CALL_FROM. */
  private static final String ACTION_CALL_CONTROL_UPDATE_CALL_FROM = "notification_update_call_from";

  /** The Constant ACTION_CALL_CONTROL_SIGN_IN_CALL_FROM. */
  private static final String ACTION_CALL_CONTROL_SIGN_IN_CALL_FROM = "notification_signin_call_from";

  /**
   * These int codes are used only to select a branch in createPendingIntent and are never placed
   * in an intent. They are separate from the string actions above that onStartCommand receives.
   */
  private static final int ACTION_CALL_CONTROL_SIGN_IN = 100;

  private static final int ACTION_CALL_CONTROL_MOVE_CALL_FEATURE = 101;

  private static final int ACTION_CALL_CONTROL_TRANSFER_CALL_FEATURE = 102;

  private static final int ACTION_CALL_CONTROL_SETTINGS = 103;

}
