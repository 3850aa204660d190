/*
 * A country row with a required nombre, which also serves as its display name, and the inverse
 * list of its provincias. Both named queries match nombre by equality, so the count and the find
 * always select the same rows.
 */
package com.alsalor.base.direccion.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@NamedQueries({
    // Count and find share the nombre filter; PaisCont.validate counts before finding.
    @NamedQuery(name = "Pais.count.nombre",
            query = "Select count(p) FROM Pais as p WHERE p.nombre=:nombre"),
    @NamedQuery(name = "Pais.find.nombre",
            query = "Select p FROM Pais as p WHERE p.nombre=:nombre")
})
@EntityInfo(gender = Gender.MALE, name = "país", namePlural = "países")
public class Pais extends AuditableEntity {

    // Bean Validation rejects a null or empty name and any name over 255 characters; the size
    // message holds HTML bold tags around the limit.
    @NotNull(message = "Debes ingresar el nombre del país")
    @Size(min = 1, max = 255, message = "El nombre del país no puede ser vacío y puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    // Inverse of Provincia.pais (column pais_id). PaisCont.remove refuses to delete while this list
    // is non-empty.
    @OneToMany(mappedBy = "pais")
    private List<Provincia> provincias;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    // The field has no initializer, so an instance built with new and never persisted returns null
    // here, not an empty list.
    public List<Provincia> getProvincias() {
        return provincias;
    }

    public void setProvincias(List<Provincia> provincias) {
        this.provincias = provincias;
    }

    // Returns nombre as is, which can still be null on an instance that has not passed validation.
    @Override
    public String myName() {
        return getNombre();
    }

}
