/*
 * Shows sub-locations as checkable cards and reports the ids of the checked ones to a callback
 * each time the selection changes. Checked state is kept by adapter position in a
 * SparseBooleanArray, not in the views, so it is restored whenever a row is bound.
 * getSelectedSubLocationIds turns those positions back into ids from departmentList. A select-all
 * flag given at construction marks every row when any row binds, and the first checkbox tap clears
 * the flag so later binds use the stored state.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.model.SubLocationModel;

import java.util.ArrayList;
import java.util.List;

public class SelectDepartmentAdapter extends
        RecyclerView.Adapter<SelectDepartmentAdapter.SelectDepartmentHolder> {
    private Context context;
    private List<SubLocationModel> departmentList;
    /**
     * Receives the whole current list of selected ids each time, not only the change.
     */
    private DataTransferInterface dtInterface;
    private boolean isSelectAll;

    /**
     * Maps position to checked. A missing position reads as false, and positions stay meaningful
     * only while departmentList keeps the same order.
     */
    private SparseBooleanArray mCheckedItems = new SparseBooleanArray();
    private List<String> subLocIds = new ArrayList<>();

    public interface DataTransferInterface {
        void getSubLocationIds(List<String> subLocIds);
    }

    public SelectDepartmentAdapter(Context context, List<SubLocationModel> departmentList,
                                   DataTransferInterface dtInterface, boolean isSelectAll) {
        this.context = context;
        this.departmentList = departmentList;
        this.dtInterface = dtInterface;
        this.isSelectAll = isSelectAll;
    }

    @NonNull
    @Override
    public SelectDepartmentHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.card_select_department,
                parent, false);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new SelectDepartmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SelectDepartmentHolder holder,
                                 final int position) {

        // Stops the recycler from reusing this holder for other rows, so a view hidden below stays
        // with the row it belongs to.
        holder.setIsRecyclable(false);
        String offName = departmentList.get(position).getName();
        // The thumbnail uses the first word of the name, e.g. "Main Office" gives "Main". The name
        // must be non-null.
        InitialsThumbnailUtility.setInitialThumbnail(context,
                holder.officeInitial, offName.split(" ")[0]);
        holder.ofcName.setText(offName);

        // An empty address hides the address view. Nothing in this adapter makes it visible again.
        if (departmentList.get(position).getAddress().equals("")) {
            holder.ofcAddress.setVisibility(View.GONE);
        } else {
            holder.ofcAddress.setText(departmentList.get(position).getAddress());
        }

        holder.checkBox.setChecked(mCheckedItems.get(position));

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap ends select-all, so later binds show the stored states instead of
                // forcing every box on.
                isSelectAll = false;
                int adapterPosition = holder.getAdapterPosition();
                // The checkbox has already toggled when onClick runs, so this reads its new state.
                boolean isChecked = holder.checkBox.isChecked();
                mCheckedItems.put(adapterPosition, isChecked);
                holder.checkBox.setChecked(isChecked);

                dtInterface.getSubLocationIds(getSelectedSubLocationIds());
            }
        });
        // This runs after the stored state is applied, so it overrides it. Select-all records
        // every row, bound or not, so all departments are the ones reported.
        if (isSelectAll) {
            holder.checkBox.setChecked(true);
            for (int i = 0; i < departmentList.size(); i++) {
                mCheckedItems.put(i, true);
            }
            dtInterface.getSubLocationIds(getSelectedSubLocationIds());
        }
    }

    /**
     * Builds a new list on each call, in the key order of the sparse array, which is ascending
     * position. E.g. entries {1:true, 2:false, 4:true} give the ids of rows 1 and 4. The subLocIds
     * field is replaced by the new list.
     */
    public List<String> getSelectedSubLocationIds() {
        subLocIds = new ArrayList<>();
        List<Integer> selectedItemPositions = new ArrayList<>();
        for (int i = 0; i < mCheckedItems.size(); i++) {
            if (mCheckedItems.valueAt(i)) {
                selectedItemPositions.add(mCheckedItems.keyAt(i));
            }
        }
        for (int i = 0; i < selectedItemPositions.size(); i++) {
            subLocIds.add(departmentList.get(selectedItemPositions.get(i)).getId());
        }
        return subLocIds;
    }

    @Override
    public int getItemCount() {
        return departmentList.size();
    }

    public class SelectDepartmentHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView officeInitial;
        CardView cardView;
        TextView ofcName;
        TextView ofcAddress;

        public SelectDepartmentHolder(@NonNull View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            checkBox = view.findViewById(R.id.cb_select_department);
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
