/*
 * Tests ChatTabs through the started app: opening, focusing and closing tabs, routing incoming
 * messages and notices, keeping the five-tab visible window, and the unread counter. The app's
 * state partly lives in static fields and survives between tests, so setUp empties the tabs, drops
 * any message screen and zeroes the unread state, and tearDown clears the icon sheet and the tree.
 * The helpers build contacts whose kind-1 screen name is the lower-cased name, wrap receiveMessage
 * with fixed trailing arguments, and read the private window bounds as "first-last".
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ActionTarget;
import unnamed.ChatTabs;
import unnamed.Contact;
import unnamed.MenuItem;

/**
 * The chat tabs as the started app joins them.
 */
public class ChatTest
{
    private AppState app;
    private ChatTabs tabs;

    @Before
    public void setUp() throws Exception
    {
        // AppState.hasUnread and currentScreen are static, so the resets below stop one test's
        // leftovers from deciding another's assertions.
        app = Started.app();
        tabs = app.chatTabs;
        app.menuScreen = null;
        tabs.reset();
        app.pendingCount = 0;
        AppState.hasUnread = false;
    }

    @After
    public void tearDown()
    {
        DrawUtils.iconSheet = null;
        app.treeMenu.clear();
    }

    private Contact contact(String name, int number)
    {
        Contact c = new Contact(name, number, 1, 1);
        // Key 57 sets the kind-1 screen name, so a chat of kind 1 with this peer matches the name
        // "alice".
        c.setAttribute(57, name.toLowerCase());
        return c;
    }

    private ActionTarget chat(String name)
    {
        // Number -1 is a number that no contact added in these tests has.
        return new ActionTarget(contact(name, -1), 1, null, 1, app);
    }

    private void addChats(int count)
    {
        for(int i = 0; i < count; ++i)
            tabs.addTab(3, chat("C" + i), false);
    }

    private void receive(int peerId, String text, int kind, String name, String group, int groupKind, String room)
    {
        tabs.receiveMessage(1, peerId, text, kind, name, group, groupKind, room, null, (short)0, 0, -1, null);
    }

    private static String last(ActionTarget target, int part)
    {
        // Part 1 is the sender and part 2 the text, following the message layout of ActionTarget.
        return (String)((Object[])target.messages.lastElement())[part];
    }

    private String visible() throws Exception
    {
        // Reads the private window bounds. For example, "3-7" means tabs 3 through 7 are shown.
        return Started.field(tabs, "firstVisible") + "-" + Started.field(tabs, "lastVisible");
    }

    @Test
    public void openAndFocusAContactsChat()
    {
        Contact alice = contact("Alice", 7);
        // Toggling a contact with no tab adds a type-3 tab after tab 0, selects it and switches to
        // screen 6.
        tabs.toggleTab(alice, 1, 1);
        assertEquals(2, tabs.tabs.size());
        assertEquals(3, tabs.typeAt(1));
        assertEquals(1, tabs.selectedIndex);
        assertEquals(6, AppState.currentScreen);

        // Moving off the tab and then highlighting it raises the pending count. Toggling the same
        // contact again focuses the existing tab instead of adding one, and clears its highlight.
        tabs.moveSelection(1);
        tabs.setTabHighlight(1, true);
        assertEquals(1, app.pendingCount);
        tabs.toggleTab(alice, 1, 1);
        assertEquals(2, tabs.tabs.size());
        assertEquals(1, tabs.selectedIndex);
        assertEquals(0, app.pendingCount);
        assertFalse(AppState.hasUnread);

        AppState.currentScreen = 10;
        // The row's type is 4, not 1, so FIRE takes the contact branch of keyPressed and opens a
        // third tab.
        app.treeMenu.insertItem(new MenuItem("Bob", 4, (short)50, 10, null, contact("Bob", 8)), false);
        Started.press(app, Canvas.FIRE);
        assertEquals(3, tabs.tabs.size());
        assertEquals("Bob", tabs.getTab(2).getDisplayName());
        assertEquals(2, tabs.selectedIndex);
        assertEquals(6, AppState.currentScreen);
    }

