/*
 * Adds a location through the Locations screens, fills each field, saves it, renames it and
 * deletes it, checking each screen's text along the way.
 */
import org.junit.BeforeClass;
import org.junit.Test;

public class LocationsTest {
  @BeforeClass
  public static void start() {
    Phone.start();
  }

  @Test
  public void addEditAndDeleteALocation() {
    Phone.press(3);
    Phone.expect("Locations\n8 - Add location\n9 - Back");
    Phone.press(8);
    Phone.type("Home");
    // A new location starts with default values, and the password shows as asterisks.
    Phone.expect("Add location\n1 - Location name\nHome\n2 - Address\nftp.example.com\n3 - Port\n21\n4 - Folder\n\n"
        + "5 - User\nUser\n6 - Password\n*******\n7 - Save\n9 - Cancel");
    Phone.press(2);
    Phone.type("ftp.home.test");
    Phone.press(3);
    Phone.type("2121");
    Phone.press(4);
    Phone.type("lists");
    Phone.press(5);
    Phone.type("anna");
    Phone.press(6);
    Phone.type("pw");
    // The add and edit forms share these lines; they differ only in the title and the "8 - Delete"
    // entry.
    String filled = "1 - Location name\nHome\n2 - Address\nftp.home.test\n3 - Port\n2121\n4 - Folder\nlists\n"
        + "5 - User\nanna\n6 - Password\n*******\n7 - Save\n";
    Phone.expect("Add location\n" + filled + "9 - Cancel");
    Phone.press(7);
    Phone.expect("Locations\n1 - Home\n8 - Add location\n9 - Back");

    Phone.press(1);
    // Reopening the location shows the saved values in the edit form.
    Phone.expect("Edit location\n" + filled + "8 - Delete\n9 - Cancel");
    Phone.press(1);
    Phone.type("Work");
    Phone.press(7);
    Phone.expect("Locations\n1 - Work\n8 - Add location\n9 - Back");
    Phone.press(1);
    Phone.expect("Edit location\n" + filled.replace("Home", "Work") + "8 - Delete\n9 - Cancel");

    Phone.press(8);
    Phone.expect("Locations\n8 - Add location\n9 - Back");
    Phone.press(9);
    Phone.expect(StartTest.MAIN_MENU);
  }
}
