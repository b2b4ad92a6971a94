/*
 * Converts between "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" timestamps, epoch milliseconds and display
 * strings, and measures gaps between times. Most methods that read a timestamp go through
 * localTimeStamp. It parses the string as GMT, with or without milliseconds, and returns a
 * calendar in the device's default zone, so its date and time fields are local wall-clock values.
 * Those readers return "", 0 or null for null or unparseable input instead of throwing. Writers
 * that set the GMT zone emit real UTC. endTimeIsoTimeStamp, addMinutesInDate, parseDob, formatDob
 * and the diff methods use the same pattern without a zone, so their trailing Z is only a literal
 * and the fields are the default zone's.
 */
package com.dorvetec.mobile.android.truMePod.Utility;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Holds no state; every method builds its own formatter and calendar.
 */
public class DateAndTimeUtility {

    /**
     * The parse has no zone set, so year, month and date are read as local midnight; hr hours and
     * min minutes are then added and the instant is written in GMT. E.g. "2020","3","5", 14, 30 on
     * a device at UTC+5:30 gives local 14:30 on 5 Mar, which is "2020-03-05T09:00:00.000Z".
     * Lenient numeric parsing means month and date need no zero-padding.
     */
    public static String isoTimeStamp(String year, String month, String date, int hr, int min) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = null;
        try {
            dt = sdf.parse(year+"-"+month+"-"+date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dt);
        calendar.add(Calendar.HOUR_OF_DAY, hr);
        calendar.add(Calendar.MINUTE, min);
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(calendar.getTime());
    }

