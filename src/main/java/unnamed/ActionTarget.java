package unnamed;

import java.util.Vector;

import com.quavovia.Roshan.AppState;

/**
 * One chat: with a contact (peer), or in a room (name) when there is no peer. Keeps the messages
 * posted to it.
 */
public class ActionTarget
{
    public boolean online = true;

    public String name;

    public Contact peer;

    private int kind;

    private int groupKind;

    private AppState screen;

    /**
     * Each message is { Integer type, String sender, String text }, oldest first.
     */
    public Vector messages = new Vector();

    public ActionTarget(Contact peer, int kind, String name, int groupKind, AppState screen)
    {
        this.peer = peer;
        this.kind = kind;
        this.name = name;
        this.groupKind = groupKind;
        this.screen = screen;
    }

    /**
     * Keeps the message and returns true, or returns false while the room is marked offline.
     */
    public boolean post(int type, String sender, String text, String cookie, short colorScheme,
                        int severity, int attachmentId, String attachmentTag)
    {
        if(!online)
            return false;
        messages.addElement(new Object[] { new Integer(type), sender, text });
        screen.requestRedraw(Integer.MAX_VALUE);
        return true;
    }

    public String getDisplayName()
    {
        return peer != null ? peer.name : null;
    }

    /**
     * The peer's screen name for this chat's kind, or the room name when there is no peer.
     */
    public String getName()
    {
        return peer != null ? screenName(kind) : name;
    }

    public int getId()
    {
        return peer != null ? peer.number : -1;
    }

    public int getStatusType()
    {
        return peer != null ? peer.status : 0;
    }

    public boolean matches(int kind, String value)
    {
        return this.kind == kind && peer != null && value != null && value.equals(screenName(kind));
    }

    public int getGroupKind()
    {
        return groupKind;
    }

    public void setGroupKind(int groupKind)
    {
        this.groupKind = groupKind;
    }

    public void setTitle(String name)
    {
        this.name = name;
    }

    public void removeType(int type)
    {
        for(int i = messages.size() - 1; i >= 0; --i) {
            if(((Integer)((Object[])messages.elementAt(i))[0]).intValue() == type)
                messages.removeElementAt(i);
        }
    }

    // the peer's screen name for contact kinds 1, 4, 6, 5 and 8 (Contact.setAttribute)
    private String screenName(int kind)
    {
        switch(kind) {
            case 1:
                return peer.id;
            case 4:
                return peer.groupId;
            case 6:
                return peer.teamId;
            case 5:
                return peer.roomId;
            case 8:
                return peer.listId;
        }
        return null;
    }
}
