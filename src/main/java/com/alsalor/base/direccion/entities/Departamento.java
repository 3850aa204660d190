/*
 * Maps a departamento, which holds a name and an optional externalId and belongs to one Provincia
 * through the provincia_id column. Its localidades list is the inverse view of
 * Localidad.departamento. The named queries count or find a departamento by exact name within a
 * provincia, or list all departamentos of a provincia id.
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
    // Names are compared with plain equality and are not trimmed, so a name that differs only in
    // spacing counts as a different departamento.
    @NamedQuery(name = "Departamento.count.nombre&provincia",
            query = "Select count(l) "
            + "FROM Departamento as l "
            + "WHERE l.provincia =:provincia AND l.nombre=:nombre   "),
    @NamedQuery(name = "Departamento.by.provinciaId",
            query = "Select d "
            + "FROM Departamento as d "
            + "WHERE d.provincia.id =:provinciaId"),
    @NamedQuery(name = "Departamento.find.nombre&provincia",
            query = "Select d "
            + "FROM Departamento as d "
            + "WHERE d.provincia =:provincia AND d.nombre=:nombre")
})
@EntityInfo(gender = Gender.MALE, name = "departamento", namePlural = "departamentos")
public class Departamento extends AuditableEntity {

    private String externalId;

    // Inverse side: the foreign key lives in Localidad.departamento, so changes made only to this
    // list are not written to the database.
    @OneToMany(mappedBy = "departamento")
    private List<Localidad> localidades;

    // Owning side of the link, and Provincia.departamentos mirrors it. ProvinciaCont.remove reads
    // that list to block deleting a provincia that still has departamentos.
    @ManyToOne
    @JoinColumn(name = "provincia_id")
    private Provincia provincia;

    // NotNull rejects a missing name, and Size rejects an empty string or one over 255 characters.
    // The messages contain HTML bold tags for display.
    @NotNull(message = "Debes ingresar el nombre del departamento")
    @Size(min = 1, max = 255, message = "El nombre del departamento no puede ser vacío y puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public List<Localidad> getLocalidades() {
        return localidades;
    }

    public void setLocalidades(List<Localidad> localidades) {
        this.localidades = localidades;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Provincia getProvincia() {
        return provincia;
    }

    public void setProvincia(Provincia provincia) {
        this.provincia = provincia;
    }

    // Returns nombre as the display name, so it is null while no name is set.
    @Override
    public String myName() {
        return getNombre();
    }

}
