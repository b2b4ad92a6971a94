/*
 * Collects a COVID-19 questionnaire covering testing, symptoms and quarantine on a full-screen
 * form. It adds the answers as a new entry to the user record cached in preferences and sends the
 * whole record to the server. onClickNext validates the form, builds the entry and sends
 * UPDATE_USER. Replies come back through the ServerCall listener by tag: UPDATE_USER, then
 * GET_USER, then sometimes GET_DOCUMENT, and the last reply opens the document, host or
 * sub-location screen. The validFrom field links a touched date field to the picked date, and the
 * GET_USER_DATA and DocNumberReq preferences link the calls. An idle timer asks whether to
 * continue and returns to mobile-number entry if no one answers.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreatePassActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterHostMobile;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterMobileActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SelectDocumentActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.ShowCapturedDocument;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.SubLocationActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.DateAndTimeUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DateFormatterUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DatePickerUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.Utility.TimeFormatterUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements two callback interfaces. DatePickerUtility delivers the picked date to onReceiveDate.
 * ServerCall delivers replies and failures to serverCallResponse and serverCallError, keyed by the
 * tag passed to each makeServerCall.
 */
public class Covid19FormPage extends AppCompatActivity implements DatePickerUtility.DatePickerListener, ServerCall.ServerCallListener{

