/*
 * Lists access points in a RecyclerView so the user can pick the one used for check-out, using the
 * same card layout and row rendering as the check-in list, plus a separate serial/access line.
 * Tapping the card or its arrow image opens a confirmation dialog that can't be cancelled. On Yes,
 * the row's serial, access number, name and AGC id, a location IP and access token read from the
 * TruMe_Access_Point store, and the AGC mode are passed to PreferenceUtility under CHECK_OUT keys,
 * and the hosting Activity is finished. Unlike the check-in list, no dynamic-coordinate or DYNAMIC
 * keys are written. The isCheckOut flag decides whether CheckOutDualModeActivity is started and
 * which AGC mode key receives the value.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.CheckOutDualModeActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.List;

public class ShowCheckOutAdapter extends RecyclerView.Adapter<ShowCheckOutAdapter.ShowCheckOutHolder> {
    /**
     * Used for colours, the dialog, preference writes and starting activities. Confirmation casts
     * it to Activity, so it must be the hosting Activity.
     */
    private Context context;
    /**
     * Shared by reference with the caller. Bound and clicked positions index straight into it.
     */
    private List<AccessPointModel.Response> accessPointList;
    /**
     * When true, Yes starts CheckOutDualModeActivity and stores the mode under AGC_MODE_CHECK_OUT.
     * When false, Yes stores it under AGC_MODE_LOCKER_CHECK_OUT and only finishes.
     */
    private boolean isCheckOut;

    public ShowCheckOutAdapter(Context context,
                              List<AccessPointModel.Response> accessPointList, boolean isCheckOut) {
        this.context = context;
        this.accessPointList = accessPointList;
        this.isCheckOut = isCheckOut;
    }

    @NonNull
    @Override
    public ShowCheckOutHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The null root drops the XML root's layout params, which is why width and height are set
        // explicitly afterwards.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_show_access_point, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new ShowCheckOutHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowCheckOutHolder showCheckOutHolder, int position) {
        String accessPointName=accessPointList.get(position).getName();
        // String.format prints a null serial or access number as "null". For example, serial "B2"
        // and access 3 give "B2/3".
        String serialNoAndAccessNo=String.format("%s/%s",accessPointList.get(position).getSerialNo(),
                accessPointList.get(position).getAccessNo());
        // An empty name puts serial/access into the main label, and the serial line below is
        // cleared in that case.
        if (accessPointName!=null && accessPointName.equals("")) {
            showCheckOutHolder.accessPointName.setText(serialNoAndAccessNo);
            showCheckOutHolder.serialNo.setText("");
        }
        else {
            // A null name also falls back to serial/access in the main label, but unlike the empty
            // case the serial line still shows the same "B2/3" text.
            if (accessPointName==null)
                showCheckOutHolder.accessPointName.setText(serialNoAndAccessNo);
            else
                showCheckOutHolder.accessPointName.setText(accessPointName);
            showCheckOutHolder.serialNo.setText(serialNoAndAccessNo);
        }
        showCheckOutHolder.entryType.setText("Entry Type: "+accessPointList.get(position).getEntryType());
        String accessAllowedStr=accessPointList.get(position).getAccessAllowed();
        // The allowed-access line is shown only for non-null, non-empty text and is reset to
        // VISIBLE each time, since rows are recycled.
        if (accessAllowedStr!=null && !accessAllowedStr.equals("")) {
            showCheckOutHolder.accessAllowed.setVisibility(View.VISIBLE);
            showCheckOutHolder.accessAllowed.setText("Access Allowed: "+accessAllowedStr);
        }
        else
            showCheckOutHolder.accessAllowed.setVisibility(View.GONE);
        // AGC mode 1 maps to "QR/FACE"; any other mode maps to "QR".
        String authenticationLevelVal=accessPointList.get(position).getAgcMode()==1? "QR/FACE":"QR";
        showCheckOutHolder.authenticationLevel.setText("Authentication Level: "+authenticationLevelVal);
        // Both branches set a colour so recycled rows don't carry over a stale one. Green means
        // appQrOnly is 1 or the beacon major id is present, and red means otherwise.
        if (accessPointList.get(position).getAppQrOnly()==1)
            showCheckOutHolder.appOnly.setTextColor(context.getResources().getColor(R.color.green));
        else
            showCheckOutHolder.appOnly.setTextColor(context.getResources().getColor(R.color.red));
        if (accessPointList.get(position).getBeaconMajorId()!=null && !accessPointList.get(position).getBeaconMajorId().equals(""))
            showCheckOutHolder.bleText.setTextColor(context.getResources().getColor(R.color.green));
        else
            showCheckOutHolder.bleText.setTextColor(context.getResources().getColor(R.color.red));
        // Both clickable views look up the holder's current adapter position when tapped, so the
        // action follows the row even after items move.
        showCheckOutHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showCheckOutHolder.getAdapterPosition());
            }
        });
        showCheckOutHolder.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showCheckOutHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return accessPointList.size();
    }

    class ShowCheckOutHolder extends RecyclerView.ViewHolder {
        private TextView accessPointName, serialNo, entryType, accessAllowed, authenticationLevel,
                appOnly, bleText;
        private CheckBox appCheckbox, bleCheckBox;
        private CardView cardView;
        private ImageView nextImage;

        private ShowCheckOutHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            cardView=itemView.findViewById(R.id.cv_access_point);
            nextImage=itemView.findViewById(R.id.iv_sap_next);
            accessPointName=itemView.findViewById(R.id.tv_access_point_name);
            serialNo=itemView.findViewById(R.id.tv_serial_no);
            entryType=itemView.findViewById(R.id.tv_entry_type);
            accessAllowed=itemView.findViewById(R.id.tv_access_allowed);
            authenticationLevel=itemView.findViewById(R.id.tv_authentication_level);
            appCheckbox=itemView.findViewById(R.id.cb_app);
            bleCheckBox=itemView.findViewById(R.id.cb_ble);
            appOnly=itemView.findViewById(R.id.tv_app_only);
            bleText=itemView.findViewById(R.id.tv_ble);
        }
    }

    /**
     * Shows the dialog for the row at position and, on Yes, stores its details. getAccessNo is
     * dereferenced with toString, so it must not be null.
     */
    private void onClickAccessPoint(final int position) {
        final String serialNo=accessPointList.get(position).getSerialNo();
        final String accessPoint=accessPointList.get(position).getAccessNo().toString();
        String accessPointName=accessPointList.get(position).getName();
        String title;
        final String name=accessPointName;
        // A non-empty name becomes the title; otherwise the title is serial/access. The stored
        // name stays the raw value.
        if (accessPointName!=null && !accessPointName.equals("")) {
            title = accessPointName;
        }
        else
            title=serialNo+"/"+accessPoint;
        // The dialog can't be cancelled, so it closes only through Yes or No.
        new AlertDialog.Builder(context)
                .setMessage("Do you want to set this access point?").setTitle(title).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both branches write the same CHECK_OUT keys; they differ only in the AGC
                        // mode key and whether CheckOutDualModeActivity is launched.
                        if (isCheckOut){
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_CHECK_OUT", accessPoint,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "SERIAL_NO_CHECK_OUT", serialNo,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_NAME_CHECK_OUT", name,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOGIN_ACCESS_POINT_CHECK_OUT", "YES",
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "AGC_ID_CHECK_OUT",
                                    accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOCATION_IP_CHECK_OUT",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp")
                                    ,"My_Shared_Preference");
                            // The access token is copied within the TruMe_Access_Point store,
                            // whereas every other value here targets My_Shared_Preference.
                            PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN_CHECK_OUT",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN")
                                    ,"TruMe_Access_Point");
                            // The integer AGC mode is stored as its decimal string, for example 1
                            // becomes "1".
                            int agcModeInt=accessPointList.get(position).getAgcMode();
                            PreferenceUtility.setPrefValue(context, ConstantValues.AGC_MODE_CHECK_OUT,
                                    String.valueOf(agcModeInt), "My_Shared_Preference");
                            // Starting the next Activity precedes finish(); the cast assumes
                            // context is an Activity.
                            context.startActivity(new Intent(context, CheckOutDualModeActivity.class));
                            ((Activity)context).finish();
                        }
                        else {
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_CHECK_OUT", accessPoint,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "SERIAL_NO_CHECK_OUT", serialNo,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_NAME_CHECK_OUT", name,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOGIN_ACCESS_POINT_CHECK_OUT", "YES",
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "AGC_ID_CHECK_OUT",
                                    accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOCATION_IP_CHECK_OUT",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp")
                                    ,"My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN_CHECK_OUT",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN")
                                    ,"TruMe_Access_Point");
                            int agcModeInt=accessPointList.get(position).getAgcMode();
                            // The locker variant keeps the mode under its own key and just
                            // finishes without opening a new screen.
                            PreferenceUtility.setPrefValue(context, ConstantValues.AGC_MODE_LOCKER_CHECK_OUT,
                                    String.valueOf(agcModeInt), "My_Shared_Preference");
                            ((Activity) context).finish();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining dismisses the dialog and leaves stored preferences unchanged.
                        dialog.dismiss();
                    }
                }).show();
    }
}
