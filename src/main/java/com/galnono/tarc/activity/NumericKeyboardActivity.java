/*
 * Shows an on-screen keypad for typing either an IP address or a serial number and returns the
 * typed text to the calling activity as a result. The caller's title and starting value come in
 * through intent extras; populate wires each key, label and button to the listeners held in
 * fields, and updateLabels switches which of the two labels receives input. Typed text lives in
 * currentText and is copied into valueView after each key, so the two must be changed together.
 * Save returns RESULT_OK with the text, or null while a placeholder is shown; Cancel returns
 * RESULT_CANCELED.
 */
package com.galnono.tarc.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnono.tarc.R;

public class NumericKeyboardActivity extends FaultBarrierActivity {
    /**
     * These key strings name both the intent extras read in onCreateHook and the entries written
     * to the saved-state bundle; resultExtra matches the literal key the save listener puts its
     * result under.
     */
    public static String titleExtra="EXTRA_TITLE";
    public static String valueExtra = "EXTRA_VALUE";
    public static String serialExtra = "EXTRA_SERIAL";
    public static String resultExtra ="RESULT_STRING";
    /**
     * False means IP address entry, true serial entry; the digit listener applies the address
     * rules only when false.
     */
    boolean serialMode = false;
    /**
     * Text typed so far; null means nothing entered yet, and the digit listener turns null into an
     * empty string before appending.
     */
    String currentText;
    /**
     * The label receiving input; populate sets it first and updateLabels repoints it at the active
     * label on every mode switch.
     */
    TextView valueView;

