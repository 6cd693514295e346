import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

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
    RecordStore rms = RecordStore.openRecordStore("settings", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.enumerateRecords(null, null, false).nextRecord()));
    assertEquals(0, in.readInt());
    assertEquals(2, in.readInt());
    assertEquals(Font.SIZE_MEDIUM, in.readInt());
    rms.closeRecordStore();
  }
}
