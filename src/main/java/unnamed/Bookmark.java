/*
 * Holds a label, text, position and hint as plain public fields.
 */
package unnamed;

public final class Bookmark
{
  public String label;
  public String text;
  public int position;
  public String hint;
  
  public Bookmark() {}
}
