/*
 * Dialog fragment that lets the user type a group name and then either create a new group or
 * rename an existing one through ContactsManager. Arguments read in onViewCreated choose the mode,
 * prefill the text and supply the id used for renaming. initViews runs after that because it sets
 * the title and button labels from the mode. The done button stays disabled until the trimmed text
 * is non-empty. Pressing it hides the keyboard, shows a progress dialog and passes this fragment
 * as the StateListener, whose onResult closes the dialog. On any dismissal the trimmed text goes
 * to the GroupNameListener before the outer dismiss listener runs.
 */
package org.belrito.iris.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrito.android.log.Logger2;
import com.voicemanagercloud.app.android.R;

import java.net.HttpURLConnection;

import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.DynamicBranding;

public class AddGroupFragment extends BaseDialogFragment implements
   DialogInterface.OnDismissListener, View.OnClickListener, StateListener
{
   public static final String TAG = "b";
   private View rootView;
   private TextView titleView3;
   private TextView cancelView;
   private TextView doneView;
   private DialogInterface.OnDismissListener dismissListener;
   private SelectGroupDialog.GroupNameListener listener;
   /**
    * Defaults to create mode; it stays true when there are no arguments or the "isNewgroupCreate"
    * key is absent.
    */
   private boolean isNewGroup = true;
   private EditText groupNameEdit;
   private String groupName ;
   /**
    * Stays null unless the arguments supply it; only the rename call in onClick reads it.
    */
   private String groupId  ;
   
   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
   }
   
   @Override
   public View createContentView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
   {
      // Only a listener given to setOnDismissListener2 before the content view is built is
      // attached to the dialog here; onDismiss also forwards to the same listener.
      if (dismissListener != null) {
         getDialog().setOnDismissListener(dismissListener);
      }
      
      rootView = inflater.inflate(R.layout.fragment_add_group, null, false);
      setToolbar((Toolbar) rootView.findViewById(R.id.content_tool_bar));
      return rootView;
   }
   
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);
      if (getArguments() != null) {
         isNewGroup = getArguments().getBoolean("isNewgroupCreate", true);
         groupName = getArguments().getString("groupname", "");
         groupId = getArguments().getString("groupid", null);
      }
      initViews(view);
   }
   
   public void initViews(View view)
   {
      view.findViewById(R.id.r1)
           .setBackgroundColor(DynamicBranding
                                    .getColor(getContext(), R.color.ContentBackground));
      titleView3 = view.findViewById(butterknife.R.id.title);
      titleView3.setText(isNewGroup ? R.string.add_group : R.string.edit_group_name);
      cancelView = view.findViewById(R.id.cancel);
      cancelView.setOnClickListener(this);
      doneView = view.findViewById(R.id.done);
      doneView.setTextColor(DynamicBranding.getButtonReverseColorStateList(getContext()));
      doneView.setText(isNewGroup ? R.string.create : R.string.done);
      doneView.setOnClickListener(this);
      // Starts disabled; the watcher below turns it on, and because the watcher is attached before
      // the prefill below, an edit dialog with a name opens with done already enabled.
      doneView.setEnabled(false);
      groupNameEdit = view.findViewById(R.id.group_name);
      groupNameEdit.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {
         
         }
         
         @Override
         public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
         {
         
         }
         
         @Override
         public void afterTextChanged(Editable editable)
         {
            // Whitespace-only input counts as empty: "   " trims to length 0 and keeps done
            // disabled.
            final String num = editable.toString().trim();
            if (num != null && num.length() > 0) {
               doneView.setEnabled(true);
            } else {
               doneView.setEnabled(false);
            }
         }
      });
      // setText fires afterTextChanged on the watcher above, so the prefill also enables done; the
      // cursor then goes to the end, e.g. index 5 for "Sales".
      if (!TextUtils.isEmpty(groupName)) {
         groupNameEdit.setText(groupName);
         //Set Cursor to the End of the Text
         groupNameEdit.setSelection(groupName.length());
      }
   }
   
   @Override
   public void onClick(View view)
   {
      switch (view.getId()) {
         case R.id.cancel:
            dismiss();
            break;
         
         case R.id.done:
            hideKeyboard();
            AppUtils.showProgressDialog(getActivity(), "");
            // Both branches send the trimmed text and register this fragment, so the server
            // outcome arrives in onResult.
            if (isNewGroup) {
               Logger2.logVerbose(TAG, "Creating a new group - groupName.getText().toString()");
               ContactsManager.getInstance().addGroup(groupNameEdit.getText()
                                                                   .toString()
                                                                   .trim(),
                                                      this);
            } else {
               Logger2.logVerbose(TAG, "Updating a group - groupName.getText().toString()");
               ContactsManager.getInstance().renameGroup(groupNameEdit.getText()
                                                                      .toString()
                                                                      .trim(),
                                                         groupId, this);
            }
            break;
      }
   }
   
   @Override
   public void onDismiss(DialogInterface dialogInterface)
   {
      // Runs on every dismissal, including cancel, so the listener receives whatever trimmed text
      // is in the field whether or not a server call was made.
      if (listener != null
          && groupNameEdit != null) {
         listener.onGroupNamed(groupNameEdit.getText()
                                            .toString()
                                            .trim());
      }
      
      if (dismissListener != null) {
         dismissListener.onDismiss(dialogInterface);
      }
      
      super.onDismiss(dialogInterface);
      
   }
   
   public void setOnDismissListener2(final DialogInterface.OnDismissListener onDismissListener)
   {
      dismissListener = onDismissListener;
   }
   
   @Override
   public void onResult(int statusCode)
   {
      // Only statuses 200, 300 and 400 hide the progress dialog and close the fragment; for any
      // other status both stay on screen. The UI work is posted through runOnUiThreadSafely.
      if (statusCode == HttpURLConnection.HTTP_OK ||
          statusCode == HttpURLConnection.HTTP_MULT_CHOICE ||
          statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
         runOnUiThreadSafely(new Runnable()
         {
            @Override
            public void run()
            {
               Logger2.logVerbose(TAG, "Created the group with status code as" + statusCode);
               AppUtils.hideProgressDialog();
               dismiss();
            }
         });
      }
   }
   
   private void hideKeyboard()
   {
      final InputMethodManager imm = (InputMethodManager)
               getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Uses the edit text's window token, so it needs initViews to have run first.
      imm.hideSoftInputFromWindow(groupNameEdit.getApplicationWindowToken(), 0);
   }
   
   public void setListener(SelectGroupDialog.GroupNameListener name)
   {
      this.listener = name;
   }
}
