/*
 * Shows the participants already added to a conference as cards with a name, a picture and a
 * remove control. Each row decodes its stored image string with MyUtility.stringToBitmap, or draws
 * an initials thumbnail when that string is null or empty. Removing is handed to the hosting
 * ConferenceAddGuest activity; the adapter only reads the list it was given.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceAddGuest;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AddedParticipantAdpter extends RecyclerView.Adapter<AddedParticipantAdpter.AddedParticipantHolder> {

    private Context context;
    private List<HostDetailModel.HostData> guestDataList;


    public AddedParticipantAdpter(Context context, List<HostDetailModel.HostData> guestDataList) {
        this.context = context;
        this.guestDataList = guestDataList;
    }

    @NonNull
    @Override
    public AddedParticipantHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params are set here: width wraps the card and
        // height fills the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_added_participant,null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,RecyclerView.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        return new AddedParticipantHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AddedParticipantHolder holder, final int clickPosition) {
        holder.guestName.setText(guestDataList.get(clickPosition).getName());

        String image = guestDataList.get(clickPosition).getImages();
        // Both null and empty strings fall back to initials built from the name.
        if(image != null && !image.equals("")){
            holder.guestInitialImage.setImageBitmap(MyUtility.stringToBitmap(image));
        }else {
            InitialsThumbnailUtility.setInitialThumbnail(context,holder.guestInitialImage,guestDataList.get(clickPosition).getName());
        }
        holder.removeParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the host is ConferenceAddGuest; elsewhere the control does
                // nothing. The position passed is the one this row was bound with.
                if (context instanceof ConferenceAddGuest){
                    ((ConferenceAddGuest) context).removeParticipant(clickPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return guestDataList.size();
    }

    public class AddedParticipantHolder extends RecyclerView.ViewHolder{

        private TextView guestName, removeParticipant;
        private CircleImageView guestInitialImage;

        public AddedParticipantHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            guestInitialImage = view.findViewById(R.id.iv_guest_initials);
            guestName         = view.findViewById(R.id.iv_guest_name);
            removeParticipant = view.findViewById(R.id.tv_remove_participant);
        }
    }
}
