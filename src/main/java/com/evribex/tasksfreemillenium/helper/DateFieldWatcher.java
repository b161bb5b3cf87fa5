/*
 * Keeps a day, a month and a year EditText holding a plausible date while the user types, and
 * moves focus between them. Each field gets its own instance, and its mode picks the check. Each
 * check reads its field and pads, trims or refills the text. It then calls clampDayToMonth to cut
 * a day that is too large for the month, and requests focus on the following field.
 */
package com.evribex.tasksfreemillenium.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

public class DateFieldWatcher implements TextWatcher {
        /**
         * 1 and 2 select the day or month check, depending on forward; 3 selects the year check;
         * any other value makes afterTextChanged do nothing.
         */
        private final int mode;
        private final EditText dayField;
        private final EditText monthField;
        private final EditText yearField;
        /**
         * true gives the focus order month, day, year, with mode 2 checking the day; false gives
         * day, month, year, with mode 1 checking the day.
         */
        private final boolean forward;


        public DateFieldWatcher(int mode, EditText dayField, EditText monthField, EditText yearField, boolean forward) {
            this.mode=mode;
            this.dayField=dayField;
            this.monthField=monthField;
            this.yearField=yearField;
            this.forward=forward;

        }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Acts on the text length. Empty becomes "01". A single digit above 3 cannot begin a day, so
     * it is padded ("5" -> "05") and focus moves on, while 0-3 waits for a second digit. Two
     * digits up to 31 are clamped to the month before focus moves. 32 or more is cut back to its
     * first digit ("35" -> "3").
     */
    private void validateDay(EditText dayField, EditText monthField, EditText yearField) {
        String value = dayField.getText().toString();
        switch (value.length()) {
            case 0:
                StringBuilder one = new StringBuilder();
                one.append(String.format(Locale.US,"%02d",1));
                dayField.setText(one);
                break;
            case 1:
                int ttd = Integer.parseInt(value);
                if (ttd > 3) { // data must accept 0-3 in the tens of day
                    StringBuilder oned = new StringBuilder();
                    oned.append(String.format(Locale.US,"%d",0))
                            .append(value);
                    dayField.setText(oned);
                    focusNext(monthField,yearField);
                }
                break;
            case 2:
                int td =  Integer.parseInt(value);
                if (td < 32) {
                    clampDayToMonth(dayField, monthField, yearField);
                } else {// data must accept 0-3 in the tens of day
                    dayField.setText("");
                    dayField.append(value.substring(0,1));
                    break;
                }

                focusNext(monthField,yearField);
                break;
            default:
        }
    }

    /**
     * Same scheme for months. Empty becomes "01". A digit above 1 is padded ("7" -> "07") and
     * focus moves. Two digits up to 12 re-clamp the day and focus moves. 13 or more drops to its
     * first digit ("15" -> "1").
     */
    private void validateMonth(EditText dayField, EditText monthField, EditText yearField) {
        String value = monthField.getText().toString();
        switch (value.length()) {
            case 0:
                StringBuilder one = new StringBuilder();
                one.append(String.format(Locale.US,"%02d",1));
                monthField.setText(one);
                break;
            case 1:
                int tem = Integer.parseInt(value);
                if (tem > 1) { // month must accept 0-1 in the tens
                    StringBuilder oned = new StringBuilder();
                    oned.append(String.format(Locale.US,"%d",0))
                            .append(value);
                    monthField.setText(oned);
                    focusPrevious(dayField,yearField);
                }
                break;
            case 2:
                int tm = Integer.parseInt(value);
                if (tm < 13) {
                    clampDayToMonth(dayField, monthField, yearField);
                } else {// month must not exceed 12
                    monthField.setText("");
                    monthField.append(value.substring(0,1));
                    break;
                }

                focusPrevious(dayField,yearField);
                break;
            default:
        }
    }
    /**
     * Lengths 1-3 are left alone while typing. A four-character year re-clamps the day, and a year
     * earlier than the current one is replaced by it. If parsing fails, ty stays at the current
     * year, so the text is kept.
     */
    private void validateYear(EditText dayField, EditText monthField, EditText yearField) {
        String value = yearField.getText().toString();
        int currentYear=Calendar.getInstance().get(Calendar.YEAR);
        switch (value.length()) {
            case 0:

                yearField.setText(String.valueOf(currentYear));
                break;
            case 4:
                int ty = currentYear;
                try {
                    ty = Integer.parseInt(value);
                } catch (Exception e) {}

                clampDayToMonth(dayField, monthField, yearField);

                if (ty < currentYear) {
                    yearField.setText("");
                    yearField.append(String.valueOf(currentYear));
                }
                break;
            default:
        }
    }

    /**
     * An empty day or month counts as 1. The calendar is read only when the day could overflow,
     * and only when the year field has text. The later of the typed and current year is used.
     * Example: day 31 in month 4 has a maximum of 30, so the day becomes "30"; day 29 in month 2
     * of a non-leap year becomes "28".
     */
    private void clampDayToMonth(EditText dayField, EditText monthField, EditText yearField) {
        String sc = dayField.getText().toString();
        int td = 1; // entered day
        if (!sc.isEmpty()) {
            td = Integer.parseInt(sc);
        }

        sc = monthField.getText().toString();
        int tm = 1; // entered month
        if (!sc.isEmpty()) {
            tm = Integer.parseInt(sc);
        }

        if ((tm == 2 && td > 28) || (td > 30)) {
            sc = yearField.getText().toString();
            Calendar rightNow = Calendar.getInstance();
            int ty = rightNow.get(Calendar.YEAR);
            if (!sc.isEmpty()) {
                ty = Integer.parseInt(sc) > ty ? Integer.parseInt(sc) : ty;

                rightNow.set(Calendar.DAY_OF_MONTH, 1);
                // Calendar months are zero-based, so month 1 maps to 0.
                rightNow.set(Calendar.MONTH, tm - 1);
                rightNow.set(Calendar.YEAR, ty);
                // The day of month is set to 1 so the month cannot roll over; only the month's
                // length is read here.
                int mlastday = rightNow.getActualMaximum(Calendar.DATE);
                if (td > mlastday) {
                    dayField.setText(String.valueOf(mlastday));
                }
            }

        }
    }

    private void validateField(boolean cs) {// cs: true - check if day, false - check month

            if (cs) {
                validateDay(dayField, monthField, yearField);
            } else {
                validateMonth(dayField, monthField, yearField);
            }

    }

    /**
     * Mode 1 flips forward and falls through into mode 2, so modes 1 and 2 always check opposite
     * fields. The Editable is ignored because each check reads its field directly.
     */
    @Override
    public void afterTextChanged(Editable s) {
        boolean cs = forward;
        switch (mode) {
            case 1:
                cs=!forward;
            case 2:
                validateField(cs);
                break;
            case 3:
                validateYear(dayField, monthField, yearField);
                break;
            default:
        }
    }

    /**
     * Used after a day: with forward true it goes to editText2 (the year); otherwise it goes to
     * editText1 (the month).
     */
    private void focusNext(EditText editText1,EditText editText2) {
        if (forward) {
            editText2.requestFocus();
        } else {
            editText1.requestFocus();
        }
    }

    /**
     * Used after a month: with forward true it goes back to editText1 (the day); otherwise it goes
     * to editText2 (the year).
     */
    private void focusPrevious(EditText editText1, EditText editText2) {
        if (forward) {
            editText1.requestFocus();
        } else {
            editText2.requestFocus();
        }
    }

}
