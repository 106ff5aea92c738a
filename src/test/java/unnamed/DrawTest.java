/*
 * Checks DrawUtils panels, frames, images, tiles and icons, plus WrappedText and CheckItem, by
 * reading pixels back from a 60-pixel square offscreen image. setUp starts the app and installs a
 * test icon sheet whose cells are single colours, so a drawn cell is recognised through
 * Started.cellColor. Expected colours come from DrawUtils.sizeOf or fixed constants. tearDown
 * clears the image cache and puts resources 126 to 128 back to the values the tests alter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtils;
import com.quavovia.Roshan.Started;

/**
 * DrawUtils' drawing helpers, WrappedText and CheckItem, checked on the pixels of an offscreen
 * image, with art of the test's own: the icon sheet's cells are plain colours.
 */
public class DrawTest
{
    private static final int RED = 0xFF0000;
    private static final int BLUE = 0x0000FF;

    private Image image;
    private Graphics g;

    @Before
    public void setUp() throws Exception
    {
        Started.app();
        DrawUtils.iconSheet = Started.iconSheet();
        image = Image.createImage(60, 60);
        g = image.getGraphics();
    }

    @After
    public void tearDown() throws Exception
    {
        DrawUtils.clearImageCache();
        Started.put(AppState.resources, 126, null);
        Started.put(AppState.resources, 127, "0");
        Started.put(AppState.resources, 128, "20");
    }

    private static Image solid(int w, int h, int color)
    {
        // The left half of each row is the colour; the right half turns BLUE for RED, so a RED
        // image shows which half of the source landed where, e.g. a 4-wide row reads red, red,
        // blue, blue.
        int[] argb = new int[w * h];
        for(int i = 0; i < argb.length; ++i)
            argb[i] = 0xFF000000 | (i % w < w / 2 ? color : (color == RED ? BLUE : color));
        return Image.createRGBImage(argb, w, h, true);
    }

    private int at(int x, int y)
    {
        // Pixels are row-major, so (x, y) is at y times width plus x.
        return Started.pixels(image)[y * image.getWidth() + x];
    }

    @Test
    public void panelsAndFrames() throws Exception
    {
        Started.put(AppState.resources, 126, "panel.png");
        DrawUtils.borderTile = solid(4, 4, 0x00FF00);
        DrawUtils.drawFramedPanel(g, 0, 0, 2, 40, 30, false, false);
        // At inset 2 a 40 by 30 framed panel shows colour 124 at the outer corner, the green
        // border tile at (2, 2) and fill 123 inside.
        assertEquals(DrawUtils.sizeOf(124), at(0, 0));
        assertEquals(0x00FF00, at(2, 2));
        assertEquals(DrawUtils.sizeOf(123), at(10, 10));
        // drawCorners paints 124 over the inner corners (2, 2) and (37, 27).
        DrawUtils.drawCorners(g, 0, 0, 2, 40, 30);
        assertEquals(DrawUtils.sizeOf(124), at(2, 2));
        assertEquals(DrawUtils.sizeOf(124), at(37, 27));

        // With resource 127 at "1", (37, 27) shows border and the corner moves out to (38, 28);
        // the last flag set changes the fill to 43.
        Started.put(AppState.resources, 127, "1");
        DrawUtils.drawFramedPanel(g, 0, 0, 2, 40, 30, false, false);
        assertEquals(0x00FF00, at(37, 27));
        assertEquals(DrawUtils.sizeOf(124), at(38, 28));
        DrawUtils.drawFramedPanel(g, 0, 0, 2, 40, 30, false, true);
        assertEquals(DrawUtils.sizeOf(43), at(10, 10));

        g.setClip(0, 0, 60, 60);
        // The sampled points show a red fill from x 10 to 30 and y 10 to 20, with 0x111111 on the
        // left and top edges and 0x222222 on the right and bottom.
        DrawUtils.fillRectWithBorder(g, 10, 30, 10, 20, RED, 0x111111, 0x222222);
        assertEquals(RED, at(20, 15));
        assertEquals(0x111111, at(10, 15));
        assertEquals(0x111111, at(20, 10));
        assertEquals(0x222222, at(30, 15));
        assertEquals(0x222222, at(20, 20));
        DrawUtils.drawFrame(g, 10, 30, 10, 20);
        assertEquals(DrawUtils.sizeOf(51), at(11, 15));
        assertEquals(DrawUtils.sizeOf(51), at(12, 15));
        assertEquals(DrawUtils.sizeOf(50), at(20, 11));
    }

