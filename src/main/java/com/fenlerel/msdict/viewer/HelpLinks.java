package com.fenlerel.msdict.viewer;

/**
 * Where the user guide lives, in the order to try: the guide shipped in the assets.
 */
public class HelpLinks {
    public static final String[] URLS = { "file:///android_asset/user_guide.html" };
}
