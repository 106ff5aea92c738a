package unnamed;

import javax.microedition.lcdui.Image;

public class ImageEntry
{
    public int kind = 1;

    public String label;

    public String title;

    public String description;

    public Image icon;

    public Image[] frames;

    public byte[] data;

    public int count = 0;

    public ImageEntry()
    {
    }

    /**
     * Takes title before label, the reverse of the field order, so arguments must be passed in
     * that order.
     */
    public ImageEntry(int kind,
                      String title, String label,
                      String description,
                      Image icon, Image[] frames,
                      byte[] data)
    {
        this.kind = kind;
        this.title = title;
        this.label = label;
        this.description = description;
        this.icon = icon;
        this.frames = frames;
        this.data = data;
    }
}
