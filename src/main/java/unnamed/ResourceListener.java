/*
 * Receives byte pieces stored under a key, or a notice to discard that key.
 */
package unnamed;

public interface ResourceListener
{
  void store(String key, byte[][] data);
  
  void discard(String key);
}
