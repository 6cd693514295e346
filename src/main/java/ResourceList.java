/**
 * Splits a comma-separated list of names into a static array and builds a /res/ path for the entry
 * chosen by a static index, so all instances share this state.
 */
public final class ResourceList
{
  private static String[] files = null;
  private static int index = 0;
  
  public static String list = null;

  public int count;

  private ResourceList(String l)
  {
    list = l;
    
    count = 1;
    // Count is the number of commas plus one, e.g. "a,b,c" gives 3.
    for (int i = list.length() - 1; i > 0; i--)
    {
      if (list.charAt(i) == ',')
      {
        count++;
      }
    }
    
    files = new String[count];
    int f = count - 1;
    int b = list.length();    
    // Scans right to left; each comma closes the segment after it, and the remaining prefix
    // becomes files[0].
    for (int i = list.length() - 1; i >= 0; i--)
    {
      if (list.charAt(i) == ',')
      {
        files[f] = list.substring(i + 1, b);
        b = i;
        f--;
      }
    }
    files[0] = list.substring(0, b);
    
  }
  
  public static ResourceList create(String l)
  {
    return new ResourceList(l);
  }

  public static String getCurrentPath()
  {
    return "/res/" + files[index];
  }

  public static void setIndex(int i)
  {
    index = i;
  }  
}
