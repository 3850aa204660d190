/*
 * Entity that pairs a name with one cover Contenido and a ContenidoList of further contents,
 * labelled by the display names in EntityInfo.
 */
package com.alsalor.base.contenido.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;

@Entity
@EntityInfo(gender = Gender.MALE, name = "test de contenidos", namePlural = "tests de contenidos")
public class ContenidoTest extends AuditableEntity {

    private String nombre;
    private Contenido portada;
    private ContenidoList contenidos;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Contenido getPortada() {
        return portada;
    }

    public void setPortada(Contenido portada) {
        this.portada = portada;
    }

    public ContenidoList getContenidos() {
        return contenidos;
    }

    public void setContenidos(ContenidoList contenidos) {
        this.contenidos = contenidos;
    }

    /**
     * Reports nombre as this entity's name, so it is null until setNombre is called.
     */
    @Override
    public String myName() {
        return getNombre();
    }

}
