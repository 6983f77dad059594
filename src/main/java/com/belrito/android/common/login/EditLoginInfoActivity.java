package com.belrito.android.common.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user pick the login region / server again (the server screen on its own); closes when chosen.
 */
public class EditLoginInfoActivity extends AppCompatActivity implements LoginServerNumberFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LoginServerNumberFragment())
                    .commit();
        }
    }

    @Override
    public void onServerNumberDone(boolean skipUsername) {
        finish();
    }
}
