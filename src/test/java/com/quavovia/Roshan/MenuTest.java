/*
 * Tests MenuScreen forms built from "/form.txt", which setUp installs as the static data source:
 * the items each screen type builds, selection and scrolling, option lists, text wrapping by words
 * and by characters, and pixel-level layout. Each helper screen is painted once into a
 * screen-sized off-screen image right after it is built. Later paints go through an image read
 * back as pixels. tearDown puts back every static value the tests change: setting 6 to "en", the
 * extended options, the last input, the connection mode, the background tile and the app's message
 * screen.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.DataStore;
import unnamed.ListEntry;
import unnamed.MenuItem;
import unnamed.MenuScreen;

/**
 * The form screens, built and painted with the started app's strings and metrics.
 */
public class MenuTest
{
    /**
     * The selectable item types, each padded with spaces so that a search for " 1 " cannot match
     * inside " 10 " or " 16 ".
     */
    private static final String SELECTABLE = " 0 1 3 5 9 10 12 16 ";

    private AppState app;

    @Before
    public void setUp() throws Exception
    {
        app = Started.app();
        MenuScreen.dataSource = new DataStore("/form.txt");
    }

    @After
    public void tearDown() throws Exception
    {
        Started.put(AppState.settings, 6, "en");
        AppState.extendedOptions = false;
        AppState.lastInput = null;
        Main.mode = Main.httpMode;
        DrawUtils.backgroundTile = null;
        app.menuScreen = null;
    }

    private static MenuScreen screen(int type, String text, Vector choices)
    {
        MenuScreen screen = new MenuScreen("Title", type, text, choices);
        screen.paint(Image.createImage(AppState.screenWidth, AppState.screenHeight).getGraphics());
        return screen;
    }

    private static int[] paint(MenuScreen screen)
    {
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        screen.paint(image.getGraphics());
        return Started.pixels(image);
    }

    private static String labels(MenuScreen screen, int type)
    {
        String s = "";
        // Each label gets a leading "|", so two labels read "|one|two".
        for(int i = 0; i < screen.getItemCount(); ++i)
            if(screen.getItemType(i) == type)
                s += "|" + screen.getItemLabel(i);
        return s;
    }

    private static int find(MenuScreen screen, int type)
    {
        for(int i = 0; i < screen.getItemCount(); ++i)
            if(screen.getItemType(i) == type)
                return i;
        return -1;
    }

    @Test
    public void everyScreenTypeBuildsAndPaints()
    {
        Vector groups = new Vector();
        groups.addElement(new ListEntry("Family", 4));
        // For each screen type the initial selection must be a selectable item. Types 15, 18, 36
        // and 49 instead start at index 0.
        int[] types = { 1, 9, 13, 14, 15, 17, 18, 22, 23, 30, 36, 40, 41, 43, 49, 52, 53, 54, 57 };
        for(int t = 0; t < types.length; ++t) {
            MenuScreen screen = screen(types[t], DrawUtils.getStringResource(203), groups);
            int selected = screen.getSelectedIndex();
            if(types[t] == 15 || types[t] == 18 || types[t] == 36 || types[t] == 49)
                assertEquals(0, selected);
            else
                assertTrue("screen " + types[t], SELECTABLE.indexOf(" " + screen.getItemType(selected) + " ") != -1);
        }

        assertTrue(labels(screen(1, null, null), 2).startsWith("|Ver: " + Main.version + "|Build: "));
        // The connection screen shows the default server and port as the subtitles of items 1 and
        // 4. Item 6 is active only in direct mode, and item 7 is active in HTTP mode.
        MenuScreen connection = screen(13, null, null);
        assertEquals(Defaults.server, connection.getItemSubtitle(1));
        assertEquals(Defaults.port, connection.getItemSubtitle(4));
        assertFalse(connection.isItemActive(6));
        assertTrue(connection.isItemActive(7));
        Main.mode = Main.directMode;
        assertTrue(screen(13, null, null).isItemActive(6));

        // lastInput prefills the first type-0 item of screens 14 and 40. extendedOptions adds
        // exactly four items to screen 17.
        AppState.lastInput = "bob";
        MenuScreen search = screen(14, null, null);
        assertEquals("bob", search.getItemSubtitle(find(search, 0)));
        MenuScreen chat = screen(40, null, null);
        assertEquals("bob", chat.getItemSubtitle(find(chat, 0)));
        int plain = screen(17, null, null).getItemCount();
        AppState.extendedOptions = true;
        assertEquals(plain + 4, screen(17, null, null).getItemCount());

        // The blank line and the trailing newline give no extra type-2 labels, so the text yields
        // exactly "one" and "two".
        assertEquals("|one|two", labels(screen(18, "one\n\ntwo\n", null), 2));
        assertEquals(4, screen(36, "one\n\ntwo", null).getItemType(1));
        assertTrue(screen(22, DrawUtils.getStringResource(203), null).getItemCount() > screen(22, "", null).getItemCount());

        // The days list has 32 options, with index 31 reading "31". The list four items later
        // selects the option whose text is resource 343.
        MenuScreen form = screen(30, null, null);
        assertEquals("someone@example.com", form.getItemSubtitle(find(form, 9)));
        MenuItem days = (MenuItem)form.items.elementAt(find(form, 12));
        assertEquals(32, days.options.length);
        assertEquals("31", days.options[31].text);
        MenuItem years = (MenuItem)form.items.elementAt(find(form, 12) + 4);
        assertEquals(DrawUtils.getStringResource(343), years.options[years.selectedOption].text);

        // Option 2 takes its value "4" from the id of the ListEntry passed in.
        MenuItem choices = (MenuItem)screen(52, null, groups).items.elementAt(6);
        assertEquals("4", choices.options[2].value);
        assertEquals(2, ((MenuItem)screen(57, "bob", new Vector()).items.elementAt(3)).options.length);
    }

