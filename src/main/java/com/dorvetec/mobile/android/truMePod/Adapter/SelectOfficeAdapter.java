/*
 * Shows sub-locations as searchable cards and, on a tap, opens the pass-creation screen or the
 * host-details screen depending on the office's config. Two list references are kept:
 * locationOfficeDataList is the full list and filteredDataList is what the rows show. Both start
 * as the same list, and the filter replaces only the second. A tap maps the shown row back to its
 * index in the full list, and the next screen receives that index with the full list.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.EnterHostDetailsActivity;
import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.CreatePassActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import java.util.ArrayList;
import java.util.List;

public class SelectOfficeAdapter extends RecyclerView.Adapter<SelectOfficeAdapter.SelectOfficeHolder> implements Filterable {
    private Context context;
    /**
     * locationOfficeDataList is the full list and filteredDataList the shown subset. Row positions
     * always refer to filteredDataList.
     */
    private List<SubLocationModel> locationOfficeDataList, filteredDataList;


    public SelectOfficeAdapter(Context context,
                               List<SubLocationModel> subLocationList) {
        this.context = context;
        this.filteredDataList = subLocationList;
        this.locationOfficeDataList = subLocationList;
    }

    @NonNull
    @Override
    public SelectOfficeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_select_office,
                parent, false);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new SelectOfficeHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectOfficeHolder holder, int position) {
        // The position is taken at bind time and used by the click listener below to find the
        // tapped office.
        final int clickPosition = holder.getAdapterPosition();
        holder.setIsRecyclable(false);
        String offName = filteredDataList.get(position).getName();
        // The thumbnail uses the first word of the office name, e.g. "North Wing" gives "North".
        InitialsThumbnailUtility.setInitialThumbnail(context, holder.officeInitial, offName.split(" ")[0]);
        holder.ofcName.setText(offName);
        if (filteredDataList.get(position).getAddress().equals("")) {
            holder.ofcAddress.setVisibility(View.GONE);
        } else {
            holder.ofcAddress.setText(filteredDataList.get(position).getAddress());
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the lookup or the config read throws, index and isPrivate stay 0. The tap
                // then takes the non-private path with the first office of the full list.
                int index = 0;
                int passConfig = 0;
                int isPrivate = 0;
                try {
                    // indexOf relies on SubLocationModel equality to find the shown item in the
                    // full list. E.g. if row 0 of a filtered list is the third office, index is 2.
                    index = locationOfficeDataList.indexOf(filteredDataList.get(clickPosition));
                    isPrivate = locationOfficeDataList.get(index).getConfig().getIsPrivate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isPrivate == 0) {
                    try {
                        passConfig = locationOfficeDataList.get(index).getConfig().getPassConfig();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // passConfig 0 and 1 both open CreatePassActivity with the full list and
                    // index. A value of 2 stores the model in MyUtility and opens host details
                    // with the location id. Any other value opens nothing.
                    switch (passConfig) {
                        case 0:
                            // The cast needs the list given to the constructor to be an ArrayList
                            // of Parcelable items.
                            context.startActivity(new Intent(context, CreatePassActivity.class)
                                    .putParcelableArrayListExtra("subLocation",
                                            (ArrayList<? extends Parcelable>) locationOfficeDataList)
                                    .putExtra("Position", index)
                                    .putExtra("SubLocation", true));
                            break;
                        case 1:
                            context.startActivity(new Intent(context, CreatePassActivity.class)
                                    .putParcelableArrayListExtra("subLocation",
                                            (ArrayList<? extends Parcelable>) locationOfficeDataList)
                                    .putExtra("Position", index)
                                    .putExtra("SubLocation", true));
                            break;
                        case 2:
                            MyUtility.setSubLocationModel(locationOfficeDataList.get(index));
                            context.startActivity(new Intent(context, EnterHostDetailsActivity.class)
                                    .putExtra("OfficeLoc", true)
                                    .putExtra("truMeLocationId",
                                            locationOfficeDataList.get(index).getTruMeLocationId()));
                            break;
                    }
                } else if (isPrivate == 1) {
                    context.startActivity(new Intent(context, CreatePassActivity.class)
                            .putParcelableArrayListExtra("subLocation",
                                    (ArrayList<? extends Parcelable>) locationOfficeDataList)
                            .putExtra("Position", index)
                            .putExtra("SubLocation", true));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredDataList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<SubLocationModel> resultList;
                // An empty query shows the full list again. Otherwise the name match ignores case,
                // e.g. "main" matches "Main Office", while the address match compares the raw
                // query with case.
                if (charString.isEmpty()) {
                    resultList = locationOfficeDataList;
                } else {
                    List<SubLocationModel> filteredList = new ArrayList<>();
                    for (SubLocationModel subLocationModel : locationOfficeDataList) {
                        if (subLocationModel.getName().toLowerCase().contains(charString.toLowerCase()) ||
                                subLocationModel.getAddress().contains(charSequence)) {
                            filteredList.add(subLocationModel);
                        }
                    }
                    resultList = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the shown list and redraws every row. The cast needs the result to be
                // an ArrayList, which holds for the built list and for a full list that is itself
                // an ArrayList.
                filteredDataList = (ArrayList<SubLocationModel>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the card's views once per inflated card.
     */
    public class SelectOfficeHolder extends RecyclerView.ViewHolder {
        private ImageView officeInitial;
        CardView cardView;
        TextView ofcName;
        TextView ofcAddress;

        private SelectOfficeHolder(View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            officeInitial = view.findViewById(R.id.iv_office_initials);
            cardView = view.findViewById(R.id.cv_selec_office);
            ofcName = view.findViewById(R.id.ofc_name);
            ofcAddress = view.findViewById(R.id.ofc_address);

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }
}
