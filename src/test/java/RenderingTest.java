/*
 * Lays out markup with MarkupRenderer straight into an off-screen image and checks colour,
 * alignment, wrapping, size and background by the bounding box of the pixels in one colour. It
 * also checks that ResourceList turns a comma-separated list of names into the path at the chosen
 * index.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RenderingTest {
  /**
   * The size of the image that each markup is painted into.
   */
  static final int WIDTH = 176, HEIGHT = 220;

  @BeforeClass
  public static void start() {
    Phone.start(); // the phone's fonts and images
  }

  /** Lays out index.bb and the markup, paints it into an image, and returns the pixels' x, y of the colour. */
  static int[] extent(String markup, int color) {
    Image img = Image.createImage(WIDTH, HEIGHT);
    MarkupRenderer log = new MarkupRenderer("index.bb", img.getGraphics(), WIDTH, HEIGHT);
    log.parse(markup);
    log.paint(0, 0);
    int[] rgb = new int[WIDTH * HEIGHT];
    img.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
    // The box holds {min x, min y, max x, max y}. It starts inverted, so box[2] stays -1 when no
    // pixel matches, which the tests use to detect missing text.
    int[] box = {WIDTH, HEIGHT, -1, -1};
    for (int i = 0; i < rgb.length; i++) {
      if ((rgb[i] & 0xFFFFFF) == color) {
        // getRGB fills the array row by row with a stride of WIDTH, so for example i = 354 is x 2,
        // y 2.
        box[0] = Math.min(box[0], i % WIDTH);
        box[1] = Math.min(box[1], i / WIDTH);
        box[2] = Math.max(box[2], i % WIDTH);
        box[3] = Math.max(box[3], i / WIDTH);
      }
    }
    return box;
  }

  @Test
  public void aDefinedStyleSetsColourAndAlignment() {
    int[] box = extent("[def:hot #00FF00 right][hot]Hot[/hot] cold", 0x00FF00);
    assertTrue("no text in the style's colour", box[2] >= 0);
    // Right-aligned text has its leftmost green pixel past the middle, x 88.
    assertTrue("not right-aligned: " + box[0], box[0] > WIDTH / 2);
    int[] plain = extent("[def:hot #00FF00][hot]Hot[/hot] cold", 0x00FF00);
    // Without "right", the style keeps the default left alignment.
    assertTrue("left-aligned by default: " + plain[0], plain[0] < WIDTH / 4);
  }

  @Test
  public void aLongLineWrapsAtTheViewWidth() {
    StringBuilder s = new StringBuilder("[success]");
    // Thirty words from "word0 " to "word29 " are far wider than 176 pixels.
    for (int i = 0; i < 30; i++) s.append("word").append(i).append(' ');
    int[] box = extent(s + "[/success]", 0x44EE44);
    assertTrue("no text", box[2] >= 0);
    assertTrue("runs past the edge", box[2] < WIDTH - 1);
    // A rise of more than 30 pixels between the top and bottom green rows means the text wrapped
    // onto several lines.
    assertTrue("one line only: " + (box[3] - box[1]), box[3] - box[1] > 30);
  }

  @Test
  public void bigTextAndABackgroundTagWithASpaceLayOut() {
    int[] small = extent("[success]Hg[/success]", 0x44EE44);
    int[] big = extent("[big][success]Hg[/success][/big]", 0x44EE44);
    assertTrue("big text no wider: " + (big[2] - big[0]) + " against " + (small[2] - small[0]), big[2] - big[0] > small[2] - small[0]);
    int[] after = extent("[big]Hg[/big] [success]Hg[/success]", 0x44EE44);
    // Text after [/big] must be exactly as wide as plain text.
    assertEquals("the size after [/big]", small[2] - small[0], after[2] - after[0]);
    // The tag has a space before its closing bracket; the green fill must still reach column 0 and
    // the bottom row.
    int[] background = extent("[background #00FF00 ]Hg", 0x00FF00);
    assertEquals(0, background[0]);
    assertEquals(HEIGHT - 1, background[3]);
  }

  @Test
  public void theCommaListGivesThePathAtTheIndex() {
    ResourceList.create("one.bb");
    assertEquals("/res/one.bb", ResourceList.getCurrentPath());
    ResourceList.create("a.bb,b.bb,c.bb");
    // The index is zero-based, so 2 selects c.bb.
    ResourceList.setIndex(2);
    assertEquals("/res/c.bb", ResourceList.getCurrentPath());
    ResourceList.setIndex(0);
    assertEquals("/res/a.bb", ResourceList.getCurrentPath());
  }
}
