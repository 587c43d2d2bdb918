/*
 * Builds a tree from a line-based text description and shows one level of it at a time in an LCDUI
 * List. parseTree links the nodes and sets focusNode to the root. rebuild lists the focus node's
 * ancestors, then its siblings with the focus node's children under it if it is expanded, and
 * records the shown nodes in visibleNodes so a list index maps back to a node. activate uses that
 * mapping to toggle a leaf's check or a parent's expansion. loadIcons must run before nodes are
 * drawn or checked, because the icons are static.
 */
package unnamed;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class TreeView 
{
	public TreeNode rootNode;
	private boolean editable = true;
	
	public static Image[][] treeIcons;
	
	private static Image collapsedIcon;
	private static Image expandedIcon;
	public static Image[] leafIcons;

	
	public TreeNode focusNode;
	public List list;
	
	public static final Stack nodeStack = new Stack();
	public static TreeNode[] visibleNodes;
	
	public TreeView(boolean editable)
	{
		this.editable = editable;
		list = new List("", List.IMPLICIT);
	}

	
	
	/**
	 * The first image supplies the folder icons at tiles 0 and 1 and the leaf icons at tiles 2 to
	 * 4, and the other two images each supply a row of six tiles.
	 */
	public static void loadIcons() throws IOException
	{
		Image folder = Image.createImage("/res/images/tree-icons-1.png");
		Image leaf1 = Image.createImage("/res/images/tree-icons-2.png");
		Image leaf2 = Image.createImage("/res/images/tree-icons-3.png");
		
		collapsedIcon = StringUtil2.cropTile(folder, 16, 0, 0, 16);
		expandedIcon = StringUtil2.cropTile(folder, 16, 1, 0, 16);
		
		leafIcons = new Image[3];
		for (int i = 0; i < 3; i++) 
		{
			leafIcons[i] = StringUtil2.cropTile(folder, 16, i + 2, 0, 16);
		}

		treeIcons = new Image[2][6];

		for (int i = 0; i < 6; i++) 
		{
			treeIcons[0][i] = StringUtil2.cropTile(leaf1, 16, i, 0, 16);
		}
		
		for (int i = 0; i < 6; i++) 
		{
			treeIcons[1][i] = StringUtil2.cropTile(leaf2, 16, i, 0, 16);
		}
	}
	
	public TreeNode createNode(String item) 
	{
		return new TreeNode(item);
	}
	
	public final void refresh() 
	{
		// With no focus node nothing is rebuilt, but the listener is still told that the list
		// changed.
		if (focusNode != null) 
		{
			rebuild();
		}

		PlaceListScreen.appController.onListChanged(list);
	}
	
	private void addItem(TreeNode node) 
	{
		// Nodes with children show the folder icon for their expansion state, and leaves show
		// their own icon.
		list.append(node.toString(), node.firstChild != null ? (node.expanded ? expandedIcon : collapsedIcon) : node.icon);
	}

	/**
	 * Appends the tree nodes to the list
	 */
	private void rebuild() 
	{
		int focusIndex;
		
		// Collect the ancestors of the focus node
		TreeNode startNode = focusNode.parent;
		
		// The stack is static and shared with parseTree, so it is emptied first.
		nodeStack.removeAllElements();
		
		// Ancestors are pushed from the parent up to the root, so popping lists them root first.
		while (startNode != null) 
		{
			nodeStack.push(startNode);
			startNode = startNode.parent;
		}
		StringUtil2.clearList(list);
		
		// Make a list of visible items as a snapshot of the current state
		Vector itemNodes = new Vector();
		
		// Display parent nodes
		while (!nodeStack.empty()) 
		{
			TreeNode node = null;
			try       
			{
				node = (TreeNode) nodeStack.pop();
			}
			
			catch (EmptyStackException e) 
			{ 
				break; 
			}
			
			addItem(node);
			itemNodes.addElement(node);
		}

		// Store the selected index as child nodes are appended
		focusIndex = focusNode.depth;

		// Display nodes at the current level
		TreeNode node = focusNode.parent == null ? rootNode : focusNode.parent.firstChild;
		boolean postfocusFlag = false;

		while (node != null) 
		{
			// Collapse nodes above & below
			if (node != focusNode) 
			{
				// Only the focus node may stay expanded, so children of other siblings are never
				// shown.
				node.expanded = false;
			}
			
			addItem(node);
			itemNodes.addElement(node);

			if (node == focusNode) 
			{
				postfocusFlag = true;
				
				// Display child nodes
				if (node.expanded) 
				{
					TreeNode child = node.firstChild;

					while (child != null) 
					{
						addItem(child);
						itemNodes.addElement(child);
						child = child.nextSibling;
					}
				}
			}
			
			if (!postfocusFlag) 
			{
				// focusIndex starts at depth, which is the number of ancestor rows shown above,
				// and grows by one for each sibling before the focus node. For example, depth 1
				// with two earlier siblings selects row 3.
				focusIndex++;
			}
			
			node = node.nextSibling;
		}

		list.setSelectedIndex(focusIndex, true);
		// visibleNodes is rebuilt together with the list, so list row i maps to visibleNodes[i].
		visibleNodes = new TreeNode[itemNodes.size()];
		itemNodes.copyInto(visibleNodes);
	}
	
	public final void activate() 
	{
		int index = list.getSelectedIndex();
		
		if (index >= 0) 
		{
			TreeNode currentNode = visibleNodes[index];
			
			// In a non-editable view, activating a leaf does nothing.
			if (editable && currentNode.firstChild == null) 
			{
				// Leaf node - toggle check state
				currentNode.setChecked(!currentNode.checked);
				// The row is replaced in place so its icon shows the new check state without
				// rebuilding the whole list.
				list.delete(index);
				list.insert(index, currentNode.toString(), currentNode.icon);
				list.setSelectedIndex(index, true);
			} 
			else if (currentNode.firstChild != null) // Non-leaf node - toggle expand state
			{
				currentNode.expanded = !currentNode.expanded;
				// The activated node becomes the focus, so rebuild now shows its level and, if it
				// was just expanded, its children.
				focusNode = currentNode;
				rebuild();
			}
		}
	}
	
	/**
	 * Parses a tree description with one token per line.
	 * A line "+" starts the children of the previous node,
	 * a line "-" returns to the parent level.
	 * TOP
	 * +
	 * SECOND
	 * +
	 * THIRD
	 * -
	 * -
	 *
	 * @param description
	 * @param separator
	 */
	public final void parseTree(String description, char separator) 
	{
		int depth = 0;
		// Used as a stack of enclosing nodes
		nodeStack.removeAllElements();
		
		TreeNode parent = null;
		TreeNode lastNode = null;
		rootNode = null;
		
		String[] lines = StringUtil2.split(description, '\n');
		
		for (int i = 0; i < lines.length; i++) 
		{
			lines[i] = lines[i].trim();
			
			if (lines[i].length() == 0) 
			{
				continue;
			}
			
			if (lines[i].equals("+")) 
			{
				// The last node becomes the parent of the lines that follow, and lastNode is
				// cleared so the next node becomes its first child.
				nodeStack.push(lastNode);
				lastNode = null;
				depth++;
			} 
			else if (lines[i].equals("-")) 
			{
				// Returning to the parent level makes the parent the previous sibling, so the next
				// node is linked as its next sibling.
				lastNode = (TreeNode) nodeStack.pop();
				depth--;
			} 
			else 
			{
				TreeNode node;
				
				try 
				{
					// If building a node throws, the token is logged and skipped, and the next
					// line continues at the same level.
					node = createNode(lines[i]);
				} 
				catch (Exception e) 
				{
					Logger.debug("Ignoring invalid token in tree description: " + lines[i]);
					continue;
				}
				
				node.depth = depth;
				
				if (lastNode == null) 
				{
					// With no open level the first node becomes the root, and later top-level
					// lines are linked as the root's siblings.
					if (nodeStack.isEmpty()) 
					{
						rootNode = node;
					} 
					else 
					{
						parent = (TreeNode) nodeStack.peek();
						parent.firstChild = node;
						node.parent = parent;
						parent.childCount++;
					}
				} 
				else 
				{
					lastNode.nextSibling = node;
					node.parent = lastNode.parent;
					
					// Top-level siblings have no parent, so no count is kept for them. For the
					// example above, TOP gets childCount 1 and SECOND gets 1.
					if (node.parent != null) 
					{
						node.parent.childCount++;
					}
				}

				lastNode = node;
			}
		}
		
		focusNode = rootNode;
	}
}
