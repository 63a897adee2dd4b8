/*
 * Keeps a per-identity list of cached license entries, keyed by kind, group and level and stamped
 * with a day number, and decides whether the selected license is valid. setIdentity sets the
 * identifier bits and the expiry window, records today and calls reload. setKey then selects an
 * entry, creating it or resetting it when it is new or outside the window, and clears the
 * recent-key buffer. verify decodes the entry data through Codec and sets valid. Subclasses supply
 * reload, resetEntry, getName and isAllowed, and the public methods lock the instance.
 */
package com.fenlerel.msdict.config;

import com.fenlerel.Ref;

import java.util.Vector;

public abstract class LicenseCache
{
	/**
	 * One cached license; data is decoded by Codec.decodeLicense in verify, and day is a
	 * currentDay() value, or 1 after expiry.
	 */
	static class CacheEntry
	{
		Codec.LicenseData data;
		short kind;
		short group;
		short level;
		int day;
		
		CacheEntry()
		{
			data = new Codec.LicenseData();
		}
	};
	
// Members
	Vector<CacheEntry> entries;
	/**
	 * Set only in setIdentity, so setKey compares entry days against the day of the last
	 * setIdentity call.
	 */
	int today;
	short identifier;
	short expiryDays;
	/**
	 * Cleared by every setKey and set true only by a verify that finds a matching license.
	 */
	boolean valid;
	
	short kind;
	short group;
	short level;
	
	int entryDay;
	
	/**
	 * Buffer of 17 packed keys, reallocated by setKey with recentCount 0; verify reads only the
	 * first recentCount slots.
	 */
	short []recentKeys;
	int recentCount;
	
	public synchronized void setIdentity(short identifier, short expiryDays)
	{
		this.identifier = identifier;
		this.expiryDays = expiryDays;
		today = currentDay();
		
		reload();
	}

	abstract void reload();
	
	public synchronized void setKey(short kind, short group, short level)
	{
		this.kind = kind;
		this.group = group;
		this.level = level;
		valid = false;
		
		boolean reset = false;
		
		int entry = findEntry(kind, group, level);
		if (entry == -1)
		{
			entry = addEntry(kind, group, level);
			reset = true;
		}
		
		CacheEntry ce = entries.elementAt(entry);
		
		this.getName();
		
		// An entry is stale when stamped in the future or more than expiryDays ago; with day 19000
		// and expiryDays 30, today 19031 resets it (19030 < 19031) but today 19030 keeps it.
		if (today < ce.day || ce.day + expiryDays < today)
		{
			ce.day = 1;
			this.resetEntry();
		}
		
		// only needed when creating a new entry
		if (reset)
			this.resetEntry();
		
		entryDay = ce.day;
		
	    recentKeys = new short[17];
	    recentCount = 0;
	}

	abstract void resetEntry();
	
	/**
	 * Linear scan that skips null slots and returns the first matching index, or -1 when there are
	 * no entries or none match.
	 */
	int findEntry(short kind, short group, short level)
	{
		if (entries == null)
			return -1;
		
		int count = entries.size();
		for (int i = 0; i < count; ++i)
		{
			if (entries.elementAt(i) == null)
				continue;
			
			CacheEntry e = entries.elementAt(i);
			if (e.kind == kind && e.group == group && e.level == level)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * The Vector is created on first use with room for 3 and grows by 3; the returned index is
	 * that of the appended entry.
	 */
	int addEntry(short kind, short group, short level)
	{
		CacheEntry ce = new CacheEntry();
		ce.kind = kind;
		ce.group = group;
		ce.level = level;
		ce.day = currentDay();
		
		if (entries == null)
			entries = new Vector<CacheEntry>(3, 3);
		
		entries.addElement(ce);
		
		return entries.size() - 1;
	}
	
	public abstract String getName();
	
	public synchronized void verify()
	{
		Ref kindOut = new Ref(), groupOut = new Ref(), levelOut = new Ref(), flagsOut = new Ref(), maskOut = new Ref();
		
		// first, check the current key
		
		int entry = findEntry(kind, group, level);
		if (entry != -1)
		{
			Codec.LicenseData ld = entries.elementAt(entry).data;
			
			boolean b = Codec.decodeLicense(ld, kindOut, groupOut, levelOut, flagsOut, maskOut);
			// Kind and group must match exactly, while the decoded level only has to reach the
			// requested one; for example, requested level 2 passes with decoded level 3.
			if (b && kind == kindOut.value && group == groupOut.value && level <= levelOut.value)
			{
				// At least one bit of identifier must also be set in the decoded flags, and the
				// subclass must accept the decoded mask.
				if ((identifier & flagsOut.value) != 0 && isAllowed((int)maskOut.value))
				{
					valid = true;
					return;
				}
			}
		}
		
		// if that wasn't valid, check with any item in recent buffer
		for (int i = 0; i < recentCount; ++i)
		{
		    short key = recentKeys[i];
		    short kind;
		    short group;
		    short level;

		    // Packed layout: low 8 bits are kind, bits 8–11 are level, and the top 4 bits are
		    // group; 0x3205 gives kind 5, level 2, group 3. The shift keeps the sign, so a
		    // negative key yields a negative group.
		    kind = (short)((key) & 0xff);
		    group = (short)(key >> 12);
		    level = (short)((key >> 8) & 0xf);

		    entry = findEntry(kind, group, level);
		    if (entry == -1)
		    	continue;
		    
		    Codec.LicenseData ld = entries.elementAt(entry).data;
		    
		    if (Codec.decodeLicense(ld, kindOut, groupOut, levelOut, flagsOut, maskOut))
		    {
		    	if (kind == kindOut.value && group == groupOut.value && level <= levelOut.value)
				{
					if ((identifier & flagsOut.value) != 0 && isAllowed((int)maskOut.value))
					{
						valid = true;
						return;
					}
				}
		    }
		}	
	}
	
	abstract boolean isAllowed(int mask);
	
	public synchronized boolean isValid()
	{
		return valid;
	}
	
	/**
	 * Returns the data of the entry selected by setKey, or null when no such entry exists.
	 */
	public synchronized Codec.LicenseData getData()
	{
		int file = findEntry(kind, group, level);
		return file >= 0 ? entries.elementAt(file).data : null;
	}
	
	/**
	 * Whole days since the epoch at 86,400,000 ms per day; for example 1,700,000,000,000 ms gives
	 * day 19675.
	 */
	int currentDay()
	{
		long time = System.currentTimeMillis();
		int d = (int)(time / 86400000L);
		
		return d;
	}
	
}
