/*
 * Lets a user request an out pass. It fills the start date and time with the current moment, loads
 * pass types from the local database filtered by the member's gender, and derives the end date and
 * time from the chosen type's validity. The member and the reporting manager come from Intent
 * extras; without a manager id the approver card is hidden and submission stops. On submit it
 * checks the times, builds a JSON event with the member and the manager as participants, and posts
 * it through ServerCall. A status of 1 swaps the form for an animated tick. The shared validFrom
 * flag tells the shared date and time callbacks which pair of fields to fill.
 */
package com.dorvetec.mobile.android.truMePod.Activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.HomeCheckInOutActivity;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.HttpRequest.VolleyRequestUtility;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.AlertDialogBuilderUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DateAndTimeUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DateFormatterUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DatePickerUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.Utility.TimeFormatterUtility;
import com.dorvetec.mobile.android.truMePod.Utility.TimePickerUtility;
import com.dorvetec.mobile.android.truMePod.model.EmployeeDetailModel;
import com.dorvetec.mobile.android.truMePod.model.OutPassTypeModel;
import com.dorvetec.mobile.android.truMePod.model.ParticipantsBeanModel;
import com.dorvetec.mobile.android.truMePod.model.RqHeaderModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the listener for the date picker, the time picker, Volley and
 * ServerCall, so each of their results comes back into one of the callback methods below.
 */
public class CreateOutPassActivity extends AppCompatActivity implements VolleyRequestUtility.VolleyRequestListener, DatePickerUtility.DatePickerListener, TimePickerUtility.TimePickerListener, ServerCall.ServerCallListener, View.OnClickListener {
    private Toolbar toolbar;
    private Button done, cancel, tickDone;
    private ImageView backImage, imageView;
    private Spinner leaveTypeSpinner;
    private EditText validFromDate, validFromTime, validTillDate, validTillTime, passPurpose;
    private int dailyApprovalLimit = 0;
    private int passApprovedToday = 0;
    private RelativeLayout showTick;
    private TextView hostName, hostNumber, mOrgName, mLocAddress, outApprovalLimit, outApprovalToday;
    private LinearLayout approverLayout;
    private EditText description;
    private List<EmployeeDetailModel> empResponse;
    private DatePickerDialog datePickerDialog;
    /**
     * Set to 1 when a start field is touched and to 0 when an end field is touched; onReceiveDate
     * and onReceiveTime read it to choose the target field. Its default of 0 points callbacks at
     * the end fields.
     */
    private int validFrom;
    private String leaveType, leaveDescription, leaveLabel, duration;
    private CardView leaveApproverCard;
    /**
     * Copied from the selected pass type. A value of 1 makes the end fields editable and stops the
     * automatic recomputation of the end time; any other value locks them and keeps recomputing.
     */
    private int flexible;
    private String outPassId;
    private LinearLayout mainCard;

