/*
 * Collects a visitor's full name, an optional company and a captured photo on a full-screen
 * screen, then creates or updates that user on the server and moves on to the next registration
 * step. onCreate decodes the photo handed over through MyUtility. onResume reloads the mobile
 * number, email and update flag from the CREATE_USER_INFO preferences, and onClickNext turns the
 * form into a create or update request. Each server reply comes back through serverCallResponse or
 * serverCallError, keyed by a request tag. A successful create or update is chained into GET_USER,
 * whose reply picks the COVID form, document capture, a stored-document fetch, or a host or
 * sub-location screen. Alongside this, a Handler-driven idle prompt sends the user back to
 * EnterMobileActivity when nobody answers it.
 */
package com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.Activity.Covid19FormPage;
import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginSelfRegistration;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;
import com.dorvetec.mobile.android.truMePod.sqliteDb.MyDbHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the camera button, its own alert-dialog callback for the
 * session-expired dialog, and its own Volley result listener for every request it fires.
 */
public class CreateNewUserActivity extends AppCompatActivity implements View.OnClickListener, MyUtility.AlertDialogListener, ServerCall.ServerCallListener {

    /**
     * The form inputs: the full-name field, which is later split into first and last name, and the
     * company field, which is hidden for residence locations.
     */
    private EditText mFirstName,companyName;
    /**
     * fName holds the raw full-name text the last time it was read (openCamera, onClickNext or
     * onResume); validationForCreateUser checks this value, not the live field.
     */
    private String fName,emailId;
    private CircleImageView circleImageView;
    private ImageButton openCamera;
    /**
     * Static, so the rotated and resized photo outlives this activity instance; it is rebuilt from
     * the captured bytes each time getIntentValue runs.
     */
    private static Bitmap rotatedBitmap;
    /**
     * The bitmap that validationForCreateUser checks for null; it is set from the captured bytes
     * or, when the ImageAvailable extra is set, from the stored user image.
     */
    private Bitmap bitmap;
    /**
     * The Base64 image sent in the images array of both the create and the update request.
     */
    private String base64;
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    private String mobileNo,countryCode;
    /**
     * updateUser picks the update request over the create request in onClickNext; isEmail is set
     * when no mobile number is stored and adds an emailIds entry to the create request.
     */
    private boolean updateUser = false, generateOtp, isEmail;
    /**
     * Header version number for the update request, parsed from the stored VersionNo string in
     * getUserData.
     */
    private int versionNo;
    /**
     * Single-entry list built from the last GET_USER reply; it is stored as a JSON array so
     * callServerToUpdateUser can read element 0 back.
     */
    private List<GetUserModel> getUserModelList;
    private String userId, shortId;
    private String sName;
    /**
     * Static and written on every spinner selection, so it keeps the chosen label, placeholder
     * included, across instances.
     */
    private static String documentType;
    private ArrayAdapter<String> spinnerAdapter;
    private Spinner documentSpinner;
    /**
     * The Handler carries the idle countdown, the auto-dismiss timeout and the repeat prompt, all
     * posted on the main thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Holds the most recent idle-prompt Runnable so onClickNext can remove that one pending
     * callback before restarting the countdown.
     */
    private Runnable runnable;
    private AlertDialog alertDialog;
    /**
     * Starts true each time the prompt is shown and turns false only when the user taps Yes; the
     * 10-second timeout reads it to decide whether to abandon the session.
     */
    private boolean cancelDialog = true;

    // for document list.
    private String[] spinnerItem = { "-Select Document-", "Aadhaar", "PAN", "Driving Licence", "Passport", "VoterID" };

