/*
 * Changes all three settings, saves them, exits SimpleList to MicroEmulator's launcher and starts
 * it again, then checks that the saved settings come back. The expected screens are in Danish
 * because Danish is among the settings saved.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SavedSettingsTest {
  static final String MAIN_MENU = "Hovedmenu\n1 - Lister\n2 - Listeindstillinger\n3 - Placeringer\n4 - Indstillinger\n9 - Afslut";
  static final String SETTINGS = "Indstillinger\n1 - Sprog\nDansk\n2 - Tema\nGr\u00f8n p\u00e5 sort\n3 - Skriftst\u00f8rrelse\nStor\n4 - Gem\n9 - Tilbage";

  @Test
  public void savedSettingsAreRestoredAtTheNextStart() throws Exception {
    Phone.start();
    // Settings, Language, Dansk; Theme, Green on black; Font size, Large.
    Phone.press(4);
    Phone.press(1);
    Phone.press(2);
    Phone.press(2);
    Phone.press(1);
    Phone.press(3);
    Phone.press(3);
    Phone.expect(SETTINGS);
    Phone.press(4);
    Phone.expect(MAIN_MENU);
    // The stored record must read 1, 1 and Font.SIZE_LARGE.
    assertArrayEquals(new int[] {1, 1, Font.SIZE_LARGE}, StartTest.storedSettings());

    // Exit, then start SimpleList again from the phone's launcher
    Launcher.addMIDletEntry(new MIDletEntry("SimpleList", SimpleList.class));
    MainCanvas first = Phone.canvas;
    // Key 9 on the main menu is Exit, pressed directly on the old canvas.
    first.keyPressed(Canvas.KEY_NUM9);
    DisplayAccess da = null;
    // Polls until the launcher is the current MIDlet and its display shows its List of
    // applications.
    for (long end = System.currentTimeMillis() + 5000; da == null || !(da.getCurrent() instanceof List); Phone.pause()) {
      assertTrue("no launcher", System.currentTimeMillis() < end);
      da = MIDletBridge.getCurrentMIDlet() instanceof Launcher ? MIDletBridge.getMIDletAccess().getDisplayAccess() : null;
    }
    List apps = (List) da.getCurrent();
    assertEquals("SimpleList", apps.getString(apps.getSelectedIndex()));
    // The first command of the launcher's screen starts the selected application.
    Command start = ((org.microemu.device.ui.CommandUI) da.getCurrentUI().getCommandsUI().get(0)).getCommand();
    da.commandAction(start, apps);
    // awaitCanvas stores the new MainCanvas in Phone.canvas, so the next check proves that a fresh
    // instance started.
    Phone.awaitCanvas();
    assertTrue(Phone.canvas != first);
    Phone.expect(MAIN_MENU);
    Phone.press(4);
    Phone.expect(SETTINGS);
  }
}
