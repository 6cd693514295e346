/*
 * Drives SimpleList through Phone against the local FTP site to check four things: opening a list
 * downloads its text file, edits are saved back to it, login, connection and download failures
 * appear in the on-screen log, and long lists are shown in pages. The class setup starts the FTP
 * server once, creates the "lists" folder under its home, starts the phone and adds a "Shop"
 * location that points at that folder. After each test, backToMainMenu waits for transfers to end
 * and returns to the main menu. The helper open writes a list's file before adding the list, so
 * that the download finds it.
 */
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FtpListTest {
  /**
   * The "lists" directory under the FTP user's home; a list named N is stored there as N.txt.
   */
  static File folder;

  @BeforeClass
  public static void start() throws Exception {
    FtpSite.start();
    folder = new File(FtpSite.home, "lists");
    folder.mkdir();
    Phone.start();
    // The folder "lists" given here is the directory created above, so list files are read from
    // and written to folder.
    Phone.addLocation("Shop", FtpSite.port, "lists", FtpSite.USER, FtpSite.PASSWORD);
  }

  @After
  public void backToMainMenu() {
    // Waits for a download or save to finish before leaving the screen, because Phone only reads
    // the screen while no transfer is adding to the menu.
    Phone.awaitTransfers();
    Phone.home();
  }

  /** Writes the list's file with these lines, adds the list and opens it. */
  static void open(String name, String... lines) throws Exception {
    // With no lines, no file is written, so the list's file does not exist on the server; the
    // "Empty" case expects an empty list and no log.
    if (lines.length > 0) Files.write(new File(folder, name + ".txt").toPath(), Arrays.asList(lines));
    Phone.home();
    Phone.addList(name, "Shop");
    Phone.press(1);
    Phone.pick(name);
    // Lets the download fill the menu before the caller reads the screen.
    Phone.awaitTransfers();
  }

  @Test
  public void openingAListFetchesItsFile() throws Exception {
    open("Food", "Milk", "Bread");
    Phone.expect("Food\n1 - Milk\n2 - Bread\n7 - Add item\n8 - Save list\n9 - Back");
    assertFalse(Phone.logShown());
    Phone.press(9);
    open("Empty");
    Phone.expect("Empty\n7 - Add item\n8 - Save list\n9 - Back");
    assertFalse(Phone.logShown());
    Phone.press(9);
    // CRLF endings with no final newline: both items must still appear, the last one without a
    // line terminator.
    Files.write(new File(folder, "Drinks.txt").toPath(), "Tea\r\nCoffee".getBytes());
    open("Drinks");
    Phone.expect("Drinks\n1 - Tea\n2 - Coffee\n7 - Add item\n8 - Save list\n9 - Back");
  }

  @Test
  public void addedAndRemovedItemsAreSaved() throws Exception {
    open("Tools", "Hammer", "Saw");
    Phone.press(7);
    // A character outside ASCII, used to check how the saved file is encoded.
    Phone.type("N\u00e6gler");
    Phone.expect("Tools\n1 - Hammer\n2 - Saw\n3 - N\u00e6gler\n7 - Add item\n8 - Save list\n9 - Back");
    // Pressing an item's number removes that item, and the entries below it are renumbered.
    Phone.press(1);
    Phone.expect("Tools\n1 - Saw\n2 - N\u00e6gler\n7 - Add item\n8 - Save list\n9 - Back");
    Phone.press(8);
    Phone.awaitTransfers();
    Phone.expectTitle("Lists");
    // one byte a character, as the list is read
    assertEquals(Arrays.asList("Saw", "N\u00e6gler"), Files.readAllLines(new File(folder, "Tools.txt").toPath(), StandardCharsets.ISO_8859_1));
  }

  @Test
  public void loginAndConnectionErrorsShowInTheLog() throws Exception {
    // Binding to port 0 and closing at once yields a free port with nothing listening, so
    // connecting to it is refused.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    Phone.addLocation("Locked", FtpSite.port, "lists", FtpSite.USER, "wrong");
    Phone.addLocation("Closed", closed.getLocalPort(), "lists", FtpSite.USER, FtpSite.PASSWORD);
    // A good login whose list, named "Dropped list", is one FtpSite disconnects on when the
    // download starts.
    Phone.addLocation("Dropped", FtpSite.port, "lists", FtpSite.USER, FtpSite.PASSWORD);
    Phone.addLocation("Reset", resetting(), "lists", FtpSite.USER, FtpSite.PASSWORD);
    String[][] cases = {{"Locked", "An error occurred: Wrong password."}, {"Closed", "Error while opening socket connection"},
        {"Dropped", "An error occurred: Could not download file."}, {"Reset", "An error occurred: Could not connect to FTP server."}};
    for (String[] c : cases) {
      Phone.addList(c[0] + " list", c[0]);
      Phone.press(1);
      Phone.pick(c[0] + " list");
      Phone.awaitTransfers();
      // The log may show only after the transfer thread ends, so this polls for up to 5 seconds.
      for (long end = System.currentTimeMillis() + 5000; !Phone.logShown(); Phone.pause()) {
        assertTrue("no log over the screen", System.currentTimeMillis() < end);
      }
      assertTrue(Phone.console().contains(c[1]));
      // At least one pixel of this colour must be painted while the log is over the screen.
      assertTrue(Phone.count(Phone.pixels(), 0xFF4444) > 0);
      // Key 5 closes the log and goes back to the main menu.
      Phone.press(5);
      Phone.expect(StartTest.MAIN_MENU);
      assertFalse(Phone.logShown());
    }
  }

  /** A loopback port whose server resets the first connection to it, so that the phone's read fails. */
  static int resetting() throws Exception {
    // Port 0 picks a free loopback port, with a backlog of one.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // If nothing connects within 60 seconds, accept throws, and the thread ends with a
    // RuntimeException.
    server.setSoTimeout(60000);
    new Thread(() -> {
      try (ServerSocket s = server; Socket c = s.accept()) {
        // SO_LINGER on with a zero timeout makes the close send a TCP reset instead of a normal
        // close, so the phone's read fails. Only the first connection is served.
        c.setSoLinger(true, 0);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }).start();
    return server.getLocalPort();
  }

  /**
   * For example, items(3) gives "Item 1", "Item 2" and "Item 3".
   */
  static String[] items(int n) {
    String[] lines = new String[n];
    for (int i = 0; i < n; i++) lines[i] = "Item " + (i + 1);
    return lines;
  }

  /**
   * Entry numbers restart at 1 on each page. For example, page("Long", 6, 10) shows "1 - Item 6"
   * through "5 - Item 10", followed by the fixed keys 6 to 9.
   */
  static String page(String title, int from, int to) {
    StringBuilder s = new StringBuilder(title);
    for (int i = from; i <= to; i++) s.append("\n" + (i - from + 1) + " - Item " + i);
    return s + "\n6 - Next page\n7 - Add item\n8 - Save list\n9 - Back";
  }

  @Test
  public void longListsArePaged() throws Exception {
    // Twelve items make three pages: 1-5, 6-10 and 11-12.
    open("Long", items(12));
    Phone.expect(page("Long", 1, 5));
    Phone.press(6);
    Phone.expect(page("Long", 6, 10));
    // The RIGHT game key moves to the next page, the same as key 6.
    Phone.gameKey(Canvas.RIGHT);
    Phone.expect(page("Long", 11, 12));
    // Next page on the last page goes back to the first.
    Phone.press(6);
    Phone.expect(page("Long", 1, 5));
  }

  @Test
  public void emptyKeysDoNothingAndRemovingTheLastEntryOfAPageKeepsEntriesInView() throws Exception {
    // The main menu has no entry 5, so the screen must not change.
    Phone.press(5);
    Phone.expect(StartTest.MAIN_MENU);
    open("Eleven", items(11));
    Phone.press(6);
    Phone.press(6);
    Phone.expect("Eleven\n1 - Item 11\n6 - Next page\n7 - Add item\n8 - Save list\n9 - Back");
    // Key 2 has no entry on this page and must change nothing.
    Phone.press(2);
    Phone.expect("Eleven\n1 - Item 11\n6 - Next page\n7 - Add item\n8 - Save list\n9 - Back");
    // Removing the only entry on the last page moves the view back to the previous page, rather
    // than showing an empty page.
    Phone.press(1);
    Phone.expect(page("Eleven", 6, 10));

    open("Seven", items(7));
    Phone.press(6);
    Phone.expect("Seven\n1 - Item 6\n2 - Item 7\n6 - Next page\n7 - Add item\n8 - Save list\n9 - Back");
    // Removing item 7 leaves six items, all shown on one page: there is no "Next page" entry, and
    // key 6 becomes item 6.
    Phone.press(2);
    Phone.expect("Seven\n1 - Item 1\n2 - Item 2\n3 - Item 3\n4 - Item 4\n5 - Item 5\n6 - Item 6\n7 - Add item\n8 - Save list\n9 - Back");
  }
}