    /**
     * Tapping the serial label flips the mode; updateLabels puts both labels back to their
     * placeholders and currentText is cleared, so anything typed in the previous mode is
     * discarded.
     */
    private View.OnClickListener serialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            serialMode = !serialMode;
            updateLabels();
            currentText = null;
        }
    };

    /**
     * Identical to the serial listener, so tapping either label toggles between the two modes
     * rather than selecting the tapped one.
     */
    private View.OnClickListener valueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            serialMode = !serialMode;
            updateLabels();
            currentText = null;
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //If empty then set to null; otherwise pass filled result to parent activity for saving.
            String s = valueView.getText().toString();
            // A placeholder still on screen means nothing was typed, so the caller receives null
            // rather than the placeholder text; checking both placeholders covers either mode.
            if(s.equals(getResources().getString(R.string.default_ip_placeholder)) ||
                    s.equals(getResources().getString(R.string.default_serial_placeholder)))
                s=null;

            // The key literal equals resultExtra, so callers can read the result back with that
            // field.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("RESULT_STRING", s);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    };

    /**
     * Handles touches on keypad buttons.
     */
    private View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // get the incoming digit or period and initializing to empty if null
            String incoming = view.getTag().toString();
            // Null and empty both start from an empty string, so the first key of a fresh or
            // cleared entry takes the same path.
            if(currentText==null)
                currentText = "";
            String oldIPText = currentText;

            // Serial numbers take digits only; the period key is ignored.
            if (serialMode) {
                if(incoming.equals("."))
                    return;

                currentText = oldIPText + incoming;
            } else {
                //ip address

                // no consecutive period characters allowed
                if (oldIPText.endsWith(".") && incoming.equals("."))
                    return;



                // check if current field has more than 2 characters or if I'm entering an invalid address
                String[] previousFields = oldIPText.split("\\.");
                // split drops trailing empty strings, so "192." gives the single field "192".
                // fieldCount counts non-empty fields and currentField is the last one. Empty text
                // gives one empty field.
                int fieldCount = previousFields.length;
                String currentField = "";
                int currentFieldLength = 0;
                if (fieldCount > 0) {
                    currentField = previousFields[fieldCount - 1];
                }
                currentFieldLength = currentField.length();
                int newFieldCount = fieldCount;

                // With four fields entered, no further period and no digit after a lone zero
                boolean loneZeroField = oldIPText.endsWith("0") && (currentFieldLength == 1);
                if (incoming.equals(".") || loneZeroField) {
                        //invalid entry
                        if (newFieldCount == 4)
                            return;
                }

                // Only the empty text has an empty last field, since split drops the trailing
                // empty field of text like "192."; here the first character is placed.
                if (currentFieldLength == 0) {
                    // New fields cannot start with period "."
                    if (incoming.equals("."))
                        return;

                    // edge case where field zero is empty
                    currentText = incoming;

                } else {

                    // Numeric value of the last field, compared against 0 and 25 below to decide
                    // where periods go.
                    Integer currentFieldInt = Integer.valueOf(currentField);

                    // Text ending in a period is starting a new field, so the key is appended as
                    // is: "192." plus "1" gives "192.1".
                    if(oldIPText.endsWith("."))
                    {
                        currentText = oldIPText + incoming;
                    }
                    else if (currentFieldLength == 1)
                    {
                        if ( (currentFieldInt.intValue() != 0) || oldIPText.endsWith(".") || incoming.equals(".")) {
                            // general case where not starting a new field and the current field isn't 0
                            currentText = oldIPText + incoming;
                        } else {
                            // I'm starting a new field and currentText is 0
                            currentText = oldIPText + "." + incoming;
                        }

                    }
                    else if (currentFieldLength == 2)
                    {
                        if (newFieldCount<4) {
                            // Below the fourth field, two digits above 25 cannot take a third
                            // digit within 255, so the key goes into a new field: "30" plus "5"
                            // gives "30.5". Up to 25 the third digit is kept and a period added
                            // after it: "19" plus "2" gives "192.".
                            if (currentFieldInt.intValue() > 25) {
                                if (!incoming.equals(".") && (!oldIPText.endsWith("."))) {
                                    currentText = oldIPText + ".";
                                }
                                // currentText still equals oldIPText when no period was added
                                // above, so a period key here gives "30.".
                                currentText = currentText + incoming;
                            } else {
                                currentText = oldIPText + incoming;

                                // If value is less than 26 and I'm not entering a period, add one.
                                if (!incoming.equalsIgnoreCase(".")) {
                                    currentText = currentText + ".";
                                }
                            }
                        }
                        else {
                            if (currentFieldInt.intValue() > 25) {
                                return;
                            }
                            currentText = oldIPText + incoming;
                        }
                    } else {
                        // A full three-digit field moves a digit into a new field, counted in
                        // newFieldCount: "192" plus "0" gives "192.0.". In the fourth field
                        // nothing is appended and the text stays as it was.
                        if (newFieldCount < 4) {
                            if ((newFieldCount<4) && (!oldIPText.endsWith(".")) && (!incoming.equals(".") ) ) {
                                currentText = oldIPText + ".";
                                newFieldCount++;
                            }
                            currentText = currentText + incoming;
                            // after a zero in one of the first fields, start the next field
                            if (incoming.equals("0") && (newFieldCount < 3)) {
                                currentText = currentText + ".";
                            }
                        }

                    }
                }
            }

            // The text is shown in white at full alpha even when unchanged, undoing the faint
            // placeholder style left by backspace or reset.
            valueView.setText(currentText);

            valueView.setTextColor(Color.WHITE);
            if(valueView.getAlpha()!=1.0f)
                valueView.setAlpha(1.0f);
        }
    };

    private View.OnClickListener backspaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deleting the last character brings back the placeholder for the current mode at 0.15
            // alpha; otherwise the shortened text is shown at full alpha, so "192." becomes "192".
            float newAlpha = 0.15f;
            //If we cannot backspace any more then return from function or remove last character
            if(currentText == null || currentText.length()<1)
                return;
            currentText = currentText.substring(0, currentText.length() - 1);

            String newValueText;
            if(currentText.length()>0) {
                newValueText = currentText;
                newAlpha = 1.0f;
            } else {
                newValueText = serialMode ? getResources().getString(R.string.default_serial_placeholder) :
                        getResources().getString(R.string.default_ip_placeholder);
            }
            valueView.setAlpha(newAlpha);
            valueView.setText(newValueText);
        }
    };

    private View.OnLongClickListener clearLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            resetValue();
            // Returning true consumes the long press, so the key's backspace click is not also
            // delivered.
            return true;
        }
    };

    private void populate(String title, String value, String serial)
    {
        // A non-null value is shown in white as the starting text; null shows the IP placeholder
        // in gray.
        currentText = value;

        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        TextView valueText = (TextView)findViewById(R.id.tvValue);
        if (currentText != null) {
            valueText.setText(currentText);
            valueText.setTextColor(Color.WHITE);
        }
        else {
            valueText.setText(getResources().getString(R.string.default_ip_placeholder));
            valueText.setTextColor(getResources().getColor(R.color.medium_gray));
        }

        valueView = valueText;
        valueText.setOnClickListener(valueClickListener);
        findViewById(R.id.tvSerial).setOnClickListener(serialClickListener);
        findViewById(R.id.btnCancel).setOnClickListener(cancelClickListener);
        findViewById(R.id.btnSave).setOnClickListener(saveClickListener);

        findViewById(R.id.rlKey0).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey1).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey2).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey3).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey4).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey5).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey6).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey7).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey8).setOnClickListener(digitClickListener);
        findViewById(R.id.rlKey9).setOnClickListener(digitClickListener);

        findViewById(R.id.rlKeyPeriod).setOnClickListener(digitClickListener);

        RelativeLayout rlKeyBack = (RelativeLayout)findViewById(R.id.rlKeyBack);
        rlKeyBack.setOnClickListener(backspaceClickListener);
        rlKeyBack.setOnLongClickListener(clearLongClickListener);


        //If serial is not default, then use serial mode and display serial
        if(serial!=null && !serial.contains("_")) {
            // A serial without an underscore switches to serial mode; updateLabels resets both
            // labels first, so the serial is written after it and becomes the text being edited.
            serialMode=true;
            updateLabels();
            ((TextView) findViewById(R.id.tvSerial)).setText(serial);
            currentText = serial;
        }

        //_ means unset, so initialize ipAddress field to null
        if(currentText!=null && (currentText.startsWith("_") )) {
            currentText=null;
        }
    }

    private void loadFonts()
    {
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/AkkRg_Pro_1.otf");
        Typeface light = Typeface.createFromAsset(getAssets(), "fonts/AkkLg_Pro_1.otf");

        //Big font
        ((TextView)findViewById(R.id.tvValue)).setTypeface(light);

        //Small fonts
        ((TextView)findViewById(R.id.tvKey0)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey1)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey2)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey3)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey4)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey5)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey6)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey7)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey8)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKey9)).setTypeface(medium);
        ((TextView)findViewById(R.id.tvKeyPeriod)).setTypeface(medium);
    }

    /**
     * Clears both labels at once, showing both placeholders faintly; the mode is kept and
     * currentText becomes empty rather than null, which the digit listener treats the same way.
     */
    final void resetValue()
    {
        currentText="";
        TextView valueText = (TextView) findViewById(R.id.tvValue);
        valueText.setAlpha(0.15f);
        valueText.setText(getResources().getString(R.string.default_ip_placeholder));
        valueText = (TextView) findViewById(R.id.tvSerial);
        valueText.setAlpha(0.15f);
        valueText.setText(getResources().getString(R.string.default_serial_placeholder));
    }

    /**
     * Shows placeholders in both labels, sets the title for the mode, makes the active label large
     * and opaque and the other small and dimmed, and points valueView at the active one. It leaves
     * currentText alone, so callers clear or set it themselves.
     */
    final void updateLabels()
    {
        //valueText is the label being edited, otherText the other one
        TextView valueText, otherText;
        if(serialMode) {
            valueText = (TextView)findViewById(R.id.tvSerial);
            otherText = (TextView)findViewById(R.id.tvValue);
            valueText.setText(R.string.default_serial_placeholder);
            otherText.setText(R.string.default_ip_placeholder);
            ((TextView)findViewById(R.id.tvTitle)).setText(R.string.serial);
        } else {
            otherText = (TextView)findViewById(R.id.tvSerial);
            valueText = (TextView)findViewById(R.id.tvValue);
            valueText.setText(R.string.default_ip_placeholder);
            otherText.setText(R.string.default_serial_placeholder);
            ((TextView)findViewById(R.id.tvTitle)).setText(R.string.ip_address);
        }

        //Style each label
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        valueText.setAlpha(1.0f);
        otherText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        otherText.setAlpha(0.6f);

        valueView = valueText;
    }

    @Override
    public void onCreateHook(Bundle savedInstanceState) {
        setContentView(R.layout.activity_numeric_keyboard);

        // On a fresh start the intent supplies title and value and no serial; after recreation
        // onRestoreInstanceState does the populating and font loading instead, so the work is not
        // done twice.
        if(savedInstanceState == null) {
            Intent intent = getIntent();

            populate(
                    intent.getStringExtra(titleExtra),
                    intent.getStringExtra(valueExtra),
                    null
            );

            //Set fonts
            loadFonts();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores from the label texts saved in onSaveInstanceState, which may be placeholders
        // rather than typed values.
        populate(
                savedInstanceState.getString(titleExtra),
                savedInstanceState.getString(valueExtra),
                savedInstanceState.getString(serialExtra)
        );

        //Set fonts
        loadFonts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The visible label texts are saved rather than currentText, including the title that
        // depends on the mode.
        outState.putString(titleExtra, ((TextView) findViewById(R.id.tvTitle)).getText().toString());
        outState.putString(valueExtra, ((TextView) findViewById(R.id.tvValue)).getText().toString());
        outState.putString(serialExtra, ((TextView) findViewById(R.id.tvSerial)).getText().toString());
        super.onSaveInstanceState(outState);
    }
}
