package unnamed;

public abstract class AbstractCache 
{
	public long maxSize;
	public long usedSize;
	public IndexedList keys;
	
	public AbstractCache(MathUtil owner, long size) 
	{
		this.maxSize = size;
		keys = new IndexedList();
		usedSize = 0;
	}

	public abstract void put(CacheEntry entry);

	public CacheEntry lookup(CacheEntry entry) 
	{
		return null;
	}

	public void clear() 
	{
		keys.removeAllElements();
		usedSize = 0;
	}

	public abstract CacheEntry evict();

	public CacheEntry remove(String key) 
	{
		return null;
	}

	/**
	 * Moves this entry to the most recently used spot in the list
	 */
	public void touch(CacheEntry item) 
	{
		// Entries are looked up by getCacheKey; an entry that is absent is left alone.
		int index = keys.indexOf(item.getCacheKey());
		
		if (index < 0) 
		{
			return;
		}
		
		// The stored element is moved, not the argument, so the object found by key stays cached.
		Object itemAtIdx = keys.elementAt(index);
		keys.removeElementAt(index);
		
		// Append it to the end of the vector (the most recently used spot)
		keys.addAndGetIndex(itemAtIdx);
	}
}
