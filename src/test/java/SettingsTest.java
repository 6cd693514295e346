/*
 * Checks the Settings screens. A language change translates every label at once. Theme and font
 * size show the chosen value, and UP and DOWN step the font size. Every language file has the same
 * keys as English and renders the settings screen. A language file with Windows line endings still
 * loads in full. Expected texts for other languages are built from the same /lang files, read as
 * Properties from the class path.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SettingsTest {
  /**
   * The three slots are the language, theme and font size values shown under their entries.
   */
  static final String SETTINGS = "Settings\n1 - Language\n%s\n2 - Theme\n%s\n3 - Font size\n%s\n4 - Save\n9 - Back";

  @BeforeClass
  public static void start() {
    Phone.start();
  }

  static String settings(String language, String theme, String font) {
    return String.format(SETTINGS, language, theme, font);
  }

  @Test
  public void choosingDanishTranslatesAtOnceAndEnglishComesBack() {
    Phone.press(4);
    Phone.press(1);
    Phone.expect("Language\n1 - English\n2 - Dansk\n3 - Norsk\n4 - Svenska\n5 - Deutsch\n6 - Fran\u00e7ais\n7 - Espa\u00f1ol\n9 - Cancel");
    Phone.press(2);
    // The default theme and font size, now shown in Danish.
    Phone.expect("Indstillinger\n1 - Sprog\nDansk\n2 - Tema\nSort p\u00e5 hvid\n3 - Skriftst\u00f8rrelse\nMellem\n4 - Gem\n9 - Tilbage");
    assertFalse(Phone.logShown());
    Phone.press(1);
    Phone.expect("Sprog\n1 - English\n2 - Dansk\n3 - Norsk\n4 - Svenska\n5 - Deutsch\n6 - Fran\u00e7ais\n7 - Espa\u00f1ol\n9 - Annuller");
    Phone.press(1);
    Phone.expect(settings("English", "Black on white", "Medium"));
    Phone.press(9);
    Phone.expect(StartTest.MAIN_MENU);
  }

  @Test
  public void themeAndFontSizeShowTheChosenValue() {
    Phone.press(4);
    Phone.press(2);
    Phone.expect("Theme\n1 - Green on black\n2 - Black on white\n9 - Cancel");
    Phone.press(1);
    Phone.expect(settings("English", "Green on black", "Medium"));
    Phone.press(3);
    Phone.expect("Font size\n1 - Small\n2 - Medium\n3 - Large\n9 - Cancel");
    Phone.press(3);
    Phone.expect(settings("English", "Green on black", "Large"));
    // UP steps the font size down one value; from Medium, two UPs stop at Small, and DOWN steps
    // back up.
    Phone.gameKey(Canvas.UP);
    Phone.expect(settings("English", "Green on black", "Medium"));
    Phone.gameKey(Canvas.UP);
    Phone.gameKey(Canvas.UP);
    Phone.expect(settings("English", "Green on black", "Small"));
    Phone.gameKey(Canvas.DOWN);
    Phone.expect(settings("English", "Green on black", "Medium"));
    // Theme, then Black on white, restores the default theme.
    Phone.press(2);
    Phone.press(2);
    Phone.expect(settings("English", "Black on white", "Medium"));
    Phone.press(9);
    Phone.expect(StartTest.MAIN_MENU);
  }

  @Test
  public void everyLanguageLoadsWithEveryKey() throws Exception {
    // The order matches the language menu, so names[i] is chosen with key i + 1.
    String[] names = {"english", "danish", "norwegian", "swedish", "german", "french", "spanish"};
    Properties english = load("english");
    // The loop ends with English, so the next test starts in English.
    for (int i = names.length - 1; i >= 0; i--) {
      Properties lang = load(names[i]);
      // Each file must have exactly English's set of keys.
      assertEquals(names[i], english.keySet(), lang.keySet());
      // Every file must name each language the same way, so the language menu reads the same in
      // every language.
      for (String n : names) assertEquals(names[i], english.getProperty("lang_" + n), lang.getProperty("lang_" + n));
      Phone.press(4);
      Phone.press(1);
      Phone.press(i + 1);
      Phone.expect(settingsIn(lang, names[i]));
      // No log covering the screen means the language loaded without an error being shown.
      assertFalse(names[i], Phone.logShown());
      Phone.press(9);
    }
    Phone.expect(StartTest.MAIN_MENU);
  }

  @Test
  public void aLanguageFileWithWindowsLineEndingsAndNoLastNewlineLoadsEveryLine() throws Exception {
    // the German file as a Windows editor leaves it, put ahead of the suite's own on the class path
    String lines = new String(Files.readAllBytes(Paths.get("src/main/resources/lang/german")), StandardCharsets.ISO_8859_1);
    // This is the directory the test classes are loaded from.
    Path german = Paths.get(SettingsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("lang/german");
    Files.createDirectories(german.getParent());
    // trim drops the final newline and each \n becomes \r\n; ISO-8859-1 in both directions keeps
    // every byte unchanged.
    Files.write(german, lines.trim().replace("\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    try {
      Phone.press(4);
      Phone.press(1);
      Phone.press(5);
      // Properties accepts either line ending, so the expected text can come from the rewritten
      // file itself.
      Phone.expect(settingsIn(load("german"), "german"));
      Phone.press(1);
      Phone.expect("Sprache\n1 - English\n2 - Dansk\n3 - Norsk\n4 - Svenska\n5 - Deutsch\n6 - Fran\u00e7ais\n7 - Espa\u00f1ol\n9 - Abbrechen");
      Phone.press(1);
      Phone.expect(settings("English", "Black on white", "Medium"));
      Phone.press(9);
    } finally {
      // Deletes the copy so that later tests load the original file.
      Files.delete(german);
    }
  }

  /** The settings screen in the language of this file, with the default theme and font size. */
  static String settingsIn(Properties lang, String name) {
    // For English with the defaults, this gives the same text as settings("English", "Black on
    // white", "Medium").
    return lang.getProperty("settings") + "\n1 - " + lang.getProperty("language") + "\n"
        + lang.getProperty("lang_" + name) + "\n2 - " + lang.getProperty("theme") + "\n"
        + lang.getProperty("thm_blackwhite") + "\n3 - " + lang.getProperty("fontsize") + "\n"
        + lang.getProperty("font_medium") + "\n4 - " + lang.getProperty("save") + "\n9 - " + lang.getProperty("back");
  }

  static Properties load(String name) throws Exception {
    Properties p = new Properties();
    // A missing file gives a null stream, and Properties.load then throws a NullPointerException.
    try (InputStream in = SettingsTest.class.getResourceAsStream("/lang/" + name)) {
      p.load(in);
    }
    return p;
  }
}
