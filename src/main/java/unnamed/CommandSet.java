/*
 * Holds the shared lcdui Command objects as static fields, all built in one pass by initCommands
 * from localized labels. Every field is null until initCommands has run. A Command's label cannot
 * change after construction, so each command shows the message text loaded when initCommands last
 * ran. Priorities are only ordering hints to the device: a lower value ranks as more important
 * when commands are laid out or folded into a menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class CommandSet
  extends Messages
{
  /**
   * Each call to initCommands replaces every field with a new Command, so a screen that still
   * holds an older instance will not match the new field in an identity check.
   */
  public static Command backCommand;
  public static Command cancelCommand;
  public static Command okCommand;
  public static Command selectCommand;
  public static Command fullScreenCommand;
  public static Command exitCommand;
  public static Command callCommand;
  public static Command markCommand;
  public static Command showCommand;
  public static Command showOnMapCommand;
  public static Command detailsCommand;
  public static Command newPlaceCommand;
  public static Command editCommand;
  public static Command deleteCommand;
  public static Command setStartCommand;
  public static Command confirmCommand;
  public static Command newPlaceAtGpsCommand;
  public static Command sendBySmsCommand;
  public static Command searchCommand;
  public static Command saveWaypointCommand;
  public static Command removeWaypointCommand;
  public static Command sendCommand;
  public static Command newMapTypeCommand;
  public static Command editMapTypeCommand;
  public static Command loadCommand;
  public static Command browseCommand;
  public static Command contactsCommand;
  public static Command sendSmsCommand;
  public static Command checkUpdatesCommand;
  public static Command languageCommand;
  public static Command sendReportCommand;
  public static Command helpCommand;
  public static Command selectDeviceCommand;
  public static Command searchAgainCommand;
  public static Command cancelSearchCommand;
  public static Command useDeviceCommand;
  
  /**
   * Must run after Messages can answer getMessage. Running it again is how new label text reaches
   * the commands, because existing Command labels are fixed.
   */
  public static void initCommands()
  {
    // Priorities 100 and 101 put both back commands behind the others.
    backCommand = new Command(Messages.getMessage(350), Command.BACK, 100);
    cancelCommand = new Command(Messages.getMessage(351), Command.BACK, 101);
    // OK and ITEM commands take priorities 2 and 3, so they rank just after nothing but each other
    // among the non-back commands.
    okCommand = new Command(Messages.getMessage(352), Command.OK, 2);
    selectCommand = new Command(Messages.getMessage(353), Command.ITEM, 3);
    // From here on the priorities mostly rise in step with the assignment order.
    fullScreenCommand = new Command(Messages.getMessage(180), Command.SCREEN, 4);
    searchCommand = new Command(Messages.getMessage(252), Command.SCREEN, 5);
    sendSmsCommand = new Command(Messages.getMessage(80), Command.SCREEN, 6);
    // Typed EXIT, so the device may place it in its own exit slot whatever its priority.
    exitCommand = new Command(Messages.getMessage(365), Command.EXIT, 7);
    callCommand = new Command(Messages.getMessage(366), Command.SCREEN, 8);
    markCommand = new Command(Messages.getMessage(367), Command.SCREEN, 9);
    showCommand = new Command(Messages.getMessage(368), Command.SCREEN, 10);
    showOnMapCommand = new Command(Messages.getMessage(369), Command.SCREEN, 11);
    detailsCommand = new Command(Messages.getMessage(370), Command.SCREEN, 12);
    browseCommand = new Command(Messages.getMessage(386), Command.SCREEN, 13);
    checkUpdatesCommand = new Command(Messages.getMessage(387), Command.SCREEN, 14);
    newPlaceCommand = new Command(Messages.getMessage(371), Command.SCREEN, 15);
    contactsCommand = new Command(Messages.getMessage(385), Command.SCREEN, 16);
    editCommand = new Command(Messages.getMessage(372), Command.SCREEN, 17);
    deleteCommand = new Command(Messages.getMessage(373), Command.SCREEN, 18);
    setStartCommand = new Command(Messages.getMessage(374), Command.SCREEN, 19);
    newPlaceAtGpsCommand = new Command(Messages.getMessage(376), Command.SCREEN, 20);
    // Priority 35 ranks this after every other SCREEN command up to 34, even though it is built
    // between priorities 20 and 21.
    sendBySmsCommand = new Command(Messages.getMessage(489), Command.SCREEN, 35);
    saveWaypointCommand = new Command(Messages.getMessage(377), Command.SCREEN, 21);
    removeWaypointCommand = new Command(Messages.getMessage(378), Command.SCREEN, 22);
    new Command(Messages.getMessage(379), Command.SCREEN, 23);
    new Command(Messages.getMessage(380), Command.SCREEN, 24);
    sendCommand = new Command(Messages.getMessage(381), Command.SCREEN, 25);
    // Priorities 33 and 34 place both map type commands after help at 32.
    newMapTypeCommand = new Command(Messages.getMessage(442), Command.SCREEN, 33);
    editMapTypeCommand = new Command(Messages.getMessage(443), Command.SCREEN, 34);
    loadCommand = new Command(Messages.getMessage(382), Command.SCREEN, 26);
    new Command(Messages.getMessage(383), Command.SCREEN, 27);
    new Command(Messages.getMessage(384), Command.SCREEN, 28);
    languageCommand = new Command(Messages.getMessage(388), Command.SCREEN, 29);
    sendReportCommand = new Command(Messages.getMessage(389), Command.SCREEN, 30);
    // OptionsScreen uses this as its confirm command and pairs it with backCommand.
    confirmCommand = new Command(Messages.getMessage(375), Command.SCREEN, 31);
    helpCommand = new Command(Messages.getMessage(390), Command.SCREEN, 32);
    // Priorities 2001 to 2004 rank these four after every other command built here.
    selectDeviceCommand = new Command(Messages.getMessage(396), Command.SCREEN, 2001);
    searchAgainCommand = new Command(Messages.getMessage(397), Command.SCREEN, 2002);
    // Typed CANCEL rather than BACK, unlike cancelCommand, so devices may present it differently.
    cancelSearchCommand = new Command(Messages.getMessage(398), Command.CANCEL, 2003);
    useDeviceCommand = new Command(Messages.getMessage(399), Command.SCREEN, 2004);
  }
}
