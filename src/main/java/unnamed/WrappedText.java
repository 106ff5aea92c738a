/*
 * Paints a bevelled box, an optional frame, and then body one character at a time in the small
 * proportional font, wrapping when the running width passes lineWidth and stopping once maxLines
 * lines are full.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.DrawUtils;

class WrappedText
{
    public String title;

    public String body;

    public String caption;

    public int maxLines = 1;

    public int lineWidth = 5;

    public int screenWidth = 320;

    public void drawWrappedText(Graphics g,
                                int x, int y,
                                int w, int h,
                                boolean drawFrame)
    {
        DrawUtils.drawBevel(g, x, w, y, h, DrawUtils.sizeOf(52), DrawUtils.sizeOf(53));
        if(drawFrame)
            DrawUtils.drawFrame(g, x, x + lineWidth, y, h);
        if(body != null && body.length() > 0) {
            g.setColor(DrawUtils.sizeOf(47));
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            Font f = g.getFont();
            char[] chars = new char[body.length()];
            body.getChars(0, body.length(), chars, 0);
            int cx = 0;
            int cy = 0;
            int lines = 1;
            int drawY = y + 1;
            int drawX = x + 2;
            for(int i = 0; i < chars.length; ++i) {
                int width = f.charWidth(chars[i]);
                cx += width;
                // The check uses lineWidth, not w: with the defaults of 5 and maxLines 1, 3-pixel
                // characters give cx 6 on the second one, so only one is drawn.
                if(cx > lineWidth) {
                    if(lines >= maxLines)
                        return;
                    ++lines;
                    drawY += f.getHeight() + 1;
                    cx = width;
                    drawX = x + 2;
                }
                g.drawChar(chars[i], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                // Each next character starts at x + 2 plus cx; after a wrap cx restarts at the
                // overflowing character's width, so that character opens the new line.
                drawX = cx + x + 2;
            }
        }
    }
}