    private Toolbar appbar;
    private EditText testedOnDate, symptomsDate, quarantineFromDate, quarantineTillDate;
    private CheckBox coughCB, coldCB, feverCB;
    private RadioGroup covidTestedGroup, covidResultGroup, covidQuarantineGroup, covidQuarantineTypeGroup;
    private RadioButton testedYes, testedNo, resultYes, resultNo, quarantineYes, quarantineNo, typeHome, typeHospital, typeOther;
    private LinearLayout resultLayout, symptomsLayout, quarantineLayout;
    private DatePickerDialog datePickerDialog;
    /**
     * Tells onReceiveDate which field the open picker belongs to: 1 is the tested-on date, 2 the
     * symptoms date, 3 the quarantine start and 4 the quarantine end. It stays 0 until a date
     * field is touched, and with 0 onReceiveDate writes nothing.
     */
    private int validFrom;
    /**
     * The idle "continue?" prompt built in timeValidation. It is kept so that a newer prompt can
     * dismiss an older one still showing, and so the 10-second timer can close it.
     */
    private AlertDialog alertDialog;
    /**
     * Rebuilt on each successful GET_USER reply as a one-element list. The saved GET_USER_DATA is
     * therefore a JSON array, and onClickNext reads back its element 0.
     */
    private List<GetUserModel> getUserModelList;
    /**
     * Filled from the local database by getSubLocationFromDB. It is created as an ArrayList
     * because it is cast to ArrayList when passed in Intent extras.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen is requested before setContentView. The keep-screen-on flag stops the
        // display from sleeping while the form is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_covid19_form_page);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The views must be looked up first, because every setup call below attaches listeners to
        // them.
        initView();
        setAppBar();
        setOnCheckedChangeListener();
        setOnCheckBoxChangedListener();
        setOnClickTestedDate();
        setOnClickSymptomsDate();
        setOnClickQuarantineFromDate();
        setOnClickQuarantineTillDate();
        // Starts the idle prompt timer. onResume runs right after onCreate and clears and restarts
        // it, so only one timer chain is ever pending.
        timeValidation();
    }

    private void initView() {
        appbar = findViewById(R.id.covid_tb);
        resultLayout = findViewById(R.id.ll_covid_result);
        symptomsLayout = findViewById(R.id.ll_symptoms_layout);
        quarantineLayout = findViewById(R.id.ll_quarantine_layout);
        covidTestedGroup = findViewById(R.id.rg_covid_tested);
        covidResultGroup = findViewById(R.id.rg_covid_result);
        covidQuarantineGroup = findViewById(R.id.rg_covid_quarentine);
        covidQuarantineTypeGroup = findViewById(R.id.rg_covid_quarentine_type);
        testedYes = findViewById(R.id.rb_tested_yes);
        testedNo = findViewById(R.id.rb_tested_no);
        resultYes = findViewById(R.id.rb_result_yes);
        resultNo = findViewById(R.id.rb_result_no);
        testedOnDate = findViewById(R.id.et_covid_tested_on_date);
        coughCB = findViewById(R.id.cb_symptoms_cough);
        coldCB = findViewById(R.id.cb_symptoms_cold);
        feverCB = findViewById(R.id.cb_symptoms_fever);
        quarantineYes = findViewById(R.id.rb_quarantine_yes);
        quarantineNo = findViewById(R.id.rb_quarantine_no);
        symptomsDate = findViewById(R.id.et_symptoms_date);
        typeHome = findViewById(R.id.rb_type_home);
        typeHospital = findViewById(R.id.rb_type_hospital);
        typeOther = findViewById(R.id.rb_type_other);
        quarantineFromDate = findViewById(R.id.et_quarantine_from_date);
        quarantineTillDate = findViewById(R.id.et_quarantine_till_date);

    }

    /**
     * Opens the date picker on touch instead of the keyboard, and hides the keyboard on every
     * touch event. Returning false on ACTION_DOWN leaves the press to the EditText, while
     * returning true consumes the later move and up events. The picked date arrives later in
     * onReceiveDate, which reads validFrom 1 to write it here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickTestedDate() {
        testedOnDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyUtility.hideKeyboard(Covid19FormPage.this);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new dialog is created on each press and stored in the shared field, so
                    // onReceiveDate dismisses the latest one.
                    datePickerDialog = DatePickerUtility.getDatePickerDialogForCOVID19(Covid19FormPage.this);
                    datePickerDialog.show();
                    validFrom = 1;
                    return false;
                }
                return true;
            }
        });
    }


    /**
     * Works like the tested-date touch handler, but with validFrom 2, so the chosen date lands in
     * the symptoms date field.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickSymptomsDate() {
        symptomsDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyUtility.hideKeyboard(Covid19FormPage.this);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    datePickerDialog = DatePickerUtility.getDatePickerDialogForCOVID19(Covid19FormPage.this);
                    datePickerDialog.show();
                    validFrom = 2;
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Works like the tested-date touch handler, but with validFrom 3, so the chosen date lands in
     * the quarantine start field.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickQuarantineFromDate() {
        quarantineFromDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyUtility.hideKeyboard(Covid19FormPage.this);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    datePickerDialog = DatePickerUtility.getDatePickerDialogForCOVID19(Covid19FormPage.this);
                    datePickerDialog.show();
                    validFrom = 3;
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Works like the tested-date touch handler, but with validFrom 4, so the chosen date lands in
     * the quarantine end field.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickQuarantineTillDate() {
        quarantineTillDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MyUtility.hideKeyboard(Covid19FormPage.this);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    datePickerDialog = DatePickerUtility.getDatePickerDialogForCOVID19(Covid19FormPage.this);
                    datePickerDialog.show();
                    validFrom = 4;
                    return false;
                }
                return true;
            }
        });
    }

    //region RadioGroup onChecked Changed
    private void setOnCheckedChangeListener() {
        // Answering No hides the result section and clears both result buttons and the tested
        // date, so a later Yes starts empty. Yes only shows the section again.
        covidTestedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_tested_no:
                        testedNo.setChecked(true);
                        testedYes.setChecked(false);
                        resultLayout.setVisibility(View.GONE);
                        resultNo.setChecked(false);
                        resultYes.setChecked(false);
                        testedOnDate.setText("");
                        break;
                    case R.id.rb_tested_yes:
                        testedNo.setChecked(false);
                        testedYes.setChecked(true);
                        resultLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Keeps the two result buttons exclusive. onClickNext reads only whether result Yes is
        // checked.
        covidResultGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_result_no:
                        resultYes.setChecked(false);
                        resultNo.setChecked(true);
                        break;

                    case R.id.rb_result_yes:
                        resultNo.setChecked(false);
                        resultYes.setChecked(true);
                        break;
                }
            }
        });

        // No hides the quarantine details and clears the three type buttons, which leaves quarType
        // at "N/A" in onClickNext. The two date fields keep their text, but onClickNext reads them
        // only when Yes is checked.
        covidQuarantineGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_quarantine_no:
                        quarantineYes.setChecked(false);
                        quarantineNo.setChecked(true);
                        quarantineLayout.setVisibility(View.GONE);
                        typeHome.setChecked(false);
                        typeOther.setChecked(false);
                        typeHospital.setChecked(false);
                        break;

                    case R.id.rb_quarantine_yes:
                        quarantineNo.setChecked(false);
                        quarantineYes.setChecked(true);
                        quarantineLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // After a selection, exactly one of home, hospital and other is checked. onClickNext maps
        // them to "Home", "Hospital" and "Other".
        covidQuarantineTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_type_home:
                        typeHospital.setChecked(false);
                        typeOther.setChecked(false);
                        typeHome.setChecked(true);
                        break;
                    case R.id.rb_type_hospital:
                        typeOther.setChecked(false);
                        typeHome.setChecked(false);
                        typeHospital.setChecked(true);
                        break;
                    case R.id.rb_type_other:
                        typeHome.setChecked(false);
                        typeHospital.setChecked(false);
                        typeOther.setChecked(true);
                        break;
                }
            }
        });
    }
    //endregion RadioGroup onChecked Changed

    private void setOnCheckBoxChangedListener() {
        // Each of the three listeners shows the symptoms-date section while at least one symptom
        // is checked and hides it when the last one is cleared; buttonView is the box that
        // changed. For example, with cough and fever checked, clearing fever keeps the section
        // because cough is still checked. Hiding does not clear the date text, but onClickNext
        // reads it only when a symptom is checked.
        coldCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isChecked() && !coughCB.isChecked() &&  !feverCB.isChecked())
                    symptomsLayout.setVisibility(View.GONE);
                else
                    symptomsLayout.setVisibility(View.VISIBLE);

            }
        });

        coughCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isChecked() && !coldCB.isChecked() && !feverCB.isChecked())
                    symptomsLayout.setVisibility(View.GONE);
                else
                    symptomsLayout.setVisibility(View.VISIBLE);

            }
        });

        feverCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!buttonView.isChecked() && !coldCB.isChecked() && !coughCB.isChecked())
                    symptomsLayout.setVisibility(View.GONE);
                else
                    symptomsLayout.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * The title is set empty so the toolbar shows no text once it becomes the action bar.
     */
    private void setAppBar() {
        appbar.setTitle("");
        setSupportActionBar(appbar);
    }

