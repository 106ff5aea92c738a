/*
 * Keeps the ordered list of chat tabs, a window over it of at most maxVisible tabs, and the
 * selected tab, and draws them as a strip of 21-pixel collapsed tabs plus one wider selected tab.
 * Incoming messages and peer status changes find or create the matching tab, post text into its
 * ActionTarget, flag unselected tabs and may play a throttled sound. Selection changes through
 * setSelected, moveSelection, addTab and removeTab recompute the window, the selected tab's width
 * and AppState.currentScreen together. For fixed-screen tabs, selection also notifies run(), which
 * waits until the selection has been still for 400 ms before asking for a redraw.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.quavovia.Roshan.AppState;
import com.quavovia.Roshan.DrawUtils;

/**
 * Row of chat tabs, also a Thread whose run() delays the redraw of fixed-screen tabs until
 * scrolling stops. Each tab is a TargetFlag whose kind field holds the tab kind.
 */
public class ChatTabs extends Thread
{
  /**
   * Left and right margin of the strip, so the bar spans the screen width minus 14 pixels.
   */
  private static int tabInset = 7;
  // width of the tab bar
  public static int barWidth = AppState.screenWidth - (2*tabInset);

  /**
   * Starting width for the selected tab; computeLayout overwrites it with the exact width that
   * fills the bar beside maxVisible - 1 collapsed tabs.
   */
  public static int fullTabWidth = 61;
  /**
   * Derived in computeLayout as 30 pixels wider than fullTabWidth.
   */
  public static int expandedWidth = fullTabWidth;
  /**
   * Width of the selected tab, recomputed by updateTabWidth whenever the tab count, selection or
   * title may have changed; paint and paintTab both rely on it.
   */
  public static int activeTabWidth = fullTabWidth;

  /**
   * Owning screen, used for alerts, sounds, redraw requests, the unread counters and the status
   * item label.
   */
  private AppState screen;
  /**
   * Contact list consulted by receiveMessage to turn a peer id into a known Contact.
   */
  private ContactList contacts;

  // tab kinds 3 and 6 hold contact chats, 4 and 5 named rooms, the others fixed screens
  public Vector /* of TargetFlag */ tabs = new Vector();

  // first and last visible are array indices and therefor
  // will be one less than the visible count
  //
  private int firstVisible = -1;
  /**
   * With tabs present, lastVisible - firstVisible + 1 equals min(tabs.size(), maxVisible).
   */
  private int lastVisible = -1;

  /**
   * Index into tabs of the focused tab; paint draws it last so it sits on top of its neighbours.
   */
  public int selectedIndex = 0;
  /**
   * Number of tab slots the bar can show, set by computeLayout.
   */
  public static int maxVisible;
  /**
   * Lets addTab show the too-many-tabs alert once; reset and removeTab clear it so the alert can
   * appear again.
   */
  public static boolean tooManyTabsWarned = false;

  // color gradients for selected/unselected/recently active tabs and the backdrop
  private static int gradientSelected[];
  /**
   * Each tab gradient has screenHeight - 3 entries, one per row drawn below the two border rows.
   */
  private static int gradientIdle[];
  /**
   * Body gradient for unselected tabs without a flag.
   */
  private static int gradientUnread[];
  /**
   * Backdrop gradient with one entry per row from 0 to screenHeight - 1.
   */
  private static int gradientBackdrop[];

  /**
   * Set when a fixed-screen tab gains focus and cleared by run() once the delayed redraw has been
   * requested.
   */
  public boolean needsRefresh = false;
  /**
   * True while run() is blocked in wait(), false while it is polling the selection.
   */
  public boolean waiting = true;
  /**
   * Time of the last alert sound; sounds within 2000 ms of it are skipped.
   */
  public long lastSoundTime = System.currentTimeMillis();

  // ------------------------------------------------------------------------
  public ChatTabs(AppState aScreen, ContactList aList)
  {
    // Layout must be computed before reset, since addTab and updateTabWidth read maxVisible and
    // barWidth; gradients must be loaded before the first paint.
    screen = aScreen;
    contacts = aList;
    computeLayout();
    reset();
    loadGradients();
  }

  // ------------------------------------------------------------------------
  public void computeLayout()
  {
    // Fits one full tab plus as many 21-pixel collapsed tabs as remain. For a bar of 162 pixels:
    // (162 - 61) / 21 = 4, so maxVisible = 5, fullTabWidth = 162 - 84 = 78 and expandedWidth =
    // 108. A second call yields the same values, because the new fullTabWidth leaves exactly
    // (maxVisible - 1) * 21 pixels.
    maxVisible = (barWidth - fullTabWidth) / 21 + 1;
    fullTabWidth = barWidth - (maxVisible - 1) * 21;
    expandedWidth = fullTabWidth + 30;
  }

  // ------------------------------------------------------------------------
  public void loadGradients()
  {
    // Colours come from DrawUtils.sizeOf by index, interpolated down the height; the tab body
    // arrays are 3 shorter than the backdrop because rows 0 to 2 hold borders.
    gradientSelected = DrawUtils.interpolateColors(DrawUtils.sizeOf(5), DrawUtils.sizeOf(6), AppState.screenHeight - 3);
    gradientIdle = DrawUtils.interpolateColors(DrawUtils.sizeOf(8), DrawUtils.sizeOf(9), AppState.screenHeight - 3);
    gradientUnread = DrawUtils.interpolateColors(DrawUtils.sizeOf(11), DrawUtils.sizeOf(12), AppState.screenHeight - 3);
    gradientBackdrop = DrawUtils.interpolateColors(DrawUtils.sizeOf(3), DrawUtils.sizeOf(4), AppState.screenHeight);
  }

  // ------------------------------------------------------------------------
  public synchronized void reset()
  {
    // Empties the strip and restores the home tab of kind 1 at index 0 with focus, then optionally
    // adds kind 2 and kind 8 tabs without focus, depending on settings 17 and 19.
    tabs.removeAllElements();
    tooManyTabsWarned = false;
    firstVisible = -1;
    lastVisible = -1;
    selectedIndex = 0;

    addTab(1, null, true);
    if (AppState.getSetting(17) == 1)
      addTab(2, null, false);
    if (AppState.getSetting(19) == 1)
      addTab(8, null, false);
  }

