/*
 * Lets the user add a custom map type or change the name and URL of an existing one, through a
 * form with two text fields. Custom types are kept in SettingsManager's parallel tileNames,
 * tileUrls and tileEnabled arrays, indexed by a tree entry's rank minus mapTypeCount. In the tree
 * they appear as siblings appended after the root node. createForm must run before showEditor,
 * which fills in the fields and pushes the form. commandAction then updates the arrays and the
 * tree, refreshes the view and goes back.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** UI class for creating and modifying custom map types. */
public final class MapTypeEditor
    extends TreeView
    implements CommandListener {

  private Form form;
  private TextField nameField;
  private TextField urlField;
  /**
   * Rank given to the next appended node. The value -1 means unset: the first append sets it to
   * mapTypeCount, so custom ranks follow the built-in ones.
   */
  private int nextIndex = -1;

  private RankedLabel currentEntry;
  /**
   * Leaf list built by getEntries. null means it must be rebuilt, so each append clears it.
   */
  private RankedLabel[] entryCache;

  public MapTypeEditor() {
    super(true);
  }

  /**
   * Must run before showEditor or commandAction, because both read the fields created here.
   */
  public final void createForm() {
    form = new Form(Messages.getMessage(329));
    nameField = new TextField(Messages.getMessage(332),
        "", 50, TextField.ANY);
    urlField = new TextField(Messages.getMessage(333),
        "", 250, TextField.URL);

    form.append(nameField);
    form.append(urlField);
    form.addCommand(CommandSet.okCommand);
    form.addCommand(CommandSet.cancelCommand);
    form.setCommandListener(this);
  }

  public final void showEditor(boolean newMapType) {
    if (newMapType) {
      currentEntry = null;
      nameField.setString("");
      urlField.setString("http://");
    } else {
      currentEntry = getSelectedEntry();
      // Ranks below mapTypeCount are built-in types, so an alert is shown and the form is not
      // pushed. With mapTypeCount 4, rank 6 loads tileUrls[2].
      if (currentEntry.rank < SettingsManager.mapTypeCount) {
        PlaceListScreen.appController.showAlert(Messages.getMessage(329),
            Messages.getMessage(334), false, 0);
        return;
      }
      nameField.setString((String) currentEntry.item);
      urlField.setString(SettingsManager.tileUrls[currentEntry.rank - SettingsManager.mapTypeCount]);
    }

    PlaceListScreen.appController.pushScreen(form);
  }

  public static RankedLabel getSelectedEntry() {
    int index = ((TreeView) SettingsManager.mapTypes).list.getSelectedIndex();
    if (index < 0) {
      return null;
    }
    // The list's selected row index is used directly as an index into visibleNodes.
    return (RankedLabel) visibleNodes[index];
  }

  public final TreeNode createNode(String text) {
    return new RankedLabel(text);
  }

  /** Retrieve all table entries as a RankedLabel array. */
  public final RankedLabel[] getEntries() {
    if (entryCache == null) {
      Vector entries = new Vector();

      // Collect the leaf entries depth-first.
      nodeStack.removeAllElements();
      TreeNode node = rootNode;
      // Only childless nodes are collected. A parent is pushed, and after its last child the walk
      // continues with the next sibling of the nearest pushed parent that has one.
      while (node != null) {
        if (node.firstChild != null) {
          nodeStack.push(node);
          node = node.firstChild;
        } else {
          entries.addElement(node);
          if (node.nextSibling != null) {
            node = node.nextSibling;
            continue;
          }
          if (nodeStack.empty()) {
            break;
          }
          try {
            // Pops parents until one has a next sibling. If the stack runs out, pop throws and the
            // walk ends.
            do {
              node = ((TreeNode) nodeStack.pop()).nextSibling;
            } while (node == null);
          } catch (EmptyStackException e) {
            node = null;
          }
        }
      }

      int count = entries.size();
      entryCache = new RankedLabel[count];
      entries.copyInto(entryCache);
    }
    return entryCache;
  }

  public final String getEntryName(int index) {
    // Fills entryCache if it is null. The index is not range-checked.
    getEntries();
    return (String) entryCache[index].item;
  }

  public final void addMapTypes(String[] names, boolean[] enabled) {
    if (nextIndex < 0) {
      nextIndex = SettingsManager.mapTypeCount;
    }

    TreeNode node = rootNode;
    // New nodes are linked after the last sibling of the root.
    while (node.nextSibling != null) {
      node = node.nextSibling;
    }

    int count = names.length;
    try {
      for (int i = 0; i < count; i++) {
        // With mapTypeCount 4, a first call with names {"Topo"} and enabled {false} gives
        // "Topo|5||4|n". If one name fails, the names before it stay linked and the cache is still
        // cleared.
        TreeNode newItem = new RankedLabel(names[i] + "|5||" + nextIndex +
            '|' + (enabled[i] ? 'y' : 'n'));
        node.nextSibling = newItem;
        node = newItem;
        nextIndex++;
      }
    } catch (Exception e) {
      Logger.logException(e, false, "Error adding new map type");
    }
    entryCache = null;
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command == CommandSet.cancelCommand) {
      PlaceListScreen.appController.goBack();
    } else if (command == CommandSet.okCommand) {

      MapTypeEditor editor = this;
      String name = nameField.getString();
      String url = urlField.getString();
      if (editor.currentEntry == null) {
        // Add the new map URL and name to the customMap arrays.
        String[] newNames = new String[SettingsManager.customMapCount + 1];
        // Copies customMapCount entries, so all three arrays must hold at least that many.
        System.arraycopy(SettingsManager.tileNames, 0, newNames, 0, SettingsManager.customMapCount);
        newNames[SettingsManager.customMapCount] = name;
        SettingsManager.tileNames = newNames;

        String[] newUrls = new String[SettingsManager.customMapCount + 1];
        System.arraycopy(SettingsManager.tileUrls, 0, newUrls, 0, SettingsManager.customMapCount);
        newUrls[SettingsManager.customMapCount] = url;
        SettingsManager.tileUrls = newUrls;

        boolean[] newEnabled = new boolean[SettingsManager.customMapCount + 1];
        System.arraycopy(SettingsManager.tileEnabled, 0, newEnabled, 0, SettingsManager.customMapCount);
        newEnabled[SettingsManager.customMapCount] = true;
        SettingsManager.tileEnabled = newEnabled;

        // Incremented only after all three arrays have grown, so the new type has the same index
        // in each.
        SettingsManager.customMapCount++;

        // Add the new map type to the visible custom maps list.
        if (editor.nextIndex < 0) {
          editor.nextIndex = SettingsManager.mapTypeCount;
        }
        TreeNode node = editor.rootNode;
        while (node.nextSibling != null) {
          node = node.nextSibling;
        }
        try {
          // Same label format as addMapTypes, always enabled. focusNode marks the new node for the
          // refresh below.
          TreeNode newItem = new RankedLabel(name + "|5||" + editor.nextIndex + "|y");
          node.nextSibling = newItem;
          editor.entryCache = null;
          editor.focusNode = newItem;
          editor.nextIndex++;
        } catch (Exception e) {
          Logger.logException(e, false, "Error adding new map type");
        }
      } else {
        // Editing leaves tileEnabled unchanged. The node's item is renamed in place, so the cached
        // entry array shows the new name without a rebuild.
        SettingsManager.tileNames[editor.currentEntry.rank - SettingsManager.mapTypeCount] = name;
        SettingsManager.tileUrls[editor.currentEntry.rank - SettingsManager.mapTypeCount] = url;
        editor.currentEntry.item = name;
        editor.focusNode = editor.currentEntry;
      }

      editor.refresh();

      // Return to the previous screen.
      PlaceListScreen.appController.goBack();
    }
  }
}
