/*
 * Maps a localidad with a codigo, a name and an optional externalId, linked to one Departamento
 * through the departamento_id column. Its fields carry no bean-validation constraints. The named
 * queries list a departamento's localidades, count them by name, and find one by codigo or by name
 * within a departamento id.
 */
package com.alsalor.base.direccion.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
    // Sorted by nombre ascending for display lists.
    @NamedQuery(name = "Localidad.by.departamentoId",
            query = "SELECT l FROM Localidad l WHERE l.departamento.id=:departamentoId ORDER BY l.nombre ASC"),
    @NamedQuery(name = "Localidad.count.nombre&codigo&departamento",
            query = "Select count(l) "
            + "FROM Localidad as l "
            + "WHERE l.nombre=:nombre "
            + " AND l.departamento=:departamento"),
    @NamedQuery(name = "Localidad.find.codigo",
            query = "Select  l FROM Localidad as l WHERE  l.codigo=:codigo"),
    @NamedQuery(name = "Localidad.find.localidad",
            query = "Select l FROM Localidad as l WHERE l.nombre=:nombre "
            + " AND l.departamento.id=:departamento")
})
@EntityInfo(gender = Gender.FEMALE, name = "localidad", namePlural = "localidades")
public class Localidad extends AuditableEntity {

    private String externalId;

    private String codigo;

    private String nombre;

    @ManyToOne
    @JoinColumn(name = "departamento_id")
    private Departamento departamento;

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public Departamento getDepartamento() {
        return departamento;
    }

    public void setDepartamento(Departamento departamento) {
        this.departamento = departamento;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    // Both toString and myName return nombre, so either one yields null for a localidad without a
    // name.
    @Override
    public String toString() {
        return getNombre();
    }

    @Override
    public String myName() {
        return getNombre();
    }

}