  // ------------------------------------------------------------------------
  private void updateFirstVisible()
  {
    // Anchors the window on lastVisible; when all tabs fit, the window starts at 0.
    if (tabs.size() > maxVisible)
      firstVisible = lastVisible - maxVisible + 1;
    else
      firstVisible = 0;
  }

  // ------------------------------------------------------------------------
  private void updateLastVisible()
  {
    // Anchors the window on firstVisible, or shows every tab when they all fit.
    if (tabs.size() > maxVisible)
      lastVisible = firstVisible + maxVisible - 1;
    else
      lastVisible = tabs.size() - 1;
  }

  // ------------------------------------------------------------------------
  private void updateTabWidth(int titleWidth)
  {
    // Picks the selected tab's width from the title width measured by selectedTitleWidth; the
    // extra 23 pixels are 12 for the icon, 9 and 2 for padding. Example with a bar of 162, three
    // tabs and a 40-pixel title: 63 + 2 * 21 = 105 fits, so the width is 63.
    if (tabs.size() > maxVisible)
    {
      // when we hit the maximum number of tabs, we typically want the active
      // tab to be just wide enough to fill the remaining space
      activeTabWidth = fullTabWidth;
    }
    else if (((titleWidth + 12 + 9 + 2) + ((tabs.size() - 1) * 21)) <= barWidth)
    {
      // given the current state of the title, it looks like we can honor the
      // minimum width for the tab (icon + label + icon) and fill the whole bar
      activeTabWidth = titleWidth + 12 + 9 + 2;
    }
    else
    {
      // Title too long, so the selected tab takes all the space the collapsed tabs leave: 162 - 2
      // * 21 = 120 with three tabs.
      activeTabWidth = barWidth - ((tabs.size() - 1) * 21);
    }
  }

  // ------------------------------------------------------------------------
  public synchronized boolean addTab(int kind, ActionTarget target, boolean focus)
  {
    // Rejects the add once the list already holds more than 25 tabs, so at most 26 tabs exist; on
    // refusal nothing in the window or selection changes.
    if (tabs.size() > 25)
    {
      // The alert is shown only on the first refusal; later refusals return false silently.
      if (!tooManyTabsWarned)
      {
        screen.showMessage(
            DrawUtils.getStringResource(334),
            43,
            DrawUtils.getStringResource(117),
            AppState.currentScreen,
            2,
            -1);

        // Stays set until reset or removeTab, even if other tabs are later closed in other ways.
        tooManyTabsWarned = true;

        return false;
      }
      else
      {
        return false;
      }
    }

    // New tabs always go to the end, which receiveMessage relies on to find the one it just
    // created at tabs.size() - 1.
    tabs.addElement(new TargetFlag(kind, target));

    if (focus == true)
    {
      // A focused tab becomes the rightmost visible and the selection, and the window is rebuilt
      // leftward from it.
      lastVisible = tabs.size() - 1;
      selectedIndex = lastVisible;
      updateFirstVisible();
    }
    else
    {
      // Without focus the window's left edge and the selection stay put; the new tab only becomes
      // visible if there was room.
      updateLastVisible();
    }

    // Runs after the window update because both the tab count and the selected title affect the
    // width.
    updateTabWidth(selectedTitleWidth());

    if (focus == true)
    {
      // Only a focused add switches AppState.currentScreen to the new tab's screen.
      applyTypeCode(selectedIndex);
    }

    return true;
  }

  // ------------------------------------------------------------------------
  public int indexOfType(int kind)
  {
    // Returns the first tab of the given kind, or -1.
    for (int i = 0; i < tabs.size(); i++)
    {
      if (((TargetFlag)tabs.elementAt(i)).kind == kind)
        return i;
    }

    return -1;
  }

  // ------------------------------------------------------------------------
  public void appendToAll(String message, int severity)
  {
    // Holds the Vector's monitor for the whole loop, so other Vector calls cannot change the list
    // between size() and elementAt().
    synchronized(tabs)
    {
      for (int i = 0; i < tabs.size(); i++)
      {
        // Fixed-screen kinds are skipped because their targets can be null.
        switch(((TargetFlag)tabs.elementAt(i)).kind)
        {
          case 3:
          case 6:
            ((TargetFlag)tabs.elementAt(i)).target.post(2, null, message, null, (short) 6, -1, severity, null);
            break;
          // Room tabs also have their target marked offline after the notice.
          case 4:
          case 5:
            ((TargetFlag)tabs.elementAt(i)).target.post(2, null, message, null, (short) 6, -1, severity, null);
            ((TargetFlag)tabs.elementAt(i)).target.online = false;
            break;
        }
      }
    }
  }

  // ------------------------------------------------------------------------
  public void appendToPrivateTabs(String message, int kind, int severity)
  {
    // Only contact chats of kind 3 receive this; kind here is passed on as the message kind, not a
    // tab kind.
    synchronized (tabs)
    {
      for (int i = 0; i < tabs.size(); i++)
      {
        switch (((TargetFlag)tabs.elementAt(i)).kind)
        {
          // Kind 6 tabs are not included, unlike appendToAll.
          case 3:
            ((TargetFlag)tabs.elementAt(i)).target.post(kind, null, message, null, (short) 6, -1, severity, null);
            break;
        }
      }
    }
  }

  // ------------------------------------------------------------------------
  public synchronized boolean appendToTab(String tabName, int contactKind, int messageKind, String message, int severity)
  {
    int tabIndex;

    // Looks for a tab of kind contactKind whose target name equals tabName.
    if ((tabIndex = indexOfNamedTab(tabName, contactKind)) != -1)
    {
      ((TargetFlag)tabs.elementAt(tabIndex)).target.post(
        messageKind, null, message, null, (short) 6, -1, severity, null);

      return true;
    }
    else
    {
      // Returns false so callers can tell the message was not delivered.
      System.out.println("chat room tab not found");
      return false;
    }
  }

  // ------------------------------------------------------------------------
  public synchronized void rejoinChatrooms()
  {
    // Asks the screen to rejoin every room of kind 5 by its target name; kind 4 tabs are left
    // alone.
    for (int i = 0; i < tabs.size(); i++)
    {
      switch(((TargetFlag)tabs.elementAt(i)).kind)
      {
        // Other kinds fall through the switch untouched.
        case 5:

          System.out.println("Rejoining chatroom");
          screen.rejoinRoom(((TargetFlag)tabs.elementAt(i)).target.name, true);
          break;
      }
    }
  }

