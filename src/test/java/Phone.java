import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * Test harness: SimpleList running in MicroEmulator headless, driven as a user
 * drives it. Keys go to MainCanvas.keyPressed, text boxes are answered with
 * their own OK command, and the screen is read as the menu paints it.
 */
public final class Phone {
  static MainCanvas canvas;
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  /** Starts the emulator and SimpleList once per JVM. */
  static synchronized void start() {
    if (canvas != null) return;
    // Console output still goes out but is also copied, so tests can read what the log printed.
    System.setOut(new PrintStream(new Tee(System.out), true));
    // MicroEmulator runs on its own thread so start can poll for the canvas. With "--rms memory"
    // the record stores last only for this JVM and are shared by all test classes.
    new Thread(() -> org.microemu.app.Headless.main(
        new String[] {"--usesystemclassloader", "--rms", "memory", "SimpleList"})).start();
    awaitCanvas();
  }

  /** Waits until the SimpleList now running shows its main menu, and keeps its canvas. */
  static void awaitCanvas() {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Object m = MIDletBridge.getCurrentMIDlet();
      if (m instanceof SimpleList && ((SimpleList) m).display != null
          && ((SimpleList) m).display.getCurrent() instanceof MainCanvas) {
        MainCanvas c = (MainCanvas) ((SimpleList) m).display.getCurrent();
        // Waits for the UI thread as well, because atRepaint synchronizes with it.
        if (c.menu != null && uiThread() != null) {
          canvas = c;
          return;
        }
      }
      pause();
    }
    fail("SimpleList did not start");
  }

  static void key(int keyCode) {
    awaitCurrent(canvas);
    canvas.keyPressed(keyCode);
    // Lets the UI thread handle the key and build any screen it opens before the next step.
    settle(4);
  }

  /** Presses the number key n (1-9). */
  static void press(int n) {
    // The key codes for the digits 0 to 9 are consecutive, so adding n gives the code for digit n.
    key(Canvas.KEY_NUM0 + n);
  }

  static void gameKey(int action) {
    key(canvas.getKeyCode(action));
  }

  /** Waits for a text box, types the text into it and presses OK. */
  static void type(String text) {
    DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    long end = System.currentTimeMillis() + 5000;
    while (!(da.getCurrent() instanceof TextInputScreen)) {
      if (System.currentTimeMillis() > end) fail("no text box; screen:\n" + screen());
      pause();
    }
    TextInputScreen box = (TextInputScreen) da.getCurrent();
    box.setString(text);
    // Presses every OK command, which confirms the box the way a user would.
    for (Object o : da.getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) o).getCommand();
      if (c.getCommandType() == Command.OK) da.commandAction(c, box);
    }
    // Typing must return to the canvas. Otherwise this fails after 5 s.
    awaitCurrent(canvas);
    settle(4);
  }

  /** Presses the number shown before the entry that reads text. */
  static void pick(String text) {
    String s = screen();
    for (String line : s.split("\n")) {
      if (line.endsWith(" - " + text)) {
        // Reads one digit, so only entries numbered 1 to 9 can be picked.
        press(line.charAt(0) - '0');
        return;
      }
    }
    fail("no entry " + text + " on\n" + s);
  }

  /** Goes back (key 9) until the main menu shows. */
  static void home() {
    while (!screen().startsWith("Main menu\n")) press(9);
  }

  /** From the main menu: Locations > Add location, fill in its fields, save, and back to the main menu. */
  static void addLocation(String name, int port, String folder, String user, String password) {
    press(3);
    press(8);
    type(name);
    press(2);
    type("localhost");
    press(3);
    type(String.valueOf(port));
    press(4);
    type(folder);
    press(5);
    type(user);
    press(6);
    type(password);
    press(7);
    press(9);
  }

  /** From the main menu: List settings > Add list, name it, pick its location, save, and back to the main menu. */
  static void addList(String name, String location) {
    press(2);
    press(8);
    type(name);
    press(2);
    pick(location);
    press(3);
    press(9);
  }

  static void awaitCurrent(Displayable d) {
    long end = System.currentTimeMillis() + 5000;
    while (MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != d) {
      if (System.currentTimeMillis() > end) fail("screen not shown: " + d);
      pause();
    }
  }

  /** Polls until the screen reads as expected: the title, then one line per painted line. */
  static void expect(String expected) {
    // await returns the last screen read, so a mismatch after 10 s shows what was on screen.
    org.junit.Assert.assertEquals(expected, await(expected::equals));
  }

  /** Polls until a screen with this title shows. */
  static void expectTitle(String title) {
    String s = await(t -> t.startsWith(title + "\n"));
    org.junit.Assert.assertTrue(s, s.startsWith(title + "\n"));
  }

  static String await(Predicate<String> ok) {
    long end = System.currentTimeMillis() + 10000;
    String s = screen();
    while (!ok.test(s) && System.currentTimeMillis() < end) {
      pause();
      s = screen();
    }
    return s;
  }

  /** The screen as the user reads it: the title, then the lines the menu paints. */
  static String screen() {
    return atRepaint(() -> {
      Recorder r = new Recorder();
      // The menu paints into a Recorder, so the lines are read as text instead of pixels.
      canvas.menu.paint(r, 0, 0, 0, 0, 0);
      return MainCanvas.title + r.text;
    });
  }

  /** Lets the UI thread go round its loop n times, so that a key and the screens it opens are handled. */
  static void settle(int n) {
    for (int i = 0; i < n; i++) atRepaint(() -> null);
  }

  /**
   * Runs f while the UI thread waits for the canvas' lock at repaintLog, between
   * building a screen and drawing it, and no FTP transfer is adding to the menu;
   * then waits for the UI thread to go on.
   */
  static <T> T atRepaint(Supplier<T> f) {
    long end = System.currentTimeMillis() + 10000;
    Thread ui = uiThread();
    while (System.currentTimeMillis() < end) {
      T result = null;
      boolean done = false;
      // While the harness holds the canvas' lock, the UI thread stays blocked at repaintLog, so
      // the menu cannot change as f reads it.
      synchronized (canvas) {
        // Gives the UI thread up to 50 pauses of 5 ms to reach repaintLog.
        for (int i = 0; i < 50 && !waitsAtRepaint(ui); i++) pause();
        if (waitsAtRepaint(ui) && !transferring()) {
          result = f.get();
          done = true;
        }
      }
      if (done) {
        while (waitsAtRepaint(ui) && System.currentTimeMillis() < end) pause();
        return result;
      }
      pause();
    }
    fail("the UI thread did not come round");
    return null;
  }

  private static boolean waitsAtRepaint(Thread ui) {
    StackTraceElement[] at = ui.getStackTrace();
    // BLOCKED with repaintLog as the top frame means it is waiting for the monitor at that method.
    return ui.getState() == Thread.State.BLOCKED && at.length > 0 && at[0].getMethodName().equals("repaintLog");
  }

  /** True while an FTP transfer runs and is not waiting for the canvas' lock. */
  static boolean transferring() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement e : t.getStackTrace()) {
        // A transfer blocked on a lock is not counted. Otherwise atRepaint would wait for ever on
        // a transfer that is waiting for the canvas' lock the harness holds.
        if (e.getClassName().equals("FtpTransfer") && t.getState() != Thread.State.BLOCKED) return true;
      }
    }
    return false;
  }

  /** Waits until no FTP transfer runs. */
  static void awaitTransfers() {
    long end = System.currentTimeMillis() + 20000;
    while (transferring()) {
      if (System.currentTimeMillis() > end) fail("FTP transfer did not end");
      pause();
    }
  }

  /** The thread running the canvas: the newest one in MainCanvas.run. */
  static Thread uiThread() {
    Thread found = null;
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement e : t.getStackTrace()) {
        if (e.getClassName().equals("MainCanvas") && e.getMethodName().equals("run")
            && (found == null || t.getId() > found.getId())) found = t;
      }
    }
    return found;
  }

  /** The pixels the canvas shows now. */
  static int[] pixels() {
    Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(img.getGraphics());
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    return rgb;
  }

  /** How many of the pixels on screen have the colour (0xRRGGBB). */
  static int count(int[] rgb, int color) {
    int n = 0;
    for (int p : rgb) if ((p & 0xFFFFFF) == color) n++;
    return n;
  }

  /** The log's background (res/_header.bb) covers most of the screen while the log shows. */
  static boolean logShown() {
    int[] rgb = pixels();
    // More than half of the screen in the log's background colour.
    return count(rgb, 0x102040) > rgb.length / 2;
  }

  static String console() {
    synchronized (console) {
      // Decodes the copied bytes in the default charset.
      return new String(console.toByteArray());
    }
  }

  static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Writes the console through and keeps a copy. */
  private static final class Tee extends java.io.OutputStream {
    private final PrintStream out;

    Tee(PrintStream out) {
      this.out = out;
    }

    public void write(int b) {
      out.write(b);
      // The copy is written under the console's lock so console() can read it while other threads
      // print.
      synchronized (console) {
        console.write(b);
      }
    }
  }

  /** Records the strings painted on each line: "N - text", then a value line. */
  private static final class Recorder extends Graphics {
    final StringBuilder text = new StringBuilder();
    private int lastY = -1;

    public void drawString(String s, int x, int y, int anchor) {
      // A string drawn at a new y starts a new line, and strings at the same y are joined. So the
      // text starts with "\n" and follows the title, as in "Food\n1 - Milk".
      if (y != lastY) text.append('\n');
      text.append(s);
      lastY = y;
    }

    /**
     * The menu measures text with this font.
     */
    public Font getFont() {
      return Font.getDefaultFont();
    }

    public void setColor(int rgb) {
    }
  }
}
