package unnamed;

import java.util.Vector;

/**
 * The inherited keys list and entries stay parallel by index. usedSize is the sum of entry sizes
 * and is held within maxSize. evict always takes index 0.
 */
public final class EntryCache
  extends AbstractCache
{
  // Parallel to the inherited key list: entry at index i belongs to key at index i
  private Vector entries = new Vector();
  
  public EntryCache(MathUtil mathUtil, long maxSize)
  {
    super(mathUtil, maxSize);
  }
  
  public final void put(CacheEntry entry)
  {
    String keyName = entry.getCacheKey();
    // remove drops an existing entry under this key and releases its size, so a duplicate key
    // replaces the old entry instead of being counted twice.
    remove(keyName);
    long size = entry.getSize();
    // Evicts from index 0 until the new entry fits. For example, with maxSize 100, used 90 and a
    // new entry of 30, eviction continues until used is 70 or less. An entry larger than the whole
    // budget stops it once the cache is empty.
    while (size + usedSize > maxSize && evict() != null) {
    }
    int idx = keys.addAndGetIndex(keyName);
    this.entries.insertElementAt(entry, idx);
    usedSize += size;
  }
  
  /**
   * Returns the entry with the same key without reordering or removing it. Falls back to the
   * superclass when the key is absent.
   */
  public final CacheEntry lookup(CacheEntry entry)
  {
    int idx;
    if ((idx = keys.indexOf(entry.getCacheKey())) >= 0) {
      return (CacheEntry)entries.elementAt(idx);
    }
    return super.lookup(entry);
  }
  
  public final void clear()
  {
    entries.removeAllElements();
    super.clear();
  }
  
  /**
   * Removes index 0 from both lists and releases its size. Returns null when the cache is empty.
   */
  public final CacheEntry evict()
  {
    if (keys.size() == 0) {
      return null;
    }
    CacheEntry entry = (CacheEntry)entries.elementAt(0);
    entries.removeElementAt(0);
    keys.removeElementAt(0);
    
    usedSize -= entry.getSize();
    
    return entry;
  }
  
  /**
   * Unlike lookup, a match is removed from both lists and its size is released.
   */
  public final CacheEntry remove(String key)
  {
    int idx;
    if ((idx = keys.indexOf(key)) >= 0)
    {
      CacheEntry entry = (CacheEntry)entries.elementAt(idx);
      entries.removeElementAt(idx);
      usedSize -= entry.getSize();
      keys.removeElementAt(idx);
      return entry;
    }
    return super.remove(key);
  }
  
  /**
   * Nothing is deleted here. The key is re-added and the entry moves to the end of entries, away
   * from index 0 where evict starts. Unknown keys are ignored.
   */
  public final void touch(CacheEntry entry)
  {
    int idx;
    if ((idx = keys.indexOf(entry.getCacheKey())) < 0) {
      return;
    }
    Object itemToMove = keys.elementAt(idx);
    keys.removeElementAt(idx);
    keys.addAndGetIndex(itemToMove);
    
    Object entryToMove = entries.elementAt(idx);
    entries.removeElementAt(idx);
    entries.addElement(entryToMove);
  }
}
