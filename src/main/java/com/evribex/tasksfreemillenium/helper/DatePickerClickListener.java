/*
 * Turns a TextView into a date field. A tap opens a DatePickerDialog seeded from the view's text,
 * and the picked date is written back as day/month/year, or month/day/year when monthFirst is set.
 * day, month and year hold the last pick, with the month zero-based as the dialog reports it.
 */
package com.evribex.tasksfreemillenium.helper;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerClickListener implements View.OnClickListener,DatePickerDialog.OnDateSetListener {

    private final Context context;
    private int day;
    private int month;
    private int year;

    private final TextView textView;
    private boolean monthFirst=false;

    /**
     * Registers itself as the view's click listener, so constructing it is enough to wire it up.
     */
    public DatePickerClickListener(Context context, TextView textView,boolean monthFirst) {
        this.textView = textView;
        this.textView.setOnClickListener(this);
        this.context = context;
        this.monthFirst=monthFirst; //US pattern included (month/day/year) or not (default)
    }

    /**
     * Pads both values to two digits and adds one to the zero-based month. For example, day 5 and
     * month 0 give "05/01/" plus the year, or "01/05/" with monthFirst.
     */
    private void updateText() {

        String dd = String.format(Locale.US,"%02d",day);
        String mm = String.format(Locale.US,"%02d",month + 1);

        String date = dd+"/"+mm;
        date = monthFirst ? mm+"/"+dd : date;
        textView.setText(new StringBuilder().append(date).append("/").append(year));
    }

    @Override
    public void onClick(View v) {
        int day, month, year;

        try {
            //if the edit text already contains any data
            String dateStr = textView.getText().toString();
            // Any failure here, such as empty text, fewer than three parts or non-numbers, falls
            // back to the current date. The parsed month is shifted to zero-based for the dialog.
            String[] parts = dateStr.split("/");
            int dayIndex = monthFirst ? 1 : 0;
            int monthIndex = monthFirst ? 0 : 1;
            day = Integer.parseInt(parts[dayIndex]);
            month = Integer.parseInt(parts[monthIndex]) - 1;
            year = Integer.parseInt(parts[2]);
        } catch (Exception e) {
            //else it shows the current date
            Calendar calendar = Calendar.getInstance();
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);
        dialog.show();

    }

    @Override
    public void onDateSet(DatePicker v, int y, int m, int d) {
        year = y;
        month = m;
        day = d;
        updateText();
    }
}
