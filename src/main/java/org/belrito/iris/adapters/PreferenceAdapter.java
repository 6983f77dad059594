/*
 * Shows a list of preference rows backed by a mutable list of EditTextStyle items, where each
 * item's input type picks the row layout and how it is filled. onCreateViewHolder inflates one
 * holder class per type, and onBindViewHolder copies the item's text, subtitle, hint and flags
 * into it. For edit rows, the item's hint holds the field's value: a per-position TextWatcher
 * writes typed text back into it. Adapter-wide state carries the focused field's tag and selection
 * and the one open swipe row across rebinds. Because of that, focus and the keyboard can be
 * restored after a rebind.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.EditTextStyle;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;
import com.voicemanagercloud.app.android.R;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.AppUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class PreferenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Read live by getItem, so replacing it through setItems or setItemsSilently also redirects
     * existing watchers, which look items up by position.
     */
    private ArrayList<EditTextStyle> items;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private View.OnClickListener clickListener;
    /**
     * Created lazily on the first edit-row bind; the key is the field tag built from the position,
     * so each position has one watcher for the adapter's lifetime.
     */
    private Hashtable<String, EditTextWatcher> watchersByTag;
    /**
     * The swipe row that most recently started opening; it is shared by all rows so opening
     * another row can close it.
     */
    private SwipeLayout openSwipeLayout;

    /**
     * Tag of the edit field that last gained focus, or null once focus is lost; a bind restores
     * focus only to the field whose tag matches.
     */
    private String focusedTag;
    private int selectionStart;
    private int selectionEnd;

    public PreferenceAdapter(Context context, ArrayList<EditTextStyle> items) {
        this.context = context;
        this.items = items;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Lets the caller preset which field should regain focus on the next bind; passing null makes
     * edit-row binds hide the keyboard instead.
     */
    public void setFocusedTag(String focusedTag) {
        this.focusedTag = focusedTag;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's input type doubles as the RecyclerView view type, so it must be one of the
        // values handled in onCreateViewHolder.
        return items.get(position).getInputType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Each known type maps to one layout and holder class; several types share a holder but
        // not a layout. Any other value falls back to the dummy layout.
        switch (viewType) {
            case 1536: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_checked_and_scroll, viewGroup, false);
                return new CheckedScrollViewHolder(itemView);
            }

            case 2304: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_dummy, viewGroup, false);
                return new LabelViewHolder(itemView);
            }

            case 1: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_label, viewGroup, false);
                return new LabelViewHolder(itemView);
            }

            case 1280: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_label, viewGroup, false);
                return new LabelViewHolder(itemView);
            }

            case 8: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_switch, viewGroup, false);
                return new SwitchViewHolder(itemView);
            }

            case 4: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_edittext, viewGroup, false);
                return new EditTextViewHolder(itemView);
            }

            case 2: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_status, viewGroup, false);
                return new StatusViewHolder(itemView);
            }

            case 1792: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_status_ellipsize, viewGroup, false);
                return new StatusViewHolder(itemView);
            }

            case 16: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_positivebtn, viewGroup, false);
                return new PositiveButtonViewHolder(itemView);
            }

            case 32: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_negativebtn, viewGroup, false);
                return new NegativeButtonViewHolder(itemView);
            }

            case 256: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_subtitle, viewGroup, false);
                return new SubtitleViewHolder(itemView);
            }

            case 1024: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_label_multiline, viewGroup, false);
                return new SubtitleViewHolder(itemView);
            }

            case 128: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_separator, viewGroup, false);
                return new SeparatorViewHolder(itemView);
            }

            case 64: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_checked, viewGroup, false);
                return new CheckedViewHolder(itemView);
            }

            case 2048: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_with_spannable_text, viewGroup, false);
                return new SpannableViewHolder(itemView);
            }

            default: {
                View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.prefitem_dummy, viewGroup, false);
                return new LabelViewHolder(itemView);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        EditTextStyle item = (EditTextStyle) getItem(position);
        final int viewType = getItemViewType(position);
        // The view type is stored on the row view, and the row's enabled state follows the item's
        // editable flag for every type.
        viewHolder.itemView.setTag(viewType);
        viewHolder.itemView.setEnabled(item.isEditable());

        if (viewType == 1) {
            if (viewHolder instanceof LabelViewHolder) {
                ((LabelViewHolder)viewHolder).label.setText(item.getText());
            }
        }

        else if (viewType == 2304) {
            // On tablets the spacer row's label is sized to 30% of the display height, for example
            // 2000 px tall gives a height of 600.
            if (AppUtils.isTabletLayout()) {
                int h = (int)(AppUtils.getAppContext().getResources().getDisplayMetrics().heightPixels * 0.3d);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, h);
                if (viewHolder instanceof LabelViewHolder) {
                    ((LabelViewHolder) viewHolder).label.setLayoutParams(params);
                }
            }
        }

        else if (viewType == 2 || viewType == 1792) {
            if (viewHolder instanceof StatusViewHolder) {
                StatusViewHolder statusViewHolder = (StatusViewHolder)viewHolder;
                // Only when the item's max-lines value equals 7 is the label text passed through
                // formatPhoneNumber.
                if (item.getMaxLines() == 7) {
                    statusViewHolder.label.setText(AppUtils.formatPhoneNumber(item.getText()));
                }
                else {
                    statusViewHolder.label.setText(item.getText());
                }

                // Holders are recycled, so the subtitle is hidden explicitly when empty rather
                // than left showing a previous row's text.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    statusViewHolder.subLabel.setText(item.getSubtitle());
                    statusViewHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    statusViewHolder.subLabel.setVisibility(View.GONE);
                }
                // In status rows the item's hint is shown as the right-hand status text.
                statusViewHolder.status.setText(item.getHint());

                statusViewHolder.label.setEnabled(item.isEditable());
                statusViewHolder.subLabel.setEnabled(item.isEditable());
                statusViewHolder.status.setEnabled(item.isEditable());
            }
        }

        else if (viewType == 32) {
            if (viewHolder instanceof NegativeButtonViewHolder) {
                NegativeButtonViewHolder buttonViewHolder = (NegativeButtonViewHolder)viewHolder;
                buttonViewHolder.label.setText(item.getText());
            }
        }

        else if (viewType == 16) {
            if (viewHolder instanceof PositiveButtonViewHolder) {
                PositiveButtonViewHolder buttonViewHolder = (PositiveButtonViewHolder) viewHolder;
                buttonViewHolder.label.setText(item.getText());
                // A non-zero item width is used as a RelativeLayout rule verb for the button
                // label, passed to addRule. A width of 0 leaves the layout params from the layout
                // file in place.
                if (item.getWidth() != 0 && buttonViewHolder.label.getParent() instanceof RelativeLayout) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(item.getWidth());
                    buttonViewHolder.label.setLayoutParams(params);
                }
            }
        }

        else if (viewType == 4) {
            if (viewHolder instanceof EditTextViewHolder) {
                final EditTextViewHolder editTextViewHolder = (EditTextViewHolder)viewHolder;
                editTextViewHolder.label.setText(item.getText());
                editTextViewHolder.label.setVisibility(View.VISIBLE);
                // Hint, enabled state, alpha and filters are reset to the values captured when the
                // holder was created. A recycled holder may still carry the hint or length filter
                // set by an earlier bind.
                editTextViewHolder.editText.setHint(editTextViewHolder.defaultHint);
                editTextViewHolder.editText.setEnabled(true);
                editTextViewHolder.editText.setAlpha(1.0f);
                editTextViewHolder.editText.setFilters(editTextViewHolder.defaultFilters);

                if (watchersByTag == null) {
                    watchersByTag = new Hashtable<>();
                }

                // The item's min-width value is applied as the field's input type.
                editTextViewHolder.editText.setInputType(item.getMinWidth());

                // One watcher per edit field and position, reused across rebinds
                String editTextTag = "2131296574_" + position;
                Object previousTag = editTextViewHolder.editText.getTag();
                // A holder recycled from another position still carries that position's tag. Its
                // watcher is detached here; otherwise edits here would also be written into the
                // other position's item.
                EditTextWatcher previousWatcher = previousTag != null ? watchersByTag.get(previousTag) : null;
                if (previousWatcher != null) {
                    editTextViewHolder.editText.removeTextChangedListener(previousWatcher);
                }
                EditTextWatcher watcher = watchersByTag.get(editTextTag);
                if (watcher == null) {
                    watcher = new EditTextWatcher(position);
                    watchersByTag.put(editTextTag, watcher);
                }
                else {
                    // Removing before the add below keeps a holder rebound at the same position
                    // from registering the same watcher twice.
                    editTextViewHolder.editText.removeTextChangedListener(watcher);
                }

                editTextViewHolder.editText.addTextChangedListener(watcher);
                editTextViewHolder.editText.setTag(editTextTag);
                // The item records its field tag so callers holding the item can match it against
                // focus state.
                item.setTag(editTextTag);

                String tag = (String)editTextViewHolder.editText.getTag();

                final View.OnFocusChangeListener focusListener = item.getFocusChangeListener();
                editTextViewHolder.editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(focusListener, v, hasFocus));

                // The watcher is already attached, so this setText runs afterTextChanged and
                // writes the same string back into the item's hint.
                editTextViewHolder.editText.setText(item.getHint());

                if (focusedTag != null) {
                    // Restoration is posted so it runs after the row is laid out, and only for the
                    // field matching the remembered tag that does not already have focus.
                    if (!editTextViewHolder.editText.isFocused() && focusedTag.equalsIgnoreCase(tag)) {
                        final EditText editText = editTextViewHolder.editText;
                        editText.post(() -> restoreSelection(editTextViewHolder, editText));
                    }
                }
                else {
                    EditText editText = editTextViewHolder.editText;
                    editText.post(() -> hideKeyboard(editText));
                }

                if (item.getText().equals(context.getString(R.string.telephone_no))) {
                    // Telephone rows show the formatted number; through the attached watcher the
                    // formatted text also becomes the item's stored hint.
                    editTextViewHolder.editText.setText(AppUtils.formatPhoneNumber(item.getHint()));
                } else if (context.getString(R.string.webex_url_pre_text).equalsIgnoreCase(item.getText())) {
                    // For this label the field replaces the label. The item text becomes the hint,
                    // and a non-editable item is disabled and drawn at half alpha.
                    editTextViewHolder.label.setVisibility(View.GONE);
                    editTextViewHolder.editText.setHint(item.getText());
                    editTextViewHolder.editText.setGravity(Gravity.START);
                    editTextViewHolder.editText.setEnabled(item.isEditable());
                    editTextViewHolder.editText.setAlpha(item.isEditable() ? 1.0f : 0.5f);
                } else if (item.getText().equals(context.getString(R.string.this_phone_number))) {
                    // The maximum length comes from an integer resource and replaces the default
                    // filters for this row only; the next bind restores the defaults.
                    int max = context.getResources().getInteger(R.integer.this_phone_number_max_length);
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(max);
                    editTextViewHolder.editText.setFilters(filterArray);
                }

                if (item.getEditorActionListener() != null) {
                    editTextViewHolder.editText.setOnEditorActionListener(item.getEditorActionListener());
                }
            }
        }

        else if (viewType == 8) {
            if (viewHolder instanceof SwitchViewHolder) {
                SwitchViewHolder switchViewHolder = (SwitchViewHolder)viewHolder;
                switchViewHolder.label.setText(item.getText());

                // Each switch carries its adapter position under a keyed tag, and every switch row
                // gets the same checkedChangeListener.
                switchViewHolder.slideSwitch.setTag(R.id.preference_slideswitch, position);
                // The listener is cleared before setChecked so that setting the stored state on a
                // reused row does not fire the listener as if the user toggled it.
                switchViewHolder.slideSwitch.setOnCheckedChangeListener(null);
                switchViewHolder.slideSwitch.setChecked(item.isEnabled());

                if (item.isEditable()) {
                    switchViewHolder.slideSwitch.setEnabled(true);
                }
                else {
                    switchViewHolder.slideSwitch.setEnabled(false);
                }

                switchViewHolder.slideSwitch.setOnCheckedChangeListener(checkedChangeListener);
            }
        }

        else if (viewType == 64) {
            if (viewHolder instanceof CheckedViewHolder) {
                CheckedViewHolder checkedViewHolder = (CheckedViewHolder) viewHolder;
                checkedViewHolder.label.setText(item.getText());

                checkedViewHolder.label.setTextColor(DynamicBranding.getColor(checkedViewHolder.label.getContext(), R.color.PrimaryContentText));
                checkedViewHolder.label.setAlpha(item.isEditable() ? 1.0f : 0.5f);

                // The check mark's visibility follows the item's enabled flag, and the label is
                // dimmed to half alpha when the item is not editable.
                if (!item.isEnabled()) {
                    checkedViewHolder.check.setVisibility(View.GONE);
                } else {
                    checkedViewHolder.check.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    checkedViewHolder.subLabel.setText(item.getSubtitle());
                    checkedViewHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    checkedViewHolder.subLabel.setVisibility(View.GONE);
                }
            }
        }

        else if (viewType == 1280) {
            if (viewHolder instanceof LabelViewHolder) {
                ((LabelViewHolder) viewHolder).label.setText(item.getText());
                // Type 1280 rows use the same label holder as type 1 but take their background
                // from the item's icon drawable.
                viewHolder.itemView.setBackground(item.getIcon());
            }
        }

        else if (viewType == 256 || viewType == 1024) {
            if (viewHolder instanceof SubtitleViewHolder) {
                ((SubtitleViewHolder)viewHolder).label.setText(item.getText());
            }
        }

        else if (viewType == 2048) {
            if (viewHolder instanceof SpannableViewHolder) {
                final SpannableViewHolder spannableViewHolder = (SpannableViewHolder)viewHolder;
                // The disclaimer string is formatted with the privacy-policy text, and that text
                // is located again below to place the link span over exactly those characters.
                String spannableString = String.format(context.getString(R.string.email_logs_disclaimer_message), context.getString(R.string.privacy_policy));

                SpannableString ss = new SpannableString(spannableString);
                final String policyUrl = context.getString(R.string.privacy_policy_url);
                // With an empty policy URL the disclaimer is shown as plain text with no link.
                if (TextUtils.isEmpty(policyUrl)) {
                    spannableViewHolder.label.setText(ss);
                }
                else {
                    ClickableSpan privacyClickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyUrl));
                            AppUtils.startActivitySafely(intent);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Keeps the link's colour but drops the default underline.
                            ds.setUnderlineText(false);
                        }
                    };

                    int startIndex = ss.toString().indexOf(context.getString(R.string.privacy_policy));
                    ss.setSpan(privacyClickableSpan, startIndex, startIndex + context.getString(R.string.privacy_policy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannableViewHolder.label.setText(ss);
                    // LinkMovementMethod is required for the ClickableSpan to receive taps.
                    spannableViewHolder.label.setMovementMethod(LinkMovementMethod.getInstance());
                    spannableViewHolder.label.setLinkTextColor(DynamicBranding.getColor(AppUtils.getAppContext(), R.color.PrimaryButton));
                }
            }
        }

        else if (viewType == 1536) {
            if (viewHolder instanceof CheckedScrollViewHolder) {
                final CheckedScrollViewHolder checkedScrollViewHolder = (CheckedScrollViewHolder) viewHolder;
                checkedScrollViewHolder.label.setText(item.getText());

                checkedScrollViewHolder.label.setTextColor(DynamicBranding.getColor(checkedScrollViewHolder.label.getContext(), R.color.PrimaryContentText));
                checkedScrollViewHolder.label.setAlpha(item.isEditable() ? 1.0f : 0.5f);

                if (!item.isEnabled()) {
                    checkedScrollViewHolder.check.setVisibility(View.GONE);
                } else {
                    checkedScrollViewHolder.check.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    checkedScrollViewHolder.subLabel.setText(item.getSubtitle());
                    checkedScrollViewHolder.subLabel.setVisibility(View.VISIBLE);
                } else {
                    checkedScrollViewHolder.subLabel.setVisibility(View.GONE);
                }

                // addSwipeListener adds rather than replaces, so the listener is created and
                // attached once per holder. Later binds reuse it instead of stacking duplicates.
                if (checkedScrollViewHolder.swipeListener == null) {
                checkedScrollViewHolder.swipeListener = new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        // Only one row stays swiped open at a time
                        if (openSwipeLayout != null && openSwipeLayout != layout) {
                            // Starting to open a different row closes the previously open one with
                            // animation, so at most one row stays open.
                            openSwipeLayout.close(true);
                        }
                        openSwipeLayout = layout;
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float downX, float downY) {

                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {

                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {

                    }

                    @Override
                    public void onClose(SwipeLayout layout) {

                    }
                };
                checkedScrollViewHolder.swipe.addSwipeListener(checkedScrollViewHolder.swipeListener);
                }
                // The delete button carries the bound item as its tag, and all rows share one
                // click listener set through setClickListener.
                checkedScrollViewHolder.swipeDelete.setTag(item);
                checkedScrollViewHolder.swipeDelete.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * On gaining focus it saves the field's tag and current selection so a later bind can restore
     * them, and on losing focus it clears the tag. The item's own focus listener is called
     * afterwards in both cases.
     */
    private void onFocusChanged(View.OnFocusChangeListener focusListener, View view, boolean hasFocus) {
        if (hasFocus) {
            String tag = (String)view.getTag();
            EditText editText = (EditText) view;
            selectionStart = editText.getSelectionStart();
            selectionEnd = editText.getSelectionEnd();
            focusedTag = tag;
        }
        else {
            focusedTag = null;
        }

        if (focusListener != null) {
            focusListener.onFocusChange(view, hasFocus);
        }
    }

    /**
     * Runs posted from a bind. The saved selection is reapplied only when both ends are below the
     * current text length; focus is then requested and the soft keyboard shown either way.
     */
    private void restoreSelection(EditTextViewHolder editTextViewHolder, EditText editText) {
        if (selectionStart < editTextViewHolder.editText.length() && selectionEnd < editTextViewHolder.editText.length()) {
            editTextViewHolder.editText.setSelection(selectionStart, selectionEnd);
        }

        editTextViewHolder.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Posted from binds when no field is remembered as focused.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Returns the first item whose text equals the label ignoring case, skipping items with null
     * text; it returns null when nothing matches or the list is null.
     */
    public EditTextStyle findItemByLabel(String label) {
        if (items != null) {
            Iterator<EditTextStyle> iterator = items.iterator();
            while (iterator.hasNext()) {
                EditTextStyle item = iterator.next();
                String itemTitle = item.getText();
                if (itemTitle != null && itemTitle.equalsIgnoreCase(label)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Swaps the backing list and redraws every row.
     */
    public void setItems(ArrayList<EditTextStyle> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps the backing list without notifying RecyclerView, so the caller must trigger a refresh.
     * Until then, watchers and getItem already read the new list by position.
     */
    public void setItemsSilently(ArrayList<EditTextStyle> items) {
        this.items = items;
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        LabelViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
        }
    }

    public class StatusViewHolder extends RecyclerView.ViewHolder {
        private TextView label, subLabel, status;

        StatusViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
            subLabel = (TextView)itemView.findViewById(R.id.subLabel);
            status = (TextView)itemView.findViewById(R.id.status);

            ImageView arrowImage = (ImageView)itemView.findViewById(R.id.arrow);
            // The arrow is tinted once at creation since every status row shares that colour.
            AppUtils.tintImage(arrowImage, R.color.TertiaryContentText);
        }
    }

    public class SpannableViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        SpannableViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
        }
    }

    class EditTextWatcher implements TextWatcher {
        private int position;

        EditTextWatcher(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ((EditTextStyle)getItem(position)).setHint(s.toString());
        }
    }

    public class EditTextViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private EditText editText;
        private CharSequence defaultHint;
        private InputFilter[] defaultFilters;

        EditTextViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
            editText = (EditText)itemView.findViewById(R.id.editText);
            // Captures the hint and filters defined by the layout so each bind can restore them
            // after row-specific changes.
            defaultHint = editText.getHint();
            defaultFilters = editText.getFilters();
        }
    }

    public class PositiveButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        PositiveButtonViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
            // The label colour comes from branding and is set once per holder.
            label.setTextColor(DynamicBranding.getColor(context, R.color.PrimaryButton));
        }
    }

    public class NegativeButtonViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        NegativeButtonViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        SwitchCompat slideSwitch;

        SwitchViewHolder(View itemView) {
            super(itemView);

            this.label = (TextView)itemView.findViewById(R.id.label);
            this.slideSwitch = (SwitchCompat)itemView.findViewById(R.id.slideswitch);
            // The switch tint comes from branding and is applied once, when the holder is created.
            DynamicBranding.applySwitchTint(this.slideSwitch, DynamicBranding.getColor(itemView.getContext(), R.color.WidgetOn));
        }
    }

    public class CheckedViewHolder extends  RecyclerView.ViewHolder {
        private TextView label, subLabel;
        private ImageView check;

        CheckedViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
            subLabel = (TextView)itemView.findViewById(R.id.subLabel);
            check = (ImageView) itemView.findViewById(R.id.check);
            // Normal checked rows tint the check mark with the primary button colour. The swipe
            // variant below uses the primary background colour.
            AppUtils.tintImage(check, R.color.PrimaryButton);
            check.setVisibility(View.VISIBLE);
        }
    }

    public class SeparatorViewHolder extends  RecyclerView.ViewHolder {
        SeparatorViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class SubtitleViewHolder extends RecyclerView.ViewHolder {
        private TextView label;

        SubtitleViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
        }
    }

    public class CheckedScrollViewHolder extends RecyclerView.ViewHolder {
        private TextView label, subLabel;
        private ImageView check;
        private Button swipeDelete;
        private SwipeLayout swipe;
        /**
         * Remembers the listener attached to this holder's SwipeLayout so binds add it only once.
         */
        private SwipeLayout.SwipeListener swipeListener;

        CheckedScrollViewHolder(View itemView) {
            super(itemView);
            label = (TextView)itemView.findViewById(R.id.label);
            subLabel = (TextView)itemView.findViewById(R.id.subLabel);
            check = (ImageView) itemView.findViewById(R.id.check);
            swipeDelete = itemView.findViewById(R.id.swipeDelete);
            swipe = (SwipeLayout) itemView.findViewById(R.id.swipe);
            AppUtils.tintImage(check, R.color.PrimaryBackground);
            check.setVisibility(View.VISIBLE);
        }
    }
}
