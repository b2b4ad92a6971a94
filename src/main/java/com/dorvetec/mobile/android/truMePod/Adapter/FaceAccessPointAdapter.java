/*
 * Lists access points as cards and, after the user confirms one in a dialog, stores its
 * identifiers and related values in shared preferences, starts FaceTrackerActivity and finishes
 * the current screen. Binding shows the name with "serial/access" beneath it, or only
 * "serial/access" when there is no name. The card and its arrow image both call onClickAccessPoint
 * with the holder's current adapter position. The context must be an Activity, since the Yes
 * handler casts it in order to finish it; when it is a LoginAccessPoint it is also told that the
 * chosen point is a conference one.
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

import com.dorvetec.mobile.android.truMePod.Activity.FaceTrackerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.List;

public class FaceAccessPointAdapter extends RecyclerView.Adapter<FaceAccessPointAdapter.FaceAccessPointHolder> {

    private Context context;
    private List<AccessPointModel.Response> accessPointList;

    public FaceAccessPointAdapter(Context context, List<AccessPointModel.Response> accessPointList) {
        this.context = context;
        this.accessPointList = accessPointList;
    }

    @NonNull
    @Override
    public FaceAccessPointHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_show_access_point, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new FaceAccessPointHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FaceAccessPointHolder faceAccessPointHolder, int position) {

        String name = accessPointList.get(position).getName();

        // Joins serial and access numbers with a slash, so serial S1 with access 3 gives "S1/3";
        // String.format prints a null part as "null".
        String srAcc = String.format("%s/%s", accessPointList.get(position).getSerialNo(), accessPointList.get(position).getAccessNo());

        // Without a name the serial/access text moves to the title line and the second line is set
        // empty, so a reused card keeps no earlier text.
        if (name == null || name.equals("")) {
            faceAccessPointHolder.accessPointName.setText(srAcc);
            faceAccessPointHolder.serialNo.setText("");
        } else {
            faceAccessPointHolder.accessPointName.setText(name);
            faceAccessPointHolder.serialNo.setText(srAcc);
        }

        faceAccessPointHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not taken from the bind, so the index follows
                // any moves made since binding.
                onClickAccessPoint(faceAccessPointHolder.getAdapterPosition());
            }
        });

        faceAccessPointHolder.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(faceAccessPointHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return accessPointList.size();
    }

    /**
     * Reads the row's values into finals first, because the dialog's anonymous handler can only
     * use final locals.
     */
    private void onClickAccessPoint(int pos) {
        final String serialNo = accessPointList.get(pos).getSerialNo();
        final String accessNo = accessPointList.get(pos).getAccessNo().toString();
        final String name = accessPointList.get(pos).getName();
        final String isConference = accessPointList.get(pos).getIsConference();
        final String beaconMajorId = accessPointList.get(pos).getBeaconMajorId();
        final String beaconMinorId = accessPointList.get(pos).getBeaconMinorId();

        // The dialog title follows the same rule as the card: the name when present, else
        // "serial/access".
        String appName;
        if (name != null && !name.equals("")) {
            appName = name;
        } else {
            appName = serialNo + "/" + accessNo;
        }
        // With cancelable set to false, Back and outside taps do not close the dialog, so the user
        // has to choose Yes or No.
        new AlertDialog.Builder(context).setMessage("Do you want to set this access point?")
                .setTitle(appName).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Beacon IDs and the conference sub-location are saved only once the user answers
                // Yes.
                PreferenceUtility.setPrefValue(context, "BeaconMajorId", beaconMajorId, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "BeaconMinorId", beaconMinorId, "My_Shared_Preference");
                // Only the exact string "1" marks a conference point; null or any other value
                // leaves subLocId unwritten and the hosting activity unflagged.
                if (isConference != null) {
                    if (isConference.equals("1")) {
                        String subLocId = accessPointList.get(pos).getSubLocId();
                        PreferenceUtility.setPrefValue(context, "subLocId", subLocId, "TruMe_Access_Point");
                        // Other hosting activities do not get the conference flag, because the
                        // setter exists only on LoginAccessPoint.
                        if (context instanceof LoginAccessPoint) {
                            ((LoginAccessPoint) context).setIsConference(true);
                        }
                    }
                }
                // Stores the access number, serial, name, agc id and a YES flag in
                // My_Shared_Preference; the raw name is saved, possibly null or empty, not the
                // serial/access fallback used for the title.
                PreferenceUtility.setPrefValue(context, "ACCESS_POINT", accessNo, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "SERIAL_NO", serialNo, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "ACCESS_POINT_NAME", name, "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "LOGIN_FACE_ACCESS_POINT", "YES", "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "AGC_ID", accessPointList.get(pos).getAgcId(), "My_Shared_Preference");
                // Copies GetConfigLocationIp from the TruMe_Access_Point file into
                // My_Shared_Preference under LOCATION_IP.
                PreferenceUtility.setPrefValue(context, "LOCATION_IP", PreferenceUtility.getValues(context, "TruMe_Access_Point", "GetConfigLocationIp"), "My_Shared_Preference");
                PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN", PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN"), "TruMe_Access_Point");

                // Finishing after the start takes this screen off the back stack, so Back from the
                // tracker does not come here; the cast throws if context is not an Activity.
                context.startActivity(new Intent(context, FaceTrackerActivity.class));
                ((Activity) context).finish();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No only closes the dialog; no preference is written.
                dialog.dismiss();
            }
        }).show();
    }

    public class FaceAccessPointHolder extends RecyclerView.ViewHolder {

        private CardView cardView;
        private ImageView nextImage;
        private TextView accessPointName, serialNo;

        public FaceAccessPointHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View v) {

            cardView = v.findViewById(R.id.cv_access_point);
            nextImage = v.findViewById(R.id.iv_sap_next);
            accessPointName = v.findViewById(R.id.tv_access_point_name);
            serialNo = v.findViewById(R.id.tv_serial_no);
        }
    }
}
