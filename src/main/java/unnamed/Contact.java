package unnamed;

/**
 * A contact: its name, its number, its group and its status, and one screen name for each kind
 * of contact it can be reached as.
 */
public class Contact
{
    public String name;

    public int number;

    public int group;

    public int status;

    // screen names of contact kinds 1, 4, 6, 5 and 8
    public String id;

    public String groupId;

    public String teamId;

    public String roomId;

    public String listId;

    public Contact(String name, int number, int group, int status)
    {
        this.name = name;
        this.number = number;
        this.group = group;
        this.status = status;
    }

    /**
     * Keys 57, 59, 75, 77 and 79 set the screen name of contact kinds 1, 4, 6, 5 and 8.
     */
    public void setAttribute(int key, String value)
    {
        switch(key) {
            case 57:
                id = value;
                break;
            case 59:
                groupId = value;
                break;
            case 75:
                teamId = value;
                break;
            case 77:
                roomId = value;
                break;
            case 79:
                listId = value;
                break;
        }
    }
}
