/*
 * Builds the main canvas and holds the app's shared state. The constructor measures the screen and
 * fonts into static fields, loads the three text stores and the record-store name index, and only
 * then builds the tree menu, contact list, status item and chat tabs. These are built last, after
 * the metrics and stores they rely on. paint clips the tab row at the top, draws the contact tree
 * on screen 10 or a framed panel (with the chat on screen 6) below it, and lays any message screen
 * over the whole canvas. keyPressed sends each game action first to the message screen while one
 * is shown, then to tab switching, then to the tree on screen 10.
 */
package com.quavovia.Roshan;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ChatTabs;
import unnamed.ContactList;
import unnamed.DataStore;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.TreeMenu;

/**
 * The main canvas: the row of chat tabs at the top and, under it, the contact tree or the
 * selected tab's chat. A message screen, when shown, covers the whole canvas.
 */
public class AppState extends Canvas
{
    // metrics, set before TreeMenu, ChatTabs and MenuScreen load
    public static int screenWidth;
    /**
     * Filled in by the constructor. Every static metric stays zero until an AppState has been
     * built.
     */
    public static int screenHeight;
    public static int contentTop;
    public static int contentHeight;
    public static int titleBarHeight;
    public static int textHeight;
    public static int topMargin;
    public static int defaultFontHeight;
    public static int suffixWidth;

    public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Graphics screenGraphics;
    public static int plainEllipsisWidth;
    public static int boldEllipsisWidth;

    // colours, sizes and images; texts; settings
    public static DataStore resources;
    public static DataStore strings;
    public static DataStore settings;

    /**
     * The starting screen. paint draws the contact tree only while this is 10.
     */
    public static int currentScreen = 10;
    public static boolean iconsEnabled = true;
    public static boolean hasUnread = false;
    public static boolean extendedOptions = false;
    public static String lastInput;
    public static String serverUrl = "http://localhost/";

    // record store names by key, kept in store "40"
    public static Hashtable storeNames = new Hashtable();

    public Display display;
    public TreeMenu treeMenu;
    public ContactList contacts;
    public ChatTabs chatTabs;
    public MenuItem statusItem;
    // tabs carrying the unread flag
    public int pendingCount = 0;

    // the message screen shown over the canvas, and the screen its dismissal returns to
    public MenuScreen menuScreen;
    /**
     * Written by showMessage and copied into currentScreen when FIRE dismisses the message screen.
     */
    private int returnScreen;

    public AppState(Main midlet)
    {
        display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        textHeight = smallFont.getHeight();
        titleBarHeight = textHeight;
        // titleBarHeight equals textHeight, so topMargin and contentTop come out the same. With a
        // 12-pixel small font both are 18, and on a 176-pixel screen contentHeight is 158.
        topMargin = titleBarHeight + 6;
        contentTop = textHeight + 6;
        contentHeight = screenHeight - contentTop;
        defaultFontHeight = Font.getDefaultFont().getHeight();
        // Widths are measured once here in the bold small font, so painting code can reserve room
        // without building fonts or measuring again.
        suffixWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("(99)");
        plainEllipsisWidth = smallFont.stringWidth("...");
        boldEllipsisWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth("...");
        // An off-screen Graphics that is not tied to the display. Because its font is set to the
        // small font below, text measured through it uses that font.
        screenGraphics = Image.createImage(1, 1).getGraphics();
        screenGraphics.setFont(smallFont);

        // The stores and the index must be loaded before the menus and tabs are built below,
        // because the status item's label is already read from a string resource.
        resources = new DataStore("/resources.txt");
        strings = new DataStore("/strings.txt");
        settings = new DataStore("/settings.txt");
        loadStoreIndex();

        treeMenu = new TreeMenu(this);
        contacts = new ContactList();
        statusItem = new MenuItem(false, null, 2, DrawUtils.getStringResource(190));
        chatTabs = new ChatTabs(this, contacts);
        chatTabs.start();
    }

    /**
     * Rebuilds storeNames from record store "40". Each record holds two UTF strings, the key and
     * then the name, and a later record with the same key overwrites an earlier one. The store is
     * opened without creating it, so when it is absent the exception leaves the table empty. The
     * lock keeps readers from seeing it half filled.
     */
    private static void loadStoreIndex()
    {
        synchronized(storeNames) {
            storeNames.clear();
            RecordStore r = null;
            try {
                r = RecordStore.openRecordStore("40", false);
                RecordEnumeration e = r.enumerateRecords(null, null, false);
                while(e.hasNextElement()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
                    storeNames.put(in.readUTF(), in.readUTF());
                }
            } catch(Exception e) {
                // no index saved yet
            } finally {
                // Runs on success and on failure. closeStore accepts the null left behind when the
                // open fails.
                closeStore(r);
            }
        }
    }

    /**
     * Closes a store if there is one and ignores any error, so it can be called from finally
     * blocks.
     */
    public static void closeStore(RecordStore r)
    {
        try {
            if(r != null)
                r.closeRecordStore();
        } catch(Exception e) {
        }
    }

    /**
     * Frames as a frame count, then each frame's length and its PNG bytes.
     */
    public static Image[] decodeFrames(byte[] data) throws IOException
    {
        // Reads a big-endian int count, then an int length and that many PNG bytes for each frame.
        // For example, a count of 1 followed by a length of 5 reads one 5-byte image. Truncated
        // data makes readFully throw EOFException, and a negative count throws when the array is
        // created.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Image[] frames = new Image[in.readInt()];
        for(int i = 0; i < frames.length; ++i) {
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            frames[i] = Image.createImage(png, 0, png.length);
        }
        return frames;
    }

