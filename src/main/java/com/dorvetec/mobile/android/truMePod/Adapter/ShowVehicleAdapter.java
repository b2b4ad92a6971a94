/*
 * Lists vehicle numbers as rows, each with a radio button, and tracks one selected row. The
 * selected index lives in checkedPosition and the selected button in lastCheckedRB. Binding
 * restores each row's button from checkedPosition. The change listener moves both to the newly
 * checked row and passes its position to CreateParkingTicketActivity when that is the context.
 * While nothing is selected yet, binding row 0 checks it, so the first vehicle is selected by
 * default.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Parking.CreateParkingTicketActivity;
import com.dorvetec.mobile.android.truMePod.R;

import java.util.List;

public class ShowVehicleAdapter extends RecyclerView.Adapter<ShowVehicleAdapter.ShowVehicleHolder> {

    private Context context;
    private List<String> vehicleList;
    /**
     * Button currently shown as checked; it is unchecked when another row is chosen so the old row
     * does not stay visibly selected while on screen.
     */
    private RadioButton lastCheckedRB = null;
    /**
     * Adapter index of the chosen row; it stays NO_POSITION until the first check, which is what
     * triggers the default selection of row 0.
     */
    private int checkedPosition = RecyclerView.NO_POSITION;

    public ShowVehicleAdapter(Context context, List<String> vehicleList) {
        this.context = context;
        this.vehicleList = vehicleList;

    }

    @NonNull
    @Override
    public ShowVehicleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_vehicle_number, parent, false);
        // Overrides the inflated params so each row spans the list width and wraps its height.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new ShowVehicleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowVehicleHolder holder, final int position) {

        holder.vehicleNumber.setText(vehicleList.get(position));

        // Detaches the previous binding's listener first, because a recycled holder still carries
        // one and setChecked below would otherwise report a selection for the old row.
        holder.radioButton.setOnCheckedChangeListener(null);
        holder.radioButton.setChecked(position == checkedPosition);
        if (position == checkedPosition) {
            lastCheckedRB = holder.radioButton;
        }

        holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RadioButton radioButton = (RadioButton) buttonView.findViewById(R.id.rb_vehicle);
                if (lastCheckedRB != null) {
                    lastCheckedRB.setChecked(false);
                }

                if (context instanceof CreateParkingTicketActivity){
                    ((CreateParkingTicketActivity) context).setVehicleCheckedPosition(holder.getAdapterPosition());
                }
                checkedPosition = holder.getAdapterPosition();

                lastCheckedRB = radioButton;

            }
        });
        // Runs after the listener is attached so the check fires it: on the first bind of row 0,
        // checkedPosition goes from NO_POSITION to 0 and the activity is told, and later binds
        // skip this.
        if (position == 0 && checkedPosition == RecyclerView.NO_POSITION){
            holder.radioButton.setChecked(true);
        }

    }

    @Override
    public int getItemCount() {
        return vehicleList.size();
    }

    public class ShowVehicleHolder extends RecyclerView.ViewHolder {

        private TextView vehicleNumber;
        private RadioButton radioButton;

        public ShowVehicleHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            vehicleNumber = (TextView) itemView.findViewById(R.id.tv_vehicle_number);
            radioButton = (RadioButton) itemView.findViewById(R.id.rb_vehicle);

        }
    }
}
