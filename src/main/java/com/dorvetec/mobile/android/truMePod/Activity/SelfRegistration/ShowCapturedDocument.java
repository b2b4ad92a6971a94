/*
 * Shows a captured identity document, collects its number, uploads it and then routes the visitor
 * to the next screen. onCreate binds the views and reads the intent, which picks one of two modes:
 * previewing an image already stored as Base64, or decoding fresh camera bytes, then rotating,
 * square-cropping and resizing them into rotatedBitmap. Next either routes at once (preview) or
 * validates and posts the image. ServerCall answers through serverCallResponse or serverCallError,
 * keyed by a type tag. Routing reads the stored pass type and the shared subLocationList, filled
 * from the local database or the server, while a handler-driven inactivity prompt runs whenever
 * the screen is resumed.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowCapturedDocument extends AppCompatActivity implements View.OnClickListener, ServerCall.ServerCallListener, MyUtility.AlertDialogListener {

    private ImageView documentImage;
    /**
     * bitmap holds the decoded camera frame. rotatedBitmap holds the rotated, cropped and resized
     * copy that is both displayed and uploaded, so it is only set in capture mode.
     */
    private Bitmap bitmap, rotatedBitmap;
    private TextView docName;
    /**
     * Raw document type from the intent. The label on screen may be a friendlier text, but this
     * raw value is what the upload sends.
     */
    private String docType;
    /**
     * True when the intent asks to preview an already stored document; Next then skips the upload
     * and only routes.
     */
    private boolean showDocOnly = false;
    /**
     * Created while the activity is built, so its timers run on the main thread and may touch
     * views and dialogs directly.
     */
    private Handler handler = new Handler();
    /**
     * Holds the recurring inactivity prompt so onClickNext can cancel and restart it.
     */
    private Runnable runnable;
    /**
     * Stays true until the user taps Yes on the prompt; the 10-second follow-up closes the screen
     * only while it is still true.
     */
    private boolean cancelDialog = true;
    private AlertDialog alertDialog;
    private EditText mDocumentNo;
    /**
     * Filled by getSubLocationFromDB or handleGetSubLocationResponse, then used to pick the next
     * screen and passed along in Intent extras.
     */
    private List<SubLocationModel> subLocationList = new ArrayList<>();
    /**
     * Set from a stored preference in getIntentValue; when true the document number is mandatory
     * and its field is never hidden.
     */
    private boolean docNumberReq = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen plus keep-screen-on keep the preview visible without the display dimming
        // while the visitor checks it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_show_captured_document);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initView must run first because getIntentValue writes into the bound views.
        initView();
        getIntentValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the inactivity timer each time the screen returns; onPause removes every pending
        // callback, so timers do not pile up across pause and resume.
        closeActivityIn60Sec();
    }

    private void initView() {
        documentImage = (ImageView) findViewById(R.id.iv_captured_document);
        docName = (TextView) findViewById(R.id.tv_doc_type);
        mDocumentNo = (EditText) findViewById(R.id.et_document_id);
    }

    private void getIntentValue() {
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // If the extra is missing, docType is null, the equalsIgnoreCase call throws, and
                // the catch leaves the label unset. Two codes get readable labels; any other type
                // is shown as sent.
                docType = intent.getStringExtra("docType");
                if (docType.equalsIgnoreCase("voterid"))
                    docName.setText("Voter ID");
                else if (docType.equalsIgnoreCase("DL"))
                    docName.setText("Driving Licence");
                else
                    docName.setText(docType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                showDocOnly = intent.getBooleanExtra("ShowDoc", false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both checks are needed: the key must exist and hold true. A missing key keeps the
            // number optional.
            if (PreferenceUtility.containkey(this, "DocNumberReq", "TruMe_Access_Point") && PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "DocNumberReq")) {
                docNumberReq = true;
            }

            if (showDocOnly) {
                // Preview mode shows the Base64 image kept in MyUtility instead of decoding fresh
                // bytes, so rotatedBitmap stays null in this mode.
                Bitmap bitmap = MyUtility.stringToBitmap(MyUtility.getDocBase64());
                documentImage.setImageBitmap(bitmap);
                String documentNo = intent.getStringExtra("documentNo");
                // An existing number is prefilled. With no number the field is hidden unless the
                // number is required, in which case its visibility is left as laid out.
                if (documentNo != null && !documentNo.equals(""))
                    mDocumentNo.setText(documentNo);
                else if (!docNumberReq) {
                    mDocumentNo.setVisibility(View.GONE);
                }
            } else {
                // Capture mode always shows the field so a number can be typed before upload.
                mDocumentNo.setVisibility(View.VISIBLE);
                setDocumentImage();
            }
        }
    }

    /**
     * This method is used to set document image to image view
     */
    private void setDocumentImage() {
        // Any exception here, such as from a null byte array, is only logged and leaves the image
        // view without the new bitmap.
        try {
            byte[] arr = MyUtility.getDocumnetImageData();
            bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length);
            // check camera mode
            if (PreferenceUtility.containkey(this, "CameraModeFront", "TruMe_Access_Point")) {
                if (PreferenceUtility.getBooleanValues(this, "TruMe_Access_Point", "CameraModeFront")) {
                    if (rotateAndSetImage())
                        rotatedBitmap = MyUtility.rotateBitmap(bitmap, 90);
                    else
                        rotatedBitmap = bitmap;
                } else {
                    if (rotateAndSetImage())
                        rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270);
                    else
                        rotatedBitmap = bitmap;
                }
            } else {
                if (rotateAndSetImage())
                    rotatedBitmap = MyUtility.rotateBitmap(bitmap, 270);
                else
                    rotatedBitmap = bitmap;
            }
            // Cropping after rotation centres the square on the upright image; resizing then
            // scales that square for display and upload.
            rotatedBitmap = cropBitmap(rotatedBitmap);
            rotatedBitmap = MyUtility.resizeBitmapForDocument(rotatedBitmap);
            documentImage.setImageBitmap(rotatedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts the largest centred square, with a side equal to the shorter edge. A 1920x1080 frame
     * gives x = 960 - 540 = 420, y = 0 and a 1080x1080 square; a 1080x1920 frame gives y = 420
     * instead. Floor division keeps odd sizes inside the bounds.
     */
    public Bitmap cropBitmap(Bitmap bitmap) {
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            return Bitmap.createBitmap(
                    bitmap,
                    bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                    0,
                    bitmap.getHeight(),
                    bitmap.getHeight()
            );
        } else {
            return Bitmap.createBitmap(
                    bitmap,
                    0,
                    bitmap.getHeight() / 2 - bitmap.getWidth() / 2,
                    bitmap.getWidth(),
                    bitmap.getWidth()
            );
        }
    }


    /**
     * finishAffinity closes this activity and those below it with the same affinity before the
     * document picker starts, so Back cannot return to this capture.
     */
    public void onClickRetake(View view) {
        finishAffinity();
        startActivity(new Intent(this, SelectDocumentActivity.class));
    }

    /**
     * Same clearing as Retake, but the flow restarts at the mobile-number entry screen.
     */
    public void onClickCancel(View view) {
        finishAffinity();
        startActivity(new Intent(this, EnterMobileActivity.class));
    }

    public void onClickNext(View view) {
        if (showDocOnly) {
            // Routes by the stored pass type: 0 opens host mobile entry, 1 resolves sub-locations
            // from the local database, and 2 opens host details with Back hidden. matches needs
            // the whole string to match, so any other value does nothing.
            String passType = PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType");
            if (passType.matches("0")) {
                Intent intent = new Intent(this, EnterHostMobile.class);
                startActivity(intent);
                finish();
            } else if (passType.matches("1")) {
                getSubLocationFromDB();
            } else if (passType.matches("2")) {
                Intent intent = new Intent(this, EnterHostDetailsActivity.class);
                intent.putExtra("HideBack", true);
                startActivity(intent);
                finish();
            }
        } else {
            if (validationForUpdateDoc()) {
                // Restarting the timer gives the upload a fresh 60 seconds before the next
                // inactivity prompt.
                handler.removeCallbacks(runnable);
                closeActivityIn60Sec();
                // The progress dialog is dismissed by whichever response or error handler runs.
                ProgressDialogUtility.show(this, "Processing");
                new ServerCall().makeServerCall(this, "UPDATE_DOC", createJsonForUpdateDoc(), "/api/AppUserDocs/updateDoc");
            }
        }
    }

    /**
     * Enforced only when docNumberReq is set. The trimmed number must be non-empty and at least 6
     * characters, so " AB123 " (5 after trimming) fails with the second message.
     */
    private boolean validationForUpdateDoc() {
        if (docNumberReq) {
            if (mDocumentNo.getText().toString().trim().isEmpty()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please enter your document number.");
                return false;
            } else if (mDocumentNo.getText().toString().trim().length() < 6) {
                MyUtility.alertDialogForAgcId(this, "Error", "Please enter valid document number.");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the upload body from the first element of the stored user JSON array, the raw
     * docType, the Base64 of rotatedBitmap and device details.
     */
    private JSONObject createJsonForUpdateDoc() {
        GetUserModel response = null;
        String userDataResponse;
        userDataResponse = PreferenceUtility.getValues(this, "TruMe_Access_Point", "GET_USER_DATA");
        String documentNo = mDocumentNo.getText().toString().trim();
        try {
            JSONArray jsonArray = new JSONArray(userDataResponse);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            Gson gson = new Gson();
            response = gson.fromJson(jsonObject.toString(), GetUserModel.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        // If the stored user data cannot be parsed, response stays null. The first put then
        // throws, and the generic catch returns an object with no fields.
        try {
            jsonObject.put("userId", response.getResponse().getId());
            jsonObject.put("docType", docType);
            // rotatedBitmap is set only in capture mode, which is the only mode that reaches this
            // method.
            jsonObject.put("fileData", MyUtility.bitmapToBase64ForDocument(rotatedBitmap));
            // The app version sent is a fixed string, not read from the package.
            jsonObject.put("appVersion", "ver 3.0.4");
            jsonObject.put("os", "Android");
            jsonObject.put("osVersion", Build.VERSION.RELEASE);
            jsonObject.put("documentNo", documentNo);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void serverCallResponse(String response, String type) {
        // The tag matches the one passed to makeServerCall. The isFinishing check drops replies
        // that arrive after the screen has begun closing.
        switch (type) {
            case "UPDATE_DOC":
                if (!isFinishing())
                    handleUpdateDocResponse(response);
                break;
            case "SUB_LOCATION":
                if (!isFinishing())
                    handleGetSubLocationResponse(response);
                break;
        }
    }

    @Override
    public void serverCallError(VolleyError error, String type) {
        // Both request types share handleUpdateDocError, so sub-location failures show the same
        // dialogs as upload failures.
        switch (type) {
            case "UPDATE_DOC":
                if (!isFinishing())
                    handleUpdateDocError(error);
                break;
            case "SUB_LOCATION":
                if (!isFinishing())
                    handleUpdateDocError(error);
                break;
        }
    }

    private void handleUpdateDocResponse(String response) {
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Status 1 routes with the same pass-type rules as preview mode. Any other status
            // shows the server's error text, or a generic message when that field is missing.
            if (jsonObject.getInt("status") == 1) {
                switch (PreferenceUtility.getValues(this, "TruMe_Access_Point", "PassType")) {
                    case "1":
                        getSubLocationFromDB();
                        break;
                    case "0": {
                        Intent intent = new Intent(this, EnterHostMobile.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    case "2": {
                        Intent intent = new Intent(this, EnterHostDetailsActivity.class);
                        intent.putExtra("HideBack", true);
                        startActivity(intent);
                        finish();
                        break;
                    }
                }
            } else {
                try {
                    MyUtility.alertDialogForAgcId(this, "Error", jsonObject.getString("error"));
                } catch (Exception e) {
                    MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again later.");
                }
            }
        } catch (JSONException e) {
            // Unparseable responses are only logged; the progress dialog is already dismissed and
            // the screen stays open.
            e.printStackTrace();
        }
    }

    /**
     * Parses the server's office list into subLocationList and routes with the same single-or-many
     * rules as getSubLocationFromDB, but without sorting.
     */
    private void handleGetSubLocationResponse(String response) {
        ProgressDialogUtility.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getInt("status") == 1) {
                // Each entry needs id, data.name and data.address. A missing one throws
                // JSONException, which ends the loop and skips routing, leaving the list partly
                // filled.
                JSONArray jsonArray = jsonObject.getJSONArray("response");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    String id = jsonObject1.getString("id");
                    JSONObject jsonObject2 = jsonObject1.getJSONObject("data");
                    String locName = jsonObject2.getString("name");
                    String address = jsonObject2.getString("address");
                    int isPrivate = 0;
                    int passConfig = 0;
                    String truMeLocationId = "";
                    SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();

                    // config, isPrivate and passConfig are optional; any missing or non-integer
                    // value falls back to 0.
                    try {
                        JSONObject configObj = jsonObject2.getJSONObject("config");

                        try {
                            isPrivate = configObj.getInt("isPrivate");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            isPrivate = 0;
                        }

                        try {
                            passConfig = configObj.getInt("passConfig");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            passConfig = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A missing truMeLocationId leaves the empty string.
                    try {
                        truMeLocationId = jsonObject2.getString("truMeLocationId");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    config.setIsPrivate(isPrivate);
                    config.setPassConfig(passConfig);
                    SubLocationModel model = new SubLocationModel();
                    model.setAddress(address);
                    model.setId(id);
                    model.setName(locName);
                    model.setTruMeLocationId(truMeLocationId);
                    model.setConfig(config);
                    // Entries are appended; this path does not clear the list first.
                    subLocationList.add(model);
                }
                if (!subLocationList.isEmpty()) {
                    // A single office is chosen automatically. Private offices, and public ones
                    // with passConfig 0 or 1, open pass creation at position 0. passConfig 2
                    // stores the office in MyUtility and opens host details with its location id.
                    // Other values leave the screen open.
                    if (subLocationList.size() == 1) {
                        switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                            case 0:
                                switch (subLocationList.get(0).getConfig().getPassConfig()) {
                                    case 0:
                                        Intent intent = new Intent(this, CreatePassActivity.class);
                                        intent.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                                        intent.putExtra("Position", 0);
                                        intent.putExtra("SubLocation", true);
                                        intent.putExtra("HideBack", true);
                                        startActivity(intent);
                                        finish();
                                        break;
                                    case 1:
                                        Intent intent1 = new Intent(this, CreatePassActivity.class);
                                        intent1.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                                        intent1.putExtra("Position", 0);
                                        intent1.putExtra("SubLocation", true);
                                        intent1.putExtra("HideBack", true);
                                        startActivity(intent1);
                                        finish();
                                        break;
                                    case 2:
                                        MyUtility.setSubLocationModel(subLocationList.get(0));
                                        Intent intent3 = new Intent(this, EnterHostDetailsActivity.class);
                                        intent3.putExtra("HideBack", true);
                                        intent3.putExtra("OfficeLoc", true);
                                        intent3.putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId());
                                        startActivity(intent3);
                                        finish();
                                        break;
                                }
                                break;
                            case 1:
                                Intent intent2 = new Intent(this, CreatePassActivity.class);
                                intent2.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                                intent2.putExtra("Position", 0);
                                intent2.putExtra("SubLocation", true);
                                intent2.putExtra("HideBack", true);
                                startActivity(intent2);
                                finish();
                                break;
                        }
                    } else {
                        // With several offices, activities of this affinity are closed first and
                        // the whole list is handed to the picker.
                        finishAffinity();
                        Intent intent = new Intent(this, SubLocationActivity.class);
                        intent.putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList);
                        intent.putExtra("SubLocation", true);
                        startActivity(intent);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleUpdateDocError(VolleyError error) {
        ProgressDialogUtility.dismiss();
        // A 401 with a body shows a session dialog whose LoginFailure tag comes back through
        // alertReceiveListener. Other codes with a body show the status number. No response or no
        // body shows a generic retry message.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            switch (response.statusCode) {
                case 401:
                    MyUtility.alertDialog(this, "LoginFailure", this, "Session Expired", "Your Session has been expired. Please login again");
                    break;
                default:
                    if (!isFinishing()) {
                        MyUtility.alertDialogForAgcId(this, "Error " + response.statusCode, "Server is not responding");
                    }
                    break;
            }
        } else {
            if (!isFinishing()) {
                MyUtility.alertDialogForAgcId(this, "Error", "Something went wrong. Please try again.");
            }
        }
    }

    // This method is used to get subLocation data from database
    private void getSubLocationFromDB() {
        // Clearing first keeps a repeated load from duplicating entries.
        subLocationList.clear();
        // Column 0 is skipped. Columns 1 to 6 are read as address, name, id, location id, pass
        // config and private flag, so this mapping depends on the column order getSubLocData
        // returns.
        Cursor cursor = MyDbHelper.getInstance(this).getSubLocData();
        while (cursor.moveToNext()) {
            SubLocationModel model = new SubLocationModel();
            SubLocationModel.SubLocationConfig config = new SubLocationModel.SubLocationConfig();
            model.setAddress(cursor.getString(1));
            model.setName(cursor.getString(2));
            model.setId(cursor.getString(3));
            model.setTruMeLocationId(cursor.getString(4));
            config.setPassConfig(cursor.getInt(5));
            config.setIsPrivate(cursor.getInt(6));
            model.setConfig(config);
            subLocationList.add(model);
        }
        cursor.close();
        if (!subLocationList.isEmpty()) {
            // List.sort needs API 24; on older devices the list stays in cursor order. Names are
            // compared lowercased, so case does not affect the order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                subLocationList.sort(new Comparator<SubLocationModel>() {
                    @Override
                    public int compare(SubLocationModel one, SubLocationModel two) {
                        return one.getName().toLowerCase().compareTo(two.getName().toLowerCase());
                    }
                });
            }
            // Same single-office rules as the server handler; unlisted isPrivate or passConfig
            // values leave the screen open. An empty table also leaves the screen as it is.
            if (subLocationList.size() == 1) {
                switch (subLocationList.get(0).getConfig().getIsPrivate()) {
                    case 0:
                        switch (subLocationList.get(0).getConfig().getPassConfig()) {
                            case 0:
                                Intent intent = new Intent(this, CreatePassActivity.class);
                                intent.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                                intent.putExtra("Position", 0);
                                intent.putExtra("SubLocation", true);
                                intent.putExtra("HideBack", true);
                                startActivity(intent);
                                finish();
                                break;
                            case 1:
                                Intent intent1 = new Intent(this, CreatePassActivity.class);
                                intent1.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                                intent1.putExtra("Position", 0);
                                intent1.putExtra("SubLocation", true);
                                intent1.putExtra("HideBack", true);
                                startActivity(intent1);
                                finish();
                                break;
                            case 2:
                                MyUtility.setSubLocationModel(subLocationList.get(0));
                                Intent intent3 = new Intent(this, EnterHostDetailsActivity.class);
                                intent3.putExtra("HideBack", true);
                                intent3.putExtra("OfficeLoc", true);
                                intent3.putExtra("truMeLocationId", subLocationList.get(0).getTruMeLocationId());
                                startActivity(intent3);
                                finish();
                                break;
                        }
                        break;
                    case 1:
                        Intent intent2 = new Intent(this, CreatePassActivity.class);
                        intent2.putParcelableArrayListExtra("subLocation", (ArrayList<? extends Parcelable>) subLocationList);
                        intent2.putExtra("Position", 0);
                        intent2.putExtra("SubLocation", true);
                        intent2.putExtra("HideBack", true);
                        startActivity(intent2);
                        finish();
                        break;
                }
            } else {
                // Unlike the server path, this one finishes only itself after starting the picker.
                Intent intent1 = new Intent(this, SubLocationActivity.class);
                intent1.putParcelableArrayListExtra("SubLocationList", (ArrayList<? extends Parcelable>) subLocationList);
                intent1.putExtra("SubLocation", true);
                startActivity(intent1);
                finish();
            }
        }
    }

    /**
     * Sends the SUB_LOCATION request; its reply or error comes back through the listener methods
     * with that tag.
     */
    private void makeServerCallToGetSubLocation() {
        ProgressDialogUtility.show(this, "Processing");
        JSONObject jsonObject = createJsonToGetSubLocation();
        ServerCall call = new ServerCall();
        call.makeServerCall(this, "SUB_LOCATION", jsonObject, "/api/LocOffices/fetch");
    }

    /**
     * Requests page 0 of up to 100 Active offices for the stored LOCATION_ID, so offices beyond
     * the first 100 are not fetched.
     */
    private JSONObject createJsonToGetSubLocation() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageSize", 100);
            jsonObject.put("page", 0);
            jsonObject.put("status", "Active");
            jsonObject.put("locationId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "LOCATION_ID"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void alertReceiveListener(String type) {
        // Reached when the 401 dialog is acknowledged with the LoginFailure tag; after the
        // removeKey call the login screen replaces this one.
        switch (type) {
            case "LoginFailure":
                PreferenceUtility.removeKey(this, "LoginSelfRegistration", "TruMe_Access_Point");
                startActivity(new Intent(this, LoginSelfRegistration.class));
                finish();
                break;
        }
    }

    /**
     * Left empty; this screen's actions live in onClickRetake, onClickCancel and onClickNext.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * True only when the manufacturer, ignoring case, is exactly samsung or xiaomi. matches with a
     * literal pattern acts as a whole-string equality test here.
     */
    private boolean rotateAndSetImage() {
        String deviceModel = Build.MANUFACTURER;
        if (deviceModel.toLowerCase().matches("samsung"))
            return true;
        else if (deviceModel.equalsIgnoreCase("xiaomi"))
            return true;
        return false;
    }

    /**
     * Schedules the inactivity check. Sixty seconds after a call, a dialog asks whether to
     * continue; 10 seconds later, unless Yes was tapped, the screen returns to mobile entry. With
     * no answer the prompt appears at 60 s and the screen closes at 70 s; after Yes, the next
     * prompt comes at 120 s.
     */
    private void closeActivityIn60Sec() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("HandlerInVerifyOTP", "Yes");
                // Any earlier prompt is dismissed so two prompts never stack, and cancelDialog is
                // reset so a Yes from the last round does not carry over.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                cancelDialog = true;
                alertDialog = new AlertDialog.Builder(ShowCapturedDocument.this).setCancelable(false)
                        .setMessage(R.string.do_you_want_to_continue).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cancelDialog = false;
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // No leaves at once. Finishing triggers onPause, which removes the
                                // pending 10-second check.
                                startActivity(new Intent(ShowCapturedDocument.this, EnterMobileActivity.class));
                                finish();
                            }
                        }).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        if (!cancelDialog)
                            return;
                        startActivity(new Intent(ShowCapturedDocument.this, EnterMobileActivity.class));
                        MyUtility.hideKeyboard(ShowCapturedDocument.this);
                        finish();
                    }
                }, 10000);
                // Re-posting the same runnable from inside itself makes the prompt recur every 60
                // seconds while the screen stays resumed.
                handler.postDelayed(runnable, 60000);
            }
        }, 60000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Passing null removes every pending callback on this handler, both the recurring
            // prompt and any pending 10-second check; onResume starts a fresh cycle.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyUtility.hideKeyboard(this);
    }

    @Override
    public void onBackPressed() {

    }

}
