/*
 * Walks through adding, editing and deleting a list in List settings, checking both the screens
 * and the count of records in the "lists" record store. The setup adds two locations so the
 * location picker has entries; the test only picks them and never connects to them.
 */
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ListsTest {
  @BeforeClass
  public static void start() {
    Phone.start();
    Phone.addLocation("Home", 21, "", "anna", "pw");
    Phone.addLocation("Work", 21, "", "anna", "pw");
  }

  @Test
  public void addEditAndDeleteAList() throws Exception {
    Phone.press(2);
    Phone.expect("List settings\n8 - Add list\n9 - Back");
    Phone.press(8);
    Phone.type("Food");
    String adding = "Add list\n1 - List name\nFood\n2 - Location\n%s\n3 - Save\n9 - Cancel";
    Phone.expect(String.format(adding, "Select"));
    // Saving before a location is chosen leaves the form open and stores no record.
    Phone.press(3);
    Phone.expect(String.format(adding, "Select"));
    assertEquals(0, records());

    Phone.press(2);
    Phone.expectTitle("Locations");
    Phone.pick("Home");
    Phone.expect(String.format(adding, "Home"));
    Phone.press(3);
    Phone.expect("List settings\n1 - Food\n8 - Add list\n9 - Back");
    Phone.press(9);
    // The saved list also appears in the Lists menu.
    Phone.press(1);
    Phone.expect("Lists\n1 - Food\n9 - Back");
    Phone.press(9);

    Phone.press(2);
    Phone.press(1);
    String editing = "Edit list\n1 - List name\n%s\n2 - Location\n%s\n3 - Save\n4 - Delete\n9 - Cancel";
    Phone.expect(String.format(editing, "Food", "Home"));
    Phone.press(1);
    Phone.type("Drinks");
    Phone.press(2);
    Phone.pick("Work");
    Phone.expect(String.format(editing, "Drinks", "Work"));
    Phone.press(3);
    Phone.expect("List settings\n1 - Drinks\n8 - Add list\n9 - Back");
    // Saving an edit replaces the list's record rather than adding a second one.
    assertEquals(1, records());
    Phone.press(1);
    Phone.expect(String.format(editing, "Drinks", "Work"));

    Phone.press(4);
    Phone.expect("List settings\n8 - Add list\n9 - Back");
    assertEquals(0, records());
    Phone.press(9);
    Phone.expect(StartTest.MAIN_MENU);
  }

  static int records() throws Exception {
    // Passing true creates the store if it is missing, so the count is 0 before anything is saved.
    RecordStore rms = RecordStore.openRecordStore("lists", true);
    int n = rms.getNumRecords();
    rms.closeRecordStore();
    return n;
  }
}
