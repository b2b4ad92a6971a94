/*
 * Collects a four-digit access PIN twice and saves it once both entries match. Key input from the
 * custom keyboard arrives in onKeyboardClick, setOTPValues masks it into four boxes, and the
 * fourth character triggers checkPin. The title text tracks the stage. While it shows set_pin or
 * set_new_pin, the entry is kept as pin1 and the title switches to confirm_pin. After that, each
 * entry becomes pin2 and is compared with pin1; a match stores the PIN under "AccessPointPin" in
 * the "TruMe_Access_Point" preferences and opens SelectKioskTypeActivity.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.CustomPinKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyCustomKeyboard;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;

public class SetPinActivity extends Activity
        implements View.OnClickListener,
        MyCustomKeyboard.KeyboardInterationListener,
        CustomPinKeyboard.KeyboardInterationListener {


    private TextView editText1, editText2, editText3, editText4;
    TextView tv_title;

    TextView pinText;

    RelativeLayout pinHolder;
    /**
     * Prompt shown above the boxes. checkPin changes it to "Re-enter Pin", and setOriginalPinText
     * re-displays whatever it currently holds.
     */
    private String text = "Set your pin";
    String pin;
    /**
     * pin1 holds the first complete entry and pin2 the confirming one. pin2 is only compared once
     * pin1 is set, because the confirm branch runs only after the title has changed.
     */
    String pin1;
    String pin2;

    private static final String TEXT_3 = "PIN not matched, Try again.";
    String encryptedPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.set_pin_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initialiseViews();
        makeCustomKeyBoard();
    }

    private void initialiseViews() {
        pinHolder = findViewById(R.id.set_pin_pinHolder);
        tv_title = findViewById(R.id.set_pin_title);
        pinText = findViewById(R.id.set_pin_text);
        editText1 = findViewById(R.id.et_otp1);
        editText2 = findViewById(R.id.et_otp2);
        editText3 = findViewById(R.id.et_otp3);
        editText4 = findViewById(R.id.et_otp4);
    }


    private void makeCustomKeyBoard() {
        CustomPinKeyboard customPinKeyboard = new CustomPinKeyboard(this);
        CustomPinKeyboard mCustomPinKeyboard = (CustomPinKeyboard) findViewById(R.id.keyboard_view);
    }

    @Override
    public void onKeyboardNextClick() {


    }

    // First entry stores the PIN and asks for it again; the second entry must match it.
    private void checkPin(String value) {

        // The stage is read from the title rather than a flag. Because String.matches is used,
        // each resource text acts as a pattern for the current title.
        if (!tv_title.getText().toString().matches(getResources().getString(R.string.set_pin))
                && !tv_title.getText().toString().matches(getResources().getString(R.string.set_new_pin))) {
            pin2 = value;
            if (isPinCorrect()) {
                MyUtility.hideKeyboard(this);
                onClickConfirm(value);
            } else {
                // After a mismatch the title stays confirm_pin, so the next entry is compared with
                // the same pin1. Starting over needs onClickReset.
                wrongPin();
            }
        } else {
            text = "Re-enter Pin";
            pinText.setText(text);
            pinText.setTextColor(ContextCompat.getColor(this, R.color.textColor));
            pin1 = value;
            confirmPin();
        }
    }

    private void confirmPin() {
        setOTPValues("");
        tv_title.setText(getResources().getString(R.string.confirm_pin));
    }

    private boolean isPinCorrect() {
        // pin2 is used as a regular expression. A pattern made of plain digits matches only the
        // identical digit string.
        return pin1.matches(pin2);
    }

    private void setOriginalPinText() {
        pinText.setText(text);
        pinText.setTextColor(ContextCompat.getColor(this, R.color.textColor));
    }

    private void wrongPin() {
        setOTPValues("");

        pinText.setText(TEXT_3);
        pinText.setTextColor(ContextCompat.getColor(this, R.color.red));
    }


    private void onClickConfirm(String pin) {
        // Only a four-character PIN is saved; any other length is handled as a mismatch.
        if (pin.length() == 4) {
            PreferenceUtility.setPrefValue(this, "AccessPointPin", pin, "TruMe_Access_Point");
            startActivity(new Intent(this, SelectKioskTypeActivity.class));
            finish();
        } else {
            wrongPin();
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyUtility.hideKeyboard(this);
    }

    /**
     * Empty override, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    public void onClickReset(View view) {
        // Recreating rebuilds the activity from onCreate, so the title, prompt and both stored
        // entries return to their first-entry state.
        recreate();
    }

    @Override
    public void onKeyboardClick(String value, boolean isBackButtonClick) {


        // A back-button event changes nothing here. Otherwise value is taken as the whole entry so
        // far, and its length gives the number of filled boxes.
        if (isBackButtonClick) {
        } else {
            setOTPValues(value);
        }

    }

    private void setOTPValues(String value) {

        // An empty value also clears the keyboard's entered digits. This is how confirmPin and
        // wrongPin start a fresh entry.
        if (value.isEmpty()) {
            CustomPinKeyboard.clearValues();
        }

        int indexValue = value.length();

        if (indexValue == 0) {
            editText1.setText("");
            editText2.setText("");
            editText3.setText("");
            editText4.setText("");

        } else {
            // Each pass overwrites all four boxes, so only the last pass counts. "12" ends with
            // two asterisks; "1234" reaches i == 3, fills all four boxes and calls checkPin with
            // the whole string.
            for (int i = 0; i < indexValue; i++) {
                String[] valuesArray = value.split("");

                if (i == 0) {
                    editText1.setText("*");
                    editText2.setText("");
                    editText3.setText("");
                    editText4.setText("");

                } else if (i == 1) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("");
                    editText4.setText("");


                } else if (i == 2) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("*");
                    editText4.setText("");
                } else if (i == 3) {
                    editText1.setText("*");
                    editText2.setText("*");
                    editText3.setText("*");
                    editText4.setText("*");

                    checkPin(value);
                }
            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clears the keyboard's entered digits whenever the screen is paused.
        CustomPinKeyboard.clearValues();
    }
}
