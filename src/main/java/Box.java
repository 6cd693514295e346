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
  public boolean compact = false;
  
  public Box(int k)
  {
    data = null;
    kind = k;
    width = 0;
    height = 0;
    computeCompact();
  }
  
  public Box(int k, Object d)
  {
    data = d;
    kind = k;
    width = 0;
    height = 0;	
    computeCompact();
  }

  public Box(int k, Object d, int w, int h)
  {
    data = d;
    kind = k;
    width = w;
    height = h;
    computeCompact();
  }
  
  private void computeCompact()
  {
		if (kind > 99) 
    {
			compact = true;
		}
    else
    {
			compact = false;
		}
	}

}
