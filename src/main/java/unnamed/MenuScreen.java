package unnamed;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.Defaults;
import com.quavovia.Roshan.DrawUtils;
import com.quavovia.Roshan.Main;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstraction of a screen of a list with selectable options, each option
 * consisting of one or multiple lines. Also supports tiled background, text entry
 * fields, title fields (with arrows next to them) and textual options list.
 *
 * Item types: 0 text field, 1 password field, 2 label, 3 selector row,
 * 4 spacer, 5 title button, 6 choice, 9 entry with "+" sign, 10 link button,
 * 12 options list, 15 image, 16 image line.
 */
public class MenuScreen {

    /** Height of the header bar (title), set in constructor. */
    private static int headerHeight;

    /** Height of a title button, set in constructor. */
    private static int fieldHeight;

    /** Height of a spacer line. */
    private static int spacerHeight = 3;

    /** Height of a textual line, set in constructor. */
    private static int textHeight;

    /** Height of a regular row (also of a text entry line), set in constructor. */
    private static int rowHeight;

    /** Height of a choice row, set in constructor. */
    private static int cellHeight;

    /** Width of the text area (applicable to wrapped text). */
    private static int maxTextWidth = AppState.screenWidth - 6;

    /** Width of an input field (text entry, or options list with arrow). */
    private static int labelWidth = maxTextWidth - 20;

    /** Vector of menu items. */
    public Vector items = new Vector();

    /** Title of the screen. */
    public String title;

    /** Type of the screen - determines what elements the menu consists of. */
    public int screenType;

    /** Index of the item selected in the items vector. */
    private int selectedIndex = 0;

    /** Index of the screen scrolling offset, as measured by the number of items scrolled. */
    private int scrollOffset = 0;

    /**
     * Index of the bottom-most item of the list, as measured by the number of
     * items from the beginning of the list.
     */
    private int visibleEndIndex = 0;

    /**
     * The direction in which the list is drawn. 0 - from top to bottom,
     * starting at scrollOffset; 1 - from bottom to top, starting at
     * visibleEndIndex at the bottom of the screen.
     */
    private int drawFromBottom = 0;

    /**
     * Number of options lists in the screen - used to collect the options lists,
     * which are drawn after the other items.
     */
    public int slotCount = 0;

    /** Gradient colors of the header bar. */
    private static int[] headerColors;

    /** Gradient colors of a title button. */
    private static int[] highlightColors;

    /** Height of the image drawn by image lines. */
    private static int imageHeight;

    /** Data source of the entry text and image of the form screen. */
    public static DataStore dataSource = null;

    /**
     * Constructor for MenuScreen. This procedure determines all members of the
     * class, fills out the items list with array of MenuItem and sets the
     * cursor to the first selectable element of the list.
     *
     * @param t Title of the screen.
     * @param type Type of the screen, determines what elements it consists of.
     * @param textA Additional string argument to add.
     * @param choicesList Additional choice list to add.
     */
    public MenuScreen(String t, int type, String textA, Vector choicesList) {

        // Heights and colours are static, so every MenuScreen uses the values from the most
        // recently constructed one. maxTextWidth and labelWidth are computed once, at class load,
        // from the screen width at that time: 240 gives 234 and 214.
        title = t;
        screenType = type;
        headerHeight = AppState.titleBarHeight + 6;
        cellHeight = AppState.screenGraphics.getFont().getHeight() + 2;
        rowHeight = cellHeight;
        textHeight = cellHeight;
        fieldHeight = AppState.screenGraphics.getFont().getHeight() + 4;
        // paintHeader reads one colour per pixel row, entries 0 to headerHeight - 1, so the count
        // passed here must stay headerHeight.
        headerColors = DrawUtils.interpolateColors(DrawUtils.sizeOf(62), DrawUtils.sizeOf(63), headerHeight);

        switch (screenType) {
            case 1:
                addWrappedText("Ver: " + Main.version);
                addWrappedText("Build: " + Main.version + ".259");
                addWrappedText(DrawUtils.getStringResource(335));
                addWrappedText(DrawUtils.getStringResource(332));
                items.addElement(new MenuItem(false, null, 4, null));
                addWrappedText(DrawUtils.getStringResource(86));
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(303)));
                break;

