/*
 * In-call dial pad: each key press is inserted into a read-only display and the final character of
 * that display is sent as DTMF through CallingModuleManager. On tablets the dialog is a titled
 * window resized to 70% of the screen width and 80% of its height on every resume and
 * configuration change; on phones it uses a frameless themed style. onViewCreated hides the
 * editing and calling controls, locks the digits field against direct input and registers the
 * fragment as the dial pad's key listener.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DialPadLayout;
import org.belrito.iris.customviews.Dialpad;
import org.belrito.iris.util.AppUtils;

/**
 * DialPadDialogFragment shows the dial pad as a DialogFragment and sends the pressed keys as DTMF.
 */

public class DialPadDialogFragment extends DialogFragment implements Dialpad.DialKeyListener
{

    private DialPadLayout dialPadLayout;
    private EditText digitsText;
    private Dialpad dialpad;
    private ImageButton deleteButton;
    private Toolbar toolbar;
    public DialPadDialogFragment()
    {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger2.logDebug("DialPadDialogFragment", "Launching DialPadDialogFragment");
        if (getResources().getBoolean(R.bool.isTablet))
        {
            // A theme of 0 keeps the default dialog theme for this style.
            super.setStyle(STYLE_NO_TITLE, 0);
        }
        else
        {
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateDialogSize();
    }

    private void updateDialogSize()
    {
        if (getResources().getBoolean(R.bool.isTablet))
        {
            // Called only from onResume and configuration changes, when the dialog exists; a
            // missing window skips the resize.
            Window window = getDialog().getWindow();
            if (window == null)
            {
                return;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = window.getAttributes();
            // Integer division runs first, so sizes round down to whole hundredths: a 1080-pixel
            // width gives 10 × 70 = 700 rather than 756.
            params.width = (metrics.widthPixels / 100) * 70;
            params.height = (metrics.heightPixels / 100) * 80;
            window.setAttributes(params);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialpad_incall_screen, null, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.setupDialPad(getActivity(), view);
        dialPadLayout = view.findViewById(R.id.dialpadLayout);
        dialpad = view.findViewById(R.id.dialPad);
        dialPadLayout.setDialPadType(2);
        deleteButton = view.findViewById(R.id.deleteButton);
        digitsText = view.findViewById(R.id.digitsText);
        view.findViewById(R.id.dual_persona).setVisibility(View.GONE);
        view.findViewById(R.id.call_button_layout).setVisibility(View.GONE);
        digitsText.setHint(R.string.dialpad_hint);
        // Frozen text keeps the entered digits across view state restoration.
        digitsText.setFreezesText(true);
        digitsText.setCursorVisible(false);
        digitsText.setSingleLine(true);
        digitsText.setHorizontallyScrolling(true);
        // With focus and clicks disabled, no keyboard opens and digits can come only from the dial
        // pad.
        digitsText.setFocusable(false);
        digitsText.setFocusableInTouchMode(false);
        digitsText.setClickable(false);
        deleteButton.setVisibility(View.GONE);

        dialpad.setOnDialKeyListener(this);
        dialpad.findViewById(R.id.button1Img).setVisibility(View.GONE);
        view.findViewById(R.id.dialPadDisplayName).setVisibility(View.GONE);
        toolbar = (Toolbar) view.findViewById(R.id.content_tool_bar);
        Drawable navigation = AppUtils.getTintedDrawable(R.drawable.back_icon, R.color.CallPrimaryText);
        toolbar.setNavigationIcon(navigation);
        toolbar.setNavigationContentDescription(getResources().getString(R.string.ctd_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onDialKey(int touchedView, int keyPressed)
    {
        Logger2.logDebug("DialPadDialogFragment", "onTrigger : " + keyPressed);
        // Before the view exists, key presses are ignored and no DTMF is sent.
        if (digitsText != null)
        {
            int selection = digitsText.getSelectionStart();
            // Key 10 maps to "*", 11 to "#", and any other value is inserted as its number, for
            // example 7 becomes "7".
            if (keyPressed == 10)
            {
                digitsText.getText().insert(selection, "*");
            }
            else if (keyPressed == 11)
            {
                digitsText.getText().insert(selection, "#");
            }
            else
            {
                digitsText.getText().insert(selection, String.valueOf(keyPressed));
            }

            String data = digitsText.getText().toString();
            // The last character of the whole text is taken, which is the key just pressed as long
            // as inserts land at the end.
            char dtmf = data.charAt(data.length() - 1);
            // Send the last character of the entered digits as DTMF
            CallingModuleManager.getInstance().sendDtmf(dtmf);
        }

    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
