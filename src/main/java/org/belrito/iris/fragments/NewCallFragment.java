package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;

import com.voicemanagercloud.app.android.R;

/** Picks whom to call: the directory search, opened from the new-call action. */
public class NewCallFragment extends DirectoryFragment {
    public static final String TAG = "NewCallFragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.call), null, null, null, null);
    }

    public void refreshDirectory() {
        if (controller != null) controller.refresh();
    }

    public void closeFragment() {
        if (isAdded()) getParentFragmentManager().popBackStackImmediate(TAG, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void popNewCall() {
        closeFragment();
    }
}
