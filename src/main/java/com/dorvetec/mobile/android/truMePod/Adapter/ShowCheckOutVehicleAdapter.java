/*
 * Shows one card per parking transaction, with the vehicle number and the parking cost in rupees.
 * A tap on a card asks the hosting ParkingFinalCheckout screen to show its payment prompt for that
 * index. The row count is taken once from the model's transaction list when the adapter is built.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Parking.ParkingFinalCheckout;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.model.ParkingTransactionModel;

public class ShowCheckOutVehicleAdapter extends RecyclerView.Adapter<ShowCheckOutVehicleAdapter.ShowCheckOutVehicleHolder> {
    private Context context;
    private ParkingTransactionModel transactionModel;
    private int transactionSize;

    public ShowCheckOutVehicleAdapter(Context context, ParkingTransactionModel transactionModel) {
        this.context = context;
        this.transactionModel = transactionModel;
        // The size is read once here; getItemCount returns this stored count rather than
        // re-reading the list.
        this.transactionSize = transactionModel.getTransactions().size();
    }

    @NonNull
    @Override
    public ShowCheckOutVehicleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent the XML root params are lost, so match-parent width and wrap-content
        // height are applied below.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.show_vehicle_payment, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new ShowCheckOutVehicleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowCheckOutVehicleHolder showCheckOutVehicleHolder, final int position) {
        showCheckOutVehicleHolder.vehicleNumber.setText(transactionModel.getTransactions()
                .get(position).getData().getVehicleNo());
        String parkingFees=transactionModel.getTransactions().get(position)
                .getData().getParkingCost();
        // A null or empty cost is shown as "0", giving "Rs 0".
        if (parkingFees==null || parkingFees.equals(""))
            parkingFees="0";
        showCheckOutVehicleHolder.paymentText.setText("Rs "+parkingFees);
        showCheckOutVehicleHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only acts when the context is a ParkingFinalCheckout, passing the
                // position given to this bind call; any other host ignores the tap.
                if (context instanceof ParkingFinalCheckout) {
                    ((ParkingFinalCheckout) context).showPaymentPrompt(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactionSize;
    }

    public class ShowCheckOutVehicleHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private TextView paymentText, vehicleNumber;

        private ShowCheckOutVehicleHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            paymentText = itemView.findViewById(R.id.tv_payment);
            vehicleNumber = itemView.findViewById(R.id.tv_vehicle_number);
            cardView = itemView.findViewById(R.id.cv_show_vehicle_card);
        }
    }
}
