package com.belrito.android.common.login;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The server screen of the login: the login regions to choose from; the preset ("user defined") region asks for
 * the server address. The choice is stored in SessionManager and the host activity (Listener) goes on.
 */
public class LoginServerNumberFragment extends Fragment {

    public interface Listener {
        void onServerNumberDone(boolean skipUsername);
    }

    private Listener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<RegionInfo> entries = AppUtils.getLoginEntries();
        List<String> names = new ArrayList<>();
        for (RegionInfo entry : entries) {
            names.add(TextUtils.isEmpty(entry.getName()) ? entry.getDescription() : entry.getName());
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> onRegionSelected(entries.get(position)));
        return list;
    }

    private void onRegionSelected(final RegionInfo region) {
        if (!region.isPreset()) {
            select(region);
            return;
        }
        final EditText server = new EditText(getContext());
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setText(region.getId());
        new AlertDialog.Builder(requireContext())
                .setTitle(region.getName())
                .setView(server)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    region.setId(server.getText().toString().trim());
                    if (region.isConfigured()) {
                        select(region);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void select(RegionInfo region) {
        SessionManager session = SessionManager.getInstance();
        session.setSessionToken(region.getId());
        session.setDomain(region.getLoginUrl());
        session.setServerName(region.getDescription());
        listener.onServerNumberDone(false);
    }
}
