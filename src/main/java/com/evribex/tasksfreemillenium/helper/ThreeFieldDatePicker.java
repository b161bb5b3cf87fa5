/*
 * Opens a DatePickerDialog from an image button and fills three EditTexts with the picked date.
 * The dialog starts from what the fields hold, and each field falls back to today's value when
 * empty or unparsable. The result is written back as a two-digit day and month plus the year.
 */
package com.evribex.tasksfreemillenium.helper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Locale;

public class ThreeFieldDatePicker implements View.OnClickListener,DatePickerDialog.OnDateSetListener {

    private int day;
    private int month;
    private int year;

    private final Context context;
    private final EditText dayField;
    private final EditText monthField;
    private final EditText yearField;

    public ThreeFieldDatePicker(Context context, ImageView button, EditText dayField, EditText monthField, EditText yearField) {

        this.dayField=dayField;
        this.monthField=monthField;
        this.yearField=yearField;

        button.setOnClickListener(this);
        this.context = context;

    }

    /**
     * Adds one to the zero-based month; for example, day 3 and month 0 yield "03" and "01". Each
     * setText notifies any TextWatchers on that field.
     */
    private void updateFields() {

        String dd = String.format(Locale.US,"%02d",day);
        String mm = String.format(Locale.US,"%02d",month + 1);

        dayField.setText("");
        dayField.setText(new StringBuilder().append(dd));
        monthField.setText("");
        monthField.setText(new StringBuilder().append(mm));
        yearField.setText("");
        yearField.setText(new StringBuilder().append(year));
    }

    @Override
    public void onClick(View v) {
        Calendar calendar = Calendar.getInstance();

        int td = calendar.get(Calendar.DAY_OF_MONTH);
        int tm = calendar.get(Calendar.MONTH);
        int ty = calendar.get(Calendar.YEAR);

        String sc = dayField.getText().toString();
        if (!sc.isEmpty()) {
            //if the day already contains any data
            try {
                td = Integer.parseInt(sc);
                // The day is clamped to 1-31 only; a parse failure leaves today's day.
                if (td == 0) td = 1;
                if (td > 31) td = 31;
            } catch (Exception e){}
        }
        sc = monthField.getText().toString();
        if (!sc.isEmpty()) {
            //if the month already contains any data
            try {
                tm = Integer.parseInt(sc);
                if (tm == 0) tm = 1;
                // The month is clamped to 1-12 and then made zero-based for the dialog, for
                // example "15" -> 12 -> 11.
                if (tm > 12) tm = 12;
                tm -= 1;
            } catch (Exception e){}
        }
        sc = yearField.getText().toString();
        if (!sc.isEmpty()) {
            //if the year already contains any data
            try {
                // The year is used as typed, with no clamping.
                ty = Integer.parseInt(sc);
            } catch (Exception e) {}
        }

        DatePickerDialog dialog = new DatePickerDialog(context, this, ty, tm, td);
        dialog.show();

    }

    @Override
    public void onDateSet(DatePicker v, int y, int m, int d) {
        year = y;
        month = m;
        day = d;

        updateFields();
    }

}
