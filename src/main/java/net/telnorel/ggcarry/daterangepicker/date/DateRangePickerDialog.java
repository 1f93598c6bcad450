/*
 * Keeps the range and every setting in fields, so the setters work both before and after the views
 * exist. Each setter stores its value and applies it to the views only when they are present.
 * onCreateView applies all stored values to the new pickers and tabs, and onDestroyView drops the
 * view references, so later setters touch only the fields. The dialog must be made through
 * newInstance, because onCreateView reads range.start and range.end, which start as null.
 */
package net.telnorel.ggcarry.daterangepicker.date;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;

import net.telnorel.ggcarry.R;

import java.util.Calendar;

/**
 * A dialog for picking a date range: a tab "start" and a tab "end", each with a DatePicker, and
 * a confirm button. Confirming on the start tab calls the confirm listener and moves on to the
 * end tab; confirming on the end tab (or in single-date mode) calls the confirm listener, reports
 * the range to the OnDateRangeSetListener and closes the dialog. Months are 0-based throughout.
 */
public class DateRangePickerDialog extends DialogFragment {

    public interface OnDateRangeSetListener {
        void onDateRangeSet(DateRangePickerDialog view, int yearStart, int monthStart, int dayStart,
                            int yearEnd, int monthEnd, int dayEnd);
    }

    public interface DateRangeConfirmListener {
        void onConfirm();
    }

    private static final int START_TAB = 0;
    private static final int END_TAB = 1;

    /** Which button opened the dialog: 0 the start date, 1 the end date; it opens on that tab. */
    public int pickMode = START_TAB;
    /** The tabs, once the dialog's views exist: tab 0 holds the start date, tab 1 the end date. */
    public TabHost tabHost;

    private OnDateRangeSetListener callBack;
    private DateRangeConfirmListener confirmListener;
    /**
     * Starts as null, null; newInstance or setSelectedRange must fill both before onCreateView
     * reads them.
     */
    private final DatePickerModel range = new DatePickerModel(null, null);
    private Calendar maxDate;
    private Calendar defaultDate;
    /**
     * Null means no highlight, so the current tab keeps the default label colours.
     */
    private Integer highlightColor;
    private String startLabel;
    private String endLabel;
    private boolean rangeEnabled = true;

    private DatePicker startPicker;
    private DatePicker endPicker;
    private TextView[] labels;
    /**
     * The default text colours of a new label, saved before any highlight, and used to restore a
     * tab that is no longer current.
     */
    private ColorStateList labelColors;

    public static DateRangePickerDialog newInstance(OnDateRangeSetListener callBack, int yearStart, int monthStart, int dayStart,
                                                    int yearEnd, int monthEnd, int dayEnd) {
        DateRangePickerDialog dialog = new DateRangePickerDialog();
        dialog.callBack = callBack;
        // Passed through values(...) so the stored fields are normalised; for example, month 12
        // becomes month 0 of the next year.
        dialog.range.start = values(yearStart, monthStart, dayStart);
        dialog.range.end = values(yearEnd, monthEnd, dayEnd);
        return dialog;
    }

    /** The latest date either picker allows. */
    public void setMaxDate(Calendar calendar) {
        // A copy, so later changes to the caller's Calendar do not move the limit. Both pickers
        // are set in onCreateView and cleared in onDestroyView together, so checking startPicker
        // covers endPicker too.
        maxDate = (Calendar) calendar.clone();
        if (startPicker != null) {
            startPicker.setMaxDate(maxDate.getTimeInMillis());
            endPicker.setMaxDate(maxDate.getTimeInMillis());
        }
    }

    /** The colour of the current tab's label. */
    public void setHighlightColor(int color) {
        highlightColor = color;
        // Does nothing to the labels until the tabs exist; onCreateView applies the stored colour
        // then.
        updateLabelColors();
    }

    public void setStartLabel(String label) {
        startLabel = label;
    }

    public void setEndLabel(String label) {
        endLabel = label;
    }

    /** true: a start and an end date (the default); false: one date, reported as start and end. */
    public void setRangeEnabled(boolean enabled) {
        rangeEnabled = enabled;
        if (tabHost != null) {
            // Hiding the end label removes the way to the end tab, and the current tab goes back
            // to start, so confirming reports a single date.
            labels[END_TAB].setVisibility(enabled ? View.VISIBLE : View.GONE);
            if (!enabled) {
                tabHost.setCurrentTab(START_TAB);
            }
        }
    }

    /** The earliest date the end picker allows (the range's start, when the end button opened it). */
    public void setDefaultDate(Calendar calendar) {
        // Stored with only year, month and day and a zero time of day, so the limit falls at the
        // start of that day.
        defaultDate = startOfDay(calendar);
        if (endPicker != null) {
            endPicker.setMinDate(defaultDate.getTimeInMillis());
        }
    }

    public void setOnDateRangeConfirmListener(DateRangeConfirmListener listener) {
        confirmListener = listener;
    }

    /** The date picked on the current tab (before the views exist: the date of the pickMode tab). */
    public DatePickerModel.DateRangeValues getRangeValues() {
        if (tabHost != null) {
            // Reads the picker directly, so the result includes a date the user has scrolled to
            // but not yet confirmed.
            return values(tabHost.getCurrentTab() == END_TAB ? endPicker : startPicker);
        }
        return pickMode == END_TAB ? range.end : range.start;
    }

