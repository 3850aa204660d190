package com.alsalor.base.direccion.entities;

/**
 * Value stored as JSON text by MapPolygonStrComaConverter (gson); not an entity.
 */
public class MapPolygon {

    public MapPolygon() {
    }

}
