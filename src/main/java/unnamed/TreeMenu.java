/*
 * Keeps a flat list of MenuItem rows forming a one-level tree and paints a scrolling window of it.
 * Type 1 rows are group headers whose childCount children (types 2 and 3) follow them directly, a
 * type 3 label staying last, while type 4 rows stand alone. The visible rows run from topIndex to
 * anchorIndex, with scrollOffset pixels of the top row hidden; updateScrollFromAnchor derives the
 * top from the bottom row and recomputeScroll derives the bottom from the top row. Navigation
 * methods move selectedIndex and rerun one or both walks, and the select and restore methods ask
 * the host to redraw. Most public mutators, and paint, synchronize on the items vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtils;

public class TreeMenu
{
    /**
     * Receives redraw requests through requestRedraw(2) and provides host.treeMenu, through which
     * setItemText adds and removes labels.
     */
    private AppState host;

    /**
     * Pixel height of every row; the gradient arrays hold exactly this many colours, so
     * loadGradients must run again if it changes.
     */
    public int rowHeight;

    /**
     * Pixels by which the topIndex row is pushed above the view when the rows from top to anchor
     * are taller than viewHeight.
     */
    private int scrollOffset = 0;

    /**
     * Read once at class load from AppState, leaving a 2-pixel border on each side; shared by all
     * instances.
     */
    public static int viewHeight = AppState.contentHeight - 4;

    public static int viewWidth = AppState.screenWidth - 4;

    /**
     * Index of the bottom visible row, possibly only partly shown; paint draws rows up to and
     * including it.
     */
    private int anchorIndex = 0;

    private int topIndex = 0;

    private int selectedIndex;

    /**
     * Static, so every TreeMenu shares one list, and each constructor replaces it with an empty
     * Vector.
     */
    private static Vector items;

    /**
     * One colour per pixel line of a header or type 4 row; static, so the last loadGradients call
     * sets them for every instance.
     */
    private static int[] selectedGradient;

    private static int[] normalGradient;

    /**
     * Set on each paint; rowLeft is also where every gradient line starts.
     */
    private int rowLeft = 0;

    private int rowTop = 0;

    /**
     * Drawn centred when the list is empty; collectMarked restores it to the same resource string.
     */
    public String emptyText = DrawUtils.getStringResource(174);

    public boolean modified = false;

    public boolean pendingFlag = false;

    public boolean active = true;

    public TreeMenu(AppState host)
    {
        this.host = host;
        items = new Vector();
        selectedIndex = 0;
        // Example: a default font height of 11 gives 17-pixel rows, while a height of 5 gives 11
        // and is raised to the 13-pixel minimum.
        rowHeight = AppState.defaultFontHeight + 6;
        if(rowHeight < 13)
            rowHeight = 13;
        // Must follow the rowHeight assignment, because each gradient gets one colour per pixel of
        // rowHeight.
        loadGradients();
    }

    public int getItemCount()
    {
        return items.size();
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Builds each gradient with rowHeight steps between two values read through DrawUtils.sizeOf,
     * so paintTextItem and paintIconItem can index it by pixel line.
     */
    public void loadGradients()
    {
        int startColor = DrawUtils.sizeOf(94);
        int endColor = DrawUtils.sizeOf(95);
        selectedGradient = DrawUtils.interpolateColors(startColor, endColor, rowHeight);
        startColor = DrawUtils.sizeOf(97);
        endColor = DrawUtils.sizeOf(98);
        normalGradient = DrawUtils.interpolateColors(startColor, endColor, rowHeight);
    }

    /**
     * No range check here: Vector.elementAt throws for an index outside 0 to size-1, so callers
     * pass indices they have checked.
     */
    public MenuItem getItem(int pos)
    {
        return (MenuItem)items.elementAt(pos);
    }

    /**
     * Returns the row shown just above pos: pos - 1, unless that row is a hidden child, in which
     * case it is the group's header. Example: header 0 collapsed with children 1 and 2, next
     * header 3: findParentIndex(3) walks pos down to 1 and returns 0. Row 0 maps to itself, which
     * callers use to detect the top.
     */
    public int findParentIndex(int pos)
    {
        if(pos == 0)
            return 0;
        // skip back over hidden children of a collapsed group
        if(getItem(pos - 1).type == 2
           || getItem(pos - 1).type == 3)
            while((getItem(pos - 1).type == 2
                   || getItem(pos - 1).type == 3)
                  && getItem(pos - 1).collapsed == true)
                --pos;
        return (pos - 1);
    }

    /**
     * Returns the row shown just below startPos, skipping the children of a collapsed header, or
     * startPos itself when no later row is visible. Example: with 6 rows and a collapsed header at
     * 3 holding 2 children, startPos moves to 5, the last row, so 3 is returned; with the header
     * expanded the result is 4.
     */
    public int findNextIndex(int startPos)
    {
        if(startPos == items.size()-1)
            return startPos;
        if(getItem(startPos).type == 1) {
            int p = startPos;
            if(getItem(startPos).collapsed == true) {
                startPos += getItem(startPos).childCount;
                if(startPos == items.size()-1)
                    return p;
            }
        }
        return startPos + 1;
    }

    /**
     * Treats anchorIndex as the bottom row and climbs visible rows with findParentIndex, making
     * each the top until their heights exceed viewHeight; the overflow becomes scrollOffset, so
     * the top row is cut off rather than the anchor. Example: rowHeight 13, viewHeight 40, rows 5
     * to 2 visible, anchor 5: rows 5, 4 and 3 sum to 39, row 2 brings 52, so topIndex is 2 and
     * scrollOffset 12. If row 0 is reached first, scrollOffset keeps its earlier value.
     */
    private void updateScrollFromAnchor()
    {
        int h = 0;
        for(int i = anchorIndex; i >= 0; i = findParentIndex(i)) {
            h += rowHeight;
            topIndex = i;
            if(h > viewHeight) {
                scrollOffset = h - viewHeight;
                return;
            }
            // Only row 0 is its own predecessor, so this ends the climb at the first row.
            if(i == findParentIndex(i))
                break;
        }
    }

    // walks down from the top row to find the last row that still fits
    private void recomputeScroll()
    {
        // Example: rowHeight 13, viewHeight 40, scrollOffset 0, topIndex 0 and no collapsed
        // groups: rows 0, 1 and 2 reach 39, row 3 reaches 52 and becomes anchorIndex before the
        // loop condition ends the walk.
        int h = 0;
        // anchorIndex is set as a row is counted, so the anchor may be a row that only partly
        // fits at the bottom.
        rows:
        for(int i = topIndex; i < items.size() && h - scrollOffset <= viewHeight; ++i) {
            anchorIndex = i;
            switch(getItem(i).type) {
                case 1:
                    h += rowHeight;
                    // Setting i to n - 1 lets the loop's ++i land on the next visible row,
                    // skipping a collapsed group's children.
                    int n = findNextIndex(i);
                    // A header that is the last visible row becomes the anchor. If it fits, the
                    // walk ends there.
                    if(n == i) {
                        if(h - scrollOffset <= viewHeight)
                            break rows;
                        // A last header that does not fit only leaves the switch; the loop
                        // condition then fails because h is past the view.
                        break;
                    }
                    i = n - 1;
                    break;
                // Other row types advance one at a time through the loop's ++i.
                default:
                    h += rowHeight;
                    break;
            }
        }
        // With the selection on the top row, that row is shown whole.
        if(selectedIndex == topIndex)
            scrollOffset = 0;
    }

    /**
     * Empties the list and resets the three indices; scrollOffset is left unchanged.
     */
    public void clear()
    {
        items.removeAllElements();
        topIndex = anchorIndex = selectedIndex = 0;
    }

    /**
     * Prepares every group for a fresh request and returns the expanded headers, or null when the
     * list is empty. Each header is flagged requested and loses all children except its trailing
     * label; an expanded header then has that label reset to emptyText's default string, or gets a
     * new label if it had none, and is added to the result. Collapsed headers are flagged but not
     * returned.
     */
    public Vector collectMarked()
    {
        synchronized(items) {
            modified = false;
            emptyText = DrawUtils.getStringResource(174);
            if(items.size() == 0)
                return null;
            Vector markedItems = new Vector();
            for(int i = 0; i < items.size(); ++i) {
                MenuItem item = getItem(i);
                if(item.type == 1) {
                    item.requested = true;
                    // removeChildren shifts later rows up, so the loop's next index lands on this
                    // header's remaining or new label, or on the next row.
                    removeChildren(item.groupId);
                    if(!item.collapsed) {
                        MenuItem placeholder = getChildItem(item.groupId);
                        if(placeholder != null) {
                            placeholder.text = DrawUtils.getStringResource(174);
                            placeholder.hasText = true;
                        } else
                            insertItem(new MenuItem(DrawUtils.getStringResource(174), 3,
                                                    item.groupId, 44, null, null), false);
                        markedItems.addElement(item);
                    }
                }
            }
            return markedItems;
        }
    }

    /**
     * Returns the headers in list order, jumping over each one's childCount children; type 4 rows
     * are not included. Null rather than an empty Vector when there are no rows.
     */
    public Vector getTopLevelItems()
    {
        synchronized(items) {
            if(items.size() == 0)
                return null;
            Vector topLevelItems = new Vector();
            for(int i = 0; i < items.size(); ++i) {
                MenuItem item = getItem(i);
                if(item.type == 1) {
                    topLevelItems.addElement(item);
                    i += item.childCount;
                }
            }
            return topLevelItems;
        }
    }

    /**
     * Appends a new header after all existing rows; its sprite cell is 5 when created collapsed
     * and 4 otherwise, the same choice paintTextItem makes.
     */
    public void addItem(String text, short id, boolean groupFlag,
                        boolean collapsed, boolean extraFlag)
    {
        synchronized(items) {
            MenuItem item = new MenuItem(text, 1, id,
                                         collapsed ? 5 : 4, null, null);
            item.groupFlag = groupFlag;
            item.collapsed = collapsed;
            item.extraFlag = extraFlag;
            insertItem(item, false);
        }
    }

    /**
     * Maintains a group's single label: non-null text updates an existing label or adds one as the
     * group's last child, and null removes it. The group must already exist, because getChildItem
     * reads its header.
     */
    public void setItemText(short id, String text)
    {
        synchronized(items) {
            MenuItem item = getChildItem(id);
            if(item != null) {
                if(text != null) {
                    item.text = text;
                    item.hasText = true;
                } else
                    host.treeMenu.removeItem(item);
            } else
                if(text != null) {
                    item = new MenuItem(text, 3, id, 44, null, null);
                    host.treeMenu.insertItem(item, false);
                }
        }
    }

    /**
     * Selects the last visible row: when the last row is a hidden child, findParentIndex replaces
     * it with its header. Returns false when that row is already selected; otherwise it becomes
     * the bottom row and updateScrollFromAnchor finds the top.
     */
    public boolean selectLast()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            int pos = items.size() - 1;
            if(getItem(pos).type == 3
               || getItem(pos).type == 2) {
                MenuItem item = getItem(pos);
                if(item.collapsed == true)
                    pos = findParentIndex(pos);
            }
            if(selectedIndex == pos)
                return false;
            // Zeroed first because updateScrollFromAnchor leaves the offset alone when all rows up
            // to the anchor fit.
            scrollOffset = 0;
            selectedIndex = pos;
            anchorIndex = pos;
            updateScrollFromAnchor();
            host.requestRedraw(2);
            return true;
        }
    }

    /**
     * Reports a change whenever rows exist, even if row 0 was already selected.
     */
    public boolean selectFirst()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            selectedIndex = topIndex = 0;
            // Runs before the offset is cleared, so the bottom row it finds is measured with the
            // old scrollOffset.
            recomputeScroll();
            scrollOffset = 0;
            host.requestRedraw(2);
            return true;
        }
    }

    /**
     * With the selection above the bottom row, it jumps to anchorIndex and the top is rebuilt
     * upward. With the selection already on the bottom row the view pages forward: that row
     * becomes topIndex, recomputeScroll finds the new bottom, the selection moves there, and the
     * upward walk again places it at the bottom. Returns false only for an empty list.
     */
    public boolean restoreAnchor()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            if(selectedIndex != anchorIndex) {
                selectedIndex = anchorIndex;
                updateScrollFromAnchor();
            } else {
                topIndex = anchorIndex;
                selectedIndex = anchorIndex;
                recomputeScroll();
                scrollOffset = 0;
                selectedIndex = anchorIndex;
                updateScrollFromAnchor();
            }
            host.requestRedraw(2);
            return true;
        }
    }

    /**
     * Mirrors restoreAnchor toward the start: the first call selects the top row, and a call while
     * on it pages back. Returns false for an empty list or when row 0 is both top and selected.
     */
    public boolean selectTop()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            // At the start of the list there is no earlier page, so the selection only moves to
            // row 0.
            if(topIndex == 0) {
                if(selectedIndex == 0)
                    return false;
                selectedIndex = topIndex;
                recomputeScroll();
            } else if(selectedIndex != topIndex) {
                scrollOffset = 0;
                selectedIndex = topIndex;
                recomputeScroll();
            } else {
                selectedIndex = topIndex;
                anchorIndex = topIndex;
                updateScrollFromAnchor();
                scrollOffset = 0;
                selectedIndex = topIndex;
                recomputeScroll();
            }
            host.requestRedraw(2);
            return true;
        }
    }

    /**
     * Moves to the previous visible row, wrapping from row 0 to the last one through selectLast; a
     * row at or above topIndex becomes the new top, shown whole. Only the wrapping path requests a
     * redraw.
     */
    public boolean moveUp()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            if(selectedIndex == 0) {
                selectLast();
                return true;
            }
            int newIndex = findParentIndex(selectedIndex);
            if(newIndex == selectedIndex)
                return false;
            selectedIndex = newIndex;
            if(selectedIndex <= topIndex) {
                topIndex = selectedIndex;
                scrollOffset = 0;
            }
            recomputeScroll();
            return true;
        }
    }

    /**
     * Moves to the next visible row, wrapping to row 0 through selectFirst at the end. A row that
     * still fits leaves topIndex alone; otherwise it becomes the bottom anchor and the top is
     * rebuilt upward. Example: rowHeight 13, viewHeight 40, top 0, offset 0: moving onto row 3
     * ends 52 pixels down, so topIndex stays 0 and scrollOffset becomes 12.
     */
    public boolean moveDown()
    {
        synchronized(items) {
            if(items.size() == 0)
                return false;
            int newIndex = findNextIndex(selectedIndex);
            if(newIndex == selectedIndex) {
                selectFirst();
                return true;
            }
            selectedIndex = newIndex;
            if(isSelectionVisible()) {
                recomputeScroll();
                return true;
            }
            anchorIndex = selectedIndex;
            updateScrollFromAnchor();
            return true;
        }
    }

    /**
     * Sums row heights over visible rows from topIndex until it meets selectedIndex, and is true
     * when that row's bottom edge lies within viewHeight after subtracting scrollOffset. Reaching
     * the last visible row without meeting the selection also gives true.
     */
    private boolean isSelectionVisible()
    {
        int h = 0;
        for(int i = topIndex; i < items.size(); ) {
            h += rowHeight;
            if(selectedIndex == i) {
                if(h - scrollOffset <= viewHeight)
                    return true;
                return false;
            }
            int n = findNextIndex(i);
            if(i == n)
                return true;
            i = n;
        }
        return false;
    }

    /**
     * Removes the row found by indexOfItem, decrementing the header's childCount for a child so
     * the group's span stays correct. Removing a row above topIndex or selectedIndex moves that
     * index one visible row up; both are then clamped into range and the bottom row is recomputed.
     * An item that is not found is ignored.
     */
    public void removeItem(MenuItem item)
    {
        synchronized(items) {
            int pos = indexOfItem(item);
            if(pos != -1) {
                if(item.type == 2
                   || item.type == 3) {
                    int parentPos = indexOfId(item.groupId);
                    getItem(parentPos).childCount--;
                }
                items.removeElementAt(pos);
                if(pos < topIndex)
                    topIndex = findParentIndex(topIndex);
                if(pos < selectedIndex)
                    selectedIndex = findParentIndex(selectedIndex);
                // Keeps the selection in range, on a visible row, when the last row was removed.
                if(selectedIndex > items.size()-1)
                    selectedIndex = findParentIndex(selectedIndex);
                // Applies only when topIndex is past the end after the removal, and never takes it
                // below 0.
                if(topIndex > items.size()-1 && topIndex > 0)
                    --topIndex;
                recomputeScroll();
            }
        }
    }

    /**
     * Inserts newItem directly after its header, as the first child, copying the header's
     * collapsed and groupFlag values. Returns false without change when no header has
     * newItem.groupId. refreshScroll receives the header's index.
     */
    public boolean addChild(MenuItem newItem, boolean resetScrolling)
    {
        synchronized(items) {
            int pos = indexOfId(newItem.groupId);
            if(pos != -1) {
                MenuItem parent = getItem(pos);
                newItem.collapsed = parent.collapsed;
                newItem.groupFlag = parent.groupFlag;
                items.insertElementAt(newItem, pos + 1);
                parent.childCount++;
                refreshScroll(resetScrolling, pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Headers and type 4 rows go to the end of the list; children go at the end of their group,
     * before its label. Example: header at 2 with childCount 2 (action at 3, label at 4): a new
     * child is inserted at 4, the label moves to 5 and childCount becomes 3. A child whose header
     * is missing is refused and the method returns false.
     */
    public boolean insertItem(MenuItem item, boolean resetScrolling)
    {
        synchronized(items) {
            int pos = 0;
            boolean found = false;
            switch(item.type) {
                case 1:
                case 4:
                    items.addElement(item);
                    pos = items.size() - 1;
                    break;
                case 2:
                case 3:
                    MenuItem parent = null;
                    pos = indexOfId(item.groupId);
                    if(pos != -1) {
                        parent = getItem(pos);
                        item.collapsed = parent.collapsed;
                        item.groupFlag = parent.groupFlag;
                        // a trailing label stays the last child of its group
                        if(getItem(pos + parent.childCount).type == 3)
                            items.insertElementAt(item, pos + parent.childCount);
                        else
                            if(pos + parent.childCount == items.size())
                                items.addElement(item);
                            else
                                items.insertElementAt(item, pos + parent.childCount + 1);
                        parent.childCount++;
                        found = true;
                    }
                    if(!found) {
                        System.out.println("Trying to add a parentless child.");
                        return false;
                    }
                    break;
            }
            // For children pos is the header's index, not the new row's.
            refreshScroll(resetScrolling, pos);
            return true;
        }
    }

    /**
     * Keeps the view steady after an insertion at pos. Without a reset, an insertion before
     * topIndex or selectedIndex pushes that index one visible row down, but only while the
     * selection sits on the bottom anchor; the bottom is then recomputed, and if the selection is
     * still the anchor the top is rebuilt upward. With resetScrolling, the row at pos becomes both
     * top and selection.
     */
    public void refreshScroll(boolean resetScrolling, int pos)
    {
        if(resetScrolling == false) {
            if(pos < topIndex)
                if(selectedIndex == anchorIndex)
                    topIndex = findNextIndex(topIndex);
            if(pos < selectedIndex)
                if(selectedIndex == anchorIndex)
                    selectedIndex = findNextIndex(selectedIndex);
            recomputeScroll();
            if(selectedIndex == anchorIndex)
                updateScrollFromAnchor();
        } else {
            topIndex = pos;
            selectedIndex = pos;
            recomputeScroll();
        }
    }

    /**
     * Removes a group's children from the front, keeping its label: s is 1 when getChildItem finds
     * a trailing label and 0 otherwise, and childCount - s rows at parentIndex + 1 are removed.
     * Example: childCount 3 with a label removes two rows and leaves the label as the only child.
     * The group must exist.
     */
    public void removeChildren(short parentId)
    {
        synchronized(items) {
            int parentIndex = indexOfId(parentId);
            MenuItem parentItem = getItem(parentIndex);
            int s = 1;
            if(getChildItem(parentItem.groupId) == null)
                s = 0;
            if(parentItem.childCount > s) {
                // Copied first because each removeItem call decrements childCount.
                int count = parentItem.childCount;
                for(int i = s; i < count; ++i)
                    removeItem(getItem(parentIndex + 1));
            }
            updateScrollFromAnchor();
        }
    }

    /**
     * Stores the argument as collapsed on the header at index and on each of its childCount
     * children, so true hides the group in paint and navigation; the bottom row is then
     * recomputed.
     */
    public void setExpanded(boolean expanded, int index)
    {
        synchronized(items) {
            MenuItem parent = getItem(index);
            parent.collapsed = expanded;
            int count = getItem(index).childCount;
            for(int i = 1; i <= count; ++i) {
                MenuItem child = getItem(index + i);
                child.collapsed = expanded;
            }
            recomputeScroll();
        }
    }

    /**
     * Finds an item's current row, or -1. Headers and type 4 rows match the first row with the
     * same groupId. For a child, the scan moves past its header, checks the consecutive rows of
     * the child's type and returns the first whose text equals item.text, so two children with the
     * same text resolve to the first.
     */
    public int indexOfItem(MenuItem item)
    {
        for(int i = 0; i < items.size(); ++i) {
            if(getItem(i).groupId == item.groupId) {
                if(item.type == 1
                   || item.type == 4)
                    return i;
                for(; i < items.size()
                            && getItem(i).type == item.type; ++i)
                    if(getItem(i).text.equals(item.text))
                        return i;
            }
        }
        return -1;
    }

    /**
     * Looks only at headers, jumping over each group's childCount children, so a child sharing the
     * groupId is never returned; -1 when none matches.
     */
    public int indexOfId(short id)
    {
        for(int i = 0; i < items.size(); ++i) {
            MenuItem item = getItem(i);
            if(item.type == 1) {
                if(item.groupId == id)
                    return i;
                i += item.childCount;
            }
        }
        return -1;
    }

    /**
     * Same header-only walk as indexOfId but returns the header itself, comparing the int id with
     * the short groupId; null when none matches.
     */
    public MenuItem findItemById(int id)
    {
        for(int i = 0; i < items.size(); ++i) {
            MenuItem item = getItem(i);
            if(item.type == 1) {
                if(item.groupId == id)
                    return item;
                i += item.childCount;
            }
        }
        return null;
    }

    /**
     * Returns a group's trailing label or null. With more than one child, the label can only be
     * the last child at parentIndex + childCount; with zero or one, the row after the header is
     * checked, and both checks stop at the end of the list. The group must exist: indexOfId gives
     * -1 otherwise and getItem(-1) throws.
     */
    public MenuItem getChildItem(short parentId)
    {
        synchronized(items) {
            int parentIndex = indexOfId(parentId);
            MenuItem parentItem = getItem(parentIndex);
            if(parentItem.childCount > 1) {
                if(parentIndex + parentItem.childCount >= items.size())
                    return null;
                if(getItem(parentIndex + parentItem.childCount).type == 3)
                    return getItem(parentIndex + parentItem.childCount);
                else
                    return null;
            }
            if(parentIndex + 1 >= items.size())
                return null;
            if(getItem(parentIndex + 1).type == 3)
                return getItem(parentIndex + 1);
            else
                return null;
        }
    }

    /**
     * Draws the frame, clips to the inner area, then paints rows topIndex through anchorIndex one
     * rowHeight apart, starting scrollOffset pixels above the inner top. Returns the summed height
     * of the rows painted, or 0 for an empty list, which shows emptyText instead.
     */
    public int paint(Graphics g)
    {
        synchronized(items) {
            int i = topIndex;
            int h = 0;
            rowLeft = 2;
            rowTop = AppState.contentTop + 2 - scrollOffset;
            DrawUtils.drawFramedPanel(g, 0, AppState.contentTop, 2,
                                      AppState.screenWidth, AppState.screenHeight - AppState.contentTop,
                                      false, false);
            g.setClip(2, AppState.contentTop + 2, AppState.screenWidth - 4,
                      AppState.screenHeight - AppState.contentTop - 4);
            rowTop = AppState.contentTop + 2 - scrollOffset;
            if(items.size() == 0) {
                g.setColor(DrawUtils.sizeOf(48));
                g.drawString(emptyText, AppState.screenWidth / 2,
                             AppState.contentTop + AppState.contentHeight / 2 - rowHeight / 2, Graphics.HCENTER | Graphics.TOP);
                return 0;
            }
            while(i <= anchorIndex) {
                switch(getItem(i).type) {
                    case 1:
                        paintTextItem(rowLeft, rowTop + h, (i == selectedIndex), getItem(i), g);
                        // A collapsed header steps i over its children so they are not painted.
                        if(getItem(i).childCount > 0)
                            if(getItem(i).collapsed == true)
                                i += getItem(i).childCount;
                        h += rowHeight;
                        break;
                    case 2:
                        paintActionItem(rowLeft, rowTop + h, (i == selectedIndex), getItem(i), g);
                        h += rowHeight;
                        break;
                    case 3:
                        paintLabelItem(rowLeft, rowTop + h, (i == selectedIndex), getItem(i), g);
                        h += rowHeight;
                        break;
                    case 4:
                        paintIconItem(rowLeft, rowTop + h, (i == selectedIndex), getItem(i), g);
                        h += rowHeight;
                        break;
                }
                ++i;
            }
            // The bottom-corner icon appears when rows follow the anchor, or when the anchor is
            // the last row, the offset is zero and the rows overflow the view.
            int n = findNextIndex(anchorIndex);
            if(n != anchorIndex || (n == anchorIndex
                                    && scrollOffset == 0
                                    && h - scrollOffset > viewHeight))
                DrawUtils.drawAltIcon(g, AppState.screenWidth - 2 - 12, AppState.screenHeight - 2 - 12);
            // The top-corner icon appears when rows precede topIndex or the top row is partly
            // hidden.
            if(topIndex != 0 || topIndex == 0
               && scrollOffset != 0)
                DrawUtils.drawSmallIcon(g, AppState.screenWidth - 2 - 12, AppState.contentTop + 2);
            // Drawn after the rows, so the corners lie over them.
            DrawUtils.drawCorners(g, 0, AppState.contentTop, 2,
                                  AppState.screenWidth, AppState.screenHeight - AppState.contentTop);
            return h;
        }
    }

    /**
     * Paints a header: one gradient colour per pixel line across the row, a border line at top and
     * bottom, a sprite cell chosen by collapsed, then the text ellipsized to fit after the
     * 20-pixel icon area, bold when selected.
     */
    public void paintTextItem(int x, int y, boolean selected, MenuItem item, Graphics g)
    {
        int i = y;
        if(selected) {
            for(int j = 0; j < rowHeight; ++j) {
                g.setColor(selectedGradient[j]);
                g.drawLine(rowLeft, i, AppState.screenWidth - 4 + 1, i);
                ++i;
            }
            g.setColor(DrawUtils.sizeOf(96));
            g.drawLine(x, y, AppState.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppState.screenWidth - 4 + 1, y + rowHeight - 1);
        } else {
            for(int j = 0; j < rowHeight; ++j) {
                g.setColor(normalGradient[j]);
                g.drawLine(rowLeft, i, AppState.screenWidth - 4 + 1, i);
                ++i;
            }
            g.setColor(DrawUtils.sizeOf(99));
            g.drawLine(x, y, AppState.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppState.screenWidth - 4 + 1, y + rowHeight - 1);
        }
        // y + rowHeight / 2 - 6 centres a 12-pixel-tall cell.
        DrawUtils.drawSpriteCell(g, item.collapsed ? 5 : 4, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String text = DrawUtils.ellipsize(item.text, viewWidth - 8 - 12, g);
        if(selected)
            g.setColor(DrawUtils.sizeOf(92));
        else
            g.setColor(DrawUtils.sizeOf(93));
        // Vertical centring: with rowHeight 17 and a font height of 11, the text top is y + 8 - 5
        // - 1 = y + 2.
        g.drawString(text, x + 8 + 12, y + rowHeight / 2 - AppState.getFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same layout as paintTextItem, but the sprite cell comes from item.icon rather than from
     * collapsed.
     */
    public void paintIconItem(int x, int y, boolean selected, MenuItem item, Graphics g)
    {
        int i = y;
        if(selected) {
            for(int j = 0; j < rowHeight; ++j) {
                g.setColor(selectedGradient[j]);
                g.drawLine(rowLeft, i, AppState.screenWidth - 4 + 1, i);
                ++i;
            }
            g.setColor(DrawUtils.sizeOf(96));
            g.drawLine(x, y, AppState.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppState.screenWidth - 4 + 1, y + rowHeight - 1);
        } else {
            for(int j = 0; j < rowHeight; ++j) {
                g.setColor(normalGradient[j]);
                g.drawLine(rowLeft, i, AppState.screenWidth - 4 + 1, i);
                ++i;
            }
            g.setColor(DrawUtils.sizeOf(99));
            g.drawLine(x, y, AppState.screenWidth - 4 + 1, y);
            g.drawLine(x, y + rowHeight - 1, AppState.screenWidth - 4 + 1, y + rowHeight - 1);
        }
        DrawUtils.drawSpriteCell(g, item.icon, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String text = DrawUtils.ellipsize(item.text, viewWidth - 8 - 12, g);
        if(selected)
            g.setColor(DrawUtils.sizeOf(92));
        else
            g.setColor(DrawUtils.sizeOf(93));
        g.drawString(text, x + 8 + 12, y + rowHeight / 2 - AppState.getFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Child rows get no gradient: only a selected row is filled and lined, its lower line at y +
     * rowHeight, one pixel below the row. An optional suffix is drawn right-aligned, and the main
     * text's width shrinks by AppState.suffixWidth to leave room for it.
     */
    public void paintActionItem(int x, int y, boolean selected, MenuItem item, Graphics g)
    {
        if(selected) {
            g.setColor(DrawUtils.sizeOf(87));
            g.fillRect(x, y, viewWidth, rowHeight);
            g.setColor(DrawUtils.sizeOf(88));
            g.drawLine(x, y, x + viewWidth, y);
            g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
        }
        DrawUtils.drawSpriteCell(g, item.icon, x + 4, y + rowHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
        if(item.suffix != null) {
            if(selected) {
                // A zero value from sizeOf(134) falls back to the unselected suffix colour.
                if(DrawUtils.sizeOf(134) != 0)
                    g.setColor(DrawUtils.sizeOf(134));
                else
                    g.setColor(DrawUtils.sizeOf(105));
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            } else {
                g.setColor(DrawUtils.sizeOf(105));
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            // The suffix ends at the right edge.
            g.drawString(item.suffix, AppState.screenWidth - 4 - 2,
                         y + rowHeight / 2 - AppState.getFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.RIGHT);
        }
        // Reset because the suffix branch may have left the font bold.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selected)
            g.setColor(DrawUtils.sizeOf(83));
        else
            g.setColor(DrawUtils.sizeOf(84));
        g.drawString(
            DrawUtils.ellipsize(item.text, viewWidth - 8 - 12 - (item.suffix != null ? AppState.suffixWidth : 0), g),
            x + 8 + 12,
            y + rowHeight / 2 - AppState.getFontHeight(g) / 2 - 1,
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Labels always use sprite cell 44 and show emptyText's default string until text has been
     * set, as tracked by hasText.
     */
    public void paintLabelItem(int x, int y, boolean selected, MenuItem item, Graphics g)
    {
        if(selected) {
            g.setColor(DrawUtils.sizeOf(87));
            g.fillRect(x, y, viewWidth, rowHeight);
            g.setColor(DrawUtils.sizeOf(88));
            g.drawLine(x, y, x + viewWidth, y);
            g.drawLine(x, y + rowHeight, x + viewWidth, y + rowHeight);
        }
        DrawUtils.drawSpriteCell(g, 44, x + 4, y + rowHeight/2 - 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if(selected)
            g.setColor(DrawUtils.sizeOf(83));
        else
            g.setColor(DrawUtils.sizeOf(84));
        String labelString = item.hasText
                             ? item.text
                             : DrawUtils.getStringResource(174);
        g.drawString(labelString, x + 8 + 12, y + rowHeight / 2 - AppState.getFontHeight(g) / 2 - 1, Graphics.TOP | Graphics.LEFT);
    }
}
