package com.soldaza.savvydev;

/**
 * A live stream's status as its Shoutcast server gives it on its status page, 7.html, whose body
 * reads "current listeners,stream up (1) or down (0),peak listeners,max listeners,unique
 * listeners,bitrate,title".
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String stationName;

    private StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    /** The one "no info" value; callers compare against it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title the server announces. */
    public String getStationName() {
        return stationName;
    }

    /** Reads a status page; null when it is not one. */
    static StreamInfo parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException notAStatusPage) {
            return null;
        }
    }
}
