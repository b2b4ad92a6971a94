/*
 * Builds the 96 slot labels once, then onReceiveDate (first with today, later from the date
 * picker) stores day, month and year and calls showCalendar, which rebuilds bookedMinutes and
 * calendarList from upcomingList and sets a new adapter. The server reply fills upcomingList and
 * calls showCalendar again, so booked meetings appear only once it arrives. Each row tap goes to
 * onClickSlot, which checks the slot against the current time and bookedMinutes and moves
 * startPosition and endPosition. showSelection keeps the selection as the last entry of
 * calendarList. onClickNext turns the two positions into an ISO start, an end and a duration for
 * the meeting model.
 */
package com.dorvetec.mobile.android.truMePod.Activity.Conference;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.dorvetec.mobile.android.truMePod.Adapter.MeetingCalendarAdapter;
import com.dorvetec.mobile.android.truMePod.HttpRequest.ServerCall;
import com.dorvetec.mobile.android.truMePod.R;
import com.dorvetec.mobile.android.truMePod.Utility.DateAndTimeUtility;
import com.dorvetec.mobile.android.truMePod.Utility.DatePickerUtility;
import com.dorvetec.mobile.android.truMePod.Utility.MyUtility;
import com.dorvetec.mobile.android.truMePod.Utility.PreferenceUtility;
import com.dorvetec.mobile.android.truMePod.Utility.ProgressDialogUtility;
import com.dorvetec.mobile.android.truMePod.model.CreateMeetingModel;
import com.dorvetec.mobile.android.truMePod.model.UpcomingEventModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of a new meeting: shows the chosen day as 96 slots of 15 minutes, shades the room's
 * booked meetings (from /api/AppEvents/upcomingEvents), and takes a start and an end slot by two
 * taps. Next builds the CreateMeetingModel, keeps it in MyUtility and opens ConferenceSearchHost.
 */
public class ConferenceSelectDate extends AppCompatActivity implements ServerCall.ServerCallListener, DatePickerUtility.DatePickerListener {

