/*
 * Lists access points in a RecyclerView so the user can pick the one used for check-in. Each row
 * shows a name or serial/access label, the entry type, an optional allowed-access line, an
 * authentication level derived from the AGC mode, and green or red markers for the app-QR and
 * beacon flags. Tapping the card or its arrow image opens a confirmation dialog that can't be
 * cancelled. On Yes, the row's identifiers, plus a location IP and access token read from the
 * TruMe_Access_Point store, go to PreferenceUtility under CHECK_IN keys, and the hosting Activity
 * is finished. The isCheckIn flag given at construction decides whether CheckInDualModeActivity is
 * started first and which AGC mode key is written.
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

import com.dorvetec.mobile.android.truMePod.Activity.CheckInDualModeActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.List;

public class ShowCheckInAdapter extends RecyclerView.Adapter<ShowCheckInAdapter.ShowCheckInHolder> {
    /**
     * Used for colour resources, the dialog builder, preference writes and starting activities. On
     * confirmation it is cast to Activity, so it must be the hosting Activity.
     */
    private Context context;
    /**
     * Kept by reference, not copied. Positions from onBindViewHolder and getAdapterPosition index
     * straight into it, so the list must match what the adapter was last told about.
     */
    private List<AccessPointModel.Response> accessPointList;
    /**
     * When true, confirmation starts CheckInDualModeActivity and stores the AGC mode under
     * AGC_MODE_CHECK_IN. When false, it only finishes the Activity and stores the mode under
     * AGC_MODE_LOCKER_CHECK_IN.
     */
    private boolean isCheckIn;

    public ShowCheckInAdapter(Context context,
                              List<AccessPointModel.Response> accessPointList, boolean isCheckIn) {
        this.context = context;
        this.accessPointList = accessPointList;
        this.isCheckIn = isCheckIn;
    }

    @NonNull
    @Override
    public ShowCheckInHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null root drops the layout root's own params, so full-width,
        // wrap-height RecyclerView params are set explicitly below.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_show_access_point, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new ShowCheckInHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowCheckInHolder showCheckInHolder, int position) {
        String accessPointName=accessPointList.get(position).getName();
        String serialNoAndAccessNo=String.format("%s/%s",accessPointList.get(position).getSerialNo(),
                accessPointList.get(position).getAccessNo());
        // A null name and an empty name both fall back to the serial/access label. For example,
        // serial "A1" and access number 7 give "A1/7", and a null serial prints as "null/7"
        // through String.format.
        if (accessPointName!=null && accessPointName.equals(""))
            showCheckInHolder.accessPointName.setText(serialNoAndAccessNo);
        else if (accessPointName==null)
            showCheckInHolder.accessPointName.setText(serialNoAndAccessNo);
        else
            showCheckInHolder.accessPointName.setText(accessPointName);
        showCheckInHolder.entryType.setText("Entry Type: "+accessPointList.get(position).getEntryType());
        String accessAllowedStr=accessPointList.get(position).getAccessAllowed();
        // Null or empty allowed-access text hides the line with GONE. The other branch sets
        // VISIBLE again because holders are reused across positions.
        if (accessAllowedStr!=null && !accessAllowedStr.equals("")) {
            showCheckInHolder.accessAllowed.setVisibility(View.VISIBLE);
            showCheckInHolder.accessAllowed.setText("Access Allowed: "+accessAllowedStr);
        }
        else
            showCheckInHolder.accessAllowed.setVisibility(View.GONE);
        // Only AGC mode 1 shows "QR/FACE"; every other value, 0 or 2 alike, shows "QR".
        String authenticationLevelVal=accessPointList.get(position).getAgcMode()==1? "QR/FACE":"QR";
        showCheckInHolder.authenticationLevel.setText("Authentication Level: "+authenticationLevelVal);
        // A colour is set in both branches so a recycled row never keeps the previous item's
        // colour. An appQrOnly value of 1 is green, and any other value is red.
        if (accessPointList.get(position).getAppQrOnly()==1)
            showCheckInHolder.appOnly.setTextColor(context.getResources().getColor(R.color.green));
        else
            showCheckInHolder.appOnly.setTextColor(context.getResources().getColor(R.color.red));
        // A non-null, non-empty beacon major id colours the BLE label green; otherwise it is red.
        if (accessPointList.get(position).getBeaconMajorId()!=null && !accessPointList.get(position).getBeaconMajorId().equals(""))
            showCheckInHolder.bleText.setTextColor(context.getResources().getColor(R.color.green));
        else
            showCheckInHolder.bleText.setTextColor(context.getResources().getColor(R.color.red));
        // The card and the arrow image trigger the same action. The position is read at click time
        // with getAdapterPosition rather than taken from this bind call.
        showCheckInHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showCheckInHolder.getAdapterPosition());
            }
        });
        showCheckInHolder.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showCheckInHolder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return accessPointList.size();
    }

    class ShowCheckInHolder extends RecyclerView.ViewHolder {
        private TextView accessPointName, serialNo, entryType, accessAllowed, authenticationLevel,
                appOnly, bleText;
        private CheckBox appCheckbox, bleCheckBox;
        private CardView cardView;
        private ImageView nextImage;

        private ShowCheckInHolder(@NonNull View itemView) {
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
     * Builds the confirmation dialog for the row at position and, on Yes, hands that row's details
     * to PreferenceUtility. getAccessNo must be non-null here, since toString is called on it
     * before the dialog exists.
     */
    private void onClickAccessPoint(final int position) {
        final String serialNo=accessPointList.get(position).getSerialNo();
        final String accessPoint=accessPointList.get(position).getAccessNo().toString();
        String accessPointName=accessPointList.get(position).getName();
        String title;
        final String name=accessPointName;
        // The title falls back to serial/access when the name is null or empty, matching the row
        // label. The raw name, even if null or empty, is still what gets stored under
        // ACCESS_POINT_NAME_CHECK_IN.
        if (accessPointName!=null && !accessPointName.equals("")) {
            title = accessPointName;
        }
        else
            title=serialNo+"/"+accessPoint;
        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // Yes or No do.
        new AlertDialog.Builder(context)
                .setMessage("Do you want to set this access point?").setTitle(title).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCheckIn) {
                            // Apart from the AGC mode key and the Activity start, this branch
                            // writes the same keys and values as the else branch.
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_CHECK_IN", accessPoint,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "SERIAL_NO_CHECK_IN", serialNo,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_NAME_CHECK_IN", name,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOGIN_ACCESS_POINT_CHECK_IN", "YES",
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "AGC_ID_CHECK_IN",
                                    accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                            // The location IP and access token are both read from the
                            // TruMe_Access_Point store. The token copy is written back into that
                            // same store, while the other values go to My_Shared_Preference.
                            PreferenceUtility.setPrefValue(context, "LOCATION_IP_CHECK_IN",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp")
                                        ,"My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN_CHECK_IN",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN")
                                    ,"TruMe_Access_Point");
                            // The dynamic coordinates value is stored as text via String.valueOf.
                            // The AGC id and access number are also passed to putKeyValue under
                            // the DYNAMIC keys, a call that takes no store name.
                            PreferenceUtility.setPrefValue(context, ConstantValues.DUAL_DYANMIC_COORDINATES,
                                    String.valueOf(accessPointList.get(position).getDynamicCoord())
                                    ,"My_Shared_Preference");
                            PreferenceUtility.putKeyValue(context, "AGC_ID_DYNAMIC",
                                    accessPointList.get(position).getAgcId());
                            PreferenceUtility.putKeyValue(context, "ACCESS_POINT_DYNAMIC", accessPoint);
                            int agcModeInt=accessPointList.get(position).getAgcMode();
                            PreferenceUtility.setPrefValue(context, ConstantValues.AGC_MODE_CHECK_IN,
                                    String.valueOf(agcModeInt), "My_Shared_Preference");
                            // The next Activity is started before this one finishes. The cast
                            // requires context to be an Activity.
                            context.startActivity(new Intent(context, CheckInDualModeActivity.class));
                            ((Activity)context).finish();
                        } else {
                            // Writes the same values as the check-in branch, except that the AGC
                            // mode goes under the locker key and only a finish follows.
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_CHECK_IN", accessPoint,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "SERIAL_NO_CHECK_IN", serialNo,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_POINT_NAME_CHECK_IN", name,
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOGIN_ACCESS_POINT_CHECK_IN", "YES",
                                    "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "AGC_ID_CHECK_IN",
                                    accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "LOCATION_IP_CHECK_IN",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp")
                                    ,"My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN_CHECK_IN",
                                    PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN")
                                    ,"TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(context, ConstantValues.DUAL_DYANMIC_COORDINATES,
                                    String.valueOf(accessPointList.get(position).getDynamicCoord())
                                    ,"My_Shared_Preference");
                            PreferenceUtility.putKeyValue(context, "AGC_ID_DYNAMIC",
                                    accessPointList.get(position).getAgcId());
                            PreferenceUtility.putKeyValue(context, "ACCESS_POINT_DYNAMIC", accessPoint);
                            int agcModeInt=accessPointList.get(position).getAgcMode();
                            PreferenceUtility.setPrefValue(context, ConstantValues.AGC_MODE_LOCKER_CHECK_IN,
                                    String.valueOf(agcModeInt), "My_Shared_Preference");
                            ((Activity) context).finish();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No only closes the dialog; no values are written.
                        dialog.dismiss();
                    }
                }).show();
    }
}
