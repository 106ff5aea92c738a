/*
 * Plain holder pairing a key with a value and a selection flag.
 */
package unnamed;

public class KeyValue
{
    public String key;

    public String value;

    public boolean selected = false;

    public KeyValue(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
