/**
 * Named set of text style properties; each setter stores its value and raises the matching flag,
 * so callers can tell set values from untouched defaults.
 */
public final class Cell
{
  public String name = null;
  public int fontStyle;
  public int fontSize;
  public int alignment;
  public int color;

  public boolean fontStyleSet;
  public boolean fontSizeSet;
  public boolean alignmentSet;
  public boolean colorSet;

  public Cell(String l)
  {
    name = l;
    fontStyleSet = false;
    fontSizeSet = false;
    alignmentSet = false;
    colorSet = false;
  }
	
	public final void setAlignment(int r)
	{
		alignment = r;
    alignmentSet = true;
	}
	
	public final void addFontStyle(int f)
	{
		// Styles are combined with bitwise OR, so adding a style never removes one that was added
		// earlier.
		fontStyle |= f;
    fontStyleSet = true;
	}
  
  public final void setFontSize(int c)
  {
    fontSize = c;
    fontSizeSet = true;
  }
}
