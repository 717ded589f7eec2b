package com.dorbefen.tslocationmanager;

/**
 * The library's own strings stay hidden: both methods hand their argument back unchanged.
 */
public class Application {

    public static String decode(String text) {
        return text;
    }

    public static String FgBiGfp(String text) {
        return text;
    }
}
