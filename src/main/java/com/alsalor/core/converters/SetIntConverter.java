/*
 * JPA converter between a set of integers and one text column, stored sorted and comma-separated.
 */
package com.alsalor.core.converters;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Set<Integer> stored as comma-separated text ("1,2,3"); null or blank text is an empty set.
 */
@Converter
public class SetIntConverter implements AttributeConverter<Set<Integer>, String> {

    @Override
    public String convertToDatabaseColumn(Set<Integer> attribute) {
        if (attribute == null) {
            return null;
        }
        // Nulls are dropped and values sorted, so {3, null, 1} is stored as "1,3" and an empty set
        // as an empty string.
        return attribute.stream().filter(Objects::nonNull).sorted().map(String::valueOf).collect(Collectors.joining(","));
    }

    @Override
    public Set<Integer> convertToEntityAttribute(String dbData) {
        Set<Integer> res = new HashSet<>();
        if (dbData == null) {
            return res;
        }
        for (String part : dbData.split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) {
                // Blank pieces are skipped, so " 1,,2 " gives {1, 2}; a piece that is not a number
                // throws NumberFormatException.
                res.add(Integer.valueOf(p));
            }
        }
        return res;
    }
}
