/*
 * A full-screen screen that keeps the display on lets the user pick one of five identity document
 * types. The pick opens the capture screen with a matching "docType" extra. Each document has a
 * row layout and an image button, and both go to one click handler. After a pick, all ten views
 * stay disabled until onResume enables them again. While the screen is in the foreground, a
 * repeating 60-second timer asks whether to continue. Answering No, or giving no Yes within 10
 * seconds, returns to the mobile-number entry screen. onPause clears every pending timer callback,
 * and onResume starts the cycle again.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvetec.mobile.android.truMePod.Activity.CaptureDocumentActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;

public class SelectDocumentActivity extends AppCompatActivity implements View.OnClickListener{
     private LinearLayout aadhaarLayout;
    private LinearLayout dlLayout;
    private LinearLayout passportLayout;
    private LinearLayout panLayout;
    private LinearLayout voterIdLayout;
    private ImageButton aadhaarButton;
    private ImageButton dlButton;
    private ImageButton passportButton;
    private ImageButton panButton;
    private ImageButton voterIdButton;
    /**
     * Posts to the queue of the thread that builds the activity. onPause clears everything queued
     * on it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the 60-second prompt task so that the task can post itself again for the next round.
     */
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * True means the 10-second check will leave the screen. It is set to true each time the prompt
     * appears and to false only by Yes.
     */
    private boolean cancelDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_select_document);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
        initListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings back the views that a previous pick disabled, for example when the user returns
        // from the capture screen.
        enableButton();
        // Each resume posts one new timer. The matching clear in onPause keeps timers from piling
        // up across pause and resume.
        closeActivityIn60Sec();
    }

    private void initView() {
        aadhaarLayout = findViewById(R.id.ll_aadhaar);
        dlLayout = findViewById(R.id.ll_driving_licence);
        passportLayout = findViewById(R.id.ll_passport);
        panLayout = findViewById(R.id.ll_pan);
        voterIdLayout = findViewById(R.id.ll_voter_id);

        aadhaarButton = findViewById(R.id.ib_aadhaar);
        dlButton = findViewById(R.id.ib_driving_licence);
        passportButton = findViewById(R.id.ib_passport);
        panButton = findViewById(R.id.ib_pan);
        voterIdButton = findViewById(R.id.ib_voter_id);
    }

    private void initListener() {
        aadhaarButton.setOnClickListener(this);
        aadhaarLayout.setOnClickListener(this);
        passportButton.setOnClickListener(this);
        passportLayout.setOnClickListener(this);
        panButton.setOnClickListener(this);
        panLayout.setOnClickListener(this);
        dlButton.setOnClickListener(this);
        dlLayout.setOnClickListener(this);
        voterIdButton.setOnClickListener(this);
        voterIdLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The row and its button share a case by falling through. Any other id does nothing.
        switch (v.getId()) {
            case R.id.ll_aadhaar:
            case R.id.ib_aadhaar:
                startActivity(new Intent(this, CaptureDocumentActivity.class).putExtra("docType", "Aadhaar"));
                // Runs after startActivity returns. The views stay disabled while this screen is
                // paused, until onResume.
                disableButton();
                break;

            case R.id.ll_passport:
            case R.id.ib_passport:
                startActivity(new Intent(this, CaptureDocumentActivity.class).putExtra("docType", "Passport"));
                disableButton();
                break;
            case R.id.ll_pan:
            case R.id.ib_pan:
                startActivity(new Intent(this, CaptureDocumentActivity.class).putExtra("docType", "PAN"));
                disableButton();
                break;
            case R.id.ll_driving_licence:
            case R.id.ib_driving_licence:
                startActivity(new Intent(this, CaptureDocumentActivity.class).putExtra("docType", "DL"));
                disableButton();
                break;
            case R.id.ll_voter_id:
            case R.id.ib_voter_id:
                startActivity(new Intent(this, CaptureDocumentActivity.class).putExtra("docType", "VoterId"));
                disableButton();
                break;
        }
    }

    /**
     * finishAffinity finishes this activity and the ones below it with the same affinity before
     * the mobile-number screen opens.
     */
    public void onClickCancel(View view) {
        finishAffinity();
        startActivity(new Intent(this, EnterMobileActivity.class));
    }

    private void disableButton() {
        aadhaarLayout.setEnabled(false);
        dlLayout.setEnabled(false);
        passportLayout.setEnabled(false);
        panLayout.setEnabled(false);
        voterIdLayout.setEnabled(false);

        aadhaarButton.setEnabled(false);
        dlButton.setEnabled(false);
        passportButton.setEnabled(false);
        panButton.setEnabled(false);
        voterIdButton.setEnabled(false);
    }
    private void enableButton() {
        aadhaarLayout.setEnabled(true);
        dlLayout.setEnabled(true);
        passportLayout.setEnabled(true);
        panLayout.setEnabled(true);
        voterIdLayout.setEnabled(true);

        aadhaarButton.setEnabled(true);
        dlButton.setEnabled(true);
        passportButton.setEnabled(true);
        panButton.setEnabled(true);
        voterIdButton.setEnabled(true);
    }

    private void closeActivityIn60Sec() {
        // The assignment inside the call stores this Runnable in the field, so the post near the
        // end of run() schedules the same task again.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");

                // The field tracks only one dialog, so any earlier prompt is closed before the
                // reference is replaced.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Resetting here stops a Yes from an earlier round from blocking this round's
                // timeout.
                cancelDialog=true;
                alertDialog = new AlertDialog.Builder(SelectDocumentActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // With the flag false, the pending 10-second check returns without
                                // leaving the screen.
                                cancelDialog=false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(SelectDocumentActivity.this,EnterMobileActivity.class));
                                finish();
                            }
                        }).show();
                // Example: the prompt shows at 60 s and this check runs at 70 s. If Yes was not
                // tapped by then, the screen leaves. The dialog is not cancelable, so only its
                // buttons close it early.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog){
                            return;
                        }
                        startActivity(new Intent(SelectDocumentActivity.this,EnterMobileActivity.class));
                        MyUtility.hideKeyboard(SelectDocumentActivity.this);
                        finish();
                    }
                }, 10000);

                // Schedules the next prompt 60 s after this one, so prompts come at 60, 120, 180 s
                // for as long as nothing clears the handler.
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }

    /**
     * The empty override never calls super, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
       //disabled
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every callback and message on this handler. That includes the next
        // prompt and any pending 10-second check, so neither runs after the screen is paused.
        handler.removeCallbacksAndMessages(null);
    }
}
