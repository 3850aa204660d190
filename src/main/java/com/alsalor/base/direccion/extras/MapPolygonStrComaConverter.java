package com.alsalor.base.direccion.extras;

import com.alsalor.base.direccion.entities.MapPolygon;
import com.alsalor.core.CoreGlobal;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class MapPolygonStrComaConverter implements AttributeConverter<MapPolygon, String> {

    /**
     * Converts the custom object to string.
     * Entity attribute to String db data.
     *
     * @param attribute the attribute
     * @return String value of the entity
     */
    @Override
    public String convertToDatabaseColumn(MapPolygon attribute) {
        // Stored as JSON text; the read side must parse the same format with the same gson.
        return CoreGlobal.gson.toJson(attribute);
    }

    /**
     * Converts string to custom object.
     * String db data to entity attribute
     *
     * @param dbData the db data
     * @return Object value of string
     */
    @Override
    public MapPolygon convertToEntityAttribute(String dbData) {
        return CoreGlobal.gson.fromJson(dbData, MapPolygon.class);
    }
}
