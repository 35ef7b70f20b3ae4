package com.solrodex.smap.constants;

/**
 * Both paths end in a slash, so a file name can be appended directly. The fields are not final, so
 * any class can reassign them at runtime.
 */
public class AppConstants {

    /*
     * Temporary directory(Private file path)
     */
    public static String tempDirectory = "/data/temp/";

    /*
     * Data directory(Private file path)
     */
    public static String dataDirectory = "/data/";
}
