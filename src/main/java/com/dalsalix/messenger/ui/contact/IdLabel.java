/*
 * Label item that carries a string key set at construction.
 */
package com.dalsalix.messenger.ui.contact;

public class IdLabel extends LabelItem {

    public String key;

    public IdLabel(String key) {
        this.key = key;
    }
}
