package unnamed;

/**
 * A named entry of a list the server sends, such as a contact group.
 */
public class ListEntry
{
    public String name;

    public int id;

    public ListEntry(String name, int id)
    {
        this.name = name;
        this.id = id;
    }
}