    /** Sets the range shown; out-of-range values roll over as in a lenient Calendar (day 45 of a month is in the next). */
    public void setSelectedRange(Context context, int yearStart, int monthStart, int dayStart, int yearEnd, int monthEnd, int dayEnd) {
        range.start = values(yearStart, monthStart, dayStart);
        range.end = values(yearEnd, monthEnd, dayEnd);
        if (startPicker != null) {
            startPicker.updateDate(range.start.getYear(), range.start.getMonth(), range.start.getDay());
            endPicker.updateDate(range.end.getYear(), range.end.getMonth(), range.end.getDay());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // The title must be removed before the dialog's content is set, which DialogFragment
            // does after this method returns. getDialog() is null when the fragment is shown
            // embedded instead of as a dialog.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = inflater.inflate(R.layout.range_date_picker_dialog, container, false);
        startPicker = (DatePicker) view.findViewById(R.id.range_date_picker_start);
        endPicker = (DatePicker) view.findViewById(R.id.range_date_picker_end);
        // Initialised with a null listener: picker changes are read only on confirm or tab change,
        // never as they happen.
        startPicker.init(range.start.getYear(), range.start.getMonth(), range.start.getDay(), null);
        endPicker.init(range.end.getYear(), range.end.getMonth(), range.end.getDay(), null);
        if (maxDate != null) {
            startPicker.setMaxDate(maxDate.getTimeInMillis());
            endPicker.setMaxDate(maxDate.getTimeInMillis());
        }
        if (defaultDate != null) {
            endPicker.setMinDate(defaultDate.getTimeInMillis());
        }

        tabHost = (TabHost) view.findViewById(R.id.range_date_picker_tabHost);
        // A TabHost found in a layout needs setup() before tabs can be added to it.
        tabHost.setup();
        labels = new TextView[]{
                label(inflater.getContext(), startLabel != null ? startLabel : getString(R.string.betRecord_label_startDate)),
                label(inflater.getContext(), endLabel != null ? endLabel : getString(R.string.betRecord_label_endDate))};
        // Read before updateLabelColors runs, so it holds the unhighlighted colours.
        labelColors = labels[START_TAB].getTextColors();
        tabHost.addTab(tabHost.newTabSpec("start").setIndicator(labels[START_TAB]).setContent(R.id.range_date_picker_start));
        tabHost.addTab(tabHost.newTabSpec("end").setIndicator(labels[END_TAB]).setContent(R.id.range_date_picker_end));
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                boolean onEndTab = tabHost.getCurrentTab() == END_TAB;
                // Runs on every switch to the end tab, so a start changed in the meantime still
                // limits the end and an end before the start cannot be chosen.
                if (onEndTab) {
                    // the end may not come before the start
                    Calendar start = Calendar.getInstance();
                    start.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth());
                    endPicker.setMinDate(startOfDay(start).getTimeInMillis());
                }
                // TabHost shows the current tab's picker; done here as well for hosts whose
                // TabHost does not (Robolectric's)
                startPicker.setVisibility(onEndTab ? View.GONE : View.VISIBLE);
                endPicker.setVisibility(onEndTab ? View.VISIBLE : View.GONE);
                updateLabelColors();
            }
        });
        // Applied again now that the labels exist, since setRangeEnabled may have been called
        // before the views were made.
        setRangeEnabled(rangeEnabled);
        // Single-date mode always opens on the start tab, whatever pickMode says.
        tabHost.setCurrentTab(rangeEnabled && pickMode == END_TAB ? END_TAB : START_TAB);
        // Called directly as well, in case setCurrentTab left the tab unchanged and the change
        // listener did not fire.
        updateLabelColors();

        Button confirmButton = (Button) view.findViewById(R.id.range_date_picker_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the references dropped, later setters and getRangeValues use the stored fields
        // instead of the views of a destroyed layout.
        tabHost = null;
        labels = null;
        startPicker = null;
        endPicker = null;
    }

    private void onConfirmClicked() {
        // Taken before the listener runs, so the decision below follows the tab the user confirmed
        // on.
        boolean onStartTab = tabHost.getCurrentTab() == START_TAB;
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
        // The confirm listener may close the dialog, whose onDestroyView clears tabHost; in that
        // case nothing more is done.
        if (tabHost == null) {
            return;
        }
        // In range mode, the first confirm only moves to the end tab, and the range is reported on
        // the second.
        if (rangeEnabled && onStartTab) {
            tabHost.setCurrentTab(END_TAB);
            return;
        }
        range.start = values(startPicker);
        // In single-date mode, start and end are the same object, so the callback gets the same
        // day twice.
        range.end = rangeEnabled ? values(endPicker) : range.start;
        if (callBack != null) {
            callBack.onDateRangeSet(this, range.start.getYear(), range.start.getMonth(), range.start.getDay(),
                    range.end.getYear(), range.end.getMonth(), range.end.getDay());
        }
        dismiss();
    }

    private void updateLabelColors() {
        if (tabHost == null) {
            return;
        }
        for (int i = 0; i < labels.length; i++) {
            // Only the current tab gets the highlight; every other label goes back to the saved
            // default colours.
            if (i == tabHost.getCurrentTab() && highlightColor != null) {
                labels[i].setTextColor(highlightColor);
            } else {
                labels[i].setTextColor(labelColors);
            }
        }
    }

    /** A tab's label. */
    private static TextView label(Context context, String text) {
        TextView label = new TextView(context);
        // 12 dp converted to pixels; at a density of 2 this is 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        label.setText(text);
        return label;
    }

    private static DatePickerModel.DateRangeValues values(DatePicker picker) {
        return new DatePickerModel.DateRangeValues(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    }

    /** The date normalised as a lenient Calendar does. */
    private static DatePickerModel.DateRangeValues values(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time and other fields so that only the three given values count.
        // set() then rolls over: month 0, day 45 becomes month 1, day 14.
        calendar.clear();
        calendar.set(year, month, day);
        return new DatePickerModel.DateRangeValues(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar startOfDay(Calendar calendar) {
        // A new Calendar is built, so the caller's instance is not changed.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return day;
    }
}
