/*
 * Full-screen dialog for renaming a conversation. newInstance stores the conversation id in the
 * arguments bundle, and onCreate reads it back. setUpViews colors the toolbar and fields from the
 * chat manager's color scheme and pre-fills the field with the conversation's current title. The
 * save menu item stores the text as the contact alias and closes the dialog.
 */
package com.belrito.android.common.chat;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.AppResources;
import com.belrito.android.common.branding.ColorScheme;
import com.belrito.android.common.chat2.ChatManager;
import com.belrito.android.common.chat2.ReadMarker;

public class SpaceNameDialog extends DialogFragment {
	public static final String TAG = "b";

	private String conversationId;

	private EditText nameEditText;

	/**
	 * Passing the id through arguments rather than a field lets it survive fragment recreation.
	 */
	public static SpaceNameDialog newInstance(String conversationId) {
		SpaceNameDialog newInstance = new SpaceNameDialog();

		Bundle args = new Bundle();
		args.putString("conversationId", conversationId);
		newInstance.setArguments(args);

		return newInstance;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (arguments != null) {
			conversationId = arguments.getString("conversationId");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(AppResources.Layouts.space_edit_layout, container, false);
		view.setBackgroundColor(ChatManager.getInstance().getDataStore().getContentBackground(view.getContext()));
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setUpViews(view);
	}

	@Override
	public void onResume() {
		// Stretches the dialog window to fill the screen. On Lollipop and later it replaces the
		// translucent status bar with one drawn in the primary background color. It assumes the
		// dialog exists by the time onResume runs.
		Window window = getDialog().getWindow();
		if (window != null) {
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
			attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(attributes);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ChatManager.getInstance().getDataStore().getPrimaryBackground(getContext()));
			}
		}
		super.onResume();
	}

	private void setUpViews(View view) {
		Toolbar toolbar = (Toolbar) view.findViewById(AppResources.Ids.spaceNameToolbar);

		ChatManager chatManager = ChatManager.getInstance();
		ColorScheme colorScheme = chatManager.getDataStore();

		TextView textView = (TextView) view.findViewById(AppResources.Ids.spaceNameToolbarTitle);
		textView.setTextColor(colorScheme.getPrimaryText(getContext()));

		toolbar.setBackgroundColor(colorScheme.getPrimaryBackground(getContext()));

		// The back arrow is tinted with the content background color.
		Drawable drawable = ColorScheme.tintDrawable(AppResources.Drawables.action_top_nav_arrow, colorScheme.getContentBackground(getContext()), getContext());
		toolbar.setNavigationIcon(drawable);

		toolbar.setNavigationOnClickListener(this::dismissDialog);

		toolbar.inflateMenu(AppResources.Menus.space_edit_menu);
		toolbar.setOnMenuItemClickListener(item -> onMenuItemClick(chatManager, item));

		TextView contactNameEdit = (TextView) view.findViewById(AppResources.Ids.space_name_text);
		contactNameEdit.setTextColor(colorScheme.getPrimaryButton(getContext()));

		nameEditText = (EditText) view.findViewById(AppResources.Ids.space_name_edit_text);
		chatManager.getDataStore().styleEditText(nameEditText);

		// The field is pre-filled only when the chat manager has a read marker for this
		// conversation; otherwise it starts empty.
		ReadMarker readMarker = chatManager.getReadMarker(conversationId);
		if (readMarker != null) {
			nameEditText.setText(readMarker.getConversation().getTitle());
		}
	}

	private void dismissDialog(View clickedView) {
		// Allowing state loss lets the dialog close without an exception even after the host's
		// state has been saved.
		dismissAllowingStateLoss();
	}

	/**
	 * Only the save item stores the alias. The method returns true for every item, so every click
	 * counts as handled.
	 */
	private boolean onMenuItemClick(ChatManager chatManager, MenuItem item) {
		if (item.getItemId() == AppResources.Ids.action_save_space_title) {
			chatManager.setContactAlias(conversationId, nameEditText.getText().toString());
			dismissAllowingStateLoss();
		}
		return true;
	}
}
