/*
 * Exercises the tree menu held by the started app, with fixed sizes so paging and paint results
 * are plain numbers. setUp empties the tree, scrolls it to the top, saves the shared static view
 * height and pins it at 96 with 20-pixel rows; tearDown restores that height. Helpers build flat
 * rows or a group header followed by its children, and read back the stored texts joined by
 * spaces. The tests then check insertion order, label rows, wrapping and paging moves, collapsed
 * groups, removal, collection and painting.
 */
package com.quavovia.Roshan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.MenuItem;
import unnamed.TreeMenu;

/**
 * The contact tree as the started app holds it, with rowHeight 20 and viewHeight 96.
 */
public class TreeTest
{
    private AppState app;
    private TreeMenu tree;
    private int viewHeight;

    @Before
    public void setUp() throws Exception
    {
        app = Started.app();
        tree = app.treeMenu;
        tree.clear();
        // Scroll state is reset by name so an earlier test cannot leave the view shifted.
        Started.setField(tree, "scrollOffset", 0);
        // viewHeight is static, so it is saved here and put back in tearDown for other tests.
        viewHeight = TreeMenu.viewHeight;
        TreeMenu.viewHeight = 96;
        // With 96 and 20, four full rows fit, with 16 pixels left over.
        tree.rowHeight = 20;
        AppState.currentScreen = 10;
    }

    @After
    public void tearDown()
    {
        tree.clear();
        TreeMenu.viewHeight = viewHeight;
    }

    private static MenuItem row(String text, int type, int group)
    {
        return new MenuItem(text, type, (short)group, 10, null, null);
    }

    private void rows(String names)
    {
        // Each character becomes one type-4 row whose group is 100 plus the count so far, so "abc"
        // in an empty tree gives groups 100, 101 and 102.
        for(int i = 0; i < names.length(); ++i)
            tree.insertItem(row(names.substring(i, i + 1), 4, 100 + tree.getItemCount()), false);
    }

    private void group(String name, int id, boolean collapsed, String children)
    {
        tree.addItem(name, (short)id, false, collapsed, false);
        for(int i = 0; i < children.length(); ++i)
            tree.insertItem(row(children.substring(i, i + 1), 2, id), false);
    }

    private String texts()
    {
        String s = "";
        // getItem counts every stored item, hidden children included, as index 3 for t after a
        // collapsed G with x and y shows later.
        for(int i = 0; i < tree.getItemCount(); ++i)
            s += (i > 0 ? " " : "") + tree.getItem(i).text;
        return s;
    }

    private String selected()
    {
        return tree.getItem(tree.getSelectedIndex()).text;
    }

    @Test
    public void buildGroupsContactsAndLabels()
    {
        group("Friends", 1, false, "AB");
        group("Work", 2, false, "C");
        // addChild places Z first under Friends, while insertItem appends after existing children.
        assertTrue(tree.addChild(row("Z", 2, 1), false));
        assertEquals("Friends Z A B Work C", texts());
        assertEquals(3, tree.getItem(0).childCount);

        // A label for group 1 lands after the group's last child, and a later child D is inserted
        // before it; setting null removes the row again.
        tree.setItemText((short)1, "3 online");
        tree.insertItem(row("D", 2, 1), false);
        assertEquals("Friends Z A B D 3 online Work C", texts());
        tree.setItemText((short)1, "4 online");
        assertEquals("4 online", tree.getChildItem((short)1).text);
        tree.setItemText((short)1, null);
        assertEquals("Friends Z A B D Work C", texts());
        assertEquals(4, tree.getItem(0).childCount);

        // Group 9 does not exist, so both calls fail and the count stays 7.
        assertFalse(tree.insertItem(row("X", 2, 9), false));
        assertFalse(tree.addChild(row("X", 2, 9), false));
        assertEquals(7, tree.getItemCount());
    }

    @Test
    public void moveWrapsAndPages() throws Exception
    {
        rows("abcdefgh");
        assertTrue(tree.moveUp());
        assertEquals("h", selected());
        // Eight rows take 160 pixels; showing the last row leaves 160 - 96 = 64 scrolled off,
        // which is three rows (topIndex 3) plus 4 pixels.
        assertEquals(3, Started.field(tree, "topIndex"));
        assertEquals(4, Started.field(tree, "scrollOffset"));
        assertFalse(tree.selectLast());
        assertTrue(tree.moveDown());
        assertEquals("a", selected());

        assertTrue(tree.selectFirst());
        // From a, a page moves four rows to e; the next page clamps at h, and selectTop steps back
        // the same way, h to d to a.
        tree.restoreAnchor();
        assertEquals("e", selected());
        tree.restoreAnchor();
        assertEquals("h", selected());
        tree.selectTop();
        assertEquals("d", selected());
        tree.selectTop();
        assertEquals("a", selected());

        // Key presses through the app follow the same paths, and two UP presses from b wrap to h.
        Started.press(app, Canvas.DOWN);
        assertEquals("b", selected());
        Started.press(app, Canvas.UP);
        Started.press(app, Canvas.UP);
        assertEquals("h", selected());
    }