  // ------------------------------------------------------------------------
  private int selectedTitleWidth()
  {
    String selectedLabel;

    // Default label, also used when the list is empty or the kind is not listed below.
    selectedLabel = DrawUtils.getStringResource(125);

    // The selected tab is assumed to exist whenever the list is not empty.
    if (tabs.size() > 0)
    {
      switch(((TargetFlag)tabs.elementAt(selectedIndex)).kind)
      {
        case 1:
          selectedLabel = DrawUtils.getStringResource(125);
          break;
        case 2:
          selectedLabel = DrawUtils.getStringResource(320);
          break;
        case 6:
        case 3:
          selectedLabel = ((TargetFlag)tabs.elementAt(selectedIndex)).target.getDisplayName();
          break;
        case 4:
          selectedLabel = DrawUtils.getStringResource(132);
          break;
        case 5:
          selectedLabel =
              ((TargetFlag)tabs.elementAt(selectedIndex)).target != null
            ? ((TargetFlag)tabs.elementAt(selectedIndex)).target.name
            : DrawUtils.getStringResource(64);
          break;
        case 7:
          selectedLabel = screen.statusItem.getLabel();
          break;
        case 8:
          selectedLabel =
              ((TargetFlag)tabs.elementAt(selectedIndex)).target == null
            ? DrawUtils.getStringResource(64)
            : ((TargetFlag)tabs.elementAt(selectedIndex)).target.name;
          break;
      }
    }

    // Measured with AppState.smallFont, so the width depends on that font rather than the one
    // paintTab sets.
    return AppState.smallFont.stringWidth(selectedLabel);
  }

  // ------------------------------------------------------------------------
  public ActionTarget getTab(int index)
  {
    // Returns the tab's target, which is null for tabs added without one, such as those reset
    // creates.
    return ((TargetFlag)tabs.elementAt(index)).target;
  }

  // ------------------------------------------------------------------------
  public void setPeerStatus(int peerId, int status)
  {
    // Takes the Vector's monitor instead of this object's.
    synchronized (tabs)
    {
      int index = -1;

      TargetFlag tab = null;

      // Finds the first contact tab of kind 3 or 6 whose target id equals peerId.
      for (int i = 0; i < tabs.size(); i++)
      {
        if ((   ((TargetFlag)tabs.elementAt(i)).kind == 3)
             || (((TargetFlag)tabs.elementAt(i)).kind == 6))
        {
          tab = (TargetFlag)tabs.elementAt(i);

          // Contact tabs always carry a target, so getId can be called here.
          if (tab.target.getId() == peerId)
          {
            index = i;
            break;
          }
        }
      }

      // Posts a notice only when the status actually changed; the check relies on index, since tab
      // is left pointing at the last contact tab scanned even when none matched.
      if ((index != -1) && (tab.target.getStatusType() != status))
      {
        tab.target.post(
          3,
          DrawUtils.getStringResource(149),

             (status == 1)
              ? DrawUtils.fillPlaceholder(DrawUtils.getStringResource(163), tab.target.getDisplayName())
              : (status == 3)
                   ? DrawUtils.fillPlaceholder(DrawUtils.getStringResource(161), tab.target.getDisplayName())
                   : (status == 4)
                        ? DrawUtils.fillPlaceholder(DrawUtils.getStringResource(160), tab.target.getDisplayName())
                        : DrawUtils.fillPlaceholder(DrawUtils.getStringResource(162), tab.target.getDisplayName()),
              null, (short) 1, -1, -1, null);

        // The selected tab is never flagged, since the user already sees it.
        if (selectedIndex != index)
          setTabHighlight(index, true);

        // Sound needs setting 2 equal to 1 and at least 2000 ms since the last one; a change at
        // 1000 ms then another at 2500 ms gives one sound at 1000 and one at 2500.
        if ((AppState.getSetting(2) == 1)
            && (System.currentTimeMillis() - lastSoundTime > 2000))
        {
          lastSoundTime = System.currentTimeMillis();
          AlertType.INFO.playSound(screen.display);
        }
      }
    }
  }

