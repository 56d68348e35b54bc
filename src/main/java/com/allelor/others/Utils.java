/*
 * Static helpers for reformatting dates, finding file extensions and MIME types, reverse map
 * lookup and rewriting server URLs.
 */
package com.allelor.others;

import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

public class Utils {
    public static final String[] months = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    public static String formattedDateFromString(String inputFormat, String outputFormat, String date) {
        try {
            return new SimpleDateFormat(outputFormat, Locale.getDefault())
                    .format(new SimpleDateFormat(inputFormat, Locale.getDefault()).parse(date));
        } catch (Exception e) {
            return "";
        }
    }

    public static String getFileExt(String path) {
        // lastIndexOf returns -1 when there is no dot, so the whole path comes back lowercased;
        // Camera/B.PNG gives png.
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    public static Object getKeyFromValue(Map map, Object value) {
        for (Object key : map.keySet()) {
            // Returns the first matching key in the map's iteration order, or null; a null value
            // makes this equals call throw.
            if (value.equals(map.get(key))) {
                return key;
            }
        }
        return null;
    }

    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExt(path));
    }

    /**
     * Returns url as it is, unless the system property "pfm.server" is set (e.g. http://127.0.0.1:8080):
     * then its scheme, host and port are replaced by that value, keeping path and query.
     */
    public static String url(String url) {
        String server = System.getProperty("pfm.server");
        if (server == null) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }
}
