package org.belrito.iris.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.resources.AppResources;
import com.voicemanagercloud.app.android.R;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.IrisTourActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.fragments.IrisTourFragment;
import org.belrito.iris.host.servers.StandInServers;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.belrito.iris.host.NewProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The jobs' tests start the app as Android does (IrisApp, then the manifest's LAUNCHER activity, following each
 * screen it starts, as the start does) with the stand-in servers running, and drive it as a user does.
 */
@RunWith(NewProcessRunner.class)
public abstract class JobTest {

    protected StandInServers servers;
    protected Context app;
    private boolean restarting;

    @Before
    public void startServers() throws Exception {
        String restartedFrom = System.getProperty(NewProcessRunner.RESTARTED_FROM);
        servers = restartedFrom == null ? new StandInServers() : (StandInServers) System.getProperties().get(StandInServers.class.getName());
        if (restartedFrom != null) {
            // the new process finds the files (preferences, databases) the ended one left on the device
            copy(java.nio.file.Paths.get(restartedFrom), RuntimeEnvironment.getTempDirectory().createIfNotExists("com.voicemanagercloud.app.android-dataDir"));
        }
        System.setProperty("javax.net.ssl.trustStore", servers.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // the device's id, which every Android device has from before the app starts (Robolectric leaves it unset)
        android.provider.Settings.Secure.putString(null, android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        app = RuntimeEnvironment.getApplication();
        if (restartedFrom != null) {
            // the permissions the user granted stay granted
            shadowOf((android.app.Application) app).grantPermissions(System.getProperty(NewProcessRunner.RESTARTED_FROM + ".permissions").split(","));
        }
        // the network the device is on names its type, as a device's does (Robolectric's has no name)
        org.robolectric.util.ReflectionHelpers.setField(((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo(), "mTypeName", "MOBILE");
    }

    @After
    public void stopServers() {
        if (!restarting) {
            servers.close();
        }
    }

    /**
     * Ends the app's process as Android does once the app is in the background (its files on the device and the
     * servers stay): the test goes on from its start in a new process, where restarted() holds. The test method
     * needs {@code @LazyApplication(LazyLoad.ON)}, so that the new process's application starts on the files.
     */
    protected void restart() throws Exception {
        // what the system does when the app's screens stop: the preferences' pending writes go to disk
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        restarting = true;
        StringBuilder granted = new StringBuilder("-");
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            granted.append(app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? "," + permission : "");
        }
        System.setProperty(NewProcessRunner.RESTARTED_FROM + ".permissions", granted.toString());
        System.getProperties().put(StandInServers.class.getName(), servers);
        System.setProperty(NewProcessRunner.RESTARTED_FROM, app.getDataDir().getPath());
        throw new IllegalStateException("the app's process ended");
    }

    /** Whether this is the process started after restart(). */
    protected static boolean restarted() {
        return System.getProperty(NewProcessRunner.RESTARTED_FROM) != null;
    }

    private static void copy(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path target = to.resolve(from.relativize(file).toString());
                if (!java.nio.file.Files.isDirectory(file)) {
                    java.nio.file.Files.createDirectories(target.getParent());
                    java.nio.file.Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Taps the launcher icon: the screen that stays up after the start flow. */
    protected Activity launch() throws Exception {
        return org.belrito.iris.host.Start.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Follows the screens the activity started last. */
    protected Activity next(Activity from) throws Exception {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : org.belrito.iris.host.Start.follow(intent);
    }

    /**
     * Signs in from the start as a user does: accepts the licence, gets through the tour, picks the server
     * screen's own-server entry and types the XSI stand-in's address, then alice@test / alice-pass with "save
     * login", and follows the login to the home screen.
     */
    protected HomeScreenActivity signIn() throws Exception {
        return (HomeScreenActivity) signIn("alice-pass");
    }

    /** Signs in as alice with the password given: the screen the sign-in ends on. */
    protected Activity signIn(String password) throws Exception {
        return signIn(loginScreen(), password);
    }

    /** From the start (licence, tour, the server screen's own-server entry with the XSI stand-in's address): the login screen. */
    protected Activity loginScreen() throws Exception {
        Activity tour = acceptLicence();
        // "Get started" on the tour's last page: the page's script calls Android.tourCompleted(1)
        WebView page = ((IrisTourActivity) tour).getSupportFragmentManager().findFragmentByTag(IrisTourFragment.logTag).getView().findViewById(R.id.loadTour);
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        java.lang.reflect.Method tourCompleted = bridge.getClass().getMethod("tourCompleted", int.class);
        tourCompleted.setAccessible(true);
        tourCompleted.invoke(bridge, 1);
        Activity login = next(tour);
        // the server screen: the own-server entry asks for the address
        ListView regions = (ListView) ((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.login_server_list).getView();
        regions.performItemClick(regions.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom).findFocus()).setText(servers.xsi());
        press(DialogInterface.BUTTON_POSITIVE);
        return login;
    }

    /** Types alice@test and the password (with "save login") in the login screen, signs in: the screen the sign-in ends on. */
    protected Activity signIn(Activity login, String password) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; !login.findViewById(R.id.login_credentials_layout).isShown() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ((EditText) login.findViewById(R.id.username)).setText("alice@test");
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((CheckBox) login.findViewById(R.id.save_login)).setChecked(true);
        // the user allows the permissions the app asks for on the way (the system's dialogs)
        shadowOf(login.getApplication()).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        login.findViewById(R.id.signin).performClick();
        // the sign-in talks to the servers in the background: wait for the screen it ends on, or a question it asks
        Activity shown = next(login);
        for (long end = System.currentTimeMillis() + 20000; shown == null && !asks() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shown = next(login);
        }
        return handsOn(shown == null ? login : shown);
    }

    /** Waits (up to 20 s, the app working in the background) for the screen the activity hands on to, or a question it asks: the screen shown then. */
    protected static Activity handsOn(Activity shown) throws Exception {
        Intent intent = null;
        for (long end = System.currentTimeMillis() + 20000; intent == null && !asks() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            intent = shadowOf(shown).getNextStartedActivity();
            Thread.sleep(intent == null ? 50 : 0);
        }
        return intent == null ? shown : org.belrito.iris.host.Start.follow(intent);
    }

    /** Activates with the Webex access code and signs in as alice on the activation portal: the home screen. */
    protected HomeScreenActivity signInWithWebex() throws Exception {
        Activity login = activate(preLogin(), servers.webexAccessCode);
        // the login page sends the user on to the activation portal
        login.findViewById(AppResources.Ids.signin).performClick();
        return signInOnPage(next(login));
    }

    /** Signs in as alice on the web sign-in page the activity shows (a form of the SSO stand-in); follows its callback to the home screen. */
    protected HomeScreenActivity signInOnPage(Activity portal) throws Exception {
        shadowOf((Application) app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        WebView page = (WebView) ((ViewGroup) portal.findViewById(android.R.id.content)).getChildAt(0);
        // the user signs in on the portal's page; it redirects the page to the app's callback
        java.net.HttpURLConnection form = (java.net.HttpURLConnection) new java.net.URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        try (java.io.OutputStream out = form.getOutputStream()) {
            out.write("user=alice%40test&password=alice-pass".getBytes());
        }
        android.net.Uri callback = android.net.Uri.parse(form.getHeaderField("Location"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return callback; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        // Android hands the callback to the activity that registered its scheme
        Intent intent = shadowOf(portal).getNextStartedActivity();
        android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setComponent(new android.content.ComponentName(target.packageName, target.name));
        Activity shown = org.belrito.iris.host.Start.follow(intent);
        while (!(shown instanceof HomeScreenActivity)) {
            Activity from = shown;
            shown = org.belrito.iris.host.Start.follow(until(() -> shadowOf(from).getNextStartedActivity()));
        }
        return (HomeScreenActivity) shown;
    }

    /** Signs in, opens Directory from the drawer and types the text in the toolbar's search. */
    protected HomeScreenActivity searchDirectory(String text) throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.directory));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        search(home, text);
        return home;
    }

    /** Opens the dial pad from the drawer, types the keys (R.id.button*) and presses call. */
    protected static void dial(HomeScreenActivity home, int... keys) throws Exception {
        drawer(home, "Dialpad");
        for (int key : keys) {
            home.findViewById(key).performClick();
        }
        home.findViewById(R.id.callbutton).performClick();
    }

    /** Types the text in the home screen's toolbar search (of the directory shown). */
    protected static void search(HomeScreenActivity home, String text) throws InterruptedException {
        android.view.MenuItem search = until(() -> ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.content_tool_bar)).getMenu().findItem(R.id.action_search));
        search.expandActionView();
        ((androidx.appcompat.widget.SearchView) search.getActionView()).setQuery(text, false);
    }

    /** Bob's client calls the message gateway (the UMS stand-in) as bob@test: its JSON answer. */
    protected com.google.gson.JsonObject bob(String method, String path, String json) throws Exception {
        java.net.HttpURLConnection c = asBob(method, servers.ums() + path);
        c.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The message with this body that bob's gateway change log holds, or null. */
    protected com.google.gson.JsonElement bobsMessage(String body) {
        try {
            for (com.google.gson.JsonElement m : bob("GET", "/gateway/v2/msg/changelog/bob-phone/0", null).getAsJsonArray("messages")) {
                if (body.equals(m.getAsJsonObject().get("body").getAsString())) {
                    return m;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in, makes the group "Team" from Groups in the drawer ("+" and its name), opens it and adds Bob to it: the home screen. */
    protected HomeScreenActivity teamWithBob() throws Exception {
        HomeScreenActivity home = signIn();
        drawer(home, home.getString(R.string.groups));
        androidx.appcompat.widget.Toolbar toolbar = home.findViewById(R.id.content_tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_add, 0);
        ((EditText) until(() -> find(R.id.group_name))).setText("Team");
        find(R.id.done).performClick();
        // the list's rows show their names under the dialog's field id: the new group's row in the groups list
        tap(((com.malinskiy.superrecyclerview.SuperRecyclerView) until(() -> find(R.id.groups_list))).getRecyclerView(), "Team");
        toolbar.getMenu().performIdentifierAction(R.id.action_user, 0);
        ((EditText) until(() -> find(R.id.search_box))).setText("bob");
        tap((RecyclerView) until(() -> find(R.id.directory_list)), "Bob Brown");
        find(R.id.done).performClick();
        waitFor(() -> find(R.id.search_box) == null);
        return home;
    }

    /** Alice, with her moderated My Room, signs in; Bob asks to join it and the push tells her: the home screen, its pending-request notice shown. */
    protected HomeScreenActivity bobAsksToJoinAlicesRoom() throws Exception {
        servers.users.get("alice@test").myRoom = true;
        HomeScreenActivity home = signIn();
        String room = until(() -> servers.vCard("alice@test", "chat"));
        bob("POST", "/gateway/room/authorization/" + room + "/user/bob-phone", "{\"owner\":\"alice@test\",\"firstName\":\"Bob\",\"lastName\":\"Brown\",\"timeout\":\"60\"}");
        push(new Intent(com.google.firebase.messaging.FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "MUC_JOIN_REQUEST").putExtra("sender", room));
        android.widget.TextView notice = home.findViewById(R.id.notification);
        waitFor(() -> notice.isShown() && notice.getText().toString().equals(home.getString(R.string.guest_pending_request)));
        return home;
    }

    /** Delivers the intent to the service the manifest registers for FCM, as the system does. */
    protected static void push(Intent intent) {
        org.robolectric.Robolectric.buildService(org.belrito.iris.push.GCMListenerService.class, intent).create().startCommand(0, 1);
    }

    /** The app's notification whose extra (Notification.EXTRA_TITLE, EXTRA_TEXT) is the value, or null. */
    protected android.app.Notification notification(String extra, String value) {
        for (android.app.Notification shown : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (value.equals(String.valueOf(shown.extras.getCharSequence(extra)))) {
                return shown;
            }
        }
        return null;
    }

    /** Bob calls the address through his XSI actions (as his own client does). */
    protected void bobCalls(String address) throws Exception {
        calls("bob@test", "bob-pass", address);
    }

    /** The user (with the password) calls the address through the user's XSI actions (as the user's own client does). */
    protected void calls(String user, String password, String address) throws Exception {
        java.net.HttpURLConnection call = as(user, password, "POST", servers.xsi() + "/com.belrito.xsi-actions/v2.0/user/" + user + "/calls/new?address=" + address);
        org.junit.Assert.assertEquals(201, call.getResponseCode());
    }

    /** A request to the stand-in at the address with bob's credentials (Basic), as his own client sends it. */
    private static java.net.HttpURLConnection asBob(String method, String address) throws Exception {
        return as("bob@test", "bob-pass", method, address);
    }

    /** A request to the stand-in at the address with the user's credentials (Basic). */
    private static java.net.HttpURLConnection as(String user, String password, String method, String address) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(address).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return c;
    }

    /** Whether the app asks the user something: a dialog other than a progress one shows. */
    private static boolean asks() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    /** Starts the app and accepts the licence: the tour it opens. */
    protected IrisTourActivity acceptLicence() throws Exception {
        Activity eula = launch();
        eula.findViewById(R.id.eula_accept_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        return (IrisTourActivity) next(eula);
    }

    /** Starts the app, gets through the licence and the tour; the login screen's settings button opens the login configuration (pre-login). */
    protected PreLoginActivity preLogin() throws Exception {
        IrisTourActivity tour = acceptLicence();
        ((IrisTourFragment) tour.getSupportFragmentManager().findFragmentByTag(IrisTourFragment.logTag)).onTourCompleted(1);
        Activity login = next(tour);
        login.findViewById(AppResources.Ids.login_bottom_layout).performClick();
        return (PreLoginActivity) next(login);
    }

    /** Types the access code and the UCaaS server, continues and allows the permissions asked: the next screen. */
    protected Activity activate(PreLoginActivity preLogin, String code) throws Exception {
        ((EditText) preLogin.findViewById(R.id.userInput)).setText(code);
        ((EditText) preLogin.findViewById(R.id.serverAddress)).setText(servers.ucaas());
        preLogin.findViewById(R.id.continueBtn).performClick();
        shadowOf((Application) app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity shown = next(preLogin); // the permission screen, or the login if it came fast
        for (int i = 0; i < 100 && !(shown instanceof LoginActivity) && !preLogin.isFinishing()
                && !ShadowDialog.getLatestDialog().isShowing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return shown instanceof LoginActivity || !preLogin.isFinishing() ? shown : next(preLogin);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void press(int button) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to 5 s of the user's time, the app's timers running) until the screen shows the text. */
    protected static boolean waitFor(Activity activity, String text) throws Exception {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (org.belrito.iris.host.Start.texts(activity.getWindow().getDecorView()).contains(text)
                    || dialog != null && dialog.isShowing() && org.belrito.iris.host.Start.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    protected static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(50)) {
            org.junit.Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper, its clock going with the wall's, until the value is there (the app works on background threads meanwhile). */
    protected static <T> T until(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T found = value.get();
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("not shown in time");
    }

    /** Taps the item (list row, button) that shows this text, in the app's windows. */
    protected static void tap(String text) throws InterruptedException {
        View view = until(() -> withText(text));
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            // a row of a list view (a dialog's choices): its item click
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        // the next screen sets itself up a moment later (posted with a delay)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Opens the home screen's drawer and taps its row with the label. */
    protected static void drawer(HomeScreenActivity home, String label) throws Exception {
        ((DrawerLayout) home.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        tap(home.findViewById(R.id.RecyclerView), label);
    }

    /** Taps the row of the list that shows the text, or its switch (waiting for the row to come). */
    protected static void tap(RecyclerView list, String text) throws Exception {
        waitFor(() -> row(list, text) != null);
        View row = row(list, text);
        View toggle = row.findViewById(R.id.slideswitch);
        (toggle != null ? toggle : row).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The list of the screen in the home screen's content frame (settings screens). */
    protected static RecyclerView list(HomeScreenActivity home) {
        ShadowLooper.idleMainLooper();
        androidx.fragment.app.Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = shown.getView().findViewById(R.id.recycler_view);
        return list != null ? list : shown.getView().findViewById(R.id.callFromRecyclerView);
    }

    /** The row of the list (laid out anew) one of whose texts is the text, or null. */
    protected static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (org.belrito.iris.host.Start.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The call screen's option, its "more" menu opened (again, when the screen closed it meanwhile). */
    protected static View more(int option) throws InterruptedException {
        return until(() -> {
            View more = find(R.id.timer) != null && find(option) == null ? find(R.id.moreButton) : null;
            if (more != null) {
                more.performClick();
            }
            return find(option);
        });
    }

    /** The shown view with this id in the app's windows (the screen and the dialogs over it), or null. */
    protected static View find(int id) {
        for (View root : roots()) {
            View found = root.findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view whose text holds the text, in the app's windows, or null. */
    protected static TextView withText(String text) {
        for (View root : roots()) {
            TextView found = withText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown text view under the view whose text holds the text, or null. */
    protected static TextView withText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static java.util.List<View> roots() {
        java.util.List<View> roots = new java.util.ArrayList<>();
        for (String name : android.view.WindowManagerGlobal.getInstance().getViewRootNames()) {
            roots.add(0, android.view.WindowManagerGlobal.getInstance().getRootView(name));
        }
        return roots;
    }
}