    @Test
    public void incomingMessagesFindOrOpenTheirTab()
    {
        app.contacts.addContact(contact("Alice", 7));
        // Two messages from contact 7 share one tab and raise the pending count only once. The
        // sender stored is the contact's name, "Alice", not the screen name.
        receive(7, "hi ", 1, "alice", "alice", 1, null);
        receive(7, "again", 1, "alice", "alice", 1, null);
        ActionTarget alice = tabs.getTab(1);
        assertEquals(3, tabs.typeAt(1));
        assertEquals(2, alice.messages.size());
        assertEquals("Alice", last(alice, 1));
        assertEquals("again", last(alice, 2));
        assertEquals(1, app.pendingCount);
        assertTrue(AppState.hasUnread);

        // A peer of -1 still gets a type-3 tab. Kind 4 gives a type-6 tab whose peer carries the
        // name as its kind-4 screen name, and a second kind-4 message reuses that tab.
        receive(-1, "yo", 1, "bob", "bob", 1, null);
        assertEquals(3, tabs.typeAt(2));
        receive(-1, "x", 4, "carl", "carl", 1, null);
        assertEquals(6, tabs.typeAt(3));
        assertEquals("carl", tabs.getTab(3).peer.groupId);
        receive(-1, "x2", 4, "carl", "carl", 1, null);
        assertEquals(2, tabs.getTab(3).messages.size());

        // Group kind 2 opens a type-4 room tab. Its sender is string resource 132 rather than
        // "dan", the selection stays on tab 0, and the four unselected tabs each count as pending.
        receive(-1, "welcome", 1, "dan", "lobby", 2, "lobby");
        assertEquals(4, tabs.typeAt(4));
        assertEquals(DrawUtils.getStringResource(132), last(tabs.getTab(4), 1));
        assertEquals(0, tabs.selectedIndex);
        assertEquals(4, app.pendingCount);

        // Group kind 3 opens a type-5 tab and selects it, so it adds nothing to the pending count,
        // and the second message reuses it.
        receive(-1, "hey", 1, "eve", "eve", 3, "chess");
        receive(-1, "hey again", 1, "eve", "eve", 3, "chess");
        assertEquals(5, tabs.typeAt(5));
        assertEquals(5, tabs.selectedIndex);
        assertEquals(2, tabs.getTab(5).messages.size());
        assertEquals(4, app.pendingCount);
    }

    @Test
    public void presenceIsPostedOnlyOnAChange()
    {
        Contact alice = contact("Alice", 7);
        tabs.addTab(3, new ActionTarget(alice, 1, null, 1, app), false);
        // The same status posts nothing. A change to 3 posts resource 161 with the name filled in,
        // under sender resource 149.
        tabs.setPeerStatus(7, 1);
        assertEquals(0, tabs.getTab(1).messages.size());
        tabs.setPeerStatus(7, 3);
        assertEquals(DrawUtils.fillPlaceholder(DrawUtils.getStringResource(161), "Alice"), last(tabs.getTab(1), 2));
        assertEquals(DrawUtils.getStringResource(149), last(tabs.getTab(1), 1));
    }

    @Test
    public void noticesReachTheirTabs()
    {
        tabs.addTab(3, chat("Al"), false);
        tabs.addTab(6, new ActionTarget(contact("Cy", -1), 4, null, 1, app), false);
        tabs.addTab(4, new ActionTarget(null, 1, "lobby", 2, app), false);
        // appendToTab finds a room by name and tab type and reports whether it found one.
        assertTrue(tabs.appendToTab("lobby", 4, 2, "topic", 0));
        assertFalse(tabs.appendToTab("nowhere", 4, 2, "topic", 0));
        // Counting messages per tab shows the private notice reaches only the type-3 tab. The
        // broadcast reaches all three tabs, but marks only the room offline, after which the room
        // refuses posts.
        tabs.appendToPrivateTabs("private", 2, 0);
        tabs.appendToAll("offline", 0);
        assertEquals("offline", last(tabs.getTab(1), 2));
        assertEquals(2, tabs.getTab(1).messages.size());
        assertEquals(1, tabs.getTab(2).messages.size());
        assertEquals(2, tabs.getTab(3).messages.size());
        assertFalse(tabs.getTab(3).online);
        assertFalse(tabs.getTab(3).post(1, "dan", "late", null, (short)0, 0, -1, null));
        assertTrue(tabs.getTab(1).online);
    }

