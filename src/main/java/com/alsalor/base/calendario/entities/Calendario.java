/*
 * JPA entity for a named calendar with an optional description and a list of events kept in a join
 * table; myName, overridden from AuditableEntity, returns the calendar name.
 */
package com.alsalor.base.calendario.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.validation.constraints.Size;

@Entity
@EntityInfo(gender = Gender.MALE, name = "calendario", namePlural = "calendarios")
public class Calendario extends AuditableEntity {

    /**
     * Bean Validation rejects names over 255 characters, but nothing requires one, so nombre and
     * myName may be null.
     */
    @Size(max = 255, message = "El nombre del calendario puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    @Size(max = 1000, message = "La descripción del calendario puede tener como máximo <b>1000</b> caracteres.")
    @Column(length = 1000)
    private String descripcion;

    // Owning side, stored in a join table: CalendarioTran.build replaces this list from eventosId,
    // and CalendarioEventoCont adds and removes events on it by hand. CalendarioEvento.calendar is
    // a separate column, not the inverse of this list.
    @OneToMany
    @JoinTable(name = "calendario_eventos",
            joinColumns = @JoinColumn(name = "calendario_id"),
            inverseJoinColumns = @JoinColumn(name = "evento_id"))
    private List<CalendarioEvento> eventos = new LinkedList<>();

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public List<CalendarioEvento> getEventos() {
        return eventos;
    }

    public void setEventos(List<CalendarioEvento> eventos) {
        this.eventos = eventos;
    }

    @Override
    public String myName() {
        return getNombre();
    }

}
