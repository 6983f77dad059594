package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.voicemanagercloud.app.android.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.DialManager;
import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.AppUtils;

/** The dial pad screen: keys type a number, the call button dials it (args: "sip_type", "type", "NUMBER_TO_DIAL" prefilled). */
public class DialpadFragment extends BaseFragment implements Dialpad.DialKeyListener, View.OnClickListener {
    public static final String TAG = "DialpadFragment";
    private EditText digitsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialpad_incall_screen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.setupDialPad(getActivity(), view);
        ((DialPadLayout) view.findViewById(R.id.dialpadLayout)).setDialPadType(getDialType());
        ((Dialpad) view.findViewById(R.id.dialPad)).setOnDialKeyListener(this);
        digitsText = view.findViewById(R.id.digitsText);
        digitsText.setHint(R.string.dialpad_hint);
        if (getArguments() != null) digitsText.setText(getArguments().getString("NUMBER_TO_DIAL"));
        view.findViewById(R.id.deleteButton).setOnClickListener(this);
        view.findViewById(R.id.callbutton).setOnClickListener(this);
    }

    public int getDialType() {
        return getArguments() == null ? 0 : getArguments().getInt("type", 0);
    }

    public void refresh() {
        if (digitsText != null) digitsText.setText("");
    }

    @Override
    public void onDialKey(int touchedView, int keyPressed) {
        String key = keyPressed == 10 ? "*" : keyPressed == 11 ? "#" : String.valueOf(keyPressed);
        digitsText.getText().insert(Math.max(0, digitsText.getSelectionStart()), key);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.deleteButton) {
            int end = digitsText.length();
            if (end > 0) digitsText.getText().delete(end - 1, end);
        } else if (v.getId() == R.id.callbutton && digitsText.length() > 0) {
            int sipType = getArguments() == null ? 1 : getArguments().getInt("sip_type", 1);
            DialManager.getInstance().dialNumber(getActivity(), digitsText.getText().toString(), sipType);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment base, Toolbar.OnMenuItemClickListener listener) {
        base.setToolbarNavigation(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void showNavigation(boolean show, int iconResId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setSlidingState(show, listener, iconResId);
    }
}
