/*
 * Parses a SHOUTCAST v1 status page into an immutable value, or hands out one shared empty value
 * when there are no details. fromStatusPage finds the text between the body tags, splits it into
 * seven fields with the last kept whole, parses the six numbers, and decodes the title through
 * unescape, which calls entity for each character reference.
 */
package com.lannerel.guccimane;

import java.util.Locale;

/**
 * A live station's status as its SHOUTCAST server reports it: whether it is on the air, its
 * listener counts, its bitrate and the song it plays.
 */
public final class ShoutcastInfo {
    /**
     * All counts zero and an empty description; empty() always returns this one instance, so
     * identity comparison works.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the source is on the air. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String description;

    private ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The "no details" value. There is one, so the screens compare it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The station's current song or description; empty when it has none.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Reads a SHOUTCAST v1 status page (/7.html), whose body is
     * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
     * The song title may hold commas. Returns null for any other page.
     */
    public static ShoutcastInfo fromStatusPage(String html) {
        if (html == null) {
            return null;
        }
        // Tags are searched in a lower-case copy so "<BODY>" matches too, while the fields are cut
        // from the original html to keep the title's case.
        String lower = html.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        int start = (bodyTag >= 0) ? lower.indexOf('>', bodyTag) : -1;
        int end = (start >= 0) ? lower.indexOf("</body>", start) : -1;
        // Without a "<body" tag, its closing '>' or a later "</body>", end stays -1 and the page
        // is rejected.
        if (end < 0) {
            return null;
        }
        // A limit of 7 keeps every comma after the sixth inside the title, e.g.
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Page order differs from the constructor's, so index 1 is the status, 0 current, 4
        // unique, 2 peak, 3 max, 5 bitrate; in the example online is 1, current 5, unique 4, peak
        // 9, max 100, bitrate 128.
        return new ShoutcastInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], unescape(fields[6].trim()));
    }

    /** Replaces the HTML character references a server may put in a song title. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semicolon = (c == '&') ? text.indexOf(';', i) : -1;
            // A reference is tried only when a ';' follows within 10 characters with a nonempty
            // name between, e.g. "&amp;" has its ';' at i + 4; a lone '&' or unknown name is
            // copied as written.
            String replacement = (semicolon > i + 1 && semicolon - i <= 10)
                    ? entity(text.substring(i + 1, semicolon)) : null;
            if (replacement != null) {
                out.append(replacement);
                i = semicolon + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The text of one character reference's name ("amp", "#39", "#x27"), or null. */
    private static String entity(String name) {
        switch (name) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                break;
        }
        if (name.startsWith("#")) {
            try {
                // Numeric references are decimal, or hexadecimal after x or X, e.g. "#39" and
                // "#x27" both give an apostrophe.
                int codePoint = (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                        ? Integer.parseInt(name.substring(2), 16)
                        : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
