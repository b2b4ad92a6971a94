/*
 * Shows the user found on the lookup screen so they can confirm before face capture. onCreate
 * builds the views and reads the isEmail extra. It then uses Gson to parse the JSON saved with
 * MyUtility.setAppUserData into a GetUserModel, which fills the photo, the masked mobile number or
 * email, the full name and the shortId. Next passes the shortId to AddFaceDataActivity, Not-you
 * finishes the screen, and the back button is ignored.
 */
package com.dorvetec.mobile.android.truMePod.Activity.FaceRecognition;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.GetUserModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FaceShowUserInfo extends AppCompatActivity {

    /**
     * Taken from the isEmail extra and false when absent. It decides whether the email or the
     * masked mobile number is shown.
     */
    private boolean isEmail;
    private CircleImageView userImage;
    private TextView userName, userNumber;
    private List<GetUserModel> getUserModelList;
    /**
     * Stays 0 when parsing fails, and onClickNext treats 0 as a missing ID.
     */
    private int shortId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_face_show_user_info);
        initView();
        getIntentValue();
        showUserInfo();

    }

    private void getIntentValue(){
        Intent intent=getIntent();
        if(intent!=null) {
            isEmail = intent.getBooleanExtra("isEmail", false);
        }
    }

    private void initView(){
        userImage=findViewById(R.id.civ_fui);
        userName=findViewById(R.id.tv_user_name_fui);
        userNumber=findViewById(R.id.tv_user_number_fui);
    }

    /**
     * The image and the contact each sit in their own try block, so a missing photo or contact
     * entry still leaves the name and shortId filled. Only the first image and the first contact
     * entry are used.
     */
    private void showUserInfo(){
        try {
            String userData = MyUtility.getAppUserData();
            GetUserModel getUserModel = new Gson().fromJson(userData, GetUserModel.class);
            getUserModelList = new ArrayList<>();
            getUserModelList.add(getUserModel);
            //Set user image
            try{
                String imageString = getUserModelList.get(0).getResponse().getData().getImages().get(0);
                Bitmap bmpImage = MyUtility.stringToBitmap(imageString);
                Bitmap rounded = MyUtility.getCroppedBitmap(bmpImage);
                userImage.setImageBitmap(rounded);
            }catch (Exception e){
                e.printStackTrace();
            }
            //Set user number
            try {
                if (!isEmail) {
                    String mobile=getUserModelList.get(0).getResponse().getData().getMobileNos().get(0).getMobileNo();
                    mobile=MyUtility.getNumberInStar(mobile);
                    userNumber.setText(mobile);
                }else {
                    userNumber.setText(getUserModelList.get(0).getResponse().getData().getEmailIds().get(0).getEmailId());
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            //Set user name
            String firstName=getUserModelList.get(0).getResponse().getData().getFirstName();
            String lastName="";
            try {
                lastName=getUserModelList.get(0).getResponse().getData().getLastName();
            }catch (Exception e){
                e.printStackTrace();
            }
            // A null last name shows the first name alone, for example "A" rather than "A null".
            String fullName=lastName==null ? firstName : firstName + " "+lastName;
            userName.setText(fullName);
            shortId=getUserModelList.get(0).getResponse().getShortId();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        //Stop going to back :)
    }

    public void onClickNotYou(View view) {
        // Returns to the screen below this one. When that is FaceEnterMobile, its onResume clears
        // the stored user and the mobile field.
        finish();
    }

    public void onClickNext(View view) {
        if(shortId != 0){
            startActivity(new Intent(FaceShowUserInfo.this,AddFaceDataActivity.class).putExtra("ShortId",shortId));
            finish();
        } else {
            MyUtility.alertDialogForAgcId(FaceShowUserInfo.this,"Error","Short Id is missing. Please contact admin.");
        }
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
