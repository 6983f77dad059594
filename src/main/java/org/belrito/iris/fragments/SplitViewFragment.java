/*
 * Runs a dialog with two panes, a menu pane and a content pane, each with its own toolbar, and
 * hosts child fragments in them. After the view is created, initViews binds and colours the panes.
 * A posted task then reads "fragmentId" from the arguments and asks HomeScreenActivity to fill the
 * child fragment manager. Back navigation pops the child back stack one entry at a time and
 * dismisses the dialog when one entry remains; dismissal pops every entry. On tablets a
 * configuration change detaches the pane fragments, reloads the dialog content and reattaches
 * them.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

/**
 Dialog container with a menu pane and a content pane.
 */
public class SplitViewFragment extends BaseDialogFragment{

    private View rootView;
    private FrameLayout menuFrame;
    private FrameLayout contentFrame;
    private Toolbar menuToolbar;
    private Toolbar contentToolbar;
    private TextView noItemView;
    /**
     * Bound to the looper of the creating thread; it defers showing the first child fragment until
     * onViewCreated has returned.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logDebug("SplitViewFragment", "Launching SplitViewFragment");
        // set dialog fragment style
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_split_view, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger2.logDebug("SplitViewFragment", "onViewCreated");
        initViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();

        // Posted so the child fragments are added only after view setup here has finished and the
        // frames exist.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bundle data = getArguments();
                if (data != null) {
                    showFragmentFromArguments(data);
                }
            }
        });
    }

    public void updateWindowLayout() {
        return;
    }

    public void dismissOrUpdateLanding() {
        return;
    }

    public void shouldUpdateLandingPage() {
        return;
    }

    /**
     * Reads from rootView rather than the view parameter, so rootView must already be assigned, as
     * createContentView and onConfigurationChanged both do first.
     */
    public void initViews(View view) {
        // hide toolbar in dialog fragment
        hideToolbar();

        menuToolbar = rootView.findViewById(R.id.menu_tool_bar);
        menuFrame = rootView.findViewById(R.id.menu_frame);
        contentToolbar = rootView.findViewById(R.id.content_tool_bar);
        contentFrame = rootView.findViewById(R.id.content_frame);
        menuToolbar.setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.PrimaryBackground));
        contentToolbar.setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.PrimaryBackground));

        noItemView = rootView.findViewById(R.id.no_item_view);
        noItemView.setTextColor(DynamicBranding.getColor(getContext(), R.color.DimmedText));
        noItemView.setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.ControlBackground));
        noItemView.setText(R.string.no_message_selected);
    }

    /**
     * Only the content toolbar and frame change; the menu pane stays as it is.
     */
    public void setPanesVisibility(int visiblity) {
        contentToolbar.setVisibility(visiblity);
        contentFrame.setVisibility(visiblity);
    }

    public void setupSlidingLayer() {
        FragmentManager fragmentManager
                = getChildFragmentManager();
        // No entries: nothing happens. One entry: the whole dialog closes instead of emptying the
        // stack. For example, three entries pop to two and the remaining menu fragment is
        // refreshed.
        if (fragmentManager != null
                && fragmentManager.getBackStackEntryCount() > 0) {
            if(fragmentManager.getBackStackEntryCount() == 1) {
                dismiss();
                return;
            }

            // The pop is immediate, so the following findFragmentById already sees the fragment
            // that is now in the menu frame.
            fragmentManager.popBackStackImmediate();
            Fragment lastfragment = getChildFragmentManager().findFragmentById(R.id.menu_frame);
            if (lastfragment != null) {
                clearContentToolbar();
                if(lastfragment instanceof ChatHeaderFragment) {
                    ((ChatHeaderFragment) lastfragment).setActive(true);
                }
            }

        }
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setupSlidingLayer();
        }
    };

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * back=true targets the content toolbar with backListener as the default; false targets the
     * menu toolbar with closeListener. A non-null listener replaces the default, but the toolbar
     * is still chosen by back. The content description is always the close string.
     */
    public void setNavigationButton(Drawable icondrawable, @Nullable View.OnClickListener listener, boolean back) {
        View.OnClickListener listen = listener;
        if (listen == null) {
            if (back) {
                listen = backListener;
            } else {
                listen = closeListener;
            }
        }

        Toolbar toolbar;
        if (back) {
            toolbar = contentToolbar;
        } else {
            toolbar = menuToolbar;
        }
        toolbar.setNavigationIcon(icondrawable);
        toolbar.setNavigationOnClickListener(listen);
        toolbar.setNavigationContentDescription(getString(R.string.ctd_close));
    }

    /**
     * Hands callers the content pane toolbar.
     */
    public Toolbar onParticipantsCleared() {
        return contentToolbar;
    }

    /**
     * Hands callers the menu pane toolbar.
     */
    public Toolbar toggleSlidingLayer() {
        return menuToolbar;
    }

    public void showFragmentFromArguments(Bundle arguments) {
        // getInt yields 0 when the key is absent; 0 falls into default, and nothing is shown.
        int fragmentId = arguments.getInt("fragmentId");
        switch (fragmentId) {
            // For 2008 the content pane is visible only in tablet landscape. For 2009 it is always
            // visible. Both cases cast the activity to HomeScreenActivity.
            case 2008: {
                boolean isLandscape = AppUtils.isTabletLandscape();
                setPanesVisibility(isLandscape ? View.VISIBLE : View.GONE);
                ((HomeScreenActivity) getActivity()).showMessages(arguments, getChildFragmentManager());
                break;
            }
            case 2009: {
                setPanesVisibility(View.VISIBLE);
                ((HomeScreenActivity) getActivity()).showHomeFragment(arguments, getChildFragmentManager());
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // popBackStack only enqueues the pop, so the entry count stays fixed during the loop and
        // every index is visited. Exceptions, such as popping after state was saved, are logged,
        // and dismissal still proceeds.
        try {
            for (int i = 0; i <
                    getChildFragmentManager().getBackStackEntryCount(); i++) {
                FragmentManager.BackStackEntry entry =
                        getChildFragmentManager().getBackStackEntryAt(i);
                getChildFragmentManager().popBackStack(entry.getName(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception e) {
            Logger2.logException("SplitViewFragment", "onDismiss --", e);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a device whose isTablet resource is false, the child fragments keep their current
        // views.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            //nothing to do in small devices
            return;
        }
        // Both fragments are detached and the transaction is executed at once, so their views are
        // torn down before the dialog content is replaced.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment menufragment =  getChildFragmentManager().findFragmentById(R.id.menu_frame);
        Fragment contentFragment =  getChildFragmentManager().findFragmentById(R.id.content_frame);

        if (menufragment != null) {
            transaction.detach(menufragment);
        }
        if (contentFragment != null) {
            transaction.detach(contentFragment);
        }

        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();

        // The reloaded view must become rootView before initViews, which looks up the panes
        // through it.
        rootView = reloadDialogContent();
        initViews(rootView);

        transaction = getChildFragmentManager().beginTransaction();
        // When both fragments exist, the content rule runs last and wins. For example, in tablet
        // portrait the panes are first set to GONE, then to VISIBLE.
        if (menufragment != null) {
            setPanesVisibility(AppUtils.isTabletLandscape() ? View.VISIBLE : View.GONE);
            transaction.attach(menufragment);
        }

        if (contentFragment != null) {
            setPanesVisibility(View.VISIBLE);
            transaction.attach(contentFragment);
        }
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    public boolean hasNoFragmentWithTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag) == null;
    }

    /**
     * Clears the content toolbar's menu and hides its title, subtitle, unread count and cancel
     * views. Then the panes are shown only in tablet landscape, which leaves the menu fragment
     * alone in the dialog otherwise.
     */
    private void clearContentToolbar() {
        contentToolbar.getMenu().clear();
        int[] viewIds =
                {R.id.toolbar_title, R.id.toolbar_subtitle, R.id.unreadcount, R.id.toolbar_cancel};
        int visiblity = View.VISIBLE;
        for (int i = 0; i < viewIds.length; i++) {
            View toolbarview = contentToolbar.findViewById(viewIds[i]);
            if (toolbarview != null) {
                toolbarview.setVisibility(View.GONE);
            }
        }
        visiblity = AppUtils.isTabletLandscape() ? View.VISIBLE : View.GONE;
        setPanesVisibility(visiblity);
    }
}
