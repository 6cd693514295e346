/*
 * Text editor for one MenuItem. It opens showing the item's value (unless masked) with OK and
 * Cancel commands. OK writes the typed text back into the item, and either command returns to the
 * menu's owner screen. setMenu must run before any instance is built, because display, menu and
 * owner are static.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TextInputScreen
  extends TextBox
  implements CommandListener
{
  private static Object previousScreen = null;
  private static Display display = null;
  
  private static Menu menu = null;
  private Command okCommand = null;
  private Command cancelCommand = null;
  private MenuItem item = null;
  
  private int itemIndex;
  
  public TextInputScreen(MenuItem mi, int index)
  {
    // The title is the item's text; input is limited to 100 characters of any kind.
    super(mi.text, "", 100, TextField.ANY);
    if (!mi.masked)
    {
      this.setString(mi.value);
    }
    item = mi;
    itemIndex = index;
    
    okCommand = new Command(Menu.translate("ok"), Command.OK, 0);
    cancelCommand = new Command(Menu.translate("cancel"), Command.CANCEL, 1);
    this.addCommand(okCommand);
    this.addCommand(cancelCommand);
    this.setCommandListener(this);

    // Building the screen shows it at once.
    display.setCurrent(this);
  }
  
  public final void commandAction(Command c, Displayable d)
  {
    if (c.equals(okCommand))
    {
      item.value = this.getString();
      // -1 means no follow-up; any other index is queued so that the next Menu.activate returns
      // it.
      if (itemIndex != -1)
      {
        menu.openIndex(itemIndex);
      }
    }
    display.setCurrent((Displayable)previousScreen);
  }
  
  public static void setMenu(Menu m)
  {
    menu = m;
    display = menu.display;
    previousScreen = menu.owner;
  }
}