    /**
     * Clears this task's activity stack with finishAffinity and starts mobile-number entry again,
     * discarding the form.
     */
    public void onClickCancel(View view) {
        finishAffinity();
        startActivity(new Intent(this, EnterMobileActivity.class));
    }

    /**
     * The checks run in order and stop at the first failure, which shows one alert and returns
     * false. First the tested date when tested is Yes, then the symptoms date when any symptom is
     * checked, then the quarantine type, start and end when quarantine is Yes. The test result is
     * not checked here; onClickNext treats any state other than result Yes as "Negative".
     */
    private boolean onClickDoneValidation() {
        if (testedYes.isChecked() && testedOnDate.getText().toString().trim().equals("")) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please select date on which you are tested.");
            return false;
        }

        if (coughCB.isChecked() || coldCB.isChecked() || feverCB.isChecked()) {
            if (symptomsDate.getText().toString().trim().equals("")) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please select date on which you first discovered symptoms.");
                return false;
            }
        }

        if (quarantineYes.isChecked()) {
            if (!typeHospital.isChecked() && !typeHome.isChecked() && !typeOther.isChecked()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please select your quarantine type.");
                return false;
            }

            if (quarantineFromDate.getText().toString().trim().equals("")) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please select your quarantine start date.");
                return false;
            }

            if (quarantineTillDate.getText().toString().trim().equals("")) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please select your quarantine end date.");
                return false;
            }
        }
        return true;
    }
    /**
     * Checks that the first date is less then the second date
     *
     * @param firstDate  first date (should be earlier date)
     * @param secondDate second date
     * @return true if the first date is less than second date
     */
    public static boolean isEndDateGtStartDate(String firstDate, String secondDate) {
        // Both strings go through DateAndTimeUtility.getMillis, and fDateInMillis holds the second
        // date. The result is true only when the second date is strictly later, so two equal
        // timestamps return false.
        long fDateInMillis = DateAndTimeUtility.getMillis(secondDate);
        long sDateInMillis = DateAndTimeUtility.getMillis(firstDate);

        return fDateInMillis > sDateInMillis;
    }


    /**
     * Builds one Covid19Details entry from the form, appends it to the cached user record and
     * sends the whole record as UPDATE_USER. The reply continues in handleUpdateUserResponse.
     */
    public void onClickNext(View view) {
        if (!onClickDoneValidation()) {
            return;
        }
        // Stays up until it is dismissed: on a quarantine date error, on update failure or no
        // connection, on GET_USER handling, or on a network error.
        ProgressDialogUtility.show(this, "Please wait..");
        Calendar calendar = Calendar.getInstance();
        // The current hour and minute are attached to the creation date and to every picked date
        // below, so each picked day carries the time of day of the submit.
        String filteredHours = TimeFormatterUtility.getFormattedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        // Locale.US keeps the formatted digits ASCII whatever the device locale is.
        String todayCreatedOnDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(System.currentTimeMillis()));
        String createdOndate = DateAndTimeUtility.getStartEndTimestamp(todayCreatedOnDate, filteredHours);

        String testedResult;
        // Questions that were not answered are sent as "N/A" rather than left out.
        String testedOnDate = "N/A";
        String symptomOneDate = "N/A";
        String quarType = "N/A";
        boolean isTested;
        boolean isQuarantine;
        String quarantineFrom;
        String quarantineTill;

        if (testedYes.isChecked()) {
            isTested = true;
            // Any state other than result Yes, including no result chosen, is sent as "Negative".
            if (resultYes.isChecked())
                testedResult = "Positive";
            else
                testedResult = "Negative";

            String testOnDate = this.testedOnDate.getText().toString();
            // The date text is converted only when present; an empty field keeps "N/A".
            if(!testOnDate.equals("")){
                testedOnDate = DateAndTimeUtility.getStartEndTimestamp(testOnDate, filteredHours);
            }

        } else {
            isTested = false;
            testedResult = "N/A";

        }

        // The symptoms date is taken only when some symptom is checked, which matches the
        // validation.
        if (coughCB.isChecked() || coldCB.isChecked() || feverCB.isChecked()){
           String onDate =  symptomsDate.getText().toString().trim();
            if(!onDate.equals("")){
                symptomOneDate = DateAndTimeUtility.getStartEndTimestamp(onDate, filteredHours);
            }
        }

        if (quarantineYes.isChecked()) {
            isQuarantine = true;
            String fromDate = this.quarantineFromDate.getText().toString();
            if(!fromDate.equals("")){
                quarantineFrom = DateAndTimeUtility.getStartEndTimestamp(fromDate, filteredHours);
            }else {
                quarantineFrom = "N/A";
            }
            String tillDate  = this.quarantineTillDate.getText().toString();
            if(!fromDate.equals("")){
                quarantineTill = DateAndTimeUtility.getStartEndTimestamp(tillDate, filteredHours);
            }else {
                quarantineTill = "N/A";
            }
            // Compares the converted start and end timestamps. A start day after the end day
            // fails, and so does the same day on both, because both carry the same time of day and
            // the comparison is strict. On failure the progress dialog shown above is dismissed
            // before the alert, and nothing is sent.
            if (!isEndDateGtStartDate(quarantineFrom, quarantineTill)){
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "End time must be greater than start time");
                return;
            }
        } else {
            isQuarantine = false;
            quarantineFrom = "N/A";
            quarantineTill = "N/A";
        }

        // Read whatever the quarantine answer is. Answering No unchecks all three type buttons, so
        // quarType then stays "N/A".
        if (typeHome.isChecked())
            quarType = "Home";
        else if (typeHospital.isChecked())
            quarType = "Hospital";
        else if (typeOther.isChecked())
            quarType = "Other";

        try {
            // The saved user is the one-element JSON array written by handleGetUserResponse.
            // Element 0 is the full GET_USER reply, which Gson parses back into the model.
            String getUserJson = PreferenceUtility.getValues(Covid19FormPage.this, "TruMe_Access_Point", "GET_USER_DATA");
            JSONArray jsonArray = new JSONArray(getUserJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            Gson gson = new Gson();
            GetUserModel getUserModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
            List<GetUserModel.Data.Covid19Details> covid19DetailsList = getUserModel.getResponse().getData().getCovid19Details();
            // A user with no earlier entries gets a new list. The entry is appended rather than
            // replaced, so earlier entries are kept and sent again along with the new one.
            if (covid19DetailsList == null)
                covid19DetailsList = new ArrayList<>();
            // Covid19Details

            GetUserModel.Data.Covid19Details.CovidTestDetails covidTestDetails = new GetUserModel.Data.Covid19Details.CovidTestDetails();
            covidTestDetails.setLastTestedDate(testedOnDate);
            covidTestDetails.setTestResult(testedResult);
            covidTestDetails.setTestStatus(isTested);

            GetUserModel.Data.Covid19Details.SymptomsDetails symptomsDetails = new GetUserModel.Data.Covid19Details.SymptomsDetails();
            symptomsDetails.setCold(coldCB.isChecked());
            symptomsDetails.setCough(coughCB.isChecked());
            symptomsDetails.setFever(feverCB.isChecked());
            symptomsDetails.setFromSymptomsDate(symptomOneDate);

            GetUserModel.Data.Covid19Details.QuarantineDetails quarantineDetails = new GetUserModel.Data.Covid19Details.QuarantineDetails();
            quarantineDetails.setFromQuarantineDate(quarantineFrom);
            quarantineDetails.setTillQuarantineDate(quarantineTill);
            quarantineDetails.setQuarantineType(quarType);
            quarantineDetails.setQuarantine(isQuarantine);

            GetUserModel.Data.Covid19Details getUserCovid19 = new GetUserModel.Data.Covid19Details();
            getUserCovid19.setCovidTestDetails(covidTestDetails);
            getUserCovid19.setQuarantineDetails(quarantineDetails);
            getUserCovid19.setSymptomsDetails(symptomsDetails);
            getUserCovid19.setCreatedOn(createdOndate);

            covid19DetailsList.add(getUserCovid19);
            getUserModel.getResponse().getData().setCovid19Details(covid19DetailsList);

            ///// update the modification no
            String modificationNo = getUserModel.getResponse().getHeader().getModificationNo();
            // The header's modification number is a decimal string incremented by one, so "4"
            // becomes "5". Integer.parseInt needs that string to hold a plain integer.
            int newModificationNo = Integer.parseInt(modificationNo) + 1;
            getUserModel.getResponse().getHeader().setModificationNo(String.valueOf(newModificationNo));

            // CALL UPDATE USER API

            String updatedUserJson = gson.toJson(getUserModel.getResponse());
            JSONObject jo = new JSONObject(updatedUserJson);
            // The progress dialog stays up; handleUpdateUserResponse takes over when the reply
            // arrives.
            new ServerCall().makeServerCall(Covid19FormPage.this, "UPDATE_USER", jo, "/api/AppUsers/updateUser");

        } catch (JSONException e) {
            e.printStackTrace();
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(this,"Error","Unable to update user.");
            }

    }

    @Override
    public void serverCallResponse(String response, String requestTag) {
        switch (requestTag) {
            case "GET_USER":
                if (!isFinishing())
                    handleGetUserResponse(response);
                break;
            case "GET_DOCUMENT":
                if (!isFinishing())
                    handleGetDocumentResponse(response);
                break;

            case "UPDATE_USER":
                if (!isFinishing())
                    handleUpdateUserResponse(response);

                break;
        }

    }

    @Override
    public void serverCallError(VolleyError error, String requestTag) {
        switch (requestTag) {
            case "GET_USER":
                if (!isFinishing())
                    handleResponseError(error);
                break;
            case "GET_DOCUMENT":
                if (isFinishing())
                    return;
                handleResponseError(error);
                break;

            case "UPDATE_USER":
                if (!isFinishing())
                    handleResponseError(error);
                break;
        }

    }

    /**
     * Last step of the document path. It dismisses the progress dialog shown before GET_DOCUMENT,
     * keeps the image data in MyUtility for the next screen and leaves this screen.
     */
    private void handleGetDocumentResponse(String response) {
        try {
            ProgressDialogUtility.dismiss();
            JSONObject jsonObject = new JSONObject(response);
            JSONObject innerObject = jsonObject.getJSONObject("response");
            JSONObject dataObject = innerObject.getJSONObject("data");

            // fileData and docType are required: if either is missing, a JSONException is thrown
            // and the alert below is shown. documentNo is optional and becomes "" when missing.
            String imageBase64 = dataObject.getString("fileData");
            String docType = dataObject.getString("docType");

            String documentNo;
            try {
                documentNo = dataObject.getString("documentNo");
            } catch (Exception e) {
                documentNo = "";
                e.printStackTrace();
            }

            MyUtility.setDocBase64(imageBase64);
            // The user goes to choose a document only when the DocNumberReq preference exists and
            // is true and the reply has no document number. Every other combination shows the
            // captured document with its type and number. handleGetUserResponse stores this flag
            // before GET_DOCUMENT is sent.
            if (PreferenceUtility.containkey(this, "DocNumberReq", "TruMe_Access_Point")) {
                if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "DocNumberReq")) {
                    if (documentNo.equalsIgnoreCase("")) {
                        startActivity(new Intent(this, SelectDocumentActivity.class));
                        finish();
                    } else {
                        startActivity(new Intent(this, ShowCapturedDocument.class).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo", documentNo));
                        finish();
                    }
                } else {
                    startActivity(new Intent(this, ShowCapturedDocument.class).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo", documentNo));
                    finish();
                }

            } else {
                startActivity(new Intent(this, ShowCapturedDocument.class).putExtra("docType", docType).putExtra("ShowDoc", true).putExtra("documentNo", documentNo));
                finish();
            }

        } catch (JSONException e) {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
            e.printStackTrace();
        }
    }

    /**
     * Handles GET_USER. Status 0 and status 2 show an alert and stay on this screen. Status 1
     * saves the user and moves to the next screen. Any other status only dismisses the dialog.
     */
    private void handleGetUserResponse(String response) {
        GetUserModel getUserModel = null;
        JSONObject jObject;
        try {
            ProgressDialogUtility.dismiss();
            // Cleared first so that an earlier lookup's value cannot carry over. On status 1 it is
            // written again below, defaulting to false. On other statuses it stays absent, which
            // handleGetDocumentResponse treats the same as false.
            PreferenceUtility.removeKey(Covid19FormPage.this, "DocNumberReq", "TruMe_Access_Point");
            JSONObject jsonObject = new JSONObject(response);
            Gson gson;
            switch (jsonObject.getInt("status")) {
                case 0:
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating");
                    break;
                case 1:
                    gson = new Gson();
                    getUserModel = gson.fromJson(jsonObject.toString(), GetUserModel.class);
                    getUserModelList = new ArrayList<>();
                    getUserModelList.add(getUserModel);
                    // Saved as a one-element JSON array; onClickNext reads element 0 of this
                    // value.
                    PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point");
                    jObject = null;
                    try {
                        // The same reply text is parsed again for the optional routing fields;
                        // that text already parsed without error above.
                        jObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // -1 means docReqd was absent or not an integer. Like any value other than 0
                    // or 1, it then takes the final else branch below.
                    int docReqd = -1;
                    try {
                        docReqd = jObject.getInt("docReqd");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A missing or non-boolean docNumberReq is stored as false.
                    boolean docNumberReq = false;
                    try {
                        docNumberReq = jObject.getBoolean("docNumberReq");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PreferenceUtility.setBooleanValue(Covid19FormPage.this, "DocNumberReq", docNumberReq, "TruMe_Access_Point");

                    // docReqd 1 sends the user to pick and capture a document. docReqd 0 fetches
                    // the user's document when the reply gives its type and revision.
                    if (docReqd == 1) {
                        startActivity(new Intent(Covid19FormPage.this, SelectDocumentActivity.class));
                        finish();
                    } else if (docReqd == 0) {
                        String docType = "";
                        int revisionNo = -1;
                        // Both values are read in one try block. If docType is read but revisionNo
                        // is missing, revisionNo stays -1 and the pass-type routing below runs
                        // instead of the fetch.
                        try {
                            docType = jObject.getString("docType");
                            revisionNo = jObject.getInt("revisionNo");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if (docType != null && !docType.equals("") && revisionNo != -1) {
                            // A new progress dialog is needed because the one from onClickNext was
                            // dismissed at the top of this method. handleGetDocumentResponse
                            // dismisses this one.
                            ProgressDialogUtility.show(Covid19FormPage.this, "Please wait..");
                            JSONObject jo = createJsonToGetDoc(getUserModel.getResponse().getId(), revisionNo, docType);
                            new ServerCall().makeServerCall(Covid19FormPage.this, "GET_DOCUMENT", jo, "/api/AppUserDocs/getDoc");

                        } else {
                            // PassType "0" goes to host mobile entry, "1" to the sub-location
                            // choice from the local database, and "2" to host details with the
                            // back button hidden. Any other value leaves this screen open with no
                            // further step.
                            String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                            if (passType.equals("0")) {
                                startActivity(new Intent(Covid19FormPage.this, EnterHostMobile.class));
                                finish();
                            } else if (passType.equals("1")) {
                                getSubLocationFromDB();
                            } else if (passType.equals("2")) {
                                startActivity(new Intent(Covid19FormPage.this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                finish();
                            }

                        }


                    } else {
                        // no document step: continue with the configured pass type
                        String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                        if (passType.equals("0")) {
                            startActivity(new Intent(Covid19FormPage.this, EnterHostMobile.class));
                            finish();
                        } else if (passType.equals("1")) {
                            getSubLocationFromDB();
                        } else if (passType.equals("2")) {
                            startActivity(new Intent(Covid19FormPage.this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                            finish();
                        }
                    }
                    break;
                case 2:
                    MyUtility.alertDialogForAgcId(this, "Error", "Unable to connect to server");
                    break;
            }

        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }

    }

    /**
     * Builds the GET_DOCUMENT body: the user id from the GET_USER reply plus the document type and
     * revision number from the same reply.
     */
    private JSONObject createJsonToGetDoc(String userId, int revisionNo, String docType) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("revisionNo", revisionNo);
            jsonObject.put("docType", docType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * Reads sub-locations from the local database by column index 1 to 6; column 0 is not used.
     * The rows replace subLocationList. An empty result does nothing, and this screen stays open.
     */
    private void getSubLocationFromDB() {
        subLocationList.clear();
        Cursor cursor = MyDbHelper.getInstance(this).getSubLocData();
        while (cursor.moveToNext()) {
            SubLocationModel subLocationModel = new SubLocationModel();
            SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();
            subLocationModel.setAddress(cursor.getString(1));
            subLocationModel.setName(cursor.getString(2));
            subLocationModel.setId(cursor.getString(3));
            subLocationModel.setTruMeLocationId(cursor.getString(4));
            config.setPassConfig(cursor.getInt(5));
            config.setIsPrivate(cursor.getInt(6));
            subLocationModel.setConfig(config);
            subLocationList.add(subLocationModel);
        }
        cursor.close();

        if (!subLocationList.isEmpty()) {
            // List.sort exists only from API 24, so on older devices the list keeps database
            // order. Names are compared lowercased, so "beta" and "Alpha" sort as Alpha, then
            // beta.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel subLocationModel, SubLocationModel t1) {
                        return subLocationModel.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
                    }
                });
            }
            // With exactly one sub-location the list screen is skipped. isPrivate 1, or isPrivate
            // 0 with passConfig 0 or 1, opens pass creation at position 0. isPrivate 0 with
            // passConfig 2 stores the model in MyUtility and opens host details for that location.
            // Any other value starts nothing and leaves this screen open.
            if (subLocationList.size() == 1) {
                int isPrivate = subLocationList.get(0).getConfig().getIsPrivate();
                switch (isPrivate) {
                    case 0:
                        int passType = subLocationList.get(0).getConfig().getPassConfig();
                        switch (passType) {
                            case 0:
                                startActivity(new Intent(this, CreatePassActivity.class)
                                        .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                        .putExtra("Position", 0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", true));
                                finish();
                                break;

                            case 1:
                                startActivity(new Intent(this, CreatePassActivity.class)
                                        .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                        .putExtra("Position", 0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", true));
                                finish();
                                break;

                            case 2:
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true).putExtra("OfficeLoc", true)
                                        .putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId()));
                                finish();
                                break;

                        }

                        break;

                    case 1:
                        startActivity(new Intent(this, CreatePassActivity.class)
                                .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                .putExtra("Position", 0)
                                .putExtra("SubLocation", true)
                                .putExtra("HideBack", true));
                        finish();
                        break;
                }

            } else {
                // Two or more sub-locations go to the list screen so the user can choose one.
                startActivity(new Intent(this, SubLocationActivity.class).putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList)
                        .putExtra("SubLocation", true));
                finish();
            }

        }
    }

    /**
     * Status 1 fetches the user again, and the progress dialog stays up until that reply is
     * handled. With no connection, the progress dialog is dismissed and an alert is shown. Status
     * 0 and any other status dismiss the progress dialog and show their own message.
     */
    private void handleUpdateUserResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int status = object.getInt("status");
            if (status == 1) {
                if (MyUtility.checkConnection(this)) {
                    makeServerCallToGetUser();
                } else {
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection. Please try again later.");
                }
            } else if (status == 0) {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Unable to update user.");
            } else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while updating user.");

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the user again using the mobile number and country code from CREATE_USER_INFO and
     * the location id from the access-point preferences. The reply reaches handleGetUserResponse
     * under the tag GET_USER.
     */
    private void makeServerCallToGetUser() {
        JSONObject reqObj = new JSONObject();
        try {
            String mobileNo = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "mobileNo");
            String countyCode = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "countryCode");
            reqObj.put("countryCode", countyCode);
            reqObj.put("mobileNo", mobileNo);
            reqObj.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            // A failed put only prints the trace; the request is still sent with the fields added
            // before the failure.
            e.printStackTrace();
        }

        new ServerCall().makeServerCall(this, "GET_USER", reqObj, "/api/AppUsers/getUser");
    }

    /**
     * The progress dialog is dismissed first. With no network response or no body, such as a
     * timeout or no connection, a generic alert is shown. A 401 returns without any alert. Any
     * other status code appears in the alert title, so 500 gives "Error 500".
     */
    private void handleResponseError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        NetworkResponse response = error.networkResponse;
        if (response == null || response.data == null) {
            if (!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            return;
        }

        if (response.statusCode == 401)
            return;

        if (!isFinishing())
            MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
    }

    /**
     * Called by the date picker with the chosen parts. validFrom picks the target field,
     * DateFormatterUtility builds the text and the shared dialog is dismissed. Focus is requested
     * when the text comes out empty, but clearFocus follows in every branch, so the field never
     * keeps focus. A validFrom of 0 writes nothing.
     */
    @Override
    public void onReceiveDate(String day, String month, String year) {
        if (validFrom == 1) {
            testedOnDate.setText(DateFormatterUtility.formatDate(day, month, year));
            if (testedOnDate.getText().toString().matches("")) {
                testedOnDate.requestFocus();
            }
            testedOnDate.clearFocus();
            datePickerDialog.dismiss();
        } else if (validFrom == 2) {
            symptomsDate.setText(DateFormatterUtility.formatDate(day, month, year));
            if (symptomsDate.getText().toString().matches("")) {
                symptomsDate.requestFocus();
            }
            symptomsDate.clearFocus();
            datePickerDialog.dismiss();

        } else if (validFrom == 3) {
            quarantineFromDate.setText(DateFormatterUtility.formatDate(day, month, year));
            if (quarantineFromDate.getText().toString().matches("")) {
                quarantineFromDate.requestFocus();
            }
            quarantineFromDate.clearFocus();
            datePickerDialog.dismiss();
        } else if (validFrom == 4) {
            quarantineTillDate.setText(DateFormatterUtility.formatDate(day, month, year));
            if (quarantineTillDate.getText().toString().matches("")) {
                quarantineTillDate.requestFocus();
            }
            quarantineTillDate.clearFocus();
            datePickerDialog.dismiss();
        }
    }
    //region Handlers
    private Handler handler = new Handler();
    /**
     * The repeating prompt task, kept in a field so that it can repost itself every 60 seconds.
     */
    private Runnable runnable;
    /**
     * True from the moment a prompt is shown until Yes is pressed. The 10-second timer ends the
     * session only while it is still true.
     */
    private boolean cancelDialog = true;
    /**
     * The first prompt appears after two minutes (2*60000 ms), then again every 60 seconds while
     * this screen is in the foreground, and each prompt dismisses any older one still open. If
     * there is no answer within 10 seconds, or No is pressed, "Transaction Cancelled" is shown and
     * mobile-number entry opens; Yes only closes the prompt. For example, opening at 0 s gives
     * prompts at 120 s and 180 s, and an auto-cancel at 130 s if the first goes unanswered.
     */
    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(Covid19FormPage.this);
                // Not cancelable, so back presses and outside touches cannot close it without an
                // answer; such a dismissal would leave cancelDialog true and end the session 10
                // seconds later.
                builder.setCancelable(false);
                builder.setMessage(R.string.do_you_want_to_continue);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                cancelDialog = false;

                            }
                        });

                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(Covid19FormPage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(Covid19FormPage.this, EnterMobileActivity.class));
                                finish();
                            }
                        });
                alertDialog = builder.show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if(cancelDialog){
                            Toast.makeText(Covid19FormPage.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(Covid19FormPage.this, EnterMobileActivity.class));
                            finish();
                        }else {
                            return;
                        }
                    }
                },10000);
                // Schedules the next prompt 60 seconds after this one, whatever the answer.
                handler.postDelayed(runnable, 60000);
            }
        }, 2*60000);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Restart the idle countdown dropped in onPause.
        handler.removeCallbacksAndMessages(null);
        timeValidation();
    }

    /**
     * Removing every pending callback stops both the repeating prompt and any pending 10-second
     * auto-cancel while the screen is not visible. onResume then starts a fresh two-minute
     * countdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //endregion

}