  // ------------------------------------------------------------------------
  public synchronized void receiveMessage(
    int     status,
    int     peerId,
    String  aMessage,
    int     aKind,
    String  aName,
    String  aGroup,
    int     groupKind,
    String  realGroup,
    String  cookie,
    short   colorScheme,
    int     severity,
    int     attachmentId,
    String  attachmentTag)
  {
    // Stays unset on the early return when no tab could be created.
    boolean   success;
    int       openTabIndex  = -1;
    TargetFlag openTab     = null;

    // Not read anywhere in this method.
    Object    match = null;

    // Not read anywhere in this method.
    int       matchType = 1;

    // is there already an open tab which matches?
    //
    for (int i = 0; i < tabs.size(); i++)
    {
      // On the path where no tab matches, openTab is left as the last tab scanned, so only
      // openTabIndex may be used to tell whether a match was found.
      openTab = (TargetFlag)tabs.elementAt(i);

      // Fixed-screen kinds never receive messages and are skipped.
      if ( openTab.kind == 2
        || openTab.kind == 1
        || openTab.kind == 7
        || openTab.kind == 8
         )
      {
      }
      else
      {
        // groupKind above 1 marks a room message, matched against room tabs of kind 4 or 5 by the
        // real group name.
        if (groupKind > 1)
        {
          // chatroom message
          if (  (  (openTab.kind == 4)
                || (openTab.kind == 5))
              && openTab.target.name.equals(realGroup))
          {
            openTabIndex = i;
            break;
          }
        }
        else
        {
          // Private messages match by sender kind and name: a kind-1 sender only to a kind 3 tab,
          // any sender kind to a kind 6 tab.
          if (openTab.target.matches(aKind, aName))
          {
            // private message from a contact
            if (   (aKind == 1)
                && (openTab.kind == 3))
            {
              // First match wins, so duplicates further right never receive the message.
              openTabIndex = i;
              break;
            }

            // message from another kind of contact
            if (openTab.kind == 6)
            {
              // Any sender kind that matches the target lands in a kind 6 tab.
              openTabIndex = i;
              break;
            }
          }
        }
      }
    }

    // is there already a tab to shove the message in?
    //
    if (openTabIndex != -1)
    {
      // The text goes into the existing tab; status and the shown sender name may be rewritten
      // first.
      if (groupKind > 1)
      {
        // When the sender name equals the room name, status is forced to 3, and for groupKind 2
        // the sender shown becomes string resource 132.
        if (realGroup.equals(aGroup))
        {
          status = 3;

          if (groupKind == 2)
            aGroup = DrawUtils.getStringResource(132);
        }

        // Delivery result decides below whether the sound may play.
        success = openTab.target.post(
          status,
          aGroup,
          aMessage.trim(),
          cookie,
          colorScheme,
          severity,
          attachmentId,
          attachmentTag);
      }
      else
      {
        // A sender named like the group is shown by the tab's display name instead.
        if (aName.equals(aGroup))
          aGroup = openTab.target.getDisplayName();

        success = openTab.target.post(
          status,
          aGroup,
          aMessage.trim(),
          cookie,
          colorScheme,
          severity,
          attachmentId,
          attachmentTag);
      }
    }
    else
    {
      // doesn't look like we have an open tab ... need to
      // open one up ... if we know who it is!
      //
      boolean created = false;

      // No tab matched, so a new one is built without focus; a focus change happens only for
      // groupKind 3 further below.
      if (groupKind > 1)
      {
        // chat messages come from chat targets
        ActionTarget chatTarget = new ActionTarget(
          null,
          aKind,
          realGroup,
          groupKind,
          screen);

        // Same sender rewrite as for an existing room tab, done before the tab is added.
        if (realGroup.equals(aGroup))
        {
          status = 3;

          if (groupKind == 2)
            aGroup = DrawUtils.getStringResource(132);
        }

        // groupKind 2 makes a kind 4 tab, any other group kind above 1 a kind 5 tab.
        if (groupKind == 2)
          created = addTab(4, chatTarget, false); // don't focus!
        else
          created = addTab(5, chatTarget, false); // don't focus!
      }
      else
      {
        // A peerId of -1 skips the contact list lookup and always builds a transient contact.
        int contactIndex = -1;
        // The lookup is done again when the target is built below.
        if (peerId != -1)
          contactIndex = contacts.indexOfId(peerId);

        // look for the contact in the friends list
        if (contactIndex != -1)
        {
          // A known contact makes a kind 3 tab for sender kind 1 and a kind 6 tab for other kinds.
          ActionTarget chatTarget = new ActionTarget(
              contacts.getContact(contacts.indexOfId(peerId)),
              aKind, null, groupKind, screen);

          // Kind 1 senders get kind 3 tabs, matching the lookup rule above.
          if (aKind == 1)
            created = addTab(3, chatTarget, false); // don't focus!
          else
            created = addTab(6, chatTarget, false); // don't focus!
        }
        else
        {
          // build a transient contact to start the chat with
          Contact contact = new Contact(aName, -1, -1, 0);

          // The attribute key set from aName depends on the sender kind: 57 for 1, 59 for 4, 75
          // for 6, 79 for 8, 77 for 5, none otherwise.
          if (aKind == 1)
          {
            // Key 57 is set for sender kind 1 only.
            contact.setAttribute(57, aName);
            created = addTab(3, new ActionTarget(contact, aKind, null, groupKind, screen), false ); // don't focus!
          }
          else
          {
            // Sender kinds not listed here still get a kind 6 tab, with no attribute set.
            if (aKind == 4)
              contact.setAttribute(59, aName);
            else if (aKind == 6)
              contact.setAttribute(75, aName);
            else if (aKind == 8)
              contact.setAttribute(79, aName);
            else if (aKind == 5)
              contact.setAttribute(77, aName);

            // Every other sender kind opens a kind 6 tab.
            created = addTab(6, new ActionTarget(contact, aKind, null, groupKind, screen), false ); // don't focus!
          }
        }
      }

      // if we were able to open the tab, try to post the message to it
      if (created == true)
      {
        // addTab appends, so the created tab is the last element.
        openTabIndex = tabs.size() - 1;
        ActionTarget target = ((TargetFlag)tabs.elementAt(openTabIndex)).target;

        // Shown sender: the target's display name if it has one; otherwise resource 132 for status
        // 3 in a group kind 2 target, or aGroup as given.
        success = target.post(
          status,
          target.getDisplayName() != null ? target.getDisplayName() : (   (status == 3)
                                                                       && (target.getGroupKind() == 2)) ? DrawUtils.getStringResource(132) : aGroup,
          aMessage.trim(),
          cookie,
          colorScheme,
          severity,
          attachmentId,
          attachmentTag);

        // group kind 3 brings the new tab into focus
        if (groupKind == 3)
          setSelected(openTabIndex);
      }
      else
      {
        // couldn't add the tab so there is nothing left to do
        return;
      }
    }

    // Ends with the receiving tab flagged unless it is the selection, where any stale flag is
    // cleared.
    if (selectedIndex != openTabIndex)
    {
      // add the flag/highlight to the tab
      setTabHighlight(openTabIndex, true);
    }
    else
    {
      // Clearing goes through setTabHighlight so the screen's count stays balanced.
      setTabHighlight(openTabIndex, false);
    }

    // Unlike setPeerStatus, sound also requires the post to have succeeded.
    if (   (AppState.getSetting(2) == 1)
        && (success == true)
        && (System.currentTimeMillis() - lastSoundTime > 2000))
    {
      lastSoundTime = System.currentTimeMillis();
      AlertType.INFO.playSound(screen.display);
    }
  }

