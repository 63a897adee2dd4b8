package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A fragment whose refresh waits until it is active and shown. Activating it before its view
 * exists keeps the refresh for onResume.
 */
public abstract class DelayedRefreshFragment extends BaseFragment {

    /**
     * Implemented by the host activity; each fragment asks it before refreshing.
     */
    public interface ActivityCallback {
        boolean canRefresh(DelayedRefreshFragment sender);
    }

    /**
     * Rows of an icon, a text and a menu icon that shows only where a subclass makes it visible.
     * The selected row is drawn activated.
     */
    public static abstract class IconMenuAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.icon_menu_item, parent, false);
            }
            convertView.findViewById(R.id.menu_icon).setVisibility(View.GONE);
            convertView.setActivated(position == selectedPosition);
            return convertView;
        }
    }

    private boolean active;

    protected abstract void refresh();

    public void setActive(boolean active) {
        this.active = active;
        if (isResumed()) {
            onSelectionChanged(active);
        }
    }

    public void onSelectionChanged(boolean isSelected) {
        if (isSelected) {
            refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (active) {
            onSelectionChanged(true);
        }
    }
}
