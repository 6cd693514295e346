public final class Cell
{
  public String label = null;
  public int flags;
  public int columns;
  public int rows;
  public int span;

  public boolean flagsChanged;
  public boolean columnsSet;
  public boolean rowsSet;
  public boolean spanSet;

  public Cell(String l)
  {
    label = l;
    flagsChanged = false;
    columnsSet = false;
    rowsSet = false;
    spanSet = false;
  }
	
	public final void setRows(int r)
	{
		rows = r;
    rowsSet = true;
	}
	
	public final void addFlags(int f)
	{
		flags |= f;
    flagsChanged = true;
	}
  
  public final void setColumns(int c)
  {
    columns = c;
    columnsSet = true;
  }
}
