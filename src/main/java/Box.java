/**
 * Holds a rectangle's position and size, a payload and a kind code, and links to neighbouring
 * boxes through prev and next; word is derived from kind once, at construction.
 */
public final class Box
{
  public int left;
  public int top;
	public int width;
	public int height;
	public Box prev = null;
  public Box next = null;
	public Object data = null;
	public int kind;
  public boolean word = false;
  
  public Box(int k)
  {
    data = null;
    kind = k;
    width = 0;
    height = 0;
    computeWord();
  }
  
  public Box(int k, Object d)
  {
    data = d;
    kind = k;
    width = 0;
    height = 0;	
    computeWord();
  }

  public Box(int k, Object d, int w, int h)
  {
    data = d;
    kind = k;
    width = w;
    height = h;
    computeWord();
  }
  
  /**
   * The cut-off is strict: kind 100 gives word true and kind 99 gives false. Later changes to kind
   * do not update word.
   */
  private void computeWord()
  {
		if (kind > 99) 
    {
			word = true;
		}
    else
    {
			word = false;
		}
	}

}