    /**
     * These defaults are replaced in getIntentValue by getStringExtra results, which are null for
     * any missing extra.
     */
    public String memberorgUserId = "", membergender = "", memberuserId = "", membername = "", memberemailId = "", membercountryCode = "", membermobileNo = "";
    public String rmanagerName = "", rmanagerOrgUserId = "", rmgrcountryCode = "", rmgrmobileNo = "", rmanagerUserId = "", rmanagerEmail = "";
    private String locId;
    /**
     * Index into outPassTypeList; it matches spinner positions because the spinner adapter is
     * built from the same sorted list.
     */
    private int selectedLeavePostion;
    private String orgName;
    private String locName;
    private String orgId;
    private int orgIndex, locationIndex, position;
    /**
     * Holds only the rows that pass the gender filter, in sorted order, so spinner position N is
     * element N here.
     */
    private List<OutPassTypeModel> outPassTypeList = new ArrayList<>();
    /**
     * Cleared on every submit and then refilled by setData and addHost, so repeated taps on Done
     * do not pile up participants.
     */
    private List<ParticipantsBeanModel> participants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups must come first because every later step touches the fields. The start
        // fields are filled before getIntentValue loads the pass types, so the end time derived on
        // spinner selection starts from the current date and time.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_out_pass);
        initView();
        initListener();
        setCurrentTimeAndDate();
        getIntentValue();
        setOnClickDateFrom();
        setOnClickTimeFrom();
        setOnClickDateTill();
        setOnClickTimeTill();
    }

    /**
     * Caches every view reference used elsewhere; a missing id in the layout would surface later
     * as a NullPointerException where the field is used.
     */
    private void initView() {
        imageView = findViewById(R.id.iv_tick);
        mainCard = findViewById(R.id.main_card_cpt);
        showTick = findViewById(R.id.rl_show_tick);
        cancel = (Button) findViewById(R.id.out_pass_cancel2);
        done = (Button) findViewById(R.id.out_pass_done2);
        tickDone = (Button) findViewById(R.id.btn_out_pass_tick_done);
        validFromDate = (EditText) findViewById(R.id.create_pass_validfrom_date1);
        validFromTime = (EditText) findViewById(R.id.create_pass_validfrom_time1);
        validTillDate = (EditText) findViewById(R.id.create_pass_validtill_date1);
        validTillTime = (EditText) findViewById(R.id.create_pass_validtill_time1);
        passPurpose = (EditText) findViewById(R.id.et_pass_purpose);
        hostName = (TextView) findViewById(R.id.tv_leave_host_name);
        hostNumber = (TextView) findViewById(R.id.tv_leave_host_number);
        leaveTypeSpinner = (Spinner) findViewById(R.id.spinner_leave_type);
        description = (EditText) findViewById(R.id.et_leave_description);
        leaveApproverCard = (CardView) findViewById(R.id.cv_leave_approver);
        approverLayout = (LinearLayout) findViewById(R.id.approver_layout);
        hostName = (TextView) findViewById(R.id.tv_leave_host_name);
        hostNumber = (TextView) findViewById(R.id.tv_leave_host_number);
        backImage = (ImageView) findViewById(R.id.iv_back_enter_host_detail);
        // The back image behaves like the system back button.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    private void initListener() {
        // The activity itself is the click listener for all three buttons, and onClick tells them
        // apart by view id.
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);
        tickDone.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views with any other id are ignored.
        switch (v.getId()) {
            case R.id.out_pass_done2:
                onClickDone();
                break;
            case R.id.btn_out_pass_tick_done:
                onClickTickDone();
                break;
            case R.id.out_pass_cancel2:
                onClickCancel();
                break;
        }
    }

    private void setToolbar() {
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // SRC_ATOP recolours only the arrow's painted pixels with backgroundColor and keeps its
        // transparent areas clear.
        final Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.back);
        backArrow.setColorFilter(ContextCompat.getColor(this, R.color.backgroundColor), PorterDuff.Mode.SRC_ATOP);
        if (this.getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void volleyRequestResponse(JSONObject response, String urlName) {
        // Only the reporting manager response is handled. The finishing check comes before the
        // dialog dismissal, so nothing touches a closing window; other URL names fall through with
        // no action.
        switch (urlName) {
            case "GET_REPORTING_MANAGER_OUTPASS_V2":
                if (this.isFinishing())
                    return;
                ProgressDialogUtility.dismiss();
                handlerRmResponse(response);
        }
    }

    public void handlerRmResponse(JSONObject response) {
        try {
            // Walks msg → requestProcesses → response. Any missing key throws JSONException, which
            // is caught and only printed.
            JSONObject jsonObject = new JSONObject(response.toString())
                    .getJSONObject("msg")
                    .getJSONObject("requestProcesses")
                    .getJSONObject("response");

            String locationName = jsonObject.getString("locationName");
            String url = jsonObject.getString("url");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getIntentValue() {
        // All extras are read inside one try block, so an exception partway leaves the remaining
        // fields at their previous values and skips loading the pass types.
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A missing "rmuserId" extra leaves this null, which is treated like an empty id
                // below.
                rmanagerUserId = intent.getStringExtra("rmuserId");
                rmanagerOrgUserId = intent.getStringExtra("rmOrgUserId");
                rmanagerName = intent.getStringExtra("rmName");
                rmgrcountryCode = intent.getStringExtra("rmcountryCode");
                rmgrmobileNo = intent.getStringExtra("rmMobile");
                rmanagerEmail = intent.getStringExtra("rmemailId");

                memberuserId = intent.getStringExtra("UserId");
                memberorgUserId = intent.getStringExtra("OrgUserId");
                try {
                    // The full name is the first name, a space and the last name; "first" and
                    // "last" give "first last".
                    membername = intent.getStringExtra("firstName");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    membername = membername + " " + intent.getStringExtra("lastName");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                membercountryCode = intent.getStringExtra("userCountryCode");
                memberemailId = intent.getStringExtra("userEmail");
                membermobileNo = intent.getStringExtra("userMobileNo");
                membergender = intent.getStringExtra("gender");
                // A null or empty manager id hides the approver card and warns the user.
                // onClickDone repeats the same check to block submission.
                if (rmanagerUserId == null || rmanagerUserId.isEmpty()) {
                    leaveApproverCard.setVisibility(View.GONE);
                    MyUtility.showToast(this, "Reporting Manager of the Employee Not Found");
                } else {
                    leaveApproverCard.setVisibility(View.VISIBLE);
                    hostNumber.setText(rmgrmobileNo);              //set leave approver details
                    hostName.setText(rmanagerName);
                }
                // Runs after membergender is set, because the pass type filter compares each row
                // against it.
                getOutPassTypeFromDB();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getOutPassTypeFromDB() {
        // Columns 1 to 6 are read as id, name, gender, validity, flexible and status; column 0 is
        // not used.
        Cursor cursor = MyDbHelper.getInstance(this).getOutPassType();
        while (cursor.moveToNext()) {
            OutPassTypeModel outPass = new OutPassTypeModel();
            outPass.setId(cursor.getString(1));
            outPass.setName(cursor.getString(2));
            outPass.setGender(cursor.getString(3));
            outPass.setValidity(cursor.getInt(4));
            outPass.setFlexible(cursor.getInt(5));
            outPass.setStatus(cursor.getInt(6));

            String gender;
            // If reading the gender column throws, the row is treated as open to everyone.
            try {
                gender = cursor.getString(3);
            } catch (Exception e) {
                e.printStackTrace();
                gender = "all";
            }
            // A row is kept when its gender matches the member's ignoring case, or when it is
            // "all". For example "MALE" matches a member gender of "male".
            if (gender.equalsIgnoreCase(membergender) || gender.equalsIgnoreCase("all"))
                outPassTypeList.add(outPass);
        }
        // The cursor is closed only after the loop has built the whole list.
        cursor.close();
        if (!outPassTypeList.isEmpty()) {
            // List.sort exists only from API 24, so older devices keep the database order. The
            // comparison lowercases both names, so "bank" sorts before "Medical".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                outPassTypeList.sort(new Comparator<OutPassTypeModel>() {
                    @Override
                    public int compare(OutPassTypeModel o1, OutPassTypeModel o2) {
                        String name1 = o1.getName(), name2 = o2.getName();
                        return name1.toLowerCase().compareTo(name2.toLowerCase());
                    }
                });
            }
            // The name list is built after sorting, so each label's position equals its model's
            // index in outPassTypeList.
            List<String> outPassNameTypeList = new ArrayList<>();
            for (int i = 0; i < outPassTypeList.size(); i++) {
                outPassNameTypeList.add(outPassTypeList.get(i).getName());
            }
            setPassType(outPassNameTypeList);
        }
    }

    private void setPassType(List<String> outPassType) {
        // A null or empty list leaves the spinner without an adapter.
        if (null == outPassType || outPassType.isEmpty())
            return;
        setPassTypeSpinner(outPassType);
    }

    private void setPassTypeSpinner(List<String> outPassType) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, outPassType);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leaveTypeSpinner.setAdapter(adapter);
        // Android usually reports an initial selection once the adapter is set, so the first
        // type's settings and end time are applied without a tap.
        leaveTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                leaveType = parent.getSelectedItem().toString();
                // The model's name replaces the spinner text; both come from the same position in
                // the same list.
                leaveType = outPassTypeList.get(position).getName();
                outPassId = outPassTypeList.get(position).getId();
                flexible = outPassTypeList.get(position).getFlexible();
                // Enabling or disabling the end fields also decides whether their touch listeners
                // run, since a disabled view does not dispatch touches to its OnTouchListener.
                if (flexible == 1) {
                    validTillTime.setEnabled(true);
                    validTillDate.setEnabled(true);
                } else {
                    validTillTime.setEnabled(false);
                    validTillDate.setEnabled(false);
                }

                selectedLeavePostion = position;
                // Recomputes the end fields on every selection, which overwrites any end date or
                // time entered earlier, even for flexible types.
                setPassValidTillTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setPassValidTillTime() {
        String validFrom, valTillDate, valTillStr;
        try {
            // The start date and time text become one timestamp. The selected type's validity and
            // that timestamp go to addMinutesInDate, and the result is split back into local date
            // and time strings for the two end fields.
            validFrom = DateAndTimeUtility.getStartEndTimestamp(validFromDate.getText().toString(), validFromTime.getText().toString());
            valTillStr = DateAndTimeUtility.addMinutesInDate(outPassTypeList.get(selectedLeavePostion).getValidity(), validFrom);
            valTillDate = DateAndTimeUtility.getLocalDate(valTillStr);

            // The local variable validFrom is reused here to hold the end time text.
            validFrom = DateAndTimeUtility.getLocalTime(valTillStr);
            validTillDate.setText(valTillDate);
            validTillTime.setText(validFrom);
        } catch (Exception e) {
            // Any parse failure leaves both end fields as they were.
            e.printStackTrace();
        }
    }

    private void addAppUser() {
        try {
            passPurpose.setText(String.format("Pass Request From : ", membername));
            ParticipantsBeanModel participantBean = RqHeaderModel.setParticipantValues(
                    "Member",
                    memberuserId, membername,
                    memberemailId, membermobileNo,
                    "Accepted", membercountryCode,
                    "",
                    ""
            );
            participants.add(participantBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to the participants field, not to a passed list; onClickDone passes that same field
     * into setData, so the manager follows the member in one list.
     */
    private void addHost() {
        ParticipantsBeanModel participantBeanHost = new ParticipantsBeanModel();
        participantBeanHost.setRole("Facilitator");
        participantBeanHost.setUserId(rmanagerUserId);
        participantBeanHost.setName(rmanagerName);
        // The manager's email is sent blank and the status starts as Pending. A missing country
        // code extra falls back to "91".
        participantBeanHost.setEmailId("");
        participantBeanHost.setOrgUserId(rmanagerOrgUserId);
        participantBeanHost.setMobileNo(rmgrmobileNo);
        participantBeanHost.setStatus("Pending");
        participantBeanHost.setCountryCode((rmgrcountryCode != null) ? rmgrcountryCode : "91");
        participantBeanHost.setSmsStatus(0);

        participants.add(participantBeanHost);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickDateFrom() {
        // Each touch hides the keyboard. ACTION_DOWN opens a fresh picker, records which field
        // asked, and returns false so the EditText still gets the press. Every other action
        // returns true, so the EditText never handles the rest of the gesture.
        validFromDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MyUtility.hideKeyboard(CreateOutPassActivity.this);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The start date uses getDatePickerDialogForCOVID19, while the end date uses
                    // getDatePickerDialog with an empty argument. The dialog is kept in
                    // datePickerDialog so onReceiveDate can dismiss it.
                    datePickerDialog = DatePickerUtility.getDatePickerDialogForCOVID19(CreateOutPassActivity.this);
                    datePickerDialog.show();
                    validFrom = 1;
                    return false;
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickTimeFrom() {
        validFromTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MyUtility.hideKeyboard(CreateOutPassActivity.this);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The time dialog is not stored; onReceiveTime only needs validFrom to know
                    // which field to fill.
                    TimePickerUtility.getTime(CreateOutPassActivity.this).show();
                    validFrom = 1;
                    return false;
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickDateTill() {
        validTillDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MyUtility.hideKeyboard(CreateOutPassActivity.this);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    datePickerDialog = DatePickerUtility.getDatePickerDialog(CreateOutPassActivity.this, "");
                    datePickerDialog.show();
                    validFrom = 0;
                    return false;
                }
                return true;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnClickTimeTill() {
        validTillTime.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MyUtility.hideKeyboard(CreateOutPassActivity.this);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    TimePickerUtility.getTime(CreateOutPassActivity.this).show();
                    validFrom = 0;
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onReceiveDate(String day, String month, String year) {
        // matches("") is true only for an empty string. Focus moves to the paired time field only
        // when that field is still blank.
        if (validFrom == 1) {
            String date = DateFormatterUtility.formatDate(day, month, year);
            validFromDate.setText(date);
            if (validFromTime.getText().toString().matches(""))
                validFromTime.requestFocus();
            validFromDate.clearFocus();
            datePickerDialog.dismiss();
        } else {
            String date = DateFormatterUtility.formatDate(day, month, year);
            validTillDate.setText(date);
            if (validTillTime.getText().toString().matches(""))
                validTillTime.requestFocus();
            validTillDate.clearFocus();
            datePickerDialog.dismiss();
        }
        // For non-flexible types, any date change recomputes the end from the start. A new start
        // date therefore shifts the end by the same amount.
        if (flexible != 1)
            setPassValidTillTime();
    }

    @Override
    public void onReceiveTime(int hourOfDay, int minute) {
        // Picks the start or end time field from validFrom, formatted by TimeFormatterUtility.
        if (validFrom == 1) {
            String time = TimeFormatterUtility.getFormattedTime(hourOfDay, minute);
            validFromTime.setText(time);
        } else {
            String time = TimeFormatterUtility.getFormattedTime(hourOfDay, minute);
            validTillTime.setText(time);
        }
        // Same rule as for dates: a fixed-validity pass keeps its end tied to the start plus
        // validity.
        if (flexible != 1)
            setPassValidTillTime();
    }

    private void setCurrentTimeAndDate() {
        Calendar calendar = Calendar.getInstance();
        String formattedTime = TimeFormatterUtility.getFormattedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        validFromTime.setText(formattedTime);            //display local time

        // Locale.US keeps the digits ASCII. The dd-MM-yyyy pattern gives two-digit day and month,
        // then a four-digit year, which is the format the timestamp helpers read back.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        String currentDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        validFromDate.setText(currentDate);            //display local date
    }

    public void onClickTickDone() {
        // finishAffinity closes this activity and the ones below it in the task, so Back from the
        // home screen cannot return to this form.
        startActivity(new Intent(this, HomeCheckInOutActivity.class));
        finishAffinity();
    }

    public void onClickDone() {
        MyUtility.hideKeyboard(this);

        // The purpose is always overwritten with the member's name, so the emptiness check below
        // never fails on it. passTypeStr is fixed to "Multiple", so that check never fails on it
        // either.
        passPurpose.setText("Pass Request From : " + membername);
        String validFromDateStr = validFromDate.getText().toString();
        String validFromTimeStr = validFromTime.getText().toString();
        String validTillDateStr = validTillDate.getText().toString();
        String validTillTimeStr = validTillTime.getText().toString();
        String passPurposeStr = passPurpose.getText().toString();
        String passTypeStr = "Multiple";
        leaveDescription = description.getText().toString().trim();

        // A missing manager stops submission before any validation or request.
        if (rmanagerUserId == null || rmanagerUserId.isEmpty()) {
            MyUtility.showToast(this, "Reporting Manager of the Employee Not Found");
            return;
        }

        if (validFromDateStr.matches("") || validFromTimeStr.matches("") ||
                validTillDateStr.matches("") || validTillTimeStr.matches("") ||
                passPurposeStr.matches("") || passTypeStr.matches("")) {
            MyUtility.showToast(this, "Please fill all details");
        } else {
            // Both timestamps and the duration are computed before validation. The duration string
            // is parsed back to an integer in setData.
            String eventStartDate = DateAndTimeUtility.getStartEndTimestamp(validFromDateStr, validFromTimeStr);
            String eventEndDate = DateAndTimeUtility.getStartEndTimestamp(validTillDateStr, validTillTimeStr);
            duration = String.valueOf(MyUtility.eventDuration(eventStartDate, eventEndDate));

            // The checks run in order: start after now, end after now, end after start. Each
            // failure clears one field so the user must pick it again, and only the first failing
            // rule is reported.
            if (!MyUtility.isValidStartDate(DateAndTimeUtility.getStartEndTimestamp(validFromDateStr, validFromTimeStr))) {
                MyUtility.showToast(this, "Start time must be greater than current time");
                validFromTime.setText("");
                return;
            } else if (!MyUtility.isValidStartDate(eventEndDate)) {
                MyUtility.showToast(this, "End time must be greater than current time");
                validTillDate.setText("");
                return;
            } else if (!MyUtility.isEndDateGtStartDate(eventStartDate, eventEndDate)) {
                MyUtility.showToast(this, "End time must be greater than start time");
                validTillDate.setText("");

            } else {
                // Cleared before rebuilding so a second submit does not send duplicate
                // participants.
                participants.clear();
                String data = setData(participants, eventStartDate, eventEndDate, passPurposeStr, duration);
                // setData returns an empty string after it has already shown its own error, so
                // nothing is sent in that case.
                if (!data.equals("")) {
                    if (MyUtility.checkConnection(this)) {
                        makeServerCallToCreateOutPass(data);
                    } else {
                        MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection");
                    }
                }
            }
        }
    }

    private void makeServerCallToCreateOutPass(String data) {
        JSONObject object = null;
        try {
            // The Gson output is parsed into a JSONObject because ServerCall takes one. The
            // CREATE_OUTPASS code comes back in serverCallResponse or serverCallError.
            object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "CREATE_OUTPASS", object, "/api/AppEvents/createOutPass");
    }

    private String setData(List<ParticipantsBeanModel> participantList, String eventStartDate, String eventEndDate, String purposeOfVisit, String duration) {
        try {
            // The header carries creation and modification stamps from getStamp. The member is
            // both creator and modifier, coordinates are fixed at 0.0, and the source is marked as
            // kiosk.
            RqHeaderModel.AppEventBean.HeaderBean headerBean = new RqHeaderModel.AppEventBean.HeaderBean();
            headerBean.setVersionNo("0");
            headerBean.setModificationNo("1");
            headerBean.setCreated(MyUtility.getStamp());
            headerBean.setCreatedBy(memberuserId);
            headerBean.setModifiedBy(memberuserId);
            headerBean.setCreateLat("0.0");
            headerBean.setCreateLong("0.0");
            headerBean.setCreateSource("kiosk");
            headerBean.setModifiedSource("kiosk");
            headerBean.setModified(MyUtility.getStamp());
            headerBean.setModifiedLat("0.0");
            headerBean.setModifiedLong("0.0");
            headerBean.setAppVersion("ver 3.0.4");
            headerBean.setOs("Android");

            ArrayList<RqHeaderModel.AppEventBean.DataBean.AccessScanDetailsBean> accessScanDetailsBean = new ArrayList<>();
            // The member goes into the passed list first with status Accepted; addHost then
            // appends the manager as Facilitator.
            ParticipantsBeanModel participantBean = RqHeaderModel.setParticipantValues("Member", memberuserId, membername, memberemailId, membermobileNo, "Accepted", membercountryCode, "", "");
            participantList.add(participantBean);
            addHost();

            RqHeaderModel.AppEventBean.DataBean dataBean = new RqHeaderModel.AppEventBean.DataBean();
            dataBean.setEventType("Pass");
            dataBean.setEventSubType("Multiple");
            // The scan details list is sent empty.
            dataBean.setAccessScanDetails(accessScanDetailsBean);
            dataBean.setEventDate(eventStartDate);
            // A duration that is not a whole number throws NumberFormatException. The catch below
            // turns that into an error dialog and an empty result.
            dataBean.setEventDuration(Integer.parseInt(duration));
            dataBean.setEventEndDate(eventEndDate);
            dataBean.setEventPurpose(purposeOfVisit);
            dataBean.setEventStatus("Requested");
            dataBean.setIsLeave(0);
            dataBean.setIsOutPass(1);
            dataBean.setOutPassType(leaveType);
            dataBean.setEventDesc(leaveDescription);
            dataBean.setOutPassTypeId(outPassId);
            dataBean.setEventStatus("Requested");
            dataBean.setEventTimezone(MyUtility.getZone());
            dataBean.setParticipants(participantList);

            RqHeaderModel.AppEventBean appEventBean = new RqHeaderModel.AppEventBean();
            // A random UUID per call means each submit creates a distinct event, even after a
            // failed earlier attempt.
            appEventBean.setId(UUID.randomUUID().toString());
            appEventBean.setData(dataBean);
            appEventBean.setDeleted(0);
            appEventBean.setHeader(headerBean);
            appEventBean.setModified(MyUtility.getStamp());
            // The location id is read from preferences written elsewhere under TruMe_Access_Point
            // / LOCATION_ID.
            appEventBean.setLocationId(PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            appEventBean.setSource("fromKiosk");

            Gson gson = new Gson();
            return gson.toJson(appEventBean);
        } catch (Exception e) {
            // The dialog is shown only while the activity is still alive, to avoid showing it on a
            // finishing window.
            if(!isFinishing()){
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating pass. Please try again.");
            }
            e.printStackTrace();
            return "";
        }
    }

    public void onClickCancel() {
        // Same exit as the tick button: open home and clear this task's activity stack.
        startActivity(new Intent(this, HomeCheckInOutActivity.class));
        finishAffinity();
    }

    @Override
    public void serverCallResponse(String response, String serviceCode) {
        // Only CREATE_OUTPASS is handled, and nothing is done once the activity is finishing.
        switch (serviceCode) {
            case "CREATE_OUTPASS":
                if(this.isFinishing())
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Status 1 hides the form, shows the tick layout and starts the tick
                    // drawable's animation. The cast needs the drawable to implement Animatable; a
                    // ClassCastException is caught below.
                    if (jsonObject.getInt("status") == 1) {
                        mainCard.setVisibility(View.GONE);
                        showTick.setVisibility(View.VISIBLE);
                        ((Animatable) imageView.getDrawable()).start();
                    } else {
                        // Any other status shows an error dialog, posted through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialogBuilderUtility.createAlertDialog(CreateOutPassActivity.this, "Error", "Error in Creating OutPass");
                            }
                        });
                    }
                } catch (Exception e) {
                    // A non-JSON body or a missing status key lands here and is only printed.
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void serverCallError(VolleyError error, String requestName) {
        // Every ServerCall failure, whatever its request name, goes through the same handler.
        handleUpcomingEventError(error);
    }

    private void handleUpcomingEventError(VolleyError error) {
        // The progress dialog is dismissed first so the error alert is not hidden behind it.
        ProgressDialogUtility.dismiss();
        NetworkResponse errorResponse = error.networkResponse;
        // When the error carries a response body, the HTTP status goes into the title, for example
        // "Error 500". Otherwise a generic "Error" title is used.
        if (errorResponse != null && errorResponse.data != null) {
            int statusCode = errorResponse.statusCode;
            if(!isFinishing()){
                MyUtility.alertDialogForAgcId(this, "Error "+ errorResponse.statusCode, "Something went wrong. Please try again later.");
            }
        } else {
            if(!isFinishing())
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
        }
    }

    @Override
    public void volleyRequestError(VolleyError error, String urlName) {

    }
}
