/*
 * Shows upcoming events in a list, one card per UpcomingEventModel with host name and image, start
 * and end date-time, duration in minutes and participant count. Each bind reads the model at its
 * position and formats values through MyUtility, while the holder looks up its views once when it
 * is created.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.UpcomingEventModel;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class UpcomingEventAdapter extends RecyclerView.Adapter<UpcomingEventAdapter.UpcomingEventHolder> {

    private List<UpcomingEventModel> eventModelList;
    private Context context;

    public UpcomingEventAdapter(Context context, List<UpcomingEventModel> eventModelList) {
        this.context = context;
        this.eventModelList = eventModelList;
    }

    @NonNull
    @Override
    public UpcomingEventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Inflated with a null root, so the card's own XML layout params are not applied; the
        // explicit RecyclerView.LayoutParams below supply full width and wrapped height instead.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_upcoming_event, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new UpcomingEventHolder(view);
    }

    /**
     * DefaultLocale is suppressed because String.format here runs with the device's default
     * locale, which also decides how %d digits are written.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull UpcomingEventHolder holder, int position) {

        holder.hostName.setText(eventModelList.get(position).getName());
        // Local date and local time of the same timestamp are joined with two spaces; the end
        // timestamp below uses the same layout.
        holder.eventDate.setText(String.format("%s  %s", MyUtility.getLocalDate(eventModelList.get(position).getEventDate()),
                MyUtility.getLocalTime(eventModelList.get(position).getEventDate())));

        holder.eventEndDate.setText(String.format("%s  %s", MyUtility.getLocalDate(eventModelList.get(position).getEventEndDate()),
                MyUtility.getLocalTime(eventModelList.get(position).getEventEndDate())));
        // The model holds the host image as a string that MyUtility.stringToBitmap turns into the
        // bitmap shown in the round image view.
        holder.userImage.setImageBitmap(MyUtility.stringToBitmap(eventModelList.get(position).getImage()));
        // The gap between start and end is printed as whole minutes, so a difference of 45 shows
        // as "45 mins".
        holder.duration.setText(String.format("%d mins", MyUtility.timeDiffForUpcomingEvent(eventModelList.get(position).getEventDate(),
                eventModelList.get(position).getEventEndDate())));
        holder.noOfParticipant.setText(String.format("%d", eventModelList.get(position).getNoOfParticipants()));
    }

    @Override
    public int getItemCount() {
        return eventModelList.size();
    }

    public class UpcomingEventHolder extends RecyclerView.ViewHolder {

        private CircleImageView userImage;
        private TextView hostName,eventDate,eventEndDate,noOfParticipant,duration;

        /**
         * Private, yet the adapter can still call it because a top-level class may reach private
         * members of its nested classes.
         */
        private UpcomingEventHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View itemView) {
            userImage=(CircleImageView)itemView.findViewById(R.id.civ_host_image);
            hostName=(TextView)itemView.findViewById(R.id.tv_host_name);
            eventDate=(TextView)itemView.findViewById(R.id.tv_host_valid_from);
            eventEndDate=(TextView)itemView.findViewById(R.id.tv_host_valid_till);
            duration=(TextView)itemView.findViewById(R.id.tv_event_duration);
            noOfParticipant=(TextView)itemView.findViewById(R.id.tv_no_of_participant);
        }
    }
}