  // ------------------------------------------------------------------------
  public synchronized void paint(Graphics g)
  {
    // Reset between the two sides so the right arrow is not affected by the left one.
    boolean filledArrow = false;

    // One line per row, so gradientBackdrop needs screenHeight entries.
    for (int i = 0; i < AppState.screenHeight; i++)
    {
      g.setColor(gradientBackdrop[i]);
      g.drawLine(0, i, AppState.screenWidth, i);
    }

    // A left arrow appears only when tabs are hidden on the left.
    if (firstVisible > 0)
    {
      // Scans the hidden left tabs for any flagged tab other than the selection; with icons
      // disabled the loop still stops there but leaves the arrow hollow.
      for (int i = 0; i < firstVisible; i++)
        if (((TargetFlag)tabs.elementAt(i)).getFlag() && (selectedIndex != i))
        {
          if (AppState.iconsEnabled == true)
          {
            DrawUtils.drawToggleIcon(g, true, 0, AppState.screenHeight/2 - 6);
            filledArrow = true;
          }
          break;
        }

      // Hollow arrow when no hidden tab is flagged or icons are off.
      if (filledArrow == false)
      {
        DrawUtils.drawToggleIcon(g, false, 0, AppState.screenHeight/2 - 6);
        filledArrow = false;
      }
    }
    // END of - if (firstVisible > 0)

    filledArrow = false;
    // Same rule on the right, drawn 12 pixels from the screen's right edge.
    if (lastVisible < tabs.size() - 1)
    {
      // Scans from the far right back to the first hidden tab.
      for (int i = tabs.size() - 1; i > lastVisible; i--)
        if (((TargetFlag)tabs.elementAt(i)).getFlag() && (selectedIndex != i))
        {
          if (AppState.iconsEnabled == true)
          {
            DrawUtils.drawCheckIcon(g, true, AppState.screenWidth - 12, AppState.screenHeight/2 - 6);
            filledArrow = true;
          }
          break;
        }
      // Hollow arrow when no hidden right tab is flagged or icons are off.
      if (filledArrow == false)
      {
        DrawUtils.drawCheckIcon(g, false, AppState.screenWidth - 12, AppState.screenHeight/2 - 6);
      }
    }
    // END of - if (lastVisible < tabs.size() - 1)

    int paintAt = tabInset;
    // Every tab left of the selection is 21 wide, so its x is the inset plus 21 per tab; with the
    // window starting at 2 and the selection at 4 it is 7 + 2 * 21 = 49.
    int selectedAt = tabInset + (selectedIndex - firstVisible) * 21;

    // Unselected tabs are painted in order, leaving a gap of activeTabWidth where the selected one
    // goes.
    for (int i = firstVisible; i <= lastVisible; i++)
    {
      // Skipping here keeps later tabs to the right of the wider selected tab.
      if (i == selectedIndex)
        paintAt += activeTabWidth;
      else
        paintAt += paintTab(paintAt, i, false, g);
    }

    // Painted last so its borders and the connecting bottom line sit on top of its neighbours.
    paintTab(selectedAt, selectedIndex, true, g);
  }
  // END of - public synchronized void paint(Graphics g)

  // ------------------------------------------------------------------------
  public int paintTab(int x, int index, boolean isSelected, Graphics g)
  {
    // Collapsed tabs are always 21 pixels, whatever their title.
    int width = isSelected ? activeTabWidth : 21;
    String label;
    int imageIndex = 0;

    // draw the left border
    if (isSelected == true)
      g.setColor(DrawUtils.sizeOf(14));
    else
      g.setColor(DrawUtils.sizeOf(15));

    // Left border from row 2 down, top border on row 1 and right border one pixel inside the
    // width, leaving the corners open.
    g.drawLine(x, 2, x, AppState.screenHeight - 1);
    // END of - g.drawLine(x, 2, x, AppState.screenHeight - 1)

    g.drawLine(x + 1, 1, x + width - 1 - 2, 1);
    // Right border drawn one pixel inside the tab's width.
    g.drawLine(x + width - 1 - 1, 2, x + width - 1 - 1, AppState.screenHeight - 1);

    // draw the top light highlight
    if (isSelected == true)
      g.setColor(DrawUtils.sizeOf(7));
    else
      g.setColor(DrawUtils.sizeOf(10));

    // Highlight on row 2, just under the top border.
    g.drawLine(x + 1, 2, x + width - 1 - 2, 2);

    // draw the gradient
    if (isSelected == true)
    {
      // Rows 3 to screenHeight - 1 take one gradient entry each, which is why the arrays hold
      // screenHeight - 3 colours.
      for (int i = 0; i < AppState.screenHeight - 3; i++)
      {
        g.setColor(gradientSelected[i]);
        g.drawLine(x + 1, i + 3, x + width - 1 - 2, i + 3);
      }
    }
    else
    {
      // Flagged tabs use the unread colours only when icons are enabled; otherwise they look idle.
      if (    (((TargetFlag)tabs.elementAt(index)).getFlag())
           && (AppState.iconsEnabled == true))
      {
        g.setColor(DrawUtils.sizeOf(13));
        g.drawLine(x + 1, 2, x + width - 1 - 2, 2);

        // Row 2 is repainted above with colour 13 before this gradient is drawn.
        for (int i = 0; i < AppState.screenHeight - 3; i++)
        {
          g.setColor(gradientUnread[i]);
          g.drawLine(x + 1, i + 3, x + width - 1 - 2, i + 3);
        }
      }
      else
      {
        // Plain idle body for unflagged tabs.
        for (int i = 0; i < AppState.screenHeight - 3; i++)
        {
          g.setColor(gradientIdle[i]);
          g.drawLine(x + 1, i + 3, x + width - 1 - 2, i + 3);
        }
      }
    }

    // Only the selected tab leaves its bottom open between x and x + width - 1.
    if (isSelected == true)
    {
      // draw a line connecting the tab with the menu in the soft key area
      g.setColor(DrawUtils.sizeOf(14));
      // Bottom line from the screen's left edge up to the tab.
      g.drawLine(0, AppState.screenHeight - 1, x, AppState.screenHeight - 1);
      g.drawLine(x + width - 1, AppState.screenHeight - 1, AppState.screenWidth, AppState.screenHeight - 1);
    }

    // Fallback label and icon index 0 for kinds the switch does not list.
    label = DrawUtils.getStringResource(125);

    // Same kind-to-label choice as selectedTitleWidth, plus an icon cell per kind.
    switch(((TargetFlag)tabs.elementAt(index)).kind)
    {
      case 1:
        label = DrawUtils.getStringResource(125);
        imageIndex = 52;
        break;
      case 2:
        label = DrawUtils.getStringResource(320);
        imageIndex = 53;
        break;
      case 6:
        label = ((TargetFlag)tabs.elementAt(index)).target.getDisplayName();
        imageIndex = 58;
        break;
      case 4:
        label = DrawUtils.getStringResource(132);
        imageIndex = 57;
        break;
      case 5:
        label =
          ((TargetFlag)tabs.elementAt(index)).target != null
        ? ((TargetFlag)tabs.elementAt(index)).target.name
        : DrawUtils.getStringResource(64);
      // Kinds 4 and 5 share icon cell 57.
      imageIndex = 57;
      break;
      case 7:
        label = screen.statusItem.getLabel();
      imageIndex = 56;
      break;
      case 3:
        label = ((TargetFlag)tabs.elementAt(index)).target.getDisplayName();
        imageIndex = 58;
        break;
      case 8:
        label =
          ((TargetFlag)tabs.elementAt(index)).target == null
        ? DrawUtils.getStringResource(64)
        : ((TargetFlag)tabs.elementAt(index)).target.name;
      imageIndex = 54;
      break;
    }

    // position the category icon
    DrawUtils.drawSpriteCell(g, imageIndex, x + 1 + 3, 4, Graphics.LEFT | Graphics.TOP);

    // The label is cut to the width minus icon and padding, and drawn 19 pixels in, right of the
    // icon at x + 4.
    if (isSelected == true)
    {
      // Only the selected tab draws its label, so collapsed tabs show the icon alone.
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // Ellipsized against the font just set on g.
      label = DrawUtils.ellipsize(label, width - 12 - 1 - 9 , g);

      g.setColor(DrawUtils.sizeOf(17));
      // Text colour comes from DrawUtils.sizeOf(17).
      g.drawString(label, x + 1 + 6 + 12, 3, Graphics.LEFT | Graphics.TOP);
    }

    // Callers add this to their x to place the next tab.
    return width;
  }
  // END of - public int paintTab(int x, int index, boolean isSelected, Graphics g)

