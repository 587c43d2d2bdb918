package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Shared Command objects. Each stays null until initCommands assigns it.
 */
public class CommandSet
  extends Messages
{
  public static Command commandSlot1;
  public static Command commandSlot2;
  public static Command commandSlot3;
  public static Command commandSlot4;
  public static Command commandSlot5;
  public static Command commandSlot6;
  public static Command commandSlot7;
  public static Command commandSlot8;
  public static Command commandSlot9;
  public static Command commandSlot10;
  public static Command commandSlot11;
  public static Command commandSlot12;
  public static Command commandSlot13;
  public static Command commandSlot14;
  public static Command commandSlot15;
  public static Command commandSlot16;
  public static Command commandSlot17;
  public static Command commandSlot18;
  public static Command commandSlot19;
  public static Command commandSlot20;
  public static Command commandSlot21;
  public static Command commandSlot22;
  public static Command commandSlot23;
  public static Command commandSlot24;
  public static Command commandSlot25;
  public static Command commandSlot26;
  public static Command commandSlot27;
  public static Command commandSlot28;
  public static Command commandSlot29;
  public static Command commandSlot30;
  public static Command commandSlot31;
  public static Command commandSlot32;
  public static Command commandSlot33;
  public static Command commandSlot34;
  public static Command commandSlot35;
  public static Command commandSlot36;
  
  /**
   * Must run before any screen reads these fields. Each call passes a label message id, a Command
   * type and a priority. Within a type, a lower priority number ranks higher.
   */
  public static void initCommands()
  {
    int d1 = 350;
    int d2 = 2;
    // Type 2 is Command.BACK. Priorities 100 and 101 put both back commands behind the others.
    int d3 = 100;commandSlot1 = new Command(Messages.getMessage(d1), d2, d3);
    commandSlot2 = new Command(Messages.getMessage(351), 2, 101);
    // Type 4 is Command.OK and type 8 is Command.ITEM.
    commandSlot3 = new Command(Messages.getMessage(352), 4, 2);
    commandSlot4 = new Command(Messages.getMessage(353), 8, 3);
    // Type 1 is Command.SCREEN. From here on the priorities mostly rise in step with the
    // assignment order.
    commandSlot5 = new Command(Messages.getMessage(180), 1, 4);
    commandSlot19 = new Command(Messages.getMessage(252), 1, 5);
    commandSlot28 = new Command(Messages.getMessage(80), 1, 6);
    // Type 7 is Command.EXIT.
    commandSlot6 = new Command(Messages.getMessage(365), 7, 7);
    commandSlot7 = new Command(Messages.getMessage(366), 1, 8);
    commandSlot8 = new Command(Messages.getMessage(367), 1, 9);
    commandSlot9 = new Command(Messages.getMessage(368), 1, 10);
    commandSlot10 = new Command(Messages.getMessage(369), 1, 11);
    commandSlot11 = new Command(Messages.getMessage(370), 1, 12);
    commandSlot26 = new Command(Messages.getMessage(386), 1, 13);
    commandSlot29 = new Command(Messages.getMessage(387), 1, 14);
    commandSlot12 = new Command(Messages.getMessage(371), 1, 15);
    commandSlot27 = new Command(Messages.getMessage(385), 1, 16);
    commandSlot13 = new Command(Messages.getMessage(372), 1, 17);
    commandSlot14 = new Command(Messages.getMessage(373), 1, 18);
    commandSlot15 = new Command(Messages.getMessage(374), 1, 19);
    commandSlot17 = new Command(Messages.getMessage(376), 1, 20);
    // Priority 35 places this one after the screen commands numbered up to 34.
    commandSlot18 = new Command(Messages.getMessage(489), 1, 35);
    commandSlot20 = new Command(Messages.getMessage(377), 1, 21);
    commandSlot21 = new Command(Messages.getMessage(378), 1, 22);
    new Command(Messages.getMessage(379), 1, 23);
    new Command(Messages.getMessage(380), 1, 24);
    commandSlot22 = new Command(Messages.getMessage(381), 1, 25);
    commandSlot23 = new Command(Messages.getMessage(442), 1, 33);
    commandSlot24 = new Command(Messages.getMessage(443), 1, 34);
    commandSlot25 = new Command(Messages.getMessage(382), 1, 26);
    new Command(Messages.getMessage(383), 1, 27);
    new Command(Messages.getMessage(384), 1, 28);
    commandSlot30 = new Command(Messages.getMessage(388), 1, 29);
    commandSlot31 = new Command(Messages.getMessage(389), 1, 30);
    // OptionsScreen uses this as its confirm command and pairs it with commandSlot1.
    commandSlot16 = new Command(Messages.getMessage(375), 1, 31);
    commandSlot32 = new Command(Messages.getMessage(390), 1, 32);
    // Priorities from 2001 upward sort these after every command above.
    commandSlot33 = new Command(Messages.getMessage(396), 1, 2001);
    commandSlot34 = new Command(Messages.getMessage(397), 1, 2002);
    // Type 3 is Command.CANCEL.
    commandSlot35 = new Command(Messages.getMessage(398), 3, 2003);
    commandSlot36 = new Command(Messages.getMessage(399), 1, 2004);
  }
}
