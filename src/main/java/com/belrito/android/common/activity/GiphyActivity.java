package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belrito.android.common.chat.GiphyFragment;
import com.belrito.android.common.giphy.GiphyImageInfo;

/**
 * Hosts the GIF picker; the picked GIF goes back to the chat as the result ("SELECTED_GIPHY_FILE").
 */
public class GiphyActivity extends AppCompatActivity {

    private static final String EXTRA_SELECTED_GIPHY_FILE = "SELECTED_GIPHY_FILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, GiphyFragment.newInstance())
                    .commit();
        }
    }

    public void returnGif(GiphyImageInfo item) {
        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_GIPHY_FILE, item);
        setResult(RESULT_OK, data);
        finish();
    }
}
