package org.belrito.iris.callback.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.CallFragment2;

/**
 * The in-call screen shown over the app as a full-screen dialog (tag "calldialogfragment"):
 * CALL_TYPE 1 hosts the audio call screen CallFragment2, otherwise the VoIP/video call screen CallFragment.
 */
public class CallDialogFragment extends DialogFragment {

    private static final String CALL_TYPE = "CALL_TYPE";
    private FrameLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        container = new FrameLayout(inflater.getContext());
        container.setId(View.generateViewId());
        return container;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) updateDialog();
    }

    public boolean isAudioCall() {
        return getArguments() != null && getArguments().getInt(CALL_TYPE) == 1;
    }

    public void updateDialog() {
        if (container == null || !isAdded()) return;
        Fragment screen = isAudioCall() ? new CallFragment2() : new CallFragment();
        screen.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(container.getId(), screen).commitAllowingStateLoss();
    }
}
