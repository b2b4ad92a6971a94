/*
 * Draws a day timeline with one row per time string in allDayTime and tints the rows that upcoming
 * events cover. Each bind resets the row, shows a time label and separator on every fourth row,
 * and marks the row matching the current time with a thicker red line. It then checks the row's
 * time against every event's start and end: named events colour the row and label their starting
 * row with "Booked by", while events without a name colour it light blue. The current time lives
 * in a static field shared by every instance of the adapter.
 */
package com.dorvetec.mobile.android.truMePod.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.model.UpcomingEventModel;

import java.util.List;

public class MeetingCalendarAdapter extends RecyclerView.Adapter<MeetingCalendarAdapter.MeetingCalendarHolder> {

    private Context context;
    private String[] allDayTime;
    private boolean isShowCurrenDuration, isShowingHost;
    private List<UpcomingEventModel> upcomingEventList;
    private int requestPosition;
    /**
     * Static, so the value is shared across instances: a new adapter built with an empty
     * currentTime keeps the value set by an earlier one.
     */
    private static String currentTime, startTime = "";

    public MeetingCalendarAdapter(Context context, String[] allDayTime, boolean isShowCurrenDuration, List<UpcomingEventModel> upcomingEventList, int requestPosition, String currentTime) {
        this.context = context;
        this.allDayTime = allDayTime;
        this.isShowCurrenDuration = isShowCurrenDuration;
        this.upcomingEventList = upcomingEventList;
        this.requestPosition = requestPosition;

        // Only a non-empty argument replaces the shared current time.
        if (!currentTime.equals("")) {
            MeetingCalendarAdapter.currentTime = currentTime;
        }
    }

    @NonNull
    @Override
    public MeetingCalendarHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_meeting_calender, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        return new MeetingCalendarHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingCalendarHolder holder, int pos) {
        // Defaults are restored first (white background, a 1-pixel grey line, hidden host label
        // and hidden line), because a reused row may still carry another slot's highlight.
        holder.meetingBookedLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        holder.greyLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        holder.greyLine.setBackgroundColor(context.getResources().getColor(R.color.darker_gray));
        holder.hostName.setVisibility(View.GONE);
        holder.greyLine.setVisibility(View.GONE);
        // Positions 0, 4, 8 and so on show their time label and separator, and every other
        // position hides both.
        if (pos % 4 == 0) {
            holder.time.setVisibility(View.VISIBLE);
            holder.greyLine.setVisibility(View.VISIBLE);
            holder.time.setText(allDayTime[pos]);
        } else {
            holder.greyLine.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
        }

        // Slot strings go through MyUtility.get24HourFormat before the case-insensitive compare,
        // so currentTime must be in that same form to match; a match overrides the line's
        // visibility, height and colour on any row.
        if (currentTime.equalsIgnoreCase(MyUtility.get24HourFormat(allDayTime[pos]))) {
            holder.greyLine.setVisibility(View.VISIBLE);
            holder.greyLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
            holder.greyLine.setBackgroundColor(context.getResources().getColor(R.color.light_red));
        }

        // Every event is checked on each bind, so when several cover one slot, the last match in
        // list order sets the background, and the last named event starting there sets the label.
        for (int i = 0; i < upcomingEventList.size(); i++) {
            if (upcomingEventList.get(i).getName() != null) {
                String startDate = upcomingEventList.get(i).getEventDate();
                String endDate = upcomingEventList.get(i).getEventEndDate();
                boolean isTimeBetween = MyUtility.isTimeBetweenTwoTime(startDate, endDate, MyUtility.get24HourFormat(allDayTime[pos]));

                if (isTimeBetween) {
                    holder.meetingBookedLayout.setBackgroundColor(context.getResources().getColor(R.color.backgroundColorTrial));
                    // Needs an exact text match between the event start and the slot's 24-hour
                    // form, so a start that falls between two slots labels no row.
                    if (startDate.equalsIgnoreCase(MyUtility.get24HourFormat(allDayTime[pos]))) {
                        holder.hostName.setVisibility(View.VISIBLE);
                        holder.hostName.setText("Booked by: " + upcomingEventList.get(i).getName() + " (" + startDate + " to " + endDate + ")");
                    }
                }
            } else {
                // Unnamed events only tint the slot and never show a label.
                boolean isTimeBetween = MyUtility.isTimeBetweenTwoTime(upcomingEventList.get(i).getEventDate(), upcomingEventList.get(i).getEventEndDate(), MyUtility.get24HourFormat(allDayTime[pos]));
                if (isTimeBetween)
                    holder.meetingBookedLayout.setBackgroundColor(context.getResources().getColor(R.color.light_blue));

            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per time string, so the timeline's length is set entirely by allDayTime.
        return allDayTime.length;
    }

    /**
     * Looks up the row's line, labels and background layout once per holder so that binding only
     * changes them.
     */
    public class MeetingCalendarHolder extends RecyclerView.ViewHolder {

        private View greyLine;
        private TextView time, hostName;
        private LinearLayout meetingBookedLayout;

        private MeetingCalendarHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(View view) {
            greyLine = view.findViewById(R.id.grey_line_view);
            time = view.findViewById(R.id.tv_time);
            meetingBookedLayout = view.findViewById(R.id.ll_meeting_booked);
            hostName = view.findViewById(R.id.tv_host_name);
        }
    }
}
