package com.fenlerel.msdict.viewer;

/**
 * A selectable drawer entry with its drawer action id; the drawer draws its icon from the id, so
 * the icon resource given (0 throughout) is not kept.
 */
public class DrawerItem implements ListItem {
    private final String title;
    private final int id;

    public DrawerItem(String title, int icon, int id) {
        this.title = title;
        this.id = id;
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_ITEM;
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
