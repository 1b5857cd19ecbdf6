/*
 * Base list label whose toString returns the label field, which is null if never set.
 */
package com.dalsalix.messenger.ui.contact;

public class LabelItem {
    public String label;

    @Override
    public String toString() {
        return label;
    }
}