    @Test
    public void switchingWrapsAndWakesTheThread() throws Exception
    {
        // Eight tabs, with five shown at a time. Moving left from 0 wraps to 7 with view 3-7, and
        // moving right from 7 wraps to 0 with view 0-4. Five RIGHT presses reach tab 5 and shift
        // the view to 1-5. LEFT back to 4 keeps that view.
        addChats(7);
        tabs.moveSelection(1);
        assertEquals(7, tabs.selectedIndex);
        assertEquals("3-7", visible());
        tabs.moveSelection(2);
        assertEquals(0, tabs.selectedIndex);
        assertEquals("0-4", visible());
        for(int i = 0; i < 5; ++i)
            Started.press(app, Canvas.RIGHT);
        assertEquals("1-5", visible());
        Started.press(app, Canvas.LEFT);
        assertEquals(4, tabs.selectedIndex);
        assertEquals("1-5", visible());

        // Selecting tab 0 returns to the tree screen and sets needsRefresh. The loop waits up to
        // 100 × 20 ms for it to be cleared without any further call from the test.
        tabs.setSelected(0);
        assertEquals(10, AppState.currentScreen);
        assertTrue(tabs.needsRefresh);
        for(int i = 0; i < 100 && tabs.needsRefresh; ++i)
            Thread.sleep(20);
        assertFalse(tabs.needsRefresh);
    }

    @Test
    public void closeAndConvertTabs()
    {
        tabs.addTab(3, chat("Al"), false);
        tabs.addTab(5, new ActionTarget(null, 1, "chess", 3, app), false);
        // Adding the status tab with selection switches to screen 48. Removing it selects tab 2,
        // the last remaining tab, and switches to screen 6.
        tabs.addTab(7, null, true);
        assertEquals(48, AppState.currentScreen);
        tabs.removeStatusTab();
        assertEquals(3, tabs.tabs.size());
        assertEquals(2, tabs.selectedIndex);
        assertEquals(6, AppState.currentScreen);

        // Closing the chat with screen name "al" turns its tab into a type-4 room named "Room 1"
        // with no peer and group kind 2.
        tabs.markTabClosed("Room 1", "al");
        assertEquals(4, tabs.typeAt(1));
        assertEquals("Room 1", tabs.getTab(1).name);
        assertNull(tabs.getTab(1).peer);
        assertEquals(2, tabs.getTab(1).getGroupKind());

        tabs.appendToAll("lost", 0);
        // After the broadcast marks both rooms offline, rejoining brings back only the type-5 tab.
        tabs.rejoinChatrooms();
        assertTrue(tabs.getTab(2).online);
        assertFalse(tabs.getTab(1).online);

        // Removing tab 1 while tab 2 is selected shifts the selection down to 1, which is the
        // former tab 2.
        tabs.removeTab(1);
        assertEquals(2, tabs.tabs.size());
        assertEquals(1, tabs.selectedIndex);
        assertEquals("chess", tabs.getTab(1).name);
    }

    @Test
    public void theTwentySeventhTabIsRefused()
    {
        // Tab 0 plus 25 chats makes 26 tabs. The 27th is refused with a message titled resource
        // 117, and the cleared menuScreen stays null after the second refusal.
        addChats(25);
        assertNull(app.menuScreen);
        assertFalse(tabs.addTab(3, chat("X"), false));
        assertNotNull(app.menuScreen);
        assertEquals(DrawUtils.getStringResource(117), app.menuScreen.title);
        app.menuScreen = null;
        assertFalse(tabs.addTab(3, chat("Y"), false));
        assertNull(app.menuScreen);
        assertEquals(26, tabs.tabs.size());
    }

