/*
 * Answers connectivity questions for the call code: whether a network is connected or connecting,
 * whether the active one is Wi‑Fi, which Wi‑Fi or mobile network is up, and whether cellular
 * calling is possible given airplane mode and SIM presence. A lazily created singleton keeps the
 * application context, but each query method takes its own Context and reads the system services
 * through it. Only isNetworkConnected falls back to the application context when given null. The
 * static checks choose between older and newer platform settings or telephony APIs by SDK level.
 */
package org.belrito.iris.call;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.belrito.iris.util.AppUtils;

public class ConnectivityHelper {

    private final Context context;

    private static ConnectivityHelper instance = null;

    private ConnectivityHelper(final Context context) {
        this.context = context;
    }

    /**
     * Not synchronized: the first caller builds the instance from AppUtils' application context,
     * and after reset() the next call builds a fresh one.
     */
    public static ConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new ConnectivityHelper(AppUtils.getAppContext());
        }
        return instance;
    }

    public boolean isNetworkConnected(Context context) {
        if (context == null) {
            context = AppUtils.getAppContext();
        }
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here, while isOnWifi requires
        // isConnected; with no active network the result is false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static NetworkInfo getConnectedNetworkInfo(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Walks the networks in the order the platform reports them and returns the first one that
        // is Wi‑Fi or mobile and is both connected and available. Other types are skipped, so when
        // both kinds are up the reported order decides which is returned. The result is null when
        // none qualify.
        final NetworkInfo[] info = cm.getAllNetworkInfo();

        if (info != null) {
            for (final NetworkInfo i : info) {
                if ((i.getType() == ConnectivityManager.TYPE_WIFI) && i.isConnected() && i.isAvailable()) {
                    return i;
                } else if ((i.getType() == ConnectivityManager.TYPE_MOBILE) && i.isConnected() && i.isAvailable()) {
                    return i;
                }
            }
        }
        return null;
    }

    public boolean isOnWifi(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void reset() {
        instance = null;
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Airplane mode is read from Settings.System below API 17 and from Settings.Global from
        // then on; a missing value defaults to 0, which reads as off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public static boolean hasSimCard(Context context) {
        // Below API 22 a SIM counts as present when a serial number can be read. From API 22 only
        // slot indexes 0 and 1 are checked for an active subscription.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            return telMgr.getSimSerialNumber() != null;
        } else {
            SubscriptionManager sMgr = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo sim1 = sMgr.getActiveSubscriptionInfoForSimSlotIndex(0);
            SubscriptionInfo sim2 = sMgr.getActiveSubscriptionInfoForSimSlotIndex(1);
            return sim1 != null || sim2 != null;
        }
    }

    public static boolean canUseCellular(Context context) {
        // Both conditions must hold: for example, a SIM that is present while airplane mode is on
        // gives false.
        return !isAirplaneModeOn(context) && hasSimCard(context);
    }
}