    @Test
    public void movingSkipsLabelsScrollsAndDrivesOptionLists() throws Exception
    {
        // Moving down from 1 skips straight to 4 and moving up returns to 1. Twenty moves stop at
        // the last item, and by then the screen has scrolled.
        MenuScreen login = screen(15, null, null);
        login.moveDown();
        assertEquals(1, login.getSelectedIndex());
        login.moveDown();
        assertEquals(4, login.getSelectedIndex());
        login.moveUp();
        assertEquals(1, login.getSelectedIndex());
        for(int i = 0; i < 20; ++i)
            login.moveDown();
        assertEquals(login.getItemCount() - 1, login.getSelectedIndex());
        assertTrue(Started.field(login, "scrollOffset") > 0);
        int bottom = Started.field(login, "scrollOffset");
        // scrollUp and scrollDown each shift the offset by one step.
        login.scrollUp();
        assertEquals(bottom - 1, Started.field(login, "scrollOffset"));
        login.scrollDown();
        assertEquals(bottom, Started.field(login, "scrollOffset"));
        paint(login);

        MenuScreen form = screen(30, null, null);
        int days = find(form, 12);
        while(form.getSelectedIndex() != days)
            form.moveDown();
        // While the list is active, moves change its option instead of the selection. Up from 0
        // stays 0, two downs reach 2, a save then one more down gives 3, and a restore returns to
        // 2.
        form.setItemActive(days, true);
        form.moveUp();
        assertEquals(0, ((MenuItem)form.items.elementAt(days)).selectedOption);
        form.moveDown();
        form.moveDown();
        form.saveItemState(days);
        form.moveDown();
        assertEquals(3, ((MenuItem)form.items.elementAt(days)).selectedOption);
        paint(form);
        form.restoreItemState(days);
        assertEquals(2, ((MenuItem)form.items.elementAt(days)).selectedOption);
        // Forty downs stop at option 31, and the selection stays on the list.
        for(int i = 0; i < 40; ++i)
            form.moveDown();
        assertEquals(31, ((MenuItem)form.items.elementAt(days)).selectedOption);
        assertEquals(days, form.getSelectedIndex());
    }

    @Test
    public void updateValuesFillsTheLoginAndPicksTheFirstEmptyField()
    {
        MenuScreen signIn = screen(22, "", null);
        // updateValues fills item 1 and selects the first empty field. An empty password selects
        // item 4, a name of only spaces counts as empty and selects item 1, and with both filled a
        // type-5 item is selected.
        signIn.updateValues("bob", "");
        assertEquals("bob", signIn.getItemSubtitle(1));
        assertEquals(4, signIn.getSelectedIndex());
        signIn.updateValues(" ", "secret");
        assertEquals(1, signIn.getSelectedIndex());
        signIn.updateValues("bob", "secret");
        assertEquals("secret", signIn.getItemSubtitle(4));
        assertEquals(5, signIn.getItemType(signIn.getSelectedIndex()));
    }

    private static void assertLinesFit(MenuScreen screen, int from, int width)
    {
        // Every label from index from onward must fit the width measured with the shared
        // small-font Graphics.
        for(int i = from; i < screen.getItemCount(); ++i)
            assertTrue(screen.getItemLabel(i), AppState.screenGraphics.getFont().stringWidth(screen.getItemLabel(i)) <= width);
    }