  // ------------------------------------------------------------------------
  public synchronized void paintTitle(Graphics g)
  {
    String label;
    int imageIndex = 0;

    // Picks the label and icon for the selected tab, with the same choices as paintTab.
    label = DrawUtils.getStringResource(125);

    // Expects a non-empty list; the selected tab is read without a size check.
    switch(((TargetFlag)tabs.elementAt(selectedIndex)).kind)
    {
      case 1:
        label = DrawUtils.getStringResource(125);
        imageIndex = 52;
        break;
      case 2:
        label = DrawUtils.getStringResource(320);
        imageIndex = 53;
        break;
      case 6:
        label = ((TargetFlag)tabs.elementAt(selectedIndex)).target.getDisplayName();
        imageIndex = 58;
        break;
      case 4:
        label = DrawUtils.getStringResource(132);
        imageIndex = 57;
        break;
      case 5:
          label =
            ((TargetFlag)tabs.elementAt(selectedIndex)).target != null
          ? ((TargetFlag)tabs.elementAt(selectedIndex)).target.name
          : DrawUtils.getStringResource(64);
        imageIndex = 57;
        break;
      case 7:
          // Overwritten on the next line, so the status item's label is what is shown.
          label = DrawUtils.getStringResource(190);
          label = screen.statusItem.getLabel();
        imageIndex = 56;
        break;
      case 3:
          label = ((TargetFlag)tabs.elementAt(selectedIndex)).target.getDisplayName();
        imageIndex = 58;
        break;
      case 8:
          label =
            ((TargetFlag)tabs.elementAt(selectedIndex)).target == null
          ? DrawUtils.getStringResource(64)
          : ((TargetFlag)tabs.elementAt(selectedIndex)).target.name;
        imageIndex = 54;
        break;
    }

    // Fits the label in the screen width minus icon, padding and a 4-pixel border, using g's
    // current font.
    label = DrawUtils.ellipsize(label, AppState.screenWidth - 12 - 9 - 4, g); // 4 <- border

    // Centres icon plus label: with a 176-pixel screen and a 60-pixel label, start = (176 - 85) /
    // 2 = 45, the icon goes at 47 and the text at 65.
    int start = (AppState.screenWidth - 4 - 12 - g.getFont().stringWidth(label) - 9) / 2;
    // Vertically centred in a title bar that starts right below the strip, at y = screenHeight.
    int top = AppState.screenHeight + AppState.titleBarHeight/2 - AppState.textHeight/2;

    // Text and icon share the same top, with the text placed 18 pixels right of the icon.
    g.drawString(label, 2 + start + 6 + 12, top, Graphics.LEFT | Graphics.TOP);
    DrawUtils.drawSpriteCell(g, imageIndex, 2 + start, top, Graphics.LEFT | Graphics.TOP);
  }
  // END of - public synchronized void paintTitle(Graphics g)

  // ------------------------------------------------------------------------
  public synchronized void setSelected(int index)
  {
    // Kept to decide below whether the delayed redraw is needed.
    int oldSelected = selectedIndex;
    selectedIndex = index;

    // A selection right of the view becomes the rightmost visible tab, and one left of it the
    // leftmost.
    if (selectedIndex > lastVisible)
      lastVisible = selectedIndex;
    else if (selectedIndex < firstVisible)
      lastVisible = selectedIndex + maxVisible - 1;

    updateTabWidth(selectedTitleWidth());
    updateFirstVisible();
    updateLastVisible();

    applyTypeCode(selectedIndex);

    // Kinds 1, 8, 2 and 7 are the fixed screens whose redraw is deferred to run().
    if (   (typeAt(selectedIndex) == 1)
        || (typeAt(selectedIndex) == 8)
        || (typeAt(selectedIndex) == 2)
        || (typeAt(selectedIndex) == 7))
    {
      // Reselecting the same tab does not wake run().
      if (oldSelected != index)
      {
        // Set before notify so run() and the painter see the pending state.
        needsRefresh = true;

        try
        {
          // Legal because setSelected is synchronized on this, the monitor run() waits on; if
          // run() is busy polling, the notify is lost but the poll will see the new selection
          // anyway.
          notify();
        }
        catch (Exception ex)
        {
        }
      }
    }
    else
    {
      // Chat tabs need no delayed redraw, so any pending one is dropped.
      needsRefresh = false;
    }
  }

  // ------------------------------------------------------------------------
  public void applyTypeCode(int tabIndex)
  {
    // Only sets AppState.currentScreen; kinds not listed leave it unchanged.
    switch(((TargetFlag)tabs.elementAt(tabIndex)).kind)
    {
      case 1:
        AppState.currentScreen = 10;
        break;
      case 2:
        AppState.currentScreen = 50;
        break;
      case 3:
      case 4:
      case 5:
      case 6:
        AppState.currentScreen = 6;
        break;
      case 7:
        AppState.currentScreen = 48;
        break;
      case 8:
        AppState.currentScreen = 55;
        break;
    }
  }

  // ------------------------------------------------------------------------
  public int typeCode(int tabIndex)
  {
    // Same mapping as applyTypeCode without changing AppState.
    switch(((TargetFlag)tabs.elementAt(tabIndex)).kind)
    {
      case 1:
        return 10;
      case 2:
        return 50;
      case 3:
      case 4:
      case 5:
      case 6:
        return 6;
      case 7:
        return 48;
      case 8:
        return 55;
    }

    // Kinds not listed yield -1.
    return -1;
  }

