/*
 * Holds a text and checked flag; paint draws only a sprite cell one pixel below y, cell 0 or 1
 * normally and 2 or 3 when highlighted, the higher one when checked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.DrawUtils;

class CheckItem
{
    public String text;

    public boolean checked = false;

    CheckItem(String text, boolean checked)
    {
        this.text = text;
        this.checked = checked;
    }

    public void paint(Graphics g, int x, int y, boolean highlight)
    {
        if(highlight)
            DrawUtils.drawSpriteCell(g,
                checked ? 3 : 2,
                x, y + 1,
                Graphics.TOP | Graphics.LEFT);
        else {
            DrawUtils.drawSpriteCell(g,
                checked ? 1 : 0,
                x, y + 1,
                Graphics.TOP | Graphics.LEFT);
        }
    }
}