    @Test
    public void textWrapsByWordsOrByCharacters() throws Exception
    {
        MenuScreen screen = screen(49, null, null);
        int before = screen.getItemCount();
        // The lines rejoined with single spaces must give back the text, so the breaks fall on the
        // spaces. A choice short enough to fit becomes one type-6 item.
        screen.addWrappedText("Please enter the screen name of the person you would like to chat with");
        screen.addWrappedChoice("Keep me signed in", true, "v");
        assertLinesFit(screen, before, AppState.screenWidth - 6);
        String joined = screen.getItemLabel(before);
        for(int i = before + 1; screen.getItemType(i) == 2; ++i)
            joined += " " + screen.getItemLabel(i);
        assertEquals("Please enter the screen name of the person you would like to chat with", joined);
        assertEquals(6, screen.getItemType(screen.getItemCount() - 1));
        assertEquals("Keep me signed in", screen.getItemLabel(screen.getItemCount() - 1));

        // Language "zh-CN" switches to breaking between characters. Each line must be the next
        // part of the text, and it must be full: adding one more character would pass screenWidth
        // - 6.
        Started.put(AppState.settings, 6, "zh-CN");
        String chinese = "\u4f60\u597d\u4e16\u754c\u4f60\u597d\u4e16\u754c\u4f60\u597d\u4e16\u754c\u4f60\u597d\u4e16\u754c\u4f60\u597d\u4e16\u754c";
        MenuScreen zh = screen(49, null, null);
        before = zh.getItemCount();
        zh.addWrappedText(chinese + chinese);
        int choice = zh.getItemCount();
        zh.addWrappedChoice(chinese, false, "v");
        assertLinesFit(zh, before, AppState.screenWidth - 6);
        String rest = chinese + chinese;
        for(int i = before; i < choice; ++i) {
            String line = zh.getItemLabel(i);
            assertTrue(line, rest.startsWith(line));
            rest = rest.substring(line.length());
            assertTrue(line, rest.length() == 0 || AppState.screenGraphics.getFont().stringWidth(line + rest.charAt(0)) > AppState.screenWidth - 6);
        }
        assertEquals("", rest);
        // A wrapped choice keeps type 6 on its first line, and its continuation lines are type-2
        // labels.
        assertEquals(6, zh.getItemType(choice));
        for(int i = choice + 1; i < zh.getItemCount(); ++i)
            assertEquals(2, zh.getItemType(i));
    }

    @Test
    public void aLongChoiceWrapsAllItsLines()
    {
        MenuScreen screen = screen(49, null, null);
        int before = screen.getItemCount();
        String text = "Let this contact see my status and my profile and the rooms that I am in right now";
        screen.addWrappedChoice(text, true, "v");
        // The long choice needs at least three lines, and all of them must be kept in order.
        assertTrue(screen.getItemCount() - before >= 3);
        assertLinesFit(screen, before, AppState.screenWidth - 6);
        String joined = "";
        for(int i = before; i < screen.getItemCount(); ++i)
            joined += (i > before ? " " : "") + screen.getItemLabel(i);
        assertEquals(text, joined);
    }

    /**
     * The timeout stops the test if wrapping never finishes. A word wider than 80 pixels is split
     * inside the word, and concatenating the lines with no separator must give back the text, so
     * no character is lost or added.
     */
    @Test(timeout = 10000)
    public void aWordWiderThanTheLineIsBrokenInside()
    {
        MenuScreen screen = screen(49, null, null);
        // after a space, and with no space at all
        String[] texts = { "go http://localhost/a/very/long/address/that/does/not/fit", "\u4f60\u597dlocalhost/a/very/long/address" };
        for(int t = 0; t < texts.length; ++t) {
            Vector lines = screen.wrapText(texts[t], AppState.smallFont, 80);
            String joined = "";
            for(int i = 0; i < lines.size(); ++i) {
                assertTrue(AppState.smallFont.stringWidth((String)lines.elementAt(i)) <= 80);
                joined += lines.elementAt(i);
            }
            assertEquals(texts[t], joined);
        }
    }

