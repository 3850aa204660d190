/*
 * JPA entity for one calendar event: name, description, start and end timestamps, the calendar it
 * belongs to and an optional attachment list referenced by adjuntos_id; myName returns the event
 * name.
 */
package com.alsalor.base.calendario.entities;

import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

@Entity
@EntityInfo(gender = Gender.MALE, name = "evento", namePlural = "eventos")
public class CalendarioEvento extends AuditableEntity {

    /**
     * Name and description carry the same 255 and 1000 character limits as Calendario, and neither
     * is required.
     */
    @Size(max = 255, message = "El nombre del evento puede tener como máximo <b>255</b> caracteres.")
    private String nombre;

    @Size(max = 1000, message = "La descripción del evento puede tener como máximo <b>1000</b> caracteres.")
    @Column(length = 1000)
    private String descripcion;

    /**
     * TIMESTAMP keeps both date and time of day; inicio and fin may be null, since no constraint
     * requires them.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date inicio;

    @Temporal(TemporalType.TIMESTAMP)
    private Date fin;

    // The calendar the event belongs to; CalendarioEventoCont keeps Calendario.eventos in step.
    @ManyToOne
    @JoinColumn(name = "calendar_id")
    private Calendario calendar;

    // Field name "adjuntos" is used by reflection in ContenidoListCont.save.
    @OneToOne
    @JoinColumn(name = "adjuntos_id")
    private ContenidoList adjuntos;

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

    public Date getInicio() {
        return inicio;
    }

    public void setInicio(Date inicio) {
        this.inicio = inicio;
    }

    public Date getFin() {
        return fin;
    }

    public void setFin(Date fin) {
        this.fin = fin;
    }

    public Calendario getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendario calendar) {
        this.calendar = calendar;
    }

    /**
     * Returns the linked attachment list, or null when adjuntos_id is empty; the link is
     * one-to-one, so each event points to at most one list.
     */
    public ContenidoList getAdjuntos() {
        return adjuntos;
    }

    public void setAdjuntos(ContenidoList adjuntos) {
        this.adjuntos = adjuntos;
    }

    /**
     * myName gives the display name, so an event without nombre yields null.
     */
    @Override
    public String myName() {
        return getNombre();
    }

}
