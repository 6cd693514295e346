/*
 * Keeps a singly linked list of MenuItems that hangs off an empty root, plus a nine-entry slots
 * array of fixed entries that fills from index 8 downward. paint and selectKey both skip to the
 * start of the current page and map positions 1 to 9 to keys, with a filled slot taking the place
 * of a list item at its position. Once entries exceed what fits, a next-page slot with index -2 is
 * added, and each page holds freeSlot+1 list items. selectKey stores the pick in selected, and
 * activate consumes it, opening a TextInputScreen for items with index -1.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Menu
{
  /**
   * Screen that TextInputScreen returns to after editing.
   */
  public Object owner = null;
  public Display display = null;
  private static String nextPageLabel = null;  
  /**
   * Zero-based page number; paint and selectKey skip page*(freeSlot+1) list items.
   */
  private int page = 0;
  /**
   * itemCount counts list items and extraCount counts filled slots, including the next-page link.
   */
  private int itemCount = 0;
  private int extraCount = 0;
  private boolean paged;
  private static Hashtable translations = null;
  /**
   * Item last taken by activate; getSelectedText and getSelectedIndex read it.
   */
  private MenuItem current = null;
  private MenuItem selected = null;
  /**
   * Sentinel head that is never drawn; real items start at root.next.
   */
  private MenuItem root = null;
  /**
   * Shared walk position that each method resets to root before use; after append it is left on
   * the new item.
   */
  private MenuItem cursor = null;
  private int[] keyCodes;
  private MenuItem[] slots;
  /**
   * Highest empty slot. Because slots fill downward, freeSlot+1 list items fit on a page, e.g. one
   * slot used leaves freeSlot 7 and 8 items per page.
   */
  private int freeSlot;
    
  public Menu(Object o, Display d)
  {
    keyCodes = 
      new int[]
      {
        Canvas.KEY_NUM1,
        Canvas.KEY_NUM2,
        Canvas.KEY_NUM3,
        Canvas.KEY_NUM4,
        Canvas.KEY_NUM5,
        Canvas.KEY_NUM6,
        Canvas.KEY_NUM7,
        Canvas.KEY_NUM8,
        Canvas.KEY_NUM9
      };
    
    slots = new MenuItem[]
      {
        null, null, null, null, null, null, null, null, null
      };
    freeSlot = 8;
    page = 0;
    
    owner = o;
    display = d;
    // Both classes keep the menu statically, so the most recently constructed Menu is the one they
    // use.
    TextInputScreen.setMenu(this);
    MenuItem.setMenu(this);
    
    // Placeholder so the getters have an item before any activation.
    current = new MenuItem("", "");
    current.index = 0;
    root = new MenuItem("", "");
    cursor = root;
    
    // With no table, translate would return the raw key, so a literal label is used instead.
    if (translations != null)
    {
      nextPageLabel = translate("nextpage");
    }
    else
    {
      nextPageLabel = "Next page";
    }
    
    paged = false;
  }

  public static void setTranslations(Hashtable h)
  {
    translations = h;
  }  

  public static String translate(String ref)
  {
    // Falls back to returning ref unchanged when there is no table or no entry for it.
    if (translations == null) return ref;

    String out;
    if ((out = (String)translations.get(ref)) == null)
    {
      return ref;
    }
    else
    {
      return out;
    }
  }
  
  /**
   * Walks from the first real item and returns the value of the first key that matches, or null if
   * none does; this also moves cursor.
   */
  public final String lookup(String key)
  {
    cursor = root;
    while (cursor.next != null)
    {
      cursor = cursor.next;
      if (key.equals(cursor.key))
      {
        return cursor.value;
      }
    }
    return null;
  }  
  
	/**
	 * Cutting root.next drops every list item; current is kept.
	 */
	public final void reset()
	{
    root.next = null;
    cursor = root;
    slots = new MenuItem[] { null, null, null, null, null, null, null, null, null };
    freeSlot = 8;
    page = 0;
    paged = false;
    itemCount = 0;
    extraCount = 0;
    System.gc();
	}
	
  private void append(String key, String value, int index, int group)
  {
    // The check runs before the new item is counted, e.g. with 9 items already present, adding the
    // tenth puts the link in slot 8.
    addNextPageLink();
    cursor = root;
    while (cursor.next != null)
    {
      cursor = cursor.next;        
    }
    cursor.next = new MenuItem(key, value);
    cursor = cursor.next;
    cursor.index = index;
    cursor.group = group;      
    itemCount++;
  }  
  
  public final void addLink(String item, int index)
  {
    // activate returns this index when the link is chosen; group -1 means no group.
    append(item, null, index, -1);
  }
  
  public final void addLinkTo(String item, int index, int group)
  {
    append(item, null, index, group);
  }
  
  public final void addField(String prompt, String initialValue)
  {
    // Index -1 makes activate open a text input for this field.
    append(prompt, initialValue, -1, -1);
  }

  public final void addPasswordField(String prompt, String initialValue)
  {
    append(prompt, initialValue, -1, -1);
    // append leaves cursor on the new item, so the mask applies to it.
    cursor.masked = true;
  }

  public final void appendItem(MenuItem item, int index)
  {
    // Clearing next keeps any chain the item was part of from being attached after it.
    item.next = null;
    addNextPageLink();
    cursor = root;
    while (cursor.next != null)
    {
      cursor = cursor.next;
    }
    cursor.next = item;
    cursor = cursor.next;
    cursor.index = index;     
    itemCount++;
  }
  
  public final void addItem(MenuItem item)
  {
    appendItem(item, -1);
  }
  
  public final void addSlot(String key, int index)
  {
    addNextPageLink();
    // When paged, the link sits at freeSlot+1. It moves down one place and the new slot takes its
    // old position, so the link stays just ahead of all fixed slots.
    if (paged)
    {
      slots[freeSlot] = slots[freeSlot + 1];
      slots[freeSlot + 1] = new MenuItem(key, null);
      slots[freeSlot + 1].index = index;
      freeSlot--;
      extraCount++;
    }
    else
    {
      slots[freeSlot] = new MenuItem(key, null);
      slots[freeSlot].index = index;
      freeSlot--;
      extraCount++;
    }
  }
  
  private void addNextPageLink()
  {
    // Runs at most once per reset, because paged stays true afterwards.
    if ((itemCount + extraCount <= 8) || paged) return;
    paged = true;
    slots[freeSlot] = new MenuItem(nextPageLabel, null);
    slots[freeSlot].index = -2;
    freeSlot--;
    extraCount++;
  }  
  
  /**
   * Draws each position as a number in keyColor, then the item text and, on the next line, its
   * value in valueColor; y moves down one font height per line drawn.
   */
  public final void paint ( Graphics g, int x, int y, int valueColor, int keyColor, int indent )
  {
    cursor = root;
    // For example, page 1 with freeSlot 7 skips the first 8 items.
    for (int k = 0; k < page * (freeSlot + 1); k++) cursor = cursor.next;
    MenuItem item = null;
    for (int i = 0; i < 9; i++)
    {
      if (slots[i] != null)
      {
        item = slots[i];
      }
      else if (cursor.next != null)
      {
        item = cursor.next;
        cursor = item;        
      }
      else
      {
        item = null;
      }

      if (item != null)
      {
        g.setColor(keyColor);
        g.drawString((i + 1) + " - ", x, y, Graphics.TOP + Graphics.LEFT);
        if (!item.text.equals(""))
        {
          g.drawString(item.text, x + indent, y, Graphics.TOP + Graphics.LEFT);
          y += g.getFont().getHeight() ;
          if (item.value != null)
          {
            g.setColor(valueColor);
            if (item.masked)
            {
              // A masked empty value draws nothing, but y still advances.
              if (!item.value.equals(""))
              {
                g.drawString("*******", x + indent, y, Graphics.TOP + Graphics.LEFT);      
              }
            }
            else
            {
              g.drawString(item.value, x + indent, y, Graphics.TOP + Graphics.LEFT);            
            }
            y += g.getFont().getHeight() ;
          }
        }
        else
        {
          if (item.value != null)
          {
            g.setColor(valueColor);
            if (item.masked)
            {
              if (!item.value.equals(""))
              {
                g.drawString("*******", x + indent, y, Graphics.TOP + Graphics.LEFT);      
              }
            }
            else
            {
              g.drawString(item.value, x + indent, y, Graphics.TOP + Graphics.LEFT);            
            }
            y += g.getFont().getHeight() ;
          }
        }
      }
    }
  }
  
  /**
   * Builds a synthetic selection that carries only an index, so the next activate returns it.
   */
  public final void openIndex(int index)
  {
    selected = new MenuItem("", "");
    selected.index = index;
  }
  
  public final int activate()
  {
    boolean itemSelected = false;
    if (selected != null)
    {
      itemSelected = true;
      current = selected;
      selected = null;  
      
      // The edit screen is bound to current, so the typed text lands in that item; activate then
      // returns -1.
      if (current.index == -1) // Open text input
      {
        new TextInputScreen(current, -1);
      }
    }
    if (itemSelected)
    {
      return current.index;
    }
    else
    {
      // 0 means nothing was pending.
      return 0;
    }
  }

  public final String getSelectedText()
  {
    return current.text;
  }
  
  public final int getSelectedIndex()
  {
    // Returns the group, not the index.
    return current.group;
  }

  public final MenuItem getRoot()
  {
    return root;
  }
  
  /**
   * Unlinks current from the list. If paging is no longer needed, it empties the slot just above
   * freeSlot, where addNextPageLink and addSlot leave the link.
   */
  public final void removeSelected()
  {
    cursor = root;
    while (cursor.next != null)
    {
      if (cursor.next.equals(current))
      {
        cursor.next = cursor.next.next;
        itemCount--;
        if (itemCount + extraCount <= 10 && paged)
        {
          paged = false;
          freeSlot++;
          slots[freeSlot] = null;
          extraCount--;
        }
        // Steps back when the page would start past the last item, e.g. 8 items on page 1 with 8
        // per page moves back to page 0.
        if (page > 0 && page * (freeSlot + 1) >= itemCount)
        {
          page--;
        }
        break;
      }
      else
      {
        cursor = cursor.next;
      }
    }
  }
  
  public final void selectKey(int keyCode)
  {
    cursor = root;
    // cursor advances once per position below, so at position i it is the i-th list item on this
    // page, or null past the end.
    for (int k = 0; k < page * (freeSlot + 1); k++) cursor = cursor.next;    
    for (int i = 0; i < 9; i++)
    {
      if (cursor != null)
      {
        if (cursor.next != null)
        {
          cursor = cursor.next;      
        }
        else
        {
          cursor = null;
        }        
      }
      switch (keyCode)
      {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
          if (keyCode == keyCodes[i])
          {
            if (slots[i] != null)
            {
              // Choosing the link only turns the page and selects nothing.
              if (slots[i].index == -2)
              {
                nextPage();
              }
              else
              {
                selected = slots[i];
              }
            }
            else if (cursor != null)
            {
              selected = cursor;
            }
            return;
          }
          else
          {
            selected = null;
          }
          break;
        default:
          // A key that is not a digit clears any pending selection.
          selected = null;
      }
    }
  }
  
  public final void nextPage()
  {
    page++;
    // Wraps to the first page after the last one: with 8 per page, 16 items allow pages 0 and 1,
    // while 17 items also allow page 2.
    if (page > itemCount / (freeSlot + 1) || (page == itemCount / (freeSlot + 1) && itemCount % (freeSlot + 1) == 0))
    {
      page = 0;
    }
  }
}
