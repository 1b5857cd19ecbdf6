/*
 * Content handed to renderMessage, whose contentType picks the handler; LocationContent adds
 * coordinates, address and place name.
 */
package com.dalsalix.messenger.message;

import java.util.List;

public class MessageContent {
    /**
     * -1 until a local id is assigned.
     */
    public int localId = -1;
    public boolean pending = false;

    public String contentType = "text/plain";
    public Object payload;

    public String localPath;
    public List<String> urls;

    public static class LocationContent extends MessageContent {
        public double latitude;
        public double longitude;
        public String address;
        public String placeName;
    }
}
