package unnamed;

import javax.microedition.lcdui.Image;

public class ImageEntry
{
    public int type = 1;

    public String url;

    public String id;

    public String path;

    public Image image;

    public Image[] frames;

    public byte[] data;

    public int count = 0;

    public ImageEntry()
    {
    }

    /**
     * Takes id before url, the reverse of the field order, so arguments must be passed in
     * that order.
     */
    public ImageEntry(int type,
                      String id, String url,
                      String path,
                      Image image, Image[] frames,
                      byte[] data)
    {
        this.type = type;
        this.id = id;
        this.url = url;
        this.path = path;
        this.image = image;
        this.frames = frames;
        this.data = data;
    }
}
