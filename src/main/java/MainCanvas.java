import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 *
 * This class works as the main canvas in the application. It runs as a 
 * separate thread that draws directly on the off-screen graphics and
 * flushes them to the display.
 * 
 * The beginning of the run method handles the loading from RMS of any
 * settings saved earlier. The remaining code of the run method asks the menu
 * which screen is active, builds that screen and draws the user interface.
 * 
 */

public final class MainCanvas extends GameCanvas implements Runnable {
	
	//a reference to this applications main class
	private static SimpleList midlet = null;
	
	//variables used by the thread that refreshes the user interface.
	private static Graphics screenGraphics = null;
	private static int screenWidth, screenHeight;
	private static int bgColorTop, bgColorBottom;
	private static int textColor, dimColor;
	private static Font boldFont = null;
	private static Font plainFont = null;
	private static int titleX, titleY, marginX, marginY;
	
	private static Hashtable strings = null;
	
	private static MarkupRenderer log = null;
	private static boolean showingError = false;
	
	//public static variables that needs to be accessed by threads
	//located in other classes
	public static String title = null;
	
	Menu menu = null;
	public MenuItem listSetting = null; //this MenuItem stores the addlist screens settings until its saved
	public MenuItem locationSetting = null; //this MenuItem stores the location specified in the addlist screen
	private MenuItem pendingSetting = null;
	private MenuItem languageSetting = null;
	private MenuItem themeSetting = null;
	private MenuItem fontSizeSetting = null;
	private int pendingLocationId;
	
	private int thirdWidth, thirdHeight;
	
	//languages
	private static final String[] languages = new String[] {
		"english",
		"danish",
		"norwegian",
		"swedish",
		"german",
		"french",
		"spanish"
	};
	
	/**
	 * Constructor.
	 * @param source	a reference to the MIDlet calling this class. 
	 */
	public MainCanvas(SimpleList source) {
		// Passing false keeps key events flowing to keyPressed.
		super(false);
		midlet = source;
		new Thread(this).start();
	}
	
