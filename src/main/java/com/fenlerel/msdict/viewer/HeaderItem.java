package com.fenlerel.msdict.viewer;

/**
 * A drawer separator, which is neither selectable nor clickable.
 */
public class HeaderItem extends DrawerItem {

    public HeaderItem(String title, int id) {
        super(title, 0, id);
    }

    @Override
    public ItemType getType() {
        return ItemType.TYPE_HEADER;
    }
}
