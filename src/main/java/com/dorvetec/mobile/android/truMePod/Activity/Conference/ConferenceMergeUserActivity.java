/*
 * Shows two user records side by side, lets the user pick one with two radio buttons, and on Next
 * turns the pick into a HostDetailModel.HostData entry appended to the list held by MyUtility
 * before closing. Both records come as a JSON array from MyUtility.getEmployeeAppUserObject() and
 * are parsed with Gson once to fill the views and again, for the chosen index, when adding. The
 * selectedUser field links the radio listeners to addParticipant. While the screen is resumed, a
 * Handler runs a repeating "continue?" prompt that can send the user to ConferenceRoomActivity;
 * onPause and onDestroy cancel it and onResume starts it again from zero.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ConferenceMergeUserActivity extends AppCompatActivity {

    private CircleImageView userImage1;
    private CircleImageView userImage2;
    private TextView userName1;
    private TextView userName2;
    private TextView userNumber1;
    private TextView userNumber2;
    private TextView userEmail1;
    private TextView userEmail2;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private JSONArray appUserArray;
    /**
     * Index into appUserArray of the chosen record: 0 or 1, or -1 until a radio button is checked,
     * which addParticipant treats as no choice made.
     */
    private int selectedUser = -1;

    //Handler and Runnable for the countdown timer
    private AlertDialog alertDialog;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so all
     * posted prompt and countdown work runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds the repeating prompt task so that it can post itself again.
     */
    private Runnable runnable;
    /**
     * True while the current prompt has had no "Yes" answer; the 10-second check after each prompt
     * reads it to decide whether to leave the screen.
     */
    private boolean cancelDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen with the screen kept on, so the display does not sleep while the timed prompt
        // is pending.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout must be set before initView, or every findViewById call returns null;
        // initView in turn must run before the listener and value setup that use its fields.
        setContentView(R.layout.activity_conference_merge_user);

        initView();
        initListener();
        setAllvalues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here rather than in onCreate because onPause clears every pending post, so each
        // return to the screen restarts the full two-minute wait.
        closeActivityIn60Sec();
    }

    private void initView() {
        userImage1 = findViewById(R.id.profile_image);
        userImage2 = findViewById(R.id.profile_image1);
        userName1 = findViewById(R.id.tv_employee_name);
        userName2 = findViewById(R.id.tv_employee_name1);
        userNumber1 = findViewById(R.id.tv_employee_number);
        userNumber2 = findViewById(R.id.tv_employee_number1);
        userEmail1 = findViewById(R.id.tv_employee_email);
        userEmail2 = findViewById(R.id.tv_employee_email1);
        radioButton1 = findViewById(R.id.rb_employee1);
        radioButton2 = findViewById(R.id.rb_employee2);
    }

    private void initListener() {
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener also fires when a button is unchecked; acting only on the checked
                // state and clearing the other button keeps exactly one selected.
                if (buttonView.isChecked()){
                    radioButton2.setChecked(false);
                    selectedUser = 0;
                }
            }
        });

        radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()){
                    radioButton1.setChecked(false);
                    selectedUser = 1;
                }
            }
        });
    }

    /**
     * Fills both columns from the records at index 0 and 1. If the array holds fewer than two
     * entries, get(1) throws, the outer catch swallows it, and the second column keeps its layout
     * defaults while the first stays filled.
     */
    private void setAllvalues() {
        try {
            appUserArray = MyUtility.getEmployeeAppUserObject();

            Gson gson = new Gson();
            GetUserModel.Response response = gson.fromJson(appUserArray.get(0).toString(),GetUserModel.Response.class);

            String user1Name = response.getData().getFirstName();
            String lastname = response.getData().getLastName();

            // Only a null last name is skipped, so a first name "Ann" with last name "" shows as
            // "Ann " here, while addParticipant also skips the empty case and stores "Ann".
            if (lastname != null) {
                user1Name = user1Name + " " + lastname;
            }

            userName1.setText(user1Name);

            // A missing or empty image list throws and leaves the layout's default picture in
            // place.
            try {
                String imageString = response.getData().getImages().get(0);
                userImage1.setImageBitmap(MyUtility.stringToBitmap(imageString));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String number = response.getData().getMobileNos().get(0).getMobileNo();
                if (number == null) {
                    userNumber1.setVisibility(View.GONE);
                } else {
                    userNumber1.setText(number);
                }
            } catch (Exception e) {
                userNumber1.setVisibility(View.GONE);
            }

            try {
                // String.valueOf turns a null email into the text "null", which is why the next
                // line tests the raw getter for null instead of this string.
                String email = String.valueOf(response.getData().getEmailIds().get(0).getEmailId());
                if (response.getData().getEmailIds().get(0).getEmailId() == null || email.equals("")) {
                    userEmail1.setVisibility(View.GONE);
                } else {
                    userEmail1.setText(email);
                }
            } catch (Exception e) {
                userEmail1.setVisibility(View.GONE);
                e.printStackTrace();
            }

            GetUserModel.Response response2 = gson.fromJson(appUserArray.get(1).toString(),GetUserModel.Response.class);
            String user2Name = response2.getData().getFirstName();
            String lastname2 = response2.getData().getLastName();

            if (lastname2 != null) {
                user2Name = user2Name + " " + lastname2;
            }

            userName2.setText(user2Name);

            try {
                String imageString = response2.getData().getImages().get(0);
                userImage2.setImageBitmap(MyUtility.stringToBitmap(imageString));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Unlike the first record, a null number is passed to the view as is; the view is
                // hidden only when reading the number throws, such as on an empty list.
                String number = response2.getData().getMobileNos().get(0).getMobileNo();
                userNumber2.setText(number);
            } catch (Exception e) {
                userNumber2.setVisibility(View.GONE);
            }

            try {
                String email = String.valueOf(response2.getData().getEmailIds().get(0).getEmailId());
                if (response2.getData().getEmailIds().get(0).getEmailId() == null || email.equals("")) {
                    userEmail2.setVisibility(View.GONE);
                } else {
                    userEmail2.setText(email);
                }
            } catch (Exception e) {
                userEmail2.setVisibility(View.GONE);
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the host entry from the record at selectedUser, taking the first mobile number's
     * country code and number. If that record has no mobile number, the exception is caught before
     * the list is touched, so nothing is added and the screen stays open.
     */
    private void addParticipant() {
        if (selectedUser == -1) {
            AlertDialogBuilderUtility.createAlertDialog(ConferenceMergeUserActivity.this, "Alert!","Please select one user to continue.");
        } else {
            try {
                Gson gson = new Gson();
                GetUserModel.Response response = gson.fromJson(appUserArray.get(selectedUser).toString(),GetUserModel.Response.class);

                String name = response.getData().getFirstName();
                String lastname = response.getData().getLastName();

                if (lastname != null && !lastname.equals("")) {
                    name = name + " " + lastname;
                }

                HostDetailModel.HostData hostData = new HostDetailModel.HostData();
                hostData.setCountryCode(response.getData().getMobileNos().get(0).getCountryCode());
                hostData.setMobileNo(response.getData().getMobileNos().get(0).getMobileNo());
                hostData.setName(name);
                hostData.setUserId(response.getId());

                // The image is optional; a failure here still lets the entry be added without one.
                try {
                    hostData.setImages(response.getData().getImages().get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The selected user is added to the guests picked so far.
                List<HostDetailModel.HostData> list = MyUtility.getHostDataList() != null ? MyUtility.getHostDataList() : new ArrayList<>();
                // There is no duplicate check, so picking the same user on another visit appends a
                // second entry.
                list.add(hostData);
                MyUtility.setHostDataList(list);
                // Closing returns to the screen that launched this one, which can read the updated
                // list from MyUtility.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public with a View parameter, the form Android's layout onClick attribute requires.
     */
    public void onClickNext(View view) {
        addParticipant();
    }

    public void onClickCancel(View view) {
        finish();
    }

    // After 2 minutes asks whether to continue; without an answer within 10 seconds
    // returns to the conference room, otherwise asks again every minute.
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Clears a prompt that is still open from the previous round before a new one is
                // built, so only one is shown at a time.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset for each round; an earlier "Yes" does not carry over to this prompt.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ConferenceMergeUserActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "No" leaves at once; finishing also runs onPause, which removes
                                // the pending 10-second check and the next prompt.
                                startActivity(new Intent(ConferenceMergeUserActivity.this, ConferenceRoomActivity.class));
                                finish();
                            }
                        })
                        .show();
                // The prompt gets 10 seconds: it is closed either way, and unless "Yes" set
                // cancelDialog to false the user is sent to the conference room.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog) {
                            return;
                        } else {
                            startActivity(new Intent(ConferenceMergeUserActivity.this, ConferenceRoomActivity.class));
                            MyUtility.hideKeyboard(ConferenceMergeUserActivity.this);
                            finish();
                        }
                    }
                }, 10000L);
                handler.postDelayed(runnable, 60000L);
            }
        }, 120000L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Drops every callback and message posted on this handler, including a pending
            // 10-second check, so nothing can start an activity after the screen is gone.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        MyUtility.hideKeyboard(ConferenceMergeUserActivity.this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Stops the prompt cycle while the screen is not in front; onResume starts a new
        // two-minute wait.
        handler.removeCallbacksAndMessages(null);
    }
}
