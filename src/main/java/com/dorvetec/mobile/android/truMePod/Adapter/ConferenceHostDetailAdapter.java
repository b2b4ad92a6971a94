/*
 * Lists candidate hosts for a conference and turns a tap into the next step of meeting setup. Rows
 * show the name, the mobile number formatted by MyUtility.getNumberInStar, a picture or initials
 * thumbnail, and alternating background colours. The click listener, set once per holder, reads
 * the row at its current adapter position. With isHost it fills the shared CreateMeetingModel with
 * a facilitator and opens ConferenceAddGuest; otherwise it hands the position back to a
 * ConferenceSearchGuest host.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceAddGuest;
import com.dorvetec.mobile.android.truMePod.Activity.Conference.ConferenceSearchGuest;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.InitialsThumbnailUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.HostDetailModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class ConferenceHostDetailAdapter extends RecyclerView.Adapter<ConferenceHostDetailAdapter.ConferenceHostDetailHolder> {

    private List<HostDetailModel.HostData> hostDataList;
    /**
     * Meeting being built; the host branch writes the chosen host into it and passes it on.
     */
    private CreateMeetingModel meetingModel;
    /**
     * Chooses what a tap does: true starts the add-guest step, false reports back to
     * ConferenceSearchGuest.
     */
    private boolean isHost;
    private Context context;

    public ConferenceHostDetailAdapter(Context context, List<HostDetailModel.HostData> hostDataList,boolean isHost, CreateMeetingModel meetingModel) {
        this.context = context;
        this.hostDataList = hostDataList;
        this.isHost = isHost;
        this.meetingModel = meetingModel;
    }

    @NonNull
    @Override
    public ConferenceHostDetailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the layout params are set here: full width, height
        // wrapping the card.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_conference_host_details,null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new ConferenceHostDetailHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ConferenceHostDetailHolder holder, int position) {
        holder.hostName.setText(hostDataList.get(position).getName());
        holder.hostNumber.setText(MyUtility.getNumberInStar(hostDataList.get(position).getMobileNo()));

        // Even positions use cardColor1 and odd ones backgroundColorTrial, e.g. rows 0 and 2 match
        // and row 1 differs.
        if (position % 2 == 0){
           holder.hostCard.setBackgroundColor(ContextCompat.getColor(context,R.color.cardColor1));
        }else {
            holder.hostCard.setBackgroundColor(ContextCompat.getColor(context, R.color.backgroundColorTrial));
        }
        String image = "";
        // Any exception while reading the image leaves the empty string, which falls through to
        // the initials thumbnail.
        try {
            image = hostDataList.get(position).getImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(image != null && !image.equals("")) {
            holder.hostInitial.setImageBitmap(MyUtility.stringToBitmap(image));
        }else {
            InitialsThumbnailUtility.setInitialThumbnail(context,holder.hostInitial,hostDataList.get(position).getName());
        }
    }

    @Override
    public int getItemCount() {
        return hostDataList.size();
    }

    public class ConferenceHostDetailHolder extends RecyclerView.ViewHolder {

        private CircleImageView hostInitial;
        private TextView hostName, hostNumber;
        private CardView hostCard;

        private ConferenceHostDetailHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            hostInitial = view.findViewById(R.id.iv_host_initials);
            hostName    = view.findViewById(R.id.tv_host_detail_name);
            hostNumber  = view.findViewById(R.id.tv_host_detail_number);
            hostCard    = view.findViewById(R.id.cv_host_detail);
            // Set in the holder, so getAdapterPosition at click time names whichever row this
            // recycled holder currently shows.
            hostCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject jsonObject = new JSONObject();
                    String hostName   = hostDataList.get(getAdapterPosition()).getName();
                    String hostNumber = hostDataList.get(getAdapterPosition()).getMobileNo();
                    String hostUserId = hostDataList.get(getAdapterPosition()).getUserId();
                    String countryCode = hostDataList.get(getAdapterPosition()).getCountryCode();

                    String hostImage   = hostDataList.get(getAdapterPosition()).getImages();
                    // A null image becomes empty so the HostImage key is still written.
                    hostImage = hostImage == null ? "" : hostImage;

                    try {
                        // This JSON is only used in the isHost branch, where it goes out as the
                        // HostData extra.
                        jsonObject.put("firstName", hostName);
                        jsonObject.put("mobileNo",  hostNumber);
                        jsonObject.put("userId",    hostUserId);
                        jsonObject.put("HostImage", hostImage);
                        if (isHost) {

                            // The tapped person becomes host with role Facilitator, status
                            // Accepted and event type Calendar; the country code goes only here,
                            // not into the JSON.
                            CreateMeetingModel.HostInfo hostInfo = new CreateMeetingModel.HostInfo();
                            hostInfo.setName(hostName);
                            hostInfo.setUserId(hostUserId);
                            hostInfo.setMobileNo(hostNumber);
                            hostInfo.setRole("Facilitator");
                            hostInfo.setStatus("Accepted");
                            hostInfo.setCountryCode(countryCode);
                            hostInfo.setEventType("Calendar");
                            meetingModel.setHost(hostInfo);
                            // Stored through MyUtility and also passed as the MeetingModel extra.
                            MyUtility.setCreateMeetingModel(meetingModel);
                            context.startActivity(new Intent(context, ConferenceAddGuest.class)
                                    .putExtra("MeetingModel", meetingModel)
                                    .putExtra("HostData", jsonObject.toString())
                                    .putExtra("SubLocation", false)
                                    .putExtra("Facilitator", true));
                        }else if(context instanceof ConferenceSearchGuest){
                            ((ConferenceSearchGuest)context).getAdapterPosition(getAdapterPosition(), meetingModel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