    @Test
    public void collapsedChildrenAreSkipped()
    {
        group("G", 1, true, "xy");
        rows("t");
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        // paint returns the drawn height: 40 is two 20-pixel rows (G and t), and 80 after
        // expanding is four.
        assertEquals(40, tree.paint(image.getGraphics()));
        tree.moveDown();
        assertEquals("t", selected());
        tree.moveUp();
        assertEquals("G", selected());

        Started.press(app, Canvas.FIRE);
        assertFalse(tree.getItem(0).collapsed);
        assertEquals(80, tree.paint(image.getGraphics()));
        tree.moveDown();
        assertEquals("x", selected());
        tree.moveUp();
        Started.press(app, Canvas.FIRE);
        assertTrue(tree.getItem(2).collapsed);
        tree.moveDown();
        assertEquals("t", selected());
    }

    @Test
    public void removeKeepsCountsAndSelection()
    {
        group("G", 1, false, "abc");
        group("H", 2, false, "d");
        tree.selectLast();
        // Removing b leaves G with two children, and the selection stays on d although its index
        // drops by one.
        tree.removeItem(tree.getItem(2));
        assertEquals("G a c H d", texts());
        assertEquals(2, tree.getItem(0).childCount);
        assertEquals("d", selected());

        tree.setItemText((short)2, "note");
        // removeChildren leaves the label row, which still counts as H's one child.
        tree.removeChildren((short)2);
        assertEquals("G a c H note", texts());
        assertEquals(1, tree.getItem(3).childCount);
        tree.removeChildren((short)1);
        assertEquals("G H note", texts());
        assertEquals(0, tree.getItem(0).childCount);
        // After rows vanish, the selected index must stay within the item count.
        assertTrue(tree.getSelectedIndex() < tree.getItemCount());
    }

    @Test
    public void collectMarkedAndTopLevelItems()
    {
        // An empty tree yields null rather than an empty Vector.
        assertNull(tree.collectMarked());
        assertNull(tree.getTopLevelItems());
        group("G", 1, false, "ab");
        group("H", 2, true, "c");
        rows("t");
        Vector top = tree.getTopLevelItems();
        assertEquals(2, top.size());
        // Only the two headers are returned, not the plain row t; element 1 is H at stored index
        // 3.
        assertSame(tree.getItem(3), top.elementAt(1));

        // Only the expanded G is returned; afterwards both groups lose their children, G gains a
        // row with text resource 174, and both headers are flagged requested.
        Vector marked = tree.collectMarked();
        assertEquals(1, marked.size());
        assertEquals("G", ((MenuItem)marked.elementAt(0)).text);
        assertEquals("G " + DrawUtils.getStringResource(174) + " H t", texts());
        assertTrue(tree.getItem(0).requested && tree.getItem(2).requested);
        assertEquals(0, tree.getItem(2).childCount);
    }

    @Test
    public void paintDrawsRowsInTheContentArea() throws Exception
    {
        rows("ab");
        int[] rgb = Started.paint(app);
        int w = AppState.screenWidth;
        // Rows begin 2 pixels below contentTop; samples taken 5 pixels into each row at x 3 match
        // step 5 of a 20-step gradient, pair 94/95 for the first row and 97/98 for the next.
        int y = AppState.contentTop + 2 + 5;
        assertEquals(DrawUtils.interpolateColors(DrawUtils.sizeOf(94), DrawUtils.sizeOf(95), 20)[5], rgb[y * w + 3]);
        assertEquals(DrawUtils.interpolateColors(DrawUtils.sizeOf(97), DrawUtils.sizeOf(98), 20)[5], rgb[(y + 20) * w + 3]);
    }

    @Test
    public void removingTheLastRowSelectsTheRowBefore()
    {
        rows("abcde");
        tree.selectLast();
        // Removing a row above the selected last row keeps e selected.
        tree.removeItem(tree.getItem(1));
        assertEquals("e", selected());
    }

    @Test
    public void removingTheLastRowNeverSelectsAHiddenOrMissingRow()
    {
        group("G", 1, true, "xy");
        rows("t");
        tree.selectLast();
        // Removing the last row t must fall back to G, not to the hidden child y.
        tree.removeItem(tree.getItem(3));
        assertEquals("G", selected());

        tree.clear();
        rows("r");
        // Removing the only row leaves an empty tree, which must still accept a new row and select
        // it on moveDown.
        tree.removeItem(tree.getItem(0));
        rows("s");
        tree.moveDown();
        assertEquals("s", selected());
    }

    @Test
    public void removingAboveKeepsAValidTop() throws Exception
    {
        rows("01234");
        tree.insertItem(row("5", 4, 200), true);
        // After a row above is removed, topIndex must still name 5, the row inserted with the flag
        // set.
        tree.removeItem(tree.getItem(0));
        assertEquals("5", tree.getItem(Started.field(tree, "topIndex")).text);
    }

    @Test
    public void pageDownStopsOnACollapsedHeader()
    {
        rows("abcd");
        group("G", 1, true, "xy");
        rows("e");
        tree.selectFirst();
        tree.selectFirst();
        // The page from a counts visible rows only, so a b c d G stops on the collapsed header G.
        tree.restoreAnchor();
        assertEquals("G", selected());
    }

    @Test
    public void aSelectedTopRowIsShownInFull() throws Exception
    {
        for(int i = 0; i < 5; ++i)
            tree.addItem("H" + i, (short)(i + 1), false, false, false);
        tree.selectLast();
        // Paging up to the first of five childless headers must also clear the partial scroll so
        // H0 is not cut off.
        tree.selectTop();
        assertEquals(0, tree.getSelectedIndex());
        assertEquals(0, Started.field(tree, "scrollOffset"));
    }
}
