/*
 * Shows employee records as cards with a full name, a mobile number and either a decoded picture
 * or an initials thumbnail. Tapping a card opens CreateOutPassActivity, passing the employee's
 * fields and the rm-prefixed fields as extras. The constructor keeps the given list for binding
 * and counting, and also copies its elements into a second list. Rows are inflated by
 * onCreateViewHolder, each holder finds its views once, and onBindViewHolder fills them from the
 * list at the bound position.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.CreateOutPassActivity;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.EmployeeDetailModel;

import java.util.ArrayList;
import java.util.List;

public class EmployeeDetailAdapter extends RecyclerView.Adapter<EmployeeDetailAdapter.EmployeeDirectortHolder> {

    private Context context;
    private List<EmployeeDetailModel> list;
    /**
     * A separate ArrayList filled once in the constructor, so adding to or removing from list
     * later does not change it, though both hold the same element objects.
     */
    private List<EmployeeDetailModel> array= new ArrayList<>();

    public EmployeeDetailAdapter(Context context, List<EmployeeDetailModel> list) {
        this.context = context;
        this.list = list;
        // Copies every element in order; an empty list leaves array empty, and a null list throws
        // on size().
        for (int arrayList = 0; arrayList<list.size();arrayList++){
            array.add(list.get(arrayList));
        }
    }

    @NonNull
    @Override
    public EmployeeDirectortHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the XML root's layout params are dropped; the next line
        // supplies full width and content height in their place.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_search_employee, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new EmployeeDirectortHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmployeeDirectortHolder holder, int position) {

        // firstName becomes the display name: a first name X and a last name Y give "X Y", and a
        // null or empty last name leaves just X.
        String firstName = list.get(position).getFirstName();
        list.get(position).getId();
        list.get(position).getOrgUserId();
        list.get(position).getRmanagerId();
        list.get(position).getRmorguserId();
        list.get(position).getRmMobileNo();
        list.get(position).getRmemailId();
        list.get(position).getRmCountryCode();

        String lastName = list.get(position).getLastName();
        if (lastName != null && !lastName.equals("")) {
            firstName = firstName + " " + lastName;
        }
        holder.teamName.setText(firstName);
        holder.teamNumber.setText(list.get(position).getMobileNo());
        String image = list.get(position).getImage();
        // A non-empty image string is turned into a bitmap by MyUtility.stringToBitmap; otherwise
        // an initials thumbnail is drawn from the display name.
        if (image != null && !image.equals("")) {
            holder.teamInitials.setImageBitmap(MyUtility.stringToBitmap(image));
        } else {
            // A null display name skips the thumbnail call entirely.
            if (firstName != null)
                InitialsThumbnailUtility.setInitialThumbnail(context, holder.teamInitials, firstName);

        }

        // The listener reads list at position when tapped, so the extras come from whatever
        // element sits at that index at click time.
        holder.mainCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each field goes under its own string key, so changing a key here changes what
                // the started activity receives under that name.
                context.startActivity(new Intent(context, CreateOutPassActivity.class)
                        .putExtra("rmuserId", list.get(position).getRmanagerId())
                        .putExtra("rmName", list.get(position).getRmanagerName())
                        .putExtra("rmMobile", list.get(position).getRmMobileNo())
                        .putExtra("rmemailId", list.get(position).getRmemailId())
                        .putExtra("rmcountryCode", list.get(position).getRmCountryCode())
                        .putExtra("rmOrgUserId", list.get(position).getRmorguserId())
                        .putExtra("OrgUserId", list.get(position).getOrgUserId())
                        .putExtra("UserId", list.get(position).getId())
                        .putExtra("firstName", list.get(position).getFirstName())
                        .putExtra("lastName", list.get(position).getLastName())
                        .putExtra("userMobileNo", list.get(position).getMobileNo())
                        .putExtra("userCountryCode", list.get(position).getCountryCode())
                        .putExtra("userEmail", list.get(position).getEmailId())
                        .putExtra("gender", list.get(position).getGender()));

            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count comes from list, not from the copy in array.
        return list.size();
    }

    /**
     * Looks up the card's views once per holder so that binding only has to set their values.
     */
    public class EmployeeDirectortHolder extends RecyclerView.ViewHolder {

        private ImageView teamInitials, nextImage;
        private TextView teamNumber, teamName;
        private CardView mainCard;

        public EmployeeDirectortHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View v) {

            teamInitials = v.findViewById(R.id.iv_host_image);
            teamName = v.findViewById(R.id.tv_host_detail_name);
            mainCard = v.findViewById(R.id.cv_host_detail);
            nextImage = v.findViewById(R.id.next_image);
            teamNumber = v.findViewById(R.id.tv_host_detail_number);

        }
    }
}
