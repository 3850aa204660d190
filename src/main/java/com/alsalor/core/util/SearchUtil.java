package com.alsalor.core.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.StringJoiner;

/**
 * Text kept in "search" columns: the parts joined with spaces, lower case, without accents.
 */
public class SearchUtil {

    public static String toStore(String... parts) {
        StringJoiner joiner = new StringJoiner(" ");
        if (parts != null) {
            for (String part : parts) {
                if (part != null) {
                    joiner.add(part);
                }
            }
        }
        String text = Normalizer.normalize(joiner.toString(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return text.toLowerCase(Locale.ROOT).trim();
    }
}