    /**
     * Sets up the window, views and spinner before reading the intent, because getIntentValue
     * draws into circleImageView and would fail on an unset view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen plus keep-screen-on (below) keep the display on and hide the status bar
        // while this window is visible.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_create_new_user);
        initView();
        initListener();
        setSpinnerAdapter();
        generateOtp = PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "GenerateOTP");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Failures while decoding the photo are printed and ignored, so the screen still opens and
        // validation later reports the missing image.
        try {
            getIntentValue();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Starts the first 120-second idle countdown; onResume clears the handler before calling
        // this again, so only one countdown chain stays active.
        timeValidation();
    }

    private void initView(){
        documentSpinner = findViewById(R.id.spinner_document);
        openCamera = findViewById(R.id.ib_profile_chngdp);
        circleImageView =  findViewById(R.id.profile_image1);
        mFirstName =  findViewById(R.id.et_cu_first_name);
        companyName =  findViewById(R.id.et_cu_company_name);
        // The company field is hidden, not removed, for residence locations, so onClickNext still
        // reads it and sends its text, normally empty, as companyName.
        if(PreferenceUtility.getValues(this,"TruMe_Access_Point","LocType").equalsIgnoreCase("Residence")){
            companyName.setVisibility(View.GONE);
        }
    }

    private void initListener(){
        openCamera.setOnClickListener(this);
    }

    private void setSpinnerAdapter(){
        // The first entry of spinnerItem is a placeholder label, so it is what the spinner shows
        // and reports first.
        spinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,spinnerItem);
        documentSpinner.setAdapter(spinnerAdapter);
        documentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the selection from the spinner rather than the index argument; both name
                // the same item, and the value goes into the static documentType.
                documentType = (String) documentSpinner.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Builds the profile photo from the raw image bytes kept by MyUtility, turns landscape shots
     * upright, resizes them and caches the result as Base64 for the create or update request.
     */
    private void getIntentValue(){
        Intent intent = getIntent();
        if (intent != null){
            try {
                byte[] bytes = MyUtility.getImageData();
                // A null array from getImageData throws on bytes.length; the catch below swallows
                // it and leaves bitmap unset.
                bitmap = BitmapFactory.decodeByteArray(bytes,0,bytes.length);

                // CameraMode chooses the rotation for landscape captures: true turns them 90
                // degrees, false or a missing key turns them 270 degrees. For example, a 640x480
                // frame becomes 480x640 before resizing.
                if (PreferenceUtility.containkey(this,"CameraMode","TruMe_Access_Point")){
                    if (PreferenceUtility.getBooleanValues(this,"TruMe_Access_Point","CameraMode")){
                        if (rotateAndSetImage(bitmap)) {
                            rotatedBitmap = MyUtility.rotateBitmap(bitmap, 90);
                            rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                        }
                        else {
                            // Portrait or square captures keep their orientation and are only
                            // resized.
                            rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                        }
                    }
                    else {
                        if (rotateAndSetImage(bitmap)) {
                            rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270);
                            rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                        }
                        else {
                            rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                        }
                    }
                }
                else{
                    if (rotateAndSetImage(bitmap)) {
                        rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270);
                        rotatedBitmap = MyUtility.resizeBitmap(rotatedBitmap);
                    }
                    else {
                        rotatedBitmap = MyUtility.resizeBitmap(bitmap);
                    }
                }
                // The Base64 comes from the rotated and resized image, so the server gets the same
                // picture the user sees in the circle view.
                base64 = MyUtility.bitmapToBase64(rotatedBitmap);
                circleImageView.setImageBitmap(rotatedBitmap);

            }
            catch (Exception e){
                e.printStackTrace();
            }

