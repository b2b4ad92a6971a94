/*
 * Lists parking access points as cards and, once the user confirms one in a dialog, saves its
 * details to shared preferences and moves the app to the entry or exit screen. onCreateViewHolder
 * builds each card. onBindViewHolder fills the card's labels and wires both the card and its arrow
 * image to onClickAccessPoint with the bound position. Confirming writes the point's serial,
 * access number, name, AGC id, parking type and vehicle type, and copies the location IP and
 * access token out of the "TruMe_Access_Point" store. The next screen is then chosen by entry
 * type, which needs the context to be an Activity.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCheckOutActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingEnterMobile;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.List;

/**
 * Holds the caller's list by reference and shows it in order. The context must be an Activity,
 * because confirming a point casts it to one to finish the task.
 */
public class ParkingAccessPointAdapter extends RecyclerView.Adapter<ParkingAccessPointAdapter.ParkingAccessPointHolder> {
    private List<AccessPointModel.Response> accessPointList;
    private Context context;

    public ParkingAccessPointAdapter(Context context, List<AccessPointModel.Response> accessPointList) {
        this.context = context;
        this.accessPointList = accessPointList;
    }

    @NonNull
    @Override
    public ParkingAccessPointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The card is inflated with no parent, so its own root layout params are not applied. It
        // is given full-width, content-height params below before it becomes a row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_show_access_point, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new ParkingAccessPointHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParkingAccessPointHolder holder, final int position) {

        String defaultName = accessPointList.get(position).getName();
        String defaultSrNo = String.format("%s/%s",
                accessPointList.get(position).getSerialNo(),
                accessPointList.get(position).getAccessNo());
        // Only an empty name, not a null one, puts the "serial/access" text in the main label,
        // e.g. serial "S1" and access 3 give "S1/3". The serial line is cleared in that case and
        // set in the other branch.
        if (defaultName != null && defaultName.equals("")) {
            holder.accessPointName.setText(defaultSrNo);
            holder.serialNo.setText("");
        } else {
            holder.accessPointName.setText(defaultName);
            holder.serialNo.setText(defaultSrNo);
        }
        // The position is read once at bind time and shared by both listeners below, so a click
        // acts on the row this holder was last bound to.
        final int clickPosition = holder.getAdapterPosition();

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAccessPoint(clickPosition);

            }
        });

        holder.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAccessPoint(clickPosition);

            }
        });
    }

    /**
     * Shows a non-cancelable Yes/No dialog for the row at adapterPosition, and only Yes changes
     * any state. Values are read into final locals first so the Yes listener can use them.
     */
    private void onClickAccessPoint(final int adapterPosition) {
        final String serialno = accessPointList.get(adapterPosition).getSerialNo();
        // The access number is turned into text here, so it is saved and shown as a string.
        final String accesspoint = accessPointList.get(adapterPosition).getAccessNo().toString();
        final String accessPointName = accessPointList.get(adapterPosition).getName();
        // Dialog title falls back to "serial/access" when the access point has no name
        String title;
        if(accessPointName!=null && !accessPointName.equals("")){
            title = accessPointName;
        }else {
            title = serialno + "/" + accesspoint;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want to set this access point?")
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Point details go to the "My_Shared_Preference" store. The token, parking
                        // type, vehicle type and open-activity flag go to "TruMe_Access_Point"
                        // instead, so readers must look each key up in the store it was written
                        // to.
                        PreferenceUtility.setPrefValue(context, ConstantValues.ACCESS_POINT_PARKING, accesspoint, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, ConstantValues.SERIAL_NO_PARKING, serialno, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, ConstantValues.ACCESS_POINT_NAME_PARKING, accessPointName, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, ConstantValues.AGC_ID_PARKING, accessPointList.get(adapterPosition).getAgcId(), "My_Shared_Preference");
                        // Location IP and access token are copied from keys already saved in the
                        // "TruMe_Access_Point" store into the parking keys, so those must be
                        // stored before this dialog is confirmed.
                        PreferenceUtility.setPrefValue(context, ConstantValues.LOCATION_IP_PARKING, PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp"), "My_Shared_Preference");

                        PreferenceUtility.setPrefValue(context, ConstantValues.ACCESS_TOKEN_PARKING, PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN"), "TruMe_Access_Point");

                        PreferenceUtility.setPrefValue(context, ConstantValues.PARKING_TYPE, accessPointList.get(adapterPosition).getParkingType(), "TruMe_Access_Point");
                        PreferenceUtility.setBooleanValue(context, ConstantValues.OPEN_PARKING_ACTIVITY, true, "TruMe_Access_Point");

                        String vehicleType = accessPointList.get(adapterPosition).getVehicleType();
                        // Only "4wheeler", in any letter case, maps to "Four Wheeler". A null or
                        // any other value is saved as "Two Wheeler".
                        if(vehicleType!=null && vehicleType.equalsIgnoreCase("4wheeler")){
                            PreferenceUtility.setPrefValue(context, ConstantValues.PARKING_VEHICLE_TYPE, "Four Wheeler","TruMe_Access_Point");
                        }else {
                            PreferenceUtility.setPrefValue(context, ConstantValues.PARKING_VEHICLE_TYPE, "Two Wheeler","TruMe_Access_Point");

                        }

                        // An entry type of "In" leads to mobile entry and "Out" leads to checkout,
                        // each matched ignoring case and each setting its own login flag first.
                        // Any other value keeps the preferences written above but opens no screen.
                        if (accessPointList.get(adapterPosition).getEntryType().equalsIgnoreCase("In")) {
                            final Activity activity = (Activity) context;
                            // finishAffinity closes this activity and those below it in the task
                            // before the new screen starts, so Back does not return to the access
                            // point list.
                            activity.finishAffinity();

                            PreferenceUtility.setPrefValue(ParkingAccessPointAdapter.this.context, ConstantValues.LOGIN_ACCESS_POINT_PARKING, "YES", "My_Shared_Preference");
                            Intent intent = new Intent(context, ParkingEnterMobile.class);
                            context.startActivity(intent);

                        } else if (accessPointList.get(adapterPosition).getEntryType().equalsIgnoreCase("Out")) {
                            final Activity activity = (Activity) context;
                            activity.finishAffinity();

                            PreferenceUtility.setPrefValue(ParkingAccessPointAdapter.this.context, ConstantValues.LOGIN_ACCESS_POINT_OUT_PARKING, "YES", "My_Shared_Preference");
                            Intent intent = new Intent(context, ParkingCheckOutActivity.class);
                            context.startActivity(intent);

                        }


                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();

    }


    @Override
    public int getItemCount() {
        return accessPointList.size();
    }

    /**
     * Looks up the card's views once per inflated card, so binding only sets text and listeners.
     */
    public class ParkingAccessPointHolder extends RecyclerView.ViewHolder {
        private TextView accessPointName, serialNo;
        private ImageView nextImage;
        private CardView cardView;

        private ParkingAccessPointHolder(@NonNull View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            cardView = view.findViewById(R.id.cv_access_point);
            nextImage = view.findViewById(R.id.iv_sap_next);
            accessPointName = view.findViewById(R.id.tv_access_point_name);
            serialNo = view.findViewById(R.id.tv_serial_no);
        }
    }
}
