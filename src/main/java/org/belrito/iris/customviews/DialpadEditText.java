/*
 * An EditText that runs every registered ActionCallback, in the order added, when the paste
 * context-menu item is chosen. The superclass handles the item first, so the pasted text is
 * already in the field when the callbacks run. Its return value is passed back unchanged.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.log.Logger2;

import java.util.ArrayList;

import org.belrito.iris.callbacks.ActionCallback;

public class DialpadEditText extends EditText {
    ArrayList<ActionCallback> pasteListeners = new ArrayList<>();

    public DialpadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addPasteListener(ActionCallback callback){
        try {
            pasteListeners.add(callback);
        } catch (NullPointerException e) {
            Logger2.logException("DialpadEditText", e.getMessage(), e);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean isPasteClicked = super.onTextContextMenuItem(id);

        if (id == android.R.id.paste) {
            for (ActionCallback callback : pasteListeners) {
                callback.run();
            }
        }
        return isPasteClicked;
    }
}