            case 9:
                addEntry(DrawUtils.getStringResource(101), null);
                addEntry(DrawUtils.getStringResource(194), null);
                addEntry(DrawUtils.getStringResource(196), null);
                addEntry(DrawUtils.getStringResource(205), null);
                addEntry(DrawUtils.getStringResource(342), null);
                addEntry(DrawUtils.getStringResource(140), null);
                addEntry(DrawUtils.getStringResource(17), null);
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(318)));
                break;

            case 13:
                addEntry(DrawUtils.getStringResource(281), Defaults.server);
                addEntry(DrawUtils.getStringResource(229), Defaults.port);
                addWrappedChoice(DrawUtils.getStringResource(302), Main.mode == Main.directMode, DrawUtils.getStringResource(302));
                addWrappedChoice(DrawUtils.getStringResource(145), Main.mode == Main.httpMode, DrawUtils.getStringResource(145));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(79)));
                break;

            case 14:
                addWrappedText(DrawUtils.getStringResource(351));
                items.addElement(new MenuItem(false, null, 4, null));
                addEntry(DrawUtils.getStringResource(196), AppState.lastInput);
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(85)));
                break;

            case 15:
                addEntry(DrawUtils.getStringResource(324), null);
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(224)));
                items.addElement(new MenuItem(false, null, 1, DrawUtils.getStringResource(224)));

                addWrappedChoice(DrawUtils.getStringResource(248), AppState.settings.getInteger((short) 8).intValue() == 1, DrawUtils.getStringResource(248));
                addWrappedChoice(DrawUtils.getStringResource(24), AppState.settings.getInteger((short) 5).intValue() == 1, DrawUtils.getStringResource(24));
                addWrappedChoice(DrawUtils.getStringResource(181), AppState.settings.getInteger((short) 7).intValue() == 1, DrawUtils.getStringResource(181));

                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(180)));

                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(124)));

                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(243)));

                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(83)));

                break;

            case 17:
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(197)));
                items.addElement(new MenuItem(false, null, 3, DrawUtils.getStringResource(197)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(198)));
                items.addElement(new MenuItem(false, null, 3, DrawUtils.getStringResource(198)));
                items.addElement(new MenuItem(false, null, 4, null));
                if (AppState.extendedOptions) {
                    addWrappedChoice(DrawUtils.getStringResource(44), AppState.getSetting(15) == 2, DrawUtils.getStringResource(44));
                    items.addElement(new MenuItem(false, null, 4, null));
                }
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(45)));
                items.addElement(new MenuItem(false, null, 4, null));
                if (AppState.extendedOptions) {
                    items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(75)));
                    items.addElement(new MenuItem(false, null, 4, null));
                }
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(142)));
                break;

            case 18:
            case 36: {
                // assemble multi-line message string into an array of strings for each line
                int s = 0;
                int e;
                // Splits textA at each newline. A non-empty line is wrapped; an empty one becomes
                // a spacer. "ab\n\ncd" gives the text "ab", a spacer, then "cd". A trailing
                // newline adds nothing, and textA must not be null.
                while (s < textA.length()) {
                    e = textA.indexOf("\n", s);
                    if (e == -1) {
                        addWrappedText(textA.substring(s, textA.length()));
                        // this is the last line
                        break;
                    }

                    if (textA.substring(s, e) != null && textA.substring(s, e).length() != 0) {
                        addWrappedText(textA.substring(s, e));
                    } else {
                        items.addElement(new MenuItem(false, null, 4, null));
                    }

                    s = e + 1;
                }
                break;
            }

            case 22:
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(324)));
                // textA must be non-null for this screen.
                if (textA.equals(DrawUtils.getStringResource(203))) {
                    addWrappedText(DrawUtils.getStringResource(106));
                }
                items.addElement(new MenuItem(false, null, 0, DrawUtils.getStringResource(324)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(224)));
                items.addElement(new MenuItem(false, null, 1, DrawUtils.getStringResource(224)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(262)));
                break;

            case 23:
                addWrappedText(DrawUtils.getStringResource(158));
                addWrappedText(DrawUtils.getStringResource(196));
                items.addElement(new MenuItem(false, null, 9, DrawUtils.getStringResource(196)));
                addEntry(DrawUtils.getStringResource(353), AppState.settings.getString((short) 1));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(153)));
                break;

            case 30: {
                addEntry(DrawUtils.getStringResource(324), null);
                addEntry(DrawUtils.getStringResource(224), null);

                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(196)));
                // dataSource must be set before this screen is built; the image read further down
                // depends on it too.
                items.addElement(new MenuItem(true, dataSource.getString((short) 1), 9, DrawUtils.getStringResource(196)));
                items.addElement(new MenuItem(false, null, 4, null));

                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(92)));

                // Must equal the number of addOptions calls on this screen (three here). The paint
                // methods size their slot arrays from it, so more visible options lists than this
                // count would overflow them.
                slotCount = 3;
                // Days
                OptionItem[] opt = new OptionItem[32];
                // Days 1 to 31 show as "01" to "31" with values "1" to "31"; index 0 is the
                // placeholder with value "0".
                for (int i = 0; i < 32; i++) {
                    if (i == 0) {
                        opt[0] = new OptionItem(DrawUtils.getStringResource(90), "0");
                    } else {
                        opt[i] = new OptionItem((String.valueOf(i).length() == 1) ? "0" + String.valueOf(i) : String.valueOf(i), String.valueOf(i));
                    }
                }
                addOptions(0, opt, false, 0);
                items.addElement(new MenuItem(false, null, 4, null));

                // Months
                opt = new OptionItem[13];
                // Same layout as the days: placeholder at 0, then "01" to "12".
                for (int i = 0; i < 13; i++) {
                    if (i == 0) {
                        opt[0] = new OptionItem(DrawUtils.getStringResource(199), "0");
                    } else {
                        opt[i] = new OptionItem((String.valueOf(i).length() == 1) ? "0" + String.valueOf(i) : String.valueOf(i), String.valueOf(i));
                    }
                }
                addOptions(0, opt, false, 0);
                items.addElement(new MenuItem(false, null, 4, null));

                // Years
                int currentDefault = 0;
                int yDistance;
                try {
                    Calendar today = Calendar.getInstance();
                    // One entry per year from 1932 to the year before the current one, plus the
                    // placeholder. The last index, yDistance - 1, shows the current year minus
                    // one.
                    yDistance = today.get(Calendar.YEAR) - 1933 + 2;
                } catch (Exception ex) {
                    // If the calendar lookup throws, a fixed count of 78 entries is built instead.
                    yDistance = 78;
                }

                opt = new OptionItem[yDistance];

                // The default entry is placed before 1980; the following years shift by one.
                for (int i = 0; i < yDistance; i++) {
                    // Index 48 gives 1932 + 48 = 1980, so the placeholder (value "0") takes index
                    // 48 and "1980" moves to index 49. From there each label is 1931 + i. Every
                    // value is the index + 1, not the year: "1932" is "1", "1980" is "50", "1981"
                    // is "51".
                    if (i + 1933 - 1 == 1980) {
                        currentDefault = i;
                        opt[i] = new OptionItem(DrawUtils.getStringResource(343), "0");
                        i++;
                        opt[i] = new OptionItem("1980", String.valueOf(i + 1));
                    } else {
                        if (currentDefault == 0) {
                            opt[i] = new OptionItem(String.valueOf(1933 + i - 1), String.valueOf(i + 1));
                        } else {
                            opt[i] = new OptionItem(String.valueOf(1933 + i - 2), String.valueOf(i + 1));
                        }
                    }
                }

                // currentDefault is the placeholder index (48), so the year list opens on the
                // placeholder rather than on 1932.
                addOptions(currentDefault, opt, false, 0);
                items.addElement(new MenuItem(false, null, 4, null));

                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(113)));
                items.addElement(new MenuItem(false, null, 16, DrawUtils.getStringResource(264)));

                // This runs before the layout pass below because measureItem sizes image lines
                // (type 16) with imageHeight.
                imageHeight = Image.createImage(
                    dataSource.getBytes((short) 3),
                    0,
                    dataSource.getBytes((short) 3).length
                ).getHeight();

                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 4, null));

                addWrappedChoice(DrawUtils.getStringResource(147), true, "TC");
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(303)));
                items.addElement(new MenuItem(false, null, 4, null));

                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(300)));
                items.addElement(new MenuItem(false, null, 10, DrawUtils.getStringResource(142)));
                break;
            }

            case 40:
                addWrappedText(DrawUtils.getStringResource(306));
                items.addElement(new MenuItem(false, null, 4, null));
                addEntry(DrawUtils.getStringResource(196), AppState.lastInput);
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(85)));
                break;

            case 41:
                addWrappedText(DrawUtils.getStringResource(110));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(114)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(258)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(294)));
                break;

            case 43:
                addWrappedText(DrawUtils.fillPlaceholder(
                    DrawUtils.getStringResource(82),
                     (Main.mode == Main.directMode) ? DrawUtils.getStringResource(302) : DrawUtils.getStringResource(145))
                );
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(180)));
                addWrappedText(DrawUtils.getStringResource(223));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(244)));
                break;

            case 49:
                addWrappedText(DrawUtils.getStringResource(337));
                break;

            case 52: {
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(225)));
                items.addElement(new MenuItem(false, null, 9, DrawUtils.getStringResource(196)));
                // Exactly one options list follows, so slotCount is 1.
                slotCount = 1;
                addEntry(DrawUtils.getStringResource(209), null);
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(131)));
                // Two fixed options come first, the second drawn with a dashed underline. Each
                // ListEntry follows, with its id as the value. An empty choicesList leaves just
                // the two; a null one throws.
                OptionItem[] choices = new OptionItem[choicesList.size() + 2];
                choices[0] = new OptionItem(DrawUtils.getStringResource(215), DrawUtils.getStringResource(215));
                OptionItem markedItem = new OptionItem(DrawUtils.getStringResource(87), DrawUtils.getStringResource(87));
                markedItem.underlined = true;
                choices[1] = markedItem;
                if (choicesList.size() > 0) {
                    for (int i = 0; i < choicesList.size(); i++) {
                        ListEntry entry = (ListEntry) choicesList.elementAt(i);
                        choices[i + 2] = new OptionItem(entry.name, String.valueOf(entry.id));
                    }
                }
                addOptions(0, choices, false, 0);
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(7)));
                break;
            }

            case 53:
                addWrappedText(textA);
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(1)));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(245)));
                addWrappedChoice(DrawUtils.getStringResource(31), false, DrawUtils.getStringResource(31));
                addWrappedChoice(DrawUtils.getStringResource(20), false, DrawUtils.getStringResource(20));
                break;

            case 54:
                addWrappedText(DrawUtils.getStringResource(228));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(308)));
                addWrappedText(DrawUtils.getStringResource(223));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(186)));
                break;

            case 57: {
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(194)));
                items.addElement(new MenuItem(false, textA, 0, DrawUtils.getStringResource(324)));
                // Exactly one options list follows, so slotCount is 1.
                slotCount = 1;
                items.addElement(new MenuItem(false, null, 2, DrawUtils.getStringResource(14)));
                OptionItem[] choices = new OptionItem[choicesList.size() + 2];
                choices[0] = new OptionItem(DrawUtils.getStringResource(215), DrawUtils.getStringResource(215));
                OptionItem markedItem = new OptionItem(DrawUtils.getStringResource(87), DrawUtils.getStringResource(87));
                markedItem.underlined = true;
                choices[1] = markedItem;
                if (choicesList.size() > 0) {
                    for (int i = 0; i < choicesList.size(); i++) {
                        ListEntry entry = (ListEntry) choicesList.elementAt(i);
                        choices[i + 2] = new OptionItem(entry.name, String.valueOf(entry.id));
                    }
                }
                addOptions(0, choices, false, 0);
                addWrappedChoice(DrawUtils.getStringResource(286), false, DrawUtils.getStringResource(285));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, DrawUtils.getStringResource(7)));
                break;
            }

            default:
                break;
        }

        scrollOffset = 0;
        int spaceLeft = AppState.screenHeight - headerHeight;

        int i;
        for (i = 0; i < items.size(); i++) {
            // measureItem returns 0 for a type it has no case for, so from such an item on the
            // screen counts as exactly full.
            spaceLeft = measureItem(i, spaceLeft);
            if (spaceLeft < 0) {
                break;
            }
        }
        // visibleEndIndex is the first item that no longer fits, or the last index when all fit.
        // With 10 items that all fit, the loop ends at i = 10 and visibleEndIndex is 9.
        visibleEndIndex = spaceLeft < 0 ? i : i - 1;
        int defaultIndex = 0;

        switch (screenType) {
            case 15:
                // Screen 15 returns with selectedIndex still 0, on the label of its first entry.
                return;
            case 18:
            case 36:
            case 49:
                // Text-only screens select the first visible item; scrollOffset is 0 here.
                defaultIndex = scrollOffset;
                break;
            case 40:
                // Screen 40 must contain a title button, because this scan has no bound on the
                // item count.
                while (getItemType(defaultIndex) != 5) {
                    defaultIndex++;
                }
                break;
            default:
                // Picks the first focusable item; choice lines (type 6) are not among these types.
                // The size test is evaluated only after getItemType(defaultIndex), so the screen
                // needs at least one item of these types.
                while (getItemType(defaultIndex) != 5 &&
                    getItemType(defaultIndex) != 0 &&
                    getItemType(defaultIndex) != 1 &&
                    getItemType(defaultIndex) != 12 &&
                    getItemType(defaultIndex) != 9 &&
                    getItemType(defaultIndex) != 16 &&
                    getItemType(defaultIndex) != 3 &&
                    getItemType(defaultIndex) != 10 &&
                    defaultIndex < items.size()) {
                    defaultIndex++;
                }
                break;
        }
        setCursor(defaultIndex);
    }

    /**
     * Recreates the image line items so that they are drawn again from the
     * current data source.
     */
    public void resetImageItems() {

        for (int i = 0; i < getItemCount(); i++) {
            if (getItemType(i) == 16) {
                // Each image line is replaced by a new item with the same type and label.
                items.setElementAt(new MenuItem(false, null, getItemType(i), DrawUtils.getStringResource(264)), i);
            }
        }
    }

    /**
     * Adds a label, a text field and a spacer to the items vector.
     *
     * @param title Label of the text field.
     * @param text Initial text of the text field.
     */
    private void addEntry(String title, String text) {
        // Label and field share the title; updateValues finds the login and password fields by
        // this label.
        items.addElement(new MenuItem(false, null, 2, title));
        items.addElement(new MenuItem(false, text != null ? text : null, 0, title));
        items.addElement(new MenuItem(false, null, 4, null));
    }

    /** Scrolls the list down by one row and updates the offsets accordingly. */
    public void scrollDown() {

        synchronized (this) {

            // Scrolling is allowed only when the list, estimated at textHeight + 1 per item, is
            // taller than the area below the header. For example, 294 pixels at 15 per item allows
            // it from 20 items on.
            if (visibleEndIndex <= getItemCount() - 1 && AppState.screenHeight - headerHeight - getItemCount() * (textHeight + 1) < 0) {

                // At the last item the window stays where it is, but drawing still switches to
                // bottom-anchored.
                if (visibleEndIndex != (getItemCount() - 1)) {
                    visibleEndIndex++;
                    scrollOffset++;
                }
                drawFromBottom = 1;
            }
        }
    }

    /** Moves selection down by one item and, if needed, scrolls the list down. */
    public void moveDown() {

        synchronized (this) {

            if (getSelectedIndex() < getItemCount() - 1) {
                // An opened options list keeps the Down key: it advances the highlighted option,
                // clamped at the last one, and the cursor stays put.
                if (getItemType(getSelectedIndex()) == 12) {
                    MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
                    if (item.type == 12 && item.active == true) {
                        //Trap opened option list, incr. its cursor.
                        item.selectedOption++;
                        if (item.selectedOption > (item.options.length - 1)) {
                            item.selectedOption = item.selectedOption - 1;
                        }
                        return;
                    }
                }

                int i = getSelectedIndex() + 1;
                // Next focusable item: fields, entries, options lists, image lines, selector rows,
                // title buttons, links, and choice items flagged as a first line. Everything else
                // is skipped.
                while (i <= getItemCount() - 1 &&
                    getItemType(i) != 0 &&
                    getItemType(i) != 9 &&
                    getItemType(i) != 12 &&
                    getItemType(i) != 16 &&
                    getItemType(i) != 1 &&
                    getItemType(i) != 3 &&
                    getItemType(i) != 5 &&
                    getItemType(i) != 10 &&
                    (
                        getItemType(i) != 6 ||
                        (
                            getItemType(i) == 6 &&
                            !isItemFlagged(i)
                        )
                    )) {
                    i++;
                }

                // With nothing focusable below, i is clamped to the last item. setCursor declines
                // it when that item is a label or spacer, so the selection stays where it was.
                if (i > getItemCount() - 1) {
                    i = getItemCount() - 1;
                }
                // Determine whether we skipped over the end of menu items?
                if (i > getItemCount() - 1) {
                    return;
                } else if (i >= visibleEndIndex) {
                    setCursor(i);
                    if (getItemType(i) == 6) {
                        // Also bring the continuation lines of a wrapped choice into view.
                        while (((i + 1) <= getItemCount() - 1) &&
                            (getItemType(i + 1) == 6) &&
                            (!isItemFlagged(i + 1))) {
                            i++;
                        }
                    }
                    visibleEndIndex = i;
                    int spaceLeft = AppState.screenHeight - headerHeight;
                    // Measures upward from the new bottom item. i ends on the first item that
                    // doesn't fit, or at -1 when everything fits.
                    for (i = visibleEndIndex; i >= 0; i--) {
                        spaceLeft = measureItem(i, spaceLeft);
                        if (spaceLeft < 0) {
                            break;
                        }
                    }
                    // If all items fit, i is -1, scrollOffset becomes 0 and the list is drawn from
                    // the top. An exact fit (spaceLeft 0) still counts as bottom-anchored.
                    if (spaceLeft > 0) {
                        // Draw menu from top, so note this as such.
                        scrollOffset = i + 1;
                        drawFromBottom = 0;
                    } else {
                        // Need to draw menu from visibleEndIndex - end of list
                        // from absolute bottom of the screen.
                        scrollOffset = i + 1;
                        drawFromBottom = 1;
                    }
                } else {
                    MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
                    if (item.type == 12 && item.active == true) {
                        item.selectedOption = item.selectedOption + 1;
                        if (item.selectedOption > (item.options.length - 1)) {
                            item.selectedOption = item.selectedOption - 1;
                        }
                    } else {
                        setCursor(i);
                    }
                }
            } else if (getSelectedIndex() < items.size()) {
                // Reached end of the list - items exhausted.
                MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
                if (item.type == 12 && item.active == true) {
                    item.selectedOption = item.selectedOption + 1;
                    if (item.selectedOption > (item.options.length - 1)) {
                        item.selectedOption = item.selectedOption - 1;
                    }
                }
            }
        }
    }

    /** Scrolls the list up by one row and updates the offsets accordingly. */
    public void scrollUp() {

        synchronized (this) {

            if (scrollOffset >= 0) {
                int remaining = AppState.screenHeight - headerHeight;

                // Measures the whole list from the top; the window moves back only if the list
                // overflows the screen.
                for (int i = 0; i < getItemCount(); i++) {
                    remaining = measureItem(i, remaining);
                    if (remaining < 0) {
                        break;
                    }
                }

                // Determine if line was cut off after full layout.
                if (remaining < 0) {
                    // At scrollOffset 0 nothing moves, but drawing still switches to top-anchored.
                    if (scrollOffset > 0) {
                        visibleEndIndex--;
                        scrollOffset--;
                    }
                    drawFromBottom = 0;
                }
            }
        }
    }

    /** Moves selection up by one item and, if needed, scrolls the list up. */
    public void moveUp() {

        synchronized (this) {

            if (getSelectedIndex() > 0) {
                int i = getSelectedIndex() - 1;

                // Skips spacers, labels, images and unflagged choice lines upward, but stops at
                // index 0 without testing it.
                while (i > 0 &&
                    (getItemType(i) == 4 ||
                    getItemType(i) == 2 ||
                    getItemType(i) == 15 ||
                    (
                        (getItemType(i) == 6) &&
                        (!isItemFlagged(i))
                    ))) {
                    i--;
                }

                MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());

                // An opened options list keeps the Up key. The scan result above is discarded, and
                // the option index is clamped at 0.
                if (item.type == 12 && item.active == true) {
                    item.selectedOption = item.selectedOption - 1;
                    if (item.selectedOption < 0) {
                        item.selectedOption = 0;
                    }
                } else if (i > 0) {
                    setCursor(i);

                    // Extends i over the labels and spacers directly above, so a field's heading
                    // comes into view together with it.
                    while ((i - 1) >= 0 &&
                        (getItemType(i - 1) == 4 ||
                        getItemType(i - 1) == 2)) {
                        i--;
                    }

                    // Top-aligns the window at that heading and measures forward to find the new
                    // bottom.
                    if (i <= scrollOffset) {
                        scrollOffset = i;
                        int remaining = AppState.screenHeight - headerHeight;
                        for (i = scrollOffset; i < getItemCount(); i++) {
                            remaining = measureItem(i, remaining);
                            if (remaining < 0) {
                                break;
                            }
                        }
                        // If every item from scrollOffset fits, visibleEndIndex ends equal to the
                        // item count, one past the last index.
                        visibleEndIndex = i;
                        drawFromBottom = 0;

                    }
                }
            }
        }
    }

    /**
     * Determines item height and subtracts it from the remaining area.
     *
     * @param i Index of the element to measure.
     * @param remaining Space remaining at the point of measuring the item.
     * @return New value of the space remaining after subtracting measurement
     *         of current item, 0 for unknown item types.
     */
    private int measureItem(int i, int remaining) {

        switch (getItemType(i)) {

            case 0:
            case 1:
            case 3:
            case 9:
            case 12:
                remaining -= rowHeight + 2;
                break;
            case 2:
                remaining -= textHeight + 1;
                break;
            case 10:
                remaining -= textHeight + 2;
                break;
            case 4:
                remaining -= spacerHeight;
                break;
            case 5:
                remaining -= fieldHeight + 2;
                break;
            case 6:
                remaining -= cellHeight + 2;
                break;
            case 15:
                // Type 15 items must carry an image.
                remaining -= getItemImage(i).getHeight();
                break;
            case 16:
                remaining -= rowHeight + 3 + imageHeight;
                break;
            // Unknown types return 0, which replaces the remaining space instead of reducing it.
            default:
                return 0;
        }
        return remaining;
    }

    /**
     * Fills in the login and password fields and moves the cursor to the
     * first empty one, or to the title button if none is empty.
     *
     * @param login Login text.
     * @param password Password text.
     */
    public synchronized void updateValues(String login, String password) {
        int emptyIndex = -1;
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemType(i) == 0 ||
                getItemType(i) == 1) {
                // Fields are identified by label. Resource 324 is rewritten as a text field
                // holding login, and resource 224 as a password field holding password. The new
                // MenuItem replaces all other state of the old one.
                if (getItemLabel(i).equals(DrawUtils.getStringResource(324))) {

                    items.setElementAt(new MenuItem(false, login, 0, DrawUtils.getStringResource(324)), i);
                    // A login of only spaces counts as empty; the password counts as empty only at
                    // length 0.
                    if (login == null || login.trim().length() == 0) {
                        emptyIndex = i;
                    }
                } else if (getItemLabel(i).equals(DrawUtils.getStringResource(224))) {

                    items.setElementAt(new MenuItem(false, password, 1, DrawUtils.getStringResource(224)), i);
                    if (password == null || password.length() == 0) {
                        // emptyIndex keeps the first empty field in list order.
                        if (emptyIndex == -1) {
                            emptyIndex = i;
                        }
                    }
                }
            } else if (getItemType(i) == 5) {
                // The decision is made at each title button, from the fields seen before it, so
                // the fields must come before the button. An empty field at index 1 is selected
                // directly, bypassing setCursor, and the window is pulled back to the top if it
                // was one step down.
                if (emptyIndex == 1) {
                    if (scrollOffset == 1) {
                        scrollOffset = 0;
                    }
                    selectedIndex = 1;
                } else if (emptyIndex != -1) {
                    setCursor(emptyIndex);
                } else {
                    // When both fields are filled, the button is selected and, if it lies below
                    // the window, becomes the bottom item.
                    if (i > visibleEndIndex) {
                        drawFromBottom = 1;
                        visibleEndIndex = i;
                    }
                    selectedIndex = i;
                }
            }
        }
    }

    /**
     * Returns number of items in the itemList.
     *
     * @return Size of the items vector in the current instance of MenuScreen.
     */
    public synchronized int getItemCount() {
        return items.size();
    }

    /**
     * Returns index of the current selection in the items vector.
     *
     * @return Index of the current selected item.
     */
    public synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns type of the specified element.
     *
     * @param i Index of the requested element.
     * @return Type of the specified menu component.
     */
    public synchronized int getItemType(int i) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0 to size - 1; the scans
        // above depend on their own bound tests for this.
        return ((MenuItem) items.elementAt(i)).type;
    }

    /**
     * Returns reference to the image data of the specified element.
     *
     * @param i Index of the requested element.
     * @return Image of the specified menu component.
     */
    public synchronized Image getItemImage(int i) {
        return ((MenuItem) items.elementAt(i)).image;
    }

    /**
     * Returns the flag of the specified element.
     *
     * @param i Index of the requested element.
     * @return true stored in specified MenuItem's flag, false otherwise.
     */
    public synchronized boolean isItemFlagged(int i) {
        return ((MenuItem) items.elementAt(i)).flagged;
    }

    /**
     * Returns whether the specified element is active.
     *
     * @param i Index of the requested element.
     * @return The active status of the specified MenuItem.
     */
    public synchronized boolean isItemActive(int i) {
        return ((MenuItem) items.elementAt(i)).active;
    }

    /**
     * Sets activation status on a given component.
     *
     * @param i Index of the selected item.
     * @param b States where the state is active (true) or inactive (false).
     */
    public synchronized void setItemActive(int i, boolean b) {
        ((MenuItem) items.elementAt(i)).active = b;
    }

    /**
     * Sets subtitle of a specified menu item to a given string.
     *
     * @param i Index of the selected menu item.
     * @param sub Subtitle to set.
     */
    public synchronized void setItemSubtitle(int i, String sub) {
        ((MenuItem) items.elementAt(i)).subtitle = sub;
    }

    /**
     * Sets value of a specified menu item to a given string.
     *
     * @param i Index of the selected menu item.
     * @param value Value string to set.
     */
    public synchronized void setItemValue(int i, String value) {
        ((MenuItem) items.elementAt(i)).value = value;
    }

    /**
     * Returns subtitle of a specified menu item.
     *
     * @param i Index of the selected menu item.
     * @return Subtitle value of the selected menu item.
     */
    public synchronized String getItemSubtitle(int i) {
        return ((MenuItem) items.elementAt(i)).subtitle;
    }

    /**
     * Returns value of a specified menu item.
     *
     * @param i Index of the selected menu item.
     * @return Value of the selected menu item.
     */
    public synchronized String getItemValue(int i) {
        return ((MenuItem) items.elementAt(i)).value;
    }

    /**
     * Returns label of a specified menu item.
     *
     * @param i Index of the selected menu item.
     * @return Label string of the selected menu item.
     */
    public synchronized String getItemLabel(int i) {
        return ((MenuItem) items.elementAt(i)).label;
    }

    /** Restores the saved option selection of the specified item. */
    public synchronized void restoreItemState(int i) {
        ((MenuItem) items.elementAt(i)).selectedOption = ((MenuItem) items.elementAt(i)).savedOption;
    }

    /** Saves the current option selection of the specified item. */
    public synchronized void saveItemState(int i) {
        ((MenuItem) items.elementAt(i)).savedOption = ((MenuItem) items.elementAt(i)).selectedOption;
    }

    /**
     * Draws menu screen - iterates through all of the items and calls
     * separate drawing procedure for every implemented element type.
     *
     * @param g Canvas to render the screen on.
     */
    public synchronized void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        DrawUtils.drawFramedPanel(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight, false, false);

        // Clip the items to the area below the header.
        g.setClip(2, headerHeight + 2, AppState.screenWidth - 4, AppState.screenHeight - headerHeight - 4);

        // drawFromBottom picks the anchor: forward from scrollOffset at the top, or backward from
        // visibleEndIndex at the bottom.
        if (drawFromBottom == 0) {
            paintForward(g);
        } else {
            paintBackward(g);
        }

        // From here on, drawing is limited to the header band.
        g.setClip(0, 0, AppState.screenWidth, headerHeight);

        paintHeader(g);

        g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);
        DrawUtils.drawCorners(g, 0, headerHeight, 2, AppState.screenWidth, AppState.screenHeight - headerHeight);
    }

    private void paintForward(Graphics g) {
        int top = headerHeight;
        int i = scrollOffset;

        // Options lists are drawn after the other items, so their drop-downs stay on top.
        int numOptions = slotCount;
        // The arrays are sized by the field slotCount. The local slotCount below shadows it and
        // counts the lists met while walking.
        int[] slotPos = new int[numOptions];
        int[] slotTops = new int[numOptions];
        int slotCount = 0;

        // Items are drawn until the running top passes the screen bottom, so the last one may be
        // cut by the clip.
        while (top <= AppState.screenHeight &&
            i <= getItemCount() - 1) {
            g.setStrokeStyle(Graphics.SOLID);
            MenuItem menuItem = (MenuItem) items.elementAt(i);

            switch (menuItem.type) {
                case 0:
                case 1:
                case 3:
                case 9:
                    top += drawRow(g, menuItem.type, menuItem.subtitle, menuItem.value, menuItem.label, top, i == getSelectedIndex());
                    break;
                case 2:
                    top += drawLabel(g, menuItem.label, top);
                    break;
                case 4:
                    top += spacerHeight;
                    break;
                case 5:
                    top += drawTitleBar(g, menuItem.label, 6, top, i == getSelectedIndex());
                    break;
                case 6:
                    top += drawCheckbox(g, menuItem.label, 6, top, i == getSelectedIndex(), menuItem.flagged, menuItem.active);
                    break;
                case 10:
                    top += drawButton(g, menuItem.label, 6, top, i == getSelectedIndex());
                    break;
                case 12:
                    // Options lists only reserve their row here. They are drawn after all other
                    // items so that an opened drop-down overlaps them.
                    slotTops[slotCount] = top;
                    top += rowHeight + 2;
                    slotPos[slotCount] = i;
                    slotCount++;
                    break;
                case 15:
                    top += drawImageItem(g, menuItem.image, 6, top);
                    break;
                case 16:
                    top += drawImageLine(g, menuItem.subtitle, top, i == getSelectedIndex());
                    break;
                default:
                    break;
            }
            i += 1;
        }

        int delayed = -1;
        for (int j = 0; j < slotPos.length; j++) {
            // Unfilled slots keep the array default 0, so a 0 marks the end of the lists reached.
            // An options list at index 0 would therefore never be drawn.
            if (slotPos[j] == 0) {
                break;
            }
            MenuItem menuItem = (MenuItem) items.elementAt(slotPos[j]);
            // The opened list under the cursor is drawn last, over the other lists.
            if (slotPos[j] == getSelectedIndex() && menuItem.active) {
                delayed = j;
            } else {
                drawOptionList(g, 4, slotTops[j], slotPos[j] == getSelectedIndex(), menuItem.options, menuItem.selectedOption, menuItem.savedOption, menuItem.active, menuItem.optionWidth);
            }
        }
        // Draw delayed list.
        if (delayed != -1) {
            MenuItem menuItem = (MenuItem) items.elementAt(slotPos[delayed]);
            drawOptionList(g, 4, slotTops[delayed], slotPos[delayed] == getSelectedIndex(), menuItem.options, menuItem.selectedOption, menuItem.savedOption, menuItem.active, menuItem.optionWidth);
        }

        // Scroll indicators:
        if (scrollOffset > 0) {

            DrawUtils.drawSmallIcon(g, AppState.screenWidth - 2 - 12 /*12 is width of the indicator*/, headerHeight + 2);
        }
        // A top beyond the screen height means items were cut off below.
        if (top > AppState.screenHeight) {
            DrawUtils.drawAltIcon(g, AppState.screenWidth - 2 - 12 /*12 is width of the indicator*/, AppState.screenHeight - 2 - 12 /*12 is height of the indicator*/);
        }
    }

    private void paintBackward(Graphics g) {
        // The bottom item ends 4 pixels above the screen edge, so a 16-pixel row is placed at
        // 320 - 16 - 4 = 300 with a 12-pixel font. Each item above ends where the one below starts.
        int top = AppState.screenHeight - 4;
        int i = visibleEndIndex;

        // Options lists are drawn after the other items, so their drop-downs stay on top.
        int numOptions = slotCount;
        int[] slotPos = new int[numOptions];
        int[] slotTops = new int[numOptions];
        int slotCount = 0;

        while (top >= 0 && i >= 0) {
            MenuItem menuItem = (MenuItem) items.elementAt(i);
            top = measureItem(i, top);

            switch (menuItem.type) {
                case 0:
                case 1:
                case 3:
                case 9:
                    drawRow(g, menuItem.type, menuItem.subtitle, menuItem.value, menuItem.label, top, i == getSelectedIndex());
                    break;
                case 2:
                    drawLabel(g, menuItem.label, top);
                    break;
                case 4:
                    break;
                case 5:
                    drawTitleBar(g, menuItem.label, 6, top, i == getSelectedIndex());
                    break;
                case 6:
                    drawCheckbox(g, menuItem.label, 6, top, i == getSelectedIndex(), menuItem.flagged, menuItem.active);
                    break;
                case 10:
                    drawButton(g, menuItem.label, 6, top, i == getSelectedIndex());
                    break;
                case 12:
                    slotTops[slotCount] = top;
                    slotPos[slotCount] = i;
                    slotCount++;
                    break;
                case 15:
                    drawImageItem(g, menuItem.image, 6, top);
                    break;
                case 16:
                    drawImageLine(g, menuItem.subtitle, top, i == getSelectedIndex());
                    break;
                default:
                    break;
            }
            i--;
        }

        int delayed = -1;
        for (int j = 0; j < slotPos.length; j++) {
            MenuItem menuItem = (MenuItem) items.elementAt(slotPos[j]);
            if (slotPos[j] == 0) {
                break;
            }
            // The opened list under the cursor is drawn last, over the other lists.
            if (slotPos[j] == getSelectedIndex() && menuItem.active) {
                delayed = j;
            } else {
                drawOptionList(g, 4, slotTops[j], slotPos[j] == getSelectedIndex(), menuItem.options, menuItem.selectedOption, menuItem.savedOption, menuItem.active, menuItem.optionWidth);
            }
        }

        // Draw delayed list.
        if (delayed != -1) {
            MenuItem menuItem = (MenuItem) items.elementAt(slotPos[delayed]);
            drawOptionList(g, 4, slotTops[delayed], slotPos[delayed] == getSelectedIndex(), menuItem.options, menuItem.selectedOption, menuItem.savedOption, menuItem.active, menuItem.optionWidth);
        }

        // Scroll arrows are drawn only when the walk ran past the top of the screen.
        if (top < 0) {
            // Scroll indicators:
            if (scrollOffset >= 0) {
                DrawUtils.drawSpriteCell(g, 68, AppState.screenWidth - 2 - 12 /*12 is width of the indicator*/, headerHeight + 2, Graphics.LEFT | Graphics.TOP);
            }
            if (visibleEndIndex != (getItemCount() - 1)) {
                DrawUtils.drawSpriteCell(g, 69, AppState.screenWidth - 2 - 12 /*12 is width of the indicator*/, AppState.screenHeight - 2 - 12 /*12 is height of the indicator*/, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Paints header for the screen - a gradient drawn line by line, with a centered title. */
    private void paintHeader(Graphics g) {

        for (int k = 0; k < headerHeight; k++) {
            g.setColor(headerColors[k]);
            g.drawLine(0, k, AppState.screenWidth + 1, k);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtils.sizeOf(64));
        g.drawString(title, AppState.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws image item with specified coords.
     *
     * @param g Context to draw the line on.
     * @param image The image to draw.
     * @param x X-offset of the drawing coords.
     * @param y Y-offset of the drawing coords.
     */
    private int drawImageItem(Graphics g, Image image, int x, int y) {

        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        return image.getHeight() + 2;
    }

    /**
     * Draws a choice line with specified label and coords; the first line of a
     * choice gets a check mark.
     *
     * @param g Context to draw the choice on.
     * @param text Contents of the line.
     * @param x X-offset of the line.
     * @param y Y-offset of the line.
     * @param selected Whether the line is selected.
     * @param firstLine Whether the line is the first line of the choice.
     * @param checked Whether the choice is checked.
     */
    private int drawCheckbox(Graphics g, String text, int x, int y, boolean selected, boolean firstLine, boolean checked) {
        g.setColor(DrawUtils.sizeOf(48));
        // Only the first line of a choice gets the box sprite: cells 2 and 3 when selected, 0 and 1
        // otherwise, with the higher cell when the choice is checked.
        if (firstLine) {
            if (selected) {
                DrawUtils.drawSpriteCell(g, checked ? 3 : 2, x, y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                DrawUtils.drawSpriteCell(g, checked ? 1 : 0, x, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Text starts 16 pixels right of x, past the 12-pixel box, on every line.
        g.drawString(
            text,
            (x + 4 + 12 /*space for the check mark*/),
            ((y + (cellHeight / 2)) - (AppState.getFontHeight(g) / 2)),
            Graphics.LEFT | Graphics.TOP);
        return cellHeight + 2;
    }

    /**
     * Draws an options list and, when it is opened, its drop-down list.
     *
     * @param g Context to draw the list on.
     * @param x X-offset of the list.
     * @param y Y-offset of the list.
     * @param selected Whether the list is selected.
     * @param choices Collection of OptionItems to pick from.
     * @param selectedOption Index of the selected option.
     * @param savedOption Saved option index (not used for drawing).
     * @param active Whether the drop-down list is opened.
     * @param optionWidth Width of the list, 0 for the default width.
     */
    private int drawOptionList(Graphics g, int x, int y, boolean selected, OptionItem[] choices, int selectedOption, int savedOption, boolean active, int optionWidth) {
        int width = ((optionWidth == 0) ? labelWidth : optionWidth);

        DrawUtils.fillRectWithBorder(g, x, x + width, y, y + rowHeight, DrawUtils.sizeOf(49), DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));
        if (selected && !active) {
            DrawUtils.drawFrame(g, x, x + labelWidth, y, y + rowHeight);
        }

        if (!active || !selected) {
            // The arrow sprite is hidden only while this list is open under the cursor.
            DrawUtils.drawSpriteCell(g, 69, x + width - 12, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtils.sizeOf(47));
        // A negative selectedOption draws no text in the closed row.
        if (selectedOption >= 0) {
            g.drawString(DrawUtils.ellipsize(choices[selectedOption].text, labelWidth, g), x + 4, y + 2, Graphics.LEFT | Graphics.TOP);
        }

        if ((selected && active)) {
            int smX = x;
            int ry = y + rowHeight;
            int listTop = ry;
            int nr;
            int first = 0;
            int last;
            // A list in the lower half of the screen opens upward, into the room between
            // topMargin and its row. With y 200, topMargin 26 and rowHeight 14: nr = 174 / 14 =
            // 12, and a full drop-down starts at y 32.
            if (y > AppState.screenHeight / 2) {
                // The list opens upwards: number of options fitting above.
                nr = (y - AppState.topMargin) / rowHeight;
            } else {
                nr = (AppState.screenHeight - rowHeight - y) / rowHeight;
            }

            if (y > AppState.screenHeight / 2) {
                // Upward lists show one row fewer, and the window ends on the selected option:
                // with nr 11 and selectedOption 20, options 9 to 20 are shown.
                nr--;
                if ((selectedOption - nr) < 0) {
                    first = 0;
                } else {
                    first = selectedOption - nr;
                }
                if ((first + nr) > choices.length - 1) {
                    last = choices.length - 1;
                } else {
                    last = first + nr;
                }
                // The shown rows end right above the list's own row.
                ry = y - ((last - first) + 1) * rowHeight;
                listTop = ry;
            } else if ((selectedOption + 1) > (AppState.screenHeight - listTop) / rowHeight) {
                // Scroll the list so that the selected option is the last one shown.
                first = (selectedOption + 1) - nr;
                if ((first + nr - 1) > choices.length - 1) {
                    last = choices.length - 1;
                } else {
                    last = (first + nr) - 1;
                }
            } else {
                // Otherwise the window starts at option 0 and holds up to nr options.
                if ((nr - 1) > choices.length - 1) {
                    last = choices.length - 1;
                } else {
                    last = nr - 1;
                }
            }
            // hb is the height of the shown options, used for the outline drawn after them.
            int hb = rowHeight * ((last - first) + 1);

            for (int cs = first; cs <= last; cs++) {

                if (cs == selectedOption) {
                    g.setColor(DrawUtils.sizeOf(55));
                } else {
                    g.setColor(DrawUtils.sizeOf(54));
                }
                g.fillRect(smX, ry, ((optionWidth == 0) ? labelWidth : optionWidth), rowHeight);
                if (cs == selectedOption) {
                    g.setColor(DrawUtils.sizeOf(56));
                } else {
                    g.setColor(DrawUtils.sizeOf(57));
                }
                g.drawString
                    (
                        DrawUtils.ellipsize(choices[cs].text, labelWidth - 4 - 12, g),
                        smX + 4 + 12,
                        ry + 2, Graphics.LEFT | Graphics.TOP
                    );

                if (choices[cs].underlined)
                // Underline the option with a dashed line.
                {
                    // Dashes are 3 pixels long every 5 pixels, stopping at labelWidth from x or
                    // after 100 dashes.
                    int cancelBound = 100;
                    int i = 0;
                    int nx = x;
                    while (i < cancelBound && ((nx + 3) <= labelWidth + x)) {
                        g.setColor(DrawUtils.sizeOf(58));
                        g.drawLine(nx, ry + rowHeight - 1, nx + 3, ry + rowHeight - 1);
                        nx += 5;
                        i++;
                    }
                }
                ry += rowHeight;
            }

            g.setColor(DrawUtils.sizeOf(55));
            g.drawRect(smX, listTop, ((optionWidth == 0) ? labelWidth : optionWidth), hb);
            if (first > 0) {
                DrawUtils.drawSmallIcon(g, ((optionWidth == 0) ? labelWidth : optionWidth) - 10, (y > (AppState.screenHeight / 2) ? listTop + 2 : y + 18));
            }
            if (last < choices.length - 1) {
                DrawUtils.drawAltIcon(g, ((optionWidth == 0) ? labelWidth : optionWidth) - 10, (y > (AppState.screenHeight / 2) ? y - 12 : listTop + hb - 12));
            }
        }
        return rowHeight + 2;
    }

    /**
     * Draws a subsection label and returns its size.
     *
     * @param g Context to draw the label on.
     * @param text Contents of the label.
     * @param y Y-offset of the label.
     */
    private int drawLabel(Graphics g, String text, int y) {
        g.setColor(DrawUtils.sizeOf(48));
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(
            text,
            4,
            ((y + (textHeight / 2)) - (AppState.getFontHeight(g) / 2)),
            Graphics.LEFT | Graphics.TOP);
        return textHeight + 1;
    }

    /**
     * Draws a field and returns its size. aka row.
     *
     * @param g Context to draw the row on.
     * @param type Type of the row (text field, password field, selector row, "+" entry).
     * @param subtitle Text drawn in the row.
     * @param subvalue Value drawn instead of the text in a selector row, if not empty.
     * @param text Label of the row (not drawn).
     * @param y Y-offset of the row.
     * @param selected Whether the row is selected.
     */
    private int drawRow(Graphics g, int type, String subtitle, String subvalue, String text, int y, boolean selected) {

        switch (type) {
            case 9:
                // The "+" entry starts its box at x 16, leaving room for the sign at x 6.
                DrawUtils.fillRectWithBorder(g, 16, 4 + labelWidth, y, y + rowHeight, DrawUtils.sizeOf(49), DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));

                g.setColor(DrawUtils.sizeOf(48));
                g.drawString("+", 6, y + 2, Graphics.LEFT | Graphics.TOP);

                break;

            default:
                DrawUtils.fillRectWithBorder(g, 4, 4 + labelWidth, y, y + rowHeight, DrawUtils.sizeOf(49), DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));
        }

        if (selected) {
            if (type == 9) {
                DrawUtils.drawFrame(g, 16, 4 + labelWidth, y, y + rowHeight);
            } else {
                DrawUtils.drawFrame(g, 4, 4 + labelWidth, y, y + rowHeight);
            }
        }

        // A null or empty subtitle leaves the box empty.
        if (subtitle != null && subtitle.length() > 0) {
            g.setColor(DrawUtils.sizeOf(47));
            String displayString = subtitle;

            // Passwords show one asterisk per character, so the length is visible but not the
            // text.
            if (type == 1) {
                // Hand code for asterisk rendering - bullet dot characters will tend to vary too greatly
                StringBuffer displayStringBuffer = new StringBuffer();
                for (int i = 0; i < subtitle.length(); i++) {
                    displayStringBuffer.append('*');
                }
                displayString = displayStringBuffer.toString();
            }

            // Selector rows show subvalue when it is non-empty, otherwise the subtitle, and leave
            // 18 pixels for the arrow sprite.
            if (type == 3) {
                g.drawString(DrawUtils.ellipsize((!DrawUtils.isEmpty(subvalue)) ? subvalue : displayString, labelWidth - 12 - 6, g),
                    6,
                    ((y + (rowHeight / 2)) - (AppState.getFontHeight(g) / 2)),
                    Graphics.LEFT | Graphics.TOP);
            } else if (type == 9) {

                g.drawString(DrawUtils.ellipsize(displayString, labelWidth - 12 - 4, g),
                    18,
                    ((y + (rowHeight / 2)) - (AppState.getFontHeight(g) / 2)),
                    Graphics.LEFT | Graphics.TOP);
            } else {

                g.drawString(DrawUtils.ellipsize(displayString, labelWidth - 4, g),
                    6,
                    ((y + (rowHeight / 2)) - (AppState.getFontHeight(g) / 2)),
                    Graphics.LEFT | Graphics.TOP);
            }
        }
        if (type == 3) {
            DrawUtils.drawSpriteCell(g, 6, 4 + labelWidth - 12 - 2, y + (rowHeight / 2) - (12 / 2) + 1, Graphics.LEFT | Graphics.TOP);
        }

        return rowHeight + 2;
    }

    /**
     * Draws image line and returns its size.
     *
     * @param g Context to draw the row on.
     * @param str Text drawn in the field above the image.
     * @param y Y-offset of the row.
     * @param selected Whether the line is selected.
     */
    private int drawImageLine(Graphics g, String str, int y, boolean selected) {

        // The image is decoded from dataSource on every call and imageHeight is refreshed, so
        // measureItem uses the height from the latest paint.
        Image image = Image.createImage(
            dataSource.getBytes((short) 3),
            0,
            dataSource.getBytes((short) 3).length
        );

        imageHeight = image.getHeight();

        // The text box spans half the field width: with a 240-pixel screen, labelWidth is 214 and
        // the box ends at x 109.
        DrawUtils.fillRectWithBorder(g, 4, (4 + labelWidth) / 2, y + 1, y + 1 + rowHeight, DrawUtils.sizeOf(49), DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));
        if (selected) {
            DrawUtils.drawFrame(g, 4, (4 + labelWidth) / 2, y + 1, y + rowHeight);
        }

        if (str != null && str.length() > 0) {
            g.setColor(DrawUtils.sizeOf(47));

            g.drawString(DrawUtils.ellipsize(str, labelWidth - 4, g),
                6,
                y + 1,
                Graphics.LEFT | Graphics.TOP);
        }
        g.drawImage(image, 4, y + rowHeight + 3, Graphics.LEFT | Graphics.TOP);
        // The returned height covers the row, a 3-pixel gap and the image.
        return rowHeight + imageHeight + 3;
    }

    /**
     * Draws a title button with specified label and coords.
     *
     * @param g Context to draw the button on.
     * @param text Contents of the button.
     * @param x X-offset of the button.
     * @param y Y-offset of the button.
     * @param selected Whether the button is selected.
     */
    private int drawTitleBar(Graphics g, String text, int x, int y, boolean selected) {

        int right = x + g.getFont().stringWidth(text) + 10;
        int height = fieldHeight;
        DrawUtils.drawBevel(g, x, right, y, y + height, DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));

        // Gradient highlight inside the bevel
        highlightColors = DrawUtils.interpolateColors(DrawUtils.sizeOf(18), DrawUtils.sizeOf(19), y + height - y - 1);
        int colorIndex = 0;
        for (int k = y + 1; k <= (y + height - 1); k++) {
            g.setColor(highlightColors[colorIndex++]);
            g.drawLine(x + 1, k, right - 1, k);
        }

        if (selected) {
            DrawUtils.drawFrame(g, x, right, y, y + height);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(DrawUtils.sizeOf(20));
        // The text is centred vertically at y + (height - font height) / 2.
        g.drawString(
            text, x + 6, y + ((y + height) - y - AppState.getFontHeight(g)) / 2,
            Graphics.LEFT | Graphics.TOP);
        return fieldHeight + 2;
    }

    /** Draws an underlined link button, highlighted when selected. */
    private int drawButton(Graphics g, String text, int x, int y, boolean selected) {

        // Selected links get a filled background sized to the text. Both states use the underlined
        // font, and the plain small font is restored before returning.
        if (selected) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(DrawUtils.sizeOf(59));
            g.fillRect(x, y + 2, g.getFont().stringWidth(text) + 3, textHeight - 2);
            g.setColor(DrawUtils.sizeOf(60));
            g.drawString(text, x + 1, y + 3, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            g.setColor(DrawUtils.sizeOf(61));
            g.drawString(text, x + 1, y + 3, Graphics.LEFT | Graphics.TOP);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        return textHeight + 2;
    }

    /**
     * Sets cursor to the specified index.
     *
     * @param index Index to set the cursor to.
     */
    public synchronized void setCursor(int index) {
        // The window moves by one step only. Past the bottom, scrollOffset grows by one and the
        // target becomes the bottom item. Above the top, the target becomes the top item and the
        // bottom moves up by one.
        if (index > visibleEndIndex) {
            scrollOffset += 1;
            visibleEndIndex = index;
        } else if (index < scrollOffset) {
            scrollOffset = index;
            visibleEndIndex -= 1;
        }

        // The selection moves unless the target is a label or spacer at the very last index; the
        // window has moved either way.
        if (!(getItemType(index) == 2 || getItemType(index) == 4) || !(index == (getItemCount() - 1))) {
            selectedIndex = index;
        }
    }

    /**
     * Wraps provided string and creates a corresponding set of label items.
     *
     * @param text Text to split into items and place into items vector.
     */
    public synchronized void addWrappedText(String text) {

        int wordCount = 0;
        int start = 0;
        String word = "";
        String line = "";

        // Count the words
        if (text.length() > 0) {

            // The word count is spaces + 1: "a b  c" gives 4 words, one of them empty. Empty text
            // gives 0 words and so no items in the space-based path.
            do {
                wordCount++;
            } while ((start = text.indexOf(" ", start) + 1) > 0);
        }

        start = 0;

        // Setting 6 equal to "zh-CN" switches to per-character wrapping, which for empty text
        // yields one empty label.
        if (AppState.settings.getString((short) 6).equals("zh-CN")) {

            Vector vLines = wrapText(text, AppState.screenGraphics.getFont(), maxTextWidth);
            for (int i = 0; i < vLines.size(); i++) {
                items.addElement(new MenuItem(false, null, 2, vLines.elementAt(i).toString()));
            }
        } else {
            for (int i = 0; i < wordCount; i++) {

                if (i < wordCount - 1) {

                    word = text.substring(start, text.indexOf(" ", start));
                    start = text.indexOf(" ", start) + 1;
                } else {

                    word = text.substring(start, text.length());
                }

                // Greedy packing: words join the line while it fits maxTextWidth. A single word
                // wider than that becomes its own line, unbroken.
                if (line.length() > 0 &&
                    AppState.screenGraphics.getFont().stringWidth
                    (
                        new StringBuffer(line)
                        .append(" ")
                        .append(word)
                        .toString()
                    ) <= maxTextWidth) {
                    line = line.concat(new StringBuffer(" ").append(word).toString());
                } else if (line.length() == 0 &&
                    AppState.screenGraphics.getFont().stringWidth(word) <= maxTextWidth) {

                    line = line.concat(word);
                } else {
                    // Flush this line to the screen.
                    if (line != null && line.length() > 0) {
                        items.addElement(new MenuItem(false, null, 2, line));
                    }
                    line = word;
                }

                // The last word always flushes the line being built.
                if (i + 1 == wordCount) {
                    items.addElement(new MenuItem(false, null, 2, line));
                }
            }
        }
    }

    /**
     * Splits a string into lines that fit the given width.
     *
     * @param str Text to split.
     * @param font Font used to measure the text.
     * @param maxWidth Maximum line width.
     * @return Vector of line strings.
     */
    public Vector wrapText(String str, Font font, int maxWidth) {

        Vector strings = new Vector();
        int start = 0;
        int after = 0;
        int strlen = str.length();
        //Parse the string and break into lines
        for (int loop = 0; loop <= strlen; loop++) {
            // Reaching the end adds the remainder, so an empty str yields one empty string.
            if (loop >= str.length()) {
                after = loop;
                strings.addElement(str.substring(start, after));
                break;
            } else if (font.stringWidth(str.substring(start, loop)) <= maxWidth && font.stringWidth(str.substring(start, loop + 1)) > maxWidth) {
                //Need to wrap a line
                //if the last character is a CJK character, break right there:
                if (str.charAt(loop - 1) >= 19968 && (str.charAt(loop - 1) <= 40869)) {
                    after = loop;
                    strings.addElement(str.substring(start, after));
                    start = after;
                } else {
                    //Backup until White Space, but not past the line's first character
                    int end = loop;
                    while (loop > start + 1 && str.charAt(loop) != ' ' && str.charAt(loop - 1) != ' ') {
                        loop--;
                    }
                    if (loop == start + 1 && str.charAt(loop) != ' ') {
                        // No space in the line: break inside the word.
                        loop = end;
                        strings.addElement(str.substring(start, loop));
                        start = loop;
                    } else if (str.charAt(loop) == ' ') {
                        after = loop;
                        strings.addElement(str.substring(start, after));
                        loop++;
                        start = loop;
                    } else if (str.charAt(loop - 1) == ' ') {
                        after = loop;
                        strings.addElement(str.substring(start, after));
                        start = after;
                    }
                }
            }
        }
        return strings;
    }

    /**
     * Wraps provided string into a choice item, followed by label items for
     * the rest of the text.
     *
     * @param text Text to split into items and place into items vector.
     * @param flag Whether the choice is checked.
     * @param value Corresponding value.
     */
    public synchronized void addWrappedChoice(String text, boolean flag, String value) {

        if (AppState.settings.getString((short) 6).equals("zh-CN")) {
            // The width leaves 23 pixels for the check box and its gap: 12 + 6 + 1 + 4.
            Vector vLines = wrapText(text, AppState.screenGraphics.getFont(), (maxTextWidth - (12 + 6 + 1) - 4));

            for (int i = 0; i < vLines.size(); i++) {
                if (i == 0) {
                    // The first wrapped line is the flagged choice; the rest are labels.
                    items.addElement(new MenuItem(true, flag, value, 6, vLines.elementAt(i).toString()));
                } else {
                    items.addElement(new MenuItem(false, null, 2, vLines.elementAt(i).toString()));
                }
            }
        } else {
            int wordCount = 0;
            int start = 0;
            String word = "";
            String line = "";
            boolean first = true;
            // Count the words
            if (text.length() > 0) {
                do {
                    wordCount++;
                } while ((start = text.indexOf(" ", start) + 1) > 0);
            }
            start = 0;
            for (int i = 0; i < wordCount; i++) {
                if (i < wordCount - 1) {
                    word = text.substring(start, text.indexOf(" ", start));
                    start = text.indexOf(" ", start) + 1;
                } else {
                    word = text.substring(start, text.length());
                }
                // The first line is the choice itself, the rest of the text follows as a label
                if (line.length() > 0 && AppState.screenGraphics.getFont().stringWidth(new StringBuffer(line).append(" ").append(word).toString()) <= (maxTextWidth - (12 + 6 + 1) - 4)) {
                    line = line.concat(new StringBuffer(" ").append(word).toString());
                } else if (line.length() == 0 && AppState.screenGraphics.getFont().stringWidth(word) <= (maxTextWidth - (12 + 6 + 1) - 4)) {
                    line = line.concat(word);
                } else {
                    // The first word that doesn't fit ends the choice line, and the rest of the
                    // text follows as wrapped labels: "Remember my password", fitting up to "my",
                    // gives the choice "Remember my" and the label "password". If even the first
                    // word doesn't fit, the choice line is empty and the whole text follows.
                    if (first) {
                        items.addElement(new MenuItem(first, flag, value, 6, line));
                        if (!line.trim().equals(text.trim())) {
                            addWrappedText(text.substring(line.length()));
                        }
                        break;
                    } else {
                        items.addElement(new MenuItem(false, null, 2, line));
                        first = false;
                    }
                    line = word;
                }
                if (i + 1 == wordCount) {
                    if (first) {
                        items.addElement(new MenuItem(first, flag, value, 6, line));
                        if (!line.trim().equals(text.trim())) {
                            addWrappedText(text.substring(line.length()));
                        }
                        break;
                    } else {
                        items.addElement(new MenuItem(false, null, 2, line));
                        first = false;
                    }
                }
            }
        }
    }

    /** Returns the text of the option whose value is "0", or null. */
    public String findDefaultText(MenuItem item) {
        for (int k = 0; k < item.options.length; k++) {
            // Every option value must be non-null. Placeholders carry "0", like index 0 of the day
            // and month lists.
            if (item.options[k].value.equals("0")) {
                return item.options[k].text;
            }
        }
        return null;
    }

    /** Adds an options list; the list starts closed regardless of the inactive argument. */
    public synchronized void addOptions(int offset, OptionItem[] choices, boolean inactive, int ow) {
        // Every call needs a matching count in slotCount, which the paint methods use to size
        // their slot arrays.
        items.addElement(new MenuItem(true, 12, offset, offset, choices, false, ow));
    }
}