    @Test
    public void imagesTilesAndSprites()
    {
        // Unscaled, the 10-pixel image spans 2 to 11 on each axis: red at 3, its blue half at 11,
        // white background from 12.
        DrawUtils.drawImagePanel(g, 0, 0, 2, 44, 44, solid(10, 10, RED), 0xFFFFFF, false);
        assertEquals(RED, at(3, 3));
        assertEquals(BLUE, at(11, 11));
        assertEquals(0xFFFFFF, at(12, 12));

        // Each source pixel becomes a 2 by 2 block, so (3, 1) is red and (4, 2) is blue.
        Image scaled = DrawUtils.scaleImage(solid(4, 2, RED), 8, 4);
        assertEquals(8, scaled.getWidth());
        assertEquals(RED, Started.pixels(scaled)[8 + 3]);
        assertEquals(BLUE, Started.pixels(scaled)[16 + 4]);

        g.setClip(0, 0, 60, 60);
        DrawUtils.tileImage = solid(6, 6, 0x00FF00);
        DrawUtils.drawTiledRow(g, 0, 0, 20, 10);
        assertEquals(0x00FF00, at(23, 11));
        assertEquals(0xFFFFFF, at(40, 30));

        DrawUtils.backgroundTile = solid(6, 6, 0x0000FF);
        // The last argument picks the icon cell drawn over the blue tiles, 70 for 0 and 71 for 1.
        DrawUtils.drawTiledBackground(g, 30, 30, 30, 30, 0);
        assertEquals(Started.cellColor(70), at(39, 30));
        assertEquals(BLUE, at(59, 59));
        DrawUtils.drawTiledBackground(g, 30, 30, 30, 6, 1);
        assertEquals(Started.cellColor(71), at(39, 35));

        g.setClip(0, 0, 60, 60);
        DrawUtils.drawSpriteCell(g, 61, 0, 0, Graphics.TOP | Graphics.LEFT);
        DrawUtils.drawSmallIcon(g, 12, 0);
        DrawUtils.drawAltIcon(g, 24, 0);
        DrawUtils.drawToggleIcon(g, false, 36, 0);
        DrawUtils.drawCheckIcon(g, true, 48, 0);
        DrawUtils.drawInfoIcon(g, 0, 12);
        DrawUtils.drawCheckIcon(g, false, 12, 12);
        // Cells are in call order, each sampled at the centre of its 12-pixel slot on the first
        // row.
        int[] cells = { 61, 68, 69, 60, 63 };
        for(int i = 0; i < cells.length; ++i)
            assertEquals(Started.cellColor(cells[i]), at(i * 12 + 6, 6));
        assertEquals(Started.cellColor(59), at(6, 18));
        assertEquals(Started.cellColor(62), at(18, 18));
    }

    @Test
    public void wrappedTextAndCheckItems()
    {
        WrappedText text = new WrappedText();
        text.body = "WWWWWWWWWWWWWWWWWWWW";
        text.lineWidth = 30;
        text.maxLines = 2;
        // A white bevel fills the area first, so any non-white pixel counts as text ink.
        DrawUtils.drawBevel(g, 0, 59, 0, 59, 0xFFFFFF, 0xFFFFFF);
        text.drawWrappedText(g, 0, 0, 40, 59, false);
        int lines = 0;
        boolean inked = false;
        // Counting each start of an inked run of rows gives the number of drawn lines, which
        // maxLines must hold at 2 for a string far wider than 30.
        for(int y = 1; y < 59; ++y) {
            boolean ink = false;
            for(int x = 2; x < 40; ++x)
                ink |= at(x, y) != 0xFFFFFF;
            if(ink && !inked)
                lines++;
            inked = ink;
        }
        assertEquals(2, lines);
        for(int y = 1; y < 59; ++y)
            assertEquals(0xFFFFFF, at(34, y));

        // The (checked, second argument) pairs map to icon cells 0 to 3 in this order.
        boolean[][] states = { { false, false }, { true, false }, { false, true }, { true, true } };
        for(int c = 0; c < 4; ++c) {
            new CheckItem("x", states[c][0]).paint(g, c * 12, 40, states[c][1]);
            assertEquals(Started.cellColor(c), at(c * 12 + 6, 47));
        }
    }

    @Test
    public void aScaledImageFillsTheInnerArea()
    {
        // Scaled, a 100-pixel image fits the inner area, so its blue right half reaches (40, 40).
        DrawUtils.drawImagePanel(g, 0, 0, 2, 44, 44, solid(100, 100, RED), 0xFFFFFF, true);
        assertEquals(RED, at(3, 3));
        assertEquals(BLUE, at(40, 40));
    }
}
