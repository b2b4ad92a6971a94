/*
 * Shows the user and vehicles of one parking transaction and lets the operator check out a single
 * vehicle. The transaction comes in as a JSON string in the "Transaction" extra and is parsed into
 * transactionModel. That model fills the header and the vehicle list, and showPaymentPrompt(i)
 * also reads it. Confirming the prompt sends either a direct or a paid checkout request through
 * ServerCall, tagged PASS_DIRECT_ACCESS or CHECK_OUT_PAYMENT. The server callbacks switch on that
 * tag and open either a success dialog or an error alert. The shared fields dialog and
 * vehicleNumber carry state from the prompt to those callbacks.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Parking;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.Adapter.ShowCheckOutVehicleAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.ParkingTransactionModel;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkingFinalCheckout extends AppCompatActivity implements ServerCall.ServerCallListener,MyUtility.AlertDialogListener {
    private CircleImageView userImage;
    private RecyclerView recyclerView;
    private TextView userName, userNumber;
    /**
     * dialog holds the current payment prompt so the server callbacks can close it; checkoutDialog
     * holds the success dialog that its OK button closes.
     */
    private Dialog dialog,checkoutDialog;
    /**
     * Parsed once from the intent extra; the header, the adapter and every payment prompt read
     * transactions from this same model.
     */
    private ParkingTransactionModel transactionModel;
    /**
     * Set just before a checkout request is sent, so showCheckedOutDialog can name the vehicle
     * when the response arrives later.
     */
    private String vehicleNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window flags for fullscreen and keep-screen-on are applied before the layout is set.
        hideHeader();
        setContentView(R.layout.activity_parking_final_checkout);
        initView();
        // Runs after initView because showUserData writes into the views it looks up.
        getIntentValue();
    }

    private void initView() {
        userImage = findViewById(R.id.civ_pfc);
        recyclerView = findViewById(R.id.rv_user_vehicle_pfc);
        userName = findViewById(R.id.tv_user_name_pfc);
        userNumber = findViewById(R.id.tv_user_number_pfc);
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads the JSON extra, deserializes it with Gson and fills the screen from the resulting
     * model.
     */
    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            String transaction = intent.getStringExtra("Transaction");
            transactionModel = new Gson().fromJson(transaction, ParkingTransactionModel.class);
            showUserData(transactionModel);
        }
    }

    private void showUserData(ParkingTransactionModel si) {
        try {
            // Taking get(0) of a missing or empty image list throws, and the catch absorbs it, so
            // a user without a photo still gets a name and number below.
            String imgData = si.getAppUser().getData().getImages().get(0);
            if (imgData != null && !imgData.equals(""))
                userImage.setImageBitmap(MyUtility.stringToBitmap(imgData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fName = si.getAppUser().getData().getFirstName();
        String lName = si.getAppUser().getData().getLastName();
        // Last name is appended only when present, e.g. "Ann" and "Lee" give "Ann Lee", while
        // "Ann" and "" give "Ann".
        String finalName = fName;
        if (lName != null && !lName.equals(""))
            finalName = fName + " " + lName;
        userName.setText(finalName);

        // Only the first listed mobile number is shown, passed through getNumberInStar before
        // display.
        String number = si.getAppUser().getData().getMobileNos().get(0).getMobileNo();
        userNumber.setText(MyUtility.getNumberInStar(number));

        setRecyclerView();
    }


    private void setRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // The adapter gets the whole transaction model and this activity as context for the
        // vehicle rows.
        ShowCheckOutVehicleAdapter adapter = new ShowCheckOutVehicleAdapter(this, transactionModel);
        recyclerView.setAdapter(adapter);
    }

    public void onClickCancel(View view) {
        finish();
    }

    /**
     * Handles the "LoginFailure" alert raised on a 401: it removes the stored access-point key,
     * opens the login screen and closes this one; other messages are ignored.
     */
    @Override
    public void alertReceiveListener(String message) {
        if (message.equals("LoginFailure")) {
            PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
            startActivity(new Intent(this, LoginSelfRegistration.class));
            finish();
        }
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        switch (tag) {
            case "PASS_DIRECT_ACCESS":
                ProgressDialogUtility.dismiss();
                if (dialog != null)
                    dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-numeric status throws JSONException, which is only logged,
                    // so no dialog is shown in that case.
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 0:
                            String message = jsonObject.getString("error");
                            MyUtility.alertDialogForAgcId(this, "Error", message);
                            break;
                        case 1:
                            showCheckedOutDialog();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case "CHECK_OUT_PAYMENT":
                try {
                    ProgressDialogUtility.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    switch (status) {
                        case 0:
                            String message = jsonObject.getString("error");
                            MyUtility.alertDialogForAgcId(this, "Error", message);
                            break;
                        case 1:
                            showCheckedOutDialog();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (dialog != null)
                    dialog.dismiss();
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        switch (tag) {
            case "PASS_DIRECT_ACCESS":
                if (!isFinishing())
                    handleResponseError(error);
                break;
            case "CHECK_OUT_PAYMENT":
                if (!isFinishing())
                    handleResponseError(error);
                break;
        }
    }

    /**
     * Picks the message from the HTTP result. A 401 starts the session-expired flow. Any other
     * status with a body shows "Error <code>", e.g. "Error 500". A failure with no response or no
     * body gets a generic retry message.
     */
    private void handleResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        if (dialog != null)
            dialog.dismiss();
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            switch (networkResponse.statusCode) {
                case 401:
                    // This activity is passed as the listener with the tag "LoginFailure", which
                    // alertReceiveListener matches to send the user back to login.
                    MyUtility.alertDialog(ParkingFinalCheckout.this, "LoginFailure", ParkingFinalCheckout.this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing())
                        MyUtility.alertDialogForAgcId(this, "Error " + networkResponse.statusCode, "Server is not responding");
            }
        } else {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding. Please try again later.");
        }
    }

    /**
     * Public entry point that opens a confirmation dialog for the vehicle at index i of the
     * transaction list. The index must be valid for getTransactions().
     */
    public void showPaymentPrompt(final int i) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The prompt is not cancelable, so only its two buttons can close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.show_payment_prompt);

        String vno = transactionModel.getTransactions().get(i).getData().getVehicleNo();
        final TextView number = dialog.findViewById(R.id.tv_show_vehicle_no);
        number.setText(vno);

        TextView payment = dialog.findViewById(R.id.tv_payment);
        String pay = transactionModel.getTransactions().get(i).getData().getParkingCost();
        // A null or empty cost is displayed as "0".
        payment.setText(pay == null || pay.equals("") ? "0" : pay);

        Button ok = dialog.findViewById(R.id.btn_success_alert_done);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner shown here is dismissed in serverCallResponse or handleResponseError
                // once the request returns.
                ProgressDialogUtility.show(ParkingFinalCheckout.this, "Processing..");
                // isPaid picks the endpoint: "0" checks out directly with only the transaction and
                // access ids, and "1" sends the cost and currency to the paid checkout endpoint.
                String isPay = transactionModel.getTransactions().get(i).getData().getIsPaid();
                // "0": check out directly, "1": check out with payment
                if (isPay.equals("0")) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("transactionId", transactionModel.getTransactions().get(i).getId());
                        object.put("accessId", transactionModel.getAccessId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recorded before the call so the success dialog, built from the response
                    // callback, can show which vehicle left.
                    vehicleNumber = transactionModel.getTransactions().get(i).getData().getVehicleNo();
                    new ServerCall().makeServerCall(ParkingFinalCheckout.this, "PASS_DIRECT_ACCESS", object, "/api/ParkingTransactions/checkOutWithTransaction");
                } else if (transactionModel.getTransactions().get(i).getData().getIsPaid().equals("1")) {
                    JSONObject object = new JSONObject();
                    try {
                        String requestCost = transactionModel.getTransactions().get(i).getData().getParkingCost();
                        // A blank cost is sent as "0" so the request always carries a
                        // numeric-looking value.
                        if (requestCost ==null || requestCost.equals(""))
                            requestCost = "0";
                        object.put("transactionId", transactionModel.getTransactions().get(i).getId());
                        object.put("parkingCost", requestCost);
                        object.put("accessId", transactionModel.getAccessId());
                        object.put("currency", transactionModel.getTransactions().get(i).getData().getCurrency());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    vehicleNumber = transactionModel.getTransactions().get(i).getData().getVehicleNo();
                    new ServerCall().makeServerCall(ParkingFinalCheckout.this, "CHECK_OUT_PAYMENT", object, "/api/ParkingTransactions/checkOut");
                }
            }
        });
        Button cancel = dialog.findViewById(R.id.btn_success_alert_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the same dialog object stored in the field, leaving no request in
                // flight.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirms a completed checkout. Its OK button closes the dialog and finishes the activity,
     * returning to the previous screen.
     */
    private void showCheckedOutDialog() {
        checkoutDialog = new Dialog(this);
        checkoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkoutDialog.setCancelable(false);
        checkoutDialog.setContentView(R.layout.success_checkout_dialog);

        TextView vehicleNo = checkoutDialog.findViewById(R.id.tv_vehicle_no);
        // The vehicle label is hidden rather than left blank when no number was recorded.
        if (vehicleNumber != null && !vehicleNumber.equals(""))
            vehicleNo.setText(vehicleNumber);
        else
            vehicleNo.setVisibility(View.GONE);

        Button ok = checkoutDialog.findViewById(R.id.btn_success_alert_done);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkoutDialog.dismiss();
                finish();
            }
        });
        checkoutDialog.show();
    }

}
