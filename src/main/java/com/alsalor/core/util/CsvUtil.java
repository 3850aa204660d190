/*
 * Parses CSV text into rows of cell strings in one character scan, after separator chooses ',' or
 * ';' by counting unquoted occurrences on the first line. A quote switches quoted mode, where
 * separators and line breaks are ordinary cell text. An unquoted CR, LF or CRLF closes a row, and
 * so does the end of the input.
 */
package com.alsalor.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal CSV reader: cells separated by ',' or ';' (whichever the first line uses more),
 * double quotes around cells, "" for a quote inside them. Empty lines are skipped.
 */
public class CsvUtil {

    public static List<List<String>> convertToList(String csv, boolean skipHeader) {
        List<List<String>> rows = new ArrayList<>();
        if (csv == null) {
            return rows;
        }
        // A leading byte-order mark is dropped so it does not become part of the first cell.
        if (csv.startsWith("\uFEFF")) {
            csv = csv.substring(1);
        }
        char sep = separator(csv);

        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        // Set by a quote or separator, so a line such as , or "" still yields a row even though
        // its cells are empty.
        boolean lineHasData = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes, "" adds one quote and skips the second character; a lone
                    // quote ends quoted mode.
                    if (i + 1 < csv.length() && csv.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                lineHasData = true;
            } else if (c == sep) {
                row.add(cell.toString());
                cell.setLength(0);
                lineHasData = true;
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < csv.length() && csv.charAt(i + 1) == '\n') {
                    i++;
                }
                if (lineHasData || cell.length() > 0) {
                    row.add(cell.toString());
                    rows.add(row);
                }
                row = new ArrayList<>();
                cell.setLength(0);
                lineHasData = false;
            } else {
                cell.append(c);
                lineHasData = true;
            }
        }
        // Input without a trailing line break still has its last row added here.
        if (lineHasData || cell.length() > 0) {
            row.add(cell.toString());
            rows.add(row);
        }
        // The header is the first row that survived, since empty lines were never added.
        if (skipHeader && !rows.isEmpty()) {
            rows.remove(0);
        }
        return rows;
    }

    private static char separator(String csv) {
        int commas = 0;
        int semicolons = 0;
        boolean quoted = false;
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '\n' || c == '\r')) {
                break;
            } else if (!quoted && c == ',') {
                commas++;
            } else if (!quoted && c == ';') {
                semicolons++;
            }
        }
        // Ties go to comma: for a;b,c both counts are 1, so ',' is used.
        return semicolons > commas ? ';' : ',';
    }
}
