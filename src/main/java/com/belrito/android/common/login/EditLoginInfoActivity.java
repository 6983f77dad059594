package com.belrito.android.common.login;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user pick the login region / server again (the server screen on its own); closes when chosen.
 */
public class EditLoginInfoActivity extends AppCompatActivity implements LoginServerNumberFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(container.getId(), new LoginServerNumberFragment())
                    .commit();
        }
    }

    @Override
    public void onServerNumberDone(boolean skipUsername) {
        finish();
    }
}
