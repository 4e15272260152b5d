/*
 * Holds the counts and title parsed from a SHOUTcast v1 /7.html body. parse builds a new instance
 * for a good body; every failure returns the single EMPTY instance, whose numbers are 0 and whose
 * title is "".
 */
package com.veltafen.hosni;

/**
 * The status of a SHOUTcast v1 server, as its /7.html reports it.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamTitle = "";

    /** The shared instance meaning "no stream data"; callers compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Parses a /7.html body, whose text is current,status,peak,max,unique,bitrate,title (the
     * title may contain commas). Returns empty() when the body is malformed.
     */
    public static ShoutcastInfo parse(String body) {
        // Tags are stripped first, then the text is split into at most 7 parts so the title keeps
        // its commas. Example: "<body>3,1,10,100,5,128,Song, Live</body>" gives current 3, status
        // 1, peak 10, max 100, unique 5, bitrate 128 and title "Song, Live".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // A field that is not an integer after trimming makes the whole body count as
            // malformed.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
