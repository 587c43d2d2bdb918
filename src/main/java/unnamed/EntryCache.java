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
    String keyName = entry.getKey2();
    // find drops an existing entry under this key and releases its size, so a duplicate key
    // replaces the old entry instead of being counted twice.
    find(keyName);
    long l1 = entry.getSize();
    long required = l1;
    AbstractCache model = this;
    // Evicts from index 0 until the new entry fits. For example, with maxSize 100, used 90 and a
    // new entry of 30, eviction continues until used is 70 or less. An entry larger than the whole
    // budget stops it once the cache is empty.
    while (required + usedSize > maxSize && model.evict() != null) {
    }
    int idx = keys.addAndGetIndex(keyName);
    this.entries.insertElementAt(entry, idx);
    usedSize += l1;
  }
  
  /**
   * Returns the entry with the same key without reordering or removing it. Falls back to the
   * superclass when the key is absent.
   */
  public final CacheEntry lookup(CacheEntry entry)
  {
    String keyName = entry.getKey2();
    Vector vector = keys;
    String keyName2 = keyName;
    IndexedList model = null;
    model = (IndexedList)vector;
    int idx;
    if ((idx = ((IndexedList)model).indexOf(keyName2)) >= 0) {
      return (CacheEntry)entries.elementAt(idx);
    }
    CacheEntry cacheEntry = super.lookup(entry);
    return cacheEntry;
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
    IndexedList model = null;
    int n = keys.size();
    int idx;
    if (n > 0) {
      idx = 0;
    } else {
      idx = -1;
    }
    if (idx < 0) {
      return null;
    }
    CacheEntry entry = (CacheEntry)entries.elementAt(idx);
    entries.removeElementAt(idx);
    model = null;
    int itemIndex = idx;
    model = (IndexedList)keys;
    ((IndexedList)model).removeElementAt(itemIndex);
    
    long l1 = entry.getSize();
    long l2 = usedSize;
    long l3 = l1;
    long l4 = l2 - l3;
    usedSize = l4;
    
    return entry;
  }
  
  /**
   * Unlike lookup, a match is removed from both lists and its size is released.
   */
  public final CacheEntry find(String key)
  {
    Vector vector = keys;
    String keyName = key;
    IndexedList model = null;
    model = (IndexedList)vector;
    int idx;
    if ((idx = ((IndexedList)model).indexOf(keyName)) >= 0)
    {
      CacheEntry entry = (CacheEntry)entries.elementAt(idx);
      entries.removeElementAt(idx);
      long l1 = entry.getSize();
      long l2 = usedSize;
      long l3 = l1;
      long l4 = l2 - l3;
      usedSize = l4;
      int itemIndex = idx;
      model = (IndexedList)keys;
      ((IndexedList)model).removeElementAt(itemIndex);
      return entry;
    }
    CacheEntry entry = super.find(key);
    return entry;
  }
  
  /**
   * Nothing is deleted here. The key is re-added and the entry moves to the end of entries, away
   * from index 0 where evict starts. Unknown keys are ignored.
   */
  public final void remove(CacheEntry entry)
  {
    String keyName = entry.getKey2();
    Vector vector = keys;
    String keyName2 = keyName;
    IndexedList model = null;
    model = (IndexedList)vector;
    int idx;
    if ((idx = ((IndexedList)model).indexOf(keyName2)) < 0) {
      return;
    }
    Object itemToMove = keys.elementAt(idx);
    int itemIndex = idx;
    model = (IndexedList)keys;
    ((IndexedList)model).removeElementAt(itemIndex);
    keys.addAndGetIndex(itemToMove);
    
    Object itemToMove2 = entries.elementAt(idx);
    entries.removeElementAt(idx);
    entries.addElement(itemToMove2);
  }
}
