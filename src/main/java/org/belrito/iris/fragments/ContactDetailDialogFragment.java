/*
 * Frameless dialog that hosts a contact profile as a child fragment beneath a toolbar with a close
 * button. createContentView builds the toolbar and its dismiss action. onViewCreated posts the
 * child fragment to be added afterwards: ContactProfileFragment for native contacts,
 * ContactProfileFragment2 otherwise. It then shows notifications through updateWindowLayout, and
 * onDestroyView hides them again. setupViews, dismissOrUpdateLanding and shouldUpdateLandingPage
 * have empty bodies here, and a LineListener selection is forwarded as a notification.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.datamodel.HistoryEntry;
import org.belrito.iris.listeners.LineListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class ContactDetailDialogFragment extends BaseDialogFragment implements LineListener
{
    private Toolbar toolbar;
    private View rootView;
    private RelativeLayout toolBarRoot;
    /**
     * Bound to the looper of the thread that constructs the fragment; used to defer adding the
     * child fragment.
     */
    private android.os.Handler handler8 = new android.os.Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.logDebug("ContactDetailDialogFragment", "Launching ContactDetailDialogFragment");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolBarRoot = rootView.findViewById(R.id.tool_bar_root);
        toolbar = rootView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(DynamicBranding.getColor(getContext(), R.color.PrimaryBackground));
        // setupViews is called here with the toolbar and again in onViewCreated with the root
        // view, so an override receives both.
        setupViews(toolbar);
        //Improving accessibility for Close Button
        toolbar.setNavigationContentDescription(getString(R.string.close));

        // false to forbid the user to close the dialog by touching the edges
        getDialog().setCanceledOnTouchOutside(false);
        // Passing a null listener makes setNavigationAction install a plain dismiss.
        Drawable mNavigation = AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText);
        setNavigationAction(mNavigation, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        handler8.post(new Runnable() {
            @Override public void run() {

                Bundle arguments = getArguments();
                // Null arguments show nothing; the tag check stops a second profile fragment being
                // added when the child manager already holds one, for example after the view is
                // recreated.
                if (arguments != null && getChildFragmentManager().findFragmentByTag("ContactDetailDialogFragment") == null) {
                    showContactFragment(arguments);
                }

            }
        });


        setupViews(view);

        updateWindowLayout();

        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
    }

    public void updateWindowLayout()
    {
        showNotificationDelayed(this);
    }

    @Override
    public void onDestroyView()
    {
        hideNotification(this);
        super.onDestroyView();
    }

    public void setupViews(View view)
    {
    }

    public Toolbar setupSlidingLayer()
    {
        // Relies on the toolbar field, which is assigned only in createContentView, so it must be
        // called after that.
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_cancel);
        if (toolbarTitle != null)
        {
            toolbarTitle.setVisibility(View.GONE);
        }
        return toolbar;
    }

    public void setNavigationAction(Drawable navigation, View.OnClickListener clickListener)
    {
        // Any caller passing null gets a close action that dismisses the dialog.
        if (clickListener == null)
        {
            clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            };
        }
        toolbar.setNavigationIcon(navigation);
        toolbar.setNavigationOnClickListener(clickListener);
    }

    public void dismissOrUpdateLanding()
    {
    }

    public void shouldUpdateLandingPage()
    {
    }

    private void showContactFragment(Bundle bundle)
    {
        Fragment fragment;
        if (bundle.getBoolean("nativeContact", false))
        {
            fragment =new ContactProfileFragment();
        }
        else
        {
            fragment = new ContactProfileFragment2();
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, fragment, "ContactDetailDialogFragment");
        // Arguments are set before the commit, so the profile fragment has them when it is
        // created.
        fragment.setArguments(bundle);
        transaction.addToBackStack(null);
        // Allowing state loss keeps the commit from throwing if the posted runnable runs after
        // state was saved; executing immediately makes the tag lookup in onViewCreated see the
        // fragment.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onLineSelected(HistoryEntry entry)
    {
        // Delegates to the base class notification handling with the selected history entry.
        onNotificationReceived(entry);
    }
}
