// Stand-in for the datetimepicker library's DatePickerDialog (com.android.datetimepicker.date).
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A date picker dialog fragment on the platform DatePickerDialog. The chosen date goes to the
 * OnDateSetListener; setMaxDate and setYearRange bound what can be chosen.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {

        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year;
    private int month;
    private int day;
    private int minYear = 1900;
    private int maxYear = 2100;
    private Calendar maxDate;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void setMaxDate(Calendar maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * The library's setYearRange throws IllegalArgumentException when maxYear is not larger than
     * minYear; this stub stores any pair unchecked.
     */
    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        year = y;
                        month = m;
                        day = d;
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, y, m, d);
                        }
                    }
                }, year, month, day);
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(minYear, Calendar.JANUARY, 1);
        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(maxYear, Calendar.DECEMBER, 31, 23, 59, 59);
        if (maxDate != null && maxDate.before(max)) {
            max = maxDate;
        }
        DatePicker picker = dialog.getDatePicker();
        picker.setMinDate(min.getTimeInMillis());
        picker.setMaxDate(max.getTimeInMillis());
        return dialog;
    }
}
