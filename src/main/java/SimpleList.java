/*
 * MIDlet entry point: the first startApp creates the display and the main canvas, and later calls
 * show that same canvas again; destroyApp drops both references before signalling that it is
 * finished.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SimpleList extends MIDlet
{
  private MainCanvas canvas = null;
  Display display = null;

  public SimpleList()
  {
  }
  
  public void startApp() 
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
      canvas = new MainCanvas(this);
    }
    display.setCurrent(canvas);
  }
  
  public void pauseApp() 
  {
    this.notifyPaused();
  }
  
  public void destroyApp(boolean unconditional) 
  {
    canvas = null;
    display = null;
    System.gc();
    this.notifyDestroyed();
  }
}
