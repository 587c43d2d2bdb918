/*
 * A tree node built from a '|'-separated line holding item text, icon column, label, rank and an
 * optional 'y' checked flag; its icon follows the checked state, and two nodes are equal when
 * their item text matches.
 */
package unnamed;

public final class RankedLabel extends TreeNode {
  public int rank;
  public String label;
  private int tableIndex;
  /**
   * For example, "Road|2|Main|5|y" gives item "Road", column 2, label "Main", rank 5, checked, and
   * the icon treeIcons[1][2]. With fewer than two parts the column stays 0, a non-numeric column
   * becomes -1, and a non-numeric rank throws.
   */
  public RankedLabel(String text) {
    super("");
    String[] chunks = StringUtil2.split(text, '|');
    if (chunks.length > 0) {
      super.item = chunks[0];
    }
    if (chunks.length >= 2) {
      try {
	tableIndex = Integer.parseInt(chunks[1]);
      } catch (Exception ex) {
	tableIndex = -1;
      }
    }
    
    if (chunks.length >= 4) {
      label = chunks[2];
      rank = Integer.parseInt(chunks[3]);
      setChecked(chunks.length > 4 ? chunks[4].equals("y") : false);
    }
  }

  public final void setChecked(boolean checked) {
    super.setChecked(checked);
    // A column of -1 keeps the current icon.
    if (tableIndex >= 0) {
      icon = TreeView.treeIcons[checked ? 1 : 0][tableIndex];
    }
  }
  
  public final boolean equals(Object obj) {
    if (!(obj instanceof RankedLabel)) return false;
    TreeNode node = (RankedLabel) obj;
    return super.item.equals(node.item);
  }
}
