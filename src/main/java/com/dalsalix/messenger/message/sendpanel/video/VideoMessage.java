/*
 * Holds the file path of a recorded clip for posting.
 */
package com.dalsalix.messenger.message.sendpanel.video;

public class VideoMessage {

    public String path = "";

    public VideoMessage(String path) {
        this.path = path;
    }
}
