package com.fenlerel.msdict.viewer;

/**
 * The publisher's web site shown on the about page. No site is configured, so the about page
 * hides its site and support links.
 */
public class SiteInfo {
    public static String site = null;
}