    /**
     * Every conversion between slot index and minutes of the day uses this, e.g. position 37
     * starts at 37 * 15 = 555 minutes, "09:15 AM"; it also sizes allDayTime (1440 / 15 = 96).
     */
    private static final int SLOT_MINUTES = 15;
    private RecyclerView recyclerView;
    private TextView selectedDateText, selectedTimeText;
    /**
     * Slot labels in "hh:mm a" (Locale.US), e.g. "09:15 AM"; the adapter shows every 4th.
     */
    private final String[] allDayTime = new String[24 * 60 / SLOT_MINUTES];
    /**
     * Every upcoming meeting of the room, with UTC ISO dates as the server sends them.
     */
    private final List<UpcomingEventModel> upcomingList = new ArrayList<>();
    /**
     * What the adapter shows for the chosen day: booked meetings, then the selection (no name).
     * Times are in the MyUtility.get24HourFormat form of the slot labels.
     */
    private final List<UpcomingEventModel> calendarList = new ArrayList<>();
    /**
     * Booked [start, end) in minutes of the chosen day.
     */
    private final List<int[]> bookedMinutes = new ArrayList<>();
    /**
     * Kept as the strings onReceiveDate gets; getChosenDate parses day and month back to ints, so
     * non-numeric text would throw there.
     */
    private String day, month, year;
    /**
     * Indexes into allDayTime; -1 means not chosen, and endPosition stays -1 until a second valid
     * tap.
     */
    private int startPosition = -1, endPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideHeader();
        setContentView(R.layout.activity_conference_select_date);
        // Must run before onReceiveDate, which writes selectedDateText and sets the adapter on
        // recyclerView through showCalendar.
        initView();
        setAppBar();
        // Labels must be filled before onReceiveDate, because showCalendar hands allDayTime to the
        // adapter and reads allDayTime[firstOpen].
        for (int i = 0; i < allDayTime.length; i++) {
            allDayTime[i] = getSlotLabel(i * SLOT_MINUTES);
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; for the 5th of March this passes "5" and
        // "3".
        onReceiveDate(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), String.valueOf(calendar.get(Calendar.MONTH) + 1),
                String.valueOf(calendar.get(Calendar.YEAR)));
        // upcomingList is still empty here, so the first calendar shows no bookings until
        // serverCallResponse rebuilds it.
        makeServerCallToGetUpcomingEvent();
    }

    private void hideHeader() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_meeting_calendar);
        selectedDateText = findViewById(R.id.tv_selected_date);
        selectedTimeText = findViewById(R.id.tv_selected_time);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter sets no click listener, so each row gets one here as it is attached.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull final View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the adapter is being swapped this can be RecyclerView.NO_POSITION,
                        // which onClickSlot ignores.
                        onClickSlot(recyclerView.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    private void setAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar_select_date);
        toolbar.setTitle("Select Meeting Time");
        setSupportActionBar(toolbar);
        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.back);
        upArrow.setColorFilter(ContextCompat.getColor(this, R.color.colorMain), PorterDuff.Mode.SRC_ATOP);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Minutes of the day as a slot label, e.g. 555 gives "09:15 AM".
     */
    private static String getSlotLabel(int minutes) {
        // The % 24 matters for 1440, the end of the last slot: hour 24 becomes 0 and the label is
        // "12:00 AM".
        int hour = minutes / 60 % 24;
        // Hours 0 and 12 both show as 12; e.g. 780 minutes gives hour 13, "01:00 PM".
        return String.format(Locale.US, "%02d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minutes % 60, hour < 12 ? "AM" : "PM");
    }

    private String getChosenDate() {
        // Pads day and month to two digits, so "5" and "3" give "05-03-" and the year; isToday and
        // showCalendar compare this text to DateAndTimeUtility.getLocalDate by string equality.
        return String.format(Locale.US, "%02d-%02d-%s", Integer.parseInt(day), Integer.parseInt(month), year);
    }

    private boolean isToday() {
        return getChosenDate().equals(DateAndTimeUtility.getLocalDate(System.currentTimeMillis()));
    }

    /**
     * The first slot still open today, or 0 on a later day.
     */
    private int getFirstOpenPosition() {
        if (!isToday()) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        // Integer division rounds down, so the slot in progress still counts as open: at 09:20,
        // (540 + 20) / 15 = 37, the 09:15 slot. The latest value, at 23:59, is 95, still inside
        // allDayTime.
        return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / SLOT_MINUTES;
    }

    public void onClickChangeDate(View view) {
        DatePickerUtility.getDatePickerDialog(this, getChosenDate()).show();
    }

    /**
     * Also called by onCreate with today. d and m come unpadded, e.g. "5".
     */
    @Override
    public void onReceiveDate(String d, String m, String y) {
        day = d;
        month = m;
        year = y;
        selectedDateText.setText(getChosenDate());
        showCalendar();
    }

    /**
     * Rebuilds the booked list for the chosen day and a new adapter, and clears the selection; the
     * current-time line is drawn only on today.
     */
    private void showCalendar() {
        // Every rebuild drops the selection, so picking another date or getting the server reply
        // clears a half-made pick.
        startPosition = -1;
        endPosition = -1;
        bookedMinutes.clear();
        calendarList.clear();
        for (UpcomingEventModel event : upcomingList) {
            // Only meetings whose local start date is the chosen day are shown; one that runs past
            // midnight appears only on its start day.
            if (!getChosenDate().equals(DateAndTimeUtility.getLocalDate(event.getEventDate()))) {
                continue;
            }
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(DateAndTimeUtility.getMillis(event.getEventDate()));
            // Calendar.getInstance uses the device time zone, so this is the local start in
            // minutes of the day.
            int startMinutes = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
            // Whole minutes, truncated by the long division.
            long duration = (DateAndTimeUtility.getMillis(event.getEventEndDate()) - start.getTimeInMillis()) / 60000;
            // Capped at 1439 so the end stays on the same day: a 23:00 start (1380) lasting 120
            // minutes ends at 1439, "11:59 PM".
            int endMinutes = (int) Math.min(startMinutes + duration, 24 * 60 - 1);
            // Stored unrounded, so isBooked blocks every slot the meeting touches even partly.
            bookedMinutes.add(new int[]{startMinutes, endMinutes});
            UpcomingEventModel booked = new UpcomingEventModel();
            booked.setName(event.getName());
            // The label is not snapped to a slot boundary; a 09:20 start gives "09:20 AM".
            booked.setEventDate(MyUtility.get24HourFormat(getSlotLabel(startMinutes)));
            booked.setEventEndDate(MyUtility.get24HourFormat(getSlotLabel(endMinutes)));
            calendarList.add(booked);
        }
        int firstOpen = getFirstOpenPosition();
        // A label that matches no slot keeps the red line off on other days.
        String currentTime = isToday() ? MyUtility.get24HourFormat(allDayTime[firstOpen]) : "-";
        // A fresh adapter on each rebuild; showSelection then fills in the selection and notifies
        // it.
        recyclerView.setAdapter(new MeetingCalendarAdapter(this, allDayTime, isToday(), calendarList, 0, currentTime));
        // Today this scrolls to the first open slot; on other days firstOpen is 0, the top.
        recyclerView.scrollToPosition(firstOpen);
        // calendarList holds only the booked entries at this point, so showSelection removes
        // nothing and adds no selection, since both positions were just reset.
        showSelection();
    }

    private boolean isBooked(int position) {
        int slotStart = position * SLOT_MINUTES;
        for (int[] booked : bookedMinutes) {
            // Half-open overlap test of slot [s, s + 15) with a booking [b0, b1): a booking from
            // 555 to 600 blocks slots 37, 38 and 39 but not 40, which starts at 600.
            if (slotStart < booked[1] && booked[0] < slotStart + SLOT_MINUTES) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first tap picks the start slot, the second the end slot (inclusive). A tap before the
     * start, or after a full selection, starts again.
     */
    private void onClickSlot(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // getFirstOpenPosition is 0 on any day but today, so only today's past slots are refused.
        if (position < getFirstOpenPosition()) {
            MyUtility.alertDialogForAgcId(this, "Error", "This time has already passed.");
            return;
        }
        // A new start is taken when nothing is chosen, when a range is already complete, or when
        // the tap lies before the current start.
        if (startPosition == -1 || endPosition != -1 || position < startPosition) {
            if (isBooked(position)) {
                MyUtility.alertDialogForAgcId(this, "Error", "This slot is already booked.");
                return;
            }
            startPosition = position;
            endPosition = -1;
        } else {
            // Each slot from the start through the tapped one must be free, so a range never spans
            // a booking; tapping the start slot again makes a one-slot range.
            for (int i = startPosition; i <= position; i++) {
                if (isBooked(i)) {
                    MyUtility.alertDialogForAgcId(this, "Error", "This slot is already booked.");
                    return;
                }
            }
            endPosition = position;
        }
        showSelection();
    }

    /**
     * The selection goes into the adapter's list as an event without a name, which it shades
     * light blue.
     */
    private void showSelection() {
        // At most one entry beyond the booked ones exists, the previous selection, so it is
        // removed before the new one is added.
        if (calendarList.size() > bookedMinutes.size()) {
            calendarList.remove(calendarList.size() - 1);
        }
        if (startPosition == -1) {
            selectedTimeText.setText("Tap the start and end time of the meeting");
        } else {
            // The end is the end of the last chosen slot: start 37 and end 39 give (39 + 1) * 15 =
            // 600, "10:00 AM".
            String endLabel = getSlotLabel(getEndMinutes());
            UpcomingEventModel selection = new UpcomingEventModel();
            selection.setEventDate(MyUtility.get24HourFormat(allDayTime[startPosition]));
            selection.setEventEndDate(MyUtility.get24HourFormat(endLabel));
            calendarList.add(selection);
            selectedTimeText.setText(String.format("%s to %s", allDayTime[startPosition], endLabel));
        }
        // The adapter is never null here, since showCalendar sets one before its own call to
        // showSelection and taps come only from rows of a set adapter.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * End of the selection in minutes of the day; with only a start slot picked, it lasts one slot.
     */
    private int getEndMinutes() {
        // A lone start slot 37 gives (37 + 1) * 15 = 570, one slot of 15 minutes.
        return ((endPosition == -1 ? startPosition : endPosition) + 1) * SLOT_MINUTES;
    }

    public void onClickNext(View view) {
        if (startPosition == -1) {
            MyUtility.alertDialogForAgcId(this, "Error", "Please select the meeting time.");
            return;
        }
        int startMinutes = startPosition * SLOT_MINUTES;
        // Always a positive multiple of 15, since the end slot is never before the start slot.
        int duration = getEndMinutes() - startMinutes;
        // Start hour and minute come from the slot, e.g. 555 minutes gives 9 and 15.
        String eventDate = DateAndTimeUtility.isoTimeStamp(year, month, day, startMinutes / 60, startMinutes % 60);

        CreateMeetingModel.EventSubLocation eventSubLocation = new CreateMeetingModel.EventSubLocation();
        eventSubLocation.setName(PreferenceUtility.getValues(this, "TruMe_Access_Point", "SubLocName"));
        eventSubLocation.setAddress(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceAddress"));
        eventSubLocation.setSubLocId(PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceSubLocId"));

        CreateMeetingModel createMeetingModel = new CreateMeetingModel();
        createMeetingModel.setEventDate(eventDate);
        createMeetingModel.setEventEndDate(DateAndTimeUtility.endTimeIsoTimeStamp(eventDate, duration));
        createMeetingModel.setEventDuration(duration);
        createMeetingModel.setEventSubLocation(eventSubLocation);
        // Stored in MyUtility and also sent as the "MeetingModel" extra to ConferenceSearchHost.
        MyUtility.setCreateMeetingModel(createMeetingModel);
        startActivity(new Intent(this, ConferenceSearchHost.class).putExtra("MeetingModel", createMeetingModel));
    }

    /**
     * Same request as UpcomingEventActivity.
     */
    private void makeServerCallToGetUpcomingEvent() {
        ProgressDialogUtility.show(this, "Please Wait..");
        JSONObject jsonObject = new JSONObject();
        try {
            // parseInt throws if the stored access point is not a number; the catch then leaves
            // the body without accessPt and subLocId, and the request is still sent.
            jsonObject.put("accessPt", Integer.parseInt(PreferenceUtility.getValues(this, "My_Shared_Preference", "ACCESS_POINT")));
            jsonObject.put("subLocId", PreferenceUtility.getValues(this, "TruMe_Access_Point", "ConferenceSubLocId"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply returns to serverCallResponse or serverCallError; neither one checks the tag.
        new ServerCall().makeServerCall(this, "UPCOMING_EVENT", jsonObject, "/api/AppEvents/upcomingEvents");
    }

    @Override
    public void serverCallResponse(String response, String tag) {
        // A reply arriving while the activity is finishing is dropped.
        if (isFinishing()) {
            return;
        }
        ProgressDialogUtility.dismiss();
        try {
            // Expects {"response": [{"host": {"name", "eventDate", "eventEndDate"}}, ...]}; if
            // parsing fails partway, the entries read before the failure stay in upcomingList.
            JSONArray jsonArray = new JSONObject(response).getJSONArray("response");
            upcomingList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject hostObject = jsonArray.getJSONObject(i).getJSONObject("host");
                UpcomingEventModel model = new UpcomingEventModel();
                model.setName(hostObject.getString("name"));
                model.setEventDate(hostObject.getString("eventDate"));
                model.setEventEndDate(hostObject.getString("eventEndDate"));
                upcomingList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a parse failure too, so the calendar is rebuilt from whatever was read.
        showCalendar();
    }

    @Override
    public void serverCallError(VolleyError error, String tag) {
        // An error on a finishing activity shows no dialog.
        if (!isFinishing()) {
            ProgressDialogUtility.dismiss();
            MyUtility.alertDialogForAgcId(this, "Error", "Server is not responding");
        }
    }
}
