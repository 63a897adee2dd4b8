/*
 * Contract for drawer rows: a row type, numeric id and display title.
 */
package com.fenlerel.msdict.viewer;

public interface ListItem {

    public enum ItemType {
        TYPE_ITEM,
        TYPE_HEADER
    };

    ItemType getType();

    int getId();

    String getTitle();
}