    /**
     * Parsing and formatting use the same zoneless formatter, so the wall-clock fields round-trip
     * and only the duration in minutes changes them. If the parse fails the calendar keeps the
     * current time. Durations of 60 or more are split, e.g. 90 becomes 1 h and 30 min, which lands
     * on the same time as adding 90 minutes.
     */
    public static String endTimeIsoTimeStamp(String gmtStartDate, int duration) {
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(isoDateFormat.parse(gmtStartDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (duration < 60) {
            calendar.add(Calendar.MINUTE, duration);
        } else {
            int i = duration/60;
            int y = duration%60;
            calendar.add(Calendar.HOUR_OF_DAY, i);
            calendar.add(Calendar.MINUTE, y);
        }
        return isoDateFormat.format(calendar.getTime());
    }

    /**
     * Tries the millisecond pattern first and the seconds-only pattern second, both as GMT.
     * Returns null for null input or when neither pattern fits. The GregorianCalendar uses the
     * default zone, so e.g. "2018-04-19T20:00:00.000Z" reads as 20 Apr, 01:30 at UTC+5:30.
     */
    static Calendar localTimeStamp(String date) throws ParseException {
        if (date == null) return null;
        Calendar calendar;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dt=null;
        try {
             dt = df.parse(date);
        } catch (ParseException e) {
            try {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                dt = df.parse(date);
            } catch (Exception e1) {
                return null;
            }
        }
        calendar = new GregorianCalendar(); // creates a new calendar instance
        if (dt != null)
            calendar.setTime(dt);
        return calendar;
    }

    /**
     * Local calendar date of a GMT timestamp as "dd-MM-yyyy", or "" when localTimeStamp yields
     * null. MONTH is zero-based, hence the +1 before padding.
     */
    public static String getLocalDate(String gmt) {
        String date;
        String month;
        String year;
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(gmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        date = String.valueOf(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        month = String.valueOf(calendar.get(GregorianCalendar.MONTH) + 1);
        year = String.valueOf(calendar.get(GregorianCalendar.YEAR));
        return getDay(date) + "-" + getMonth(month) + "-" + year;
    }

    /**
     * Same "dd-MM-yyyy" output for an epoch-millisecond value, read in the default zone.
     */
    public static String getLocalDate(long time) {
        String date;
        String month;
        String year;
        Calendar calendar = new GregorianCalendar(); // creates a new calendar instance
        calendar.setTimeInMillis(time);   // assigns calendar to given date
        date = String.valueOf(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        month = String.valueOf(calendar.get(GregorianCalendar.MONTH) + 1);
        year = String.valueOf(calendar.get(GregorianCalendar.YEAR));
        return getDay(date) + "-" + getMonth(month) + "-" + year;
    }

    /**
     * Moves the parsed instant forward by 24 hours; null when the timestamp cannot be parsed.
     */
    private static Calendar getTomorrowCalendar(String gmt) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(gmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return null;
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        return calendar;
    }

    /**
     * Local date 24 hours after startgmtDate as "dd-MM-yyyy"; an unparseable input gives "".
     */
    public static String getTomorrowDate(String startgmtDate) throws ParseException { //GMT
        Calendar calendar = getTomorrowCalendar(startgmtDate);
        if (calendar == null) return "";
        String year;
        String month;
        String date;
        date = String.valueOf(calendar.get(GregorianCalendar.DAY_OF_MONTH));
        month = String.valueOf(calendar.get(GregorianCalendar.MONTH) + 1);
        year = String.valueOf(calendar.get(GregorianCalendar.YEAR));
        return getDay(date) + "-" + getMonth(month) + "-" + year;
    }

    /**
     * Passes the local hour (0–23) and minute of a GMT timestamp to TimeFormatterUtility; "" when
     * it cannot be parsed.
     */
    public static String getLocalTime(String gmt) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(gmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        return TimeFormatterUtility.getFormattedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Left-pads a one-character day with a zero, e.g. "7" becomes "07"; longer input passes
     * through unchanged.
     */
    private static String getDay(String date) {
        if (date.length() < 2) {
            date = "0" + date;
        }
        return date;
    }

    /**
     * Same zero-padding as getDay, applied to the one-based month.
     */
    private static String getMonth(String month) {
        if (month.length() < 2) {
            month = "0" + month;
        }
        return month;
    }

    /**
     * Milliseconds from now until the timestamp; 0 when it is already past, equal to now, or
     * unparseable.
     */
    public static long getTimeLeft(String gmt) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(gmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long timeleft = 0;
        if (calendar == null) return 0;
        long currentTime = System.currentTimeMillis();
        long selectedTime = calendar.getTimeInMillis();
        if (selectedTime > currentTime) {
            timeleft = selectedTime - currentTime;
        }
        return timeleft;
    }

    public static String getCurrentDateInIsoFormat() {
        return getCurrentDate(true);
    }

    /**
     * When the flag is true the reported instant is 10 seconds before now; both branches write it
     * in UTC. The only caller shown passes true.
     */
    private static String getCurrentDate(boolean isVisitScheduleRequest) {
        SimpleDateFormat isoDateFormat;
        Date currentDate;
        if (isVisitScheduleRequest) {
            currentDate = new Date(System.currentTimeMillis() - 10 * 1000);
        } else {
            currentDate = new Date(System.currentTimeMillis());
        }
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(currentDate);
    }

    /**
     * Steps back five calendar days in the default zone, keeping the local time of day, then
     * writes that instant in GMT.
     */
    public static String get5DaysBeforeDate() {
        long currDate = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currDate);
        calendar.add(Calendar.DATE, -5);
        Date date = calendar.getTime();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(date);
    }

    /**
     * Local hour of the current time, 0–23.
     */
    public static int getCurrentHourOfDay() {
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(System.currentTimeMillis());
        return c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Epoch milliseconds of the timestamp, or 0 when it cannot be parsed, which callers cannot
     * tell apart from the epoch itself.
     */
    public static long getMillis(String datetime) {
        try {
            Calendar calendar = localTimeStamp(datetime);
            if (calendar == null) return 0;
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Truncates to midnight of the timestamp's local day. E.g. "2018-04-19T20:00:00.000Z" at
     * UTC+5:30 gives 20 Apr 00:00 local. Returns null when unparseable.
     */
    public static Date getDateObj(String datetime) {
        try {
            Calendar calendar = localTimeStamp(datetime);
            if (calendar == null) return null;
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes epoch milliseconds as a UTC timestamp; the calendar step leaves the instant
     * unchanged.
     */
    public static String millisToGmtDate(long millis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        Date dt = cal.getTime();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(dt);
    }

    /**
     * Returns milliseconds, not a day count: the time remaining until expiryTimestamp, or 0 when
     * it is past or unparseable.
     */
    public static long getDaysLeft(String expiryTimestamp) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(expiryTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return 0;
        long timeleft = 0;
        long actualExpDt = calendar.getTimeInMillis();
        long current = System.currentTimeMillis();
        if (actualExpDt > current) {
            timeleft = actualExpDt - current;
        }
        return timeleft;
    }

    /**
     * Reads expeStrtDate as "dd-MM-yyyy" local midnight. Characters 0–1 of durationStr are hours
     * and 3–4 are minutes, so it needs at least five characters. E.g. "19-04-2018" and "09:45"
     * give local 09:45 on 19 Apr, written in GMT.
     */
    public static String getStartEndTimestamp(String expeStrtDate, String durationStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        Date dt = null;
        try {
            dt = sdf.parse(expeStrtDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int hr = Integer.valueOf(durationStr.substring(0, 2));
        int min = Integer.valueOf(durationStr.substring(3, 5));
        Calendar cal = new GregorianCalendar();
        cal.setTime(dt);
        cal.add(Calendar.HOUR_OF_DAY, hr);
        cal.add(Calendar.MINUTE, min);
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(cal.getTime());
    }

    /**
     * Local date of the timestamp as "dd-MM-yyyy", or "" when it cannot be parsed.
     */
    public static String getPassTypeDate(String pssTypeTimestamp) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(pssTypeTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * Parses once only to return "" for bad input; getLocalTime then parses the same string again
     * for the formatted local time.
     */
    public static String getPassTypeTime(String pssTypeTimestamp) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(pssTypeTimestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        return getLocalTime(pssTypeTimestamp);
    }

    /**
     * Epoch milliseconds 24 hours from now.
     */
    public static long getTomorrowTimeInmillis() {
        long currDate = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currDate);
        calendar.add(Calendar.HOUR_OF_DAY, 24);
        return calendar.getTimeInMillis();
    }

    /**
     * timestamp must be decimal epoch milliseconds; Long.valueOf throws NumberFormatException
     * otherwise, and nothing here catches it. Returns true when the value falls on the same local
     * day, month and year as now.
     */
    public static boolean isToday(String timestamp) {
        Calendar cal1 = new GregorianCalendar();
        Calendar cal2 = new GregorianCalendar();
        long milliSeconds= Long.valueOf(timestamp);
        cal1.setTimeInMillis(milliSeconds);
        cal2.setTimeInMillis(System.currentTimeMillis());
        return (cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
    }

    /**
     * Local date with English day and month abbreviations via Locale.US; "" when unparseable.
     */
    public static String getTicketDate(String tgmt) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(tgmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        // e.g:  "Thu, Apr 19, 2018";
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
        return sdf.format(calendar.getTime());
    }
    /**
     * Same as getTicketDate without the weekday.
     */
    public static String getDateWithoutDay(String tgmt) {
        Calendar calendar = null;
        try {
            calendar = localTimeStamp(tgmt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (calendar == null) return "";
        // e.g:  "May 30, 2018";
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * Joins the English local date and TimeFormatterUtility's time for the given milliseconds with
     * three spaces.
     */
    public static String getTicketDate(long tmillis) {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(tmillis);
        // e.g:  "Thu, Apr 19, 2018 12:12";
        SimpleDateFormat sdfd = new SimpleDateFormat("EEE, MMM d, yyyy", Locale.US);
        String dt = sdfd.format(cal.getTime());
        String hm = TimeFormatterUtility.getFormattedTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        return dt + "   " + hm;
    }

    /**
     * Today's local date as an abbreviated English month and day, with no year.
     */
    public static String getTodayDate() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdfd = new SimpleDateFormat("MMM d", Locale.US);
        return sdfd.format(cal.getTime());
    }
    /**
     * Same "MMM d" format for the local date seven calendar days ago.
     */
    public static String get7DaysBeforeDate() {
        long currDate = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currDate);
        calendar.add(Calendar.DATE, -7);
        SimpleDateFormat sdfd = new SimpleDateFormat("MMM d", Locale.US);
        return sdfd.format(calendar.getTime());
    }

    /**
     * Accepts "dd-MM-yyyy", then "dd/MM/yyyy", and writes the date in the ISO pattern. No
     * formatter sets a zone, so local midnight comes out as zeros, e.g. "19/04/2018" gives
     * "2018-04-19T00:00:00.000Z". Input that fits neither pattern is returned unchanged.
     */
    private static String parseDob(String dob) {
        Date d = null;
        try {
            SimpleDateFormat projectDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            d = projectDate.parse(dob);
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                SimpleDateFormat projectDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                d = projectDate.parse(dob);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
        }
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        return d==null ? dob : isoDateFormat.format(d);
    }
    /**
     * Tries four patterns in order: ISO with milliseconds, ISO without, "dd-MM-yyyy" and
     * "dd/MM/yyyy". The first match is written as "dd-MM-yyyy". No zone is set, so fields are read
     * as written, e.g. "2018-04-19T23:30:00.000Z" gives "19-04-2018" with no shift. Unmatched
     * input is returned as is.
     */
    private static String formatDob(String tdob) {
        Date d=null;
        try {
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            d=isoDateFormat.parse(tdob);
        } catch (ParseException e) {
            e.printStackTrace();
            try {
                SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                d=isoDateFormat.parse(tdob);
            } catch (ParseException e1) {
                e1.printStackTrace();
                try {
                    SimpleDateFormat projectDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                    d = projectDate.parse(tdob);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    try {
                        SimpleDateFormat projectDate = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        d = projectDate.parse(tdob);
                    } catch (ParseException e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
        SimpleDateFormat projectFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.US);
        return d == null ? tdob : projectFormat.format(d);
    }

    /**
     * null gives "". An empty string, the only input that matches the empty regex, is returned
     * before formatDob is tried.
     */
    public static String getDisplayDate(String tgmt) {
        if (tgmt == null) return "";
        if (tgmt.matches("")) return tgmt;
        return formatDob(tgmt);
    }

    /**
     * Same guards as getDisplayDate, then converts a "dd-MM-yyyy" or "dd/MM/yyyy" date to the ISO
     * pattern via parseDob.
     */
    public static String getRequestTypeDate(String tgmt) {
        if (tgmt == null) return "";
        if (tgmt.matches("")) return tgmt;
        return parseDob(tgmt);
    }

    /**
     * The instant seven calendar days ago, written as a full GMT timestamp rather than "MMM d".
     */
    public static String get7DaysBeforeDateForSync() {
        long currDate = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(currDate);
        calendar.add(Calendar.DATE, -7);
        Date date = calendar.getTime();
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return isoDateFormat.format(date);
    }

    /**
     * first and last are epoch-millisecond strings, and the gap is truncated to whole seconds. A
     * negative gap clears three stored location-track keys and returns "". Otherwise the largest
     * nonzero unit leads: 93784 s gives 1563 min, 26 h and 1 day, so "1 day 2 hr 3 min". Under a
     * minute reads "N sec". Any failure, such as a non-numeric string, returns "".
     */
    public static String diffTime(String first,String last,Context context) {
        try {
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            String str1 = isoDateFormat.format(new Date(Long.parseLong(first)));
            String str2 = isoDateFormat.format(new Date(Long.parseLong(last)));
            Date date1 = isoDateFormat.parse(str1);
            Date date2 = isoDateFormat.parse(str2);
            long difference = (date2.getTime() - date1.getTime()) / 1000;

            if (difference < 0) {
                PreferenceUtility.removeKey(context, "LAST_LOCATION_TRACK_LATITUDE");
                PreferenceUtility.removeKey(context, "FIRST_LOCATION_TRACK");
                PreferenceUtility.removeKey(context, "LAST_LOCATION_TRACK");
                return "";
            }
            else {
                long minutes = difference / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                if (days > 0) {
                    return days + " day " + hours % 24 + " hr " + minutes % 60 + " min";
                }
                else if (hours > 0) {
                    return hours % 24 + " hr " + minutes % 60 + " min";
                }
                else if (minutes > 0) {
                    return minutes % 60 + " min";
                }
                else {
                    return difference + " sec";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * The gap is absolute, so last may lie before or after now. An unparseable last makes
     * getMillis return 0, and the gap is then measured from the epoch. A failure inside the try
     * leaves minutes at 0 and gives "0 min ago".
     */
    public static String diffTime(String last) {
        long minutes=0;
        try {
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            String str2 = isoDateFormat.format(new Date(System.currentTimeMillis()));
            // DateFormat.format accepts the long from getMillis as epoch milliseconds.
            String str1 = isoDateFormat.format(getMillis(last));
            Date date1 = isoDateFormat.parse(str2);
            Date date2 = isoDateFormat.parse(str1);
            long diff = Math.abs(date2.getTime() - date1.getTime()) / 1000;
            // The absolute gap in whole minutes. E.g. 26 h 05 m gives 1565, which reads "1 day
            // ago".
            minutes=diff/60;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        long diff=Math.abs(minutes);
        // Under 60 minutes reads in minutes. From 60 to 1440 inclusive it reads in whole hours, so
        // 1440 gives "24 hr ago". Above that it reads in whole days.
        if(diff <60){
            return diff+" min ago";
        }else if(diff >=60 && diff <=1440){
            return (diff/60)+" hr ago";
        } else {
            return (diff/1440)+" day ago";
        }
    }

    /**
     * Seconds from firstTime to lastTime, both epoch-millisecond strings. Negative when lastTime
     * is earlier, truncated toward zero, and 0 on any parse error.
     */
    public static long getEmpLocationDuration(String firstTime, String lastTime){
        //Dates to compare
        try {
            SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            String cdate = isoDateFormat.format(new Date(Long.parseLong(firstTime)));
            String bdate = isoDateFormat.format(new Date(Long.parseLong(lastTime)));

            Date date1 = isoDateFormat.parse(cdate);
            Date date2 = isoDateFormat.parse(bdate);

            long difference = date2.getTime() - date1.getTime();
            return TimeUnit.MILLISECONDS.toSeconds(difference );
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Parses and formats with the same zoneless formatter, so only the minute count changes the
     * fields; negative minutes move back. Returns null when startdate does not match the
     * millisecond pattern.
     */
    public static String addMinutesInDate(int minutes,String startdate){
        String outputDate = null;
        try {
            SimpleDateFormat inputformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            Date parsedStartDate = inputformat.parse(startdate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parsedStartDate);
            calendar.add(Calendar.MINUTE, minutes);
            outputDate = inputformat.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputDate;
    }

}
