/*
 * Text helpers for the Elasticsearch monitor pages: parsing a number the cluster sent as text
 * without failing, and writing a byte count as a readable size (B, KB, MB or GB).
 */
package kd.bos.cbs.plugin.logorm.utils;

import java.util.Locale;

public class FormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private FormatUtils() {
    }

    /**
     * The number in the text, or 0 when the text is empty or not a whole number that fits an int.
     */
    public static int safeParseInteger(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Bytes below 1024 are written as they are ("512 B"); larger sizes in the largest unit that
     * keeps the number at least 1, with two decimals ("1.50 KB").
     */
    public static String formatByteSize(int bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.2f %s", size, UNITS[unit]);
    }
}
