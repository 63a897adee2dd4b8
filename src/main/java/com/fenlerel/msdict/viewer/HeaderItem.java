package com.fenlerel.msdict.viewer;

/**
 * A drawer separator, which is neither selectable nor clickable.
 */
public class HeaderItem implements ListItem {
    private final String title;
    private final int id;

    public HeaderItem(String title, int id) {
        this.title = title;
        this.id = id;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
