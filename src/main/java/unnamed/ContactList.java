package unnamed;

import java.util.Vector;

/**
 * The user's contacts, looked up by their number.
 */
public class ContactList
{
    private Vector contacts = new Vector();

    public void addContact(Contact contact)
    {
        contacts.addElement(contact);
    }

    public Contact getContact(int index)
    {
        return (Contact)contacts.elementAt(index);
    }

    /**
     * Returns the index of the contact with this number, or -1.
     */
    public int indexOfId(int number)
    {
        for(int i = 0; i < contacts.size(); ++i) {
            if(getContact(i).number == number)
                return i;
        }
        return -1;
    }
}
