/*
 * Wraps runtime permission requests with the Dexter library and explains any refusals to the user.
 * Each public request method builds a permission list and creates a DialogPermissionListener
 * through its builder (a SnackbarPermissionListener for contacts). It then hands both to Dexter,
 * whose report either runs the caller's onGranted or shows an explanation built from permission
 * group labels. The dialog's Settings button goes to a per-request click handler, which may run
 * onDenied and then opens a system settings page for this app. The integer request type given to
 * each builder selects special cases inside DialogPermissionListener, so it must stay in step with
 * the checks there.
 */
package org.belrito.iris.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.belrito.android.log.Logger2;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.belrito.iris.util.AppUtils;

/**
 * Holds only static members and no fields, so each request carries its own callbacks. The listener
 * objects keep those callbacks until Dexter reports back.
 */
public class PermissionManager {

    /**
     * On API 23 and above the overlay right is a special setting read through
     * Settings.canDrawOverlays. Below that, the manifest grant is checked against 0, which is
     * PackageManager.PERMISSION_GRANTED.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0;
    }

    /**
     * Maps a permission name, ignoring case, to a user-facing group label from string resources,
     * so related permissions share one label. For example, both storage permissions give the
     * storage group, and CALL_PHONE and READ_PHONE_STATE both give the calls group. Any name not
     * listed returns null. Uses the application context from AppUtils, so no Activity is needed.
     */
    @Nullable
    public static String getPermissionGroupName(String permissionName) {
        Context context = AppUtils.getAppContext();
        String permissionErrorGroup = null;
        if (permissionName.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                permissionName.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionErrorGroup = context.getString(R.string.permission_group_storage);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.CALL_PHONE) ||
                permissionName.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
            permissionErrorGroup = context.getString(R.string.permission_group_calls);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.CAMERA)) {
            permissionErrorGroup = context.getString(R.string.permission_group_camera);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.READ_CONTACTS) ||
                permissionName.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
            permissionErrorGroup = context.getString(R.string.permission_group_contacts);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
            permissionErrorGroup = context.getString(R.string.permission_group_audio);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                permissionName.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionErrorGroup = context.getString(R.string.permission_group_location);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            permissionErrorGroup = context.getString(R.string.permission_group_drawoverapps);
        } else if (permissionName.equalsIgnoreCase(Manifest.permission.READ_CALL_LOG)) {
            permissionErrorGroup = context.getString(R.string.permission_call_log);
        }

        return permissionErrorGroup;
    }

    /**
     * Builds the text shown after a denial. Each denied permission is mapped to its group; null or
     * empty groups are dropped, and each group is kept once, in first-seen order. For example,
     * denied READ_CONTACTS, WRITE_CONTACTS and CAMERA give two groups, contacts then camera.
     * Returns null when no denied permission maps to a group, and the listener treats that as
     * nothing to explain.
     */
    @Nullable
    public static String getDeniedPermissionsMessage(List<PermissionDeniedResponse> deniedPermissions) {
        Context context = AppUtils.getAppContext();

        String deniedMessage = "";
        List<String> permissionErrorGroups = new ArrayList<>();

        for (PermissionDeniedResponse response : deniedPermissions) {
            String permissionName = response.getPermissionName();
            String error = getPermissionGroupName(permissionName);
            if (!TextUtils.isEmpty(error) && !permissionErrorGroups.contains(error)) {
                permissionErrorGroups.add(error);
            }
        }

        StringBuilder sb = new StringBuilder();
        // A comma with no space follows every entry except the last, found by comparing the
        // running index with size - 1. Two groups give "A,B" and one group gives "A".
        int i = 0;
        for (String permission : permissionErrorGroups) {
            sb.append(permission);
            if (permissionErrorGroups.size() - 1 != i) {
                sb.append(",");
            }

            i++;
        }
        deniedMessage = sb.toString();

        // Wraps the joined list in the permission_error format only when at least one group was
        // found.
        if (!TextUtils.isEmpty(deniedMessage)) {
            return String.format(context.getString(R.string.permission_error), deniedMessage);
        }

        return null;
    }

    /**
     * Builds the explanation for permissions about to be requested. Duplicates collapse through
     * contains, so the storage pair yields the storage label once. Unlike
     * getDeniedPermissionsMessage, it does not drop a null group, so such a result is kept once
     * like any other entry. Always returns a formatted string; with no arguments the list part is
     * empty.
     */
    @NonNull
    public static String getPermissionsErrorMessage(String... permissions) {
        Context context = AppUtils.getAppContext();
        List<String> permissionErrorGroups = new ArrayList<>();

        for (String readerPermission : permissions) {
            String error = getPermissionGroupName(readerPermission);
            if (permissionErrorGroups.contains(error)) {
                continue;
            }

            permissionErrorGroups.add(error);
        }

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String permission : permissionErrorGroups) {
            sb.append(permission);
            if (permissionErrorGroups.size() - 1 != i) {
                sb.append(",");
            }

            i++;
        }

        return String.format(context.getString(R.string.permission_error), sb.toString());
    }

    // Request storage
    public static void requestStoragePermission(@Nullable Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        // Without an Activity neither Dexter nor the settings page can be launched, so the request
        // returns at once and no callback runs.
        if (activity == null) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Request type 7 has no special case in the listener, so any remaining denial shows this
        // dialog, and onGranted runs only when nothing is left to explain. OK just closes the
        // dialog; Settings is handled by handleStorageDialogClick, which also receives onDenied.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(7)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleStorageDialogClick(onDenied, activity, dialog, which))
                .build();

        // Dexter asks for both storage permissions together and reports the combined result once
        // to the listener.
        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK only closes the dialog and does not run onDenied. Settings runs onDenied first, then
     * opens this package's app details page so the user can grant the permissions by hand. The
     * activity null check guards only the intent, not the callback.
     */
    private static void handleStorageDialogClick(Runnable onDenied, Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (onDenied != null) {
                onDenied.run();
            }

            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    // Request contacts
    public static void requestContactsPermission(@Nullable Activity activity, ViewGroup container, @Nullable Runnable onGranted) {
        if (activity == null) {
            return;
        }

        // Contacts denials are shown in a snackbar inside container instead of a dialog, and its
        // action opens app settings. Any denial shows the snackbar, and this flow has no onDenied
        // callback.
        SnackbarPermissionListener snackbarPermissionListener = SnackbarPermissionListener.SnackbarBuilder.create(container, getPermissionsErrorMessage(Manifest.permission.READ_CONTACTS))
                .setOnGranted(onGranted)
                .setActionResource(R.string.settings, view -> openAppSettings(activity, view))
                .setCallback(new Snackbar.Callback() {
                    @Override
                    public void onShown(Snackbar sb) {
                        super.onShown(sb);
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                    }
                })
                .build();

        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.READ_CONTACTS)
                .withListener(snackbarPermissionListener)
                .check();
    }

    /**
     * Opens the system app details page for this package. The package URI built by Uri.fromParts
     * selects which app that page shows.
     */
    private static void openAppSettings(Activity activity, View view) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    // Request location
    public static void requestLocationPermission(@Nullable Activity activity, @Nullable Runnable onGranted) {
        if (activity == null) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        // Request type 8 has no special case in the listener. Only coarse and fine location are
        // requested here; background location is not. A refusal gives a non-empty location
        // message, so the dialog shows and onGranted does not run.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(8)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleLocationDialogClick(activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK closes the dialog and Settings opens app details. There is no onDenied here, so callers
     * learn of a refusal only by onGranted not running.
     */
    private static void handleLocationDialogClick(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    // Request camera
    public static void requestCameraPermission(@Nullable Activity activity, @Nullable Runnable onGranted) {
        if (activity == null) {
            return;
        }

        // getPermissionsErrorMessage takes varargs, so the one-element array is passed through as
        // the argument list. Request type 6 has no special case in the listener.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(6)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(new String[]{Manifest.permission.CAMERA}))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleCameraDialogClick(activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK closes the dialog. Settings opens this app's details page when an activity is present.
     */
    private static void handleCameraDialogClick(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    // Request call phone
    public static void requestCallPhonePermission(@Nullable Activity activity, @Nullable Runnable onGranted) {
        if (activity == null) {
            return;
        }

        // Request type 4 has no special case. When READ_PHONE_STATE is also missing, the listener
        // names the calls group directly instead of building the message from the denials; for
        // CALL_PHONE that is the same group either way.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(4)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(new String[]{Manifest.permission.CALL_PHONE}))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleCallPhoneDialogClick(activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.CALL_PHONE)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK closes the dialog. Settings opens this app's details page when an activity is present.
     */
    private static void handleCallPhoneDialogClick(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    // Request storage and run
    public static void requestStoragePermissionAndRun(@Nullable Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        if (activity == null) {
            return;
        }

        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Asks for the same storage pair as requestStoragePermission, but with request type 5 and
        // a handler that runs onDenied on both buttons.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(5)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleStorageRunDialogClick(onDenied, activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * Unlike handleStorageDialogClick, onDenied runs on OK as well as on Settings, so the caller
     * hears of the refusal whichever button is pressed. On OK it runs before the dialog is
     * dismissed; on Settings it runs before the settings page opens.
     */
    private static void handleStorageRunDialogClick(Runnable onDenied, Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (onDenied != null) {
                onDenied.run();
            }
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (onDenied != null) {
                onDenied.run();
            }

            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    // Request draw overlay
    public static void requestOverlayPermission(@Nullable Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        if (activity == null) {
            return;
        }

        // Request type 3 is the only case in which the listener keeps a SYSTEM_ALERT_WINDOW denial
        // in its list. Every other request type strips it, so only this flow can show a dialog
        // about an overlay refusal.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(3)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleOverlayDialogClick(onDenied, activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
                .withListener(permissionListener)
                .check();
    }

    /**
     * Both buttons run onDenied. On API 23 and above, Settings opens the overlay permission screen
     * for this package; below that it opens the app details page. Both paths use
     * startActivityForResult with request code 1020, so the activity's onActivityResult receives
     * that code when the user returns.
     */
    private static void handleOverlayDialogClick(Runnable onDenied, Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (onDenied != null) {
                onDenied.run();
            }
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (onDenied != null) {
                onDenied.run();
            }

            if (activity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivityForResult(intent, 1020);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivityForResult(intent, 1020);
                }
            }
        }
    }

    // Request all permissions
    public static void requestAllPermissions(@Nullable Activity activity, @Nullable Runnable onGranted) {
        // Same as the three-argument form with no denial callback.
        requestAllPermissions(activity, onGranted, null);
    }

    /**
     * With request type 1, the listener runs onGranted whether or not every permission was
     * granted. Code after onGranted must therefore check individual permissions with hasPermission
     * before relying on them.
     */
    public static void requestAllPermissions(@Nullable Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        if (activity == null) {
            return;
        }

        // Every permission the manifest declares, minus the exclusions in getRequestedPermissions.
        // The array is empty if the package lookup fails.
        String[] permissions = getRequestedPermissions(activity);

        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(1)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleAllPermissionsDialogClick(onDenied, activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK closes the dialog. Settings runs onDenied if given, then opens app details when an
     * activity is present.
     */
    private static void handleAllPermissionsDialogClick(Runnable onDenied, Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (onDenied != null) {
                onDenied.run();
            }

            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Reads this package's declared permissions from PackageManager with GET_PERMISSIONS and
     * removes overlay, network change, foreground service, background location and full-screen
     * intent, so Dexter never receives them. The list is copied into an ArrayList because the
     * fixed-size view from Arrays.asList throws on remove. Any exception, including one from a
     * null requestedPermissions array, is logged and gives an empty array.
     */
    @NonNull
    private static String[] getRequestedPermissions(@NonNull Activity activity) {
        String[] permissions;

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            List<String> permissionsArray = Arrays.asList(packageInfo.requestedPermissions);

            List<String> requestPermissions = new ArrayList<>(permissionsArray);

            // remove(Object) deletes the first match only and does nothing when the name is
            // absent, so apps that do not declare these are unaffected.
            requestPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
            requestPermissions.remove(Manifest.permission.CHANGE_NETWORK_STATE);
            requestPermissions.remove(Manifest.permission.FOREGROUND_SERVICE);
            requestPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            requestPermissions.remove(Manifest.permission.USE_FULL_SCREEN_INTENT);

            // toArray fills this pre-sized array and returns it.
            permissions = new String[requestPermissions.size()];
            return requestPermissions.toArray(permissions);
        } catch (Exception e) {
            Logger2.logError("ConnectionPermissionManager", "Failed to get permissions");
        }

        return new String[0];
    }

    /**
     * Used by the essential-permissions flow and by request type 9 in the listener, where holding
     * READ_PHONE_STATE decides the outcome.
     */
    private static boolean hasReadPhoneStatePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    // Request audio and camera
    public static void requestAudioAndCameraPermission(@Nullable Activity activity, @Nullable Runnable onGranted) {
        // Both permissions go into one Dexter request, so a single report decides whether
        // onGranted runs or the dialog explains the audio and camera groups.
        String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };

        requestPermissions(activity, permissions, onGranted);
    }

    // Request audio
    public static void requestAudioPermission(@Nullable Activity activity, @Nullable Runnable onGranted) {
        // Same helper and request type as the audio-and-camera request, with only the microphone
        // permission asked for.
        String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO };

        requestPermissions(activity, permissions, onGranted);
    }

    // Helper method, requesting permissions
    private static void requestPermissions(@Nullable Activity activity, String[] permissions, @Nullable Runnable onGranted) {
        if (activity == null) {
            return;
        }

        // Request type 2 has no special case in the listener, so the pre-built explanation lists
        // the groups of every permission passed in, joined by commas.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(2)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handlePermissionsDialogClick(activity, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * OK closes the dialog. Settings opens app details when an activity is present; no callback
     * runs on either button.
     */
    private static void handlePermissionsDialogClick(Activity activity, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (activity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Compares with 0, PackageManager.PERMISSION_GRANTED. checkCallingOrSelfPermission also passes
     * when this app itself holds the permission, so outside a binder call this is a self check.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == 0;
    }

    /**
     * Acts only on API 24 and above, and only when the connected network is mobile and background
     * data is restricted for this app. In that case it shows an alert offering to open the system
     * page that exempts this package from that restriction; otherwise it does nothing.
     */
    public static void showUnrestrictedDataDialog(@Nullable Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NetworkInfo connectedNetwork = ConnectivityHelper.getInstance().getConnectedNetworkInfo(AppUtils.getAppContext());
            if (connectedNetwork != null && connectedNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                Logger2.logDebug("ConnectionPermissionManager", "Connected to mobile network");
                if (isBackgroundDataRestricted(AppUtils.getAppContext())) {
                    AppUtils.showAlertDialog(activity,
                            null,
                            activity.getResources().getString(R.string.unrestricted_data_message),
                            activity.getResources().getString(R.string.ok),
                            activity.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Targets this app through the "package:" URI. The intent
                                        // is started from the application context, not the
                                        // activity, so FLAG_ACTIVITY_NEW_TASK is needed for
                                        // startActivity to succeed.
                                        Intent intent = new Intent( Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                                Uri.parse("package:" + AppUtils.getAppContext().getPackageName()));

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        AppUtils.getAppContext().startActivity(intent);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as restricted. Disabled, whitelisted, any
     * other status value, or a missing ConnectivityManager all return false.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private static boolean isBackgroundDataRestricted(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null == connectivityManager) {
            return false;
        }
        int bgRestrictionStatus = connectivityManager.getRestrictBackgroundStatus();
        Logger2.logDebug("ConnectionPermissionManager", "RestrictBackgroundStatus " + bgRestrictionStatus);
        switch (bgRestrictionStatus) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                return false;
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                return true;
        }
        return false;
    }

    // Request essential permissions (requested ones without location, contacts, camera and audio)
    public static void requestEssentialPermissions(@Nullable Activity activity, @Nullable Runnable onGranted, @Nullable Runnable onPhoneStateMissing) {
        if (activity == null) {
            return;
        }

        // Removes location, media location, contacts, accounts, camera and audio on top of the
        // getRequestedPermissions exclusions. Those are left to their own request methods, and
        // READ_PHONE_STATE stays in the list if the manifest declares it.
        String[] permissions = getEssentialPermissions(activity);

        // With request type 9, the listener runs onGranted as soon as READ_PHONE_STATE is held,
        // even if other essential permissions were refused. Without it, the denial dialog shows,
        // and this click handler chooses between onPhoneStateMissing and onGranted.
        DialogPermissionListener permissionListener = DialogPermissionListener.DialogBuilder.create(activity)
                .setRequestType(9)
                .setTitle(activity.getString(R.string.permission_error_title))
                .setMessage(getPermissionsErrorMessage(permissions))
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.settings)
                .setIcon(R.mipmap.ic_launcher)
                .setOnGranted(onGranted)
                .setClickListener((dialog, which) -> handleEssentialPermissionsDialogClick(activity, onPhoneStateMissing, onGranted, dialog, which))
                .build();

        Dexter.withActivity(activity)
                .withPermissions(permissions)
                .withListener(permissionListener)
                .check();
    }

    /**
     * On OK the dialog closes. If READ_PHONE_STATE is still missing and onPhoneStateMissing was
     * supplied, that runs and onGranted is skipped; otherwise onGranted runs. Settings needs an
     * activity; it may run onPhoneStateMissing, then always opens app details, and never runs
     * onGranted.
     */
    private static void handleEssentialPermissionsDialogClick(Activity activity, Runnable onPhoneStateMissing, Runnable onGranted, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            if (!hasReadPhoneStatePermission(activity) && onPhoneStateMissing != null) {
                onPhoneStateMissing.run();
                return;
            }
            onGranted.run();
        } else if (which == DialogInterface.BUTTON_NEGATIVE && activity != null) {
            if (!hasReadPhoneStatePermission(activity) && onPhoneStateMissing != null) {
                onPhoneStateMissing.run();
            }
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    /**
     * Reads declared permissions the same way as getRequestedPermissions, and likewise logs any
     * exception and returns an empty array. It removes a longer list of names, each removed once
     * if present.
     */
    @NonNull
    private static String[] getEssentialPermissions(@NonNull Activity activity) {
        String[] permissions;

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);

            List<String> permissionsArray = Arrays.asList(packageInfo.requestedPermissions);

            List<String> requestPermissions = new ArrayList<>(permissionsArray);

            requestPermissions.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
            requestPermissions.remove(Manifest.permission.CHANGE_NETWORK_STATE);
            requestPermissions.remove(Manifest.permission.FOREGROUND_SERVICE);
            requestPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            requestPermissions.remove(Manifest.permission.USE_FULL_SCREEN_INTENT);
            requestPermissions.remove(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions.remove(Manifest.permission.ACCESS_FINE_LOCATION);
            requestPermissions.remove(Manifest.permission.ACCESS_MEDIA_LOCATION);
            requestPermissions.remove(Manifest.permission.READ_CONTACTS);
            requestPermissions.remove(Manifest.permission.WRITE_CONTACTS);
            requestPermissions.remove(Manifest.permission.GET_ACCOUNTS);
            requestPermissions.remove(Manifest.permission.CAMERA);
            requestPermissions.remove(Manifest.permission.RECORD_AUDIO);

            permissions = new String[requestPermissions.size()];
            return requestPermissions.toArray(permissions);
        } catch (Exception e) {
            Logger2.logError("ConnectionPermissionManager", "Failed to get permissions");
        }

        return new String[0];
    }

    /**
     * Dexter listener that turns a permission report into either the onGranted callback or an
     * alert dialog. Texts are fixed when the builder builds it, and the request type selects
     * special cases in onPermissionsChecked. The stored context must be an Activity, because
     * showDialog casts it.
     */
    public static class DialogPermissionListener extends BaseMultiplePermissionsListener {
        private final Context context;
        private final String title;
        private final String message;
        private final String positiveText;
        private final String negativeText;
        private final Drawable icon;
        private final Runnable onGranted;
        private final DialogInterface.OnClickListener clickListener;
        private int requestType;

        private DialogPermissionListener(int requestType, @NonNull Context context, @NonNull String title, @NonNull String message, @NonNull String positiveText,
                                         @NonNull String negativeText, @Nullable Drawable icon, @Nullable Runnable onGranted, @NonNull DialogInterface.OnClickListener clickListener) {
            this.requestType = requestType;
            this.context = context;
            this.title = title;
            this.message = message;
            this.positiveText = positiveText;
            this.negativeText = negativeText;
            this.icon = icon;
            this.onGranted = onGranted;
            this.clickListener = clickListener;
        }

        /**
         * Decision order: if every permission was granted, onGranted runs. Otherwise, type 1, or
         * type 9 with READ_PHONE_STATE held, also runs onGranted. Failing that, ignorable denials
         * are filtered out, and any remaining explanation is shown in a dialog instead of running
         * onGranted. For example, type 2 with only SYSTEM_ALERT_WINDOW denied: that entry is
         * stripped, the list becomes empty, and onGranted runs.
         */
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            super.onPermissionsChecked(report);

            if (!report.areAllPermissionsGranted()) {
                if (requestType == 1 || (requestType == 9 && hasReadPhoneStatePermission(context))) {
                    if (onGranted != null) {
                        onGranted.run();
                    }
                    return;
                }

                List<PermissionDeniedResponse> deniedPermissions = report.getDeniedPermissionResponses();
                // Unless this is the overlay request (type 3), denials of overlay, background
                // location and the install referrer service are removed, so on their own they
                // never trigger the dialog. Iterator.remove deletes entries safely while walking
                // the list.
                if (requestType != 3 && deniedPermissions != null && deniedPermissions.size() > 0) {
                    Iterator<PermissionDeniedResponse> it = deniedPermissions.iterator();
                    while (it.hasNext()) {
                        PermissionDeniedResponse pdr = it.next();
                        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equalsIgnoreCase(pdr.getPermissionName()) ||
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(pdr.getPermissionName()) ||
                                "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE".equalsIgnoreCase(pdr.getPermissionName())) {
                            it.remove();
                        }
                    }
                }

                if (deniedPermissions != null && deniedPermissions.size() > 0) {
                    String permission_error = "";
                    // When READ_PHONE_STATE is missing, the message names only the calls group,
                    // whatever was denied; for example, a camera-only denial without phone state
                    // still reads as the calls group. Otherwise the message is built from the
                    // remaining denials, and a null result (no mapped group) falls through to
                    // onGranted.
                    if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                        permission_error = String.format(context.getString(R.string.permission_error), context.getString(R.string.permission_group_calls));
                    } else {
                        permission_error = getDeniedPermissionsMessage(deniedPermissions);
                    }
                    if (!TextUtils.isEmpty(permission_error)) {
                        showDialog(permission_error);
                        return;
                    }
                }
            }

            // Reached when every permission was granted, when no denial remains after filtering,
            // or when the remaining denials produced no message.
            if (onGranted != null) {
                onGranted.run();
            }
        }

        /**
         * The parameter shadows the message field, so the dialog shows the text built from the
         * report. Title, button labels and click listener come from the builder.
         */
        private void showDialog(String message) {
            AppUtils.showAlertDialog((Activity) context,
                    title,
                    message,
                    positiveText,
                    negativeText,
                    clickListener);
        }

        /**
         * Collects the dialog settings. Button labels and the icon are resolved from resource IDs
         * as soon as they are set, using the context given to create. That context later has to be
         * castable to Activity for showDialog.
         */
        public static class DialogBuilder {
            private final Context context;
            private String title;
            private String message;
            private String positiveText;
            private String negativeText;
            private Drawable icon;
            private Runnable onGranted;
            private DialogInterface.OnClickListener clickListener;
            private int requestType;

            private DialogBuilder(@NonNull Context context) {
                this.context = context;
            }

            public static DialogPermissionListener.DialogBuilder create(@NonNull Context context) {
                return new DialogPermissionListener.DialogBuilder(context);
            }

            public DialogPermissionListener.DialogBuilder setRequestType(int requestType) {
                this.requestType = requestType;
                return this;
            }

            public DialogPermissionListener.DialogBuilder setTitle(@Nullable String title) {
                this.title = title;
                return this;
            }

            public DialogPermissionListener.DialogBuilder setMessage(@Nullable String message) {
                this.message = message;
                return this;
            }

            public DialogPermissionListener.DialogBuilder setPositiveText(@StringRes int resId) {
                this.positiveText = this.context.getString(resId);
                return this;
            }

            public DialogPermissionListener.DialogBuilder setNegativeText(@StringRes int resId) {
                this.negativeText = this.context.getString(resId);
                return this;
            }

            public DialogPermissionListener.DialogBuilder setClickListener(@Nullable DialogInterface.OnClickListener clickListener) {
                this.clickListener = clickListener;
                return this;
            }

            public DialogPermissionListener.DialogBuilder setIcon(@DrawableRes int resId) {
                this.icon = ContextCompat.getDrawable(this.context, resId);
                return this;
            }

            public DialogPermissionListener.DialogBuilder setOnGranted(@Nullable Runnable onGranted) {
                this.onGranted = onGranted;
                return this;
            }

            /**
             * Replaces missing texts with empty strings so the listener's text fields are never
             * null. The click listener and icon may still be null.
             */
            public DialogPermissionListener build() {
                if (this.title == null) {
                    this.title = "";
                }

                if (this.message == null) {
                    this.message = "";
                }

                if (this.positiveText == null) {
                    this.positiveText = "";
                }

                if (this.negativeText == null) {
                    this.negativeText = "";
                }

                return new DialogPermissionListener(this.requestType, this.context, this.title, this.message, this.positiveText, this.negativeText, this.icon, this.onGranted, this.clickListener);
            }
        }
    }

    /**
     * Dexter listener for flows that explain denials in a snackbar: any denied permission shows
     * it, and otherwise onGranted runs. Unlike DialogPermissionListener, it has no request type
     * and does not filter denials.
     */
    public static class SnackbarPermissionListener extends BaseMultiplePermissionsListener {
        private final ViewGroup container;
        private final String message;
        private final int duration;
        private final View.OnClickListener actionListener;
        private final String actionText;
        private final Snackbar.Callback callback;
        private final Runnable onGranted;

        private SnackbarPermissionListener(@NonNull ViewGroup container,
                                           @NonNull String message,
                                           @Nullable String actionText,
                                           @Nullable View.OnClickListener actionListener,
                                           @Nullable Snackbar.Callback callback,
                                           int duration,
                                           @Nullable Runnable onGranted) {
            this.container = container;
            this.message = message;
            this.actionText = actionText;
            this.actionListener = actionListener;
            this.callback = callback;
            this.duration = duration;
            this.onGranted = onGranted;
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
            super.onPermissionsChecked(report);

            if (!report.areAllPermissionsGranted()) {
                showSnackbar();
            } else {
                if (onGranted != null) {
                    onGranted.run();
                }
            }
        }

        /**
         * Finds the snackbar's message view by id and forces white text. The action is added only
         * when both a label and a listener were given, and the callback only when one was set.
         */
        private void showSnackbar() {
            Snackbar snackbar = Snackbar.make(container, message, duration);
            TextView snackBarTextView = snackbar.getView().findViewById(com.karumi.dexter.R.id.snackbar_text);
            snackBarTextView.setTextColor(Color.WHITE);
            if (actionText != null && actionListener != null) {
                snackbar.setAction(actionText, actionListener);
            }

            if (callback != null) {
                snackbar.setCallback(callback);
            }
            snackbar.show();
        }

        public static class SnackbarBuilder {
            private final ViewGroup container;
            private final String message;
            /**
             * Starts at 0 and has no setter, so every snackbar made through this builder passes 0
             * to Snackbar.make.
             */
            private int duration = 0;
            private String actionText;
            private View.OnClickListener actionListener;
            private Snackbar.Callback callback;
            private Runnable onGranted;

            private SnackbarBuilder(@NonNull ViewGroup container, @NonNull String message) {
                this.container = container;
                this.message = message;
            }

            public static SnackbarPermissionListener.SnackbarBuilder create(@NonNull ViewGroup container, @NonNull String message) {
                return new SnackbarPermissionListener.SnackbarBuilder(container, message);
            }

            public SnackbarPermissionListener.SnackbarBuilder setAction(@Nullable String text, @Nullable View.OnClickListener listener) {
                this.actionText = text;
                this.actionListener = listener;
                return this;
            }

            /**
             * Resolves the label with the container view's own context before storing it through
             * setAction.
             */
            public SnackbarPermissionListener.SnackbarBuilder setActionResource(@StringRes int resId, @Nullable View.OnClickListener listener) {
                return this.setAction(this.container.getContext().getString(resId), listener);
            }

            public SnackbarPermissionListener.SnackbarBuilder setCallback(@Nullable Snackbar.Callback callback) {
                this.callback = callback;
                return this;
            }

            public SnackbarPermissionListener.SnackbarBuilder setOnGranted(@Nullable Runnable onGranted) {
                this.onGranted = onGranted;
                return this;
            }

            public SnackbarPermissionListener build() {
                // Passes the fields through unchanged; container and message are fixed at create.
                return new SnackbarPermissionListener(this.container, this.message, this.actionText, this.actionListener, this.callback, this.duration, this.onGranted);
            }
        }
    }
}
