/*
 * Shows the system notifications held by the SystemNotificationManager singleton in a RecyclerView
 * and turns taps on row buttons into actions. initViews registers a content observer with the
 * manager, builds the adapter over the manager's notification list, and makes the hosting
 * activity's toolbar a close button. The fragment is the adapter's click listener: onClick
 * dispatches on the tapped view's id and reads the notification id from that view's tag. The
 * observer refreshes the adapter when notified and is unregistered in onDestroy. A configuration
 * change rebuilds the views on a later handler pass.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.adapters.NotificationAdapter;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.util.AppUtils;

public class NotificationsFragment extends BaseFragment implements View.OnClickListener {

    public static final String LOG_TAG = "bb";
    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private DividerItemDecoration divider;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private View rootView;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * runs both the observer callbacks and the deferred rebuild in onConfigurationChanged.
     */
    private Handler handler = new Handler();
    /**
     * Created once per fragment, so the instance registered in initViews is the same one onDestroy
     * unregisters.
     */
    private NotificationObserver observer = new NotificationObserver(handler);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_notifications, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first, because it creates the adapter and binds the toolbar that the
        // later steps work with.
        initViews(view);
        loadAdapter();
        setupToolbar();
        setupTransitions();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener menuItemClickListener) {
    }

    @Override
    protected void showNavigation(boolean b, int i, View.OnClickListener onClickListener) {

    }

    @Override
    protected boolean handleMenuItem(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ties the manager's reference to this observer to the fragment's lifetime, so no further
        // onChange calls reach this fragment after it is destroyed.
        SystemNotificationManager.getInstance().unregisterObserver(observer);
    }

    public void initViews(View view) {
        recyclerView = view.findViewById(R.id.notifications_list);

        SystemNotificationManager manager = SystemNotificationManager.getInstance();
        manager.registerObserver(observer);
        manager.resetNotificationIds();

        if (divider == null) {
            // Kept across calls, so a repeated initViews run from onConfigurationChanged reuses
            // the same decoration object.
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }

        // The adapter is given the manager's list and this fragment as listener, which routes each
        // row's buttons to onClick below.
        adapter = new NotificationAdapter(getActivity(), manager.getNotifications(), this);
        // RecyclerView only accepts this before the adapter has observers, so it has to come
        // before setAdapter.
        adapter.setHasStableIds(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        // The toolbar belongs to the activity's layout, not this fragment's view, so getActivity()
        // must be non-null here.
        toolbar = getActivity().findViewById(R.id.content_tool_bar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = NotificationsFragment.this.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        // Assumes the host is a SystemNotificationsActivity; any other host fails this cast.
        actionBar = ((SystemNotificationsActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable closeIcon = ContextCompat.getDrawable(getContext(), R.drawable.action_top_nav_close_icon);
        if (closeIcon != null) {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // users of the same resource.
            closeIcon = closeIcon.mutate();
            AppUtils.tintDrawable(closeIcon, R.color.PrimaryText);
            actionBar.setHomeAsUpIndicator(closeIcon);
        }
        actionBar.setHomeActionContentDescription(R.string.ctd_close);
    }

    @Override
    public void onClick(View v) {

        SystemNotificationManager manager;
        int notificationId = -1;
        HistoryEntry entry;
        // Every button reaches this method with the notification id stored in its tag as an
        // Integer.
        switch (v.getId()) {
            case R.id.more:
                Logger2.logDebug(LOG_TAG, "Onclick of SystemNotification More");
                manager = SystemNotificationManager.getInstance();
                notificationId = (Integer) v.getTag();
                // indexOf compares with equals, so the row is found only if HistoryEntry equality
                // matches on the id given to this constructor.
                entry = new HistoryEntry(notificationId);
                int index = manager.getNotifications().indexOf(entry);
                // indexOf returns -1 when no entry matches, for example after the notification was
                // cleared; nothing is toggled then.
                if (index != -1) {
                    adapter.toggleSelection(index);
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.clear:
                Logger2.logDebug(LOG_TAG, "Onclick of SystemNotification Clear");
                SystemNotificationManager.getInstance().clearNotification((Integer) v.getTag(), true);

                // A full refresh is used, because the position of the cleared row is not tracked
                // here.
                adapter.notifyDataSetChanged();
                break;

            case R.id.view:
                Logger2.logDebug(LOG_TAG, "Onclick of SystemNotification View");
                manager = SystemNotificationManager.getInstance();
                notificationId = (Integer) v.getTag();
                // A tag of 1012 hands the id back to the calling activity as the "id" extra with
                // RESULT_OK and closes it. A tag of 1019 shows the unavailable dialog. Any other
                // id does nothing.
                if (notificationId == 1012) {
                    Intent data = new Intent();
                    data.putExtra("id", notificationId);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else if (notificationId == 1019) {
                    showUnavailableDialog();
                }
                break;

            case R.id.retry:
                Logger2.logDebug(LOG_TAG, "Onclick of SystemNotification Retry");
                manager = SystemNotificationManager.getInstance();
                notificationId = (Integer) v.getTag();
                // A tag of 1008 opens the password dialog. For any other id, if the entry exists,
                // an analytics event is recorded with the entry's detail and the label "try
                // again".
                if (notificationId == 1008) {
                    showRetryDialog();
                } else {
                    entry = manager.getNotification(notificationId);
                    if (entry != null) {
                        Analytics.getInstance().getTracker().trackEvent(entry.getDetail(), "try again");
                    }

                }
                break;

            case R.id.cancel:
                getActivity().finish();
                break;

        }
    }

    private void showRetryDialog() {
        UpdatePasswordFragment frag = new UpdatePasswordFragment();
        // The dialog is shown through the activity's dialog queue on this fragment's child
        // manager; it is skipped when there is no base activity.
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialog(frag,
                    getChildFragmentManager(),
                    UpdatePasswordFragment.LOG_TAG);
        }
    }

    class NotificationObserver extends ContentObserver {

        public NotificationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // onChange can arrive after the fragment has left its activity; the refresh is skipped
            // in that case.
            if (getActivity() == null) {
                return;
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the rebuild runs after the current configuration dispatch returns. It
        // registers the observer again and builds a new adapter on the existing view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SystemNotificationManager manager = SystemNotificationManager.getInstance();
                manager.resetNotificationIds();
                initViews(getView());
            }
        });

    }

    public void showUnavailableDialog() {
        // The message resource has two placeholders, filled by the two string resources in order.
        String message = String.format(this.getString(R.string.direct_calling_unavailable_information), new Object[]{this.getString(R.string.call_settings), this.getString(R.string.broadworks_anywhere)});
        AppUtils.showAlertDialog(this.getActivity(), this.getString(R.string.direct_calling_unavailable_alert_title), message, this.getString(R.string.ok), "", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // -1 is the value of DialogInterface.BUTTON_POSITIVE, so only the OK button
                // dismisses explicitly; the empty string passed as the second label is the other
                // button's text.
                if (which == -1) {
                    dialog.dismiss();
                }

            }
        });
    }

    public void loadAdapter() {
    }

    public void setupToolbar() {
    }

    public void setupTransitions() {
    }
}
