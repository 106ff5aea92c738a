package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import com.quavovia.Roshan.DrawUtils;

/**
 * Values by short key, read from a plain text file of the jar: one "key=value" a line, UTF-8.
 * A value that names a .png file of the jar holds that file's bytes. Lines without "=" are
 * skipped.
 */
public class DataStore
{
    private Hashtable entries = new Hashtable();

    public DataStore(String file)
    {
        try {
            InputStreamReader reader = new InputStreamReader(open(file), "UTF-8");
            String line;
            while((line = DrawUtils.readLine(reader)) != null) {
                int i = line.indexOf('=');
                if(i <= 0)
                    continue;
                String value = line.substring(i + 1);
                entries.put(new Short(Short.parseShort(line.substring(0, i).trim())),
                            value.endsWith(".png") ? (Object)readAll(open("/" + value)) : value);
            }
            reader.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private InputStream open(String file) throws Exception
    {
        InputStream in = getClass().getResourceAsStream(file);
        if(in == null)
            throw new Exception("missing " + file);
        return in;
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * The value as read (a String, or the bytes of a PNG), or null when the key is absent.
     */
    public Object getEntry(short key)
    {
        return entries.get(new Short(key));
    }

    public String getString(short key)
    {
        return (String)getEntry(key);
    }

    /**
     * A decimal number, or a hexadecimal one after "0x" (colours).
     */
    public Integer getInteger(short key)
    {
        String s = getString(key).trim();
        if(s.startsWith("0x"))
            return new Integer(Integer.parseInt(s.substring(2), 16));
        return new Integer(Integer.parseInt(s));
    }

    public int getInt(short key)
    {
        return getInteger(key).intValue();
    }

    public byte[] getBytes(short key)
    {
        return (byte[])getEntry(key);
    }
}
