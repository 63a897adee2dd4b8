/*
 * Keeps the object the pager last made primary, so hosts can reach the visible page's fragment.
 */
package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

/**
 * A pager of fragments that knows which page is the primary, visible one.
 */
public abstract class BasePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private Fragment currentFragment;

    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Every call overwrites it, including calls with the same object.
        currentFragment = (Fragment) object;
    }
}
