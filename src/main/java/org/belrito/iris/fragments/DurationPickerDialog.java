/*
 * Shows a full-screen list of expiry choices for a presence setting and reports the chosen expiry,
 * as display text plus a Date, to the label at the top and to a parent PresenceAdvanceDialog. The
 * list holds a first fixed choice, six preset durations from 30 minutes to 24 hours, an
 * end-of-period choice whose date depends on sourceType, and a choice that opens a date and time
 * picker. A tap leaves only that row enabled, computes the expiry and sends it through
 * onDurationSelected. A confirmed picker date is kept in calendar, selectedDate and dateText, and
 * adds a row showing it. Closing through the toolbar re-sends that picked date when its row is the
 * selected one, then dismisses.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ButtonAlertDialog;
import com.belrito.android.log.Logger2;
import com.belrito.android.umslibrary.model.EditTextStyle;
import com.voicemanagercloud.app.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.PreferenceAdapter;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.TimeUtils;

public class DurationPickerDialog extends BaseDialogFragment implements DialogInterface.OnDismissListener, View.OnClickListener, ItemClickSupport.OnItemClickListener {
    /**
     * Log tag passed to Logger2 when restyling a picker divider fails.
     */
    public static final String TAG = "at";
    private View rootView;
    private RecyclerView recyclerView;
    private PreferenceAdapter adapter;
    /**
     * Rows shown by the adapter, replaced as a whole by buildOptions when a picker date is
     * confirmed; the enabled flag on each row records which choice is selected.
     */
    private ArrayList<EditTextStyle> options;
    private TextView durationLabel;
    /**
     * Initial label text, read only in onViewCreated, so setDurationText must be called before the
     * view is created for it to show.
     */
    private String durationText;
    /**
     * Chooses between TimeUtils.getExtendedEndDate (107, 101, 102) and getStandardEndDate (any
     * other value) for the end-of-period row; left unset it is 0, which takes the standard date.
     */
    private int sourceType;


    /**
     * Picker state kept after a confirmed pick: calendar is the picker's Calendar, selectedDate
     * its instant and dateText its display form, which the toolbar close handler re-sends and
     * buildOptions shows as a hint.
     */
    Calendar calendar;
    String dateText;
    Date selectedDate;

    public void setDurationText(String text) {
        durationText = text;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the dialog's own frame so the themed content fills the window.
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
    }

    public void updateWindowLayout() {

    }

    public void dismissOrUpdateLanding() {

    }

    public void shouldUpdateLandingPage() {

    }

    /**
     * Draws list_divider across the list's padded width directly under each visible child, in
     * onDrawOver so it is painted after the children and sits on top.
     */
    public class DividerDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;

        public DividerDecoration(Resources res) {
            divider = res.getDrawable(R.drawable.list_divider);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                // The bottom margin is added so the divider starts below the child's outer edge;
                // its height is the drawable's intrinsic height.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Set window tool bar and title view.
     *
     * @param parentView parent view which contains the ToolBar.
     */
    public void setupToolbar(View parentView) {
        // The action button is hidden and this fragment is registered for toolbar clicks, so the
        // close arrow is handled in onClick.
        setTitleText(getString(R.string.presence_nordic_duration));
        setActionButtonVisibility(View.GONE);
        setButtonClickListener(1, this);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);
        setCloseButtonVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        updateWindowLayout();
        dismissOrUpdateLanding();
        shouldUpdateLandingPage();

        // Order matters: options must exist before the adapter is built, and rootView, set in
        // createContentView, must already be inflated for the lookups below.
        options = buildOptions(false);
        adapter = new PreferenceAdapter(getActivity(), options);

        durationLabel = rootView.findViewById(R.id.duration_label);
        // An empty or null durationText leaves the label hidden.
        updateDurationLabel(durationText);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getResources()));
        recyclerView.setAdapter(adapter);

        // Row taps arrive in onItemClick with the adapter position.
        ItemClickSupport.from(recyclerView).setOnItemClickListener(this);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the reference is kept for the view lookups in onViewCreated.
        rootView = inflater.inflate(R.layout.fragment_presence_advance_duration, null, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_close) {
            // Only the first enabled row is checked: if it is the picker row and a date was
            // confirmed, that date is sent again before closing; any other selection was already
            // reported when it was tapped.
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).isEnabled()) {
                    if (options.get(i).getText().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))) {
                        if (!TextUtils.isEmpty(dateText)) {
                            onDurationSelected(dateText, selectedDate);
                        }
                    }
                    break;
                }
            }
            dismiss();
        }
    }

    /**
     * Resulting order: option_1 (value -1), the six durations, option_8 (value -1), option_9, and,
     * when isDateSelected, a tenth read-only option_10 row whose hint is dateText. Example:
     * without a date the list has 9 rows and option_8 sits at index 7.
     */
    private ArrayList<EditTextStyle> buildOptions(boolean isDateSelected) {
        Resources resources = getResources();

        // Minutes for the preset rows; 1440 is 24 hours and renders with 24 through
        // formatDuration.
        int[] durations = {30, 45, 60, 120, 240, 1440};
        ArrayList<EditTextStyle> container = new ArrayList<>();

        container.add(createOption(resources.getString(R.string.presence_nordic_duration_option_1), -1));

        for (int duration : durations) {
            container.add(createOption(this.formatDuration(duration), duration));
        }

        container.add(createOption(resources.getString(R.string.presence_nordic_duration_option_8), -1));
        // After a confirmed pick the option_9 row is created enabled, which keeps it the selection
        // that onClick checks.
        if(isDateSelected){
            EditTextStyle validUntilOption = new EditTextStyle();
            validUntilOption.setText(getResources().getString(R.string.presence_nordic_duration_option_9));
            validUntilOption.setInputType(64);
            validUntilOption.setEnabled(true);
            container.add(validUntilOption);

            EditTextStyle validUntilDateTime = new EditTextStyle();
            validUntilDateTime.setText(getResources().getString(R.string.presence_nordic_duration_option_10));
            validUntilDateTime.setInputType(2);
            validUntilDateTime.setHint(dateText);
            validUntilDateTime.setEditable(false);
            container.add(validUntilDateTime);
        }
        else {
            EditTextStyle validUntilOption = new EditTextStyle();
            validUntilOption.setText(getResources().getString(R.string.presence_nordic_duration_option_9));
            validUntilOption.setInputType(64);
            container.add(validUntilOption);
        }
        return container;
    }

    /**
     * The minute count is stored in the item's height field; onItemClick reads it back with
     * getHeight to compute the expiry, and -1 marks rows that are not plain durations.
     */
    private EditTextStyle createOption(String title, int value) {
        EditTextStyle item = new EditTextStyle();
        item.setText(title);
        item.setHeight(value);
        item.setInputType(64);

        return item;
    }

    /**
     * Picks the string by size: 1 gives the one-minute text, under 60 the minutes text with the
     * count, 60 the hour text, and larger values the hours text with whole hours. Examples: 45
     * gives minutes with 45, 120 gives hours with 2, 1440 gives hours with 24; integer division
     * drops any remainder.
     */
    private String formatDuration(int value) {
        if (value == 1) {
            return getResources().getString(R.string.nordic_presence_one_minute);
        } else if (value < 60) {
            return getResources().getString(R.string.nordic_presence_minutes, value);
        } else if (value == 60) {
            return getResources().getString(R.string.nordic_presence_hour, value / 60);
        } else {
            return getResources().getString(R.string.nordic_presence_hours, value / 60);
        }
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View v) {
        // A position of NO_POSITION does not index a row in options, so the tap is ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // Single selection: only the tapped row stays enabled.
        for (int i = 0; i < options.size(); i++) {
            if (position == i) {
                options.get(i).setEnabled(true);
            } else {
                options.get(i).setEnabled(false);
            }
        }
        // Rows are told apart by comparing their text, ignoring case, with the string resources,
        // so those texts must stay distinct.
        if (options.get(position).getText().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_9))) {
            // The picker reports later, and only when its OK button accepts a date.
            setupSlidingLayer();
        } else {
            Date date;
            Date date1 = new Date();

            if (options.get(position).getText().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_1))) {
                // The first row sends its own text with a null date.
                onDurationSelected(options.get(position).getText(), null);
            } else {
                if (options.get(position).getText().equalsIgnoreCase(getString(R.string.presence_nordic_duration_option_8))) {
                    // 107, 101 and 102 all take the extended end date; any other source type takes
                    // the standard one.
                    switch (sourceType) {
                        case 107:
                            date = TimeUtils.getExtendedEndDate();
                            break;
                        case 101:
                        case 102:
                            date = TimeUtils.getExtendedEndDate();
                            break;
                        default:
                            date = TimeUtils.getStandardEndDate();
                    }
                } else {
                    // For a preset row the stored minutes are used with the current time; for
                    // example tapping the 120 row passes 120 and now to TimeUtils.addMinutes.
                    date = TimeUtils.addMinutes(options.get(position).getHeight(), date1);
                }

                // The date is formatted by TimeUtils and then converted to the device display form
                // before being reported.
                String text = TimeUtils.formatDate(date);
                text = TimeUtils.formatForDisplay(getActivity(), text);

                onDurationSelected(text, date);
            }
        }

        // Rebinds every row so the changed enabled flags are redrawn.
        adapter.notifyDataSetChanged();
    }

    public void onDurationSelected(String text, Date date) {
        updateDurationLabel(text);

        if (getParentFragment() != null && getParentFragment() instanceof PresenceAdvanceDialog) {
            PresenceAdvanceDialog parent = (PresenceAdvanceDialog) getParentFragment();
            parent.setExpiration(text, date);
        }
    }

    //region slidinglayer functions
    private void setupSlidingLayer() {


        // The shared Calendar starts one minute after now; both picker listeners write into it and
        // the OK button reads it.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, 1);

        final ButtonAlertDialog.Builder alertDialogBuilder = new ButtonAlertDialog.Builder(getActivity());
        // Without an activity the picker layout cannot be inflated, so nothing is shown.
        if (getActivity() == null || isDetached()) {
            return;
        }
        final View timePickerView = getActivity().getLayoutInflater().inflate(R.layout.datepicker_dialog_layout, null);
        alertDialogBuilder.setCustomView(timePickerView);
        alertDialogBuilder.setTitle(getString(R.string.presence_nordic_choose_date));
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A date rejected by TimeUtils.isValidDate only shows an alert through the host,
                // which is cast to HomeScreenActivity; nothing is stored.
                if (!TimeUtils.isValidDate(cal.getTime())) {
                    ((HomeScreenActivity) getActivity()).showAlert(getString(R.string.presence_wrong_date_title), getString(R.string.presence_wrong_date_message));
                } else {

                    // On acceptance the calendar is kept, its instant copied into a new Date, and
                    // the display text built the same way as for list rows.
                    calendar = cal;
                    selectedDate = new Date(calendar.getTimeInMillis());
                    dateText = TimeUtils.formatDate(calendar.getTime());
                    dateText = TimeUtils.formatForDisplay(getActivity(), dateText);

                    // The list is rebuilt with the extra date row and handed to the adapter.
                    options = buildOptions(true);
                    adapter.setItems(options);
                    if (dateText != null && !TextUtils.isEmpty(dateText)) {
                        onDurationSelected(dateText,selectedDate);
                    }
                    dialog.dismiss();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        /**************************               Time Picker Code START                   ************************************/
        TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker arg0, int hour, int minutes) {
                // Only hour and minute change; the date part set by the date picker is kept.
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minutes);
            }
        };

        TimePicker timePicker = timePickerView.findViewById(R.id.timePicker);
        timePicker.setOnTimeChangedListener(timeListener);
        // Follows the device's 12- or 24-hour setting.
        if (DateFormat.is24HourFormat(getAppContext())) {
            timePicker.setIs24HourView(true);
        } else {
            timePicker.setIs24HourView(false);
        }

        // setHour and setMinute exist from API 23; older versions use the deprecated setters.
        if (Build.VERSION.SDK_INT >= 23) {
            timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(cal.get(Calendar.MINUTE));
        } else {
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }

        // Styling relies on internal view ids and reflection, so any failure is ignored and the
        // default look stays.
        try {
            styleTimePicker(timePicker);
        } catch (Exception ignored) {
        }

        /**************************               Time Picker Code END                ******************************************/


        /**************************               Date Picker Code START                   ************************************/
        DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int yr, int month, int day) {
                // Sets year, month and day only; month is zero-based, as in Calendar.
                cal.set(yr, month, day);
            }
        };

        DatePicker datePicker = timePickerView.findViewById(R.id.datePicker);

        // Dates can be picked from now up to one year ahead.
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.YEAR, 1);

        long startTime = Calendar.getInstance().getTimeInMillis();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Below Marshmallow the minimum is moved 10 seconds earlier than the current time.
            startTime -= 10000;
        }

        datePicker.setMaxDate(endCal.getTimeInMillis());
        datePicker.setMinDate(startTime);
        // init both sets the shown date from cal and registers the listener.
        datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), dateListener);

        try {
            styleDatePicker(datePicker);
        } catch (Exception ignored) {
        }
        /**************************               Date Picker Code END                   ************************************/


        alertDialogBuilder.create().show();

    }

    // CHECKSTYLE:OFF "Line length"
    public static void styleDatePicker(DatePicker datePicker) {
        // The day, month and year spinners are found through the platform's own id names; a
        // spinner that is not found gives null, which applyDividerColor skips.
        final int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
        final int monthSpinnerId = Resources.getSystem().getIdentifier("month", "id", "android");
        final int yearSpinnerId = Resources.getSystem().getIdentifier("year", "id", "android");
        NumberPicker dayPicker = (NumberPicker) datePicker.findViewById(daySpinnerId);
        NumberPicker monthPicker = (NumberPicker) datePicker.findViewById(monthSpinnerId);
        NumberPicker yearPicker = (NumberPicker) datePicker.findViewById(yearSpinnerId);

        // setDividerColor
        applyDividerColor(dayPicker);
        applyDividerColor(monthPicker);
        applyDividerColor(yearPicker);
    }

    // CHECKSTYLE:OFF "Line length"
    private void styleTimePicker(TimePicker timePicker) {
        // Same lookup as styleDatePicker for the hour, minute and AM/PM spinners; any that is not
        // found gives null and is skipped.
        final int hourSpinnerId = Resources.getSystem().getIdentifier("hour", "id", "android");
        final int minuteSpinnerId = Resources.getSystem().getIdentifier("minute", "id", "android");
        final int amPmSpinnerId = Resources.getSystem().getIdentifier("amPm", "id", "android");

        NumberPicker hourPicker = (NumberPicker) timePicker.findViewById(hourSpinnerId);
        NumberPicker minutePicker = (NumberPicker) timePicker.findViewById(minuteSpinnerId);
        NumberPicker amPmPicker = (NumberPicker) timePicker.findViewById(amPmSpinnerId);

        // setDividerColor
        applyDividerColor(hourPicker);
        applyDividerColor(minutePicker);
        applyDividerColor(amPmPicker);
    }

    // CHECKSTYLE:OFF "Line length"
    private static void applyDividerColor(NumberPicker picker) {

        // Null pickers come from spinners not found by id.
        if (picker == null) {
            return;
        }

        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // Replaces NumberPicker's private selection divider drawable through reflection
                // with a solid PrimaryBackground color; if the field is missing or inaccessible
                // the exception is logged and the picker keeps its divider.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);

                final ColorDrawable colorDrawable;
                // getColor with a theme argument exists from Marshmallow; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground, null));
                } else {
                    colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.PrimaryBackground));
                }

                dividerField.set(picker, colorDrawable);
                // Redraws so the new divider shows at once.
                picker.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException e) {
                Logger2.logException(TAG, "Exception in setDividerColor", e);
            }
        }
    }

    //endregion

    private void updateDurationLabel(String text) {
        // TextUtils.isEmpty treats null as empty, so null text hides the label too.
        if (!TextUtils.isEmpty(text)) {
            durationLabel.setText(text);
            durationLabel.setVisibility(View.VISIBLE);
        } else {
            durationLabel.setVisibility(View.GONE);
        }
    }
}
