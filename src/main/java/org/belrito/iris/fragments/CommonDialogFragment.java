/*
 * Hosts other screens inside a full-screen dialog with a branded toolbar whose close icon pops the
 * activity's back stack. The fragment id in the arguments chooses which HomeScreenActivity method
 * fills the child fragment manager. Subclasses fill in the empty hooks that onViewCreated calls in
 * a fixed order. The public fragmentId field is shared state between processFragmentId and a
 * runnable that resets it to 0 about 500 ms after the last processing, so a repeat request with
 * the same id inside that window is dropped.
 */
package org.belrito.iris.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class CommonDialogFragment extends BaseDialogFragment
{
    private View contentView;
    private Toolbar toolbar;
    private RelativeLayout toolbarRoot2;
    /**
     * Main-thread handler used for both the delayed id reset and the deferred argument processing.
     */
    private Handler handler4 = new Handler();
    public int fragmentId = 0;
    // Clears the remembered id so the same fragment can be requested again
    private Runnable clearFragmentIdRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.logDebug("CommonDialogFragment", "Processed fragmentId " + fragmentId);
            fragmentId = 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.logDebug("CommonDialogFragment", "Launching CommonDialogFragment");
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the dialog attaches the returned view itself.
        contentView = inflater.inflate(R.layout.fragment_main_dialog, null, false);
        toolbarRoot2 = (RelativeLayout)contentView.findViewById(R.id.tool_bar_root);
        toolbar = (Toolbar) contentView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(DynamicBranding.getColor(getContext(),R.color.PrimaryBackground));
        // Hook is first called with the toolbar here and called again with the whole view in
        // onViewCreated, so overrides must handle both kinds of view.
        setupContent(toolbar);
        getDialog().setCanceledOnTouchOutside(false);
        // A null listener makes setNavigation install its default, so the close icon pops the
        // activity back stack.
        setNavigation(AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.PrimaryText),null);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupContent(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
        // Queued before the processing runnable; processFragmentId removes and re-posts it, so the
        // reset counts 500 ms from the actual processing.
        handler4.postDelayed(clearFragmentIdRunnable, 500);
        // Deferred to the next loop pass so that the subclass hooks above run before any child
        // fragment is shown.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = getArguments();
                if (bundle != null) processFragmentId(bundle);
            }
        });
    }

    public void updateWindowLayout() {

    }

    public void setupContent(View view) {

    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

    /**
     * Swaps whatever the root container holds for the given toolbar and re-applies the branded
     * color and the setupContent hook; navigation is not set again here.
     */
    public void setToolbar2(Toolbar toolbar) {
        toolbarRoot2.removeAllViews();
        toolbarRoot2.addView(toolbar);
        this.toolbar = toolbar;
        this.toolbar.setBackgroundColor(DynamicBranding.getColor(getContext(),R.color.PrimaryBackground));
        setupContent(toolbar);
    }

    public Toolbar setupSlidingLayer() {
        // The cancel view may be absent from the toolbar layout, so a missing view is skipped.
        TextView cancelView = (TextView) toolbar.findViewById(R.id.toolbar_cancel);
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
        }
        return toolbar;
    }

    public void setNavigation(Drawable icon, View.OnClickListener onClick) {
        // Falls back to popping the HomeScreenActivity back stack with true when no listener is
        // given.
        onClick = (onClick==null)?new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeScreenActivity)getActivity()).popBackStack2(true);
            }
        }:onClick;
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(onClick);
    }

    public void processFragmentId(Bundle args) {
        // A missing key reads as 0, which equals the reset field value; for example, arguments
        // without "fragmentId" on a fresh fragment hit the early return and launch nothing.
        int fragmentId = args.getInt("fragmentId");
        // A repeated request for the fragment that is still being processed is ignored
        if (this.fragmentId == fragmentId){
            Logger2.logDebug("CommonDialogFragment", "Processing fragmentId "+this.fragmentId); return;
        }
        this.fragmentId = fragmentId;
        Logger2.logDebug("CommonDialogFragment", "Process fragmentId "+this.fragmentId);
        // Restarts the 500 ms window, so rapid repeats of the same id keep being ignored until
        // requests stop.
        handler4.removeCallbacks(clearFragmentIdRunnable);
        handler4.postDelayed(clearFragmentIdRunnable, 500);
        switch (fragmentId) {
            case 2002:{
                ((HomeScreenActivity) getActivity()).showDialPad(args,getChildFragmentManager());
                break;
            }
            case 2003:{
                ((HomeScreenActivity) getActivity()).showNewCallFragment(args,getChildFragmentManager());
                break;
            }
            case 2007:{
                ((HomeScreenActivity) getActivity()).launchSecondaryScreen(getChildFragmentManager());
                break;
            }
            case 2004:{
                ((HomeScreenActivity) getActivity()).showCallsFragment(args,getChildFragmentManager());
                break;
            }
            case 2005:{
                ((HomeScreenActivity) getActivity()).launchAnywhereWithArgs(args,getChildFragmentManager());
                break;
            }
            case 2006: {
                ((HomeScreenActivity) getActivity()).launchSettingsScreen(args,getChildFragmentManager());
                break;
            }
            case 2010:{
                ((HomeScreenActivity) getActivity()).showNativeContactFragment(args,getChildFragmentManager());
                break;
            }
            case 2011:{
                ((HomeScreenActivity) getActivity()).showContactProfileFragment(args,getChildFragmentManager());
                break;
            }
            case 2012: {
                ((HomeScreenActivity) getActivity()).showConferenceParticipantsFragment(args,getChildFragmentManager());
                break;
            }
            case 2001: {
                // Participants travel as a serializable list under "participantList".
                ArrayList<Contact2> participants = (ArrayList<Contact2>) args.getSerializable("participantList");
                ((HomeScreenActivity) getActivity()).launchGroupMembers(participants,getChildFragmentManager());
                break;
            }
            case 2013: {
                ((HomeScreenActivity) getActivity()).launchDialingService(getChildFragmentManager());
                break;
            }
            default:{
                // Ids without a case go to the activity menu handler with the argument position,
                // or -1 when none was given.
                int position = args.getInt("position",-1);
                ((HomeScreenActivity) getActivity()).onMenuAction(position,fragmentId,getChildFragmentManager(),null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pending reset from running after the fragment is gone.
        handler4.removeCallbacks(clearFragmentIdRunnable);
        super.onDestroy();
    }
}
