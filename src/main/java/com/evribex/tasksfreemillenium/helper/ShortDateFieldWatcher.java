/*
 * Checks a two-digit first field as the user types and moves focus to the second field once the
 * value is complete. With leadingTwo the first digit may be 0-2 and the second is unchecked;
 * without it the field holds 1-12.
 */
package com.evribex.tasksfreemillenium.helper;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

public class ShortDateFieldWatcher implements TextWatcher{
    private final EditText firstField;
    private final EditText secondField;
    private final boolean leadingTwo;

    public ShortDateFieldWatcher(EditText firstField, EditText secondField, boolean leadingTwo) {
        this.firstField = firstField;
        this.secondField = secondField;
        this.leadingTwo = leadingTwo;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        //the hour
        String value = firstField.getText().toString();
        int tes = 0;
        // Reads firstField whichever Editable changed. Empty text becomes "1". A single digit that
        // cannot begin a longer value (above 2, or above 1 without leadingTwo) is complete, so
        // focus moves on. A lone 0 is cleared when leadingTwo is false.
        switch (value.length()) {
            case 0:
                StringBuilder one = new StringBuilder();
                one.append(String.format(Locale.US,"%d",1));
                firstField.setText(one);
                break;
            case 1:
                tes = Integer.parseInt(value);
                if (tes > (leadingTwo ? 2 : 1)) {
                    secondField.requestFocus();
                } else if ((tes == 0) && (!leadingTwo)){
                    firstField.setText("");
                }
        }
        // Examples without leadingTwo: "12" passes and focus moves; "13" drops to "1" and "25" to
        // "2"; "00" becomes "1" and focus still moves. With leadingTwo only the first digit is
        // checked.
        switch (value.length()) {
            case 2:
                tes = Integer.parseInt(value.substring(0,1));
                boolean invalid = false;
                if (leadingTwo) {
                    invalid = tes > 2;
                } else {
                    if (tes<2) { // first digit is 0 or 1
                        int rest = Integer.parseInt(value.substring(1));
                        if ((tes==0) && (rest==0)) {
                            StringBuilder oned = new StringBuilder();
                            oned.append(String.format(Locale.US,"%d",1));
                            firstField.setText(oned);
                        } else if ((tes == 1) && (rest > 2)) {
                            invalid = true;
                        }
                    } else {
                        invalid = true;
                    }
                }
                if (invalid) {
                    // keep only the first digit
                    firstField.setText("");
                    firstField.setText(String.valueOf(tes));
                } else {
                    secondField.requestFocus();
                }
        }
    }

}
