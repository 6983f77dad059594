/*
 * Shows a list of phone numbers passed in the arguments and returns the picked one to its target
 * fragment. The "numbers" parcelable list and "title" string fill the list and the bottom bar
 * title. Picking a row sends RESULT_OK with the item under "number", the cancel button sends
 * RESULT_CANCELED, and both then dismiss. The dialog registers with CallingModuleManager on create
 * and unregisters on destroy, closing itself if a call ends in between.
 */
package org.belrito.iris.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.belrito.android.common.calls.controller.EndCallListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.voicemanagercloud.app.android.R;

import java.util.ArrayList;
import java.util.Objects;

import org.belrito.iris.adapters.SelectNumberAdapter;
import org.belrito.iris.callback.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.SelectNumberListItem;

public class SelectNumberDialog extends BaseDialogFragment implements View.OnClickListener, EndCallListener, SelectNumberAdapter.OnNumberSelectedListener {

    private ImageView cancelButton4;
    private SuperRecyclerView numberList;
    private ArrayList<SelectNumberListItem> numbers;
    private SelectNumberAdapter numberAdapter;
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Removed again in onDestroy, so the end-call callback covers the dialog's whole life.
        CallingModuleManager.getInstance().addEndCallListener(this);

    }

    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_participants, null, false);
        setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The participants layout is reused here, with its external and floating action controls
        // hidden for this picker.
        rootView.findViewById(R.id.external).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab_image_button).setVisibility(View.GONE);
        applyStatusBarColor(R.color.PrimaryBackground);
        callProgressBar.setVisibility(View.GONE);
        setupViews(view);

    }

    public void setupViews(View view){
        cancelButton4 = (ImageView) view.findViewById(R.id.cancel);
        TextView bottomBarTitle = view.findViewById(R.id.title);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        cancelButton4.setOnClickListener(this);
        numberList = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
        numberList.setRefreshing(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getAppContext());
        numberList.setLayoutManager(linearLayoutManager);
        // Without arguments, numbers stays null, the adapter receives that null, and the layout's
        // own title stays.
        if(getArguments () != null) {
            numbers = getArguments().getParcelableArrayList("numbers");
            String title = getArguments().getString("title");
            bottomBarTitle.setText(title);

        }

        numberAdapter = new SelectNumberAdapter(getActivity(), numbers, this);
        numberList.addItemDecoration(new DividerItemDecoration(getActivity(), R.drawable.list_divider, numberAdapter));
        numberList.setAdapter(numberAdapter);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cancel:

                // requireNonNull throws a NullPointerException when no target fragment was set;
                // the empty Intent just carries the cancel.
                Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
                dismiss();
                break;
        }
    }

    @Override
    public void onCallEnded() {
        dismiss();
    }

    @Override
    public void onNumberSelected(SelectNumberListItem selectedItem) {
        Intent backIntent = new Intent();
        backIntent.putExtra("number", selectedItem);
        // The result goes straight to the target fragment's onActivityResult before the dialog is
        // dismissed.
        Objects.requireNonNull(getTargetFragment()).onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, backIntent);
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallingModuleManager.getInstance().removeEndCallListener(this);
    }


}
