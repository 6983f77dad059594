package org.belrito.iris.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import org.belrito.iris.util.AppUtils;
import com.voicemanagercloud.app.android.R;

/** Picks whom to call: the directory search, opened from the new-call action. */
public class NewCallFragment extends DirectoryFragment {
    public static final String TAG = "NewCallFragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setToolbarTexts(getString(R.string.call), null, null, null, null);
    }

    /** The contact picked: its number goes to the call the chooser was opened for (new call, transfer, conference). */
    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        DirectoryEntry entry = controller.getItem(position);
        if (entry != null) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            closeFragment();
            CallController.getInstance().onNumberChosen(activity, entry.getNumber(), AppUtils.getDefaultDisplayName(entry));
        }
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
