package com.quavovia.Roshan;

/**
 * What the connection screen (13) offers in its two entries: the server and its port.
 */
public class Defaults
{
    public static String server = "localhost";

    public static String port = "80";
}
