package com.belrito.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.common.ui.ItemListAdapter;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.util.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;

/**
 * The settings button at the bottom of the login screens: a sheet with "Settings and about" and, on the
 * credentials screen, the stored host or "Edit login info". Hidden while a sign-in runs.
 */
public class SettingsPanel {

    public enum ScreenType {
        SERVER_SCREEN, CREDENTIALS_SCREEN, OTHER_SCREEN
    }

    private static final int ITEM_SETTINGS = 1;
    private static final int ITEM_EDIT_LOGIN_INFO = 2;
    private static final int ITEM_HOST = 3;

    private final Activity activity;
    private final View bottomLayout;
    private ScreenType screen = ScreenType.OTHER_SCREEN;

    public SettingsPanel(Activity activity, View bottomLayout) {
        this.activity = activity;
        this.bottomLayout = bottomLayout;
        bottomLayout.setOnClickListener(v -> showSheet());
    }

    public void setScreen(ScreenType screen) {
        this.screen = screen;
        bottomLayout.setVisibility(screen == ScreenType.OTHER_SCREEN ? View.GONE : View.VISIBLE);
    }

    private void showSheet() {
        final SessionManager session = SessionManager.getInstance();
        final ArrayList<ListItem> items = new ArrayList<>();
        items.add(new ListItem(activity.getString(R.string.settings_and_about), ITEM_SETTINGS));
        if (screen == ScreenType.CREDENTIALS_SCREEN) {
            if (session.isRemembered()) {
                items.add(new ListItem(session.getHostName(), ITEM_HOST));
            } else if (session.isNetworkAvailable() || AppUtils.getLoginEntries().size() > 1
                    || (AppUtils.getLoginEntries().size() == 1 && AppUtils.getLoginEntries().get(0).isPreset())) {
                items.add(new ListItem(activity.getString(R.string.edit_login_info), ITEM_EDIT_LOGIN_INFO));
            }
        }
        if (items.size() == 1) {
            session.showSettings(activity);
            return;
        }
        final BottomSheetDialog sheet = new BottomSheetDialog(activity);
        ListView listView = new ListView(activity);
        listView.setAdapter(new ItemListAdapter(activity, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            sheet.dismiss();
            switch (items.get(position).getType()) {
                case ITEM_SETTINGS:
                    session.showSettings(activity);
                    break;
                case ITEM_HOST:
                    session.openLogin(activity);
                    break;
                case ITEM_EDIT_LOGIN_INFO:
                    activity.startActivity(new Intent(activity, EditLoginInfoActivity.class));
                    break;
                default:
                    break;
            }
        });
        sheet.setContentView(listView);
        sheet.show();
    }
}
