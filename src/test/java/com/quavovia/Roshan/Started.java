package com.quavovia.Roshan;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import unnamed.DataStore;

/**
 * Starts the real MIDlet headless once for all tests, and hands out its AppState.
 */
public class Started
{
    private static AppState app;

    public static synchronized AppState app() throws InterruptedException
    {
        if(app == null) {
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                                                          "com.quavovia.Roshan.Main" });
            Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            for(int i = 0; i < 200 && !(display.getCurrent() instanceof AppState); ++i)
                Thread.sleep(25);
            app = (AppState)display.getCurrent();
            // The tests paint the canvas themselves: hide it, so that no repaint runs beside them.
            Canvas blank = new Canvas() {
                protected void paint(Graphics g)
                {
                }
            };
            display.setCurrent(blank);
            final boolean[] drained = { false };
            display.callSerially(new Runnable() {
                public void run()
                {
                    drained[0] = true;
                }
            });
            for(int i = 0; i < 200 && (display.getCurrent() != blank || !drained[0]); ++i)
                Thread.sleep(25);
        }
        return app;
    }

    /** Paints the canvas into an offscreen image and returns its pixels, RGB only. */
    public static int[] paint(AppState app)
    {
        Image image = Image.createImage(AppState.screenWidth, AppState.screenHeight);
        app.paint(image.getGraphics());
        return pixels(image);
    }

    public static int[] pixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for(int i = 0; i < rgb.length; ++i)
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    /** Reads an int field, private ones too. */
    public static int field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    public static void setField(Object o, String name, int value) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /** Presses the key of a game action on the canvas. */
    public static void press(AppState app, int gameAction)
    {
        app.keyPressed(app.getKeyCode(gameAction));
    }

    /** Colour of icon sheet cell c in iconSheet(). */
    public static int cellColor(int c)
    {
        return 0x800000 | c;
    }

    /** An icon sheet (216x48, 12x12 cells down columns of four) whose cells are plain colours. */
    public static Image iconSheet()
    {
        int[] argb = new int[216 * 48];
        for(int i = 0; i < argb.length; ++i)
            argb[i] = 0xFF000000 | cellColor((i % 216) / 12 * 4 + i / 216 / 12);
        return Image.createRGBImage(argb, 216, 48, true);
    }

    /** Puts a value into one of the app's data stores, or removes it for null; returns the old one. */
    public static Object put(DataStore store, int key, Object value) throws Exception
    {
        Field f = DataStore.class.getDeclaredField("entries");
        f.setAccessible(true);
        Hashtable entries = (Hashtable)f.get(store);
        return value == null ? entries.remove(new Short((short)key)) : entries.put(new Short((short)key), value);
    }
}