	/**
	 * This thread is running through out the entire applications runtime.
	 * It creates the GUI and redraws it when necessary.
	 */
	public final void run() {
		
		// Full screen mode is set before reading the width and height so that the sizes cover the
		// whole display.
		setFullScreenMode(true);
		screenGraphics = getGraphics();
		screenWidth = getWidth(); screenHeight = getHeight();
		// The thirds define the touch grid used by pointerPressed.
		thirdWidth = screenWidth / 3; thirdHeight = screenHeight / 3;
		// The log must exist before the first logMessage call below.
		log = new MarkupRenderer("index.bb", screenGraphics, screenWidth, screenHeight);
		showingError = false;
		
		// These items must exist before the RMS load assigns their groups.
		languageSetting = new MenuItem("", "");
		themeSetting = new MenuItem("", "");
		fontSizeSetting = new MenuItem("", "");
		
		//load settings from rms
		logMessage("Loading settings from RMS");
		
		boolean writeDefaults = false;
		
		//undertake many dangerous operations
		try {
			RecordStore rms = RecordStore.openRecordStore("settings", true);
			if (rms.getNumRecords() == 0) {
				languageSetting.group = 0;
				themeSetting.group = 2;
				// Font size groups hold Font.SIZE_* constants directly, and 0 is Font.SIZE_MEDIUM,
				// so the default is the medium size. Theme 2 is black on white.
				fontSizeSetting.group = 0;
				writeDefaults = true;
			} else {
				RecordEnumeration rs = rms.enumerateRecords(null, null, false);
				// Only the first enumerated record is read. The stream must hold three ints in the
				// order saveSettings writes them: language, theme, font size.
				byte[] lookupData = rs.nextRecord();
			    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
			    DataInputStream dis = new DataInputStream(bais);
			    languageSetting.group = dis.readInt();
			    themeSetting.group = dis.readInt();
			    fontSizeSetting.group = dis.readInt();
			}
			rms.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			System.out.println("Nå");
			logError("An error occured while trying to save settings in RMS: " + e.toString());
		}
		
		// The language must load first because applyTheme and applyFontSize call translate, which
		// needs strings to be non-null and filled.
		loadLanguage();
		applyTheme();
		applyFontSize();
		
		if (screenHeight > screenWidth) {
			// The margin is one twentieth of the shorter side; for example, a 240x320 screen gives
			// 12 pixels.
			marginX = marginY = screenWidth / 20;
		} else {
			marginX = marginY = screenHeight / 20;
		}
		
		// Defaults are written only after they have been applied, so the saved groups match what
		// is shown.
		if (writeDefaults) {
			saveSettings();
		}
		
		
		//create the menu and set the index
		menu = new Menu(this, midlet.display);
		// The loop starts on the main menu, screen 1.
		menu.openIndex(1);
		
		//start main loop - this loop grabs input and updates the user interface
		while (true) {
			// activate() returns a screen number. The numbers given to addLink, addSlot,
			// appendItem and openIndex must match these case labels.
			switch (menu.activate()) {
			case 1: //mainmenu
				menu.reset();
				title = translate("mainmenu");
				menu.addLink("listcontent", 17);
				menu.addLink("listsettings", 2);
				menu.addLink("locations", 3);
				menu.addLink("settings", 4);
				menu.addSlot("exit", 100);
				break;
			case 2: //list settings
				listSetting = null;
				locationSetting = null;
				menu.reset();
				title = translate("listsettings");
				try {
					RecordStore rms = RecordStore.openRecordStore("lists", true);
					RecordEnumeration rs = rms.enumerateRecords(null, null, false);
					int total = rs.numRecords();
					while (total > 0) {
						int i = rs.nextRecordId();
						byte[] lookupData = rms.getRecord(i);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
						// The record ID is passed as the link's index. Case 8 later hands
						// menu.getSelectedIndex() straight to getRecord, so this ID is what comes
						// back.
						menu.addLinkTo(dis.readUTF(), 8, i);
						total--;
					}
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load lists in RMS: " + e.toString());
				}
				menu.addSlot("back", 1);
				menu.addSlot("addlist", 5);
				break;
			case 3: //locations
				menu.reset();
				title = translate("locations");
				try {
					RecordStore rms = RecordStore.openRecordStore("locations", true);
					RecordEnumeration rs = rms.enumerateRecords(null, null, false);
					int total = rs.numRecords();
					while (total > 0) {
						int i = rs.nextRecordId();
						byte[] lookupData = rms.getRecord(i);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
						menu.addLinkTo(dis.readUTF(), 12, i);
						total--;
					}
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load locations in RMS: " + e.toString());
				}
				menu.addSlot("back", 1);
				menu.addSlot("addlocation", 11);
				break;
			case 4: //settings
				if (languageSetting == null) {
					languageSetting = new MenuItem("language", "Dansk");
					themeSetting = new MenuItem("theme", "Matrix");
					fontSizeSetting = new MenuItem("fontsize", "19pt");
				}
				menu.reset();
				title = translate("settings");
				menu.appendItem(languageSetting, 26);
				menu.appendItem(themeSetting, 27);
				menu.appendItem(fontSizeSetting, 28);
				menu.addLink("save", 29);
				menu.addSlot("back", 1);
				break;
			case 5: //add list
				if (listSetting == null) {
					listSetting = new MenuItem("listname", translate("newlist"));
					locationSetting = new MenuItem("listlocation", translate("select"));
				}
				menu.reset();
				title = translate("addlist");
				menu.addItem(listSetting);
				menu.appendItem(locationSetting, 16);
				menu.addLink("save", 9);
				menu.addSlot("cancel", 2);
				// While the name is still the placeholder, this acts as if key 1 were pressed, on
				// the first entry added, the list name.
				if (listSetting.value.equals(translate("newlist"))) {
					keyPressed(Canvas.KEY_NUM1);
				}
				break;
			case 7: //load locations for the edited list
				menu.reset();
				title = translate("locations");
				try {
					RecordStore rms = RecordStore.openRecordStore("locations", true);
					RecordEnumeration rs = rms.enumerateRecords(null, null, false);
					int total = rs.numRecords();
					while (total > 0) {
						int i = rs.nextRecordId();
						byte[] lookupData = rms.getRecord(i);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
						menu.addLinkTo(dis.readUTF(), 15, i);
						total--;
					}
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load locations in RMS: " + e.toString());
				}
				menu.addSlot("back", 8);
				break;
			case 8: //edit list
				menu.reset();
				title = translate("editlist");
				// A null listSetting means the screen was entered from the list overview, so the
				// record is loaded. A non-null one means the screen is returning from the location
				// picker (case 15), and any unsaved edits are kept.
				if (listSetting == null) {
					try {
						RecordStore rms = RecordStore.openRecordStore("lists", true);
						byte[] lookupData = rms.getRecord(menu.getSelectedIndex());
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
					    listSetting = new MenuItem("listname", dis.readUTF());
					    // The list's record ID is kept in group for save over existing (case 10)
					    // and delete (case 18).
					    listSetting.group = menu.getSelectedIndex();
					    pendingLocationId = dis.readInt();
						rms.closeRecordStore();
					} catch (Exception e) {
						logError("An error occured while trying to load lists in RMS: " + e.toString());
					}
					
					//get location data
					try {
						RecordStore rms = RecordStore.openRecordStore("locations", true);
						// pendingLocationId comes from the list record just read. If that read
						// failed, it still holds the previous value.
						byte[] lookupData = rms.getRecord(pendingLocationId);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
					    locationSetting = new MenuItem("listlocation", dis.readUTF());
					    locationSetting.group = pendingLocationId;
						rms.closeRecordStore();
					} catch (Exception e) {
						logError("An error occured while trying to load locations in RMS: " + e.toString());
						locationSetting = new MenuItem("listlocation", translate("select"));
						// A group of -1 marks "no location chosen". Cases 9 and 10 refuse to save
						// and reopen the form while it is set. This also catches a list whose
						// location record was deleted.
						locationSetting.group = -1;
					}
				}
				
				if (listSetting != null) {
					menu.addItem(listSetting);
				}
				if (locationSetting != null) {
					menu.appendItem(locationSetting, 7);
				}
				
				menu.addLink("save", 10);
				menu.addLink("delete", 18);
				menu.addSlot("cancel", 2);
				break;
			case 9: //save list
				if (locationSetting.group == -1) {
					menu.openIndex(5);
				} else {
					saveList(-1, listSetting.value, locationSetting.group);
					// Clearing both items makes the next "add list" start from placeholders.
					listSetting = null;
					locationSetting = null;
					menu.openIndex(2);
				}
				break;
			case 10: //save list over existing
				if (locationSetting.group == -1) {
					menu.openIndex(8);
				} else {
					saveList(listSetting.group, listSetting.value, locationSetting.group);
					menu.openIndex(2);
				}
				break;
			case 11: //add location
				menu.reset();
				title = translate("addlocation");
				menu.addField("locationname", translate("newlocation"));
				menu.addField("locationaddress", translate("mydomain"));
				menu.addField("locationport", "21");
				menu.addField("locationfolder", "");
				menu.addField("locationuser", translate("locationuser"));
				menu.addPasswordField("locationpass", translate("locationpass"));
				menu.addLink("save", 13);
				menu.addSlot("cancel", 3);
				keyPressed(Canvas.KEY_NUM1);
				break;
			case 12: //edit location
				menu.reset();
				title = translate("editlocation");
				
				try {
					RecordStore rms = RecordStore.openRecordStore("locations", true);
					byte[] lookupData = rms.getRecord(menu.getSelectedIndex());
				    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
				    DataInputStream dis = new DataInputStream(bais);
				    locationSetting = new MenuItem("listlocation", dis.readUTF());
				    locationSetting.group = menu.getSelectedIndex();
					menu.addField("locationname", locationSetting.value);
					menu.addField("locationaddress", dis.readUTF());
					menu.addField("locationport", dis.readUTF());
					menu.addField("locationfolder", dis.readUTF());
					menu.addField("locationuser", dis.readUTF());
					menu.addPasswordField("locationpass", dis.readUTF());
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load locations in RMS: " + e.toString());
				}
				
				menu.addLink("save", 14);
				menu.addLink("delete", 19);
				menu.addSlot("cancel", 3);
				break;
			case 13: //save location
				saveLocation(-1);
				menu.openIndex(3);
				break;
			case 14: //save location over existing
				saveLocation(locationSetting.group);
				menu.openIndex(3);
				break;
			case 15: //select location for the edited list
				// The visible name and the location's record ID are taken from the picked link.
				locationSetting.value = menu.getSelectedText();
				locationSetting.group = menu.getSelectedIndex();
				menu.openIndex(8);
				break;
			case 16: //load locations for the new list
				menu.reset();
				title = translate("locations");
				try {
					RecordStore rms = RecordStore.openRecordStore("locations", true);
					RecordEnumeration rs = rms.enumerateRecords(null, null, false);
					int total = rs.numRecords();
					while (total > 0) {
						int i = rs.nextRecordId();
						byte[] lookupData = rms.getRecord(i);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
						menu.addLinkTo(dis.readUTF(), 20, i);
						total--;
					}
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load locations in RMS: " + e.toString());
				}
				menu.addSlot("back", 5);
				break;
			case 17: //list lists
				listSetting = null;
				locationSetting = null;
				menu.reset();
				title = translate("listcontent");
				try {
					RecordStore rms = RecordStore.openRecordStore("lists", true);
					RecordEnumeration rs = rms.enumerateRecords(null, null, false);
					int total = rs.numRecords();
					while (total > 0) {
						int i = rs.nextRecordId();
						byte[] lookupData = rms.getRecord(i);
					    ByteArrayInputStream bais = new ByteArrayInputStream(lookupData);
					    DataInputStream dis = new DataInputStream(bais);
						menu.addLinkTo(dis.readUTF(), 23, i);
						total--;
					}
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to load lists in RMS: " + e.toString());
				}
				menu.addSlot("back", 1);
				break;
			case 18: //delete list
				try {
					RecordStore rms = RecordStore.openRecordStore("lists", true);
					rms.deleteRecord(listSetting.group);
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to delete list in RMS: " + e.toString());
				}
				menu.openIndex(2);
				break;
			case 19: //delete location
				try {
					RecordStore rms = RecordStore.openRecordStore("locations", true);
					rms.deleteRecord(locationSetting.group);
					rms.closeRecordStore();
				} catch (Exception e) {
					logError("An error occured while trying to delete location in RMS: " + e.toString());
				}
				menu.openIndex(3);
				break;
			case 20: //select location for the new list
				locationSetting.value = menu.getSelectedText();
				locationSetting.group = menu.getSelectedIndex();
				menu.openIndex(5);
				break;
			case 21: //ask for an extra item for the list
				pendingSetting = new MenuItem("", "");
				// pendingSetting must stay the same object until case 25 appends it.
				new TextInputScreen(pendingSetting, 25);
				break;
			case 22: //remove item from list
				menu.removeSelected();
				break;
			case 23: //load list
				menu.reset();
				title = translate("loading");
				new FtpTransfer(this, menu.getSelectedIndex(), 1);
				break;
			case 24: //save list
				title = translate("saving");
				new FtpTransfer(this, listSetting.group, 2);
				break;
				
			case 25: //add extra item to list
				menu.appendItem(pendingSetting, 22);
				break;
				
			case 26: //choose language
				menu.reset();
				title = translate("language");
				// The loop index becomes languageSetting.group and is saved as such, and
				// loadLanguage uses it as an index into languages. Reordering or removing entries
				// changes what saved settings mean, and a stored value outside 0..6 throws there.
				for (int i=0; i < languages.length; i++) {
					menu.addLinkTo("lang_" + languages[i], 30, i);
				}
				menu.addSlot("cancel", 4);
				break;
			case 27: //choose theme
				menu.reset();
				title = translate("theme");
				// These IDs must match the cases in applyTheme; any other value leaves the
				// previous colors in place.
				menu.addLinkTo("thm_greenblack", 31, 1);
				menu.addLinkTo("thm_blackwhite", 31, 2);
				menu.addSlot("cancel", 4);
				break;
			case 28: //choose font
				menu.reset();
				title = translate("fontsize");
				// The Font constants themselves are stored as the group and later passed to
				// Font.getFont.
				menu.addLinkTo("font_small", 32, Font.SIZE_SMALL);
				menu.addLinkTo("font_medium", 32, Font.SIZE_MEDIUM);
				menu.addLinkTo("font_large", 32, Font.SIZE_LARGE);
				menu.addSlot("cancel", 4);
				break;
			case 29: //save settings
				saveSettings();
				menu.openIndex(1);
				break;
			case 30: //select language
				languageSetting.group = menu.getSelectedIndex();
				languageSetting.value = menu.getSelectedText();
				// Theme and font size are reapplied because their displayed names are translated
				// strings.
				loadLanguage();
				applyTheme();
				applyFontSize();
				menu.openIndex(4);
				break;
			case 31: //select theme
				themeSetting.group = menu.getSelectedIndex();
				themeSetting.value = menu.getSelectedText();
				applyTheme();
				
				menu.openIndex(4);
				break;
			case 32: //select font
				fontSizeSetting.group = menu.getSelectedIndex();
				fontSizeSetting.value = menu.getSelectedText();
				applyFontSize();
				
				menu.openIndex(4);
				break;
			
			case 100: //exit
				midlet.destroyApp(false);
				break;
			}
			
			//draw user interface
			titleX = marginX;
			titleY = marginY;
			paintGradient(bgColorTop, bgColorBottom);
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			screenGraphics.setColor(textColor);
			screenGraphics.setFont(boldFont);
			screenGraphics.drawString(title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
				
			// nextLine uses the current font's height, so these run while the bold title font is
			// set, leaving one blank line under the title.
			nextLine();
			nextLine();
			screenGraphics.setFont(plainFont);
			// The width of "1 - " is passed as the space reserved for the key number in front of
			// each entry.
			menu.paint(screenGraphics, titleX, titleY, textColor, dimColor, plainFont.stringWidth("1 - "));
			repaintLog();
			// Nothing reaches the display until the off-screen buffer is flushed.
			flushGraphics();
			
			//wait a few cycles for something to happen
			try { Thread.sleep(10); } catch (Exception e) { }
		}
	}
	
	/**
	 * Saves a list to the RMS.
	 * @param recordId	the ID of the list when stored in the database.
	 * 					use -1 to add new list entry.
	 * @param name		the name of the list
	 * @param location	the record ID of the location of the list
	 */
	private void saveList(int recordId, String name, int location) {
		logMessage("Saving list in RMS");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Record layout is a UTF name followed by an int location record ID. Case 8 reads it
			// back in exactly this order.
			dos.writeUTF(name);
			dos.writeInt(location);
			byte[] toSave = baos.toByteArray();
			RecordStore rms = RecordStore.openRecordStore("lists", true);
			if (recordId == -1) {
				rms.addRecord(toSave, 0, toSave.length);
			} else {
				rms.setRecord(recordId, toSave, 0, toSave.length);
			}
			rms.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			logError("An error occured while trying to save list in RMS: " + e.toString());
		}
		
	}
	
