/*
 * Starts the shared headless app, checks its first screen's state, and then paints one frame. The
 * tab-strip pixels are compared with gradients rebuilt through DrawUtils.interpolateColors, and
 * pixels that differ from the panel value are counted in the row band where the empty tree's text
 * is drawn.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsTheContactsScreen() throws Exception
    {
        AppState app = Started.app();
        assertNotNull(app);
        assertEquals(10, AppState.currentScreen);
        assertEquals(1, app.chatTabs.tabs.size());
        assertEquals(1, app.chatTabs.typeAt(0));

        int w = AppState.screenWidth;
        int[] rgb = Started.paint(app);
        // the tab strip: the backdrop left of the tab, the selected tab's gradient in it
        int[] backdrop = DrawUtils.interpolateColors(DrawUtils.sizeOf(3), DrawUtils.sizeOf(4), AppState.screenHeight);
        int[] selected = DrawUtils.interpolateColors(DrawUtils.sizeOf(5), DrawUtils.sizeOf(6), AppState.screenHeight - 3);
        // This is the strip's last row. Column 2 should show the backdrop and column 10 the
        // selected tab, whose gradient has three fewer entries, so row y reads entry y-3.
        int y = AppState.contentTop - 1;
        assertEquals(backdrop[y], rgb[y * w + 2]);
        assertEquals(selected[y - 3], rgb[y * w + 10]);
        // the tree's empty text, in the panel under the strip
        int top = AppState.contentTop + AppState.contentHeight / 2 - app.treeMenu.rowHeight / 2;
        int text = 0;
        for(int i = top * w; i < (top + AppState.textHeight) * w; ++i)
            if(rgb[i] != DrawUtils.sizeOf(123))
                text++;
        assertTrue(text > 20);
    }
}
