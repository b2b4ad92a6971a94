/*
 * Shows a list of access points as cards and, when the user confirms one, saves its settings to
 * shared preferences and opens the screen that fits its kind. onBindViewHolder fills each card
 * from the list, and both the card and its arrow route taps to onClickAccessPoint with the
 * holder's current position. The Yes handler writes the common keys first. It then branches:
 * parking points open an entry or checkout screen by entry type, conference points call back into
 * LoginAccessPoint, covid points open the QR scanner, and the rest open the two-factor or
 * dual-mode screen by agcMode. The context must be an Activity, because several branches cast it.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.CovidQRScannerActivity;
import com.dorvetec.mobile.android.truMePod.Activity.DualModeActivity;
import com.dorvetec.mobile.android.truMePod.Activity.LoginAccessPoint;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingCheckOutActivity;
import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingEnterMobile;
import com.dorvetec.mobile.android.truMePod.Activity.TwoFAActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.ConstantValues;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.model.AccessPointModel;

import java.util.List;

import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.ACCESS_POINT_NAME_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.ACCESS_POINT_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.ACCESS_TOKEN_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.AGC_ID_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.AGC_MODE_CONFERENCE;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.AGC_MODE_FACE;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.LOCATION_IP_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.LOGIN_ACCESS_POINT_OUT_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.LOGIN_ACCESS_POINT_PARKING;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.OPEN_COVID_SCANNER;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.OPEN_PARKING_ACTIVITY;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.PARKING_TYPE;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.PARKING_VEHICLE_TYPE;
import static com.dorvetec.mobile.android.truMePod.Utility.ConstantValues.SERIAL_NO_PARKING;

/**
 * Adapter whose rows are built from AccessPointModel.Response items; the item count and every
 * bound value come straight from accessPointList.
 */
public class ShowAccessPointAdapter extends RecyclerView.Adapter<ShowAccessPointAdapter.ShowAccessPointHolder> {

    /**
     * Holds the caller's list by reference, so changes to it appear only after the caller notifies
     * the adapter.
     */
    private List<AccessPointModel.Response> accessPointList;
    /**
     * Used for colors, the confirm dialog, preference writes and navigation; the click paths cast
     * it to Activity and sometimes to LoginAccessPoint.
     */
    private Context context;

    public ShowAccessPointAdapter(Context context, List<AccessPointModel.Response> accessPointList) {

        this.context = context;
        this.accessPointList = accessPointList;
    }

    @NonNull
    @Override
    public ShowAccessPointHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent leaves the row without layout params, so the next line
        // supplies full width and wrap-content height.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_show_access_point, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ShowAccessPointHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowAccessPointHolder showAccessPointHolder, int position) {

        // The card title falls back to "serial/access" when the name is null or empty. For
        // example, serial "A1" and access 7 give "A1/7".
        String accessPointName = accessPointList.get(position).getName();
        String serialAndAccessNo =String.format("%s/%s",
                accessPointList.get(position).getSerialNo(), accessPointList.get(position).getAccessNo());
        // Only a non-null empty name leaves serialNo as it is. A null name also shows the combined
        // text, but it still hides serialNo in the else branch.
        if (accessPointName!=null && accessPointName.equals("")) {
            showAccessPointHolder.accessPointName.setText(serialAndAccessNo);
        }
        else{
            if(accessPointName==null){
                showAccessPointHolder.accessPointName.setText(serialAndAccessNo);
            }
            else{
                showAccessPointHolder.accessPointName.setText(accessPointName);
            }
            showAccessPointHolder.serialNo.setVisibility(View.GONE);
        }

        // getEntryType is concatenated as is, so a null entry type shows as "Entry Type: null".
        showAccessPointHolder.entryType.setText("Entry Type: "+accessPointList.get(position).getEntryType());
        String accessAllowed = accessPointList.get(position).getAccessAllowed();
        // The label is shown only for a non-empty value. Otherwise it is hidden so the card
        // shrinks.
        if (accessAllowed!=null && !accessAllowed.equals("")) {
            showAccessPointHolder.accessAllowed.setText("Access Allowed: " + accessAllowed);
            // Recycled holders may have hidden this view for an earlier item
            showAccessPointHolder.accessAllowed.setVisibility(View.VISIBLE);

        }else{
            showAccessPointHolder.accessAllowed.setVisibility(View.GONE);
        }

