/*
 * Holds a title and a summary string behind plain getters and setters. It is Serializable, and
 * both fields start out null.
 */
package com.dalsalix.messenger.message;

import java.io.Serializable;

public class ContentInfo implements Serializable {
    private String title;
    private String summary;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
