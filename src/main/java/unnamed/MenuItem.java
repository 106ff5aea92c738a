package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One row of a TreeMenu (a group header, a contact, a group's label or a standalone row) or one
 * item of a MenuScreen (a field, label, spacer, button, choice line or options list).
 */
public class MenuItem
{
    public int type;

    // TreeMenu rows
    public String text;

    public boolean hasText = false;

    public short groupId;

    public int icon;

    public int childCount = 0;

    public boolean collapsed = false;

    public boolean requested = false;

    public boolean groupFlag = false;

    public boolean extraFlag = false;

    public String suffix;

    public Contact contact;

    // MenuScreen items
    public boolean flagged;

    public boolean active = false;

    public String subtitle;

    public String value;

    public String label;

    public Image image;

    public OptionItem[] options;

    public int selectedOption;

    public int savedOption;

    public int optionWidth;

    /**
     * A TreeMenu row; contact is the contact a contact row opens a chat with.
     */
    public MenuItem(String text, int type, short groupId, int icon, String suffix, Contact contact)
    {
        this.text = text;
        this.hasText = text != null;
        this.type = type;
        this.groupId = groupId;
        this.icon = icon;
        this.suffix = suffix;
        this.contact = contact;
    }

    public MenuItem(boolean flagged, String subtitle, int type, String label)
    {
        this.flagged = flagged;
        this.subtitle = subtitle;
        this.type = type;
        this.label = label;
    }

    /**
     * A choice line: flagged on the first line of a choice, active when the choice is checked.
     */
    public MenuItem(boolean flagged, boolean active, String value, int type, String label)
    {
        this.flagged = flagged;
        this.active = active;
        this.value = value;
        this.type = type;
        this.label = label;
    }

    /**
     * An options list, opened while active.
     */
    public MenuItem(boolean flagged, int type, int selectedOption, int savedOption,
                    OptionItem[] options, boolean active, int optionWidth)
    {
        this.flagged = flagged;
        this.type = type;
        this.selectedOption = selectedOption;
        this.savedOption = savedOption;
        this.options = options;
        this.active = active;
        this.optionWidth = optionWidth;
    }

    public String getLabel()
    {
        return label;
    }
}
