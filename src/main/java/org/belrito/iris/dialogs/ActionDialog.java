package org.belrito.iris.dialogs;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** An action sheet listing the visible items of a menu; picking one hands it to the listener. */
public class ActionDialog {

    public interface ActionDialogListener {
        void onMenuItemSelected(MenuItem menuItem);

        void onCancel();
    }

    private final AlertDialog dialog;

    public ActionDialog(Context context, Menu menu, boolean showCancel, final ActionDialogListener listener) {
        final List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.get(i).getTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(titles, (d, which) -> listener.onMenuItemSelected(items.get(which)))
                .setOnCancelListener(d -> listener.onCancel());
        if (showCancel) builder.setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel());
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
