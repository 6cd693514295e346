/*
 * Parses a bracket-tagged markup into laid-out lines and redraws them each frame with scrolling, a
 * background, a scroll bar, a loading screen or a numbered menu box. The constructor calls layout,
 * which resets all state and runs parseTokens. parseTokens reads a header resource, then a theme
 * resource when one is listed, then the page, one token at a time. Each token either switches the
 * parser mode on a tag or goes to the handler for the current mode, and addItem and newLine group
 * the resulting boxes into Bucket lines. Fields such as tailItem, headItem, lineWidth, wordCount
 * and alignment carry the line in progress between those methods. parse appends more markup after
 * the saved last line and tail, so it relies on layout having run first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A markupparser with simple rendering.
public final class MarkupRenderer {

    // Returned from paint
    private boolean running = true;

    // State of the line being built
    private int lineItemCount, wordCount, breakTag, lineWidth, lineTop;

    // Margins
    private int marginTop, marginRight, marginBottom, marginLeft;

    // Generic strings
    private String resourcePath = null;
    /**
     * Stream being read; it is null between resources, and parseTokens reopens the header resource
     * whenever it finds it null.
     */
    private InputStream input = null;
    /**
     * Last token read, with its delimiter removed; a trailing '=' is put back except in tag mode,
     * so text such as "a=b" keeps its equals sign.
     */
    private String token = null;
    /**
     * Last character read, which is the delimiter that ended the token, or -1 at the end of a
     * resource; space, newline and bracket handling in parseTokens all test it.
     */
    private int currentChar;

    // Lines and fonts; we stride across those.
    private Box headItem = null, tailItem = null, savedTail = null;
    /**
     * Lines form a doubly linked list that starts at headLine, an empty sentinel with capacity 0,
     * so real content begins at headLine.next. currentLine is the last line built, scrollLine is
     * the line up to which scrollLimit has been summed, and savedLine is where parse continues.
     */
    private Bucket headLine = null, currentLine = null, scrollLine = null, savedLine = null;
    /**
     * Current font; setFont keeps fontHeight and spaceWidth in step with it and also sets it on
     * graphics.
     */
    private Font font = null;
    /**
     * fontStyle and fontSize are bit sets built from Font constants by the tag handlers; fontFace
     * is fixed by resetFont.
     */
    private int fontStyle, fontSize, fontFace, fontHeight, spaceWidth;

    // Width and height, cellheight/width and button images are inferred.
    private int viewWidth, viewHeight, cellWidth, cellHeight, buttonHeight;
    /**
     * Derived in layout from a three-by-three split of the view and from one third of the button
     * image height.
     */
    private int cellHalfWidth, cellHalfHeight, buttonHalfHeight;
    private boolean reservedFlag = false;

    // Button images
    private Image buttonsImage = null;

    // Target graphics
    private Graphics graphics;

    // Parser mode, timing and scroll state
    private int mode;
    /**
     * lastFrameTime gives paint its elapsed milliseconds. lastAnimTime is set in layout and is the
     * zero point for line times. lastAutoScroll holds the time of the last line that triggered an
     * auto scroll, so a line only fires after the clock passes both its own time and that value.
     */
    private long lastFrameTime, lastAnimTime, lastAutoScroll;
    /**
     * totalHeight is the sum of all line heights. scrollLimit is the target offset, always a sum
     * of whole line heights. scrollOffset is the drawn offset and moves one pixel toward
     * scrollLimit per scrollDelay milliseconds.
     */
    private int totalHeight, scrollLimit, scrollOffset;

    // Scroll by 1 pixel every 10 ms
    private int scrollDelay = 10;
    private int reservedCount = 0;

    // Sound
    private SoundPlayer audioPlayer = null;

    // Themes
    private ResourceList themes = null;

    // Format line so we line break, justify (force line width), left, right, center etc.
    private int alignment = 0, newAlignment = 0;

    // Background color and image
    private Image bgImage = null;
    /**
     * bgMode is 1, 2 or 3 for the fixed, scroll and parallax background words. bgOffsetX is added
     * to the tile y coordinate, and bgOffsetY counts steps in parallax mode. bgColor is -1 when no
     * fill color is set.
     */
    private int bgImageWidth, bgImageHeight, bgOffsetX, bgOffsetY, bgMode, bgColor;

    // Menu background color and image
    private Image menuBgImage = null;
    /**
     * Menu colors stay -1 until a tag sets them. menuFontSize starts at -1 so that the constructor
     * can choose the small size.
     */
    private int menuColor, menuFontSize = -1, menuBgColor, menuBorderColor;
    /**
     * menuTop and menuHeight are recomputed by paint each time the menu is drawn.
     */
    private int menuBgImageWidth, menuBgImageHeight, menuTop, menuHeight;
    /**
     * menuPage selects which group of eight entries the menu shows; menuItems counts the "men:"
     * entries parsed.
     */
    private int menuPage, menuItems;

    // Menu headline and scroll bar color
    private String menuHeadline = null;
    /**
     * Color of the scroll bar, set by the barcolor tag and white by default.
     */
    private int fontColor = 0xffffff;

    // Whether the page file and the theme file have already been opened after the header
    private boolean pageFileOpened, themeFileOpened;

    // Parsing styles
    private Cell currentCell = null;
    /**
     * Maps style names taken from "def:" tags to their Cell.
     */
    private Hashtable styles = null;
    /**
     * Set when a tag matches none of the fixed tag names, so that it is then looked up as a style
     * name.
     */
    private boolean unrecognisedToken;

    // Variables containing menu
    private Node menuHead = null, menuCurrent = null;

    // Screen state: menu or text
    private int mainState;

    // Variables installed at construction time (the reserved ones are not in use)
    private String resourceBase = null, resourceName = null;
    /**
     * layout starts audioPlayer only when audioEnabled is 1.
     */
    private int reservedX = 0, reservedY = 0, audioEnabled = 1, reservedAa = 0;

    // Loading screen text style, size and color
    private int headlineStyle, headlineSize, headlineColor;

    // Loading screen image and text, and the time attached to the next line
    private Image splashImage = null;
    /**
     * Words of the loadingstring tag, joined with single spaces.
     */
    private String loadingMessage = null;
    /**
     * -1 means the next line gets no time; otherwise newLine copies this value to the line it
     * builds and resets it.
     */
    private int lineTime = -1;

    // Constructor
    public MarkupRenderer(String sFilename, Graphics g, int width, int height) {
        // Resolves the page path and resource defaults, loads the button image, then lays out the
        // page at scroll offset 0.
        reservedAa = 0;
        graphics = g;
        // The page resource is read after the header and theme resources; layout also compares
        // this path with menu keys to find the menu page.
        resourcePath = "/res/" + sFilename;
        // The field initializers leave menuFontSize at -1 and the two resource names null, so
        // these defaults always apply here.
        if (menuFontSize == -1) menuFontSize = Font.SIZE_SMALL;
        if (resourceBase == null) resourceBase = "/res/";
        if (resourceName == null) resourceName = "res";
        // If the image cannot be loaded from resourceBase, a second attempt uses the fixed "/res/"
        // path; if that fails too, buttonsImage stays null and layout skips the button sizes.
        try {
            buttonsImage = Image.createImage(resourceBase + "_buttons.png");
        } catch (Exception e) {
            if (!resourceBase.equals("res")) {
                try {
                    buttonsImage = Image.createImage("/res/_buttons.png");
                } catch (Exception f) {}
            }
        }
        // Any exception from layout is printed instead of thrown, so the renderer is still built,
        // holding whatever state layout had reached.
        try {
            layout(width, height, 0);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Rebuilds the whole document. It clears every list and style, installs a sentinel line and a
     * sentinel item, parses all resources, then works out the menu page and the scroll position.
     * scrollTarget is a pixel offset to restore after the rebuild.
     */
    private synchronized void layout(int width, int height, int scrollTarget) {
        // Initialization
        headItem = null; tailItem = null; headLine = null;
        currentLine = null; scrollLine = null; savedLine = null;
        savedTail = null; bgImage = null; styles = null;
        menuHead = null; menuCurrent = null; alignment = newAlignment = 0;
        reservedCount = 0; bgColor = -1; menuHeadline = null;
        menuColor = menuBgColor = menuBorderColor = -1;
        // Old lines, images and styles have just been dropped, so a collection is requested before
        // the new ones are built.
        menuItems = 0; menuBgImage = null; System.gc();
        viewWidth = width; viewHeight = height; headLine = new Bucket(0);
        // Boxes are chained backwards: each new box is put in tailItem.prev, and addItem links it
        // forward and makes it the tail. headItem anchors the line in progress, whose first box is
        // headItem.prev.
        currentLine = headLine; headItem = new Box(103); tailItem = headItem;
        lineWidth = lineItemCount = wordCount = breakTag = lineTop = totalHeight = 0;
        mode = 101; resetFont();
        pageFileOpened = false; themeFileOpened = false;
        styles = new Hashtable(); menuHead = new Node(null); menuCurrent = menuHead;
        // mainState 2 shows text; it is switched to 1, the menu, below when the page yields no
        // lines.
        mainState = 2; headlineStyle = headlineSize = 0; headlineColor = 0xffffff;
        loadingMessage = null; splashImage = null; menuPage = 0; cellWidth = width / 3;
        cellHeight = height / 3; cellHalfWidth = cellWidth / 2;
        cellHalfHeight = cellHeight / 2;
        if (buttonsImage != null) {
            buttonHeight = buttonsImage.getHeight() / 3;
            buttonHalfHeight = buttonHeight / 2;
        }
        parseTokens();

        // Determine menu page
        menuCurrent = menuHead;
        int i = 0, page = 0;
        while (menuCurrent.next != null) {
            menuCurrent = menuCurrent.next;
            if (++i > 8 && menuCurrent.next != null) {
                i = 1; ++page;
            }
            // The page whose entry key, prefixed with "/res/", equals the current page path
            // becomes the page the menu shows.
            if (("/res/" + menuCurrent.key).equals(resourcePath))
                menuPage = page;
        }

        // Scroll
        if (headLine.next == null) {
            mainState = 1;
        } else {
            // Sums whole line heights until the sum reaches scrollTarget, the last line is
            // reached, or the sum reaches totalHeight minus viewHeight. For example, with 20-pixel
            // lines and a target of 50, the sum goes 0, 20, 40, 60 and stops at 60.
            scrollLine = headLine.next; scrollLine.previous = headLine;
            scrollLimit = 0; scrollOffset = 0;
            while (scrollLimit < scrollTarget && scrollLine.next != null &&
            (scrollLimit < totalHeight - viewHeight)) {
                scrollLimit += scrollLine.height;
                scrollLine = scrollLine.next;
            }
            // The offset jumps straight to the limit, so a rebuild restores the position without
            // animating.
            scrollOffset = scrollLimit;
        }
        if (audioEnabled == 1 && audioPlayer != null)
            audioPlayer.play();
        // After a rebuild, scrolling moves one pixel per millisecond until auto scroll or
        // advanceScroll sets a slower delay.
        scrollDelay = 1; lastFrameTime = System.currentTimeMillis();
        lastAnimTime = lastFrameTime;
        // A default headline is used when no menuheadline tag supplied one.
        if (menuHeadline == null)
            menuHeadline = "MENU";
    }

    // General parser that builds the display
    private synchronized void parseTokens() {
        // Each pass reads one token and handles it. The loop ends only when a resource ends with
        // -1 and there is no theme or page left to open.
        do {
            // A null stream means the header is next: "/res/_header.bb" when resourceName is
            // "res", otherwise a file named after resourceName.
            if (input == null)
                if (resourceName.equals("res")) {
                    input = getClass().getResourceAsStream("/res/_header.bb");
                } else
                    input = getClass().getResourceAsStream("/res/_" + resourceName + ".bb");
            StringBuffer sb = new StringBuffer();
            // Characters are collected until a space, bracket, newline, '=' or the end of the
            // stream; a tab is stored as three spaces.
            do {
                try {
                    currentChar = input.read();
                } catch (Exception e) {
                    System.out.println("Error while reading '" + resourcePath + "': " + e.toString());
                    if (themes == null)
                        themeFileOpened = true;
                    if (!themeFileOpened) {
                        input = getClass().getResourceAsStream(ResourceList.getCurrentPath());
                        themeFileOpened = true;
                    } else if (!pageFileOpened) {
                        pageFileOpened = true;
                        input = getClass().getResourceAsStream(resourcePath);
                        try {
                            currentChar = input.read();
                        } catch (Exception f) {}
                    }
                }
                if (currentChar == '\t') {
                    sb.append("   ");
                } else {
                    sb.append((char) currentChar);
                }
            } while (currentChar >= 0 && currentChar != ' ' &&
                    currentChar != '[' && currentChar != '\n' &&
                    currentChar != ']' && currentChar != '=');
            // Drops the delimiter, or the character made from -1, that the loop appended last.
            sb.setLength(sb.length() - 1);
            // In tag mode the '=' only separates a tag name from its argument, as in
            // "[color=#ff0000]", so it is dropped there.
            if (mode != 7 && currentChar == '=')
                sb.append('=');
            token = sb.toString();
            // At the end of the header, the theme resource opens when a themes tag set one; the
            // page opens after that. currentChar is changed to '\n' so that the last token ends
            // its line and the outer loop keeps running. Once both are open, currentChar stays -1
            // and parsing stops.
            if (currentChar == -1) {
                try {
                    input.close();
                } catch (Exception e) {}
                input = null; System.gc();
                // After the header, continue with the theme file and then the page itself
                if (themes == null)
                    themeFileOpened = true;
                if (!themeFileOpened) {
                    input = getClass().getResourceAsStream(ResourceList.getCurrentPath());
                    themeFileOpened = true;
                    currentChar = '\n';
                } else if (!pageFileOpened) {
                    input = getClass().getResourceAsStream(resourcePath);
                    pageFileOpened = true;
                    currentChar = '\n';
                }
            }
            unrecognisedToken = false;
            // Mode 7 means the previous delimiter was '['. The token is a tag name; mode falls
            // back to 101, text, unless the tag takes an argument. An argument mode then lasts
            // until the next ']' resets it to 101 below.
            if (mode == 7) // parse tags
            {
                mode = 101; token = token.toLowerCase();
                if (token.equals("b")) {
                    // Each font tag records a font box through applyFont, so paint replays the
                    // change at the same place in the text.
                    fontStyle |= Font.STYLE_BOLD; applyFont();
                } else if (token.equals("/b")) {
                    fontStyle &= ~Font.STYLE_BOLD; applyFont();
                } else if (token.equals("i")) {
                    fontStyle |= Font.STYLE_ITALIC; applyFont();
                } else if (token.equals("/i")) {
                    fontStyle &= ~Font.STYLE_ITALIC; applyFont();
                } else if (token.equals("u")) {
                    fontStyle |= Font.STYLE_UNDERLINED; applyFont();
                } else if (token.equals("/u")) {
                    fontStyle &= ~Font.STYLE_UNDERLINED; applyFont();
                } else if (token.equals("big")) {
                    // Sizes are OR-ed bits. Starting from SIZE_SMALL (8), "big" gives 24, which
                    // applyFont draws as large, and "/big" clears 16 to give small again. "/small"
                    // clears 8, which leaves SIZE_MEDIUM (0).
                    fontSize |= Font.SIZE_LARGE; applyFont();
                } else if (token.equals("/big")) {
                    fontSize &= ~Font.SIZE_LARGE; applyFont();
                } else if (token.equals("medium")) {
                    applyFont();
                } else if (token.equals("/medium")) {
                    applyFont();
                } else if (token.equals("small")) {
                    fontSize |= Font.SIZE_SMALL; applyFont();
                } else if (token.equals("/small")) {
                    fontSize &= ~Font.SIZE_SMALL; applyFont();
                } else if (token.equals("center")) {
                    // Alignment bits are 1 left, 2 right, 4 center and 8 justify. A tag met before
                    // any word on the line applies at once; otherwise it goes only to
                    // newAlignment, which newLine takes over for the following line.
                    if (wordCount == 0) {
                        alignment |= 4; newAlignment = alignment;
                    } else
                        newAlignment |= 4;
                } else if (token.equals("/center")) {
                    if (wordCount == 0) {
                        alignment &= ~4; newAlignment = alignment;
                    } else
                        newAlignment &= ~4;
                } else if (token.equals("justify")) {
                    if (wordCount == 0) {
                        alignment |= 8; newAlignment = alignment;
                    } else
                        newAlignment |= 8;
                } else if (token.equals("/justify")) {
                    if (wordCount == 0) {
                        alignment &= ~8; newAlignment = alignment;
                    } else
                        newAlignment &= ~8;
                } else if (token.equals("right")) {
                    if (wordCount == 0) {
                        alignment |= 2; newAlignment = alignment;
                    } else
                        newAlignment |= 2;
                } else if (token.equals("/right")) {
                    if (wordCount == 0) {
                        alignment &= ~2; newAlignment = alignment;
                    } else
                        newAlignment &= ~2;
                } else if (token.equals("left")) {
                    if (wordCount == 0) {
                        alignment = 1; newAlignment = alignment;
                    } else
                        newAlignment = 1;
                } else if (token.equals("/left")) {
                    if (wordCount == 0) {
                        alignment = 1; newAlignment = alignment;
                    } else
                        newAlignment = 1;
                } else if (token.equals("color")) {
                    // Tags that take setup arguments increase breakTag, so that a line holding
                    // only such tags adds no empty break at its end.
                    mode = 3; breakTag++;
                } else if (token.equals("/color")) {
                    mode = 101;
                } else if (token.equals("barcolor")) {
                    mode = 10;
                } else if (token.equals("/barcolor")) {
                    mode = 101;
                } else if (token.equals("menucolor")) {
                    mode = 12; breakTag++;
                } else if (token.equals("/menucolor")) {
                    mode = 101;
                } else if (token.equals("menubackground")) {
                    mode = 11; breakTag++;
                } else if (token.equals("/menubackground")) {
                    mode = 101;
                } else if (token.equals("menuborder")) {
                    mode = 13; breakTag++;
                } else if (token.equals("/menuborder")) {
                    mode = 101;
                } else if (token.equals("image")) {
                    mode = 100;
                } else if (token.equals("/image")) {
                    mode = 101;
                } else if (token.equals("audio")) {
                    mode = 4; breakTag++;
                } else if (token.equals("/audio")) {
                    mode = 101;
                } else if (token.equals("themes")) {
                    mode = 14; breakTag++;
                } else if (token.equals("/themes")) {
                    mode = 101;
                } else if (token.equals("loadingstring")) {
                    mode = 15; breakTag++;
                } else if (token.equals("/loadingstring")) {
                    mode = 101;
                } else if (token.equals("loadingimage")) {
                    mode = 16; breakTag++;
                } else if (token.equals("/loadingimage")) {
                    mode = 101;
                } else if (token.equals("loadingstyle")) {
                    mode = 17; breakTag++;
                } else if (token.equals("/loadingstyle")) {
                    mode = 101;
                } else if (token.equals("time")) {
                    mode = 18; breakTag++;
                } else if (token.equals("/time")) {
                    mode = 101;
                } else if (token.equals("menuheadline")) {
                    mode = 19; breakTag++;
                } else if (token.equals("/menuheadline")) {
                    mode = 101;
                } else if (token.equals("margin")) {
                    mode = 5; breakTag++;
                } else if (token.equals("/margin")) {
                    mode = 101;
                } else if (token.equals("background")) {
                    mode = 6; breakTag++;
                } else if (token.equals("/background")) {
                    mode = 101;
                } else if (token.length() > 4) {
                    if (token.substring(0, 4).equals("def:")) {
                        mode = 8; currentCell = new Cell(token.substring(4));
                    } else if (token.substring(0, 4).equals("men:")) {
                        mode = 9; menuCurrent.next = new Node(token.substring(4));
                        menuCurrent = menuCurrent.next; menuItems++;
                    } else
                        unrecognisedToken = true;
                } else
                    unrecognisedToken = true;
                // A tag that names a defined style applies only the attributes that style set. An
                // unknown tag starting with '/' applies the "default" style, and any other unknown
                // tag is ignored.
                if (unrecognisedToken) // parse style
                    if (styles.containsKey(token)) {
                        currentCell = (Cell) styles.get(token);
                        if (currentCell.colorSet)
                            setColor(new Integer(currentCell.color));
                        if (currentCell.alignmentSet) {
                            if (wordCount == 0) {
                                alignment = currentCell.alignment;
                                newAlignment = alignment;
                            } else
                                newAlignment = currentCell.alignment;
                        }
                        if (currentCell.fontStyleSet) {
                            fontStyle = currentCell.fontStyle; applyFont();
                        }
                        if (currentCell.fontSizeSet) {
                            fontSize = currentCell.fontSize; applyFont();
                        }
                    } else if (token.charAt(0) == '/') // default
                        applyDefaultStyle();
            } else {
                switch (mode) {
                    case 3:
                        // Only "#rrggbb" style tokens are read, as hexadecimal; other arguments
                        // are ignored. setColor changes the drawing color and records a color box.
                        if (!token.equals("") && token.charAt(0) == '#')
                            setColor(Integer.valueOf(token.substring(1), 16));
                        break;
                    case 4:
                        if (!token.equals("")) {
                            if (audioPlayer != null) {
                                // When the playlist named is already the one loaded, the player
                                // keeps running; otherwise the old player is stopped and dropped
                                // before a new one is created.
                                if (SoundPlayer.playlist.equals(token)) break;
                                SoundPlayer.stopPlayer(); audioPlayer = null; System.gc();
                            }
                            audioPlayer = SoundPlayer.create(token);
                            SoundPlayer.setResourceDir(resourceName);
                            SoundPlayer.setIndex(0);
                        }
                        break;
                    case 5:
                        if (!token.equals("")) {
                            // One percentage sets all four margins, each taken from viewWidth. For
                            // example, "5" on a 176-pixel screen gives 176 * 5 / 100 = 8 pixels.
                            marginTop = viewWidth * Integer.parseInt(token) / 100;
                            marginRight = viewWidth * Integer.parseInt(token) / 100;
                            marginBottom = viewWidth * Integer.parseInt(token) / 100;
                            marginLeft = viewWidth * Integer.parseInt(token) / 100;
                        }
                        break;
                    case 6:
                        if (token.equals("")) break;
                        // The argument is a "#" color, one of the words fixed, scroll or parallax,
                        // or an image name under resourceBase. A new image resets both background
                        // offsets; an image that fails to load is skipped.
                        if (token.charAt(0) == '#') {
                            bgColor = Integer.valueOf(token.substring(1), 16);
                        } else if (token.equals("fixed")) {
                            bgMode = 1;
                        } else if (token.equals("scroll")) {
                            bgMode = 2;
                        } else if (token.equals("parallax")) {
                            bgMode = 3;
                        } else {
                            try {
                                bgImage = Image.createImage(resourceBase + token); bgImageWidth = bgImage.getWidth();
                                bgImageHeight = bgImage.getHeight(); bgOffsetX = 0;
                                bgOffsetY = 0;
                            } catch (Exception e) {}
                        }
                        break;
                    case 8:
                        // Inside a "def:" tag, each argument sets one attribute on the Cell being
                        // defined, which is stored in styles at the next bracket.
                        if (!token.equals(""))
                            if (token.charAt(0) == '#') {
                                currentCell.color = Integer.valueOf(token.substring(1), 16); currentCell.colorSet = true;
                            } else if (token.equals("justify"))
                                currentCell.setAlignment(8);
                            else if (token.equals("center"))
                                currentCell.setAlignment(4);
                            else if (token.equals("left"))
                                currentCell.setAlignment(1);
                            else if (token.equals("right"))
                                currentCell.setAlignment(2);
                            else if (token.equals("bold"))
                                currentCell.addFontStyle(Font.STYLE_BOLD);
                            else if (token.equals("italic"))
                                currentCell.addFontStyle(Font.STYLE_ITALIC);
                            else if (token.equals("underlined"))
                                currentCell.addFontStyle(Font.STYLE_UNDERLINED);
                            else if (token.equals("plain"))
                                currentCell.addFontStyle(Font.STYLE_PLAIN);
                            else if (token.equals("big"))
                                currentCell.setFontSize(Font.SIZE_LARGE);
                            else if (token.equals("medium"))
                                currentCell.setFontSize(Font.SIZE_MEDIUM);
                            else if (token.equals("small"))
                                currentCell.setFontSize(Font.SIZE_SMALL);
                        break;
                    case 9:
                        // Every token of a menu entry is appended with a trailing space, so entry
                        // text always ends in a space.
                        menuCurrent.value = menuCurrent.value + token + " ";
                        break;
                    case 10:
                        if (!token.equals("") && token.charAt(0) == '#') {
                            fontColor = Integer.valueOf(token.substring(1), 16);
                        }
                        break;
                    case 11:
                        if (!token.equals(""))
                            if (token.charAt(0) == '#') {
                                menuBgColor = Integer.valueOf(token.substring(1), 16);
                            } else {
                                try {
                                    menuBgImage = Image.createImage(resourceBase + token); menuBgImageWidth = menuBgImage.getWidth();
                                    menuBgImageHeight = menuBgImage.getHeight();
                                } catch (Exception e) {}
                            }
                        break;
                    case 12:
                        if (!token.equals("") && token.charAt(0) == '#') {
                            menuColor = Integer.valueOf(token.substring(1), 16);
                        }
                        break;
                    case 13:
                        if (!token.equals("") && token.charAt(0) == '#') {
                            menuBorderColor = Integer.valueOf(token.substring(1), 16);
                        }
                        break;
                    case 14:
                        if (!token.equals("")) {
                            // The same list name keeps the current theme list; a different one
                            // replaces it and restarts at index 0.
                            if (themes != null) {
                                if (ResourceList.list.equals(token)) break;
                                themes = null; System.gc();
                            }
                            themes = ResourceList.create(token);
                            ResourceList.setIndex(0);
                        }
                        break;
                    case 15:
                        if (!token.equals(""))
                            if (loadingMessage == null)
                                loadingMessage = token;
                            else
                                loadingMessage = loadingMessage + " " + token;
                        break;
                    case 16:
                        if (!token.equals("")) {
                            try {
                                splashImage = Image.createImage(resourceBase + token);
                            } catch (Exception e) {}
                        }
                        break;
                    case 17:
                        if (!token.equals("")) {
                            if (token.charAt(0) == '#') {
                                headlineColor = Integer.valueOf(token.substring(1), 16);
                            } else if (token.equals("bold"))
                                headlineStyle |= Font.STYLE_BOLD;
                            else if (token.equals("italic"))
                                headlineStyle |= Font.STYLE_ITALIC;
                            else if (token.equals("underlined"))
                                headlineStyle |= Font.STYLE_UNDERLINED;
                            else if (token.equals("big"))
                                headlineSize |= Font.SIZE_LARGE;
                            else if (token.equals("small"))
                                headlineSize |= Font.SIZE_SMALL;
                        }
                        break;
                    case 18:
                        if (!token.equals("")) {
                            // Sets the time for the next line built; paint compares it with the
                            // milliseconds since layout to start an auto scroll.
                            lineTime = Integer.parseInt(token);
                        }
                        break;
                    case 19:
                        if (!token.equals(""))
                            if (menuHeadline == null)
                                menuHeadline = token;
                            else
                                menuHeadline = menuHeadline + " " + token;
                        break;
                    case 100:
                        if (!token.equals("")) {
                            // An image that cannot be loaded prints a message and adds no box; one
                            // that loads becomes a box sized to the image.
                            Image theImage = null;
                            try {
                                theImage = Image.createImage(resourceBase + token);
                            } catch (Exception e) {
                                System.out.println("Nej, kan af unaturlige \u00e5rsager ikke finde res" + token);
                            }
                            if (theImage != null) {
                                tailItem.prev = new Box(100, theImage, theImage.getWidth(), theImage.getHeight());
                                addItem();
                            }
                        }
                        break;
                    case 101:
                        if (!token.equals("")) {
                            // A word box takes its width from the current font and its height from
                            // fontHeight. A space after it adds a space box with height 0, so
                            // spaces never raise a line's height.
                            tailItem.prev = new Box(101, token, font.stringWidth(token), fontHeight);
                            addItem();
                        }
                        if (currentChar == ' ') {
                            tailItem.prev = new Box(1);
                            tailItem.prev.width = spaceWidth;
                            tailItem.prev.height = 0;
                            addItem();
                        }
                        // An empty line right after setup tags does not produce a break
                        if ((currentChar == '\n' || currentChar == -1) && (wordCount > 0 || breakTag == 0)) {
                            tailItem.prev = new Box(102);
                            tailItem.prev.height = fontHeight;
                            addItem();
                            newLine();
                        }
                        break;
                    default:
                        break;
                }

                // The delimiter decides the next mode: '[' makes the next token a tag name, and
                // ']' returns to text.
                if (currentChar == '[') // tag opens
                    mode = 7;
                else if (currentChar == ']') // tag closes
                    mode = 101;
                // A style definition ends at the next bracket; it is then stored under its name
                // and currentCell is cleared.
                if (currentCell != null && (currentChar == '[' || currentChar == ']')) {
                    styles.put(currentCell.name, currentCell); currentCell = null;
                }
            }
        } while (currentChar != -1); // end of each resource
        // parse resumes from this line and tail, so appended markup continues the layout instead
        // of starting over.
        savedLine = currentLine;
        savedTail = tailItem;
    }

    // Apply the current font and record it as an item; big wins over small
    private void applyFont() {
        // The large bit wins over the others, so a size holding both the small and large bits is
        // drawn large.
        setFont(Font.getFont(fontFace, fontStyle, (fontSize & Font.SIZE_LARGE) != 0 ? Font.SIZE_LARGE : fontSize));
        tailItem.prev = new Box(2, font); addItem();
    }

    // Color selector
    private void setColor(Integer color) {
        // The color is both applied to graphics now and stored as a box, so paint sets it again in
        // order while drawing the lines.
        graphics.setColor(color); tailItem.prev = new Box(3, color); addItem();
    }

    // Add item to line
    private void addItem() {
        // Breaks the line before linking a box that would reach or pass the width between the
        // margins, but only once the line already holds more than one item. For example, with 160
        // pixels free and lineWidth 150, a 12-pixel word gives 162, so a new line begins. A
        // trailing space loses its width first so that it does not count in the alignment.
        if (tailItem.prev.width + lineWidth >= viewWidth - marginRight - marginLeft &&
            lineItemCount > 1) { // linebreak
            if (tailItem.kind == 1) {
                lineWidth -= tailItem.width; tailItem.width = 0;
            }
            newLine();
        }
        // Links the pending box behind the tail, makes it the tail, and counts its width and, when
        // flagged as a word, the word.
        tailItem.prev.next = tailItem; tailItem = tailItem.prev; lineWidth += tailItem.width;
        lineItemCount++;
        if (tailItem.word)
            wordCount++;
    }

    // Linejustification and positioning after centering etc has been done.
    private void newLine() {
        // Turns lineWidth into the starting x. Right alignment uses viewWidth - marginRight -
        // lineWidth. Center uses half the view minus half the line, ignoring margins; for example,
        // 176 wide with a 100-pixel line starts at 38. Otherwise the line starts at marginLeft.
        int wordWidth = 0, totalWidth = 0, margin = 0;
        if ((alignment & 2) != 0)
            lineWidth = viewWidth - marginRight - lineWidth; // right
        else if ((alignment & 4) != 0)
            lineWidth = (viewWidth >> 1) - (lineWidth >> 1); // center
        else {
            // Justify spreads the free width over the gaps after word boxes, except on a line
            // ending in an explicit break. For example, 23 free pixels over 4 words gives 3 gaps
            // of 7; the 2 pixels left over join the third gap, which becomes 9.
            if ((alignment & 8) != 0 && wordCount > 1 && tailItem.kind != 102) { // justify: spread the free space over the gaps
                totalWidth = viewWidth - marginRight - marginLeft - lineWidth; margin = wordCount - 1;
                if (margin > 0)
                    wordWidth = totalWidth / margin;
                else
                    wordWidth = 0;
            }
            lineWidth = marginLeft;
        }
        // The new Bucket has one entry per item in the line; its height becomes the tallest item.
        currentLine.next = new Bucket(lineItemCount);
        currentLine.next.previous = currentLine;
        currentLine = currentLine.next;
        if (lineTime >= 0) currentLine.time = lineTime;
        lineTime = -1;
        // Walks from the first box of the line through prev links, setting positions, linking next
        // pointers and filling entries in order.
        tailItem = headItem.prev;
        for (int i = 0; i < lineItemCount; i++) {
            tailItem.left = lineWidth; tailItem.top = lineTop;
            lineWidth += tailItem.width;
            if (totalWidth > 0 && margin > 0 && tailItem.word) {
                lineWidth += wordWidth; totalWidth -= wordWidth; margin--;
                if (margin == 0) {
                    lineWidth += totalWidth;
                    totalWidth = 0;
                }
            }
            if (tailItem.height > currentLine.height)
                currentLine.height = tailItem.height;
            currentLine.entries[i] = tailItem; // prepare line
            if (tailItem.prev != null) {
                tailItem.prev.next = tailItem;
                tailItem = tailItem.prev;
            }
        }
        // Each line's top is the running sum of the heights before it, which is also what paint
        // subtracts scrollOffset from.
        currentLine.top = lineTop; lineTop += currentLine.height; // next line
        totalHeight += currentLine.height; lineWidth = 0; // adjust height and width
        // After the walk, tailItem is the first box of the next line when a break was caused by
        // overflow. If it is a space, it is made zero-width and not a word, so the new line does
        // not start indented.
        if (tailItem.kind == 1) {
            tailItem.width = 0; tailItem.word = false;
        }
        // The box before the next line's first box becomes the new anchor, and the per-line
        // counters restart with the pending alignment.
        headItem = tailItem.next; tailItem = headItem; lineItemCount = 0; //prepare item
        wordCount = 0; breakTag = 0; alignment = newAlignment; // alignment
    }

    // Default font
    private void resetFont() {
        // paint calls this at the start of every frame, so replaying the recorded font boxes
        // always starts from the same font.
        fontFace = Font.FACE_PROPORTIONAL; fontStyle = Font.STYLE_PLAIN; fontSize = Font.SIZE_SMALL; // size/face
        setFont(Font.getFont(fontFace, fontStyle, fontSize));
    }

    private void setFont(Font font) {
        // Also sets the font on graphics so that string measurement and drawing agree.
        this.font = font; fontHeight = this.font.getHeight(); spaceWidth = this.font.charWidth(' ');
        graphics.setFont(this.font);
    }

    // Apply the "default" style if one is defined
    private void applyDefaultStyle() {
        // Does nothing when no "def:default" style was defined; otherwise it applies the same way
        // as a named style.
        if (styles.containsKey("default")) {
            currentCell = (Cell) styles.get("default");
            if (currentCell.colorSet)
                setColor(new Integer(currentCell.color));
            if (currentCell.alignmentSet) {
                if (wordCount == 0) {
                    alignment = currentCell.alignment;
                    newAlignment = alignment;
                } else
                    newAlignment = currentCell.alignment;
            }
            if (currentCell.fontStyleSet) {
                fontStyle = currentCell.fontStyle; applyFont();
            }
            if (currentCell.fontSizeSet) {
                fontSize = currentCell.fontSize; applyFont();
            }
        }
    }

    // Draw one frame
    public final synchronized boolean paint(int width, int height) {
        // Elapsed milliseconds since the previous frame; resetFont restores the font that the
        // recorded font boxes start from.
        int elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis(); resetFont();
        boolean isDrawingLine = false;
        currentLine = headLine.next;
        // Move towards the scroll target, one pixel per step, and animate the background
        while (elapsed >= scrollDelay) {
            elapsed -= scrollDelay;
            if (scrollOffset < scrollLimit) {
                scrollOffset++;
                // Scroll mode moves the background offset once per pixel; parallax mode uses
                // bgOffsetY as a counter, so the background moves once every three pixels.
                if (bgMode == 2)
                    bgOffsetX--;
                else if (bgMode == 3) {
                    if (--bgOffsetY < 0) {
                        bgOffsetX--; bgOffsetY = 2;
                    }
                }
                if (bgOffsetX < 0) {
                    bgOffsetX = bgImageHeight;
                }
                continue;
            }
            if (scrollOffset > scrollLimit) {
                scrollOffset--;
                if (bgMode == 2)
                    bgOffsetX++;
                else if (bgMode == 3) {
                    if (++bgOffsetY > 2) {
                        bgOffsetX++; bgOffsetY = 0;
                    }
                }
                if (bgOffsetX > bgImageHeight) {
                    bgOffsetX = 0;
                }
            }
        }
        // A negative bgColor means no fill, so the previous frame's pixels stay unless an image
        // covers them.
        if (bgColor >= 0) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(bgColor);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
        }
        if (bgImage != null) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            // Tiles the image over the view, starting one tile above the top, so that a downward
            // shift of up to one tile still covers the top edge.
            for (int x = 0; x < viewWidth; x += bgImageWidth)
                for (int y = -bgImageHeight; y < viewHeight; y += bgImageHeight)
                    graphics.drawImage(bgImage, x, y + bgOffsetX, Graphics.TOP | Graphics.LEFT);
        }
        // Scroll bar
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(fontColor);
        // Scaled by 10000 for integer math. For example, totalHeight 600 and viewHeight 200 give a
        // ratio of 30000; at offset 150, the bar top is 50 and its height 66. The bar is drawn
        // only when it is shorter than the view.
        int ratio = 10000 * totalHeight / viewHeight;
        int barTop = ratio == 0 ? 0 : 10000 * scrollOffset / ratio;
        int barHeight = ratio == 0 ? viewHeight : 10000 * viewHeight / ratio;
        int barWidth = viewWidth / 100;
        if (barHeight < viewHeight)
            graphics.fillRect(viewWidth - barWidth, barTop, barWidth, barHeight);
        // Lines are walked from the first one even when scrolled, so that every earlier font and
        // color box is replayed. Drawing starts at the first line whose bottom reaches
        // scrollOffset and continues until a line starts below the view.
        if ((mainState == 1 || mainState == 2) && headLine.next != null) {
            int lineY = 0;
            do {
                // Scroll - autoscroll
                if (currentLine.time != -1 && currentLine.time < System.currentTimeMillis() - lastAnimTime &&
                    System.currentTimeMillis() - lastAnimTime > lastAutoScroll) {
                    lastAutoScroll = currentLine.time;
                    scrollLine = headLine.next; scrollLine.previous = headLine; scrollLimit = 0;
                    while (scrollLimit < currentLine.top && scrollLine.next != null &&
                           (scrollLimit < totalHeight - viewHeight)) {
                        scrollLimit += scrollLine.height;
                        scrollLine = scrollLine.next;
                    }
                    scrollDelay = 10;
                }
                if (lineY + currentLine.height >= scrollOffset) isDrawingLine = true;
                // Font and color boxes are applied even for lines above the view; only image and
                // word boxes are skipped until drawing starts.
                for (int i = 0; i < currentLine.capacity; i++) {
                    switch (currentLine.entries[i].kind) {
                        case 2:
                            setFont((Font) currentLine.entries[i].data);
                            break;
                        case 3:
                            graphics.setColor((Integer) currentLine.entries[i].data);
                            break;
                        case 100:
                            if (isDrawingLine)
                                graphics.drawImage((Image) currentLine.entries[i].data,
                                                   currentLine.entries[i].left, currentLine.entries[i].top -
                                                   scrollOffset, Graphics.TOP | Graphics.LEFT);
                            break;
                        case 101:
                            if (isDrawingLine)
                                graphics.drawString((String) currentLine.entries[i].data,
                                                    currentLine.entries[i].left, currentLine.entries[i].top -
                                                    scrollOffset, Graphics.TOP | Graphics.LEFT);
                            break;
                        default:
                            break;
                    }
                }
                lineY += currentLine.height;
                currentLine = currentLine.next;
            } while (currentLine != null && lineY - scrollOffset < viewHeight);
        } else if (mainState == 3) {
            // Loading screen
            applyDefaultStyle();
            if (loadingMessage != null) {
                graphics.setColor(headlineColor);
                fontSize = headlineSize;
                fontStyle = headlineStyle;
                setFont(Font.getFont(fontFace, fontStyle, fontSize));
            }
            if (splashImage != null && loadingMessage != null) {
                graphics.drawImage(splashImage, (viewWidth >> 1) - (splashImage.getWidth() >> 1),
                                   (viewHeight >> 1) - (splashImage.getHeight() >> 1) - fontHeight, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(loadingMessage, (viewWidth >> 1) - (font.stringWidth(loadingMessage) >> 1),
                                    (viewHeight >> 1) + (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            } else if (loadingMessage != null && splashImage == null) {
                graphics.drawString(loadingMessage, (viewWidth >> 1) - (font.stringWidth(loadingMessage) >> 1),
                                    (viewHeight >> 1) - (fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
            } else if (loadingMessage == null && splashImage != null) {
                graphics.drawImage(splashImage, (viewWidth >> 1) - (splashImage.getWidth() >> 1),
                                   (viewHeight >> 1) - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        }
        // The menu is drawn over the text. It first skips eight entries per page to reach the
        // current page.
        if (mainState == 1) {
            // Display box containing menu
            menuCurrent = menuHead;
            for (int i = menuPage << 3; i > 0; i--) {
                if (menuCurrent.next != null)
                    menuCurrent = menuCurrent.next;
            }
            setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, menuFontSize));
            // The box holds the headline row, a blank row and one row per entry, capped at 11
            // rows, plus the top and bottom margins. For example, 5 entries at a font height of 12
            // with zero margins give 84 pixels.
            menuHeight = (menuItems > 9 ? 11 : menuItems + 2) * fontHeight + marginTop + marginBottom;
            menuTop = (viewHeight >> 1) - (menuHeight >> 1);
            graphics.setClip(marginLeft + marginLeft, menuTop, viewWidth - (marginLeft << 2), menuHeight);
            graphics.setColor(menuBgColor);
            graphics.fillRect(marginLeft + marginLeft, menuTop, viewWidth - (marginLeft << 2), menuHeight);
            if (menuBgImage != null) {
                // A menu background image is tiled inside the box; a border is drawn only when
                // there is no image and a border color is set.
                for (int x = marginLeft + marginLeft; x < viewWidth - marginLeft - marginLeft; x += menuBgImageWidth)
                    for (int y = menuTop; y < menuTop + menuHeight; y += menuBgImageHeight)
                        graphics.drawImage(menuBgImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (menuBorderColor >= 0) {
                graphics.setColor(menuBorderColor);
                graphics.drawRect(marginLeft + marginLeft, menuTop, viewWidth - 1 - (marginLeft << 2), menuHeight - 1);
            }
            graphics.setClip(marginLeft + marginLeft, menuTop, viewWidth - 1 - (marginLeft << 2), menuHeight);
            graphics.setColor(menuColor);
            int dispTop = menuTop + marginLeft;
            graphics.drawString(menuHeadline, marginLeft + marginLeft + marginLeft, dispTop, Graphics.TOP | Graphics.LEFT);
            dispTop += fontHeight << 1;
            int item = 1;
            setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, menuFontSize));
            // Shows up to eight entries numbered 1 to 8. The ninth slot shows the next entry when
            // there are at most nine in all; otherwise it shows "9 - ..." to mark more pages.
            for (; menuCurrent.next != null && item <= 8; item++) {
                menuCurrent = menuCurrent.next;
                String s = item + " - " + menuCurrent.value;
                graphics.drawString(s, marginLeft + marginLeft + marginLeft, dispTop, Graphics.TOP | Graphics.LEFT);
                dispTop += fontHeight;
            }
            if (menuItems <= 9) {
                if (menuCurrent.next != null) {
                    menuCurrent = menuCurrent.next;
                    String s = item + " - " + menuCurrent.value;
                    graphics.drawString(s, marginLeft + marginLeft + marginLeft, dispTop, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawString("9 - ...", marginLeft + marginLeft + marginLeft, dispTop, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Always returns the running flag.
        return running;
    }

    // Scroll to the end of the text
    public final void advanceScroll() {
        // Moves the target line by line to the bottom, and paint then animates the scroll at one
        // pixel per 5 ms. This needs scrollLine, which layout sets only when the page produced at
        // least one line.
        while (scrollLine.next != null && scrollLimit < totalHeight - viewHeight) {
            scrollLimit += scrollLine.height;
            scrollLine = scrollLine.next;
        }
        scrollDelay = 5;
    }

    // Parse more markup and append it to the existing layout
    public final void parse(String s) {
        // Uses the platform default encoding. Parsing continues the line in progress from the
        // saved tail, and since the header, theme and page flags are all set by now, the loop
        // stops at the end of this string.
        input = new ByteArrayInputStream(s.getBytes());
        currentLine = savedLine;
        tailItem = savedTail;
        parseTokens();
    }
}