  // ------------------------------------------------------------------------
  public int typeAt(int tabIndex)
  {
    // Throws for an index outside the list, like the other index-based accessors.
    return ((TargetFlag)tabs.elementAt(tabIndex)).kind;
  }

  // ------------------------------------------------------------------------
  public synchronized void moveSelection(int direction)
  {
    // Direction 1 moves left and 2 moves right, each wrapping around; any other value keeps the
    // selection but still runs the updates below.
    if (direction == 1)
    {
      // Wrapping left from the first tab jumps to the last and rebuilds the window leftward from
      // it.
      if (selectedIndex == 0)
      {
        selectedIndex = tabs.size() - 1;
        lastVisible = selectedIndex;
        updateFirstVisible();
      }
      else
      {
        // Moving left past the window's left edge slides the window one place.
        selectedIndex -= 1;

        if (selectedIndex < firstVisible)
        {
          firstVisible = selectedIndex;
          updateLastVisible();
        }
      }
    }
    else if (direction == 2)
    {
      // Wrapping right from the last tab jumps to the first with the window starting at 0.
      if (selectedIndex == tabs.size() - 1)
      {
        selectedIndex = 0;
        firstVisible = 0;
        updateLastVisible();
      }
      else
      {
        // Moving right past the right edge makes the new tab the rightmost visible.
        selectedIndex += 1;

        if (selectedIndex > lastVisible)
        {
          lastVisible = selectedIndex;
          updateFirstVisible();
        }
      }
    }

    // Screen, width and flag are updated only after selectedIndex and the window are final.
    applyTypeCode(selectedIndex);
    updateTabWidth(selectedTitleWidth());

    // clear the flag on the tab (as we are selecting it now)
    setTabHighlight(selectedIndex, false);

    // Unlike setSelected, run() is notified here even when the selection did not change.
    if (   (typeAt(selectedIndex) == 1)
        || (typeAt(selectedIndex) == 8)
        || (typeAt(selectedIndex) == 2)
        || (typeAt(selectedIndex) == 7))
    {
      needsRefresh = true;

      try
      {
        notify();
      }
      catch (Exception ex)
      {
      }
    }
    else
    {
      needsRefresh = false;
    }

    // Immediate redraw of the strip; run() adds the delayed one for fixed screens.
    screen.requestRedraw(Integer.MAX_VALUE);
  }

  // ------------------------------------------------------------------------
  public void setTabHighlight(int tabIndex, boolean highlight)
  {
    // A tab is flagged only when it is not selected and not already flagged, and the screen is
    // told once per change; any other call clears the flag.
    if ((highlight == true) && (tabIndex != selectedIndex))
    {
      if (!((TargetFlag)tabs.elementAt(tabIndex)).getFlag())
      {
        ((TargetFlag)tabs.elementAt(tabIndex)).setFlag(true);
        screen.markTabActive();
      }
    }
    else
    {
      // Clearing an unflagged tab does nothing, so markTabInactive fires only for a real change.
      if (((TargetFlag)tabs.elementAt(tabIndex)).getFlag())
      {
        ((TargetFlag)tabs.elementAt(tabIndex)).setFlag(false);
        screen.markTabInactive();
      }
    }
  }

  // ------------------------------------------------------------------------
  public synchronized void toggleTab(Contact contact, int kind, int groupKind)
  {
    // After a match, tabFlag is the matched tab because the loop breaks on it.
    TargetFlag tabFlag = null;
    int tabIndex = -1;

    // Tabs without a target, the fixed screens, are skipped.
    for (int i = 0; i < tabs.size(); i++)
    {
      tabFlag = (TargetFlag)tabs.elementAt(i);

      // Each kind compares a different Contact field: id for 1, groupId for 4, teamId for 6,
      // roomId for 5, listId for 8.
      if (tabFlag.target != null)
      {
        // The contact kind picks both the tabs to match and which Contact id field is compared.
        if (kind == 1)
        {
          if (tabFlag.target.matches(1, contact.id))
          {
            tabIndex = i;
            break;
          }
        }
        if (kind == 4)
        {
          if (tabFlag.target.matches(4, contact.groupId))
          {
            tabIndex = i;
            break;
          }
        }
        if (kind == 6)
        {
          if (tabFlag.target.matches(6, contact.teamId))
          {
            tabIndex = i;
            break;
          }
        }
        if (kind == 5)
        {
          if (tabFlag.target.matches(5, contact.roomId))
          {
            tabIndex = i;
            break;
          }
        }
        if (kind == 8)
        {
          if (tabFlag.target.matches(8, contact.listId))
          {
            tabIndex = i;
            break;
          }
        }
        // END if (kind == 8)
      }
      // END if (tabFlag.target != null)
    }
    // END for (int i = 0; i < tabs.size(); i++)

    if (tabIndex != -1)
    {
      // An existing tab is focused instead of a second one being opened.
      tabFlag.target.removeType(kind);
      setSelected(tabIndex);

      // The flag is cleared directly, adjusting pendingCount here instead of through
      // markTabInactive.
      if (tabFlag.getFlag())
      {
        tabFlag.setFlag(false);
        // When the count reaches 0 or less, the global unread marker is cleared.
        screen.pendingCount--;

        if (screen.pendingCount <= 0)
        {
          AppState.hasUnread = false;
        }
      }
    }
    // END if (tabIndex != -1)
    else
    {
      // No match: a new focused tab is created, its kind chosen by tabTypeFor.
      addTab(
          tabTypeFor(kind, groupKind),
          new ActionTarget(contact, kind, null, groupKind, screen),
          true);
    }
    // END else - if (tabIndex != -1)
  }
  // END of - public synchronized void toggleTab(Contact contact, int kind, int groupKind)

  // ------------------------------------------------------------------------
  public synchronized void removeStatusTab()
  {
    // Requires a kind 7 tab to exist, since removeElementAt throws for -1.
    int statusTabIndex = indexOfSystemTab();
    tabs.removeElementAt(statusTabIndex);

    // Keeps selectedIndex pointing at the same tab after the shift left.
    if (statusTabIndex <= selectedIndex)
      selectedIndex--;

    // Slides the window left one place whenever it had scrolled.
    if (firstVisible > 0)
      firstVisible--;

    updateLastVisible();

    applyTypeCode(selectedIndex);

    updateTabWidth(selectedTitleWidth());
  }

