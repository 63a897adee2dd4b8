/*
 * Describes one sized item with an optional target object. An item with no size or target of its
 * own falls back to a single static shared target and its dimensions. Each instance gets a
 * sequential id from a static counter.
 */
package com.fenlerel.msdict.viewer;

import com.fenlerel.layout.Dimensioned;

public class SizedItem implements Dimensioned {
    private int width = 0;
    private int height = 0;
    private int byteCount = 0;

    private String label;
    private boolean hasTarget = false;

    private Object target = null;
    private int id = 0;

    private static int creationCount = 0;
    /**
     * Set once: setSharedTarget ignores later calls while a shared target exists, so the first
     * non-null target and its size apply to every item.
     */
    private static Object sharedTarget = null;
    private static int sharedWidth = 0;
    private static int sharedHeight = 0;

    public static void setSharedTarget(Object aTarget, int aWidth, int aHeight) {
        if(sharedTarget == null) {
            sharedTarget = aTarget;
            sharedWidth = aWidth;
            sharedHeight = aHeight;
        }
    }

    public static Object getSharedTarget() {
        return sharedTarget;
    }
    public SizedItem(Object target, int width, int height, int byteCount, String label) {
        super();
        this.width = width;
        this.height = height;
        this.byteCount = byteCount;
        this.target = target;
        this.label = label;
        if(this.target != null) {
            this.hasTarget = true;
        }
        creationCount++;
        // Ids start at 1 and rise with each construction by either constructor.
        id = creationCount;
    }

    public SizedItem(String label) {
        this.width = 0;
        this.height = 0;
        this.target = null;
        this.label = label;
        creationCount++;
        id = creationCount;
    }

    @Override
    public int getWidth() {
        // A width of 0 or less falls back to the shared width, or to 0 when no shared target is
        // set; getHeight works the same way.
        return width > 0 ? width : sharedTarget != null ? sharedWidth : 0;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void toggleTarget(Object volatileTarget) {
        // Alternates between no target and volatileTarget without touching hasTarget. After a
        // clear, getTarget returns null for an item flagged as having a target.
        target = target != null ? null : volatileTarget;
    }
    void setHasTarget(boolean hasTarget) {
        this.hasTarget = hasTarget;
    }
    @Override
    public int getHeight() {
        return height > 0 ? height : sharedTarget != null ? sharedHeight : 0;
    }
    public void setHeight(int height) {
        this.height = height;
    }

    public Object getTarget() {
        // Returns the item's own target first; otherwise null if the item is flagged as having a
        // target, else the shared target. For example, an item built with a null target falls back
        // to the shared one.
        return this.target != null ? this.target : (this.hasTarget ? null : sharedTarget);
    }
    public void setByteCount(int byteCount) {
        this.byteCount = byteCount;
    }
    public int getByteCount() {
        // The byte count counts only while the item holds its own target.
        return target != null ? byteCount : 0;
    }
    public String getLabel() {
        return label;
    }

    public boolean hasTargetFlag() {
        return hasTarget;
    }

    /**
     * Clearing both target and flag makes getTarget fall back to the shared target and
     * getByteCount return 0.
     */
    void reset() {
        this.target = null;
        this.hasTarget = false;
        this.byteCount = 0;
    }
}
