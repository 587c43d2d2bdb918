/*
 * One node of a tree stored as first-child and next-sibling links with a parent back link. depth
 * indents the text by three spaces per level, and checking picks one of the shared leaf icons.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class TreeNode 
{
	public Object item;
	public TreeNode firstChild, nextSibling, parent;
	public Image icon;
	public int depth;
	public int childCount;
	public boolean expanded;
	public boolean checked;
	
	public TreeNode(Object item) 
	{
		this.item = item;
	}
	
	public void setChecked(boolean checked) 
	{
		this.checked = checked;
		icon = TreeView.leafIcons[checked ? 2 : 0];
	}
	
	public String toString() 
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++) 
		{
			buf.append("   ");
		}
		buf.append(item.toString());
		return buf.toString();
	}
}
