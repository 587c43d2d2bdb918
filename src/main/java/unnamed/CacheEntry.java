/*
 * Gives a cache item's size and key, the two values EntryCache uses to budget and index its
 * entries.
 */
package unnamed;

public interface CacheEntry
{
  long getSize();
  
  String getCacheKey();
}
