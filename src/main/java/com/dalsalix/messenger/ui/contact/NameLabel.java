/*
 * Label item that carries a name string set at construction.
 */
package com.dalsalix.messenger.ui.contact;

public class NameLabel extends LabelItem {

    public String name;

    public NameLabel(String name) {
        this.name = name;
    }

}
