import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SimpleList extends MIDlet
{
  private MainCanvas list = null;
  Display display = null;

  public SimpleList()
  {
  }
  
  public void startApp() 
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
      list = new MainCanvas(this);
    }
    display.setCurrent(list);
  }
  
  public void pauseApp() 
  {
    this.notifyPaused();
  }
  
  public void destroyApp(boolean unconditional) 
  {
    list = null;
    display = null;
    System.gc();
    this.notifyDestroyed();
  }
}
