package com.belrito.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IExternalStorage;

/**
 * The VoIP engine's persistent store: byte values by key, kept in SharedPreferences named after the store.
 */
public class ExternalStorage implements IExternalStorage {

    private final String name;

    public ExternalStorage(String name) {
        this.name = name;
    }

    private SharedPreferences prefs() {
        return CallController.getInstance().getContext()
                .getSharedPreferences("voip_storage_" + name, Context.MODE_PRIVATE);
    }

    @Override
    public byte[] restoreData(String key) {
        String value = prefs().getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    @Override
    public boolean storeData(String key, byte[] data) {
        return prefs().edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
    }
}