    @Test
    public void paintShowsTheChat()
    {
        tabs.toggleTab(contact("Alice", 7), 1, 1);
        // Painted once before the post so that the second paint shows the chat with the new
        // message.
        Started.paint(app);
        tabs.getTab(1).post(1, "Alice", "Hello there, how are you doing today?", null, (short)0, 0, -1, null);
        int[] rgb = Started.paint(app);
        int w = AppState.screenWidth;
        int text = 0;
        // Counts pixels in the two text rows just above screenHeight - 2 that differ from colours
        // 123 and 124. This works because the message wraps into exactly the two lines checked
        // below.
        for(int i = (AppState.screenHeight - 2 - 2 * AppState.textHeight) * w; i < (AppState.screenHeight - 2) * w; ++i)
            if(rgb[i] != DrawUtils.sizeOf(123) && rgb[i] != DrawUtils.sizeOf(124))
                text++;
        assertTrue(text > 50);
        Vector lines = DrawUtils.wrapText("Alice: Hello there, how are you doing today?", AppState.smallFont, w - 8, " ", 0);
        assertEquals(2, lines.size());
    }

    @Test
    public void theRightArrowShowsBesideAFilledLeftOne()
    {
        // The icon sheet is set so the arrows are drawn. Six forward moves and a jump back to tab
        // 2 leave tab 1 highlighted, and the mid-height pixels at both edges must take icon cells
        // 61 and 62.
        DrawUtils.iconSheet = Started.iconSheet();
        addChats(7);
        for(int i = 0; i < 6; ++i)
            tabs.moveSelection(2);
        tabs.setSelected(2);
        tabs.setTabHighlight(1, true);
        assertEquals(2, tabs.selectedIndex);
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        tabs.paint(image.getGraphics());
        int[] rgb = Started.pixels(image);
        int y = AppState.screenHeight / 2;
        assertEquals(Started.cellColor(61), rgb[y * AppState.screenWidth + 2]);
        assertEquals(Started.cellColor(62), rgb[y * AppState.screenWidth + AppState.screenWidth - 2]);
    }

    @Test
    public void selectingATabHiddenOnTheLeftKeepsAValidView() throws Exception
    {
        addChats(7);
        // Jumping from view 3-7 to tab 1, which lies left of the view, makes the view start at 1.
        // The paint afterwards must not throw.
        tabs.setSelected(7);
        assertEquals("3-7", visible());
        tabs.setSelected(1);
        assertEquals("1-5", visible());
        tabs.paint(Image.createImage(AppState.screenWidth, AppState.screenHeight).getGraphics());
    }

    @Test
    public void removingTheStatusTabWidensTheNewSelection()
    {
        tabs.addTab(3, chat("Al"), false);
        tabs.addTab(7, null, true);
        tabs.removeStatusTab();
        // The new selection's width is the label width plus 12, 9 and 2. If "Al" measures 10
        // pixels, that gives 33.
        assertEquals(AppState.smallFont.stringWidth("Al") + 12 + 9 + 2, ChatTabs.activeTabWidth);
    }

    @Test
    public void removingTheStatusTabRightOfTheSelectionKeepsIt()
    {
        // The status tab lies right of the selected tab 1, so removing it leaves the selection
        // where it was. With only tab 0 left, the selection stays at 0.
        tabs.addTab(3, chat("Al"), true);
        tabs.addTab(7, null, false);
        tabs.removeStatusTab();
        assertEquals(1, tabs.selectedIndex);
        tabs.reset();
        tabs.addTab(7, null, false);
        tabs.removeStatusTab();
        assertEquals(0, tabs.selectedIndex);
    }

    @Test
    public void removingATabHiddenOnTheRightKeepsTheView() throws Exception
    {
        // Nine tabs, with the view at 1-5 and tab 5 selected. The message to "c6" highlights tab
        // 7, which is hidden to the right. Removing that tab keeps the view and selection and
        // clears the pending count and the unread flag.
        addChats(8);
        for(int i = 0; i < 5; ++i)
            tabs.moveSelection(2);
        assertEquals("1-5", visible());
        receive(-1, "hi", 1, "c6", "c6", 1, null);
        assertEquals(1, app.pendingCount);
        tabs.removeTab(7);
        assertEquals("1-5", visible());
        assertEquals(5, tabs.selectedIndex);
        assertEquals(0, app.pendingCount);
        assertFalse(AppState.hasUnread);
    }
}
