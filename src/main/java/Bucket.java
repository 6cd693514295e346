/**
 * Fixed-capacity array of Box entries, sized once from the constructor argument and linked to
 * neighbouring buckets.
 */
public final class Bucket
{
	public int top;
  public int capacity;
	public int height;
	public Box[] entries = null;
	public Bucket next = null;
	public Bucket previous = null;
  public int time = -1;

	public Bucket(int c) 
  {
		capacity = c;
		entries = new Box[capacity];
	}

}
