/*
 * Entry point of the app. startApp builds the AppState canvas on the first start only and makes it
 * current on every start, so resuming after a pause keeps the same canvas and its state.
 */
package com.quavovia.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one AppState.
 */
public class Main extends MIDlet
{
    public static String version = "1.0";

    // the connection modes of screen 13
    public static int httpMode = 1;

    public static int directMode = 2;

    /**
     * The app starts in HTTP mode. The connection screen marks a different item active in direct
     * mode.
     */
    public static int mode = httpMode;

    private AppState appState;

    protected void startApp()
    {
        if(appState == null)
            appState = new AppState(this);
        Display.getDisplay(this).setCurrent(appState);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
