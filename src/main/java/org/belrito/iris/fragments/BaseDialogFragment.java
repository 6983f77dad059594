/*
 * Base class for the app's dialog screens. It wraps each subclass's content in a shared frame with
 * a toolbar, an in-call banner, a network-error bar and a bottom sliding notification layer. The
 * final onCreateView inflates that frame, stores its views in fields and inserts whatever
 * createContentView returns; on tablets it also installs a back-key handler. onViewCreated then
 * sets up the call banner, status bar, window flags and sliding layer, while onResume and
 * configuration changes resize the window. Close, cancel and back all lead to dismissal paths that
 * can refresh HomeScreenActivity's landing page. Notifications reach the sliding layer through
 * listeners registered with SystemNotificationManager.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.belrito.iris.activity.BaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SystemNotificationsActivity;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.call.ConnectivityHelper;
import org.belrito.iris.call.SystemNotificationManager;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

import com.belrito.android.log.Logger2;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Log tag for every Logger2 call in this class.
     */
    private final static String TAG = "BaseDialogFragment";
    /* region Private Fields */

    protected ViewGroup callProgressBar;
    private RelativeLayout networkErrorBar;
    private ViewGroup toolbarRoot;
    private TextView titleView;
    private TextView actionButton;
    private ImageView closeButton;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * showNotificationDelayed posts to it, and hideNotification clears everything queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Language at construction time. onConfigurationChanged compares against it to detect a locale
     * switch, then stores the new value so the rebuild runs once per change.
     */
    private String language = Locale.getDefault().getLanguage();
    private ViewGroup dialogContainer;
    /**
     * Set once on tablets in onCreateView. The null check there stops a repeated onCreateView from
     * installing a second listener.
     */
    private DialogInterface.OnKeyListener keyListener;

    /* End Region */

    @Override
    public void setStyle(int style, @StyleRes int theme) {
        // On tablets, every fragment except SplitViewFragment is forced to STYLE_NO_TITLE. Only
        // NewChatFragment keeps the requested theme; the others pass 0, which leaves the theme
        // choice to DialogFragment.
        if (getResources().getBoolean(R.bool.isTablet) && !(this instanceof SplitViewFragment)) {
            super.setStyle(STYLE_NO_TITLE, this instanceof NewChatFragment ? theme : 0);
        } else {
            super.setStyle(style, theme);
        }
    }

    public void setNetworkErrorHidden(boolean hidden) {
        // Does nothing before onCreateView has found the bar.
        if (networkErrorBar != null) networkErrorBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Nullable
    @Override
    final public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
        // Every subclass shares this frame layout. Subclass views go into dialogContainer below,
        // which is why this method is final.
        View root = inflater.inflate(R.layout.fragment_common_dialog, null, false);

        callProgressBar = root.findViewById(R.id.call_progress_bar);
        callProgressBar.setOnClickListener(clickListener);
        toolbarRoot = root.findViewById(R.id.tool_bar_root);

        titleView = root.findViewById(R.id.toolbar_title);
        actionButton = root.findViewById(R.id.toolbar_action_btn);
        closeButton = root.findViewById(R.id.toolbar_close);
        AppUtils.tintImage(closeButton, R.color.PrimaryText);
        networkErrorBar = root.findViewById(R.id.network_error_bar);

        // Sets only the initial state of the error bar from current connectivity; later changes
        // have to come through setNetworkErrorHidden.
        if (ConnectivityHelper.getInstance().isNetworkConnected(getActivity())) {
            networkErrorBar.setVisibility(View.GONE);
        } else {
            networkErrorBar.setVisibility(View.VISIBLE);
        }


        closeButton.setOnClickListener(clickListener);
        // Default toolbar look. Subclasses can override it from createContentView or later,
        // because these views are already assigned.
        setActionButtonStyle(R.style.commonActionStyle);
        setToolbarBackgroundColor(R.color.PrimaryBackground);


        // Setup the sliding layer
        slidingLayer = root.findViewById(R.id.slidingLayer);
        cancelButton = root.findViewById(R.id.cancel);
        notificationPanel = root.findViewById(R.id.notificationPanel);
        notificationText = root.findViewById(R.id.notification);
        notificationCountText = root.findViewById(R.id.notificationCount);
        moreButton = root.findViewById(R.id.more);

        dialogContainer = root.findViewById(R.id.dialogContainerId);

        // The container and saved state are passed straight through. A null return leaves the
        // dialog frame empty.
        View contentView = createContentView(inflater, container, savedInstance);
        if (contentView != null) {
            dialogContainer.addView(contentView);
        }

        // The overflow tint waits for layout and only runs when the host is HomeScreenActivity.
        if (getActivity() instanceof HomeScreenActivity) {
            applyOverflowMenuTint();
        }

        // Uses getDialog(), which DialogFragment has already created by the time onCreateView
        // runs. Touching outside no longer cancels the dialog, and the window resizes for the soft
        // keyboard.
        if(getResources().getBoolean(R.bool.isTablet) && keyListener==null)
        {
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            keyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Back is handled on release only. The press returns false, and returning true
                    // on the release keeps the dialog from running its own cancel for it.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(keyEvent!=null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            // A split view resets its sliding layer instead of closing. A
                            // WebLinkDialogFragment first gets the chance to consume the press,
                            // for example for its own navigation; if it does not, the landing-page
                            // dismissal runs.
                            if (BaseDialogFragment.this instanceof SplitViewFragment) {
                                ((SplitViewFragment) BaseDialogFragment.this).setupSlidingLayer();
                            } else if(!(BaseDialogFragment.this instanceof WebLinkDialogFragment && ((WebLinkDialogFragment)BaseDialogFragment.this).consumeBackPress())) {
                                dismissOrUpdateLanding();
                            }
                            return true;
                        }
                    }
                    return false;
                }
            };
            getDialog().setOnKeyListener(keyListener);
        }
        return root;
    }

    public abstract View createContentView(LayoutInflater inflater,
                                           @Nullable ViewGroup container, @Nullable Bundle savedInstance);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Also sets the status bar colour, and possibly FLAG_SECURE, through applyStatusBarColor.
        // callProgressBar must already be assigned, which onCreateView guarantees.
        updateCallProgressBar();
        // Because the clear follows the add, the window ends up with cheek-press ignoring and
        // screen-on, but without show-when-locked.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Setup the sliding layer
        setupSlidingLayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resizes the window on every resume, once the dialog window exists.
        updateWindowLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDialogVisibilityChanged(boolean visible) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the frame state when the language changed (except for CommonDialogFragment) or
        // when the dark-mode setting no longer matches. Re-running onViewCreated with a null
        // bundle refreshes the call bar, window flags and sliding layer; it does not recreate the
        // content view.
        if ((!(this instanceof CommonDialogFragment)
                && !Locale.getDefault().getLanguage().equalsIgnoreCase(language))
                || AppUtils.isDarkModeMismatch()) {
            language = Locale.getDefault().getLanguage();
            onViewCreated(getView(), null);
        }
        // Runs on every configuration change, so rotation re-applies the tablet size percentages.
        updateWindowLayout();
    }

    protected void runOnUiThreadSafely(Runnable run) {
        // Silently drops the runnable when the fragment is detached or the runnable is null. On
        // the UI thread, runOnUiThread runs it immediately instead of posting.
        if (getActivity() != null && run != null) {
            getActivity().runOnUiThread(run);
        }
    }


    protected Context getAppContext() {
        // Returns null once detached, so callers must check the result.
        if (getActivity() != null) {
            return getActivity().getApplicationContext();
        }

        return null;
    }

    public void applyStatusBarColor(int colorId) {
        // Before the dialog exists there is no window to colour, so the call is ignored.
        if (getDialog() == null) return;
        Window window = getDialog().getWindow();

        // The status bar colour needs API 21 or later. Translucency is cleared so the colour is
        // actually drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(DynamicBranding.getColor(getContext(), colorId));
        }

        // Applied on every API level whenever the resource flag is set; it blocks screenshots of
        // this dialog window.
        if (getResources().getBoolean(R.bool.disable_screenshot)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void updateCallProgressBar() {
        // Only phones show the in-call banner; tablets always hide it.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (CallingModuleManager.getInstance().isInCall() && !getResources().getBoolean(R.bool.isTablet)) {
                applyStatusBarColor(R.color.SymbolicRed);
                callProgressBar.setVisibility(View.VISIBLE);
            } else {
                // Clearing the text keeps an old call's text from reappearing the next time the
                // banner becomes visible.
                applyStatusBarColor(R.color.PrimaryBackground);
                TextView callProgressText = callProgressBar.findViewById(R.id.callProgressText);
                callProgressText.setText("");
                callProgressBar.setVisibility(View.GONE);
            }
        } else {
            callProgressBar.setVisibility(View.GONE);
        }
    }

    public void setCallProgressText(String text) {
        // Text sent while the banner is hidden is dropped rather than stored, so it must be sent
        // again after updateCallProgressBar shows the banner.
        if (callProgressBar.getVisibility() == View.VISIBLE) {
            TextView callProgressText = callProgressBar.findViewById(R.id.callProgressText);
            callProgressText.setText(text);
        }
    }

    // region Click Listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // One listener is shared by the close button, the call banner and the sliding layer's
        // cancel, panel and "more" views. It is a field initialiser, so it exists before
        // onCreateView wires it up.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_close:
                    dismiss();
                    break;
                case R.id.call_progress_bar:
                    // Assumes the host is HomeScreenActivity. All open dialogs are dismissed
                    // before the video call dialog is shown over the home screen.
                    if (CallingModuleManager.getInstance().isInCall()) {
                        ((HomeScreenActivity) getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
                        CallingModuleManager.getInstance().showVideoCallDialog();
                    }
                    break;
                case R.id.cancel:
                    // onParticipantsCleared toggles the layer, so from the open state this closes
                    // it.
                    onParticipantsCleared();
                    break;
                case R.id.notificationPanel:
                case R.id.more:
                    onParticipantsCleared();
                    // Toggles the layer (closing it when it is open) and then opens the
                    // notifications screen.
                    startActivity(new Intent(getActivity(), SystemNotificationsActivity.class));
                    break;
            }
        }
    };
    // endregion

    public void setTitle2(int resId) {
        // This avoid title update on view refresh,
        //  before the view created.
        if (titleView != null) {
            titleView.setText(resId);
        }
    }

    public void setTitleText(String title) {
        // This avoid title update on view refresh,
        //  before the view created.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setActionButtonText(int resId) {
        if (actionButton != null) {
            // Ignored until onCreateView has run.
            actionButton.setText(resId);
        }
    }

    public void setActionButtonStyle(int resId) {
        if (actionButton != null) {
            // Below API 23 only the Context-taking setTextAppearance exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                actionButton.setTextAppearance(getContext(), resId);
            } else {
                actionButton.setTextAppearance(resId);
            }
        }
    }

    // which: 2 = action button, 1 = close button
    public void setButtonClickListener(int which, View.OnClickListener l) {
        // Any other value is ignored. Setting the close listener replaces the default one, which
        // dismissed the dialog.
        switch (which) {
            case 2:
                if (actionButton != null) {
                    actionButton.setOnClickListener(l);
                }
                break;
            case 1:
                if (closeButton != null) {
                    closeButton.setOnClickListener(l);
                }
                break;
        }
    }

    public void setActionButtonVisibility(int visibility) {
        if (actionButton != null) {
            actionButton.setVisibility(visibility);
        }
    }

    public void setCloseButtonVisibility(int visibility) {
        if (closeButton != null) {
            closeButton.setVisibility(visibility);
        }
    }

    public void setCloseButtonIcon(int resId) {
        // Unlike the other setters, this has no null check and needs the view created. Only the
        // close icon gets the "close" description; every other icon is described as back.
        closeButton.setImageResource(resId);
        AppUtils.tintImage(closeButton, R.color.PrimaryText);
        closeButton.setContentDescription(resId == R.drawable.action_top_nav_close_icon ? getResources().getString(R.string.close) : getResources().getString(R.string.ctd_back));
    }

    public void setToolbar(Toolbar toolBar) {
        // Moves the given toolbar out of its current parent into the frame and drops any previous
        // toolbar. The toolbar must currently have a parent ViewGroup.
        toolbarRoot.removeAllViews();
        ViewGroup viewGroup = (ViewGroup) toolBar.getParent();
        viewGroup.removeView(toolBar);
        toolbarRoot.addView(toolBar);
        // Re-applies the default background because the moved toolbar replaces whatever the frame
        // showed before.
        setToolbarBackgroundColor(R.color.PrimaryBackground);
    }

    public void setToolbarVisibility(int visibility) {
        toolbarRoot.setVisibility(visibility);
    }

    public void setToolbarBackgroundColor(int colorRes) {
        // The colour resource is resolved through DynamicBranding, not used directly.
        toolbarRoot.setBackgroundColor(DynamicBranding.getColor(getContext(), colorRes));
    }

    public void hideToolbar() {
        setToolbarVisibility(View.GONE);
        // Hides the toolbar and also detaches any toolbar placed there by setToolbar.
        if (toolbarRoot.getChildCount() > 0) {
            toolbarRoot.removeAllViews();
        }
    }

    public void inflateToolbarMenu(Toolbar toolBar, int menuId, Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
        // Clearing first stops repeated calls from stacking duplicate menu items.
        if (toolBar.getMenu() != null) {
            toolBar.getMenu().clear();
        }
        toolBar.inflateMenu(menuId);
        toolBar.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    public void setToolbarNavigation(Toolbar toolBar, int navigationIconRes, View.OnClickListener navigationClickListener) {
        toolBar.setNavigationIcon(AppUtils.getTintedDrawable(navigationIconRes, R.color.PrimaryText));
        // A null listener falls back to navigationClickListener, which pops HomeScreenActivity's
        // back stack.
        toolBar.setNavigationOnClickListener(navigationClickListener == null ? this.navigationClickListener : navigationClickListener);
        toolBar.setNavigationContentDescription(navigationIconRes == R.drawable.action_top_nav_close_icon ? R.string.close : R.string.ctd_back);
    }

    public BaseActivity getBaseActivity() {
        // Returns null when detached; any other host type fails the cast.
        return (BaseActivity) getActivity();
    }

    /**
     * Default navigation action for setToolbarNavigation. It assumes the host is
     * HomeScreenActivity.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((HomeScreenActivity) getActivity()).popBackStack2(true);
        }
    };

    private void updateWindowLayout() {
        Window window = getDialog().getWindow();
        if (window == null) return;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = window.getAttributes();
        // Integer division truncates before the multiply: a 1280-pixel width gives 1280 / 100 =
        // 12, then 12 × 70 = 840.
        if (getResources().getBoolean(R.bool.isTablet) && !(this instanceof SplitViewFragment)) {
            // 70% of the screen width, 80% of the screen height
            params.width = metrics.widthPixels / 100 * 70;
            params.height = metrics.heightPixels / 100 * 80;
        } else if (!getResources().getBoolean(R.bool.isTablet)) {
            if (AppUtils.isArcDevice()) {
                params.width = metrics.widthPixels;
                params.height = metrics.heightPixels;

            }
        }

        window.setAttributes(params);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Routes a cancel through dismiss so the landing-page and directory refresh run for it
        // too.
        dismiss();
    }

    @Override
    public void dismiss() {
        Logger2.logDebug(TAG, "Dismiss dialog");
        // The state-loss variant lets dismissal happen even after the host has saved its state.
        dismissAllowingStateLoss();
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            //Update HomeScreen fragments when user exit from any dialog.
            if (shouldUpdateLandingPage()) {
                ((HomeScreenActivity) getActivity()).refreshFragments(true);
            }
        }

        if (getActivity() == null) {
            return;
        }
        // An open NewCallFragment, found by its tag, reloads its directory after any dialog
        // closes.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
        if (fragment != null && fragment instanceof NewCallFragment) {
            ((NewCallFragment) fragment).refreshDirectory();
        }
    }

    public View reloadDialogContent() {
        // Swaps the content for a fresh createContentView result. The container and saved state
        // are null here, so subclasses must handle both.
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
        }

        View contentView = createContentView(LayoutInflater.from(getContext()), null, null);
        if (contentView != null) {
            dialogContainer.addView(contentView);
        }

        return contentView;
    }

    public void applyOverflowMenuTint() {
        final ViewGroup viewGroup = (ViewGroup) getDialog().getWindow().getDecorView();
        // The overflow view only exists after layout, so the search runs in a global-layout
        // callback. It keeps running until a view with the "more" content description is found.
        viewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ArrayList<View> outViews = new ArrayList<View>();
                viewGroup.findViewsWithText(outViews, getResources().getString(R.string.more), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                // Only the first match is handled. Both AppCompat view types get the same padding
                // and tint, and any other view type is left untouched.
                if (outViews.get(0) instanceof AppCompatImageView) {
                    AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                    overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflow.setColorFilter(DynamicBranding.getColor(getContext(), R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                } else if (outViews.get(0) instanceof AppCompatImageButton) {
                    AppCompatImageButton overflow = (AppCompatImageButton) outViews.get(0);
                    overflow.setPadding((int) getResources().getDimension(R.dimen.overflow_menu_left_margin), 0, (int) getResources().getDimension(R.dimen.overflow_menu_right_margin), 0);
                    overflow.setColorFilter(DynamicBranding.getColor(getContext(), R.color.PrimaryText), PorterDuff.Mode.SRC_ATOP);
                }
                // Removed only after a match, so layouts without the overflow view keep triggering
                // this search.
                viewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger2.logDebug(TAG, "[onDestroy]");
        super.onDestroy();
    }

    private void dismissOrUpdateLanding() {
        // A HomeScreenActivity host refreshes its landing page and then dismisses all its dialogs,
        // this one included. Any other host dismisses only this dialog.
        if (getActivity() != null && getActivity() instanceof HomeScreenActivity) {
            Logger2.logDebug(TAG, "Dismiss all base dialog and update landing page");
            ((HomeScreenActivity) getActivity()).refreshFragments(true);
            ((HomeScreenActivity) getActivity()).dismissAllDialogs(getActivity().getSupportFragmentManager());
        } else {
            Logger2.logDebug(TAG, "dismissAllowingStateLoss");
            dismissAllowingStateLoss();
        }
    }

    /**
     * On tablets, the landing page is not updated when two or more
     * BaseDialogFragments are attached; otherwise it is updated.
     */
    private boolean shouldUpdateLandingPage() {
        boolean shouldUpdate = false;
        Logger2.logDebug(TAG, "allLandingPageUpdate");
        // Example: on a tablet with two attached BaseDialogFragments the loop stops at count 2 and
        // the result is false. With one attached it is true. Phones always get true.
        if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
            List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
            // A null list is treated as having no other dialogs, so the page is updated.
            if (fragments == null) {
                shouldUpdate = true;
            } else {
                int count = 0;
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        if (!(fragment instanceof BaseDialogFragment))
                            continue;

                        count++;
                        if (count == 2) {
                            break;
                        }
                    }
                }
                if (count == 2) {
                    shouldUpdate = false;
                } else
                    shouldUpdate = true;
            }
        } else {
            shouldUpdate = true;
        }
        return shouldUpdate;
    }

    /* Sliding Layer */

    private SlidingLayer slidingLayer;
    private ImageView cancelButton;
    private View notificationPanel;
    private TextView notificationText;
    private TextView notificationCountText;
    private TextView moreButton;

    private void setupSlidingLayer() {
        // The layout parameters are cast to RelativeLayout.LayoutParams, so the sliding layer must
        // sit in a RelativeLayout. It is pinned to the bottom at full width and a fixed height.
        slidingLayer.setStickTo(-5);
        ViewGroup.LayoutParams tempParams = slidingLayer.getLayoutParams();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tempParams;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = getResources().getDimensionPixelSize(R.dimen.layer_height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        slidingLayer.setLayoutParams(params);

        // Setup the cancel button.
        Drawable drawable = cancelButton.getDrawable();
        if (drawable != null) {
            // Mutating first gives the tint its own drawable state, so other users of the same
            // drawable are not tinted.
            drawable = drawable.mutate();
            AppUtils.tintDrawable(drawable, R.color.TertiaryContentText);
        }
        cancelButton.setOnClickListener(clickListener);

        notificationPanel.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        moreButton.getPaint().setUnderlineText(true);
    }

    void showNotificationDelayed(final LineListener lineListener) {
        // Do not show notification snackbar on tablet devices
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Registration with SystemNotificationManager waits one second. A hideNotification in
            // that time cancels it, because it clears all callbacks on the handler.
            handler.postDelayed(() -> showNotification(lineListener), 1000L);
        }
    }

    private static void showNotification(final LineListener lineListener) {
        SystemNotificationManager.getInstance().addListener(lineListener);
    }

    void hideNotification(LineListener lineListener) {
        // Skipped when not added, because reading resources needs an attached fragment.
        if (isAdded()) {
            // Do not show notification snackbar on tablet devices
            if (!getResources().getBoolean(R.bool.isTablet)) {
                // Remove any pending messages (added from showNotificationDelayed)
                handler.removeCallbacksAndMessages(null);
                SystemNotificationManager.getInstance().removeListener(lineListener);
            }
        }
    }

    void onNotificationReceived(final HistoryEntry notification) {
        // Notifications can arrive off the UI thread. They are moved onto it and dropped if the
        // fragment has detached.
        runOnUiThreadSafely(() -> onLineSelected(notification));
    }

    private void onLineSelected(HistoryEntry notification) {
        Logger2.logVerbose(TAG, "Opening the Notification in the Snackbar");
        // A non-null entry opens the layer if it is closed and then fills it. A null entry closes
        // the layer if it is open. The toggle runs synchronously here because this code is already
        // on the UI thread.
        if (notification != null) {
            if (!slidingLayer.isOpened()) {
                onParticipantsCleared();
            }
            bindNotification(notification);
        } else {
            if (slidingLayer.isOpened()) {
                onParticipantsCleared();
            }
        }
    }

    private void onParticipantsCleared() {
        // Despite the name, this toggles the layer, so it closes an open layer and opens a closed
        // one.
        runOnUiThreadSafely(this::toggleSlidingLayer);
    }

    /**
     * Toggle sliding layer
     */
    private void toggleSlidingLayer() {
        if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
        } else {
            slidingLayer.openLayer(true);
        }
    }

    private void bindNotification(HistoryEntry notification) {
        notificationText.setText(notification.getDetail());

        // If the notification is queued, show total no.of notifications
        if (SystemNotificationManager.getInstance().getNotificationCount() > 0) {
            notificationCountText.setVisibility(View.VISIBLE);
            notificationCountText.setText(String.format(getString(R.string.notification_count),
                    SystemNotificationManager.getInstance().getNotificationCount()));
        } else {
            notificationCountText.setVisibility(View.GONE);
        }

        // Close button should be displayed only for few notifications
        if ((notification.getKey() == 1012)
                || (notification.getKey() == 1018)) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /* End Sliding Layer */
}
