public final class Bucket
{
	public int size;
  public int capacity;
	public int limit;
	public Box[] entries = null;
	public Bucket next = null;
	public Bucket previous = null;
  public int slot = -1;

	public Bucket(int c) 
  {
		capacity = c;
		entries = new Box[capacity];
	}

}