	/**
	 * Saves a location to the RMS.
	 * @param recordId	the ID of the location when stored in the database.
	 * 					use -1 to add new location entry.
	 */
	private void saveLocation(int recordId) {
		logMessage("Saving location in RMS");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// These six UTF fields must stay in this order because case 12 reads them back in the
			// same order.
			dos.writeUTF(menu.lookup("locationname"));
			dos.writeUTF(menu.lookup("locationaddress"));
			dos.writeUTF(menu.lookup("locationport"));
			dos.writeUTF(menu.lookup("locationfolder"));
			dos.writeUTF(menu.lookup("locationuser"));
			dos.writeUTF(menu.lookup("locationpass"));
			byte[] toSave = baos.toByteArray();
			RecordStore rms = RecordStore.openRecordStore("locations", true);
			if (recordId == -1) {
				rms.addRecord(toSave, 0, toSave.length);
			} else {
				rms.setRecord(recordId, toSave, 0, toSave.length);
			}
			rms.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			logError("An error occured while trying to save location in RMS: " + e.toString());
		}
		
	}
	
	/**
	 * Saves settings to the RMS.
	 */
	private void saveSettings() {
		logMessage("Saving settings in RMS");
		try {
			// The store is dropped and rebuilt so it always holds exactly one record, which is the
			// only one the loader at startup reads. The store already exists by then, because
			// run() opened it with create set to true before any save.
			RecordStore.deleteRecordStore("settings");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(languageSetting.group);
			dos.writeInt(themeSetting.group);
			dos.writeInt(fontSizeSetting.group);
			byte[] toSave = baos.toByteArray();
			RecordStore rms = RecordStore.openRecordStore("settings", true);
			rms.addRecord(toSave, 0, toSave.length);
			rms.closeRecordStore();
			System.gc();
		} catch (Exception e) {
			logError("An error occured while trying to save settings in RMS: " + e.toString());
		}
		
	}
	
	/**
	 * Applies and updates themes to the application. 
	 */
	private void applyTheme() {
		switch (themeSetting.group) {
		case 1: //green on black
			themeSetting.value = translate("thm_greenblack");
			bgColorTop = 0x000000;
			bgColorBottom = 0x001100;
			textColor = 0x44EE44;
			dimColor = 0x33AA33;
			break;
		case 2: //black on white
			themeSetting.value = translate("thm_blackwhite");
			bgColorTop = 0xFFFFFF;
			bgColorBottom = 0xCCCCCC;
			textColor = 0x000000;
			dimColor = 0x444444;
			break;
		}
		themeSetting.setKey(translate("theme"));
	}
	
	/**
	 * Applies and updates the font size of the application.
	 */
	private void applyFontSize() {
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSizeSetting.group);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizeSetting.group);
		if (fontSizeSetting.group == Font.SIZE_SMALL) {
			fontSizeSetting.value = translate("font_small");
		} else if (fontSizeSetting.group == Font.SIZE_MEDIUM) {
			fontSizeSetting.value = translate("font_medium");
		} else if (fontSizeSetting.group == Font.SIZE_LARGE) {
			fontSizeSetting.value = translate("font_large");
		}
		fontSizeSetting.setKey(translate("fontsize"));
	}
	
	/**
	 * Called when a key on the device has been pressed.
	 * From this method we can change anything in the built in menu, eg. to interact with it.
	 * @param key	int value of the key
	 */
	public final void keyPressed(int key) {
    	// While an error is shown, any key only dismisses it and returns to the main menu. The key
    	// itself is not passed on.
    	if (showingError) {
    		showingError = false;
    		menu.openIndex(1);
    		return;
    	}
    	// KEY_NUM1 to KEY_NUM9 are the consecutive character codes '1' to '9'.
    	if ((key >= Canvas.KEY_NUM1) && (key <= Canvas.KEY_NUM9)) {
    		menu.selectKey(key);
    	} else if (getGameAction(key) == Canvas.DOWN) { //larger font
    		// The SIZE_* constants are not numerically ordered (small 8, medium 0, large 16), so
    		// each step is spelled out. The size stops at the largest and smallest values, and the
    		// change is not stored until settings are saved.
    		if (fontSizeSetting.group == Font.SIZE_SMALL) {
    			fontSizeSetting.group = Font.SIZE_MEDIUM;
    		} else if (fontSizeSetting.group == Font.SIZE_MEDIUM) {
    			fontSizeSetting.group = Font.SIZE_LARGE;
    		}
			applyFontSize();
    	} else if (getGameAction(key) == Canvas.UP) { //smaller font
    		if (fontSizeSetting.group == Font.SIZE_LARGE) {
    			fontSizeSetting.group = Font.SIZE_MEDIUM;
    		} else if (fontSizeSetting.group == Font.SIZE_MEDIUM) {
    			fontSizeSetting.group = Font.SIZE_SMALL;
    		}
			applyFontSize();
    	} else if (getGameAction(key) == Canvas.RIGHT) {
    		menu.nextPage();
    	} else if (getGameAction(key) == Canvas.LEFT) {
			// LEFT acts like key 9, the same as tapping the bottom-right cell.
			menu.selectKey(Canvas.KEY_NUM9);
		}
	}
	
	/**
	 * Called when the screen has been pressed at coordinates (x,y).
	 * The screen is split into a 3x3 grid mapped to the keys 1-9.
	 * @param x	x coordinate of where the screen has been pressed
	 * @param y	y coordinate of where the screen has been pressed
	 */
    public final void pointerPressed(int x, int y) {
    	// The screen is a 3x3 grid, and a coordinate exactly on a border belongs to the lower
    	// cell. For example, with width 240, thirdWidth is 80: x 0..80 is column one, 81..160 is
    	// column two, and above 160 is column three. Any remainder from the division falls into
    	// the last column.
    	if ((x <= thirdWidth) && (y <= thirdHeight)) {
    		keyPressed(Canvas.KEY_NUM1);
    	} else if ((x > thirdWidth) && (x <= thirdWidth << 1) && (y <= thirdHeight)) {
    		keyPressed(Canvas.KEY_NUM2);
    	} else if ((x > thirdWidth << 1) && (y <= thirdHeight)) {
    		keyPressed(Canvas.KEY_NUM3);
    	} else if ((x <= thirdWidth) && (y > thirdHeight) && (y <= thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM4);
    	} else if ((x > thirdWidth) && (x <= thirdWidth << 1) && (y > thirdHeight) && (y <= thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM5);
    	} else if ((x > thirdWidth << 1) && (y > thirdHeight) && (y <= thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM6);
    	} else if ((x <= thirdWidth) && (y > thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM7);
    	} else if ((x > thirdWidth) && (x <= thirdWidth << 1) && (y > thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM8);
    	} else if ((x > thirdWidth << 1) && (y > thirdHeight << 1)) {
    		keyPressed(Canvas.KEY_NUM9);
    	}
	}
    
    /**
     * Simple method to shift one line of user interface designing.
     */
	private static void nextLine() {
		titleY += screenGraphics.getFont().getHeight();
		
	}
	
	/**
	 * Draws a vertical gradient that fills the entire screen.
	 * @param colorTop		color of the top
	 * @param colorBottom	color of the bottom
	 */
	private static void paintGradient(int colorTop, int colorBottom) {
		//each channel is blended linearly between top and bottom by the line's y coordinate
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// The loop also covers y = screenHeight, one row below the visible area, which the clip
		// discards.
		for (int y = screenHeight; y >= 0; y--) {
			// Each channel is blended linearly with integer division: y = 0 gives colorTop and y =
			// screenHeight gives colorBottom. With top 0x000000, bottom 0x001100 and height 320,
			// row 160 has green 17*160/320 = 8, giving 0x000800.
			int color = (
					((((colorBottom >> 16) & 0xFF) * y 
							+ ((colorTop >> 16) & 0xFF)
								* (screenHeight - y)) / screenHeight) << 16) |
							((((colorBottom >> 8) & 0xFF) * y 
									+ ((colorTop >> 8) & 0xFF)
										* (screenHeight - y)) / screenHeight << 8) |
							(((colorBottom & 0xFF) * y 
									+ (colorTop & 0xFF)
										* (screenHeight - y)) / screenHeight);
			screenGraphics.setColor(color);
			screenGraphics.drawLine(0, y, screenWidth, y);
		}
	}
	
	/**
	 * Logs an informative message to the on-screen log
	 * and also to the console for debugging purposes.
	 * @param message	the informative message to displayed
	 */
	public final synchronized void logMessage(String message) {
		log.parse(message);
		log.advanceScroll();
		System.out.println(message);
	}
	
	/**
	 * Logs an error message to the on-screen log and makes the log visible.
	 * Error messages are surrounded with markup reference to error by default.
	 * Also prints the error message to the console for debugging purposes.
	 * @param message the error message to be displayed
	 */
	public final synchronized void logError(String message) {
		// Setting this makes repaintLog draw the log over the screen until the next key press.
		showingError = true;
		log.parse("[error]" + message + "[/error]");
		log.advanceScroll();
		System.out.println(message);
	}
	
	/**
	 * Paints the log on top of the screen while an error is being shown.
	 */
	private synchronized void repaintLog() {
		if (showingError) {
			log.paint(0, 0);
		}
	}
	
	/**
	 * Loads a language file from the JAR file. This method uses the language setting
	 * to determine what to load.
	 */
	private void loadLanguage() {
		logMessage("Loading language...");
		String filename = languages[languageSetting.group];
		strings = new Hashtable();
		boolean success = false;
		
		try {
			InputStream is;
			// Language files are read from /lang/ under the plain name from languages, with no
			// extension.
			if ((is = getClass().getResourceAsStream("/lang/" + filename)) != null) {
				int i = is.read();
				StringBuffer key = new StringBuffer();
				StringBuffer value = new StringBuffer();
				boolean keyMode = true;
				while(i != -1) {
					// Every '=' is dropped from the stream, so neither keys nor values can contain
					// one. Bytes are cast straight to char, so only single-byte characters come
					// through unchanged.
					if ((char) i == '=') {
						keyMode = false;
						i = is.read();
					} else if (((i == 0xA) || (i == 0xD)) && (keyMode == false)) {
						strings.put(key.toString(), value.toString());
						i = is.read();
						key = new StringBuffer();
						value = new StringBuffer();
						keyMode = true;
						continue;
					} else if (((i == 0xA) || (i == 0xD)) && (keyMode == true)) {
						i = is.read();
						continue;
					}
					if (keyMode) {
						key.append((char) i);
					} else {
						value.append((char) i);
					}
					i = is.read();
				}
				//the last line may end without a newline
				if (keyMode == false) {
					strings.put(key.toString(), value.toString());
				}
				is.close();
				System.gc();
				success = true;
			} else {
				logError("Error while loading language. File '" + filename + "' not found.");
			}
		} catch (Exception e) {
			logError("A critical error occured while loading language.");
		} finally {
			if (success) {
				logMessage("[success]Language loaded.[/success]");
			} else {
				logError("Language not loaded.");
			}
		}
		
		//hand the translations to the menu
		Menu.setTranslations(strings);
		languageSetting.setKey("language");
		// The language's display name comes from the "lang_" key for the current language.
		languageSetting.value = translate("lang_" + languages[languageSetting.group]);
	}
	
	/**
	 * Translates a key and returns it's value
	 * @param key	the key to translate
	 * @return the value corresponding to the key or
	 * 			if the key couldn't be found, the key will
	 * 			be returned again
	 */
	private static String translate(String key) {
		String value;
		// A missing key is returned unchanged; for example, an absent "mainmenu" entry shows the
		// text "mainmenu".
		if ((value = (String) strings.get(key)) == null) {
			return key;
		} else {
			return value;
		}
	}
}
