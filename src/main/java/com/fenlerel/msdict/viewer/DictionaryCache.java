package com.fenlerel.msdict.viewer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Size-bounded cache of SizedItem records keyed by string; keyOrder holds keys oldest first, and
 * currentSize sums the getByteCount() of stored records.
 */
public class DictionaryCache {

    private int maxSize = 2097152;
	private int currentSize =0;
    private Vector keyOrder;

    private Hashtable entries;

    public DictionaryCache()
	{
		keyOrder = new Vector();
		entries = new Hashtable();
	}

    public DictionaryCache(int maxSize)
    {
        this();
        this.maxSize = maxSize;
    }
	
	public SizedItem get(String key)
	{
		return (SizedItem) entries.get(key);
	}

	/**
	 * Walks from the oldest key and resets records until currentSize plus sizeToBeAdded fits
	 * maxSize; keys and records stay, only their byte count is released.
	 */
	void evict(int sizeToBeAdded)
	{
		// Release the oldest entries until the new size fits
        for (int i = 0; i < keyOrder.size() && (currentSize + sizeToBeAdded) > maxSize; i++)
		{
			String key = (String) keyOrder.elementAt(i);
            SizedItem rec = (SizedItem) entries.get(key);
			if (rec == null)
				continue;
			// A record already at zero bytes frees nothing, so it is skipped rather than reset
			// again.
			if (rec.getByteCount() > 0)
			{
				currentSize -= rec.getByteCount();
				rec.reset();
			}
			if (currentSize + sizeToBeAdded <= maxSize)
				break;
		}
	}

	public void put(String key, SizedItem record)
    {
        synchronized (entries)
        {
            // A record stored before under this key gives its size back first.
            SizedItem old = (SizedItem) entries.remove(key);
            if (old != null)
                currentSize -= old.getByteCount();
            if (record != null)
            {
                evict(record.getByteCount());
                currentSize += record.getByteCount();
            }

            // Moves the key to the end so it becomes the newest; a null record is stored without
            // touching currentSize.
            for (int i = 0; i < keyOrder.size(); i++)
            {
                if (((String) keyOrder.elementAt(i)).compareTo(key) == 0)
                    keyOrder.removeElementAt(i);
            }
            keyOrder.addElement(key);

            entries.put(key, record);
        }

    }

	public void update(String key, Object target, int width, int height, int byteCount)
    {
        synchronized (entries)
        {
            SizedItem rec = (SizedItem) entries.get(key);
            if (rec != null)
            {
                // Eviction runs before the old size is subtracted, so it may free more than the
                // net growth needs.
                evict(byteCount);
                currentSize -= rec.getByteCount();
                rec.toggleTarget(target);
                rec.setWidth(width);
                rec.setHeight(height);
                rec.setByteCount(byteCount);
                rec.setHasTarget(true);
                currentSize += rec.getByteCount();
                for (int i = 0; i < keyOrder.size(); i++) {
                    if (((String) keyOrder.elementAt(i)).compareTo(key) == 0)
                        keyOrder.removeElementAt(i);
                }
                keyOrder.addElement(key);
            }
        }

	}

    public boolean isFull()
    {
        // Full once currentSize reaches maxSize, 2097152 by default.
        return currentSize >= maxSize;
    }

    public boolean contains(Object key)
    {
        synchronized(entries)
        {
            return entries.containsKey(key);
        }
    }
}
