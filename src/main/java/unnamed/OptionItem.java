package unnamed;

/**
 * One option of an options list: the text shown and the value it stands for.
 */
public class OptionItem
{
    public String text;

    public String value;

    public boolean underlined = false;

    public OptionItem(String text, String value)
    {
        this.text = text;
        this.value = value;
    }
}