            // The second block runs even if decoding above failed, and when ImageAvailable is set
            // it replaces both base64 and bitmap with the stored user image.
            try {
                boolean imageAvailable = intent.getBooleanExtra("ImageAvailable",false);
                if (imageAvailable){
                    base64 = MyUtility.getUserImageBase64();
                    bitmap = MyUtility.stringToBitmap(base64);
                    if (bitmap != null)
                        circleImageView.setImageBitmap(bitmap);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Reloads the contact details and update state that earlier screens left in the
     * CREATE_USER_INFO preferences; onResume runs it on every return to this screen.
     */
    private void getUserData(){
        try {
            mobileNo = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "mobileNo");
            countryCode = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "countryCode");
            emailId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "EmailId");

            // An empty or missing mobile number means the user signed up by email, so isEmail
            // makes the create request carry an emailIds entry.
            if (mobileNo == null || mobileNo.equals("")) {
                isEmail = true;
            }
            updateUser = PreferenceUtility.getBooleanValues(this, "CREATE_USER_INFO", "UpdateUser");
            if (updateUser) {
                // Integer.parseInt throws on a missing or non-numeric VersionNo; the outer catch
                // then skips userId, ShortId and the name pre-fill, while updateUser stays true.
                versionNo = Integer.parseInt(PreferenceUtility.getValues(this, "CREATE_USER_INFO", "VersionNo"));
                userId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "userId");
                shortId = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "ShortId");
                String userName = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "UserName");
                mFirstName.setText(userName);
                try {
                    // The company lookup has its own try, so a failure there leaves the
                    // already-filled name in place.
                    String companyDet = PreferenceUtility.getValues(this, "CREATE_USER_INFO", "CompanyName");
                    companyName.setText(companyDet);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the camera button is registered here; the Next and Cancel buttons call onClickNext and
     * onClickCancel directly.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ib_profile_chngdp :
                openCamera();
                break;
        }
    }

    /**
     * Stores any typed name in preferences before leaving, because onResume refills mFirstName
     * from UserFirstName when the camera screen returns.
     */
    private void openCamera()
    {
        fName = mFirstName.getText().toString();
        if (!fName.equals("")){
            PreferenceUtility.setPrefValue(this, "UserFirstName", fName, "TruMe_Access_Point");
        }
        startActivity(new Intent(this, CaptureImageActivity.class));
    }

    /**
     * Loads sub-locations from the local database and navigates the same way as
     * handleGetSubLocationResponse. An empty table leads to no navigation, and the user stays on
     * this screen.
     */
    private void getSubLocationFromDB(){
        subLocationList.clear();
        Cursor cursor = MyDbHelper.getInstance(this).getSubLocData();
        // Column order is fixed: 1 address, 2 name, 3 id, 4 location id, 5 pass configuration, 6
        // private flag. Column 0 is not read.
        while (cursor.moveToNext()) {
            SubLocationModel model = new SubLocationModel();
            SubLocationModel.SubLocationConfig subLocationConfig = new SubLocationModel.SubLocationConfig();
            model.setAddress(cursor.getString(1));
            model.setName(cursor.getString(2));
            model.setId(cursor.getString(3));
            model.setTruMeLocationId(cursor.getString(4));
            subLocationConfig.setPassConfig(cursor.getInt(5));
            subLocationConfig.setIsPrivate(cursor.getInt(6));
            model.setConfig(subLocationConfig);
            subLocationList.add(model);
        }
        cursor.close();
        if (!subLocationList.isEmpty()) {
            // The case-insensitive name sort needs List.sort from API 24; on older devices the
            // database order is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel t1, SubLocationModel t2) {
                        return (t1.getName().toLowerCase()).compareTo(t2.getName().toLowerCase());
                    }
                });
            }
            // With exactly one sub-location the picker is skipped. A private entry (isPrivate 1)
            // or passConfig 0 or 1 opens CreatePassActivity at position 0, and passConfig 2 opens
            // host-detail entry. Other values fall through without navigating.
            if (subLocationList.size() == 1) {
                switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                    case 0:
                        switch (subLocationList.get(0).getConfig().getPassConfig()) {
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
                                // EnterHostDetailsActivity receives the chosen sub-location
                                // through MyUtility rather than the intent; only its location id
                                // travels as an extra.
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                startActivity(new Intent(this, EnterHostDetailsActivity.class)
                                        .putExtra("HideBack", true)
                                        .putExtra("OfficeLoc", true)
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
                // Two or more sub-locations go to the picker screen with the whole sorted list.
                startActivity(new Intent(this, SubLocationActivity.class)
                        .putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList)
                        .putExtra("SubLocation", true));
                finish();
            }
        }
    }

    /**
     * Restarts the idle countdown, splits the name, and sends a create or update request. With no
     * connection it only shows an alert.
     */
    public void onClickNext(View view){
        // removeCallbacks drops only the pending idle prompt; a 10-second timeout or repeat prompt
        // that is already queued stays queued.
        handler.removeCallbacks(runnable);
        timeValidation();
        fName = mFirstName.getText().toString();
        String sName = "";
        String firstName;
        String companyDet = companyName.getText().toString();
        // Split the full name into first part and last word
        try {
            // Splitting on runs of word characters yields more than one piece only when non-word
            // text sits between words. For "Mary Ann Smith" this gives sName "Smith" and firstName
            // "Mary Ann"; a single word keeps the whole text as firstName.
            if (fName.split("\\w+").length > 1) {
                sName = fName.substring(fName.lastIndexOf(" ") + 1);
                // If the words are split by something other than a space, such as a tab,
                // lastIndexOf returns -1 and substring throws; the catch then treats the whole
                // text as the first name.
                firstName = fName.substring(0, fName.lastIndexOf(' '));
            }
            else {
                firstName = fName;
            }
        }
        catch (Exception e){
            firstName = fName;
            sName = "";
            e.printStackTrace();
        }
        if (MyUtility.checkConnection(this)){
            // Validation runs only after the connection check, so an offline user sees the
            // internet alert even with an empty name.
            if (validationForCreateUser()){
                // An empty string is passed for companyName; the company text travels in
                // companyDet.
                if (!updateUser)
                    callServerToCreateUser(mobileNo,firstName,sName,emailId,"",companyDet);
                else
                    callServerToUpdateUser(mobileNo,firstName,sName,emailId,"",companyDet);
            }
        }
        else {
            MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection. Please try again later.");
        }
    }

    /**
     * Cancelling always goes back to mobile-number entry and finishes this screen.
     */
    public void onClickCancel(View view){
        startActivity(new Intent(CreateNewUserActivity.this, EnterMobileActivity.class));
        finish();
    }

    /**
     * Runs after onCreate and after returning from the camera screen, so the stored user data and
     * the typed name are refreshed each time the screen comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restart the idle countdown dropped in onPause.
        handler.removeCallbacksAndMessages(null);
        timeValidation();
        // Must run before the next tap, since onClickNext depends on the mobileNo, emailId and
        // updateUser values read here.
        getUserData();
        if (PreferenceUtility.containkey(this, "UserFirstName", "TruMe_Access_Point")) {
            fName = PreferenceUtility.getValues(this, "TruMe_Access_Point", "UserFirstName");
            mFirstName.setText(fName);
        }
        Log.d("CreateNewUser111","onResume");

    }


    /**
     * Rebuilds the update body from the GET_USER reply saved in preferences. It sets the new name,
     * company, version number and image, and sends only the response part of that saved model.
     */
    private void callServerToUpdateUser(String mobileNo,String fName, String sName, String emailId, String companyName,String companyDet){
        ProgressDialogUtility.show(this, "Processing");
        String userData = PreferenceUtility.getValues(this, "TruMe_Access_Point", "GET_USER_DATA");
        JSONObject jsonObject;
        try {
            // GET_USER_DATA holds a one-element JSON array written by handleGetUserResponse, so
            // element 0 is the user model to edit.
            JSONArray jsonArray = new JSONArray(userData);
            jsonObject = jsonArray.getJSONObject(0);
            Gson gson = new Gson();
            GetUserModel data = gson.fromJson(jsonObject.toString(), GetUserModel.class);
            data.getResponse().getData().setCompanyName(companyDet);
            data.getResponse().getData().setFirstName(fName);
            data.getResponse().getData().setLastName(sName);
            data.getResponse().getHeader().setVersionNo(versionNo);
            // The modification number is fixed at "1" for every update sent from this screen.
            data.getResponse().getHeader().setModificationNo("1");
            List<String> images = new ArrayList<>();
            images.add(base64);
            data.getResponse().getData().setImages(images);
            String json = gson.toJson(data.getResponse());
            JSONObject object = new JSONObject(json);
            new ServerCall().makeServerCall(this, "UPDATE_USER", object, "/api/AppUsers/updateUser");
        }
        catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(this,"Error","Unable to update user.");
            e.printStackTrace();
        }
    }

    /**
     * Each create request gets a fresh random UUID as the user id, with version "0" and
     * modification "1" in the header.
     */
    private void callServerToCreateUser(String mobileNo, String fName, String sName, String emailId, String companyName,String companyDet){
        ProgressDialogUtility.show(this,"Please wait..");
        String UUID = java.util.UUID.randomUUID().toString();
        JSONObject object = creatingJsonRequest(mobileNo,fName,sName,emailId,companyName,base64,"0","1",UUID, companyDet);
        // The progress dialog opened here is not closed by a successful reply; it stays up through
        // the GET_USER request that follows.
        new ServerCall().makeServerCall(this,"CREATE_USER", object,"/api/AppUsers");
    }

    /**
     * Looks up the user by country code and mobile number when a mobile is stored, otherwise by
     * email, always scoped to the current location.
     */
    private void makeServerCallToGetUser(){
        JSONObject object = new JSONObject();
        try {
            if (mobileNo != null && !mobileNo.equals("")){
                object.put("countryCode", countryCode);
                object.put("mobileNo", mobileNo);
            }
            else {
                object.put("emailId", emailId);
            }
            object.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        new ServerCall().makeServerCall(this, "GET_USER", object, "/api/AppUsers/getUser");
    }

    /**
     * Requests the sub-location list for the current location; the reply is handled by
     * handleGetSubLocationResponse.
     */
    private void makeServerCallToGetSubLocation(){
        JSONObject object = createJsonToGetSubLocation();
        new ServerCall().makeServerCall(this, "SUB_LOCATION", object, "/api/LocOffices/fetch");
    }

    /**
     * Each reply is routed by the tag given to makeServerCall. The isFinishing check stops a late
     * reply from opening screens or dialogs after this activity has started to close.
     */
    @Override
    public void serverCallResponse(String response, String requestTag) {
        switch (requestTag){
            case "CREATE_USER":
                if (!isFinishing()) {
                    handleCreateUserResponse(response);
                }
                break;

            case "UPDATE_USER":
                if (!isFinishing()) {
                    handleUpdateUserResponse(response);
                }
                break;

            case "GET_USER":
                if (!isFinishing()) {
                    handleGetUserResponse(response);
                }
                break;

            case "GET_DOCUMENT":
                if (!isFinishing()) {
                    handleGetDocumentResponse(response);
                }
                break;

            case "SUB_LOCATION":
                if (!isFinishing()) {
                    handleGetSubLocationResponse(response);
                }
                break;
        }
    }

    /**
     * Every request tag gets the same error handling; the per-tag cases only add the isFinishing
     * guard.
     */
    @Override
    public void serverCallError(VolleyError error, String requestTag) {
        switch (requestTag){
            case "CREATE_USER":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;

            case "UPDATE_USER":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;

            case "GET_USER":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;

            case "GET_DOCUMENT":
                if (!isFinishing()) {
                    handleResponseError(error);
                }
                break;

            case "SUB_LOCATION":
                if(!isFinishing()) {
                    handleResponseError(error);
                }
                break;
        }
    }

    /**
     * Stores the fetched document image in MyUtility and opens a screen to show it. It opens
     * document selection instead when a document number is required but the server sent none.
     */
    private void handleGetDocumentResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            jsonObject = jsonObject.getJSONObject("response");
            jsonObject = jsonObject.getJSONObject("data");
            String fileData = jsonObject.getString("fileData");
            String docType = jsonObject.getString("docType");
            String docNumber = "";
            // documentNo is optional; without it docNumber stays an empty string.
            try {
                 docNumber = jsonObject.getString("documentNo");
            }
            catch (Exception e){
                e.printStackTrace();
            }

            MyUtility.setDocBase64(fileData);

            // The DocNumberReq flag was saved by handleGetUserResponse just before this fetch. It
            // must be present and true for an empty number to force re-selection; every other case
            // shows the stored document.
            if (PreferenceUtility.containkey(this, "DocNumberReq", "TruMe_Access_Point")) {
                if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point","DocNumberReq")){
                    if (docNumber.equalsIgnoreCase("")){
                        startActivity(new Intent(this, SelectDocumentActivity.class));
                        finish();
                    }
                    else {
                        startActivity(new Intent(this, ShowCapturedDocument.class)
                                .putExtra("docType", docType)
                                .putExtra("ShowDoc", true)
                                .putExtra("documentNo",docNumber));
                        finish();
                    }
                }
                else {
                    startActivity(new Intent(this, ShowCapturedDocument.class)
                            .putExtra("docType", docType)
                            .putExtra("ShowDoc", true)
                            .putExtra("documentNo", docNumber));
                    finish();
                }
            }
            else {
                startActivity(new Intent(this, ShowCapturedDocument.class)
                        .putExtra("docType", docType)
                        .putExtra("ShowDoc", true)
                        .putExtra("documentNo", docNumber));
                finish();
            }
        }
        catch (JSONException e) {
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(this,"Error","Something went wrong. Please try again later.");
            }
            e.printStackTrace();
        }
    }

    /**
     * Decides the next step after a user lookup. status 1 stores the user, then goes to the COVID
     * form if required; otherwise it picks document capture, a document fetch or the pass-type
     * route. Status 0 and 2 show errors.
     */
    private void handleGetUserResponse(String response) {
        JSONObject object  = null;
        try {
            // Clears the flag from any earlier lookup so a missing docNumberReq below cannot
            // inherit a stale true.
            PreferenceUtility.removeKey(this,"DocNumberReq","TruMe_Access_Point");
            object = new JSONObject(response);
            int status = object.getInt("status");
            switch (status) {
                case 1:
                    Gson gson = new Gson();
                    GetUserModel getUserModel = gson.fromJson(object.toString(), GetUserModel.class);
                    getUserModelList = new ArrayList<>();
                    getUserModelList.add(getUserModel);
                    // Stored as a JSON array of one model; callServerToUpdateUser reads index 0 of
                    // this same value.
                    PreferenceUtility.setPrefValue(this, "GET_USER_DATA", gson.toJson(getUserModelList), "TruMe_Access_Point");
                    if (MyUtility.isFillCOVIDForm(this)){
                        startActivity(new Intent(this, Covid19FormPage.class));
                        finish();
                    }
                    else {

                        // -1 stands for a missing or unreadable docReqd, which leads to the same
                        // pass-type routing as any value other than 0 or 1.
                        int docReq = -1;
                        try {
                            docReq = object.getInt("docReqd");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean docNumberReq = false;
                        try {
                            docNumberReq = object.getBoolean("docNumberReq");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                        PreferenceUtility.setBooleanValue(this, "DocNumberReq", docNumberReq, "TruMe_Access_Point");

                        if (docReq == 1) {
                            startActivity(new Intent(this, SelectDocumentActivity.class));
                            finish();
                        } else if (docReq == 0) {
                            // Fetch the stored document only when both its type and revision are known
                            String docType = "";
                            int revisionNo = -1;
                            boolean  isDocRequired = true;
                            
                            // If docType reads and revisionNo fails, docType keeps its value but
                            // revisionNo stays -1, which still cancels the fetch.
                            try {
                               docType = object.getString("docType");
                               revisionNo = object.getInt("revisionNo");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (docType == null || docType.equals("")){
                                isDocRequired = false;
                            }
                            if (revisionNo == -1){
                                isDocRequired = false;
                            }
                            if (!isDocRequired) {
                                // PassType "0" leads to host mobile entry, "1" to the local
                                // sub-location list, and "2" to host details. Any other value
                                // leads to no navigation.
                                String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                                if (passType.equals("0")) {
                                    startActivity(new Intent(this, EnterHostMobile.class));
                                    finish();
                                } else if (passType.equals("1")) {
                                    getSubLocationFromDB();
                                } else if (passType.equals("2")) {
                                    startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                    finish();
                                }
                            } else {

                                // The fetch uses the user id from the parsed reply, not the stored
                                // userId field, together with the revision and type read above.
                                new ServerCall().makeServerCall(this, "GET_DOCUMENT", createJsonToGetDoc(getUserModel.getResponse().getId(), revisionNo, docType), "/api/AppUserDocs/getDoc");
                            }
                        }
                        else {

                            String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
                            if (passType.equals("0")) {
                                startActivity(new Intent(this, EnterHostMobile.class));
                                finish();
                            } else if (passType.equals("1")) {
                                getSubLocationFromDB();
                            } else if (passType.equals("2")) {
                                startActivity(new Intent(this, EnterHostDetailsActivity.class).putExtra("HideBack", true));
                                finish();
                            }
                        }
                    }
                    break;

                // Status 0 and 2 close the progress dialog left open since the create or update
                // request; other status values match no case and change nothing.
                case 0:
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong while creating user.");
                    break;

                case 2:
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Error", "Unable to connect to server");
                    break;
            }
        }
        catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * A successful update is followed by GET_USER, so the saved user data and the routing come
     * from the server's current state.
     */
    private void handleUpdateUserResponse(String response){
        try {
            JSONObject object = new JSONObject(response);
            int status = object.getInt("status");
            if (status == 1) {
                if (MyUtility.checkConnection(this))
                    makeServerCallToGetUser();
                else {
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection. Please try again later.");
                }
            }
            else if (status == 0){
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this,"Error","Unable to update user.");
            }
            else {
                ProgressDialogUtility.dismiss();
                MyUtility.alertDialogForAgcId(this,"Error","Something went wrong while updating user.");
            }

        }
        catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(this,"Error","Something went wrong while updating user.");
            e.printStackTrace();
        }
    }

    /**
     * A create reply whose deleted field is "0" is chained into GET_USER. Other values, and a
     * missing deleted key, lead to no navigation, and a missing key closes the dialog through the
     * JSON catch.
     */
    private void handleCreateUserResponse(String response){
        try{
            JSONObject object = new JSONObject(response);
            String deleted = object.getString("deleted");
            if (deleted.equals("0")){
                if (MyUtility.checkConnection(this))
                    makeServerCallToGetUser();
                else {
                    ProgressDialogUtility.dismiss();
                    MyUtility.alertDialogForAgcId(this, "Internet Error", "No internet connection. Please try again later.");
                }
            }

        } catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Parses a page of sub-locations into subLocationList and applies the single or many routing
     * that getSubLocationFromDB also uses, without the name sort.
     */
    private void handleGetSubLocationResponse(String response){
        ProgressDialogUtility.dismiss();
        try{
            JSONObject jsonObject = new JSONObject(response);
            int status = jsonObject.getInt("status");
            if(status == 1){
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    String id = object.getString("id");
                    JSONObject object1 = object.getJSONObject("data");
                    String name = object1.getString("name");
                    String address = object1.getString("address");
                    SubLocationModel.SubLocationConfig subLocationConfig = new SubLocationModel.SubLocationConfig();
                    // Both settings default to 0. A bad isPrivate is skipped on its own, but a
                    // missing config object leaves both at 0.
                    int isPrivate = 0;
                    int passConfig = 0;
                    try {
                        JSONObject config = object1.getJSONObject("config");
                        try {
                            isPrivate = config.getInt("isPrivate");
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        passConfig = config.getInt("passConfig");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // A missing truMeLocationId becomes an empty string, which is what
                    // EnterHostDetailsActivity then receives.
                    String truMeLocationId = "";
                    try {
                        truMeLocationId = object1.getString("truMeLocationId");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                    subLocationConfig.setIsPrivate(isPrivate);
                    subLocationConfig.setPassConfig(passConfig);
                    SubLocationModel model = new SubLocationModel();
                    model.setAddress(address);
                    model.setId(id);
                    model.setName(name);
                    model.setTruMeLocationId(truMeLocationId);
                    model.setConfig(subLocationConfig);
                    // Entries are appended to whatever the list already holds; the database path
                    // clears it first but this path does not.
                    subLocationList.add(model);
                }

                if (!subLocationList.isEmpty()) {
                    // Routing matches getSubLocationFromDB: a single private entry or passConfig 0
                    // or 1 opens CreatePassActivity, passConfig 2 opens host details, and several
                    // entries open the picker.
                    if (subLocationList.size() == 1){
                        switch (subLocationList.get(0).getConfig().getIsPrivate()){
                            case 0:
                                switch (subLocationList.get(0).getConfig().getPassConfig()){
                                    case 0:
                                        startActivity(new Intent(this, CreatePassActivity.class)
                                                .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                                .putExtra("Position",0)
                                                .putExtra("SubLocation", true)
                                                .putExtra("HideBack", true));
                                        finish();
                                        break;

                                    case 1:
                                        startActivity(new Intent(this, CreatePassActivity.class)
                                                .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                                .putExtra("Position",0)
                                                .putExtra("SubLocation", true)
                                                .putExtra("HideBack", true));
                                        finish();
                                        break;

                                    case 2:
                                        MyUtility.setSubLocationModel(subLocationList.get(0));
                                        startActivity(new Intent(this, EnterHostDetailsActivity.class)
                                                .putExtra("HideBack", true)
                                                .putExtra("OfficeLoc", true)
                                                .putExtra("truMeLocationId",subLocationList.get(0).getTruMeLocationId()));
                                        finish();
                                        break;
                                }
                                break;

                            case 1:
                                startActivity(new Intent(this, CreatePassActivity.class)
                                        .putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList)
                                        .putExtra("Position",0)
                                        .putExtra("SubLocation", true)
                                        .putExtra("HideBack", true));
                                finish();
                                break;
                        }
                    }
                    else {
                        startActivity(new Intent(this, SubLocationActivity.class)
                                .putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList)
                                .putExtra("SubLocation", true));
                        finish();
                    }
                }

            }
        }
        catch (JSONException e) {
            ProgressDialogUtility.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Builds the getDoc request body from the user id, document revision and document type taken
     * from the GET_USER reply.
     */
    private JSONObject createJsonToGetDoc(String userId , int revisionNo, String docType) {
        final JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("revisionNo", revisionNo);
            object.put("docType", docType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Turns a Volley failure into an alert. HTTP 401 opens a dialog tagged LoginFailure that leads
     * to alertReceiveListener, and other codes show their number. For example, a 500 reply shows
     * the title "Error 500".
     */
    private void handleResponseError(VolleyError error){
        ProgressDialogUtility.dismiss();
        final NetworkResponse response = error.networkResponse;
        // A response without data, or no response at all (timeouts, no route), falls through to
        // the generic message.
        if (response != null && response.data != null) {
            int errorCode = response.statusCode;
            if (errorCode != 401) {
                if (!isFinishing()){
                    MyUtility.alertDialogForAgcId(this,"Error " + errorCode,"Server is not responding");
                }
            }
            else {
                MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired","Your Session has been expired. Please login again");
            }
        } else {
            if (!isFinishing()){
                MyUtility.alertDialogForAgcId(this,"Error","Something went wrong. Please try again.");
            }
        }
    }

    /**
     * Asks for the first page of up to 100 active sub-locations for the current location; further
     * pages are never requested.
     */
    private JSONObject createJsonToGetSubLocation(){
        JSONObject object = new JSONObject();
        try {
            object.put("pageSize", 100);
            object.put("page", 0);
            object.put("status", "Active");
            object.put("locationId", PreferenceUtility.getValues(CreateNewUserActivity.this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Builds the create-user body: a top-level id, location and deleted flag, a data object with
     * the names, company, contacts and image, a header with version and source details, and a
     * changeSet entry that creates the image.
     */
    public JSONObject creatingJsonRequest(String mobileNo,String fName,String sName,String emailId,String companyName,String base64,String versionNo, String modificationNo, String UUID,String companyDet){

        // One VerificationStatus flag from the earlier screens sets the status of both the mobile
        // and the email entry to Verified or Pending.
        boolean verified = PreferenceUtility.getBooleanValues(this, "CREATE_USER_INFO", "VerificationStatus");

        String dateInISOFormat = MyUtility.getStamp();
        Log.d("dateInISOFormat",dateInISOFormat);

        JSONObject object = new JSONObject();
        try {
            object.put("id", UUID);
            object.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
            object.put("deleted", "0");
            JSONObject dataArray = new JSONObject();
            dataArray.put("firstName", fName);
            dataArray.put("lastName", sName);
            dataArray.put("companyName", companyDet);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "User");
            dataArray.put("userType", jsonObject);
            // The mobile entry is added only when a number exists, and the email entry only when
            // getUserData saw no mobile, so each request normally carries one of the two.
            if (mobileNo != null && !mobileNo.equals("")) {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("mobileNo", mobileNo);
                jsonObject1.put("verificationDate", "");
                if (verified){
                    jsonObject1.put("verificationStatus", "Verified");
                } else {
                    jsonObject1.put("verificationStatus", "Pending");
                }
                jsonObject1.put("dateAdded", dateInISOFormat);
                jsonArray.put(jsonObject1);
                dataArray.put("mobileNos", jsonArray);
            }
            if(isEmail){
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("emailId", emailId);
                jsonObject1.put("verificationDate", "");
                if (verified){
                    jsonObject1.put("verificationStatus", "Verified");
                } else {
                    jsonObject1.put("verificationStatus", "Pending");
                }
                jsonObject1.put("dateAdded", dateInISOFormat);
                jsonArray.put(jsonObject1);
                dataArray.put("emailIds", jsonArray);
            }

            JSONArray jsonArray1 = new JSONArray();
            // The image array holds the single Base64 photo; a null base64 still goes into the
            // array as a JSON null element.
            jsonArray1.put(base64);
            dataArray.put("images", jsonArray1);
            JSONArray jsonArrayChangeSet = new JSONArray();
            JSONObject objectChangeSet = new JSONObject();
            objectChangeSet.put("key", "image");
            objectChangeSet.put("action", "Create");
            jsonArrayChangeSet.put(objectChangeSet);

            JSONObject objectIdenDoc = new JSONObject();
            // identityDocuments is sent as an empty object, so documents are not part of user
            // creation.
            dataArray.put("identityDocuments", objectIdenDoc);
            object.put("data", dataArray);


            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("versionNo", versionNo);
            jsonObject2.put("modificationNo", modificationNo);
            jsonObject2.put("createSource", "kiosk");
            jsonObject2.put("modifiedSource","kiosk");
            jsonObject2.put("os", "Android");
            jsonObject2.put("osVersion", Build.VERSION.RELEASE);
            jsonObject2.put("appVersion", "ver 3.0.4");
            // createdBy and modifiedBy both take the username stored for the logged-in session.
            jsonObject2.put("createdBy", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));
            jsonObject2.put("modifiedBy", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LoginUsername"));

            object.put("header", jsonObject2);
            object.put("changeSet", jsonArrayChangeSet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Requires a non-empty name read by onClickNext and a decoded photo. The name is checked
     * first, so only one toast shows per tap.
     */
    private boolean validationForCreateUser() {
        if (TextUtils.isEmpty(fName)) {
            Toast.makeText(this, "Please Enter Full Name.", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if(bitmap == null) {
            Toast.makeText(this, "Please capture image", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Handles the positive action of the dialog raised by handleResponseError: it clears the
     * stored login and returns to the login screen.
     */
    @Override
    public void alertReceiveListener(String tag) {
        switch (tag){
            case "LoginFailure":
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;
        }
    }

    /**
     * Pausing cancels every pending idle callback, including an open prompt's 10-second timeout,
     * so the session cannot time out while the screen is in the background; onResume starts a
     * fresh countdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            handler.removeCallbacksAndMessages(null);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        MyUtility.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("CreateNewUser","onDestroy");
    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }

    /**
     * Reports landscape orientation; getIntentValue rotates only when this is true. A 640x480
     * image returns true, while 480x640 or a square returns false.
     */
    private boolean rotateAndSetImage(Bitmap bitmap){
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        return w > h;
    }



    /**
     * After 120 seconds of no Next tap it shows a "continue?" prompt. If Yes is not tapped within
     * 10 seconds, the session is cancelled; either way the prompt is scheduled again 60 seconds
     * later.
     */
    private void timeValidation() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                // Closes any prompt still showing from an earlier cycle before building a new one,
                // so at most one prompt is on screen.
                if (alertDialog != null) {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }
                // Reset before each prompt so that only a Yes on this prompt keeps the session
                // alive.
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(CreateNewUserActivity.this)
                        .setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelDialog = false;

                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Tapping No cancels at once with the same toast and navigation
                                // the timeout uses.
                                Toast.makeText(CreateNewUserActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(CreateNewUserActivity.this,EnterMobileActivity.class));
                                finish();
                            }
                        }).show();

                // This 10-second timeout is not stored in runnable, so onClickNext's
                // removeCallbacks leaves it queued; only onPause and onResume clear it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog!=null){
                            if (alertDialog.isShowing()){
                                alertDialog.dismiss();
                            }
                        }
                        if (cancelDialog){
                            Toast.makeText(CreateNewUserActivity.this, "Transaction Cancelled", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(CreateNewUserActivity.this, EnterMobileActivity.class));
                            finish();
                        }
                    }
                }, (10 * 1000));

                // Re-posts the same Runnable 60 seconds after the prompt appears, which keeps
                // prompting while the user stays idle after tapping Yes.
                handler.postDelayed(runnable, (60 * 1000));
            }
        }, (120 * 1000));
    }

}