        // Only agcMode 1 is shown as "QR/FACE". Every other value, including 2, which the Yes
        // handler treats as two-factor, reads as "QR".
        String authenticationValue = accessPointList.get(position).getAgcMode() == 1 ? "QR/FACE" : "QR";
        showAccessPointHolder.authenticationLevel.setText("Authentication Level: "+authenticationValue);

        // The "app only" label is green only when appQrOnly is exactly 1 and red for any other
        // value. Both branches set a color so a recycled holder never keeps an earlier item's
        // color.
        if(accessPointList.get(position).getAppQrOnly() == 1){
            showAccessPointHolder.appOnly.setTextColor(context.getResources().getColor(R.color.green));
        }else{
            showAccessPointHolder.appOnly.setTextColor(context.getResources().getColor(R.color.red));
        }

        // A non-empty beacon major id colors the BLE label green; null or empty colors it red.
        if(accessPointList.get(position).getBeaconMajorId() != null && !accessPointList.get(position).getBeaconMajorId().equals("")){
            showAccessPointHolder.bleText.setTextColor(context.getResources().getColor(R.color.green));
        }else{
            showAccessPointHolder.bleText.setTextColor(context.getResources().getColor(R.color.red));
        }

        // Listeners are set again on every bind and read getAdapterPosition at tap time, so a row
        // that has moved since binding still opens the right item.
        showAccessPointHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showAccessPointHolder.getAdapterPosition());

            }
        });

        // The arrow image gives a second tap target that leads to the same confirm dialog as the
        // card.
        showAccessPointHolder.nextImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccessPoint(showAccessPointHolder.getAdapterPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return accessPointList.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets values on the
     * cached references.
     */
    public class ShowAccessPointHolder extends RecyclerView.ViewHolder{

        private CardView cardView;
        private ImageView nextImage;
        private TextView accessPointName, serialNo, entryType, accessAllowed,
                authenticationLevel, appOnly, bleText;
        private CheckBox bleCheckBox, appCheckbox;

        private ShowAccessPointHolder(@NonNull View view) {
            super(view);
            initView(view);
        }

        /**
         * Every id must exist in card_show_access_point. A missing id leaves its field null, and
         * the first bind that uses it fails.
         */
        private void initView(View view) {
            cardView = view.findViewById(R.id.cv_access_point);
            nextImage = view.findViewById(R.id.iv_sap_next);
            accessPointName = view.findViewById(R.id.tv_access_point_name);
            serialNo = view.findViewById(R.id.tv_serial_no);
            entryType = view.findViewById(R.id.tv_entry_type);
            accessAllowed = view.findViewById(R.id.tv_access_allowed);
            authenticationLevel = view.findViewById(R.id.tv_authentication_level);
            appCheckbox = view.findViewById(R.id.cb_app);
            bleCheckBox = view.findViewById(R.id.cb_ble);

            appOnly = view.findViewById(R.id.tv_app_only);
            bleText = view.findViewById(R.id.tv_ble);
        }
    }

    /**
     * Captures the item's values into finals up front, because the dialog callbacks run later,
     * after the user answers.
     */
    private void onClickAccessPoint(final int position) {
        final String serialNo = accessPointList.get(position).getSerialNo();
        final String accessNo =accessPointList.get(position).getAccessNo().toString();
        final String name = accessPointList.get(position).getName();
        final String isConference = accessPointList.get(position).getIsConference();

        final String beaconMajorId = accessPointList.get(position).getBeaconMajorId();
        final String beaconMinorId = accessPointList.get(position).getBeaconMinorId();

        // Uses the same title rule as the card: the name if non-empty, otherwise serial and access
        // number joined by "/".
        String titleName = name!=null && !name.equals("") ?
                name : serialNo + "/"  + accessNo;

        // The dialog cannot be cancelled, so only Yes or No closes it. Nothing is saved unless Yes
        // is pressed.
        new AlertDialog.Builder(context)
                .setMessage("Do you want to set this access point?")
                .setTitle(titleName)
                .setCancelable(false)

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    // Writes the keys every access point needs before branching on type, so each
                    // target screen finds them already set when it starts.
                    public void onClick(DialogInterface dialog, int id) {
                        // The beacon IDs are saved only once the user answers Yes.
                        PreferenceUtility.setPrefValue(context,"BeaconMajorId",beaconMajorId,"My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context,"BeaconMinorId",beaconMinorId,"My_Shared_Preference");

                        // A conference point's subLocId is saved here first. The conference branch
                        // below writes it again.
                        if(isConference!=null && isConference.equals("1")){
                            String subLocId = accessPointList.get(position).getSubLocId();
                            PreferenceUtility.setPrefValue(context,"subLocId",subLocId,"TruMe_Access_Point");
                        }
                        // LOGIN_ACCESS_POINT set to "YES" marks that an access point has been
                        // chosen. Later screens read it from My_Shared_Preference.
                        PreferenceUtility.setPrefValue(context, "ACCESS_POINT", accessNo, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, "SERIAL_NO", serialNo, "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context,"ACCESS_POINT_NAME",name,"My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, "LOGIN_ACCESS_POINT", "YES", "My_Shared_Preference");
                        // The AGC id is written twice: once with setPrefValue into
                        // My_Shared_Preference and once with putKeyValue under a separate dynamic
                        // key.
                        PreferenceUtility.setPrefValue(context, "AGC_ID", accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                        PreferenceUtility.putKeyValue(context, "AGC_ID_DYNAMIC", accessPointList.get(position).getAgcId());
                        PreferenceUtility.putKeyValue(context, "ACCESS_POINT_DYNAMIC", accessNo);
                        // Copies the location IP read from the TruMe_Access_Point store under
                        // GetConfigLocationIp into My_Shared_Preference as LOCATION_IP.
                        PreferenceUtility.setPrefValue(context, "LOCATION_IP", PreferenceUtility.getValues(context,
                                "TruMe_Access_Point", "GetConfigLocationIp"), "My_Shared_Preference");
                        PreferenceUtility.setPrefValue(context, "ACCESS_TOKEN", PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN"), "TruMe_Access_Point");
                        // The dynamic-coordinates value is stored as text through String.valueOf,
                        // so readers must parse it back.
                        PreferenceUtility.setPrefValue(context,ConstantValues.DUAL_DYANMIC_COORDINATES,
                                String.valueOf(accessPointList.get(position).getDynamicCoord()),"My_Shared_Preference");

                        // Read once here because the conference and face branches below both store
                        // it.
                        int agcMode = accessPointList.get(position).getAgcMode();
                        // The type is matched case-insensitively, so "Parking" and "PARKING" both
                        // take the parking path. A null type falls through to the non-parking
                        // branches.
                        if (accessPointList.get(position).getType() != null &&
                                accessPointList.get(position).getType().equalsIgnoreCase("parking")) {
                            // The parking branch repeats the common values under parking-specific
                            // keys, so parking screens have their own copy.
                            PreferenceUtility.setPrefValue(context, ACCESS_POINT_PARKING, accessNo, "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, SERIAL_NO_PARKING, serialNo, "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, ACCESS_POINT_NAME_PARKING, name ,"My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, AGC_ID_PARKING, accessPointList.get(position).getAgcId(), "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, LOCATION_IP_PARKING, PreferenceUtility.getValues(context,
                                    "TruMe_Access_Point", "GetConfigLocationIp"), "My_Shared_Preference");
                            PreferenceUtility.setPrefValue(context, ACCESS_TOKEN_PARKING, PreferenceUtility.getValues(context, "TruMe_Access_Point", "ACCESS_TOKEN"), "TruMe_Access_Point");
                            PreferenceUtility.setPrefValue(context, PARKING_TYPE, accessPointList.get(position).getParkingType(), "TruMe_Access_Point");
                            // Sets the flag that marks parking as the screen to open for this
                            // access point.
                            PreferenceUtility.setBooleanValue(context, OPEN_PARKING_ACTIVITY, true, "TruMe_Access_Point");

                            String parkingVehicleType = accessPointList.get(position).getVehicleType();
                            // Only "4wheeler", in any case, maps to "Four Wheeler"; null or any
                            // other value is stored as "Two Wheeler".
                            if (parkingVehicleType!=null && parkingVehicleType.equalsIgnoreCase("4wheeler")) {
                                PreferenceUtility.setPrefValue(context, PARKING_VEHICLE_TYPE, "Four Wheeler", "TruMe_Access_Point");
                            } else {
                                PreferenceUtility.setPrefValue(context, PARKING_VEHICLE_TYPE, "Two Wheeler", "TruMe_Access_Point");
                            }

                            String entryType = accessPointList.get(position).getEntryType();
                            // Entry type "In" leads to mobile-number entry and "Out" to checkout.
                            // Any other value saves the preferences but starts no screen, so the
                            // list stays open.
                            if (entryType.equalsIgnoreCase("In")) {
                                ((Activity) context).finishAffinity();
                                // finishAffinity closes the current task's activities first. The
                                // new screen then starts on the still-valid context, so back
                                // navigation cannot return to this list.
                                PreferenceUtility.setPrefValue(context, LOGIN_ACCESS_POINT_PARKING, "YES", "My_Shared_Preference");
                                context.startActivity(new Intent(context, ParkingEnterMobile.class));
                            } else if (entryType.equalsIgnoreCase("Out")) {
                                ((Activity) context).finishAffinity();
                                PreferenceUtility.setPrefValue(context, LOGIN_ACCESS_POINT_OUT_PARKING, "YES", "My_Shared_Preference");
                                context.startActivity(new Intent(context, ParkingCheckOutActivity.class));
                            }
                        } else {

                            String conferenceFlag = accessPointList.get(position).getIsConference();
                            int isCovid = accessPointList.get(position).getIsCovid();

                            // Branch order sets the precedence: a conference point wins even if
                            // isCovid is 1. A covid point then wins over agcMode.
                            if(conferenceFlag!=null && conferenceFlag.equals("1")){
                                PreferenceUtility.setPrefValue(context, AGC_MODE_CONFERENCE, String.valueOf(agcMode), "My_Shared_Preference");
                                String subLocId = accessPointList.get(position).getSubLocId();
                                PreferenceUtility.setPrefValue(context,"subLocId",subLocId,"TruMe_Access_Point");
                                // Navigation is left to LoginAccessPoint, which fetches the
                                // sub-location name. From any other host the conference values are
                                // saved but no screen opens.
                                if(context instanceof  LoginAccessPoint){
                                    ((LoginAccessPoint)context).setIsConference(true);
                                    ((LoginAccessPoint)context).makeServerCallToGetSubLocName();
                                }
                            }
                            else if(isCovid == 1){
                                // The flag is set before the scanner starts, marking it as the
                                // screen to open for this access point.
                                PreferenceUtility.setBooleanValue(context,OPEN_COVID_SCANNER,true,"TruMe_Access_Point");
                                ((Activity) context).finishAffinity();
                                context.startActivity(new Intent(context, CovidQRScannerActivity.class));
                            }
                           else {
                                // agcMode 2 opens the two-factor screen. Any other value, such as
                                // 1 or 0, opens dual mode. Both paths store the mode under
                                // AGC_MODE_FACE first.
                                if (agcMode == 2) {
                                    PreferenceUtility.setPrefValue(context, AGC_MODE_FACE, String.valueOf(agcMode), "My_Shared_Preference");
                                    ((Activity) context).finishAffinity();
                                    PreferenceUtility.setBooleanValue(context, "OpenTwoFaModeActivity", true, "TruMe_Access_Point");
                                    context.startActivity(new Intent(context, TwoFAActivity.class));
                                } else {
                                    PreferenceUtility.setPrefValue(context, AGC_MODE_FACE, String.valueOf(agcMode), "My_Shared_Preference");
                                    ((Activity) context).finishAffinity();
                                    // Each mode sets its own flag key, OpenDualModeActivity here
                                    // and OpenTwoFaModeActivity above, to mark which screen was
                                    // chosen.
                                    PreferenceUtility.setBooleanValue(context, "OpenDualModeActivity", true, "TruMe_Access_Point");
                                    context.startActivity(new Intent(context, DualModeActivity.class));
                                }
                            }
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No only closes the dialog. No preferences are written and the list stays
                        // as it is.
                        dialog.dismiss();
                    }
                }).show();
    }
}
