// Stand-in for the Gensee SDK's ServiceType: which kind of Gensee room to join.
package com.gensee.common;

public enum ServiceType {
    TRAINING,
    WEBCAST,
    ST_MEETING
}