    @Test
    public void theLinksOfTheSignInScreenScrollIntoView() throws Exception
    {
        int height = AppState.screenHeight;
        // The screen height is static, so it is restored in finally. On a 182-pixel screen, eight
        // downs reach a type-10 link.
        AppState.screenHeight = 182;
        try {
            MenuScreen login = new MenuScreen("Title", 15, null, null);
            for(int i = 0; i < 8; ++i)
                login.moveDown();
            assertEquals(10, login.getItemType(login.getSelectedIndex()));
            int[] rgb = paint(login);
            // the selected link's fill, right of its text
            int x = 8 + Font.getFont(64, 4, 8).stringWidth(login.getItemLabel(login.getSelectedIndex()));
            int run = 0;
            int longest = 0;
            for(int y = 0; y < AppState.screenHeight; ++y) {
                run = rgb[y * AppState.screenWidth + x] == DrawUtils.sizeOf(59) ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
            assertEquals(AppState.screenGraphics.getFont().getHeight(), longest);
        } finally {
            AppState.screenHeight = height;
        }
    }

    @Test
    public void anUpwardDropDownSitsOnItsRow()
    {
        Vector groups = new Vector();
        groups.addElement(new ListEntry("Family", 4));
        MenuScreen add = screen(52, null, groups);
        add.moveDown();
        add.moveDown();
        // Two downs reach the type-12 list, which is then opened. Scanning downward from
        // mid-screen at x 4 finds colour 52 on the closed row, and two pixels above it at x 20
        // must be colour 54.
        assertEquals(12, add.getItemType(add.getSelectedIndex()));
        add.setItemActive(add.getSelectedIndex(), true);
        int[] rgb = paint(add);
        // the closed row's bevel; the lowest option lies right above the row
        int y = AppState.screenHeight / 2;
        while(rgb[y * AppState.screenWidth + 4] != DrawUtils.sizeOf(52))
            y++;
        assertEquals(DrawUtils.sizeOf(54), rgb[(y - 2) * AppState.screenWidth + 20]);
    }

    @Test
    public void aBottomAnchoredScreenStacksItemsOfMixedHeights() throws Exception
    {
        MenuScreen login = screen(15, null, null);
        // Moving to the last item sets drawFromBottom. The scans then find the top of the last
        // link's colour-59 fill, and above it the colour-53 edge.
        for(int i = 0; i < 20 && login.getSelectedIndex() < login.getItemCount() - 1; ++i)
            login.moveDown();
        assertEquals(1, Started.field(login, "drawFromBottom"));
        int[] rgb = paint(login);
        int w = AppState.screenWidth;
        // the last link's fill, then the lower edge of the title bar above the three spacers and
        // two links between them
        int y = AppState.screenHeight - 1;
        while(rgb[y * w + 6] != DrawUtils.sizeOf(59))
            y--;
        while(rgb[(y - 1) * w + 6] == DrawUtils.sizeOf(59))
            y--;
        int fillTop = y;
        while(rgb[y * w + 8] != DrawUtils.sizeOf(53))
            y--;
        int textHeight = AppState.screenGraphics.getFont().getHeight() + 2;
        // The gap must be 2 + 3 × 3 + 2 × (textHeight + 2) + 2. With a 12-pixel font, textHeight
        // is 14 and the gap is 45.
        assertEquals(2 + 3 * 3 + 2 * (textHeight + 2) + 2, fillTop - y);
    }

    @Test
    public void paintLeavesTheBorderAndDrawsTheCorners()
    {
        // Even with a background tile set, three pixels must keep colour 124: one on the left
        // edge, one near the top-left corner of the content, and one near the bottom-right corner.
        DrawUtils.backgroundTile = Image.createImage(6, 6);
        int[] rgb = paint(screen(49, null, null));
        int w = AppState.screenWidth;
        int top = AppState.titleBarHeight + 6;
        assertEquals(DrawUtils.sizeOf(124), rgb[(top + 20) * w]);
        assertEquals(DrawUtils.sizeOf(124), rgb[(top + 2) * w + 2]);
        assertEquals(DrawUtils.sizeOf(124), rgb[(AppState.screenHeight - 3) * w + w - 3]);
    }

    @Test
    public void theMessageScreenShowsTheTextAndReturns()
    {
        AppState.currentScreen = 10;
        // The icon, kind and timeout are not used, and the text becomes a single label. The pixel
        // at (1, 1) must be the second step of the gradient from colour 62 to 63 over
        // titleBarHeight + 6 rows. FIRE clears the screen and restores screen 50.
        app.showMessage("Server is down", 43, "Notice", 50, 2, -1);
        assertEquals("Notice", app.menuScreen.title);
        assertEquals("|Server is down", labels(app.menuScreen, 2));
        int[] rgb = Started.paint(app);
        assertEquals(DrawUtils.interpolateColors(DrawUtils.sizeOf(62), DrawUtils.sizeOf(63), AppState.titleBarHeight + 6)[1],
                     rgb[AppState.screenWidth + 1]);
        Started.press(app, Canvas.FIRE);
        assertNull(app.menuScreen);
        assertEquals(50, AppState.currentScreen);
        AppState.currentScreen = 10;
    }

    @Test
    public void upAndDownScrollALongMessage() throws Exception
    {
        // Fourteen lines cannot all fit, so DOWN scrolls and UP returns the offset to 0. The
        // message is painted once before the keys are pressed.
        app.showMessage("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14", 43, "Notice", 10, 2, -1);
        Started.paint(app);
        Started.press(app, Canvas.DOWN);
        assertTrue(Started.field(app.menuScreen, "scrollOffset") > 0);
        Started.press(app, Canvas.UP);
        assertEquals(0, Started.field(app.menuScreen, "scrollOffset"));
    }
}
