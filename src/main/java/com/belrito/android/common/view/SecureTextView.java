package com.belrito.android.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.chat2.SessionManager;
import com.belrito.android.log.Logger2;
import com.google.android.material.textfield.TextInputEditText;

import java.lang.reflect.Field;

/**
 * {@link TextInputEditText} subclass with the following protections against data leaks:
 * <ul>
 *     <li>No selection UI (action mode), long-press or insertion caret unless the session allows it</li>
 *     <li>No suggestions</li>
 *     <li>No copying, cutting or sharing</li>
 * </ul>
 */
public class SecureTextView extends TextInputEditText {
	private static final String TAG = "SecureTextView";

	/**
	 * {@inheritDoc}
	 */
	public SecureTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Runs from the constructor, so the secure flag captured inside is fixed for this view's
		// lifetime. A later session change is not seen by these callbacks, the long-click setting
		// or the touch listener.
		configureTextSelection();
	}
	@SuppressLint("ClickableViewAccessibility")
	private void configureTextSelection() {
		// Read once so the callbacks below all see the same value
		final boolean secure = SessionManager.getInstance().isSecure();
		// Long clicks are only allowed when secure.
		setLongClickable(secure);

		setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Never called when preparing the action mode fails
				// We return false to use the default implementation of the call back handling the passed in
				// menu item -> return false.
				return false;
			}

			@Override
			public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
				// Returning false when not secure prevents the selection action mode from
				// appearing at all.
				return secure;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Early out if this is not a "secure call". Retain the behavior that would have occurred if we are
				// not a secure call.
				if (!secure) {
					return false;
				}

				if (menu != null) {
					MenuItem copyItem = menu.findItem(android.R.id.copy);
					if (copyItem != null) {
						copyItem.setVisible(false);
					}

					MenuItem cutItem = menu.findItem(android.R.id.cut);
					if (cutItem != null) {
						cutItem.setVisible(false);
					}

					MenuItem shareItem = menu.findItem(android.R.id.shareText);
					if (shareItem != null) {
						shareItem.setVisible(false);
					}
				}

				// Returning true starts the action mode with copy, cut and share hidden. Any other
				// menu items stay visible.
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				//do nothing
			}
		});

		// When not secure, drop the focus on every touch
		if (!secure) {
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					clearFocus();
					// Returning false lets onTouchEvent still handle the touch after focus has
					// been cleared.
					return false;
				}
			});
		}
	}

	@Override
	public boolean performClick() {
		// call the super class, nothing more we can do
		return super.performClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Read again on every touch, unlike the value captured in configureTextSelection, so the
		// two can disagree if the session changes.
		boolean secure = SessionManager.getInstance().isSecure();
		if (secure) {
			//call the super class and return if we are secure
			return super.onTouchEvent(event);
		}


		// If in Non Secure Mode and we haven't cleared the focus in the touch listener
		// defined in  configureTextSelection() then we need to disable the caret.
		if( event.getAction() == MotionEvent.ACTION_DOWN ){
            // Done only on ACTION_DOWN and before super handles the event, so the caret is
            // disabled before the press can place it.
            disableInsertionController();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Uses reflection to set mInsertionControllerEnabled to false, and hence stop the insertion point caret from appearing
	 */
	private void disableInsertionController(){
		// Depends on private framework field names. If a class or field is missing, the checked
		// exception is logged and the caret stays enabled. Runtime exceptions propagate to the
		// caller.
		try {
			Class editorClass = Class.forName("android.widget.Editor");
			Field field = editorClass.getDeclaredField("mInsertionControllerEnabled");
			field.setAccessible(true);

			// The editor instance held by the TextView
			Field editorField = TextView.class.getDeclaredField("mEditor");
			editorField.setAccessible(true);

			// Undo the insertion point
			field.set(editorField.get(this), false);

		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Logger2.logError(TAG, "disableInsertionController failed: " + e);
		}
	}

	/**
	 * @see #configureTextSelection()
	 */
	@Override
	public boolean isSuggestionsEnabled() {
		// Always false, whatever the session state.
		return false;
	}
}
