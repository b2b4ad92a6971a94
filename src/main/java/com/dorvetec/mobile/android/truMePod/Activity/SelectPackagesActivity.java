/*
 * Lets the user pick a package count from 1 to 10 on a ten-button screen and passes that count to
 * the next step. onCreate finds the buttons, registers this activity as their shared click
 * listener, reads the "CheckIn" intent extra and preselects button 1. Each click then records the
 * count in the static noOfPackages, highlights the tapped button and restores the one highlighted
 * before it. The isButtonNChecked flags are the only record of which button is drawn as selected,
 * so they must stay in step with the backgrounds. onClickNext sends the count as "PackageCount" to
 * the check-in or check-out screen, chosen by that extra.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;

public class SelectPackagesActivity extends AppCompatActivity implements View.OnClickListener {

    private Button button1, button2, button3, button4, button5, button6, button7, button8, button9, button10;
    /**
     * After onCreate exactly one flag is true: each click sets the tapped button's flag, and
     * removeButtonBackground clears the one that was set before.
     */
    private boolean isButton1Checked, isButton2Checked, isButton3Checked, isButton4Checked,
            isButton5Checked, isButton6Checked, isButton7Checked, isButton8Checked, isButton9Checked,isButton10Checked;
    /**
     * Static, so the count is shared by every instance of this activity and outlives it.
     * setFirstItemChecked resets it to 1 on each create, and clicks set it to the tapped button's
     * number.
     */
    private static int noOfPackages = 0;

    /**
     * Taken from the "CheckIn" extra. It is false when the extra or the intent is absent, which
     * sends Next to the check-out screen.
     */
    private boolean isCheckIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags are set before setContentView. initView must run before initListener and
        // setFirstItemChecked, because both dereference the button fields.
        hideHeader();
        setContentView(R.layout.activity_select_packages);
        initView();
        initListener();
        getIntentValue();
        setFirstItemChecked();

    }

    private void initView() {
        button1 = findViewById(R.id.btn_onclick_1);
        button2 = findViewById(R.id.btn_onclick_2);
        button3 = findViewById(R.id.btn_onclick_3);
        button4 = findViewById(R.id.btn_onclick_4);
        button5 = findViewById(R.id.btn_onclick_5);
        button6 = findViewById(R.id.btn_onclick_6);
        button7 = findViewById(R.id.btn_onclick_7);
        button8 = findViewById(R.id.btn_onclick_8);
        button9 = findViewById(R.id.btn_onclick_9);
        button10 = findViewById(R.id.btn_onclick_10);
    }

    private void initListener() {
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button10.setOnClickListener(this);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            isCheckIn = intent.getBooleanExtra("CheckIn", false);
        }
    }

    /**
     * Default selection: button 1 starts highlighted with a count of 1, so Next works without any
     * tap. It draws the same style that setButtonBackground applies.
     */
    private void setFirstItemChecked() {
        noOfPackages = 1;
        button1.setBackground(ContextCompat.getDrawable(this, R.drawable.button_rectangle_curved));
        button1.setTextColor(getResources().getColor(R.color.white));
        isButton1Checked = true;
    }

    @Override
    public void onClick(View view) {
        // Every case records a count equal to the button number, marks that button checked,
        // highlights it and then resets whichever other button was checked. For example, with
        // button 1 selected, tapping button 4 sets noOfPackages to 4 and isButton4Checked, paints
        // button 4, then clears isButton1Checked and repaints button 1.
        switch (view.getId()) {
            case R.id.btn_onclick_1:
                setButtonBackground(button1);

                noOfPackages = 1;
                isButton1Checked = true;
                // The tapped button is excluded by reference, not by flag, so its newly set flag
                // survives. Tapping the already-selected button therefore changes nothing, because
                // no other flag is set.
                removeButtonBackground(button1);
                break;

            case R.id.btn_onclick_2:
                noOfPackages = 2;
                isButton2Checked = true;
                setButtonBackground(button2);
                removeButtonBackground(button2);
                break;

            case R.id.btn_onclick_3:
                noOfPackages = 3;
                isButton3Checked = true;
                setButtonBackground(button3);
                removeButtonBackground(button3);
                break;

            case R.id.btn_onclick_4:
                noOfPackages = 4;
                isButton4Checked = true;
                setButtonBackground(button4);
                removeButtonBackground(button4);
                break;

            case R.id.btn_onclick_5:
                noOfPackages = 5;
                isButton5Checked = true;
                setButtonBackground(button5);
                removeButtonBackground(button5);
                break;

            case R.id.btn_onclick_6:
                noOfPackages = 6;
                isButton6Checked = true;
                setButtonBackground(button6);
                removeButtonBackground(button6);
                break;

            case R.id.btn_onclick_7:
                noOfPackages = 7;
                isButton7Checked = true;
                setButtonBackground(button7);
                removeButtonBackground(button7);
                break;

            case R.id.btn_onclick_8:
                noOfPackages = 8;
                isButton8Checked = true;
                setButtonBackground(button8);
                removeButtonBackground(button8);
                break;

            case R.id.btn_onclick_9:
                noOfPackages = 9;
                isButton9Checked = true;
                setButtonBackground(button9);
                removeButtonBackground(button9);
                break;

            case R.id.btn_onclick_10:
                noOfPackages = 10;
                isButton10Checked = true;
                setButtonBackground(button10);
                removeButtonBackground(button10);
                break;


        }
    }

    /**
     * Selected style is the curved rectangle with white text. removeButtonBackground restores the
     * rounded-rectangle drawable and buttonColor text.
     */
    private void setButtonBackground(Button button) {
        button.setBackground(ContextCompat.getDrawable(this, R.drawable.button_rectangle_curved));
        button.setTextColor(getResources().getColor(R.color.white));
    }

    // Unchecks the previously selected button, if it is not the one just selected.
    private void removeButtonBackground(Button button) {
        // Only the first matching branch runs, so at most one other button is reset. That is
        // enough, because at most one other flag is true whenever this is called.
        if (isButton1Checked && button != button1) {
            isButton1Checked = false;
            button1.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button1.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton2Checked && button != button2) {
            isButton2Checked = false;
            button2.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button2.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton3Checked && button != button3) {
            isButton3Checked = false;
            button3.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button3.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton4Checked && button != button4) {
            isButton4Checked = false;
            button4.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button4.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton5Checked && button != button5) {
            isButton5Checked = false;
            button5.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button5.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton6Checked && button != button6) {
            isButton6Checked = false;
            button6.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button6.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton7Checked && button != button7) {
            isButton7Checked = false;
            button7.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button7.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton8Checked && button != button8) {
            isButton8Checked = false;
            button8.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button8.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton9Checked && button != button9) {
            isButton9Checked = false;
            button9.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button9.setTextColor(getResources().getColor(R.color.buttonColor));

        } else if (isButton10Checked && button != button10) {
            isButton10Checked = false;
            button10.setBackground(ContextCompat.getDrawable(this, R.drawable.button_roundedrect));
            button10.setTextColor(getResources().getColor(R.color.buttonColor));

        }
    }

    /**
     * Opens LockerRoomActivity and finishes this screen so it is not left beneath it. The
     * selection is not passed along.
     */
    public void onClickBack(View view) {
        startActivity(new Intent(this, LockerRoomActivity.class));
        finish();
    }

    /**
     * This activity is not finished after starting the next screen, so it stays on the back stack
     * with its selection.
     */
    public void onClickNext(View view) {
        // A count of 0 shows an error dialog instead of navigating. The receiving screen reads the
        // count under the "PackageCount" key.
        if (noOfPackages != 0) {
            if (isCheckIn) {
                startActivity(new Intent(SelectPackagesActivity.this, CRCheckInDualModeActivity.class).putExtra("PackageCount", noOfPackages));
            } else {
                startActivity(new Intent(SelectPackagesActivity.this, CRCheckOutDualModeActivity.class).putExtra("PackageCount", noOfPackages));
            }
        } else {
            MyUtility.alertDialogForAgcId(SelectPackagesActivity.this, "Error", "Please select number of packages to continue.");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void hideHeader() {
        // Fullscreen hides the status bar, and keep-screen-on stops the display from sleeping
        // while this screen is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
