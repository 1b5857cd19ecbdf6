package com.dalsalix.messenger.message.sendpanel.location;

/**
 * The place picked on the send-location screen, handed to the chat's input panel to be sent.
 */
public class LocationEvent {
    public double latitude;
    public double longitude;
    public String address;
    public String placeName;

    /**
     * The ranges are not checked; latitude comes first here, unlike the longitude-first order of
     * the map url.
     */
    public LocationEvent(double latitude, double longitude, String address, String placeName) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.placeName = placeName;
    }
}
