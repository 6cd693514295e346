/**
 * Menu list entry: key is the raw label, text is its translation, and value is an optional field
 * value. index and group default to -1, and activate treats index -1 as an editable field.
 */
public final class MenuItem
{
  public String key = null;
  public String text = null;  
  public String value = null;
  public int index;
  public int group;  
  public MenuItem next = null;
  public boolean masked = false;
  private static Menu menu = null;
  
  public MenuItem(String k, String v)
  {
    key = k;
    text = Menu.translate(k);
    value = v;
    index = -1;
    group = -1;
    next = null;
    masked = false;
  }
  
  public static void setMenu(Menu m)
  {
    menu = m;
  }
  
  /**
   * Keeps text in step with the new key.
   */
  public final void setKey(String k)
  {
    key = k;
    text = Menu.translate(k);
  }
}
