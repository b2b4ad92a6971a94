/*
 * Plain holder for one meeting row: setters store the values and the getters hand them back
 * unchanged, with no parsing or validation.
 */
package com.dorvetec.mobile.android.truMePod.model;

/**
 * One meeting of a conference room: the host's name and image, start and end, and the member count.
 */
public class UpcomingEventModel {

    private String name;
    private String image;
    /**
     * Start and end are kept as strings, so nothing here checks their format or that the end falls
     * after the start.
     */
    private String eventDate;
    private String eventEndDate;
    /**
     * Primitive int, so a meeting whose count was never set reports 0 participants.
     */
    private int noOfParticipants;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventEndDate() {
        return eventEndDate;
    }

    public void setEventEndDate(String eventEndDate) {
        this.eventEndDate = eventEndDate;
    }

    public int getNoOfParticipants() {
        return noOfParticipants;
    }

    public void setNoOfParticipants(int noOfParticipants) {
        this.noOfParticipants = noOfParticipants;
    }
}
