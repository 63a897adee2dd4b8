/*
 * Holds the catalog description of one dictionary and derives a local data-file name from its
 * source url. init fills every field. It fills in a missing thumbnail or mirror url from the
 * catalog's download address by a default rule, then builds dataFile from source.
 */
package com.fenlerel.msdict.viewer;

public class DictionaryInfo {
    protected String source;
    protected String name;
    public String displayName;
    protected String description;
    protected String thumbnailUrl;
    protected String primaryUrl;
    protected String mirrorUrl;
    /**
     * Derived from source in init.
     */
    protected String dataFile;
    protected int sizeBytes;
    protected int version;
    protected boolean bundled = false;

    public DictionaryInfo(String name, String displayName,
                          int sizeBytes, int version, String source,
                          String description, String thumbnailUrl,
                          String primaryUrl, String mirrorUrl,
                          boolean bundled) {

        init(name, displayName, sizeBytes, version, source,
                description, thumbnailUrl, primaryUrl, mirrorUrl,
                bundled);
    }
    public String getName() {
        return name; 
    }
    
    /**
     * source must be non-null, because the data-file name is always built from it.
     */
    void init(String name, String displayName,
              int sizeBytes, int version, String source,
              String description, String thumbnailUrl,
              String primaryUrl, String mirrorUrl,
              boolean bundled) {
        this.source = source;
        this.name = name;
        this.displayName = displayName;
        this.sizeBytes = sizeBytes;
        this.version = version;
        this.description = description;

        this.thumbnailUrl = thumbnailUrl;
        // When no thumbnail url is given and source starts with the catalog's file-download
        // prefix, the thumbnail url becomes the catalog's dicts path followed by the part of
        // source after that prefix.
        if (this.thumbnailUrl == null
            && this.source.startsWith("http://catalog.example/cgi-bin/pdb?file=")) {
            // generate thumbnail url using default rules
            this.thumbnailUrl =
                "http://catalog.example/dicts/" + this.source.substring("http://catalog.example/cgi-bin/pdb?file="
                        .length());
        }
        this.primaryUrl = primaryUrl;
        this.mirrorUrl = mirrorUrl;
        // The mirror url is derived the same way from primaryUrl, but only when primaryUrl is set
        // and no mirror was given.
        if (this.primaryUrl != null && this.mirrorUrl == null
            && this.primaryUrl.startsWith("http://catalog.example/cgi-bin/pdb?file=")) {
            // generate mirror url using default rules
            this.mirrorUrl =
                "http://catalog.example/dicts/" + this.primaryUrl.substring("http://catalog.example/cgi-bin/pdb?file="
                        .length());
        }
        this.bundled = bundled;
        // Drops everything up to the first ':' and any slashes after it, then turns '/', '?' and
        // ':' into '.'. For example, "a:b/c?d" becomes "b.c.d", and "x/y" with no ':' becomes
        // "x.y".
        int i = source.indexOf(":");
        if (i >= 0) {
            ++i;
            while (source.charAt(i) == '/') {
                ++i;
            }
            dataFile = source.substring(i);
        } else {
            dataFile = source;
        }
        dataFile = dataFile.replace('/', '.');
        dataFile = dataFile.replace('?', '.');
        dataFile = dataFile.replace(':', '.');
    }

    public String getUrl() {
        return source;
    }

    public String getDataFile() {
        return dataFile;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getSize() {
        return sizeBytes;
    }

    public int getVersion() {
        return version;
    }
    
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public String getMirrorUrl() {
        return mirrorUrl;
    }
    
    public boolean isBundled() {
        return bundled;
    }
}
