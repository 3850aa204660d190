/*
 * Parses a date strictly, using dd/MM/yyyy when the trimmed text contains a slash and yyyy-MM-dd
 * otherwise.
 */
package com.alsalor.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Accepts dd/MM/yyyy and yyyy-MM-dd.
     */
    public static Date strToDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("Fecha vacía", 0);
        }
        String t = text.trim();
        SimpleDateFormat format = new SimpleDateFormat(t.contains("/") ? "dd/MM/yyyy" : "yyyy-MM-dd");
        // Non-lenient parsing rejects out-of-range parts, such as day 31 in month 02, instead of
        // rolling them over.
        format.setLenient(false);
        return format.parse(t);
    }
}
