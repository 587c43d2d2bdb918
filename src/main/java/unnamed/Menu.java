package unnamed;

/**
 * Menu parameters.
 */
public final class Menu {
  /** Menu ID. */
  public int id;

  /** Count of menu items. */
  public int count;

  /** Menu items. */
  public String[] items;

  /** Selected item, from 1. */
  public int selected;

  /**
   * Constructor.
   *
   * @param  idArg     menu ID
   * @param  itemsArg  menu items
   */
  public Menu(int idArg, String[] itemsArg) {
    this.id = idArg;
    this.items = itemsArg;
    this.count = itemsArg.length;
    // Items count from 1. count is fixed from the array given here.
    this.selected = 1;
  }
}