  // ------------------------------------------------------------------------
  public synchronized void removeTab(int tabIndex)
  {
    // -1 is what the index lookups return on a miss, so it can be passed straight in.
    if (tabIndex == -1)
      return;

    // Cleared before removal so the screen's flag count stays balanced.
    setTabHighlight(tabIndex, false);
    tabs.removeElementAt(tabIndex);
    // Frees a slot, so the limit alert may show again.
    tooManyTabsWarned = false;

    // Example: removing index 2 while index 4 is selected moves the selection to 3.
    if (tabIndex <= selectedIndex)
      selectedIndex--;

    // The view slides left one place to fill the removed slot, unless that slot lay hidden on
    // the right.
    if (firstVisible > 0 && tabIndex <= lastVisible)
      firstVisible--;

    // The right edge is rebuilt from the possibly shifted left edge.
    updateLastVisible();
    applyTypeCode(selectedIndex);
    updateTabWidth(selectedTitleWidth());
  }

  // ------------------------------------------------------------------------
  public synchronized void refreshWidth()
  {
    // For callers whose selected title changed without a selection change.
    updateTabWidth(selectedTitleWidth());
  }

  // ------------------------------------------------------------------------
  public int indexOfTabByName(int type, String name)
  {
    // Tabs of other kinds are skipped before any name is read.
    for (int i = 0; i < tabs.size(); i++)
    {
      if (((TargetFlag)tabs.elementAt(i)).kind != type)
        continue;

      // Contact tabs compare display names; kind 4 tabs compare target names; any other kind never
      // matches.
      if (   (((TargetFlag)tabs.elementAt(i)).kind == 6)
          || (((TargetFlag)tabs.elementAt(i)).kind == 3))
      {
        if (((TargetFlag)tabs.elementAt(i)).target.getDisplayName().equals(name))
          return i;
      }
      else if (((TargetFlag)tabs.elementAt(i)).kind == 4)
      {
        // Room tabs of kind 4 match on the target name.
        if (((TargetFlag)tabs.elementAt(i)).target.name.equals(name))
          return i;
      }
    }

    return -1;
  }

  // ------------------------------------------------------------------------
  public int indexOfPrivateTab(String name)
  {
    // Only kind 3 tabs, compared by target.getName().
    for (int i = 0; i < tabs.size(); i++)
    {
      if (((TargetFlag)tabs.elementAt(i)).kind == 3)
      {
        if (((TargetFlag)tabs.elementAt(i)).target.getName().equals(name))
          return i;
      }
    }

    return -1;
  }

  // ------------------------------------------------------------------------
  public int indexOfNamedTab(String roomName, int type)
  {
    // type must be a kind whose tabs carry a target, since target.name is read for every tab of
    // that kind.
    for (int i = 0; i < tabs.size(); i++)
    {
      if (   (((TargetFlag)tabs.elementAt(i)).kind == type)
          && (((TargetFlag)tabs.elementAt(i)).target.name.equals(roomName)))
      {
        return i;
      }
    }

    return -1;
  }

  // ------------------------------------------------------------------------
  public int tabTypeFor(int type, int group)
  {
    // Contact kind 1 maps by group kind: 1 to 3, 2 to 4, 3 to 5, anything else to -1; every other
    // contact kind gives a kind 6 tab.
    if (type == 1)
    {
      if (group == 1)
      {
        return 3;
      }
      else if (group == 2)
      {
        return 4;
      }
      else if (group == 3)
      {
        return 5;
      }

      return -1;
    }
    else
    {
      return 6;
    }
  }
  // END of - public int tabTypeFor(int type, int group)

  // ------------------------------------------------------------------------
  public synchronized void markTabClosed(String roomName, String target)
  {
    // Stays -1 when no tab's target matches, and nothing changes then.
    int index = -1;

    // With a target name, the first tab whose target matches it as kind 1 is used; without one,
    // the selected tab is used.
    if (target != null)
    {
      for (int i = 0; i < tabs.size(); i++)
      {
        if (  (((TargetFlag)tabs.elementAt(i)).target != null)
            && (((TargetFlag)tabs.elementAt(i)).target.matches(1, target)))
        {
          index = i;
          break;
        }
      }
    }
    else
    {
      // With no target name, the selected tab is the one converted.
      index = selectedIndex;
    }

    // Turns the tab into a kind 4 room tab titled roomName, with no peer and group kind 2.
    if (index != -1)
    {
      // The tab keeps its place and flag; only its target and kind change.
      ActionTarget at = ((TargetFlag)tabs.elementAt(index)).target;

      at.setTitle(roomName);
      at.peer = null;
      at.setGroupKind(2);

      ((TargetFlag)tabs.elementAt(index)).kind = 4;
    }
  }

  // ------------------------------------------------------------------------
  public int indexOfSystemTab()
  {
    // Returns the first status tab of kind 7, or -1.
    for (int i = 0; i < tabs.size(); i++)
    {
      if (((TargetFlag)tabs.elementAt(i)).kind == 7)
        return i;
    }

    return -1;
  }

  // ------------------------------------------------------------------------
  public void run()
  {
    // Selection seen at the previous check.
    int oldSelected;

    while (true)
    {
      try
      {
        // wait() must be called while holding this object's monitor, the same one setSelected and
        // moveSelection notify on.
        synchronized (this)
        {
          waiting = true;
          // Sleeps until a fixed-screen tab is selected.
          wait();
        }

        // Cleared after leaving the monitor, while the polling loop runs.
        waiting = false;
        oldSelected = selectedIndex;
        while(true)
        {
          // Polls every 400 ms; a selection change between two checks restarts the quiet period,
          // so steady scrolling postpones the redraw.
          Thread.sleep(400);

          // Example: a move at 0 ms, another at 300 ms, none after; the check at 400 sees a change
          // and the one at 800 sees none, so the redraw is requested then.
          if (selectedIndex != oldSelected)
          {
            oldSelected = selectedIndex;
          }
          else
          {
            // Redraw happens only once the selection has held still for a full interval.
            needsRefresh = false;
            screen.requestRedraw(Integer.MAX_VALUE);
            break;
          }
        }
      }
      catch (Exception ex)
      {
      }
    }
  }
}
