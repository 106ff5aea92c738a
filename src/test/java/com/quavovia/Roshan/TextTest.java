/*
 * Checks DrawUtils' pure helpers: tag tokenizing, field splitting and replacing, line wrapping and
 * ellipsizing, time formatting, colour parsing and gradients, rounding division, URL joining, and
 * capability checks that read system properties. Width-dependent checks measure with the app's
 * small font, which setUp takes after starting the app. Tests that change the static serverUrl or
 * system properties restore or clear them afterwards, so that other tests see the usual values.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * DrawUtils' text, markup, colour, number and URL helpers.
 */
public class TextTest
{
    /**
     * Measuring with the same font the helpers receive keeps the expected widths exact.
     */
    private Font font;

    @Before
    public void setUp() throws Exception
    {
        Started.app();
        font = AppState.smallFont;
    }

    private static String[] strings(Vector v)
    {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    private static Vector tokens(String text) throws Exception
    {
        return DrawUtils.readTokens(new InputStreamReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8"));
    }

    /**
     * The assertion message names the offending line and the width it overran.
     */
    private void assertLinesFit(Vector lines, int width)
    {
        for(int i = 0; i < lines.size(); ++i)
            assertTrue(lines.elementAt(i) + " in " + width, font.stringWidth((String)lines.elementAt(i)) <= width);
    }

    /**
     * ellipsize and fitLength measure through the Graphics passed in, so the scratch context
     * carries the small font.
     */
    private Graphics graphics()
    {
        Graphics g = Image.createImage(10, 10).getGraphics();
        g.setFont(font);
        return g;
    }

    @Test
    public void textHelpers() throws Exception
    {
        // Quoted spaces stay inside one attribute, and "size= 2" is joined into "size=2".
        // readTokens keeps each tag as its own token, turns the blank lines after c into one
        // trailing space and drops the final newline.
        assertArrayEquals(new String[] { "font", "color=\"dark red\"", "size=2" },
                          strings(DrawUtils.tokenize("<font color=\"dark red\" size= 2/>")));
        assertArrayEquals(new String[] { "a", "<b>", "c ", "<i>", "d" }, strings(tokens("a<b>c\n\n<i>d\n")));
        // Fields count from 1, and asking past the last field gives null.
        assertEquals("b", DrawUtils.splitField("a b c", 2, ' ', false));
        assertEquals("c", DrawUtils.splitField("a b c", 3, ' ', false));
        assertNull(DrawUtils.splitField("a b c", 4, ' ', false));
        // An empty field between two separators is kept.
        assertArrayEquals(new String[] { "a", "", "b" }, DrawUtils.splitString("a,,b", ","));
        // With true, matching ignores case, so both spellings are replaced.
        assertEquals("bye bye", DrawUtils.replaceAll("Hello hello", "hello", "bye", true));
        assertEquals("Hello bye", DrawUtils.replaceAll("Hello hello", "hello", "bye", false));
        assertEquals("aXXbXXc", DrawUtils.replace("aXbXc", "X", "XX"));
        assertEquals(3, DrawUtils.countQuotes("a=\"x\" b=\""));
        // Only the first %s is filled; a null value leaves the text unchanged.
        assertEquals("Al is away %s", DrawUtils.fillPlaceholder("%s is away %s", "Al"));
        assertEquals("%s", DrawUtils.fillPlaceholder("%s", null));

        String text = "one two three four five six";
        // The room fits "one two thr", so the first line breaks after "two". Joining all lines
        // gives back the text, which shows separators stay at line ends.
        int width = font.stringWidth("one two thr");
        Vector lines = DrawUtils.wrapText(text, font, width, " ", 0);
        assertEquals("one two ", lines.elementAt(0));
        assertEquals(text, join(lines));
        assertLinesFit(lines, width);
        // A first-line offset of the width of "one " leaves room for just "one " on that line.
        assertEquals("one ", DrawUtils.wrapText(text, font, width, " ", font.stringWidth("one ")).elementAt(0));
        // A newline forces a break and is not kept; null text gives an empty vector.
        assertArrayEquals(new String[] { "ab", "cd" }, strings(DrawUtils.wrapText("ab\ncd", font, width, " ", 0)));
        assertEquals(0, DrawUtils.wrapText(null, font, width, " ", 0).size());

        assertEquals("hello world", DrawUtils.ellipsize("hello world", 200, graphics()));
        // The cut keeps as many characters as fit with the dots appended.
        String cut = DrawUtils.ellipsize("hello wonderful world", font.stringWidth("hello wo..."), graphics());
        assertEquals("hello wo...", cut);
        // fitLength counts the characters that fit: one pixel past "hello" gives 5, and ample room
        // gives the full 11.
        assertEquals(5, DrawUtils.fitLength("hello world", font.stringWidth("hello") + 1, graphics()));
        assertEquals(11, DrawUtils.fitLength("hello world", 500, graphics()));

        // A 12-hour clock: hour 12 gives PM, hour 0 shows as 12 AM, hour 13 as 1 with no leading
        // zero, and minutes always take two digits.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 5);
        assertEquals("12:05 PM", DrawUtils.formatTime(c));
        c.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals("12:05 AM", DrawUtils.formatTime(c));
        c.set(Calendar.HOUR_OF_DAY, 13);
        c.set(Calendar.MINUTE, 17);
        assertEquals("1:17 PM", DrawUtils.formatTime(c));
    }

    private static String join(Vector lines)
    {
        String s = "";
        for(int i = 0; i < lines.size(); ++i)
            s += lines.elementAt(i);
        return s;
    }

    @Test
    public void coloursAndNumbers()
    {
        // Names ignore case, "#" and "0x" prefixes read hex, and null gives white.
        assertEquals(0xFF0000, DrawUtils.parseColor("Red"));
        assertEquals(0x808080, DrawUtils.parseColor("grey"));
        assertEquals(0xFF8000, DrawUtils.parseColor("#ff8000"));
        assertEquals(0x00FF00, DrawUtils.parseColor("0x00ff00"));
        assertEquals(0xFFFFFF, DrawUtils.parseColor(null));
        assertEquals(550964, DrawUtils.colorOf(0));
        // Index 99 is expected to give the same colour as index 2.
        assertEquals(DrawUtils.colorOf(2), DrawUtils.colorOf(99));
        // Both ends are included, so three steps from 0 to 0xFF0000 give the midpoint 0x7F0000,
        // with 255 / 2 rounding down. A negative start gives null.
        assertArrayEquals(new int[] { 0, 0x7F0000, 0xFF0000 }, DrawUtils.interpolateColors(0, 0xFF0000, 3));
        assertNull(DrawUtils.interpolateColors(-1, 0, 3));
        // Rounds toward positive infinity: 7/3 gives 3, 6/3 gives 2 and -7/3 gives -2.
        assertEquals(3, DrawUtils.ceilDiv(7, 3));
        assertEquals(2, DrawUtils.ceilDiv(6, 3));
        assertEquals(-2, DrawUtils.ceilDiv(-7, 3));
    }

    @Test
    public void urlsAndCapabilities()
    {
        String server = AppState.serverUrl;
        // serverUrl is static and shared, so the finally block puts the old value back even when
        // an assertion fails.
        AppState.serverUrl = "http://localhost/roshan/service/messaging/v1/";
        try {
            // Absolute URLs pass through unchanged. A relative one is joined to the base with
            // exactly one slash, whether or not either side already has it.
            assertEquals("http://h/a", DrawUtils.resolveUrl("http://h/a", "http://x/"));
            assertEquals("http://h/a", DrawUtils.resolveUrl("/a", "http://h/"));
            assertEquals("http://h/a", DrawUtils.resolveUrl("a", "http://h/"));
            assertEquals("http://h/a", DrawUtils.resolveUrl("/a", "http://h"));
            assertEquals("http://h/a", DrawUtils.resolveUrl("a", "http://h"));
            // URLs under the server keep their path up to the last slash, and URLs on other hosts
            // fall back to serverUrl.
            assertEquals("http://localhost/roshan/service/messaging/v1/i/", DrawUtils.baseUrl("http://localhost/roshan/service/messaging/v1/i/a.png"));
            assertEquals(AppState.serverUrl, DrawUtils.baseUrl("http://elsewhere/a.png"));
            assertEquals("", DrawUtils.baseUrl(null));
            assertEquals("", DrawUtils.baseUrl("http://"));
            // A relative pattern is filled and then prefixed with serverUrl; a null id leaves the
            // pattern as it is.
            assertEquals(AppState.serverUrl + "img/7.png", DrawUtils.resolveImageUrl("img/%s.png", "7"));
            assertEquals("http://h/%s", DrawUtils.resolveImageUrl("http://h/%s", null));
            assertEquals("a%20b%c", DrawUtils.encodeSpaces("a b%c"));
        } finally {
            AppState.serverUrl = server;
        }

        // The answer follows the property's presence, and it is cleared again so later tests start
        // without it.
        System.clearProperty("microedition.io.file.FileConnection.version");
        assertFalse(DrawUtils.supportsFileConnection());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        assertTrue(DrawUtils.supportsFileConnection());
        System.clearProperty("microedition.io.file.FileConnection.version");

        // Capture needs both the capture flag set to true and a media version; either one alone is
        // not enough.
        System.setProperty("supports.video.capture", "true");
        assertFalse(DrawUtils.supportsVideoCapture());
        System.setProperty("microedition.media.version", "1.1");
        assertTrue(DrawUtils.supportsVideoCapture());
        System.setProperty("supports.video.capture", "false");
        assertFalse(DrawUtils.supportsVideoCapture());
        System.clearProperty("supports.video.capture");
        System.clearProperty("microedition.media.version");
    }

    @Test
    public void ellipsizeNeverExceedsTheRoom()
    {
        // Wide and narrow letters mixed: the cut must fit in 55 pixels, while one more W in front
        // would not.
        String cut = DrawUtils.ellipsize("WWWWWWWWiiiiiiiiiiiiiiii", 55, graphics());
        assertTrue(cut, font.stringWidth(cut) <= 55);
        assertTrue(font.stringWidth("W" + cut) > 55);
    }

    @Test
    public void interpolateColorsOfOneStep()
    {
        // A single step yields only the start colour.
        assertArrayEquals(new int[] { 0x123456 }, DrawUtils.interpolateColors(0x123456, 0, 1));
    }

    @Test
    public void splitStringKeepsTheLastPiece()
    {
        // Separators longer than one character work, and text without any separator comes back as
        // one piece.
        assertArrayEquals(new String[] { "a", "b", "c" }, DrawUtils.splitString("a::b::c", "::"));
        assertArrayEquals(new String[] { "abc" }, DrawUtils.splitString("abc", "::"));
    }

    @Test
    public void baseUrlKeepsHttps()
    {
        String server = AppState.serverUrl;
        AppState.serverUrl = "https://localhost/roshan/service/messaging/v1/";
        try {
            assertEquals("https://localhost/roshan/service/messaging/v1/i/",
                         DrawUtils.baseUrl("https://localhost/roshan/service/messaging/v1/i/a.png"));
        } finally {
            AppState.serverUrl = server;
        }
    }

    @Test
    public void wrapTextMeasuresTheTextBeforeANewline()
    {
        // Two pixels short of "See you", the text before the newline must itself wrap, and its
        // pieces rejoin to "See you".
        int width = font.stringWidth("See you") - 2;
        Vector lines = DrawUtils.wrapText("See you\nlater", font, width, " ", 0);
        assertLinesFit(lines, width);
        assertEquals("See you", lines.elementAt(0) + "" + lines.elementAt(1));
    }

    @Test
    public void wrapTextMeasuresAShortRest()
    {
        // One pixel short of "iiiiiiiiiiii W", the first line ends after the space, and the
        // remaining Ws are measured and split to fit.
        int width = font.stringWidth("iiiiiiiiiiii W") - 1;
        Vector lines = DrawUtils.wrapText("iiiiiiiiiiii WWWWWWW", font, width, " ", 0);
        assertEquals("iiiiiiiiiiii ", lines.elementAt(0));
        assertLinesFit(lines, width);
        assertEquals("iiiiiiiiiiii WWWWWWW", join(lines));
    }

    @Test
    public void readTokensClosesATagCarriedOverALine() throws Exception
    {
        // A tag broken over a line is rejoined, with the newline inside it becoming a space.
        assertArrayEquals(new String[] { "<font color=\"red\" size=2>", "Hello ", "<b>", "world", "</b>" },
                          strings(tokens("<font color=\"red\"\n size=2>Hello <b>world</b>\n")));
    }

    @Test
    public void blueIsBlue()
    {
        assertEquals(0x0000FF, DrawUtils.parseColor("blue"));
    }
}