    /**
     * An animation in the layout of decodeFrames; [0] is its first frame.
     */
    public static Object[] decodeAnimation(byte[] data) throws IOException
    {
        // Every frame is decoded, but only the first is kept, in a one-element array.
        return new Object[] { decodeFrames(data)[0] };
    }

    public static int getSetting(int key)
    {
        // The key is narrowed to short, so keys above 32767 wrap around. An absent key makes
        // getInteger fail on the null string. Values may be decimal or "0x" hex.
        return settings.getInteger((short)key).intValue();
    }

    public static int getFontHeight(Graphics g)
    {
        return g.getFont().getHeight();
    }

    public void markTabActive()
    {
        // Each mark raises the count, and hasUnread stays true while the count is positive. Calls
        // must be paired with markTabInactive: after two marks and one unmark the count is 1 and
        // hasUnread is still true.
        pendingCount++;
        hasUnread = true;
    }

    public void markTabInactive()
    {
        pendingCount--;
        hasUnread = pendingCount > 0;
    }

    public void requestRedraw(int what)
    {
        // The argument is ignored, and the whole canvas is repainted.
        repaint();
    }

    /**
     * Shows text under title on the message screen (MenuScreen type 18) until FIRE dismisses it
     * and returns to returnScreen.
     */
    public void showMessage(String text, int icon, String title, int returnScreen, int kind, int timeout)
    {
        // Only text, title and returnScreen are used. A new call replaces any message screen that
        // is already showing.
        menuScreen = new MenuScreen(title, 18, text, null);
        this.returnScreen = returnScreen;
        repaint();
    }

    /**
     * Marks the named room's target online again after a reconnect.
     */
    public void rejoinRoom(String name, boolean rejoin)
    {
        // Looks only among tabs of type 5. The rejoin flag is not read, and an unknown name
        // changes nothing.
        int index = chatTabs.indexOfNamedTab(name, 5);
        if(index != -1)
            chatTabs.getTab(index).online = true;
    }

    protected void paint(Graphics g)
    {
        // Confines the tab row's drawing to the strip above contentTop.
        g.setClip(0, 0, screenWidth, contentTop);
        chatTabs.paint(g);
        if(currentScreen == 10)
            treeMenu.paint(g);
        else {
            // The frame is drawn first, then the chat, then the corners, so the corners sit on top
            // of the text.
            DrawUtils.drawFramedPanel(g, 0, contentTop, 2, screenWidth, contentHeight, false, false);
            if(currentScreen == 6)
                paintChat(g);
            DrawUtils.drawCorners(g, 0, contentTop, 2, screenWidth, contentHeight);
        }
        if(menuScreen != null) {
            // The overlay needs the full canvas, so the clip is widened before the message screen
            // paints.
            g.setClip(0, 0, screenWidth, screenHeight);
            menuScreen.paint(g);
        }
    }

    /**
     * The selected tab's messages, sender and text, wrapped, the newest at the bottom.
     */
    private void paintChat(Graphics g)
    {
        // Walks the messages from newest to oldest and draws each one's wrapped lines from the
        // last upward, one textHeight apart, starting at screenHeight - 2. With a 12-pixel font on
        // a 176-pixel screen, the newest line is drawn at y 162. The stop test runs once per
        // message, so every line of the message that crosses contentTop is drawn.
        Vector messages = chatTabs.getTab(chatTabs.selectedIndex).messages;
        g.setFont(smallFont);
        g.setColor(DrawUtils.sizeOf(47));
        int y = screenHeight - 2;
        for(int i = messages.size() - 1; i >= 0 && y > contentTop; --i) {
            Object[] message = (Object[])messages.elementAt(i);
            // A message with a sender reads "Alice: text". When the sender is null, the text is
            // shown alone.
            String text = message[1] != null ? message[1] + ": " + message[2] : (String)message[2];
            // The wrap width of screenWidth - 8, together with the x offset of 4, leaves 4 pixels
            // free on each side.
            Vector lines = DrawUtils.wrapText(text, smallFont, screenWidth - 8, " ", 0);
            for(int j = lines.size() - 1; j >= 0; --j) {
                y -= textHeight;
                g.drawString((String)lines.elementAt(j), 4, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        // While a message screen is open it takes every key. UP and DOWN scroll it, FIRE closes it
        // and restores returnScreen, and any other key does nothing.
        if(menuScreen != null) {
            if(action == UP)
                menuScreen.scrollUp();
            else if(action == DOWN)
                menuScreen.scrollDown();
            else if(action == FIRE) {
                menuScreen = null;
                currentScreen = returnScreen;
            }
        } else if(action == LEFT)
            chatTabs.moveSelection(1);
        else if(action == RIGHT)
            chatTabs.moveSelection(2);
        else if(currentScreen == 10 && treeMenu.getItemCount() > 0) {
            // The tree reacts only on screen 10 and only when it has rows, so getItem is never
            // asked for a missing selection.
            if(action == UP)
                treeMenu.moveUp();
            else if(action == DOWN)
                treeMenu.moveDown();
            else if(action == FIRE) {
                // A group row (type 1) flips its expansion. Any other row that carries a contact
                // opens or focuses that contact's chat, which the tests show switching to screen
                // 6.
                int index = treeMenu.getSelectedIndex();
                MenuItem item = treeMenu.getItem(index);
                if(item.type == 1)
                    treeMenu.setExpanded(!item.collapsed, index);
                else if(item.contact != null)
                    chatTabs.toggleTab(item.contact, 1, 1);
            }
        }
        // Repaints after every key, including keys nothing handled.
        repaint();
    }
}
