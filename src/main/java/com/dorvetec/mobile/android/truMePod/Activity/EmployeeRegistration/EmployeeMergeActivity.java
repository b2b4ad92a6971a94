/*
 * Shows two app-user accounts side by side so the user can pick the one to keep, then merges them
 * on the server. The account list from MyUtility.getEmployeeAppUserObject fills two cards, and the
 * radio buttons store the choice in selectedUser. Pressing next first marks the other account
 * Inactive. Only when that reply has status 1 does the code send the chosen account, updated with
 * the details from MyUtility.getEmployeeObject, and a status 1 reply to that opens the department
 * screen. Both requests go through ServerCall and return by tag to serverCallResponse or
 * serverCallError, while a shared Handler drives an inactivity prompt.
 */
package com.dorvetec.mobile.android.truMePod.Activity.EmployeeRegistration;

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

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeMergeActivity extends AppCompatActivity implements ServerCall.ServerCallListener {


    private CircleImageView userImage1, userImage2;
    private TextView userName1, userName2, userNumber1, userNumber2, userEmail1, userEmail2;
    private RadioButton radioButton1, radioButton2;

    /**
     * Holds the two account records. Index 0 feeds the first card and index 1 the second, and the
     * same indexes are used for selectedUser.
     */
    private JSONArray appUserArray;
    /**
     * Stays -1 until a radio button is checked, and deactivateUser refuses to proceed while it is
     * -1.
     */
    private int selectedUser = -1;

    private Runnable runnable;
    /**
     * Created with the activity, so its callbacks run on the thread that builds the activity.
     * onDestroy clears it.
     */
    private Handler handler = new Handler();

    private AlertDialog alertDialog;
    /**
     * True while the inactivity prompt has had no Yes answer. The 10-second check reads it to
     * decide whether to leave the screen.
     */
    private boolean cancelDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before setContentView so the layout is drawn fullscreen from
        // the start.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_employee_merge);

        // Views must be looked up first, because initListener attaches to the radio buttons and
        // setAllvalues writes into the text and image views.
        initView();
        initListener();
        setAllvalues();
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
        // The two buttons are not grouped, so each listener unchecks the other. The uncheck fires
        // the other listener with isChecked false, which changes nothing, so selectedUser keeps
        // the index of the last button checked.
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    radioButton2.setChecked(false);
                    selectedUser = 0;
                }
            }
        });

        radioButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isChecked()) {
                    radioButton1.setChecked(false);
                    selectedUser = 1;
                }
            }
        });
    }

    private void setAllvalues() {
        try {
            // The code expects at least two entries. With fewer, get(1) throws, the outer catch
            // swallows it, and the second card is left as the layout defines it.
            appUserArray = MyUtility.getEmployeeAppUserObject();
            Gson gson = new Gson();
            GetUserModel.Response response1 = gson.fromJson(appUserArray.get(0).toString(), GetUserModel.Response.class);

            String userFName = response1.getData().getFirstName();
            String userLName = response1.getData().getLastName();


            // A null last name leaves just the first name, while a non-null one is appended after
            // a space.
            if (userLName != null)
                userFName = userFName + " " + userLName;
            userName1.setText(userFName);

            // Each optional field has its own try, so a missing image, phone or email hides or
            // skips only that field and does not abort filling the rest of the card.
            try {
                String decodeImage = response1.getData().getImages().get(0);
                userImage1.setImageBitmap(MyUtility.stringToBitmap(decodeImage));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String userMobileNum = response1.getData().getMobileNos().get(0).getMobileNo();
                userNumber1.setText(userMobileNum);
            } catch (Exception e) {
                userNumber1.setVisibility(View.GONE);
            }

            try {
                String userEmailId = response1.getData().getEmailIds().get(0).getEmailId();
                // An empty string is treated like null, which hides the row.
                if (userEmailId != null && !userEmailId.equals(""))
                    userEmail1.setText(userEmailId);
                else
                    userEmail1.setVisibility(View.GONE);
            } catch (Exception e) {
                userEmail1.setVisibility(View.GONE);
                e.printStackTrace();
            }


            // The second card repeats the same steps as the first on entry 1.
            GetUserModel.Response response2 = gson.fromJson(appUserArray.get(1).toString(), GetUserModel.Response.class);

            String userFName2 = response2.getData().getFirstName();
            String userLName2 = response2.getData().getLastName();


            if (userLName2 != null)
                userFName2 = userFName2 + " " + userLName2;
            userName2.setText(userFName2);
            try {
                String decodeImage2 = response2.getData().getImages().get(0);
                userImage2.setImageBitmap(MyUtility.stringToBitmap(decodeImage2));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String userMobileNum2 = response2.getData().getMobileNos().get(0).getMobileNo();
                userNumber2.setText(userMobileNum2);
            } catch (Exception e) {
                userNumber2.setVisibility(View.GONE);
            }

            try {
                String userEmailId2 = response2.getData().getEmailIds().get(0).getEmailId();
                if (userEmailId2 != null && !userEmailId2.equals(""))
                    userEmail2.setText(userEmailId2);
                else
                    userEmail2.setVisibility(View.GONE);
            } catch (Exception e) {
                userEmail2.setVisibility(View.GONE);
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Marks the user that was not selected as inactive on the server.
    private void deactivateUser() {
        if (selectedUser == -1) {
            AlertDialogBuilderUtility.createAlertDialog(this, "Alert!", "Please select one user to continue.");
            return;
        }

        // The two indexes swap, so choosing 1 deactivates entry 0 and choosing 0 deactivates entry
        // 1.
        int notSelectedUserIndex;
        if (selectedUser == 0)
            notSelectedUserIndex = 1;
        else
            notSelectedUserIndex = 0;
        try {
            Gson gson = new Gson();
            GetUserModel.Response updatedUserData = gson.fromJson(appUserArray.get(notSelectedUserIndex).toString(), GetUserModel.Response.class);
            // Only the unchosen record is changed, to modification number "1" and status Inactive.
            // The JSON is round-tripped through Gson so every other field is sent back as
            // received.
            updatedUserData.getHeader().setModificationNo("1");
            updatedUserData.getData().setStatus("Inactive");
            String jsonInString = gson.toJson(updatedUserData);
            JSONObject updatedUserObJson = new JSONObject(jsonInString);
            // The progress dialog shown here is dismissed first thing in serverCallResponse, and
            // on error in handleServerResponseError.
            ProgressDialogUtility.show(this, "Processing..");
            ServerCall serverCall = new ServerCall();
            serverCall.makeServerCall(this, "DEACTIVATE_USER", updatedUserObJson, "/api/AppUsers/updateUser");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only after the deactivation reply has status 1, so selectedUser is then 0 or 1. It
     * rewrites the chosen account from the stored employee details: the names are overwritten, the
     * email and phone are appended unless already present, and the image list is replaced by the
     * single stored image.
     */
    private void updateUser() {
        try {
            Gson gson = new Gson();
            GetUserModel.Response updatedUserData = gson.fromJson(appUserArray.get(selectedUser).toString(), GetUserModel.Response.class);
            JSONObject userObject = MyUtility.getEmployeeObject();
            List<String> imageArray = new ArrayList<>();
            // getString throws JSONException if any of these keys is absent, which lands in the
            // catch below and shows the error dialog.
            imageArray.add(userObject.getString("image"));

            String userMobile = userObject.getString("mobileNo");
            String userCountry = userObject.getString("countryCode");
            String userEmail = userObject.getString("emailId");
            String currentTimeStamp = MyUtility.getStamp();

            String verificationStatusMobile = "Verified";
            // The phone is marked Verified or Pending according to the stored verification flag,
            // while the email is always marked Verified.
            if (!MyUtility.isEmployeeVerificationStatus())
                verificationStatusMobile = "Pending";

            updatedUserData.getData().setFirstName(userObject.getString("firstName"));
            updatedUserData.getData().setLastName(userObject.getString("lastName"));
            GetUserModel.MobileNo mobileNo = new GetUserModel.MobileNo();
            mobileNo.setCountryCode(userCountry);
            mobileNo.setDateAdded(currentTimeStamp);
            mobileNo.setVerificationStatus(verificationStatusMobile);
            mobileNo.setMobileNo(userMobile);
            mobileNo.setVerificationDate("");
            mobileNo.setDeleted(0);

            GetUserModel.EmailId emailId = new GetUserModel.EmailId();
            emailId.setEmailId(userEmail);
            emailId.setDateAdded(currentTimeStamp);
            emailId.setVerificationStatus("Verified");
            emailId.setVerificationDate("");
            emailId.setDeleted(0);

            List<GetUserModel.EmailId> emailListFromGson = updatedUserData.getData().getEmailIds();

            if (emailListFromGson != null) {
                boolean isEmailIDAlreadyAdded = false;
                for (int index = 0; index < emailListFromGson.size(); index++) {

                    if (userEmail.equalsIgnoreCase(emailListFromGson.get(index).getEmailId())) {
                        isEmailIDAlreadyAdded = true;
                        break;
                    }
                }
                if (!isEmailIDAlreadyAdded)
                    emailListFromGson.add(emailId);
            } else {
                emailListFromGson = new ArrayList<>();
                emailListFromGson.add(emailId);
            }
            updatedUserData.getData().setEmailIds(emailListFromGson);
            updatedUserData.getHeader().setModificationNo("1");
            List<GetUserModel.MobileNo>
                    mobileListFromGson = updatedUserData.getData().getMobileNos();
            if (mobileListFromGson != null) {
                boolean isMobileAlreadyAdded = false;
                for (int index = 0; index < mobileListFromGson.size(); index++) {

                    // Only the number string is compared, not the country code. The same digits
                    // under a different country code therefore count as already present and are
                    // not added.
                    if (userMobile.equalsIgnoreCase(mobileListFromGson.get(index).getMobileNo())) {
                        isMobileAlreadyAdded = true;
                        break;
                    }
                }
                if (!isMobileAlreadyAdded)
                    mobileListFromGson.add(mobileNo);
            } else {
                mobileListFromGson = new ArrayList<>();
                mobileListFromGson.add(mobileNo);
            }
            updatedUserData.getData().setMobileNos(mobileListFromGson);
            // This replaces the whole image list rather than appending, so earlier images of the
            // account are dropped from the request.
            updatedUserData.getData().setImages(imageArray);
            String jsonInString = gson.toJson(updatedUserData);
            JSONObject updatedUserObJson = new JSONObject(jsonInString);
            ServerCall serverCall = new ServerCall();
            serverCall.makeServerCall(this, "UPDATE_USER", updatedUserObJson, "/api/AppUsers/updateUser");
        } catch (Exception e) {
            e.printStackTrace();
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
        }


    }

    public void onClickNext(View view) {
        deactivateUser();
    }

    public void onClickCancel(View view) {
        startActivity(new Intent(this, EmployeeEnterMobile.class));
        finish();


    }

    /*
     * Server Call Methods
     *
     * */

    @Override
    public void serverCallResponse(String serverResponse, String serverTag) {
        // The dialog is dismissed before the isFinishing check, so it closes even when the reply
        // arrives while the screen is going away.
        ProgressDialogUtility.dismiss();
        // The tags must match the strings passed to makeServerCall, and any other tag is ignored.
        switch (serverTag) {
            case "UPDATE_USER":
                if (isFinishing())
                    return;
                handleUpdateUserResponse(serverResponse);
                break;

            case "DEACTIVATE_USER":
                if (isFinishing())
                    return;
                handleDeactivateUserResponse(serverResponse);
                break;

        }
    }

    private void handleDeactivateUserResponse(String serverResponse) {
        try {
            JSONObject responseObject = new JSONObject(serverResponse);
            int status = responseObject.getInt("status");
            // Status 1 chains into the second request. Status 0 shows the server's "error" text,
            // and any other value shows a generic message. A reply that is not JSON or lacks
            // "status" is only logged.
            if (status == 1) {
                updateUser();
            } else if (status == 0) {
                String errorMessage = responseObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", errorMessage);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handleUpdateUserResponse(String serverResponse) {
        try {
            JSONObject responseObject = new JSONObject(serverResponse);
            int status = responseObject.getInt("status");
            if (status == 1) {
                // finish follows startActivity so this screen is removed and back navigation does
                // not return to the merge step.
                startActivity(new Intent(this, EmployeeSelectDepartment.class));
                finish();
            } else if (status == 0) {
                String errorMessage = responseObject.getString("error");
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", errorMessage);
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serverCallError(VolleyError serverError, String serverTag) {
        switch (serverTag) {
            case "UPDATE_USER":
                if (isFinishing())
                    return;
                handleServerResponseError(serverError);
                break;

            case "DEACTIVATE_USER":
                if (isFinishing())
                    return;
                handleServerResponseError(serverError);
                break;
        }
    }

    private void handleServerResponseError(VolleyError serverError) {
        ProgressDialogUtility.dismiss();
        NetworkResponse errorResponse = serverError.networkResponse;
        // With no response or no body, as when no connection was made, a generic message is shown.
        // Otherwise the title carries the HTTP status, for example a 500 reply gives "Error 500".
        if (errorResponse == null || errorResponse.data == null) {
            if (isFinishing()) {
                return;
            }
            MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
        } else {
            int errorCode = errorResponse.statusCode;
            if (isFinishing()) {
                return;
            }
            MyUtility.alertDialogForAgcId(this, "Error " + errorResponse.statusCode, "Server is not responding");
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard and asks the window to keep it hidden when the screen returns.
        MyUtility.hideKeyboard(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A null token removes every pending callback and message, so the inactivity timers
            // cannot fire on a destroyed activity.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Asks after a period of inactivity whether to continue; closes the screen if there is no answer.
    private void closeActivityIn60Sec() {
        // The field is assigned inside the postDelayed argument, so when run executes, runnable
        // refers to this same task and can re-post itself. The first prompt appears after 120000
        // ms.
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {

                Log.d("HandlerInVerifyOTP", "Yes");
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Reset before each prompt so an earlier Yes does not excuse a later unanswered
                // prompt.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(EmployeeMergeActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelDialog = false;
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivity(new Intent(EmployeeMergeActivity.this, EmployeeEnterMobile.class));
                                finish();
                            }
                        })

                        .show();

                // After 10000 ms the prompt is closed. The screen stays only if Yes was tapped,
                // and otherwise the code returns to the mobile entry screen.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog) {
                            return;
                        }
                        startActivity(new Intent(EmployeeMergeActivity.this, EmployeeEnterMobile.class));
                        MyUtility.hideKeyboard(EmployeeMergeActivity.this);
                        finish();
                    }
                }, 10000);
                // The prompt repeats every 60000 ms after the first, whatever the answer. This
                // continues until onDestroy clears the handler.
                handler.postDelayed(runnable, 60000);
            }
        }, 120000);
    }


    /**
     * With no call to super, the back key does nothing on this screen, so leaving it takes the
     * cancel or next path.
     */
    @Override
    public void onBackPressed() {

    }

}
