/*
 * Shows a searchable directory list in a dialog and adds the chosen entry to the user's favorites
 * through ContactsManager. Each keystroke in the search box restarts a DirectorySearchController
 * search, and an empty-query search runs as soon as the view is created. An entry can be chosen by
 * tapping its row or the favorite control that carries it as a tag. Local phone-number entries are
 * first loaded into ContactNameCache on a background thread. The fragment passes itself as the
 * StateListener for the favorites sync, and onResult dismisses the dialog once a handled status
 * code arrives.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.log.Logger2;
import com.belrito.android.xsilibrary.directory.DirectoryEntry;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.customviews.DirectorySearchController;
import org.belrito.iris.datamodel.PhoneNumbers;
import org.belrito.iris.http.StateListener;
import org.belrito.iris.listeners.ParticipantListener;
import org.belrito.iris.call.ContactNameCache;
import org.belrito.iris.call.ContactsManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.ItemClickSupport.OnItemClickListener;

import java.util.ArrayList;

public class AddToFavoriteFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, TextWatcher, View.OnClickListener,
        ParticipantListener, StateListener, OnItemClickListener {

    public static final String TAG = "d";

    private View rootView;
    private RecyclerView directoryList;
    private DirectorySearchController directoryAdapter;
    private EditText searchBox;
    private ImageView clearImage;
    private String searchText;
    /**
     * Optional external listener; the dialog reports dismissal to this fragment, whose onDismiss
     * forwards to it.
     */
    private DialogInterface.OnDismissListener dismissListener;

    private TextView cancelView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        // Resize mode shrinks the dialog window when the keyboard opens so the results list stays
        // above it. The fragment registers itself as the dialog's dismiss listener so that
        // onDismiss runs.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setOnDismissListener(this);

        rootView = inflater.inflate(R.layout.fragment_add_to_favorite, null, false);

        return rootView;
    }

    public void setupViews(View view) {
        setTitle2(R.string.add_to_favorite);
        setActionButtonStyle(R.style.addToFavoriteActionStyle);
        setCloseButtonVisibility(View.VISIBLE);
        setActionButtonVisibility(View.GONE);

        cancelView = (TextView) view.findViewById(R.id.search_cancel);
        cancelView.setOnClickListener(this);

        clearImage = (ImageView) view.findViewById(R.id.search_clear_img);
        AppUtils.tintImage(clearImage, R.color.SymbolicGray);
        clearImage.setOnClickListener(this);

        searchBox = (EditText) view.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(this);

        // Set up the directory adapter
        directoryList = (RecyclerView) view.findViewById(R.id.directory_list);
        // The value 4 here and 7 in search are passed to the controller unchanged. The fragment
        // registers as the controller's click and results listener and is attached to it before
        // any search starts.
        directoryAdapter = new DirectorySearchController(getAppContext(), directoryList, 4);
        directoryAdapter.setClickListener(this);
        directoryAdapter.setResultsListener(this);
        directoryAdapter.attachToFragment(this);

        ItemClickSupport.from(directoryList).setOnItemClickListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (directoryAdapter != null) {
            // Releases the controller along with the view; the null check covers a view destroyed
            // before setupViews assigned it.
            directoryAdapter.release();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();
    }

    public void updateWindowLayout() {
        // Starts a search with an empty query as soon as the views exist, so a search runs before
        // the user types anything.
        search("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_cancel:
                dismiss();
                break;
            case R.id.search_clear_img:
                searchBox.setText("");
                break;
            // The favorite control on a result row holds its DirectoryEntry in the view tag, which
            // goes straight to addFavorite.
            case R.id.contact_favorite:
                DirectoryEntry entry = (DirectoryEntry) v.getTag();
                addFavorite(entry);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change, including clearing through the clear icon, restarts the search with
        // the full current text.
        search(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void search(String searchText) {
        this.searchText = searchText;
        directoryAdapter.startSearch(searchText, 7);
    }

    @Override
    public void onParticipantsLoaded(ArrayList<DirectoryEntry> participants) {

    }

    @Override
    public void onParticipantsCleared() {

    }

    @Override
    public void onParticipantsEmpty() {

    }

    @Override
    public void onParticipantAdded(DirectoryEntry entry) {

    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResult(final int statusCode) {
        // Only these three status codes close the dialog and clear the progress indicator; any
        // other code leaves both in place. The work goes through runOnUiThreadSafely because
        // dismissal and the progress dialog belong to the UI thread.
        if (statusCode == 200
                || statusCode == 300
                || statusCode == 400) {

            runOnUiThreadSafely(new Runnable() {
                @Override
                public void run() {
                    Logger2.logVerbose(TAG, "Updating the favorites with status code as " + statusCode);
                    dismiss();
                    AppUtils.hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View view) {
        DirectoryEntry de = directoryAdapter.getItem(position);

        // Entries for which the controller's hasItem reports true are skipped, so tapping them
        // does nothing.
        if (de != null && directoryAdapter != null && !directoryAdapter.hasItem(de)) {
            addFavorite(de);
        }
    }

    private void addFavorite(DirectoryEntry de) {
        if (de != null) {
            // Load into the cache on another thread
            if (de.isLocal() && de instanceof PhoneNumbers) {
                // A local phone-number entry gets its display name copied into its first name and
                // is loaded into ContactNameCache off the UI thread. Only then is it synced;
                // onPostExecute runs on the UI thread, so the sync starts from there.
                de.setFirstName(de.getDisplayName());
                AppUtils.showProgressDialog(getActivity(), "");
                new AsyncTask<PhoneNumbers, Void, PhoneNumbers>() {

                    @Override
                    protected PhoneNumbers doInBackground(PhoneNumbers... numbers) {
                        // Save to the local cache
                        ContactNameCache.getInstance().loadPhoneNumbers(numbers[0]);
                        return numbers[0];
                    }

                    @Override
                    protected void onPostExecute(PhoneNumbers entry) {
                        // Add the contact to favorites once it is in the cache
                        ContactsManager.getInstance().syncFavoritesAsync(entry, true, AddToFavoriteFragment.this);
                    }
                }.execute((PhoneNumbers) de);
            } else {
                // An entry whose id is already a favorite closes the dialog without a request.
                // Otherwise the sync starts with this fragment as listener, and the progress
                // dialog stays up until onResult handles the status.
                if (!ContactsManager.getInstance().isFavoriteContact(de.getId())) {
                    ContactsManager.getInstance().syncFavoritesAsync(de, true, this);
                    AppUtils.showProgressDialog(getActivity(), "");
                } else {
                    dismiss();
                }
            }
        }
    }
}
