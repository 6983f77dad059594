/*
 * Inflates the dial keypad layout into itself and attaches click handlers to each button listed in
 * a static id table. Presses are forwarded to two optional listeners. For each button the table
 * holds a pair of ints, and both dispatch paths send the pair's second value as the first argument
 * and its first value as the second. Long presses are handled only for button0, button1,
 * buttonstar and buttonpound. Under several conditions button1 loses its long press and its
 * voicemail image. DialPadLayout shrinks the keys through setDialPadButtonDimension while it
 * measures.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.voicemanagercloud.app.android.R;

import java.util.HashMap;
import java.util.Map;

import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.LicenseFeatures;

/**
 * Dialpad view that reports key presses to its listeners
 */

public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface DialKeyListener {
        void onDialKey(int keyVal, int letterval);
    }

    public interface DialKeyLongListener {
        void onDialKeyLong(int keyVal, int letterval);
    }

    /**
     * Null until a setter runs; dispatchDialKey checks for null, so clicks made before then are
     * dropped.
     */
    DialKeyListener dialKeyListener;

    DialKeyLongListener dialKeyLongListener;

    /**
     * Keyed by button view id, where value[0] goes out as letterval and value[1] as keyVal; for
     * example button5 dispatches onDialKey(12, 5).
     */
    private static final Map<Integer, int[]> keyMap = new HashMap<Integer, int[]>() {
        private static final long serialVersionUID = -6640726621906396734L;

        {
            put(R.id.button0, new int[]{0, 7});
            put(R.id.button1, new int[]{1, 8});
            put(R.id.button2, new int[]{2, 9});
            put(R.id.button3, new int[]{3, 10});
            put(R.id.button4, new int[]{4, 11});
            put(R.id.button5, new int[]{5, 12});
            put(R.id.button6, new int[]{6, 13});
            put(R.id.button7, new int[]{7, 14});
            put(R.id.button8, new int[]{8, 15});
            put(R.id.button9, new int[]{9, 16});
            put(R.id.buttonpound, new int[]{11, 18});
            put(R.id.buttonstar, new int[]{10, 17});
        }
    };

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);

        // attachToRoot is true, so the keypad buttons become children of this view and
        // findViewById in onFinishInflate and setDialPadButtonDimension can reach them.
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ImageView voicemailImageView = findViewById(R.id.button1Img);

        for (int id : keyMap.keySet()) {
            // There is no null check, so every id in keyMap must exist in the inflated layout or
            // the next call throws NullPointerException.
            View view = findViewById(id);
            view.setOnClickListener(this);

            DynamicBranding.tintViewBackground(getContext(), view);

            switch (id) {
                case R.id.button1:
                case R.id.buttonstar:
                case R.id.button0:
                case R.id.buttonpound:
                    // Only these four ids get a long-click handler.
                    view.setOnLongClickListener(this);
                default:
                    break;
            }

            boolean isVoicemailEnabled = getResources().getBoolean(R.bool.callvoicemaildisabled);

            // This runs after the switch, so clearing button1's long-click listener overrides the
            // one just set. The image is hidden if the boolean resource is true, if the voicemail
            // number is empty, in ML mode, or if the license lacks voice messaging.
            if (id == R.id.button1 && (isVoicemailEnabled ||
                            TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailNumber()) ||
                            AppUtils.isMlMode() ||
                            !LicenseFeatures.getInstance().hasVoiceMessaging())) {
                voicemailImageView.setVisibility(GONE);
                view.setOnLongClickListener(null);
            }
        }

        AppUtils.tintImage(voicemailImageView, R.color.SecondaryContentText);
    }

    public void setOnDialKeyListener(DialKeyListener dialKeyListener) {
        this.dialKeyListener = dialKeyListener;
    }

    private void dispatchDialKey(int id) {
        // Ids that are not in keyMap, or a listener that is not set, are ignored silently.
        if (dialKeyListener != null && keyMap.containsKey(id)) {
            int[] keys = keyMap.get(id);
            dialKeyListener.onDialKey(keys[1], keys[0]);
        }
    }

    @Override
    public void onClick(View v) {
        dispatchDialKey(v.getId());
    }

    public void setOnDialKeyLongListener(DialKeyLongListener dialKeyLongListener) {
        this.dialKeyLongListener = dialKeyLongListener;
    }

    private void dispatchDialKeyLong(int id) {
        if (dialKeyLongListener != null && keyMap.containsKey(id)) {
            int[] keys = keyMap.get(id);
            dialKeyLongListener.onDialKeyLong(keys[1], keys[0]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true, which consumes the long press, only for the four ids that have a long
        // handler; any other id returns false.
        boolean ret = false;

        int id = v.getId();
        switch (id) {
            case R.id.button0:
            case R.id.buttonstar:
            case R.id.button1:
            case R.id.buttonpound:
                ret = true;
                dispatchDialKeyLong(id);
            default:
                break;
        }
        return ret;
    }

    /**
     * method to set the dimension of the dialpad buttons
     * @param dimension
     */
    public void setDialPadButtonDimension(int dimension){
        // Views that are not a DialPadButtonLayout are skipped. DialPadLayout calls this with the
        // size cut by 10% on each pass until its children fit, for example 72 then 64.
        for (int id : keyMap.keySet()) {
            View view = findViewById(id);
            if(view instanceof DialPadButtonLayout){
                ((DialPadButtonLayout)view).setButtonDimension(dimension);
            }
        }
    }
}
