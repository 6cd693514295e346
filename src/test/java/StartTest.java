/*
 * Checks that a fresh start shows the English main menu with no log and writes the default
 * settings. storedSettings, which reads the settings record back, is also used by
 * SavedSettingsTest.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {
  static final String MAIN_MENU = "Main menu\n1 - Lists\n2 - List settings\n3 - Locations\n4 - Settings\n9 - Exit";

  @BeforeClass
  public static void start() {
    Phone.start();
  }

  @Test
  public void freshStartShowsMainMenuAndStoresDefaultSettings() throws Exception {
    Phone.expect(MAIN_MENU);
    assertFalse(Phone.logShown());
    assertArrayEquals(new int[] {0, 2, Font.SIZE_MEDIUM}, storedSettings());
  }

  /** The language, theme and font size in the settings record store, its one record. */
  static int[] storedSettings() throws Exception {
    // Passing false means a missing store throws instead of being created empty.
    RecordStore rms = RecordStore.openRecordStore("settings", false);
    assertEquals(1, rms.getNumRecords());
    // The record is read as three big-endian ints, in the order they were stored.
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.enumerateRecords(null, null, false).nextRecord()));
    int[] settings = {in.readInt(), in.readInt(), in.readInt()};
    rms.closeRecordStore();
    return settings;
  }
}
