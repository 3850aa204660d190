/*
 * Maps a provincia that belongs to one Pais through the pais_id column and lists its departamentos
 * as the inverse side. ProvinciaCont uses the count and find queries to check for duplicate names
 * within a pais. It uses the paisId query to list a pais's provincias in name order.
 */
package com.alsalor.base.direccion.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@NamedQueries({
    // Binds the pais id directly and sorts by nombre ascending.
    @NamedQuery(name = "Provincia.by.paisId",
            query = "SELECT l FROM Provincia l WHERE l.pais.id=:paisId ORDER BY l.nombre ASC"),
    @NamedQuery(name = "Provincia.count.nombre&pais",
            query = "Select count(l) "
            + "FROM Provincia as l "
            + "WHERE l.pais =:pais AND l.nombre=:nombre "),
    @NamedQuery(name = "Provincia.find.nombre&pais",
            query = "Select l FROM Provincia as l WHERE l.pais =:pais AND l.nombre=:nombre ")
})
@EntityInfo(gender = Gender.FEMALE, name = "provincia", namePlural = "provincias")
public class Provincia extends AuditableEntity {

    private String externalId;

    // NotNull rejects a missing name, and Size rejects an empty string or one over 255 characters.
    // The messages embed HTML bold tags.
    @NotNull(message = "Debes ingresar el nombre de la provincia")
    @Size(min = 1, max = 255, message = "El nombre de la provincia no puede ser vacío y puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    // Owning side of the pais relation. ProvinciaCont also adds this provincia to, or removes it
    // from, Pais.getProvincias() so both sides stay in step.
    @ManyToOne
    @JoinColumn(name = "pais_id")
    private Pais pais;

    // Inverse of Departamento.provincia. ProvinciaCont.remove refuses to delete the provincia
    // while this list is non-empty.
    @OneToMany(mappedBy = "provincia")
    private List<Departamento> departamentos;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Pais getPais() {
        return pais;
    }

    public void setPais(Pais pais) {
        this.pais = pais;
    }

    public List<Departamento> getDepartamentos() {
        return departamentos;
    }

    public void setDepartamentos(List<Departamento> departamentos) {
        this.departamentos = departamentos;
    }

    @Override
    public String myName() {
        return getNombre();
    }

}
