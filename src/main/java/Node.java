/**
 * Linked list node holding a key and a value that starts empty.
 */
public final class Node
{
	public String key = null;
	public String value = null;
	public Node next = null;
	
	public Node(String k)
	{
		key = k;
		value = new String();
	}
}
